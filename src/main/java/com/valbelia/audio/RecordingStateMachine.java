package com.valbelia.audio;

import com.valbelia.asas.ASASUtil;

/**
 * Decides from the end-pointer's tags when a take ends.
 */
public class RecordingStateMachine {
    public enum RECORDING_STATE {
        /** waiting for the utterance to begin */
        WAITING,
        /** the utterance began */
        RECORDING,
        /** the utterance ended */
        STOPPED,
        /** the take ran past maxRecordTime without ending */
        STOP_EXCEED_LIMIT
    }

    /** the end-pointer's sensitivity, 1 (least) to 5 (most) */
    public static final int SENSITIVE_LEVEL = 3;

    /** longest silence before the utterance, in ms, handed to the end-pointer */
    public long maxSilentTime = 5000;
    /** longest take in seconds */
    public double maxRecordTime = 10.0;

    private RECORDING_STATE mState = RECORDING_STATE.WAITING;
    private long mStartTime;

    public synchronized void initialize() {
        mState = RECORDING_STATE.WAITING;
        mStartTime = System.currentTimeMillis();
    }

    public int getSensitiveLevel() {
        return SENSITIVE_LEVEL;
    }

    public synchronized void updateStateWithEPTag(ASASUtil.EPTag tag) {
        if (isStop()) {
            return;
        }
        if (tag == ASASUtil.EPTag.utt_end) {
            mState = RECORDING_STATE.STOPPED;
        } else if (System.currentTimeMillis() - mStartTime > maxRecordTime * 1000) {
            mState = RECORDING_STATE.STOP_EXCEED_LIMIT;
        } else if (tag == ASASUtil.EPTag.utt_begin) {
            mState = RECORDING_STATE.RECORDING;
        }
    }

    public synchronized RECORDING_STATE getState() {
        return mState;
    }

    public synchronized boolean isStop() {
        return mState == RECORDING_STATE.STOPPED || mState == RECORDING_STATE.STOP_EXCEED_LIMIT;
    }
}
