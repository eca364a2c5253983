package com.valbelia;

/**
 * Format of the recorded audio: 22050 Hz mono.
 */
public class MyETSetting {
    public static final int FileSampleRate = 22050;
    public static final int Channel = 1;
}
