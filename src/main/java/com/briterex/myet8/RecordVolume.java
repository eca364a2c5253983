package com.briterex.myet8;

/**
 * The latest volume of the recording, from 0 to 1.
 */
public class RecordVolume {
    private double mVolume;

    public RecordVolume(double volume) {
        mVolume = volume;
    }

    public void setVolume(double volume) {
        mVolume = volume;
    }

    public double getRecordedVolume() {
        return mVolume;
    }

    public void reset() {
        mVolume = 0.0;
    }
}
