/*
 * Hosts a full-screen WebView shell that loads a remote web app once four start-up sources report
 * ready: the model update, the Branch session, the local HTTP server and the FCM token. Each
 * source calls setInitCheckAndInit with its own bit, and when every flag is set, initMyET builds
 * the start URL through baseUri and loadWebPage and loads it. The page calls back into this
 * activity through the interface methods for payments, email, uploads, animations, permissions and
 * navigation. Native results go back to the page as "javascript:" URLs loaded on the UI thread.
 * Lifecycle hooks tell the page when it comes to the front or goes to the background, and pause or
 * resume the shared MyETCommandHandler singleton.
 */
package com.briterex.myet8;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.briterex.asas3.ModelManager;
import com.briterex.asas3.ModelManagerCallback;
import com.briterex.myet2.wxapi.WXEntryActivity;
import com.briterex.myet8.http.MyETHttpServer;
import com.valbelia.audio.MyETRecorderCache;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends AppCompatActivity implements MyETJavascriptInterface, MyETActivityInterface, ModelManagerCallback, MyETBillingClientInterface {

    //permission request code
    private static final int PERMISSIONS_REQUEST_CODE_ALL = 2000;
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult. The storage FINAL code also reloads the page when granted, or
     * goes back when denied.
     */
    private static final int PERMISSIONS_REQUEST_CODE_STORAGE = 2001;
    private static final int PERMISSIONS_REQUEST_CODE_STORAGE_FINAL = 2002;
    private static final int PERMISSIONS_REQUEST_CODE_RECORD_AUDIO = 2003;
    private static final int PERMISSIONS_REQUEST_CODE_CAMERA = 2004;
    private static final int PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION = 2005;

    //start activity request code used for activity for result
    private static final int START_ACTIVITY_REQUEST_CODE_CAMERA = 1234;


    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Used by both checkRecordingPermission and checkSpeechRecognitionPermission. The request code
     * sent with it decides which handler method is told about the grant.
     */
    private static final String[] RECORDING_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Each of these three must be not-denied before showFileChooser runs straight from
     * onShowFileChooser. Otherwise it runs from onRequestPermissionsResult after the user grants
     * them.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * A "file:" URI string for the temp photo that showFileChooser created. onActivityResult uses
     * it when the camera result carries no data URI.
     */
    private String mCameraPhotoPath;
    /**
     * The pending WebView file-chooser callback. It is answered with null when a new chooser
     * replaces it, and with the chosen URIs in onActivityResult, which then clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private Uri mCapturedImageURI = null;

    /**
     * Values from the Branch link data. loadWebPage appends them to the start URL as they are,
     * without encoding.
     */
    private String mstrLaunchMyETArg = null;
    private String mstrRedirectUrl = null;

    /**
     * The application object cast to its own type. It holds the current-activity reference that
     * onResume sets and clearReferences clears.
     */
    protected MyETApplication mMyETApp;

    /**
     * Display types returned by DisplayTypeSelector. They choose the layout and orientation, and
     * are sent to the page as the OS parameter.
     */
    public static final String DEVICE_TYPE_PHONE = "AndroidPhone";
    public static final String DEVICE_TYPE_TABLET = "Android";
    public static final String DEVICE_TYPE_TV = "AndroidTV";

    /**
     * Guards the one-time WebView setup in initWebView. Later calls from onStart only rerun the
     * delayed network check.
     */
    private boolean mWebViewInited = false;  //true when init webview is complete

    /**
     * The four readiness flags are written inside setInitCheckAndInit. initMyET loads the page
     * only when all four are true.
     */
    private boolean mInitCheckModelUpdated = false; //true when model update is ready
    private boolean mInitCheckBranchIO = false;    //true when branch IO is ready
    private boolean mInitCheckHttpServer = false;  //true when http server or https server is ready

    private boolean mInitCheckFirebaseMsg = false;  //true when the fcm token request has finished or fcm is not used

    /**
     * Stops loadWebPage from running twice. reconnect clears it to allow a second start.
     */
    private boolean mInitMyET = false;  //setting this means myET is inited

    /**
     * Only the PLAY_PAUSE key toggles this flag. It starts true, so the first press pauses. The
     * separate PAUSE and PLAY keys leave it unchanged.
     */
    private boolean mMyETPlayerStateIsPlay = true;


    //read and write storage permission
    private boolean mHasPermissionOfStorage = false;

    //flag for init completion check
    private static final int INIT_COMPLETE_MODELUPDATE = 2;  //model update
    /**
     * Each flag is a distinct power of two, so flags can be OR'd together. For example, 2|8 = 10
     * marks both the model update and the HTTP server as ready in one call.
     */
    private static final int INIT_COMPLETE_BRANCHIO = 4;   //branch io
    private static final int INIT_COMPLETE_HTTPSERVER = 8;  //http and https server
    private static final int INIT_COMPLETE_FIREBASEMESSAGE = 16;  //firebase msg service

    /**
     * The preference file and key where gotoWeChatLogin saves the return URL, which
     * submitWXUserInfo reads back after the login activity returns.
     */
    public static final String MYET_SHARED_PREF_NAME = "MyETPrefs";
    public static final String MYET_SHARED_PREF_RETURN_URL = "ReturnUrl";

    /**
     * Only _httpServer is built in this class. Its port goes into the start URL, and terminateMyET
     * sets both fields back to null.
     */
    private MyETHttpServer _httpSecureServer;
    private MyETHttpServer _httpServer;

    private ValueCallback<Uri> mUploadMessage;

    /**
     * Found in initWebView and looked up again in loadWebPage. Every native-to-page call loads a
     * "javascript:" URL on it, and that must happen on the UI thread.
     */
    public WebView web_view;
    /**
     * Taken from the fifth path segment of a deep link containing "ulink". baseUri appends it to
     * the start URL.
     */
    private String mIvkToken;

    /**
     * Set only for the looping animation (progress -1). stopInterludeAnimation stops it and sets
     * it back to null.
     */
    AnimationDrawable loadingAnimation;

    /* for in app purchase */
    MyETBillingClientLifecycle mBillingClientLifecycle;

    /* for FCM */
    private String fcmToken;

    /**
     * Registered in onPostCreate and unregistered in onDestroy. The unregister there is wrapped
     * because it throws when the receiver was never registered.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the broadcast carries no download id.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so it only runs while the activity is in
     * the foreground. It copies the device's connectivity state into the WebView's online flag.
     */
    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkAvailable(context)) {
                // WebView methods must be called on the UI thread, so both branches post their
                // work there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web_view.setNetworkAvailable(true);
                        Log.i("NetworkActivity", "isNetworkAvailable:true");
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web_view.setNetworkAvailable(false);
                        Log.i("NetworkActivity", "isNetworkAvailable:false");
                    }
                });
            }
        }
    };

    /**
     * The Branch callback stores the link arguments before setting the Branch flag, so loadWebPage
     * sees them. Paths that return without setting the flag leave start-up waiting for the
     * 20-second timer in onStart.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject linkProperties, BranchError error) {
            // With no link data the flag is not set here. Only the timeout in onStart or a later
            // Branch callback can release start-up.
            if (linkProperties == null) return;

            // An error marks Branch as ready but does not return, so any link properties that came
            // with it are still parsed below.
            if (error != null)
            {
                setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
            }

            try {
                if (linkProperties.has("LaunchMyETArg") || linkProperties.has("RedirectUrl")) {
                    if (linkProperties.has("LaunchMyETArg")) {
                        mstrLaunchMyETArg = linkProperties.getString("LaunchMyETArg");
                    }
                    if (linkProperties.has("RedirectUrl")) {
                        mstrRedirectUrl = linkProperties.getString("RedirectUrl");
                    }

                    //check if storage permission is granted.
                    if (checkStoragePermission(false)) {
                        // checkStoragePermission returns true unconditionally, so this branch
                        // always sets the Branch flag.
                        Log.i("initialCheck", "branch io response received");
                        setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                    }
                } else {
                    Log.i("initialCheck", "branch io response received: no arguments");
                    setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                }
            } catch (JSONException ex) {
                // A malformed property leaves the Branch flag unset, so start-up falls back to the
                // 20-second timeout.
                Log.e("onInitFinished", "JSONException!!");
                ex.printStackTrace();
            }
        }
    };

    /**
     * AndroidX requires result launchers to be registered before the activity is started, so this
     * is done at field initialisation. openSettings is the only caller, and the result code is
     * read but not acted on.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    result.getResultCode();
                }
            });

    /**
     * Returns false when the connectivity service throws SecurityException or reports no active
     * network. A network that is still connecting counts as available.
     */
    public static boolean isNetworkAvailable(final Context context) {
        NetworkInfo activeNetworkInfo = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (SecurityException e){
            e.printStackTrace();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * onCreate sets up the window, chooses the layout and starts the work that does not need the
     * views to be in the started state. The readiness flags are set later by the callbacks and
     * threads started here and in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MyETfullscracti", "onCreate");

        super.onCreate(savedInstanceState);

        //check global server address
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs on its own thread because a DNS lookup blocks, and network work on the main
                // thread throws NetworkOnMainThreadException. The resolved address is only logged.
                try {
                    String strNsLookUpTime = "begin domain name lookup" ;
                    Log.i( "TestNSLookUp", strNsLookUpTime);
                    InetAddress address = InetAddress.getByName("www.learning-service.example");
                    String ip = address.getHostAddress();
                    Log.i("TestNSLookUp", "test Server address is " + ip);
                } catch (UnknownHostException e) {
                    Log.e("MyET", "Global server UnknownHostException");
                } catch (IOException e) {
                    Log.e("MyET","Global server IOException");
                }
            }
        };
        thread.start();

        // Assumes the manifest declares MyETApplication as the application class; otherwise this
        // cast throws ClassCastException.
        mMyETApp = (MyETApplication) getApplicationContext();

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must be called before setContentView, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // determine the device's display type
        String strDeviceDisplayType = getDeviceDisplayType();

        // Phones get the portrait phone layout, tablets and TVs get the landscape tablet layout,
        // and any other type falls back to phone. The orientation lock is skipped on API 26 only.
        if (strDeviceDisplayType.equals(DEVICE_TYPE_PHONE)) {
            // phone mode
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {//API 26(oreo)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            setContentView(R.layout.activity_fullscreen_phone);

        } else if (strDeviceDisplayType.equals(DEVICE_TYPE_TABLET) || strDeviceDisplayType.equals(DEVICE_TYPE_TV)) {
            // tablet mode and web TV mode
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {//API 26(oreo)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            setContentView(R.layout.activity_fullscreen_tablet);

        } else {
            //unknown display type, fall back to phone mode
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {//API 26(oreo)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            setContentView(R.layout.activity_fullscreen_phone);
        }

        /* In App Purchase */
        mBillingClientLifecycle = MyETBillingClientLifecycle.getInstance(mMyETApp);

        // Registering as a lifecycle observer lets the billing object receive this activity's
        // lifecycle events.
        getLifecycle().addObserver(mBillingClientLifecycle);
        // Purchase outcomes come back through OnPurchaseCompleted and OnPurchaseAborted.
        mBillingClientLifecycle.setPurchaseResultInterface(this);

        // Only prepares the model manager. The update itself starts in CheckModelFiles from
        // onStart and reports through ModelFileUpdateResult.
        ModelManager.GetInstance().InitModel(this);

        // When the device is offline here, no token is requested. With FCM enabled, the Firebase
        // flag then stays false until reconnect calls initFirebaseMsg again.
        if (isNetworkAvailable(this)) {
            initFirebaseMsg();
        }

        // initHttpServer runs on the AsyncTask thread pool and sets the HTTP flag from that worker
        // thread. That is one reason setInitCheckAndInit is synchronized.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                initHttpServer();
            }
        });
    }

    /**
     * onStart runs again after every onStop. So the splash video, Branch init, model check,
     * 20-second timer and audio selector setup repeat each time the activity returns to the
     * foreground, while initWebView skips its one-time setup.
     */
    @Override
    protected void onStart() {
        Log.i("MyETfullscracti", "onStart");

        super.onStart();

        // status bar and navigation bar colors
        Window window = getWindow();

        // let the window draw the system bar backgrounds:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // The splash video plays from a raw resource, and its container is hidden when playback
        // completes.
        VideoView videoView = findViewById(R.id.videoView);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ConstraintLayout cvideoContainer = findViewById(R.id.videoContainer);
                cvideoContainer.setVisibility(View.INVISIBLE);
            }
        });

        //startup video
        videoView.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.start_splash));
        videoView.start();

        // Branch init
        if (!BuildSetting.disableBranchIO) {
            Log.i("MyETfullscracti", "Init Branch");
            // Passes the launch intent's data URI to Branch, whose answer arrives in
            // branchReferralInitListener.
            Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(getIntent() != null ? getIntent().getData() : null).init();
        }

        String path = getFilesDir().getPath();
        // The command handler gets its context, its callback interface and the files directory
        // before the WebView is set up and the page can send commands.
        MyETCommandHandler handler = MyETCommandHandler.getInstance();

        //set application and activity
        handler.setAppContext(this);
        handler.setActivityInterface(this);
        handler.setCacheDirectory(path);
        MyETRecorderCache.GetInstance().Init(this);

        //Init WebView
        initWebView();

        // Starts the model update on a background thread. Its result sets the model flag through
        // ModelFileUpdateResult.
        CheckModelFiles();

        //add timer to check branchIO in 20 seconds
        final Handler handler2 = new Handler();
        // The Handler is created on the main thread, so the timeout runs there. If Branch has not
        // answered within 20 seconds, the flag is set so start-up is not blocked forever.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mInitCheckBranchIO) {
                    Log.i("initialCheck", "branch io check time out. proceed to init MyET");
                    setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
                }
            }
        }, 20000);

        // The invocation token must be read before loadWebPage calls baseUri, or it is left out of
        // the start URL.
        Uri data = this.getIntent().getData();
        if (data != null) {
            String strUrl = data.toString();
            Log.i("deepLinkingURL", "url = " + strUrl);
            setIvktoken(data);
        }

        setupAudioSourceSelector();

        // With Branch disabled, no callback will arrive, so the flag is set directly.
        if (BuildSetting.disableBranchIO) {
            setInitCheckAndInit(INIT_COMPLETE_BRANCHIO);
        }

    }

    /**
     * A new intent is accepted only when it resolves to this activity inside the app's own
     * package. Intents carrying URI grant flags are dropped. Otherwise the intent replaces the
     * current one and Branch re-reads its link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ComponentName cmpInfo = intent.resolveActivity(getPackageManager());
        Log.i("MyETfullscracti", "onNewIntent, cmpName package = " + cmpInfo.getPackageName() + ", cmpName class = " + cmpInfo.getClassName());
        if(cmpInfo.getPackageName().equals("com.briterex.myet2")
                && cmpInfo.getClassName().equals("com.briterex.myet8.FullscreenActivity")) {
            final int flags = intent.getFlags();
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                Log.e("onNewIntent", "Got wrong flag!!");
                return;
            }

            try {
                // setIntent must come before reInit so Branch reads the new intent's data rather
                // than the old one.
                setIntent(intent);
                Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
            } catch (android.content.ActivityNotFoundException ex) {
            }
        }
    }

    /**
     * On API 26 and above, the receiver is registered with the exported flag so the system
     * DownloadManager's broadcast can reach it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Pauses the command handler while the activity is not visible; onResume resumes it.
     */
    @Override
    public void onStop() {
        Log.i("MyETfullscracti", "onStop");
        MyETCommandHandler handler = MyETCommandHandler.getInstance();
        handler.Pause();
        super.onStop();
    }

    /**
     * Tells the page it went to the background, removes the connectivity receiver that onResume
     * registered, and drops the application's reference to this activity.
     */
    @Override
    public void onPause() {
        Log.i( "MyETfullscracti", "onPause");

        web_view.loadUrl("javascript:App_StayInBackground()");

        if (connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
        }

        clearReferences();

        super.onPause();
    }

    /**
     * The connectivity receiver is registered before super.onResume, and is not exported, so only
     * the system can trigger it. Then this activity is marked current, the handler resumes, and
     * the page is told it came to the front.
     */
    @Override
    public void onResume() {
        Log.i("MyETfullscracti", "onResume");

        // register broadcast receiver for network status
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(connectivityChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(connectivityChangeReceiver, filter);
        }

        super.onResume();

        mMyETApp.setCurrentActivity(this);
        MyETCommandHandler handler = MyETCommandHandler.getInstance();
        handler.Resume();

        web_view.loadUrl("javascript:App_ComeToFront()");

    }

    /**
     * terminateMyET stops the local server and the command handler before the receivers are
     * removed. When the device reports the Chromebook device-management feature, finish() is
     * skipped.
     */
    @Override
    public void onDestroy() {
        Log.i("MyETfullscracti", "onDestroy");

        terminateMyET();

        try{
            unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e){
            Log.e( "onDestroy", "receiver not regsitered." );
        }

        clearReferences();
        super.onDestroy();
        boolean isChromebook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        Log.i("onDestroy", "isChromebook = " + isChromebook);
        if (!isChromebook) {
            finish();
        }
    }

    /**
     * Handles two request codes. 31234 is the code gotoWeChatLogin uses: RESULT_OK only logs the
     * user extras, while RESULT_CANCELED submits the stored user info. The camera code comes from
     * showFileChooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode + ",intent = " + intent);
        if (requestCode == 31234) {
            Log.i("onActivityResult", "WEIXIN_LOGIN_REQUEST");
            if (resultCode == RESULT_OK) {
                Log.i("onActivityResult", "result is OKAY");
                Log.i("WX_user_info", "openid = " + intent.getStringExtra("openid") + ",nickname = "
                        + intent.getStringExtra("nickname") + ",sex = " + intent.getStringExtra("sex") + ", unionid = "
                        + intent.getStringExtra("unionid"));
            }
            else if (resultCode == RESULT_CANCELED ){
                Log.i("onActivityResult", "let's do submitWXUserInfo");
                submitWXUserInfo();
            }
        }
        else if (requestCode == START_ACTIVITY_REQUEST_CODE_CAMERA) {
            // The result is null unless the result code is OK, which tells the WebView the chooser
            // was cancelled. When the camera returns no intent, the saved photo path is used; for
            // example, "file:" plus the temp JPEG's absolute path.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                }
            }
            // The callback was stored by onShowFileChooser before the chooser started. It is
            // answered once and then cleared so a new chooser can open.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Back is forwarded to the page's App_Back and consumed; the page may call appBack to let
     * native code handle it. The media keys drive page functions but return false, so the system
     * still handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            web_view.loadUrl("javascript:App_Back()");
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            Log.i("onKeyDown", "1111111 keycode = KEYCODE_MEDIA_PAUSE");
            web_view.loadUrl("javascript:Page_PauseCmd()");
            web_view.loadUrl("javascript:Page_StopCountDown()");
            web_view.loadUrl("javascript:void()");
            handled = false;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            Log.i("onKeyDown", "1111111 keycode = KEYCODE_MEDIA_PLAY");
            web_view.loadUrl("javascript:Page_ContinueCmd()");
            web_view.loadUrl("javascript:Page_StartCountDown()");
            web_view.loadUrl("javascript:void()");

            handled = false;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // This uses the activity's own flag, not the page's state. Starting from true, the
            // first press pauses, the second continues, and so on.
            if (mMyETPlayerStateIsPlay) {
                web_view.loadUrl("javascript:Page_PauseCmd()");
                web_view.loadUrl("javascript:Page_StopCountDown()");
                web_view.loadUrl("javascript:void()");

                mMyETPlayerStateIsPlay = false;
            } else {
                web_view.loadUrl("javascript:Page_ContinueCmd()");
                web_view.loadUrl("javascript:Page_StartCountDown()");
                web_view.loadUrl("javascript:void()");

                mMyETPlayerStateIsPlay = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            Log.i("onKeyDown", "1111111 keycode = KEYCODE_MEDIA_STOP");
            // Stop is handled natively by pausing audio playback, and the key is left unconsumed.
            MyETCommandHandler.getInstance().PauseAudioPlay();
        } else {
            // Any other key goes to the default handling.
            return super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Stops sound effects and interrupts any recording. Back navigation from appBack and
     * WebviewGoBack calls it.
     */
    private void stopAudio() {
        MyETCommandHandler.getInstance().StopSoundFx();
        MyETCommandHandler.getInstance().InterruptRecord();
    }

    /**
     * Called from the main thread (Branch callback, timer), the AsyncTask server thread, the
     * model-update thread and the Firebase listener. It is synchronized so flag updates and the
     * all-ready check do not interleave. For example, type 8 gives 8&2=0, 8&4=0 and 8&8=8, so only
     * the HTTP flag is set.
     */
    private synchronized void setInitCheckAndInit(int type) {

        if ((type & INIT_COMPLETE_MODELUPDATE) > 0) {
            mInitCheckModelUpdated =  true;
        }
        if ((type & INIT_COMPLETE_BRANCHIO) > 0) {
            mInitCheckBranchIO =  true;
        }
        if ((type & INIT_COMPLETE_HTTPSERVER) > 0) {
            mInitCheckHttpServer =  true;
        }
        // When FCM is turned off in BuildSetting, any call marks the Firebase flag as ready, so it
        // never blocks start-up.
        if (((type & INIT_COMPLETE_FIREBASEMESSAGE) > 0) || !BuildSetting.useFCM) {
            mInitCheckFirebaseMsg = true;
        }

        Log.i("MyETfullscracti", "initMyET, modelUpd = " + mInitCheckModelUpdated
                + ", brIO  = " + mInitCheckBranchIO
                + ", FirebaseMsg = " + mInitCheckFirebaseMsg
                + ", HTTP server = " + mInitCheckHttpServer
                + ", initMyET = " + mInitMyET);

        // initMyET repeats this same check under the same monitor, which Java lets the same thread
        // re-enter.
        if ((mInitCheckModelUpdated) && (mInitCheckBranchIO) && (mInitCheckHttpServer) && (mInitCheckFirebaseMsg) && (!mInitMyET)) {
            initMyET();
        }
    }

    /**
     * Creates the server only when both fields are null, which is true at start-up and after
     * terminateMyET has nulled them. The storage folders are created before the server starts, and
     * the HTTP flag is set as soon as start() returns.
     */
    void initHttpServer() {

        if ((_httpSecureServer == null) && (_httpServer == null)) {

            checkStorageDirectory();

            _httpServer = new MyETHttpServer() ;
            _httpServer.setEnableHTTPS(false, null);
            _httpServer.setAppContext(this);

            _httpServer.start();

            Log.i("initHttpServer", "initHttpServer done");
            setInitCheckAndInit(INIT_COMPLETE_HTTPSERVER);
        }
    }

    /**
     * Both a failed and a successful token request set the Firebase flag, so a missing token never
     * blocks start-up. The token is kept only on success. The final log runs before the request
     * completes, because getToken is asynchronous.
     */
    void initFirebaseMsg() {

        /* firebase */
        FirebaseApp.initializeApp(this);


        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        Log.i("FCMToken", "onComplete");
                        if (!task.isSuccessful()) {
                            Log.w("mainActivity", "getInstanceId failed", task.getException());
                            setInitCheckAndInit(INIT_COMPLETE_FIREBASEMESSAGE);
                            return;
                        }
                        fcmToken = task.getResult();

                        setInitCheckAndInit(INIT_COMPLETE_FIREBASEMESSAGE);
                    }
                });

        Log.i("initFirebaseMsg", "initFirebaseMsg done");
    }

    /**
     * baseUri ends with "&HPort=", so the port number is appended directly. For port 8080 the URL
     * continues "HPort=8080&HSPort=-1". The FCM token and the Branch arguments follow only when
     * they are present.
     */
    void loadWebPage() {
        String baseUrl = baseUri();

        // Requires _httpServer to be non-null. initMyET only gets here after the HTTP flag is set,
        // and initHttpServer sets that flag only after creating the server.
        int port = _httpServer.GetPortNum();
        if (null != _httpSecureServer) {
            _httpSecureServer.GetPortNum();
        }

        String gcmId = fcmToken;

        // the https port is always reported as unused
        baseUrl += port + "&HSPort=-1";
        if (gcmId != null && !gcmId.equals("")) {
            baseUrl += "&gcmid=" + gcmId;
        }

        if (mstrLaunchMyETArg != null) {
            baseUrl += "&LaunchMyETArg=" + mstrLaunchMyETArg;
        }
        if (mstrRedirectUrl != null) {
            baseUrl += "&RedirectUrl=" + mstrRedirectUrl;
        }

        Log.i("loadWebPage", baseUrl);
        final String fLoadUri = baseUrl;
        // Called from whichever thread finished start-up last, so the view lookup and the load are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view = findViewById(R.id.view_web);
                web_view.loadUrl(fLoadUri);
            }
        });
    }

    /**
     * The first call sets up cookies, the clients, the JavaScript bridge, downloads and settings,
     * and loads the local initial page. Every call then checks the network after a short delay.
     */
    void initWebView() {
        Log.i("MyETfullscracti", "initWebView");

        if (!mWebViewInited) {
            //put cookie here
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            //flush cookies if locale is changed
            String systemLocale = MyETSharedPreferences.GetSystemLocale(this);
            // The locale stored from the previous run is compared with the current one. If they
            // differ (for example "en_US" then "zh_TW"), all cookies are removed. The new locale
            // is saved either way.
            if (!systemLocale.equals(getLocale())) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        Log.d("MyETfullscracti", "Remove C... onReceiveValue " + value);
                    }
                });
            }
            MyETSharedPreferences.SetSystemLocale(getLocale(), this);

            web_view = findViewById(R.id.view_web);

            MyETWebViewClient client = new MyETWebViewClient() ;
            // The client is given this activity so its page callbacks can reach back into it.
            client.mActivity = this;
            web_view.setWebViewClient(client);

            web_view.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams) {

                    // A still-pending callback is answered with null, meaning cancelled, before
                    // the new one replaces it.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }

                    mFilePathCallback = filePathCallback;

                    // Without the camera permissions, checkCameraPermission requests them, and
                    // showFileChooser runs from onRequestPermissionsResult once they are granted.
                    // Returning true tells the WebView to wait for the callback.
                    if (checkCameraPermission()) {
                        showFileChooser();
                    }

                    return true;

                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Returning true marks console messages as handled, so the WebView does not
                    // log them itself.
                    return true;
                }
            });

            Log.i("MyETfullscracti", "load init html");

            //load init html
            web_view.loadUrl("file:///android_asset/initASAS.html");

            // Pages call into this activity through the JavaScript object named AndroidInterface.
            web_view.addJavascriptInterface(new MyETJavascriptListener(this), "AndroidInterface");
            WebView.setWebContentsDebuggingEnabled(BuildSetting.enableWebDebug);

            //Download manager
            web_view.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
                                            long contentLength) {

                    // Downloads are handed to the system DownloadManager with the page's cookies
                    // and user agent, so downloads that need a session still work. Files are saved
                    // in the public Downloads folder under the name URLUtil guesses.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    // The snackbar shows the last path segment of the URL; for example,
                    // "a/b/c.pdf?x=1" gives "c.pdf?x=1". Its action opens the system downloads
                    // view.
                    String[] arrFileName = url.split("/");
                    String fileName = arrFileName[arrFileName.length - 1];
                    Log.i("Downloading", "url = " + url);
                    Snackbar.make(findViewById(R.id.layout_root), fileName, Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.btn_browse), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //show download contents when clicked
                                    Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                    startActivity(intent);
                                }
                            }).setActionTextColor(Color.CYAN).show();

                }
            });

            WebSettings webSettings = web_view.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // The returned path is discarded, but getDir creates the private "cache" directory if
            // it does not exist yet.
            getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();

            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            mWebViewInited = true;
        }

        (new Thread() {
            @Override
            public void run() {
                try {
                    // Runs on a plain thread: it waits 500 ms, then posts the lost-network page to
                    // the main looper if the device is offline. The interrupt is ignored, which
                    // only shortens the wait.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                if (!isNetworkAvailable(getBaseContext())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String sUrl = MyETSetting.LOST_NETWORK_URL_STRING();
                            web_view.loadUrl(sUrl);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Stores the link arguments, then calls initMyET, which still loads only when every flag is
     * ready. It returns true in every case.
     */
    boolean initMyETWithBranchIO(String launchMyETArg, String redirectUrl) {
        mstrLaunchMyETArg = launchMyETArg;
        mstrRedirectUrl = redirectUrl;
        initMyET();
        return true;
    }

    /**
     * The update runs on a new thread. The cast works because this activity implements
     * ModelManagerCallback, and the result comes back through ModelFileUpdateResult.
     */
    void CheckModelFiles() {
        Log.i("MyETfullscracti", "check model files");
        final Context ctx = this;
        new Thread() {
            @Override
            public void run() {
                ModelManager.GetInstance().UpdateModel(ctx, (ModelManagerCallback) ctx);
            }
        }.start();
        Log.i("CheckModelFiles", "model update started");



    }

    /**
     * mInitMyET is set after loadWebPage has posted the load, under the same lock that
     * setInitCheckAndInit holds, so two callers cannot both start the page. It returns true
     * whether or not it loaded anything.
     */
    synchronized boolean initMyET() {

        if ((mInitCheckModelUpdated) && (mInitCheckBranchIO) && (mInitCheckHttpServer) && (mInitCheckFirebaseMsg) && (!mInitMyET)) {
            loadWebPage();
            mInitMyET = true;
        }
        return true;
    }

    /**
     * Clearing the HTTP flag first means a new server has to report ready before initMyET loads
     * again. Each server is closed and nulled only while its thread is alive.
     */
    void terminateMyET(){

        mInitCheckHttpServer = false;

        Log.i("MyETfullscracti", "terminateMyET");
        if ((_httpServer != null) && _httpServer.isAlive()) {
            _httpServer.closeAllConnections();
            _httpServer = null;
        }

        if ((_httpSecureServer != null) && _httpSecureServer.isAlive()) {
            _httpSecureServer.closeAllConnections();
            _httpSecureServer = null;
        }

        MyETCommandHandler.getInstance().Stop();
    }

    /**
     * Empty result arrays mean the request was cancelled. For storage requests, one denial is
     * enough to show the warning. The FINAL storage code also goes back on denial, or reloads on
     * grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String permission : permissions) {
            Log.i("onRequestPerm", permission);
        }

        if ((requestCode == PERMISSIONS_REQUEST_CODE_STORAGE) || (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL)) {
            // On cancellation this block is skipped, so mHasPermissionOfStorage keeps its previous
            // value.
            if (grantResults .length > 0) {
                // If request is cancelled, result arrays are empty.
                boolean showWarningDialog = false;
                mHasPermissionOfStorage = true;

                // For example, results {GRANTED, DENIED} leave the flag false and show the
                // warning.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        mHasPermissionOfStorage = false;
                        showWarningDialog = true;
                    }
                }

                if (showWarningDialog) {
                    //prompt warning when permissions are not granted

                    if ((requestCode == PERMISSIONS_REQUEST_CODE_STORAGE) || (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL)) {

                        ErrorAlertDialog.showAlert(this, getString(R.string.permission_request_description_storage_blocked));

                        if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    web_view.goBack();
                                }
                            });
                        }
                    }
                } else {
                    // Once storage is granted, the owv, soundfx and temp folders are created.
                    checkStorageDirectory();
                    Log.i("initialCheck", "permission granted ");

                    // reload the webview when the final storage request is granted
                    if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE_FINAL) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //reload
                                Log.i("ReqPermResult", "reload webview");
                                web_view.reload();
                            }
                        });
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_RECORD_AUDIO) {
            // RECORDING_PERMISSIONS has one entry, so the first result decides the outcome. A
            // grant is passed on to the command handler.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { //rejected or cancelled
                ErrorAlertDialog.showAlert(this, getString(R.string.permission_request_description_record_audio));
            } else { //granted
                MyETCommandHandler.getInstance().grantRecordAudioPermission();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_CAMERA) {
            // Only grantResults[0], the CAMERA entry, is checked. A grant opens the chooser that
            // onShowFileChooser was waiting for.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { //rejected or cancelled
                ErrorAlertDialog.showAlert(this, getString(R.string.permission_request_description_camera));
            } else {
                showFileChooser();
            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { //rejected or cancelled
                //permission is not granted
                ErrorAlertDialog.showAlert(this, getString(R.string.permission_request_description_record_audio));
            } else {
                //permission is granted
                MyETCommandHandler.getInstance().grantSpeechRecognitionPermission();
            }
        }
    }

    /**
     * Creates three single-level folders under the internal files directory. mkdir results are not
     * checked, and existing folders are left alone.
     */
    private void checkStorageDirectory() {

        String strDir = getFilesDir().toString();
        File directory = new File(strDir + "/owv");

        if (!directory.exists()) {
            directory.mkdir();
        }

        //make a directory for soundfx asset in internal storage
        strDir = getFilesDir().toString();
        directory = new File(strDir + "/soundfx/");
        if (!directory.exists()) {
            directory.mkdir();
        }

        directory = new File(strDir + "/temp/");
        if (!directory.exists()) {
            directory.mkdir();
        }

        return;
    }

    /**
     * Reads the default display's size in pixels and lets DisplayTypeSelector map it to one of the
     * three DEVICE_TYPE strings. onCreate, baseUri and getAppInfo call it.
     */
    String getDeviceDisplayType() {

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        Log.i("getDeviceDisplay", "width = " + size.x + ", height = " + size.y);

        return DisplayTypeSelector.getDisplayType(this, size);
    }

    /**
     * The case-insensitive app name chooses the server page and an optional Prod suffix;
     * non-release builds use the dev server string resource. Any other name gives an empty server,
     * so the URL begins with "?". The result always ends with "&HPort=" for loadWebPage to finish.
     */
    String baseUri() {
        String strMyETServer;
        String strProductName = getResources().getString(R.string.app_name);

        String strFlavorPostFixString = "";

        if (strProductName.equalsIgnoreCase("myet")) {
            strFlavorPostFixString = "";

            if (!BuildSetting.isRelease) { //dev mode
                strMyETServer = getString(R.string.dev_server_url) + "/ElizaWeb/default_android.aspx";
            } else {
                strMyETServer = "https://www.learning-service.example/ElizaWeb/default_android.aspx";
            }

        } else if (strProductName.equalsIgnoreCase("talking lion")) {

            strFlavorPostFixString = "";
            if (!BuildSetting.isRelease) {
                strMyETServer = getString(R.string.dev_server_url) + "/ElizaWeb/default_talkLion.aspx";
            } else {
                strMyETServer = "https://www.learning-service.example/ElizaWeb/default_talkLion.aspx";
            }

        } else if (strProductName.equalsIgnoreCase("myjt")) {

            strFlavorPostFixString = "&Prod=MyJT";

            if (!BuildSetting.isRelease) { //dev mode
                strMyETServer = getString(R.string.dev_server_url) + "/ElizaWeb/default_android.aspx";
            } else {
                strMyETServer = "https://www.learning-service.example/ElizaWeb/default_android.aspx";
            }

        } else if (strProductName.equalsIgnoreCase("myct")) {

            strFlavorPostFixString = "&Prod=MyCT";

            if (!BuildSetting.isRelease) { //dev mode
                strMyETServer = getString(R.string.dev_server_url) + "/ElizaWeb/default_android.aspx";
            } else {
                strMyETServer = "https://www.learning-service.example/ElizaWeb/default_android.aspx";
            }

        } else if (strProductName.equalsIgnoreCase("jsat")) {

            // The staging page is the default, and release builds replace it.
            strFlavorPostFixString = "&Prod=JSAT";

                strMyETServer = "https://staging.learning-service.example/SAT/AppHome.aspx";
            if (BuildSetting.isRelease) {
                strMyETServer = "https://jp.learning-service.example/SAT/AppHome.aspx";
            }

        } else if (strProductName.equalsIgnoreCase("csat")) {

            strFlavorPostFixString = "&Prod=CSAT";

            strMyETServer = "https://Staging.learning-service.example/SAT/AppHome.aspx";
            if (BuildSetting.isRelease) {
                strMyETServer = "https://exam-portal.example/SAT/AppHome.aspx";
            }
        } else {
            strFlavorPostFixString = "";
            strMyETServer = "";
        }

        String strURI = strMyETServer;

        String strVersionCode = "";
        // If the package lookup fails, an alert is shown and Version is sent empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersionCode = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("MyETView", "getPackageInfo: NameNotFoundException");
            ErrorAlertDialog.showAlert(this, "Version code not found");
        }
        strURI += "?ContentProvider=&OS=" + getDeviceDisplayType() + "&Version=" + strVersionCode + "&Culture=" + getLocale() + strFlavorPostFixString;

        if (mIvkToken != null) {
            strURI += "&ivkToken=" + mIvkToken;
        }

        strURI += "&HPort=";

        return strURI;
    }

    /**
     * Cuts Locale strings that carry a script tag. For "zh_TW_#Hant", '#' is at index 6, so
     * substring(0, 5) gives "zh_TW", dropping the underscore too. Strings without '#', such as
     * "en_US", are returned unchanged.
     */
    String getLocale() {
        String strLocale = Locale.getDefault().toString();
        int nLocaleEndIndex = strLocale.indexOf("#");
        if (nLocaleEndIndex > 0) {
            strLocale = strLocale.substring(0, nLocaleEndIndex - 1);
        }

        return strLocale;
    }

    /**
     * Only URLs containing "ulink" are used, and the fifth path segment becomes the token. For
     * example, the path /a/b/c/d/T gives "T". With fewer segments, any earlier token is kept.
     */
    void setIvktoken(Uri uri) {
        if (uri != null) {
            String url = uri.toString();
            Log.i("ivkToken url", url);
            if (url.contains("ulink")) {
                List<String> params = uri.getPathSegments();
                if (params.size() > 4) {
                    mIvkToken = params.get(4);
                }
                Log.i("ivkToken", String.valueOf(mIvkToken));
            }
        } else {
            Log.i("ivkToken", "is null");
        }
    }

    /**
     * The argument is ignored and the result is always true. So the Branch path always sets its
     * flag, and checkReadWriteStoragePermission always reports access.
     */
    boolean checkStoragePermission(boolean fCheckAfterDeniedByUser) {
        return true;
    }

    /**
     * Returns the current state right away. A false result means a request was just sent, and the
     * answer arrives later in onRequestPermissionsResult under the record-audio code.
     */
    boolean checkRecordingPermission() {
        boolean ret = true;

        //request permission before loading
        {
            for (String permission : RECORDING_PERMISSIONS)
            {
                int myPermission = ActivityCompat.checkSelfPermission(this, permission);

                if (myPermission == PackageManager.PERMISSION_DENIED)
                    ret = false;
            }
            if (!ret) {
                ActivityCompat.requestPermissions(this, RECORDING_PERMISSIONS, PERMISSIONS_REQUEST_CODE_RECORD_AUDIO);
            }
        }
        return ret;
    }

    /**
     * Same pattern as checkRecordingPermission, but with the camera code, so a grant leads to
     * showFileChooser.
     */
    boolean checkCameraPermission() {
        boolean ret = true;

        //request permission before loading
        {
            for (String permission : CAMERA_PERMISSIONS)
            {
                int myPermission = ActivityCompat.checkSelfPermission(this, permission);

                if (myPermission == PackageManager.PERMISSION_DENIED)
                    ret = false;
            }
            if (!ret) {
                ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, PERMISSIONS_REQUEST_CODE_CAMERA);
            }
        }
        return ret;
    }

    /**
     * Offline, only the lost-network page is shown. Online, start-up is rerun. The model, Branch
     * and Firebase flags are never cleared, so the HTTP-server flag set by initHttpServer can
     * trigger loadWebPage before the new token or the model check comes back.
     */
    @Override
    public void reconnect(String strParam) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAvailable(getBaseContext())) {
                    String sUrl = MyETSetting.LOST_NETWORK_URL_STRING();
                    web_view.loadUrl(sUrl);
                } else {
                    //restart the init sequence
                    initFirebaseMsg();
                    mInitMyET = false;
                    terminateMyET();
                    web_view.loadUrl("file:///android_asset/start.html");
                    CheckModelFiles();
                    initHttpServer();
                    MyETCommandHandler.getInstance().Resume();
                    initMyET();
                }
            }
        });
    }

    /**
     * Posts to the main looper and returns 0 before the script runs. res is placed inside double
     * quotes as it is.
     */
    @Override
    public int myetProtocolCallback(final String res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String str = "javascript:MyETProtocolRtn(\"" + res + "\")";
                web_view.loadUrl(str);
            }
        });
        return  0;
    }

    /**
     * Calls App_CallBack with the function name and the JSON text, each in single quotes. It
     * returns 0 before the script runs.
     */
    public int appCallback(final String jsFn, final JSONObject dataObj) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String str = "javascript:App_CallBack('" + jsFn + "', '" + dataObj.toString() + "')";
                web_view.loadUrl(str);
            }
        });
        return  0;
    }

    /**
     * Sends the POST on a new thread, and only logs the response code or the error. The fixed
     * length equals the character count, which matches the byte count because writeBytes writes
     * one low byte per character.
     */
    void stringPostRequest(final String reqUrl, final String dataString) {
        (new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    Log.i("stringPostRequest", "reqUrl = " + reqUrl);
                    URL url = new URL(reqUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    //add request header
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    conn.setFixedLengthStreamingMode(dataString.length()) ;

                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(dataString);
                    wr.flush();
                    wr.close();

                    int responseCode = conn.getResponseCode();
                    Log.i("stringPostRequest", "\nSending 'POST' request to URL : " + url);
                    Log.i("stringPostRequest", "Response Code : " + responseCode);

                } catch (MalformedURLException e) {
                    Log.i("stringPostRequest", "MalformedURLException");

                } catch (IOException e) {
                    Log.i("stringPostRequest", "IOException");

                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start() ;
    }

    /* APP Error Code*/
    @Override
    public void reportError(final String errCode, final String errOwvUrl,  final String desc) {

        // Builds the report on the UI thread, because it reads the WebView's URL and user agent.
        // The network send happens on stringPostRequest's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strVersionCode = "";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    strVersionCode = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("MyETView", "getPackageInfo: NameNotFoundException");
                }

                final String strVer = getString(R.string.app_name) + " v" + strVersionCode;
                // The body is form-urlencoded, so the page URL's own '&' characters are escaped to
                // keep them from splitting the ErrorData field.
                final String strUrl = web_view.getUrl().replace("&", "%26");

                JSONObject errObj = new JSONObject();
                try {
                    errObj.put("Code", errCode);
                    // OwvUrl is added only when it is non-empty.
                    if (errOwvUrl.length() > 0) {
                        errObj.put("OwvUrl", errOwvUrl);
                    }
                    errObj.put("Desc", desc);
                } catch (JSONException ex) {
                    Log.e("ErrorCode", "ErrorObject JSONException");
                }

                JSONArray errData = new JSONArray();
                errData.put(errObj);

                JSONObject reportObj = null;
                try {
                    reportObj = new JSONObject();
                    reportObj.put("UA", web_view.getSettings().getUserAgentString());
                    reportObj.put("Version", strVer);
                    reportObj.put("Url", strUrl);
                    reportObj.put("ErrData", errObj);
                } catch (JSONException ex) {
                    Log.e("ErrorCode", "reportObj JSONException");
                    reportObj = null;
                }

                String strContent = "ErrorData=" + reportObj.toString();
                Log.i("ErrorCode", "reportContent = " + strContent);

                String requestUrl = null;
                try {
                    // Only the host of baseUri is kept. When the app name is unknown, baseUri
                    // starts with "?", the URL is malformed, and nothing is posted.
                    URL serverUrl = new URL(baseUri());
                    String host = serverUrl.getHost();
                    String myetServer = "https://" + host;
                    requestUrl = myetServer + "/Elizawebservice/AppErrHandler.asmx/ReportError";
                    Log.i("ErrorCode", "requestUrl = " + requestUrl);

                } catch (MalformedURLException e) {
                    Log.e("ErrorCode", "URL Malformed exception");
                }

                if (requestUrl != null && reportObj != null) {
                    stringPostRequest(requestUrl, strContent);
                }
            }
        });
    }

    /**
     * Goes back in the WebView on the UI thread.
     */
    @Override
    public void webviewGoBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.goBack();
            }
        });
    }

    /**
     * strJson is URL-encoded JSON. For "buy" and any other action, the order info is the top-level
     * object. For "sendReceipt", it is parsed from the receiptData string field. An order ID
     * stores the order with the billing lifecycle, defaulting the type to "inapp", and then
     * requests the product details.
     */
    @Override
    public void payment(String paymentAction, String strJson) {

        try {
            String str = URLDecoder.decode(strJson, "UTF-8");

            JSONObject jtoken = new JSONObject(str);
            JSONObject jOrderInfo = new JSONObject(str);

            if (paymentAction.equals( "buy" )) {

            } else if (paymentAction.equals( "sendReceipt" )) {
                String receiptData = jtoken.getString("receiptData");
                jOrderInfo = new JSONObject(receiptData);
            }

            if (jOrderInfo.has("orderID")) {
                String orderID = jOrderInfo.getString("orderID");
                String productType = "inapp";
                try {
                    productType = jOrderInfo.getString("type");
                } catch (JSONException ex) {
                    Log.e("MyETPurchase", "no value for purchase type");
                }
                mBillingClientLifecycle.setMyETOrderId(orderID, productType);

                // productID is required. If it is missing, the JSONException skips the query, but
                // the order ID has already been stored.
                String productID = jOrderInfo.getString("productID");
                mBillingClientLifecycle.queryProdDetails(productID, productType, this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the recipient, subject and body from URL-encoded JSON, using a built-in support
     * address when the recipient is empty. FinishEmail is called in every case, even after a parse
     * failure.
     */
    @Override
    public void popEmail(String strJson) {

        try {
            String str = URLDecoder.decode(strJson, "UTF-8");
            JSONObject jObject = new JSONObject(str);
            String mailTo  = jObject.getString("mailTo");
            if (mailTo.isEmpty()) {
                mailTo = "support@helpdesk.example";
            }
            String subject = jObject.getString("subject");
            String body = jObject.getString("mailBody");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
            ComponentName cmpInfo = chooser.resolveActivity(getPackageManager());
            // The chooser is launched only when it resolves to the platform's own chooser activity
            // and carries no URI grant flags.
            if (cmpInfo.getPackageName().equals("android")
                    && cmpInfo.getClassName().equals("com.android.internal.app.ChooserActivity")) {
                final int flags = chooser.getFlags();
                if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
                        && (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                    try {
                        startActivity(chooser);
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String sUrl = "javascript:FinishEmail()";
                web_view.loadUrl(sUrl);
            }
        });
    }

    /**
     * Hands the JSON to uploadWavFiles, which does the upload on the calling thread.
     */
    @Override
    public void uploadContestWav(String strJson) {
        uploadWavFiles(strJson);
    }

    /**
     * A missing field returns without calling the page back. The upload runs synchronously on the
     * calling thread, which must not be the main thread, where HttpURLConnection throws
     * NetworkOnMainThreadException. The list of failed indices is passed to the page's function in
     * double quotes.
     */
    protected void uploadWavFiles(final String strJson)  {

        Log.d("uploadContestWav", "jsonStr = " + strJson);

        String strCallBack = null, strSrvUrl = null, strAccId = null, strWavIdx = null;
        try {

            String jsonStr = URLDecoder.decode(strJson, "UTF-8");
            JSONObject jObject = new JSONObject(jsonStr);
            strAccId = jObject.getString("accId");
            strWavIdx  = jObject.getString("wavIdx");
            strCallBack  = jObject.getString("fn");

            strSrvUrl  = jObject.getString("srvUrl");

            Log.d("srvUrl", strSrvUrl);
            Log.d("accId", strAccId);
            Log.d("wavIdx", strWavIdx);
            Log.d("fn", strCallBack);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        final String strJSCallBack = "javascript:" + strCallBack + "(\"" + uploadStudentAudioPost(strSrvUrl, strAccId, strWavIdx) + "\")";

        //UI upload invoke
        web_view.post(new Runnable() {
            @Override
            public void run()
            {
                web_view.loadUrl(strJSCallBack);
                Log.i("MyETView", "upload recorded audio");
            }

        });
    }

    /**
     * Builds a multipart body as a string, one part per comma-separated index, named accId plus
     * the index. Each byte is decoded as ISO-8859-1 to one character, and writeBytes writes it
     * back as the same byte, so the audio bytes pass through unchanged. The string length is the
     * byte count. Indices with no cached data get no part.
     */
    private String uploadStudentAudioPost(String srvUrl, String accId, String wavIdx) {
        String uploadFailList = "";

        String[] indexes = wavIdx.split(",");
        String strPostData = "";

        MyETRecorderCache cacheInst = MyETRecorderCache.GetInstance();

        int[] dataSizes = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {

            Log.d("upload wav", "index =" + indexes[i]);

            String strFileName = accId + indexes[i];
            try {

                final byte[] hexRawData = cacheInst.getHexBytesOfFileOfIndexStr(indexes[i]);
                if (hexRawData != null) {
                    String strWaveData = new String(hexRawData, "ISO-8859-1");

                    Log.d("strWaveData len", String.valueOf(strWaveData.length()));

                    // Each body line adds two dashes to the header's boundary; the closing line
                    // below adds two more at the end as well.
                    strPostData += "\r\n" +
                                   "-----MyETContestAudioFiles---\r\n" +
                                   "Content-Disposition: form-data; name=\"" + strFileName + "\"; filename=\"" + strFileName + ".M4A\"\r\n" +
                                   "Content-Type: audio/mp4\r\n" +
                                   "\r\n" +
                                   strWaveData;

                    Log.d("strPostData", strPostData);
                    Log.d("strPostData", "FileName=" + strFileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("upload wav", "IOException");
            }
        }

        strPostData += "\r\n\r\n-----MyETContestAudioFiles-----\r\n";
        HttpURLConnection conn = null;
        int responseCode = 0;

        try {
            URL url = new URL(srvUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---MyETContestAudioFiles---");
            // The body is built in full before the connection opens, because a fixed-length stream
            // needs its exact size up front.
            conn.setFixedLengthStreamingMode(strPostData.length());
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Expect", "100-continue");
            conn.setRequestProperty("Connection", "Keep-Alive");
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            wr.writeBytes(strPostData);
            wr.flush();
            wr.close();

            responseCode = conn.getResponseCode();

            Log.i("UploadWav", "\nSending 'POST' request to URL : " + url);
            Log.i("UploadWav", "Response Code : " + responseCode);

        } catch (MalformedURLException e) {
            Log.i("uploadWavFiles", "MalformedURLException");

        } catch (IOException e) {
            Log.i("uploadWavFiles", "IOException");

        }

        /* Response Processing */
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // A non-200 code, including 0 when the connection failed, marks every index as failed.
            // For example, "3,5,7" is returned unchanged.
            uploadFailList = "" + wavIdx;
            Log.d("upload result string", "uploadFailList");
        }
        else {
            String responseMsg = "";
            if ((100 <= responseCode) && (responseCode <= 399)) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseMsg += line;
                    }
                    Log.i("uploadStudentAudioPost", "message = " + responseMsg );

                } catch (IOException e) {
                    Log.e("uploadStudentAudioPost", "IOException");
                }
            }

            // The first comma-separated field is the status: "1" means success and gives an empty
            // list. "0" lists, from the third field on, the part before each '|'; for example,
            // "0,x,5|e,7|e" gives "5,7". Any other status also gives an empty list.
            String[] result = responseMsg.split(",");
            if (!result[0].equals("1")) {
                if (result[0].equals( "0" )) {
                    if (result.length > 2) {
                        for(int i = 2; i< result.length; i++) {
                            String[] user= result[i].split("\\|");
                            if (uploadFailList.length() > 0) {
                                uploadFailList += ",";
                            }

                            uploadFailList += user[0];
                        }
                    }
                }
            }
        }

        if (conn != null) {
            conn.disconnect();
        }
        return uploadFailList;
    }

    /**
     * Expects progress of -1 or 0 to 100. -1 starts the looping frame animation. Other values show
     * one still frame at index min(25*progress/100 + 1, 25): 0 gives bubble_02, 50 gives 12+1 = 13
     * (bubble_14), and 100 gives 26, clamped to 25 (bubble_26).
     */
    @Override
    public void playInterludeAnimation(String strJson) {
        String imgName = "loading_bubble_%02d";

        try {
            String str = URLDecoder.decode(strJson, "UTF-8");

            JSONObject jObject = new JSONObject(str);
            final int progress = jObject.getInt("progress");

            Log.d( "playInterludeAnimation", ("progress = " + progress));
            if (progress == -1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view_bg = findViewById(R.id.loading_view_bg);
                        ImageView imgView = findViewById(R.id.loading_imageView);

                        // The previous still frame and background are cleared before the animation
                        // drawable is set.
                        imgView.setImageResource( 0 );
                        imgView.setBackgroundResource( 0 );

                        view_bg.setVisibility( View.VISIBLE );
                        imgView.setVisibility(View.VISIBLE );
                        imgView.setBackgroundResource(R.drawable.loading_animation);
                        loadingAnimation = (AnimationDrawable) imgView.getBackground();
                        loadingAnimation.start();
                     }
                });

            } else {
                Log.d( "playInterludeAnimation", ("imgName = " + imgName));

                //show animation
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        View view_bg = findViewById(R.id.loading_view_bg);

                        ImageView imgView = findViewById(R.id.loading_imageView);

                        imgView.setBackgroundResource( 0 );
                        view_bg.setVisibility( View.VISIBLE );
                        imgView.setVisibility(View.VISIBLE );

                        //set image for progress
                        final int IMG_RANGE = 25;
                        final int[] IMG_LIST = new int[]{R.drawable.loading_bubble_01,
                                                         R.drawable.loading_bubble_02,
                                                         R.drawable.loading_bubble_03,
                                                         R.drawable.loading_bubble_04,
                                                         R.drawable.loading_bubble_05,
                                                         R.drawable.loading_bubble_06,
                                                         R.drawable.loading_bubble_07,
                                                         R.drawable.loading_bubble_08,
                                                         R.drawable.loading_bubble_09,
                                                         R.drawable.loading_bubble_10,
                                                         R.drawable.loading_bubble_11,
                                                         R.drawable.loading_bubble_12,
                                                         R.drawable.loading_bubble_13,
                                                         R.drawable.loading_bubble_14,
                                                         R.drawable.loading_bubble_15,
                                                         R.drawable.loading_bubble_16,
                                                         R.drawable.loading_bubble_17,
                                                         R.drawable.loading_bubble_18,
                                                         R.drawable.loading_bubble_19,
                                                         R.drawable.loading_bubble_20,
                                                         R.drawable.loading_bubble_21,
                                                         R.drawable.loading_bubble_22,
                                                         R.drawable.loading_bubble_23,
                                                         R.drawable.loading_bubble_24,
                                                         R.drawable.loading_bubble_25,
                                                         R.drawable.loading_bubble_26 };

                        imgView.setImageResource( IMG_LIST[Math.min(IMG_RANGE*progress/100 + 1, IMG_LIST.length - 1)] );
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the looping animation if one runs, then hides the overlay and clears its background on
     * the UI thread. This handles both the looping and the still-frame states.
     */
    @Override
    public void stopInterludeAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //hide animation
                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                }

                View view_bg = findViewById(R.id.loading_view_bg);
                ImageView imgView = findViewById(R.id.loading_imageView);

                view_bg.setVisibility( View.INVISIBLE );
                imgView.setVisibility( View.INVISIBLE );
                imgView.setBackgroundResource( 0 );

                loadingAnimation = null;
            }
        });

    }

    /**
     * The return URL is saved with commit, which writes synchronously, so submitWXUserInfo can
     * read it when the login activity returns. The launch needs the intent to resolve to the
     * expected component in the app's package with no URI grant flags. Request code 31234 is
     * matched in onActivityResult.
     */
    private void gotoWeChatLogin(String url) {

        SharedPreferences settings = getSharedPreferences(MYET_SHARED_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MYET_SHARED_PREF_RETURN_URL, url);
        editor.commit();

        Intent intent = new Intent(this, WXEntryActivity.class);

        ComponentName cmpInfo = intent.resolveActivity(getPackageManager());
        Log.i("gotoWeChatLogin", "cmpName package = " + cmpInfo.getPackageName() + ", cmpName class = " + cmpInfo.getClassName());
        if(cmpInfo.getPackageName().equals("com.briterex.myet2")
                && cmpInfo.getClassName().equals("com.briterex.myet2.wxapi.WXEntryActivity")) {
            final int flags = intent.getFlags();
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                return;
            }

            try {
                this.startActivityForResult(intent, 31234, null);
            } catch (android.content.ActivityNotFoundException ex) {
                Log.e("gotoWeChatLogin", "oh bad: " + ex.toString());
            }
        }
    }

    /**
     * Reads ReturnUrl from the URL-encoded JSON and starts the login activity with it.
     */
    @Override
    public void thirdPartyAuthentication(String strParam)  {

        try {

            String str = URLDecoder.decode(strParam, "UTF-8");
            JSONObject jObject = new JSONObject(str);
            String url = jObject.getString("ReturnUrl");

            //Get weChat Authentication
            gotoWeChatLogin(url);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens targetURL in an external browser. When the app's version name ends in "c", the intent
     * is left open to any handler; otherwise it is pinned to the package given in setPackage.
     * Intents with URI grant flags are not started.
     */
    @Override
    public void openinChrome(String strParam) {
        try {
            String str = URLDecoder.decode(strParam, "UTF-8");
            JSONObject jObject = new JSONObject(str);
            String targetURL = jObject.getString("targetURL");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String strVersionCode = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                strVersionCode = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("MyETView", "getPackageInfo: NameNotFoundException");
            }

            if (!strVersionCode.substring(strVersionCode.length() - 1).equals("c")) {
                intent.setPackage("com.android.chrome");
            }

            // The resolved component is discarded; the call has no effect on the launch below.
            intent.resolveActivity(getPackageManager());
            final int flags = intent.getFlags();
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    || (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                Log.e("openinChrome", "Got wrong flag!!");
                return;
            }

            //launch browser
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                //If chrome is not installed, entering here
                intent.setPackage( null );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles back when the page passes it to native code. On the personalized page it asks before
     * exiting, with No focused. On the local initial page it finishes. Anywhere else it goes back
     * and stops audio.
     */
    @Override
    public void appBack() {
        final Activity _ctx = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("appBack", "fallback Back event to activity");
                // 作業系統返回鍵觸發 webview 返回事件
                String url = web_view.getUrl();
                if (url != null && url.contains("PersonalizedPage")) {
                    Log.i("appBack", "11111111111111111111");
                    new AlertDialog.Builder(_ctx)
                            .setMessage(getString(R.string.should_exit_app))
                            .setCancelable( false )
                            .setPositiveButton( getString(R.string.label_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setNegativeButton(R.string.label_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show()
                            .getButton(DialogInterface.BUTTON_NEGATIVE)
                            .requestFocus();
                } else if (url.contains("initASAS")){
                    finish();
                } else {
                    web_view.goBack();
                    stopAudio();
                }
            }
        });
    }

    /**
     * The red and green defaults apply only to fields not read before a parse failure. For
     * example, a missing naviBar keeps green while statusBar comes from the JSON. Colors must be
     * in a form Color.parseColor accepts, such as #RRGGBB.
     */
    @Override
    public void setViewBarColor(String strParam) {
        String strStatusBarColor = "#ff0000";
        String strNaviBarColor = "#00ff00";
        try {
            String str = URLDecoder.decode(strParam, "UTF-8");
            JSONObject jObject = new JSONObject(str);
            strStatusBarColor = jObject.getString("statusBar");
            strNaviBarColor = jObject.getString("naviBar");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final int statusBarColor = Color.parseColor(strStatusBarColor);
        final int naviBarColor = Color.parseColor(strNaviBarColor);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
                window.setNavigationBarColor(naviBarColor);
            }
        });
    }

    /**
     * Only the "do_not_disturb" target does anything: it opens the general system Settings screen
     * through the result launcher. Any other value, or unreadable input, is ignored.
     */
    @Override
    public void openSettings(String strParam) {
        String target;
        try {
            String str = URLDecoder.decode(strParam, "UTF-8");
            target = new JSONObject(str).getString("target");
        } catch (JSONException e) {
            e.printStackTrace();
            target = "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            target = "";
        }

        if (target.equals("do_not_disturb")) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activityResultLauncher.launch(intent);
        }
    }

    /**
     * Collects OS, version, culture and product name, and returns them through appCallback to the
     * named function. Unreadable input leaves the function name empty, but the callback is still
     * posted.
     */
    @Override
    public void getAppInfo(String strParam) {
        String jsFn;
        try {
            String str = URLDecoder.decode(strParam, "UTF-8");
            jsFn = new JSONObject(str).getString("JsFn");
        } catch (JSONException e) {
            Log.e("getAppInfo", "JSONException: invalid input json string");
            jsFn = "";
        } catch (UnsupportedEncodingException e) {
            Log.e("getAppInfo", "UnsupportedEncodingException");
            jsFn = "";
        }

        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("OS", getDeviceDisplayType());
            appInfo.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            appInfo.put("Culture", getLocale());
            appInfo.put("Prod", getResources().getString(R.string.app_name));
        } catch (JSONException e) {
            Log.e("getAppInfo", "ErrorObject JSONException");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getAppInfo", "NameNotFoundException");
        }

        appCallback(jsFn, appInfo);
    }

    /**
     * Runs the Play in-app review flow. When it completes, whether or not a review was shown, the
     * page's FinishRating runs and the start URL is loaded again through loadWebPage. A failed
     * request only logs its error code.
     */
    @Override
    public void popRating() {
        final ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                Log.i("popRating", "requestReviewTask is successful");
                ReviewInfo reviewInfo = requestTask.getResult();
                Log.i("popRating", "reviewinfo = " + reviewInfo.toString());
                manager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(flowTask -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("popRating", "launchReviewFlow is completed");
                        web_view.loadUrl("javascript:FinishRating()");
                        loadWebPage();
                    }
                }));
            } else {
                Log.e("popRating", "review error code = " + ((ReviewException) requestTask.getException()).getErrorCode());
            }
        });
    }

    /**
     * Sends a synthetic back key, which runs App_Back. Then it posts a stopAudio call and a second
     * back key to the main looper, so App_Back runs twice.
     */
    public void WebviewGoBack() {
        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        //to make sure sound fx and recording are stopped
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stopAudio();
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    /**
     * In non-release builds only, the text is placed through %s inside single quotes in a script
     * that sets the page title element.
     */
    @Override
    public void ShowDebugData(final String strDbgData) {

        if (!BuildSetting.isRelease) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String sUrl = String.format("\n" +
                            "javascript:( function () { \n" +
                            "    const pageTitle = document.getElementById('MasterBody_lblPageTitle');\n" +
                            "    var strData = '%s';\n" +
                            "    console.log('let us try web injection!!');\n" +
                            "    console.log(strData);\n" +
                            "    pageTitle.innerHTML = strData;\n" +
                            "})()", strDbgData );

                    web_view.loadUrl(sUrl);
                }
            });
        }
    }

    /**
     * Any result code, success or not, marks the model as ready so start-up can continue.
     */
    @Override
    public synchronized void ModelFileUpdateResult(ModelManager.ModelManagerResultCode resCode) {
        Log.i("ModelFileUPdateResult", "resCode = " + resCode);
        //model update is complete, set again.
        setInitCheckAndInit(INIT_COMPLETE_MODELUPDATE);
    }

    /**
     * Posts to the main looper and passes the order ID, signature and original JSON to the page's
     * handler, each in single quotes.
     */
    @Override
    public void OnPurchaseCompleted(final String orderID, final String signature, final String origJson) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("OnPurchaseCompleted", "orderId = " + orderID + ", signature = " + signature + ", origJson = " + origJson);

                String strFn = "IAP_GoogleXactionHandler";
                String strScript = "javascript:" + strFn + "('" + orderID + "', '" + signature + "','" + origJson + "')";

                web_view.loadUrl(strScript);
            }
        });
    }

    /**
     * An aborted purchase is not reported to the page.
     */
    @Override
    public void OnPurchaseAborted() {
    }

    /**
     * The reference is cleared only if it still points to this activity, so a newer activity's
     * registration is kept.
     */
    private void clearReferences() {
        Activity currentActivity = mMyETApp.getCurrentActivity();
        if (this.equals(currentActivity))
            mMyETApp.setCurrentActivity(null);
    }

    /**
     * A camera option is offered only when a camera app resolves and the temp file can be created.
     * The photo is written to a FileProvider URI with a write grant. The main intent picks images,
     * and the result returns under START_ACTIVITY_REQUEST_CODE_CAMERA.
     */
    private void showFileChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;

            try {

                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

            } catch (IOException ex) {
                Log.e("onShowFileChooser", "Unable to create Image File", ex);
            }

            if (photoFile != null) {
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } else {

                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, START_ACTIVITY_REQUEST_CODE_CAMERA);
    }

    private File createImageFile() throws IOException {
        // The file name is "JPEG_", a yyyyMMdd_HHmmss time stamp and "_", then createTempFile adds
        // random digits and ".jpg". createTempFile throws IOException if the public Pictures
        // directory is missing, and showFileChooser then drops the camera option.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Reads the saved return URL and the user fields from preferences. With no open ID, it appends
     * status=C for cancelled. Otherwise it appends the open ID, union ID and URL-encoded nickname,
     * and loads the result in the WebView.
     */
    private void submitWXUserInfo() {

        SharedPreferences settings = getSharedPreferences(MYET_SHARED_PREF_NAME, MODE_PRIVATE);

        String wxReturnUrl = settings.getString(MYET_SHARED_PREF_RETURN_URL, "");
        String wxOpenId = settings.getString("wx_openid", "");
        String wxNickname = settings.getString("wx_nickname", "");
        String wxSex = settings.getString("wx_sex", "");
        String wxUnionId = settings.getString("wx_unionid", "");

        String name = "";
        try {
            name = URLEncoder.encode(wxNickname, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("submitWXUserInfo", "UnsupportedEncodingException");
        }

        //prepare url
        String submitWXUserInfoUrl;
        if (wxOpenId.equals("")) {
            //no open id, report as cancelled
            submitWXUserInfoUrl = wxReturnUrl + "&status=C";
        }
        else {
            submitWXUserInfoUrl = wxReturnUrl + "&oid=" + wxOpenId + "&uid=" + wxUnionId + "&name=" + name;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("submitWXUserInfo", submitWXUserInfoUrl);
                web_view.loadUrl(submitWXUserInfoUrl);
            }
        });
    }


    /**
     * Release builds hide the debug panel. Debug builds wire the toggle button, restore the saved
     * audio source into the radio group, save new choices, and finally leave both the panel and
     * the group invisible.
     */
    private void setupAudioSourceSelector() {
        final LinearLayout llDebugAudioSettingLayout = findViewById(R.id.ll_debug_audio_source_setting);

        if (BuildSetting.isRelease) {
            llDebugAudioSettingLayout.setVisibility(View.GONE);
        } else {
            llDebugAudioSettingLayout.setVisibility(View.VISIBLE);

            final Button bDebugAudioSourceSwitch = findViewById(R.id.b_debug_audio_source_switch);
            bDebugAudioSourceSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FrameLayout flRadioGroup = findViewById(R.id.fl_audio_source_radio_group);
                    if (flRadioGroup.getVisibility() == View.VISIBLE) {
                        flRadioGroup.setVisibility(View.INVISIBLE);
                    } else {
                        flRadioGroup.setVisibility(View.VISIBLE);
                    }
                }
            });

            RadioGroup audioSourceSelector = findViewById(R.id.rg_audio_selector);
            SharedPreferences audioSourceSetting = getSharedPreferences("audio_source", MODE_PRIVATE);
            int lastAudioSource = audioSourceSetting.getInt("audio_source", MediaRecorder.AudioSource.DEFAULT);
            int lastAudioSourceViewID = R.id.rb_a_s_camcorder;
            // A stored value with no case here leaves the camcorder button selected.
            switch (lastAudioSource) {
                case MediaRecorder.AudioSource.CAMCORDER:
                    lastAudioSourceViewID = R.id.rb_a_s_camcorder;
                    break;
                case MediaRecorder.AudioSource.DEFAULT:
                    lastAudioSourceViewID = R.id.rb_a_s_default;
                    break;
                case MediaRecorder.AudioSource.MIC:
                    lastAudioSourceViewID = R.id.rb_a_s_mic;
                    break;
                case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                    lastAudioSourceViewID = R.id.rb_a_s_remote_submix;
                    break;
                case MediaRecorder.AudioSource.UNPROCESSED:
                    lastAudioSourceViewID = R.id.rb_a_s_unprocessed;
                    break;
                case MediaRecorder.AudioSource.VOICE_CALL:
                    lastAudioSourceViewID = R.id.rb_a_s_voice_call;
                    break;
                case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                    lastAudioSourceViewID = R.id.rb_a_s_voice_communication;
                    break;
                case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                    lastAudioSourceViewID = R.id.rb_a_s_voice_downlink;
                    break;
                case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                    lastAudioSourceViewID = R.id.rb_a_s_voice_recognition;
                    break;
                case MediaRecorder.AudioSource.VOICE_UPLINK:
                    lastAudioSourceViewID = R.id.rb_a_s_voice_uplink;
                    break;
            }
            // The saved choice is restored before the listener is attached, so restoring it does
            // not write the preference again.
            audioSourceSelector.check(lastAudioSourceViewID);
            audioSourceSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int audioSourceType = MediaRecorder.AudioSource.DEFAULT;

                    SharedPreferences audioSourceSetting = getSharedPreferences("audio_source", MODE_PRIVATE);
                    SharedPreferences.Editor editor = audioSourceSetting.edit();
                    int prevAudioSource = audioSourceSetting.getInt("audio_source", MediaRecorder.AudioSource.DEFAULT);

                    switch (checkedId) {
                        case R.id.rb_a_s_camcorder:
                            audioSourceType = MediaRecorder.AudioSource.CAMCORDER;
                            break;
                        case R.id.rb_a_s_default:
                            audioSourceType = MediaRecorder.AudioSource.DEFAULT;
                            break;
                        case R.id.rb_a_s_mic:
                            audioSourceType = MediaRecorder.AudioSource.MIC;
                            break;
                        case R.id.rb_a_s_remote_submix:
                            audioSourceType = MediaRecorder.AudioSource.REMOTE_SUBMIX;
                            break;
                        case R.id.rb_a_s_unprocessed:
                            audioSourceType = MediaRecorder.AudioSource.UNPROCESSED;
                            break;
                        case R.id.rb_a_s_voice_call:
                            audioSourceType = MediaRecorder.AudioSource.VOICE_CALL;
                            break;
                        case R.id.rb_a_s_voice_communication:
                            audioSourceType = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            break;
                        case R.id.rb_a_s_voice_downlink:
                            audioSourceType = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                            break;
                        case R.id.rb_a_s_voice_recognition:
                            audioSourceType = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                            break;
                        case R.id.rb_a_s_voice_uplink:
                            audioSourceType = MediaRecorder.AudioSource.VOICE_UPLINK;
                            break;
                        // An unknown button ID keeps the previously saved source.
                        default:
                            audioSourceType = prevAudioSource;
                    }

                    if (editor != null) {
                        editor.putInt("audio_source", audioSourceType);
                        editor.commit();
                    }
                }

            });

            llDebugAudioSettingLayout.setVisibility(View.INVISIBLE);
            final FrameLayout flRadioGroup = findViewById(R.id.fl_audio_source_radio_group);
            flRadioGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks without requesting. Any state other than DENIED counts as granted.
     */
    @Override
    public boolean hasRecordAudioPermission() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED);
    }

    /**
     * Unlike hasRecordAudioPermission, this may trigger a permission request through
     * checkRecordingPermission.
     */
    @Override
    public boolean checkRecordAudioPermission() {
        return checkRecordingPermission();
    }

    /**
     * Uses the cached storage result when true. Otherwise it falls back to checkStoragePermission,
     * which returns true.
     */
    @Override
    public boolean checkReadWriteStoragePermission() {
        boolean hasPermission = mHasPermissionOfStorage;

        if (!hasPermission) {
            hasPermission = checkStoragePermission(true);
        }
        return hasPermission;
    }

    /**
     * Asks for the same permission as recording, but under its own request code, so a grant
     * reaches grantSpeechRecognitionPermission instead.
     */
    @Override
    public boolean checkSpeechRecognitionPermission(){
        boolean ret = true;

        //request permission before loading
        {
            for (String permission : RECORDING_PERMISSIONS)
            {
                int myPermission = ActivityCompat.checkSelfPermission(this, permission);

                if (myPermission == PackageManager.PERMISSION_DENIED)
                    ret = false;
            }
            if (!ret) {
                ActivityCompat.requestPermissions(this, RECORDING_PERMISSIONS, PERMISSIONS_REQUEST_CODE_SPEECH_RECOGNITION);
            }
        }
        return ret;
    }

    /**
     * Uploads synchronously through uploadStudentAudioPost. An empty failure list gives the OK
     * element; otherwise the failed indices go in IdxArray, for example IdxArray='5,7'.
     */
    @Override
    public String UploadStudentAudioSocket(String srvUrl, String accId, String wavIdx) {

        String strXmlRtn = "";
        String fileList = uploadStudentAudioPost(srvUrl, accId, wavIdx) ;
        if (fileList.length() == 0) {
            strXmlRtn = "<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_OK' />";
        } else {
            strXmlRtn = "<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_FAIL' IdxArray='"+fileList+"'/>";
        }

        return strXmlRtn;
    }
}
