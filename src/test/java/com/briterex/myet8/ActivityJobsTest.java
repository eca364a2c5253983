/*
 * Robolectric tests that start FullscreenActivity with ShadowRecordingWebView and check how it
 * answers keys, lifecycle changes, network loss, links, file choosers, downloads, permission
 * results and the debug audio-source switch. Several checks read the javascript: URLs the WebView
 * was asked to load, collected in the shadow's static loaded list; others read the intents,
 * dialogs, logs and preferences Robolectric records. The command handler is a singleton, so the
 * recorder it holds outlives one activity and can be read by reflection.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class ActivityJobsTest extends AppTestBase {
    /**
     * Clears the shadow's static list before the action and idles the main looper after it, so
     * only loads caused by this action are returned; the list itself is returned, not a copy, so
     * it must be checked before the next call clears it.
     */
    static List<String> loadedSince(Runnable action) {
        ShadowRecordingWebView.loaded.clear();
        action.run();
        idleMain();
        return ShadowRecordingWebView.loaded;
    }

    @Test
    public void backCallsAppBack() {
        startApp();
        // The back key must load App_Back and nothing else.
        assertEquals(Arrays.asList("javascript:App_Back()"),
                loadedSince(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
    }

    @Test
    public void mediaKeysPauseAndContinueThePage() {
        startApp();
        // Each sequence ends with javascript:void(), so the expected lists spell out every load in
        // order.
        List<String> pause = Arrays.asList("javascript:Page_PauseCmd()", "javascript:Page_StopCountDown()", "javascript:void()");
        List<String> play = Arrays.asList("javascript:Page_ContinueCmd()", "javascript:Page_StartCountDown()", "javascript:void()");
        assertEquals(pause, key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(play, key(KeyEvent.KEYCODE_MEDIA_PLAY));
        // PLAY_PAUSE toggles: after the PLAY above it pauses, and pressed again it plays; STOP
        // loads nothing.
        assertEquals(pause, key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(play, key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(Arrays.asList(), key(KeyEvent.KEYCODE_MEDIA_STOP));
    }

    List<String> key(int code) {
        return loadedSince(() -> activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    @Test
    public void leavingAndComingBackTellThePageAndHoldTheCommands() throws Exception {
        startApp();
        // Pausing and stopping the activity must tell the page it is in the background.
        assertTrue(loadedSince(() -> controller.pause().stop()).contains("javascript:App_StayInBackground()"));
        CompletableFuture<String> held = sendAsync("<FlashGame Action='LOG' />");
        // Half a second gives an unheld command time to be answered, so a future still pending
        // shows the command is held.
        Thread.sleep(500);
        assertTrue(!held.isDone());
        assertTrue(loadedSince(() -> controller.restart().start().resume()).contains("javascript:App_ComeToFront()"));
        // Coming back to the front releases the held command, which is then answered with
        // APReturn='Yes' within five seconds.
        assertEquals("<FlashGame APReturn='Yes' />", held.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aNetworkChangeReachesTheWebView() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus a connectivity broadcast must make the activity's receiver log
        // isNetworkAvailable:false under the NetworkActivity tag.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMain();
        assertTrue(ShadowLog.getLogsForTag("NetworkActivity").stream().anyMatch(l -> l.msg.equals("isNetworkAvailable:false")));
    }

    @Test
    public void startingOfflineShowsTheLostNetworkPage() {
        // The network is cut before the activity is built, so the activity finds no network from
        // its very creation; that is why it is built here by hand instead of through startApp.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(FullscreenActivity.class).create().start().postCreate(null).resume().visible();
        activity = controller.get();
        waitFor(() -> lastUrl().equals(MyETSetting.LOST_NETWORK_URL_STRING()));
    }

    @Test
    public void aUniversalLinkPassesItsTokenToThePage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myet.example/ulink/app/open/lesson/tok42"));
        // The last path segment of the link, tok42, must reach the page URL as the ivkToken
        // parameter, right before HPort.
        assertTrue(startApp(link).contains("&ivkToken=tok42&HPort="));
    }

    @Test
    public void aFileInputAsksForTheCameraThenReturnsThePickedImage() {
        startApp();
        // A one-element array lets the lambda hand the chosen URIs back out.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        shadowOf(activity.web_view).getWebChromeClient().onShowFileChooser(activity.web_view, callback, null);
        // Without the camera permission, opening the chooser first asks for it.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 2004 is the camera request code; granting it must go on to start the chooser intent.
        activity.onRequestPermissionsResult(2004, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picture/7")));
        // An image picked through the chooser comes back as the result's data URI, passed
        // unchanged to the page's callback.
        assertEquals(Uri.parse("content://media/picture/7"), picked[0][0]);
    }

    @Test
    public void aPhotoFromTheCameraIsSharedThroughTheFileProviderAndReturned() {
        startApp();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A resolvable camera app makes the activity add a take-picture intent to the chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        Uri[][] picked = new Uri[1][];
        // Granting the permissions up front lets the chooser start at once, without a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.web_view).getWebChromeClient().onShowFileChooser(activity.web_view, value -> picked[0] = value, null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The take-picture intent is the first of the chooser's initial intents; its output URI
        // must come from the app's file provider.
        Intent take = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.briterex.myet2.fileprovider", output.getScheme() + "://" + output.getAuthority());
        // the camera answers with an intent that carries no data
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // The callback then gets a file URI of a .jpg rather than the content URI handed to the
        // camera; the assertion message shows what arrived.
        assertTrue(String.valueOf(picked[0]), picked[0][0].toString().startsWith("file:/") && picked[0][0].toString().endsWith(".jpg"));
    }

    @Test
    public void aDownloadIsQueuedAndOffersToBrowse() {
        startApp();
        shadowOf(activity.web_view).getDownloadListener().onDownloadStart("http://127.0.0.1:8088/files/report.pdf",
                "Mozilla", "attachment; filename=report.pdf", "application/pdf", 1000);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Starting a download queues exactly one DownloadManager request.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Advancing the main looper by a second runs any delayed UI work before the snackbar's
        // action is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        assertEquals("Browse", action.getText().toString());
    }

    @Test
    public void theDebugAudioSourceChoiceIsUsedByTheNextRecorder() throws Exception {
        startApp();
        activity.findViewById(R.id.b_debug_audio_source_switch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_audio_source_radio_group).getVisibility());
        ((RadioButton) activity.findViewById(R.id.rb_a_s_voice_recognition)).setChecked(true);
        // Checking a radio button stores its source at once under audio_source in the audio_source
        // preferences.
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                activity.getSharedPreferences("audio_source", 0).getInt("audio_source", -1));
        controller.pause().stop().destroy();
        // The activity is destroyed and started again, so the recorder must take the stored choice
        // from the preferences, not from the old activity.
        startApp();
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder().m_nAudioSource);
    }

    static ETRecorder recorder() throws Exception {
        // Reads the private m_etRecorder field of the handler singleton by reflection.
        Field f = MyETCommandHandler.class.getDeclaredField("m_etRecorder");
        f.setAccessible(true);
        return (ETRecorder) f.get(MyETCommandHandler.getInstance());
    }

    @Test
    public void refusedPermissionsAreExplained() {
        startApp();
        // 2003 is the microphone request code; a denial must open a dialog with the record-audio
        // explanation.
        activity.onRequestPermissionsResult(2003, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idleMain();
        assertEquals(activity.getString(R.string.permission_request_description_record_audio),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        activity.onRequestPermissionsResult(2004, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idleMain();
        assertEquals(activity.getString(R.string.permission_request_description_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // a cancelled request comes with no results
        ShadowAlertDialog.reset();
        activity.onRequestPermissionsResult(2003, new String[]{Manifest.permission.RECORD_AUDIO}, new int[0]);
        idleMain();
        assertEquals(activity.getString(R.string.permission_request_description_record_audio),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aGrantedMicrophoneLetsRecordingStart() throws Exception {
        TestAudio.feedMicrophone();
        startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(2003, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A GETSTATUS command after the grant must find the recorder recording.
        send("<FlashGame Action='GETSTATUS' />");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder().getAudioRecordState());
        // STOPREC ends the recording started after the grant.
        send("<FlashGame Action='STOPREC' />");
    }
}
