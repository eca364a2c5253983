/*
 * Loads a whole WAV file and walks its RIFF chunks to return the first data chunk as 16-bit
 * samples.
 */
package com.briterex.myet8;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the 16-bit samples of a WAV file.
 */
public class PCMReader {
    private final String mPath;

    public PCMReader(String path) {
        mPath = path;
    }

    /** the samples of the data chunk, empty when the file cannot be read */
    public short[] GetData() {
        try {
            ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(Paths.get(mPath))).order(ByteOrder.LITTLE_ENDIAN);
            // Skips the 12-byte RIFF header; each chunk is a 4-byte id and a 4-byte size followed
            // by size bytes.
            int pos = 12;
            while (pos + 8 <= bb.limit()) {
                int size = bb.getInt(pos + 4);
                if (bb.get(pos) == 'd' && bb.get(pos + 1) == 'a' && bb.get(pos + 2) == 't' && bb.get(pos + 3) == 'a') {
                    // The length is clipped to the bytes actually present: a data chunk at 36
                    // claiming 1000 bytes in a 544-byte file yields (544 - 36 - 8) / 2 = 250
                    // samples.
                    short[] samples = new short[Math.min(size, bb.limit() - pos - 8) / 2];
                    bb.position(pos + 8);
                    bb.asShortBuffer().get(samples);
                    return samples;
                }
                pos += 8 + size;
            }
        } catch (IOException e) {
            Log.e("PCMReader", "IOException: " + e);
        }
        return new short[0];
    }
}
