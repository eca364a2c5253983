/*
 * Exposes the bridge to page script: each annotated method hands its arguments unchanged to the
 * same-named method of the MyETJavascriptInterface given to the constructor, and nothing is
 * returned to the page. WebView runs these calls on its own background thread, not the UI thread,
 * so implementations that touch views must post that work to the main thread.
 */
package com.briterex.myet8;

import android.webkit.JavascriptInterface;

/**
 * The object that the page sees as "AndroidInterface": each call goes to the activity.
 */
public class MyETJavascriptListener {
    /**
     * The receiver of every call, fixed at construction; a null here would only fail, with a
     * NullPointerException, when the page first calls a method.
     */
    private final MyETJavascriptInterface mActivity;

    public MyETJavascriptListener(MyETJavascriptInterface activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void reconnect(String strParam) {
        mActivity.reconnect(strParam);
    }

    @JavascriptInterface
    public void webviewGoBack() {
        mActivity.webviewGoBack();
    }

    @JavascriptInterface
    public void payment(String paymentAction, String strJson) {
        mActivity.payment(paymentAction, strJson);
    }

    @JavascriptInterface
    public void popEmail(String strJson) {
        mActivity.popEmail(strJson);
    }

    @JavascriptInterface
    public void uploadContestWav(String strJson) {
        mActivity.uploadContestWav(strJson);
    }

    @JavascriptInterface
    public void playInterludeAnimation(String strJson) {
        mActivity.playInterludeAnimation(strJson);
    }

    @JavascriptInterface
    public void stopInterludeAnimation() {
        mActivity.stopInterludeAnimation();
    }

    @JavascriptInterface
    public void thirdPartyAuthentication(String strParam) {
        mActivity.thirdPartyAuthentication(strParam);
    }

    @JavascriptInterface
    public void openinChrome(String strParam) {
        mActivity.openinChrome(strParam);
    }

    @JavascriptInterface
    public void appBack() {
        mActivity.appBack();
    }

    @JavascriptInterface
    public void setViewBarColor(String strParam) {
        mActivity.setViewBarColor(strParam);
    }

    @JavascriptInterface
    public void openSettings(String strParam) {
        mActivity.openSettings(strParam);
    }

    @JavascriptInterface
    public void getAppInfo(String strParam) {
        mActivity.getAppInfo(strParam);
    }

    @JavascriptInterface
    public void popRating() {
        mActivity.popRating();
    }
}
