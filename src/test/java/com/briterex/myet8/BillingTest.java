/*
 * Checks how the activity's payment entry and the billing lifecycle singleton react to purchase
 * outcomes when no store is connected. Each test starts the app through the shared start-up and
 * takes the billing instance bound to the application. It then clears the recorded page loads, so
 * the later checks see only loads the test itself caused. Purchase outcomes are injected by
 * calling the purchases-updated callback directly with a BillingResult built here.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class BillingTest extends AppTestBase {
    /**
     * Order passed to payment. The purchase test expects its orderID, ORD-17, back as the first
     * argument of the page handler.
     */
    static final String ORDER = "{\"orderID\":\"ORD-17\",\"type\":\"inapp\",\"productID\":\"lesson_pack\"}";
    MyETBillingClientLifecycle billing;

    @Before
    public void start() {
        startApp();
        billing = MyETBillingClientLifecycle.getInstance(activity.getApplication());
        // Cleared after start-up so that pages loaded by startApp cannot break the none-match and
        // isEmpty checks below.
        ShadowRecordingWebView.loaded.clear();
    }

    /**
     * Builds a result carrying only a response code, the one field these tests vary.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void buyingWithoutAStoreLeavesTheAppUnpaidAndRunning() {
        activity.payment("buy", ORDER);
        idleMain();
        // With no store connected, the test expects a 'not ready' log under MyETBilling instead of
        // a purchase flow. It also expects no handler call on the page, no started activity and
        // the activity still running.
        assertTrue(ShadowLog.getLogsForTag("MyETBilling").stream().anyMatch(l -> l.msg.contains("not ready")));
        assertTrue(ShadowRecordingWebView.loaded.stream().noneMatch(u -> u.contains("IAP_GoogleXactionHandler")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anOrderWithoutIdBuysNothing() {
        activity.payment("buy", "{\"type\":\"inapp\",\"productID\":\"lesson_pack\"}");
        idleMain();
        // An order without orderID is expected to stop before the readiness check: no 'not ready'
        // log and no page load at all.
        assertTrue(ShadowLog.getLogsForTag("MyETBilling").stream().noneMatch(l -> l.msg.contains("not ready")));
        assertTrue(ShadowRecordingWebView.loaded.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPurchaseReachesThePageWithItsOrder() throws Exception {
        // payment runs first so that the pending order is known when the purchase arrives. The
        // expected URL joins ORD-17 with the purchase's signature and its JSON, passed unchanged.
        activity.payment("buy", ORDER);
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"lesson_pack\",\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase(json, "c2ln")));
        idleMain();
        assertEquals("javascript:IAP_GoogleXactionHandler('ORD-17', 'c2ln','" + json + "')", lastUrl());
    }

    @Test
    public void aCancelledPurchaseIsAborted() {
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards.
        boolean[] aborted = {false};
        billing.setPurchaseResultInterface(new MyETBillingClientInterface() {
            @Override
            public void OnPurchaseCompleted(String orderID, String signature, String origJson) {
                throw new AssertionError("nothing was bought");
            }

            @Override
            public void OnPurchaseAborted() {
                aborted[0] = true;
            }
        });
        // A null purchase list with USER_CANCELED must reach OnPurchaseAborted and never
        // OnPurchaseCompleted. No looper idling happens before the assert, so the abort is
        // expected on the calling thread.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertTrue(aborted[0]);
    }
}
