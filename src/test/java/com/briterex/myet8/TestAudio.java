package com.briterex.myet8;

import com.briterex.asas3.ASAS3Controller;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Speech-like test audio at 22050 Hz: tones for words, silence for pauses. */
final class TestAudio {
    static final int RATE = 22050;

    /** what the host's microphone hears: the take, then quiet noise */
    static volatile short[] take = new short[0];
    static volatile int heard = 0;

    /** lets the host's recorder hear the takes, four times faster than real time */
    static void feedMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size * 250L / RATE);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, heard++) {
                    buffer[offset + i] = heard < take.length ? take[heard] : (short) (heard * 7919 % 101 - 50);
                }
                return size;
            }
        });
    }

    static void speak(short[] samples) {
        take = samples;
        heard = 0;
    }

    /** 0.2 s of silence, then the words (tones of the given lengths) parted by gaps, then 0.2 s */
    static short[] sentence(double gap, int frequency, double... words) {
        double total = 0.4 + gap * (words.length - 1);
        for (double w : words) {
            total += w;
        }
        short[] s = new short[(int) (total * RATE)];
        int pos = (int) (0.2 * RATE);
        for (int i = 0; i < words.length; i++) {
            int n = (int) (words[i] * RATE);
            for (int k = 0; k < n; k++) {
                s[pos + k] = (short) (8000 * Math.sin(2 * Math.PI * frequency * k / RATE));
            }
            pos += n + (int) (gap * RATE);
        }
        return s;
    }

    /** a stand-in OWV file (see ASAS3Controller) */
    static byte[] owv(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(ASAS3Controller.OWV_HEADER_LENGTH + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("MYET-OWV01LAB".getBytes(StandardCharsets.US_ASCII));
        b.position(ASAS3Controller.OWV_HEADER_LENGTH);
        b.asShortBuffer().put(samples);
        return b.array();
    }

    /** a packed OWVS file holding one OWV file for each group of line indices */
    static byte[] owvs(byte[][] files, int[][] lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int numLines = 0;
        for (int[] l : lines) {
            numLines += l.length;
        }
        out.write(1);
        le(out, files.length, 2);
        le(out, numLines, 2);
        for (int i = 0; i < files.length; i++) {
            le(out, files[i].length, 4);
            out.write(files[i], 0, files[i].length);
            le(out, lines[i].length, 2);
            for (int line : lines[i]) {
                le(out, line, 2);
            }
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
