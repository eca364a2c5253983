/*
 * Sends a sign-in request to WeChat when opened normally; when WeChat delivers the reply back to
 * this activity, handleIntent routes it to onResp. A granted code goes to a worker thread, where
 * getJson trades it first for an access token and open id and then for the user's profile, and the
 * result is stored with commit. WeChat missing, a failed send, a refusal or any failed call goes
 * through finishWithoutUser instead, which deletes the four stored fields. The activity finishes
 * on the UI thread in every case, and a receiver registered for its whole life re-registers the
 * app id when WeChat asks.
 */
package com.briterex.myet2.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.briterex.myet2.R;
import com.briterex.myet8.FullscreenActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * WeChat sign-in: asks WeChat for an authorisation code, trades it for the user's open id, union
 * id, nickname and sex through WeChat's OAuth web API and stores them in "MyETPrefs" as wx_openid,
 * wx_unionid, wx_nickname and wx_sex. Without a code it finishes without an open id.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /** setting in "MyETPrefs" that points the OAuth API elsewhere; the default is a resource */
    public static final String PREF_OAUTH_BASE_URL = "wx_oauth_base_url";
    private static final String TAG = "WXEntryActivity";

    /**
     * Created in onCreate; the receiver and onNewIntent both use it, so they depend on onCreate
     * having run first.
     */
    private IWXAPI api;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            api.registerApp(getString(R.string.wx_app_id));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        IntentFilter filter = new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP);
        // From Android 13 on, an export flag must be given; the receiver is exported so that a
        // broadcast sent by the WeChat app can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }

        // A true result means the intent is WeChat's reply and onResp has been called, so no new
        // request may be sent.
        if (api.handleIntent(getIntent(), this)) {
            return;
        }
        if (!api.isWXAppInstalled()) {
            Log.i(TAG, "WeChat is not installed");
            finishWithoutUser();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // This scope is needed for the later /sns/userinfo call to return the profile.
        req.scope = "snsapi_userinfo";
        req.state = "myet_wx_login";
        if (!api.sendReq(req)) {
            finishWithoutUser();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the reply intent instead of the one that first started
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only an authorisation reply with ERR_OK goes on to the token exchange; any other reply
        // clears the stored user.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            final String code = ((SendAuth.Resp) resp).code;
            // The HTTP calls run on a new thread because Android does not allow network access on
            // the main thread.
            new Thread() {
                @Override
                public void run() {
                    fetchUserInfo(code);
                }
            }.start();
        } else {
            Log.i(TAG, "sign-in refused or cancelled: " + resp.errCode);
            finishWithoutUser();
        }
    }

    private void fetchUserInfo(String code) {
        SharedPreferences prefs = getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME, MODE_PRIVATE);
        String base = prefs.getString(PREF_OAUTH_BASE_URL, getString(R.string.wx_oauth_base_url));
        try {
            JSONObject token = getJson(base + "/sns/oauth2/access_token?appid=" + Uri.encode(getString(R.string.wx_app_id))
                    + "&secret=" + Uri.encode(getString(R.string.wx_app_secret)) + "&code=" + Uri.encode(code)
                    + "&grant_type=authorization_code");
            JSONObject user = getJson(base + "/sns/userinfo?access_token=" + Uri.encode(token.getString("access_token"))
                    + "&openid=" + Uri.encode(token.getString("openid")));
            // openid is required, because getString throws JSONException, which clears the user;
            // the other fields fall back to "".
            prefs.edit()
                    .putString("wx_openid", user.getString("openid"))
                    .putString("wx_unionid", user.optString("unionid", ""))
                    .putString("wx_nickname", user.optString("nickname", ""))
                    .putString("wx_sex", user.optString("sex", ""))
                    .commit();
            // Posted to the UI thread because this method runs on the worker thread.
            runOnUiThread(this::finish);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "OAuth failed: " + e);
            finishWithoutUser();
        }
    }

    /**
     * Reads the whole body, decodes it as UTF-8 and turns a nonzero errcode into an IOException,
     * so API errors and network errors take the same path in fetchUserInfo. For an HTTP error
     * status, getInputStream itself throws IOException. The connection is disconnected in every
     * case.
     */
    private static JSONObject getJson(String url) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                body.write(chunk, 0, n);
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            if (json.has("errcode") && json.getInt("errcode") != 0) {
                throw new IOException("errcode " + json.getInt("errcode") + ": " + json.optString("errmsg"));
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * commit writes synchronously, so the fields are gone before the activity finishes;
     * runOnUiThread lets both the UI thread and the worker thread call this method.
     */
    private void finishWithoutUser() {
        getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME, MODE_PRIVATE).edit()
                .remove("wx_openid").remove("wx_unionid").remove("wx_nickname").remove("wx_sex").commit();
        runOnUiThread(this::finish);
    }
}
