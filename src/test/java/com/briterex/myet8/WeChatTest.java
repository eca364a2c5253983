/*
 * Tests of WeChat sign-in through WXEntryActivity. The page's thirdPartyAuthentication call starts
 * the entry activity, and the test builds that activity from the same intent. When the entry
 * activity returns, the main activity loads RETURN_URL with either a status or the user's ids
 * added. Without WeChat the sign-in must end as cancelled (status=C). In the other test, an
 * authorisation response is handed in after a preference points the OAuth requests at a local
 * server.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.briterex.myet2.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

import standin.WeChatOAuthStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest extends AppTestBase {
    static final String RETURN_URL = "http://127.0.0.1:8088/ElizaWeb/WxLogin.aspx?s=1";

    /** signs in from the page; returns the activity that WeChat would come back to */
    ActivityController<WXEntryActivity> signIn() {
        startApp();
        activity.thirdPartyAuthentication("{\"ReturnUrl\":\"" + RETURN_URL + "\"}");
        // The intent that the page call started, which is used again for the entry activity and
        // for the result.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), started.getComponent().getClassName());
        // The entry activity is only created; each test then lets the main looper run.
        return Robolectric.buildActivity(WXEntryActivity.class, started).create();
    }

    void comeBack(Intent started) {
        // Both tests deliver the result as cancelled with no data, so the expected URLs differ
        // only by what the entry activity did before.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        idleMain();
    }

    @Test
    public void withoutWeChatThePageIsToldTheSignInWasCancelled() {
        ActivityController<WXEntryActivity> wx = signIn();
        idleMain();
        // With no WeChat present, the entry activity must finish on its own.
        assertEquals(true, wx.get().isFinishing());
        comeBack(wx.getIntent());
        assertEquals(RETURN_URL + "&status=C", lastUrl());
    }

    @Test
    public void anAuthorisationCodeSignsTheUserIn() throws Exception {
        HttpServer oauth = WeChatOAuthStandIn.start(0);
        try {
            ActivityController<WXEntryActivity> wx = signIn();
            idleMain();
            // Written after create but before onResp, so the code exchange goes to the local OAuth
            // server on its free port.
            activity.getSharedPreferences("MyETPrefs", 0).edit()
                    .putString(WXEntryActivity.PREF_OAUTH_BASE_URL, "http://127.0.0.1:" + oauth.getAddress().getPort()).commit();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = "c0de7";
            wx.get().onResp(resp);
            // The exchange runs asynchronously, so poll until an openid has been stored.
            waitFor(() -> !activity.getSharedPreferences("MyETPrefs", 0).getString("wx_openid", "").isEmpty());
            comeBack(wx.getIntent());
            // The expected oid, uid and URL-encoded name are each built from the code c0de7, so
            // the assertion holds only if the page gets values derived from that code.
            assertEquals(RETURN_URL + "&oid=o" + Integer.toHexString("openc0de7".hashCode()) + "&uid=u"
                    + Integer.toHexString("unionc0de7".hashCode()) + "&name=" + URLEncoder.encode("Learner c0de7", "utf-8"), lastUrl());
        } finally {
            oauth.stop(0);
        }
    }
}
