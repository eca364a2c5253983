package com.briterex.myet8;

import java.util.Arrays;

/**
 * The recorded samples of one take.
 */
public class RecordBuffer {
    /** before the utterance begins, only this many of the most recent samples are kept (0.5 s) */
    public static final int KEEP_BEFORE_UTTERANCE = 11025;

    public short[] buffer = new short[22050];
    private int dataLength = 0;

    public int getDataLength() {
        return dataLength;
    }

    public void append(short[] data, int length) {
        if (dataLength + length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, dataLength + length));
        }
        System.arraycopy(data, 0, buffer, dataLength, length);
        dataLength += length;
    }

    public void clearBuffer() {
        dataLength = 0;
    }

    public void removeOldData() {
        if (dataLength > KEEP_BEFORE_UTTERANCE) {
            System.arraycopy(buffer, dataLength - KEEP_BEFORE_UTTERANCE, buffer, 0, KEEP_BEFORE_UTTERANCE);
            dataLength = KEEP_BEFORE_UTTERANCE;
        }
    }
}
