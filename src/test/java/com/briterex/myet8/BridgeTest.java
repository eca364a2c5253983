/*
 * Drives the JavaScript bridge the activity registers on its web view as AndroidInterface, calling
 * its methods directly as page script would. Each test checks the effect on the window, the views,
 * the started intents, the logs or the last loaded URL. Most calls post their work, so the tests
 * idle the main looper before asserting. The recorded load list is cleared after start-up, while
 * lastUrl still returns the most recent load, which may be the start-up page.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class BridgeTest extends AppTestBase {
    MyETJavascriptListener bridge;

    @Before
    public void start() {
        startApp();
        // Taken from the web view shadow, so the tests call the same instance the page would.
        bridge = (MyETJavascriptListener) shadowOf(activity.web_view).getJavascriptInterface("AndroidInterface");
        ShadowRecordingWebView.loaded.clear();
    }

    @Test
    public void getAppInfoCallsTheNamedFunctionWithTheAppsInfo() {
        // JsFn names the page function. The reply is a javascript: URL that passes that name and a
        // JSON string of OS, version, activity locale and product to App_CallBack.
        bridge.getAppInfo("{\"JsFn\":\"showInfo\"}");
        idleMain();
        assertEquals("javascript:App_CallBack('showInfo', '{\"OS\":\"AndroidPhone\",\"Version\":\"1.0\",\"Culture\":\""
                + activity.getLocale() + "\",\"Prod\":\"MyET\"}')", lastUrl());
    }

    @Test
    public void setViewBarColorColoursTheSystemBars() {
        // Colours arrive as hex strings and are expected on the window's status and navigation
        // bars as the ints Color.parseColor gives.
        bridge.setViewBarColor("{\"statusBar\":\"#112233\",\"naviBar\":\"#445566\"}");
        idleMain();
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#445566"), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void interludeAnimationRunsShowsABubbleForTheProgressAndStops() {
        ImageView image = activity.findViewById(R.id.loading_imageView);
        // A progress of -1 is expected to show the image with its frame animation running.
        bridge.playInterludeAnimation("{\"progress\":-1}");
        idleMain();
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(((AnimationDrawable) image.getBackground()).isRunning());

        // A value such as 50 is expected to switch the image to one fixed bubble drawable,
        // loading_bubble_14 for 50.
        bridge.playInterludeAnimation("{\"progress\":50}");
        idleMain();
        assertEquals(R.drawable.loading_bubble_14, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Stopping hides both the image and its background view.
        bridge.stopInterludeAnimation();
        idleMain();
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_view_bg).getVisibility());
    }

    @Test
    public void popEmailOffersAMailToSupportAndFinishes() {
        // Registers a default-category activity for ACTION_CHOOSER in the shadow package manager,
        // so the environment has a component matching a chooser intent.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, chooses);
        // An empty mailTo is expected to fall back to a built-in support address in EXTRA_EMAIL.
        bridge.popEmail("{\"mailTo\":\"\",\"subject\":\"Help\",\"mailBody\":\"My microphone\"}");
        // The started intent is the chooser, and the mail intent itself travels inside it as
        // EXTRA_INTENT.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // FinishEmail reaches the page only once the looper runs, after the chooser has been
        // started.
        idleMain();
        assertEquals("javascript:FinishEmail()", lastUrl());
    }

    @Test
    public void openinChromeOpensTheUrlInTheBrowser() {
        bridge.openinChrome("{\"targetURL\":\"https://lessons.example/news\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://lessons.example/news", started.getDataString());
        // The view intent is pinned to one browser package rather than left to the system to
        // choose.
        assertEquals("com.android.chrome", started.getPackage());
    }

    @Test
    public void openSettingsOpensTheSettingsForDoNotDisturb() {
        // For the do_not_disturb target the test expects the general settings action.
        bridge.openSettings("{\"target\":\"do_not_disturb\"}");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void appBackAsksBeforeLeavingThePersonalisedPage() {
        // The last loaded URL decides what appBack does. On the personalised page it is expected
        // to ask with a dialog instead of finishing.
        activity.web_view.loadUrl("http://127.0.0.1:8088/ElizaWeb/PersonalizedPage.aspx");
        bridge.appBack();
        idleMain();
        assertEquals(activity.getString(R.string.should_exit_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void appBackFinishesOnTheInitPage() {
        // On the init asset page appBack is expected to finish the activity without asking.
        activity.web_view.loadUrl("file:///android_asset/initASAS.html");
        bridge.appBack();
        idleMain();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appBackElsewhereGoesBack() {
        // On any other page with history, appBack calls goBack exactly once and the activity stays
        // open.
        shadowOf(activity.web_view).setCanGoBack(true);
        bridge.appBack();
        idleMain();
        assertEquals(1, shadowOf(activity.web_view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webviewGoBackGoesBack() {
        shadowOf(activity.web_view).setCanGoBack(true);
        bridge.webviewGoBack();
        idleMain();
        assertEquals(1, shadowOf(activity.web_view).getGoBackInvocations());
    }

    @Test
    public void reportErrorPostsTheReportToTheServerOfThePage() {
        // Only the logs are checked. The request URL takes the page's host with an https scheme
        // and a fixed service path, and the body is ErrorData JSON carrying the code and a version
        // string.
        activity.reportError("903", "", "AudioPlayer is null.");
        idleMain();
        assertTrue(ShadowLog.getLogsForTag("ErrorCode").stream().anyMatch(
                l -> l.msg.equals("requestUrl = https://127.0.0.1/Elizawebservice/AppErrHandler.asmx/ReportError")));
        assertTrue(ShadowLog.getLogsForTag("ErrorCode").stream().anyMatch(
                l -> l.msg.startsWith("reportContent = ErrorData=") && l.msg.contains("\"Code\":\"903\"")
                        && l.msg.contains("\"Version\":\"MyET v1.0\"")));
    }

    @Test
    public void popRatingThatCannotCompleteLeavesThePage() {
        // A rating flow that cannot complete must leave the current page loaded and the activity
        // open.
        String page = lastUrl();
        bridge.popRating();
        idleMain();
        assertEquals(page, lastUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reconnectShowsTheLostNetworkPageWhenOffline() {
        // A null active network makes the app count as offline, so reconnect loads the
        // lost-network page.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridge.reconnect("");
        idleMain();
        assertEquals(MyETSetting.LOST_NETWORK_URL_STRING(), lastUrl());
    }

    @Test
    public void reconnectRestartsAndLoadsThePageAgain() {
        // The old port is kept so the wait can tell the reloaded page URL apart from the one
        // already there.
        int oldPort = port;
        bridge.reconnect("");
        idleMain();
        // Reconnect is expected to pass through the start asset page first.
        assertTrue(ShadowRecordingWebView.loaded.contains("file:///android_asset/start.html"));
        // The trailing & stops a new port that only begins with the old digits from counting as
        // unchanged. For example, with old port 4012 and new port 40123, the URL holds
        // HPort=40123&, which does not contain HPort=4012&.
        waitFor(() -> lastUrl().contains("HPort=") && !lastUrl().contains("HPort=" + oldPort + "&"));
    }

    @Test
    public void aJsonArgumentThatDoesNotParseLeavesTheAppRunning() {
        // Each JSON-taking bridge method gets the same unparsable text. None of them may finish
        // the activity or leave the web view with no page.
        String bad = "{not json";
        bridge.payment("buy", bad);
        bridge.popEmail(bad);
        bridge.uploadContestWav(bad);
        bridge.playInterludeAnimation(bad);
        bridge.thirdPartyAuthentication(bad);
        bridge.openinChrome(bad);
        bridge.setViewBarColor(bad);
        bridge.openSettings(bad);
        bridge.getAppInfo(bad);
        idleMain();
        assertFalse(activity.isFinishing());
        assertNotEquals("", lastUrl());
    }
}
