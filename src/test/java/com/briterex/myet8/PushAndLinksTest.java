/*
 * Covers the push-message service and the link-driven start-up. Messages and tokens go straight
 * into a MyETFirebaseMessagingService built by Robolectric, and the results are read from the
 * shadow notification manager and the default preferences. The page-URL tests reach private
 * activity fields by reflection: one sets the push token, another fires the Branch init listener.
 * Both then check the query the activity appends to the page URL. Two tests build the activity by
 * hand instead of calling startApp, so they control when the link answer or the time-out arrives.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.valbelia.fcm.MyETFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import io.branch.referral.Branch;

@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest extends AppTestBase {
    /**
     * Delivers one message to a freshly created service, asserts that exactly one notification
     * resulted and returns it.
     */
    static Notification receive(RemoteMessage message) {
        Robolectric.buildService(MyETFirebaseMessagingService.class).create().get().onMessageReceived(message);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void aDataMessagePostsANotificationThatOpensTheApp() {
        // The data key message becomes the notification text. It is posted on the default channel,
        // with a content intent that starts the fullscreen activity.
        Notification n = receive(new RemoteMessage.Builder("app@fcm").addData("message", "Lesson ready").build());
        assertEquals("myet_default_channel", n.getChannelId());
        assertEquals("Lesson ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(FullscreenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutTextStillPostsOne() {
        // Without a message key a notification is still posted, but with no text.
        Notification n = receive(new RemoteMessage.Builder("app@fcm").addData("lesson", "5").build());
        assertEquals(null, n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNewTokenIsStored() {
        // onNewToken stores the token in the default shared preferences under fcm_token.
        Robolectric.buildService(MyETFirebaseMessagingService.class).create().get().onNewToken("token-81");
        assertEquals("token-81", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("fcm_token", null));
    }

    @Test
    public void aTokenThatHasComeIsSentAsGcmid() throws Exception {
        startApp();
        Field token = FullscreenActivity.class.getDeclaredField("fcmToken");
        token.setAccessible(true);
        // Setting the field and reloading rebuilds the URL, with gcmid expected last, after HPort
        // and HSPort=-1.
        token.set(activity, "token-81");
        activity.loadWebPage();
        idleMain();
        assertTrue(lastUrl(), lastUrl().endsWith("&HPort=" + port + "&HSPort=-1&gcmid=token-81"));
    }

    @Test
    public void linkParametersReachThePageUrl() throws Exception {
        MyETCommandHandler.resetAndGetInstance();
        // Same start as startApp but without its 21 s idle, so the link answer comes before the
        // time-out.
        controller = Robolectric.buildActivity(FullscreenActivity.class).create().start().postCreate(null).resume().visible();
        activity = controller.get();
        // Invoking the stored listener with link data and a null error makes each key appear after
        // HSPort as a query parameter, in the order the test expects.
        Field listener = FullscreenActivity.class.getDeclaredField("branchReferralInitListener");
        listener.setAccessible(true);
        ((Branch.BranchReferralInitListener) listener.get(activity)).onInitFinished(
                new JSONObject("{\"LaunchMyETArg\":\"lesson5\",\"RedirectUrl\":\"Review.aspx\"}"), null);
        waitFor(() -> lastUrl().contains("HPort="));
        assertTrue(lastUrl(), lastUrl().endsWith("&HSPort=-1&LaunchMyETArg=lesson5&RedirectUrl=Review.aspx"));
    }

    @Test
    public void withoutALinkAnswerThePageLoadsAfterTheTimeOut() throws Exception {
        MyETCommandHandler.resetAndGetInstance();
        controller = Robolectric.buildActivity(FullscreenActivity.class).create().start().postCreate(null).resume().visible();
        activity = controller.get();
        // 19 s of looper time plus a real pause lets background start-up finish. The page must
        // still be missing because 20 s have not passed, and two more seconds then cross the
        // time-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        Thread.sleep(1500);
        idleMain();
        assertFalse(lastUrl().contains("HPort="));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> lastUrl().contains("HPort="));
    }

    @Test
    public void aNewIntentReinitialisesTheLinkSession() {
        startApp();
        // A new intent while running is expected to be logged with its component and to leave the
        // activity alive.
        controller.newIntent(new Intent(activity, FullscreenActivity.class));
        idleMain();
        assertTrue(ShadowLog.getLogsForTag("MyETfullscracti").stream().anyMatch(
                l -> l.msg.equals("onNewIntent, cmpName package = com.briterex.myet2, cmpName class = com.briterex.myet8.FullscreenActivity")));
        assertFalse(activity.isFinishing());
    }
}
