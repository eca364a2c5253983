/*
 * STAND-IN for the speech engine's native pre-processing and end-pointer (libASAS), which cannot
 * be had here. It computes its answers from the samples it is given: a gain with clipping, frame
 * levels for the signal and the background noise, and an end-pointer on the level of each buffer.
 */
package com.valbelia.asas;

public class ASASUtil {
    public enum EPTag {
        none(0), utt_begin(1), utt_end(2), speech(3), silence(4);

        public final int value;

        EPTag(int value) {
            this.value = value;
        }
    }

    private static final int FRAME = 220; // 10 ms at 22050 Hz
    private static final double TARGET_SIGNAL = 8000;

    private static double ampFactor = 1.0;
    private static int frames = 0;
    private static double noiseLevel = -1;
    private static double signalLevel = -1;
    private static double epSignal = 1000;
    private static double epNoise = 200;
    private static int sensitivity = 3;
    private static long maxPauseMs = 600;
    private static boolean begun = false;
    private static long silentSamples = 0;

    public static synchronized void PreProcSetAmpFactor(double factor) {
        ampFactor = factor;
    }

    public static synchronized void PreProcAmplifyShorts(short[] in, int n, short[] out, int outN) {
        for (int i = 0; i < Math.min(n, outN); i++) {
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(in[i] * ampFactor)));
        }
    }

    /** follows the quietest frames as the noise and the loudest as the signal */
    public static synchronized void PreProcAnalyzeFrames(short[] buf, int n) {
        for (int start = 0; start + FRAME <= n; start += FRAME) {
            double level = level(buf, start, FRAME);
            if (frames == 0) {
                noiseLevel = level;
                signalLevel = level;
            } else {
                noiseLevel = level < noiseLevel ? level : noiseLevel + (level - noiseLevel) * 0.001;
                signalLevel = level > signalLevel ? level : signalLevel - (signalLevel - level) * 0.001;
            }
            frames++;
        }
    }

    /** the gain that brings the analysed signal to the target level */
    public static synchronized double PreProcPredictFactor() {
        if (frames == 0 || signalLevel <= 0) {
            return ampFactor;
        }
        return Math.max(0.5, Math.min(10.0, TARGET_SIGNAL / signalLevel));
    }

    /** negative until frames were analysed */
    public static synchronized short PreProcGetSignalLevel() {
        return (short) (frames == 0 ? -1 : Math.min(Short.MAX_VALUE, Math.round(signalLevel)));
    }

    /** negative until frames were analysed */
    public static synchronized short PreProcGetBackgroundNoise() {
        return (short) (frames == 0 ? -1 : Math.min(Short.MAX_VALUE, Math.round(noiseLevel)));
    }

    public static synchronized void SetSignalAndNoise(double signal, double noise) {
        epSignal = signal;
        epNoise = noise;
    }

    public static synchronized void ASASInitEndPointerWrap(int sensitiveLevel, long maxSilentTime) {
        sensitivity = sensitiveLevel;
        begun = false;
        silentSamples = 0;
        frames = 0;
        noiseLevel = -1;
        signalLevel = -1;
    }

    public static synchronized void SetMaxiPause(long ms) {
        maxPauseMs = ms;
    }

    /**
     * utt_begin when the level rises well above the noise, utt_end once the level has stayed near
     * the noise for longer than the maximum pause.
     */
    public static synchronized EPTag ASASGetEPTagWarp(short[] buf, int n) {
        double level = level(buf, 0, n);
        double span = Math.max(epSignal - epNoise, epNoise);
        double beginThreshold = epNoise + span * (0.6 - 0.05 * sensitivity);
        double endThreshold = epNoise + span * 0.1;
        if (!begun) {
            if (level > beginThreshold) {
                begun = true;
                silentSamples = 0;
                return EPTag.utt_begin;
            }
            return EPTag.none;
        }
        if (level < endThreshold) {
            silentSamples += n;
            if (silentSamples * 1000 / 22050 > maxPauseMs) {
                begun = false;
                return EPTag.utt_end;
            }
            return EPTag.silence;
        }
        silentSamples = 0;
        return EPTag.speech;
    }

    private static double level(short[] buf, int start, int n) {
        if (n <= 0) {
            return 0;
        }
        long sum = 0;
        for (int i = start; i < start + n; i++) {
            sum += Math.abs(buf[i]);
        }
        return (double) sum / n;
    }
}
