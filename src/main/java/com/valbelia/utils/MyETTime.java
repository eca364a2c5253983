package com.valbelia.utils;

public class MyETTime {
    /** the current time in milliseconds */
    public static long now() {
        return System.currentTimeMillis();
    }
}
