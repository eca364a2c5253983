/*
 * A single process-wide instance from getInstance observes an owner's lifecycle: onCreate builds a
 * client with this object as listener and starts connecting, and onDestroy ends the connection. A
 * purchase needs setMyETOrderId and setPurchaseResultInterface first, then queryProdDetails, which
 * looks the product up asynchronously and launches the billing flow tagged with the order id. The
 * outcome arrives in onPurchasesUpdated, which reports each purchased item with the stored order
 * id or reports an abort.
 */
package com.briterex.myet8;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * In-app purchases through Play Billing: connects while its owner lives, launches the purchase
 * flow of a product for a MyET order and reports the outcome to MyETBillingClientInterface.
 */
public class MyETBillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener {
    private static final String TAG = "MyETBilling";
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile MyETBillingClientLifecycle INSTANCE;

    private final Application mApp;
    private BillingClient mBillingClient;
    private MyETBillingClientInterface mPurchaseResultInterface;
    private String mMyETOrderId;
    private String mProductType;

    private MyETBillingClientLifecycle(Application app) {
        mApp = app;
    }

    /**
     * The app argument is used only on the first call; later calls return the first instance
     * whatever they pass.
     */
    public static MyETBillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (MyETBillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MyETBillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    public void setPurchaseResultInterface(MyETBillingClientInterface purchaseResultInterface) {
        mPurchaseResultInterface = purchaseResultInterface;
    }

    /**
     * Holds one pending order at a time; a later call replaces it, so onPurchasesUpdated reports
     * whichever order was set last.
     */
    public void setMyETOrderId(String orderId, String productType) {
        mMyETOrderId = orderId;
        mProductType = productType;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // A new client is built each time an owner is created; pending purchases of one-time
        // products are enabled on it.
        mBillingClient = BillingClient.newBuilder(mApp)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        mBillingClient.startConnection(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // The setup result is only logged; queryProdDetails checks isReady itself before buying
        // anything.
        Log.i(TAG, "billing setup: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "billing service disconnected");
    }

    /** looks up the product and launches its purchase flow */
    public void queryProdDetails(String productId, String productType, final Activity activity) {
        // When the client is not ready, it returns without calling the result interface, so
        // neither completion nor abort is reported.
        if (mBillingClient == null || !mBillingClient.isReady()) {
            Log.e(TAG, "billing is not ready, nothing is bought");
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(productType).build()))
                .build();
        mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // A failed query or an unknown product is only logged; no flow is launched and nothing
            // is reported.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                Log.e(TAG, "no product " + productId + ": " + billingResult.getDebugMessage());
                return;
            }
            ProductDetails details = productDetailsList.get(0);
            BillingFlowParams.ProductDetailsParams.Builder product =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            // Subscriptions carry offers, and the first offer's token is used; one-time products
            // have no offer details and get no token.
            if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                product.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(product.build()))
                    .setObfuscatedAccountId(mMyETOrderId)
                    .build();
            mBillingClient.launchBillingFlow(activity, flowParams);
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Results are dropped when no listener has been set.
        if (mPurchaseResultInterface == null) {
            return;
        }
        // Only items in the PURCHASED state are reported, each with the same stored order id;
        // pending items in an OK result are passed over without any call.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    mPurchaseResultInterface.OnPurchaseCompleted(mMyETOrderId, purchase.getSignature(),
                            purchase.getOriginalJson());
                }
            }
        } else {
            // Any non-OK code, including a user cancel, leads here and is reported as an abort.
            Log.i(TAG, "purchase of a " + mProductType + " ended: " + billingResult.getResponseCode());
            mPurchaseResultInterface.OnPurchaseAborted();
        }
    }
}
