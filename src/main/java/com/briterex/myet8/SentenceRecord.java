/*
 * Pairs a take's WAV path with word positions indexed by word number, in a list that grows as
 * positions are set.
 */
package com.briterex.myet8;

import java.util.ArrayList;

/**
 * A saved take of one sentence and the positions of its words, in samples.
 */
public class SentenceRecord {
    public static class WordPosition {
        public final int start;
        public final int end;

        public WordPosition(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final String mWavPath;
    private final ArrayList<WordPosition> mWords = new ArrayList<>();

    public SentenceRecord(String wavPath) {
        mWavPath = wavPath;
    }

    public String GetWavPath() {
        return mWavPath;
    }

    public void SetWordPosition(int index, int start, int end) {
        // Pads with nulls so words can be set in any order: setting index 2 on an empty list gives
        // [null, null, position], and GetWordPosition then returns null for the gaps.
        while (mWords.size() <= index) {
            mWords.add(null);
        }
        mWords.set(index, new WordPosition(start, end));
    }

    public WordPosition GetWordPosition(int index) {
        return mWords.get(index);
    }
}
