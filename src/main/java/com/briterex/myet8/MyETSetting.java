package com.briterex.myet8;

/**
 * App-wide settings.
 */
public class MyETSetting {
    public static final int WavBitPerSample = 16;

    /** the page shown while the network is lost */
    public static String LOST_NETWORK_URL_STRING() {
        return "file:///android_asset/lostNetwork.html";
    }
}
