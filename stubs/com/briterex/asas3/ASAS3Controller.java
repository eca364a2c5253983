/*
 * STAND-IN for the maker's native speech-assessment engine (libasas3), which cannot be had here.
 * It does plain signal processing in Java and computes every answer from its input.
 *
 * Stand-in OWV file format (one sentence of teacher audio):
 *   bytes 0..9    any identification, e.g. "MYET-OWV01"
 *   bytes 10..12  "LAB" (the marker that OwvPool.ProcessOwvsFile checks)
 *   bytes 13..15  zero
 *   bytes 16..    16-bit little-endian mono PCM at 22050 Hz
 *
 * Words are the voiced stretches of the audio, found from its 10 ms frame levels; the silent
 * gaps between them are the pauses. Grading compares the take's word count, timing, loudness
 * contour and zero-crossing contour with each possible sentence's teacher audio.
 */
package com.briterex.asas3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ASAS3Controller {
    public static final Object lock = new Object();
    public static final Object renew_lock = new Object();

    public static final int OWV_HEADER_LENGTH = 16;
    private static final int SAMPLE_RATE = 22050;
    private static final int FRAME = 220;
    private static final int CONTOUR_POINTS = 50;

    public short[] saOutShortArray = new short[0];
    public int nOutNum = 0;
    public int nPlayStart = 0;
    public int nPlayEnd = 0;
    public byte[] cbAlignResult = new byte[0];
    public byte[] strScoreResult = new byte[0];
    public int nMatchedIndex = -1;

    private final HashMap<Integer, Utterance> mTutor = new HashMap<>();
    private final List<Integer> mPossible = new ArrayList<>();
    private int mLastAligned = -1;
    private int[][] mStudentWords = new int[0][];

    /** samples and their voiced stretches ("words"), as sample positions {start, end} */
    static class Utterance {
        final short[] samples;
        final int[][] words;

        Utterance(short[] samples, int mergeGapFrames) {
            this.samples = samples;
            this.words = findWords(samples, mergeGapFrames);
        }

        int voicedStart() {
            return words.length == 0 ? 0 : words[0][0];
        }

        int voicedEnd() {
            return words.length == 0 ? 0 : words[words.length - 1][1];
        }
    }

    public int GetProcessID() {
        return android.os.Process.myPid();
    }

    public String ASAS3LibVersion() {
        return "asas3 stand-in 1.0";
    }

    public int ASASInitialize(String appDataDirectory) {
        return 0;
    }

    /** 0 when the model file is there, -1 otherwise (the stand-in uses no model) */
    public int ASASLoadModelFile(String path, int type) {
        return path != null && new java.io.File(path).isFile() ? 0 : -1;
    }

    public void TutorResetAudios() {
        mTutor.clear();
        mLastAligned = -1;
    }

    public int TutorLoadAndAlign(int index, String owvPath) {
        if (owvPath == null) {
            return -1;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(owvPath));
        } catch (IOException e) {
            return -1;
        }
        if (data.length < OWV_HEADER_LENGTH || !new String(data, 10, 3, StandardCharsets.US_ASCII).equalsIgnoreCase("LAB")) {
            return -2;
        }
        short[] samples = new short[(data.length - OWV_HEADER_LENGTH) / 2];
        ByteBuffer.wrap(data, OWV_HEADER_LENGTH, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        mTutor.put(index, new Utterance(samples, 8));
        mLastAligned = index;
        return 0;
    }

    public boolean TutorAudioHasAnalyzed(int index) {
        return mTutor.containsKey(index);
    }

    public int TutorGetAudioSamples(int index) {
        Utterance u = mTutor.get(index);
        if (u == null) {
            return -1;
        }
        saOutShortArray = u.samples.clone();
        nOutNum = u.samples.length;
        return 0;
    }

    public int TutorGetWordPositionInUtternace(int index, int word) {
        Utterance u = mTutor.get(index);
        if (u == null || word < 0 || word >= u.words.length) {
            return -1;
        }
        nPlayStart = u.words[word][0];
        nPlayEnd = u.words[word][1];
        return 0;
    }

    public int TutorGetAlignResult(int index, int alignMode) {
        Utterance u = mTutor.get(index);
        if (u == null) {
            return -1;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "<Utterance LineIdx='%d' SampleCount='%d' SampleRate='%d'><Waveform>",
                index, u.samples.length, SAMPLE_RATE));
        for (int i = 0; i < 40; i++) {
            int from = u.samples.length * i / 40;
            int to = u.samples.length * (i + 1) / 40;
            int peak = 0;
            for (int j = from; j < to; j++) {
                peak = Math.max(peak, Math.abs(u.samples[j]));
            }
            sb.append(i == 0 ? "" : ",").append(peak * 100 / 32768);
        }
        sb.append("</Waveform><number_of_words>").append(u.words.length).append("</number_of_words>");
        for (int i = 0; i < u.words.length; i++) {
            sb.append(String.format(Locale.ROOT, "<Word Idx='%d' Start='%d' End='%d' />", i, u.words[i][0], u.words[i][1]));
        }
        sb.append("</Utterance>");
        cbAlignResult = sb.toString().getBytes(StandardCharsets.UTF_8);
        return 0;
    }

    /** the longest pause between the words of the last aligned sentence, in ms */
    public int GetMaxPauaseDurationFromTuttor() {
        Utterance u = mTutor.get(mLastAligned);
        int longest = 0;
        for (int i = 1; u != null && i < u.words.length; i++) {
            longest = Math.max(longest, u.words[i][0] - u.words[i - 1][1]);
        }
        return longest * 1000 / SAMPLE_RATE;
    }

    /** time-stretches by overlap-add of Hann-windowed frames; tempo below 1 gives more samples */
    public void AdjustAudioSpeed(short[] samples, int n, float tempo) {
        int frame = 882;
        int hopOut = frame / 2;
        int hopIn = Math.max(1, Math.round(hopOut * tempo));
        int outLength = Math.round(n / tempo);
        double[] out = new double[outLength + frame];
        double[] norm = new double[outLength + frame];
        for (int in = 0, o = 0; in < n && o < outLength; in += hopIn, o += hopOut) {
            for (int k = 0; k < frame && in + k < n; k++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / frame);
                out[o + k] += samples[in + k] * w;
                norm[o + k] += w;
            }
        }
        saOutShortArray = new short[outLength];
        for (int i = 0; i < outLength; i++) {
            saOutShortArray[i] = (short) (norm[i] > 1e-3 ? Math.max(-32768, Math.min(32767, out[i] / norm[i])) : 0);
        }
        nOutNum = outLength;
    }

    public void StudentResetPossibleSentence() {
        mPossible.clear();
    }

    public int StudentAddPossibleSentence(int index) {
        if (!mTutor.containsKey(index)) {
            return -1;
        }
        mPossible.add(index);
        return 0;
    }

    /** grades the take against each possible sentence; the best one is nMatchedIndex */
    public int StudentGrade(short[] samples, int n) {
        if (mPossible.isEmpty()) {
            return -1;
        }
        Utterance student = new Utterance(Arrays.copyOf(samples, n), 8);
        int[] best = null;
        for (int index : mPossible) {
            int[] scores = grade(student, mTutor.get(index));
            if (best == null || scores[0] > best[0]) {
                best = scores;
                nMatchedIndex = index;
            }
        }
        Utterance teacher = mTutor.get(nMatchedIndex);
        mStudentWords = mapWords(teacher, student);
        strScoreResult = String.format(Locale.ROOT,
                "<FlashGame APReturn='SCORE' SentenceIdx='%d' Score='%d,%d,%d,%d,%d'><number_of_words>%d</number_of_words></FlashGame>",
                nMatchedIndex, best[0], best[1], best[2], best[3], best[4], teacher.words.length).getBytes(StandardCharsets.UTF_8);
        return 0;
    }

    public int GetScoreSentenceIdx() {
        return nMatchedIndex;
    }

    public int StudentGetWordPositionInUtternace(int word) {
        if (word < 0 || word >= mStudentWords.length) {
            return -1;
        }
        nPlayStart = mStudentWords[word][0];
        nPlayEnd = mStudentWords[word][1];
        return 0;
    }

    /** a noise gate: frames near the quietest level are lowered to a quarter */
    public void NoiseReduction(short[] audio, int length, int samplesPerChannel) {
        int frames = length / FRAME;
        if (frames == 0) {
            return;
        }
        double[] levels = frameLevels(audio, length);
        double[] sorted = levels.clone();
        Arrays.sort(sorted);
        double noise = sorted[frames / 10];
        for (int f = 0; f < frames; f++) {
            if (levels[f] < noise * 2) {
                for (int i = f * FRAME; i < (f + 1) * FRAME; i++) {
                    audio[i] = (short) (audio[i] / 4);
                }
            }
        }
    }

    /**
     * scores a take against the phonemes of its text: the syllable-like voiced stretches against
     * the words, and the voiced length against about 90 ms per phoneme; -1 without phonemes
     */
    public int SelfGradePronunciation(int language, String phonemeText, short[] audio, int n) {
        if (phonemeText == null || phonemeText.trim().isEmpty()) {
            return -1;
        }
        int words = phonemeText.split("\\|").length;
        int phonemes = phonemeText.replace("|", " ").trim().split("\\s+").length;
        Utterance take = new Utterance(Arrays.copyOf(audio, n), 3);
        int voiced = 0;
        for (int[] w : take.words) {
            voiced += w[1] - w[0] + 1;
        }
        double expected = phonemes * 0.09 * SAMPLE_RATE;
        return (int) Math.round(50 * ratio(take.words.length, words) + 50 * ratio(voiced, expected));
    }

    // {total, pronunciation, pitch, timing, intensity}
    private static int[] grade(Utterance student, Utterance teacher) {
        if (student.words.length == 0 || teacher.words.length == 0) {
            return new int[]{0, 0, 0, 0, 0};
        }
        double timing = ratio(student.voicedEnd() - student.voicedStart(), teacher.voicedEnd() - teacher.voicedStart());
        double intensity = similarity(contour(student, false), contour(teacher, false));
        double[] zs = contour(student, true);
        double[] zt = contour(teacher, true);
        double pitch = similarity(zs, zt);
        double pronunciation = (ratio(student.words.length, teacher.words.length) + ratio(mean(zs), mean(zt))) / 2;
        int[] s = {0, (int) Math.round(pronunciation * 100), (int) Math.round(pitch * 100),
                (int) Math.round(timing * 100), (int) Math.round(intensity * 100)};
        s[0] = (s[1] + s[2] + s[3] + s[4]) / 4;
        return s;
    }

    /** the teacher's words placed proportionally in the voiced stretch of the take */
    private static int[][] mapWords(Utterance teacher, Utterance student) {
        int[][] words = new int[teacher.words.length][];
        double tStart = teacher.voicedStart();
        double tLength = Math.max(1, teacher.voicedEnd() - tStart);
        double sLength = student.voicedEnd() - student.voicedStart();
        for (int i = 0; i < words.length; i++) {
            words[i] = new int[]{
                    (int) (student.voicedStart() + (teacher.words[i][0] - tStart) / tLength * sLength),
                    (int) (student.voicedStart() + (teacher.words[i][1] - tStart) / tLength * sLength)};
        }
        return words;
    }

    private static double[] frameLevels(short[] samples, int length) {
        double[] levels = new double[length / FRAME];
        for (int f = 0; f < levels.length; f++) {
            long sum = 0;
            for (int i = f * FRAME; i < (f + 1) * FRAME; i++) {
                sum += Math.abs(samples[i]);
            }
            levels[f] = (double) sum / FRAME;
        }
        return levels;
    }

    static int[][] findWords(short[] samples, int mergeGapFrames) {
        double[] levels = frameLevels(samples, samples.length);
        double peak = 0;
        for (double l : levels) {
            peak = Math.max(peak, l);
        }
        double threshold = Math.max(peak * 0.15, 50);
        List<int[]> runs = new ArrayList<>();
        for (int f = 0; f < levels.length; f++) {
            if (levels[f] <= threshold) {
                continue;
            }
            int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (last != null && f - last[1] <= mergeGapFrames) {
                last[1] = f;
            } else {
                runs.add(new int[]{f, f});
            }
        }
        List<int[]> words = new ArrayList<>();
        for (int[] r : runs) {
            if (r[1] - r[0] >= 2) {
                words.add(new int[]{r[0] * FRAME, Math.min(samples.length - 1, (r[1] + 1) * FRAME - 1)});
            }
        }
        return words.toArray(new int[0][]);
    }

    /** the level (or zero-crossing rate) of the voiced stretch at evenly spaced points */
    private static double[] contour(Utterance u, boolean zeroCrossings) {
        double[] c = new double[CONTOUR_POINTS];
        int start = u.voicedStart();
        int length = Math.max(CONTOUR_POINTS, u.voicedEnd() - start + 1);
        for (int p = 0; p < CONTOUR_POINTS; p++) {
            int from = start + length * p / CONTOUR_POINTS;
            int to = Math.min(u.samples.length, start + length * (p + 1) / CONTOUR_POINTS);
            double v = 0;
            for (int i = Math.max(from, 1); i < to; i++) {
                v += zeroCrossings ? ((u.samples[i] >= 0) != (u.samples[i - 1] >= 0) ? 1 : 0) : Math.abs(u.samples[i]);
            }
            c[p] = to > from ? v / (to - from) : 0;
        }
        return c;
    }

    private static double similarity(double[] a, double[] b) {
        double maxA = 0;
        double maxB = 0;
        for (int i = 0; i < a.length; i++) {
            maxA = Math.max(maxA, a[i]);
            maxB = Math.max(maxB, b[i]);
        }
        if (maxA == 0 || maxB == 0) {
            return 0;
        }
        double diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] / maxA - b[i] / maxB);
        }
        return Math.max(0, 1 - diff / a.length);
    }

    private static double ratio(double a, double b) {
        return a <= 0 || b <= 0 ? 0 : Math.min(a, b) / Math.max(a, b);
    }

    private static double mean(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x;
        }
        return s / v.length;
    }
}
