/*
 * Lists the jobs the page may ask of the app, each taking string arguments and returning nothing;
 * MyETJavascriptListener forwards every bridge call here one for one, so a method added here needs
 * a matching annotated method there.
 */
package com.briterex.myet8;

/**
 * The jobs that the page calls through the JavaScript bridge "AndroidInterface".
 */
public interface MyETJavascriptInterface {
    void reconnect(String strParam);

    void webviewGoBack();

    void payment(String paymentAction, String strJson);

    void popEmail(String strJson);

    void uploadContestWav(String strJson);

    void playInterludeAnimation(String strJson);

    void stopInterludeAnimation();

    void thirdPartyAuthentication(String strParam);

    void openinChrome(String strParam);

    void appBack();

    void setViewBarColor(String strParam);

    void openSettings(String strParam);

    void getAppInfo(String strParam);

    void popRating();
}
