package com.briterex.myet8;

/**
 * Receives the outcome of a purchase.
 */
public interface MyETBillingClientInterface {
    void OnPurchaseCompleted(String orderID, String signature, String origJson);

    void OnPurchaseAborted();
}
