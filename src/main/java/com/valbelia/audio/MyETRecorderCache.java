/*
 * A process-wide singleton that keeps saved takes in a record folder under the app's files
 * directory and, in memory only, each sentence's word positions as SentenceRecord objects keyed by
 * sentence index. Init must run first, since every path is built from the folder it sets.
 */
package com.valbelia.audio;

import android.content.Context;
import android.util.Log;

import com.briterex.myet8.OwvPool;
import com.briterex.myet8.SentenceRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Keeps the learner's saved takes ("&lt;sentence index&gt;.wav") and their word positions.
 */
public class MyETRecorderCache {
    private static MyETRecorderCache _instance;
    private File mDirectory;
    private final HashMap<Integer, SentenceRecord> mRecords = new HashMap<>();

    public static synchronized MyETRecorderCache GetInstance() {
        if (_instance == null) {
            _instance = new MyETRecorderCache();
        }
        return _instance;
    }

    public void Init(Context context) {
        mDirectory = new File(context.getFilesDir(), "record");
        mDirectory.mkdirs();
    }

    public void saveFileFromWavHeaderAndData(byte[] header, byte[] data, String name) {
        // Header and data are written back to back into one file; on an IOException the error is
        // only logged and a partly written file may remain.
        try (FileOutputStream out = new FileOutputStream(new File(mDirectory, name))) {
            out.write(header);
            out.write(data);
        } catch (IOException e) {
            Log.e("MyETRecorderCache", "cannot save " + name + ": " + e);
        }
    }

    public synchronized void StoreRecordedAudio(int sentence, int word, int start, int end) {
        SentenceRecord record = mRecords.get(sentence);
        if (record == null) {
            // Created on the first word stored for a sentence, with the sentence index plus .wav
            // as file name, the same name the hex reader opens.
            record = new SentenceRecord(new File(mDirectory, sentence + ".wav").getPath());
            mRecords.put(sentence, record);
        }
        record.SetWordPosition(word, start, end);
    }

    public synchronized SentenceRecord GetRecord(int sentence) {
        return mRecords.get(sentence);
    }

    /** the saved take "&lt;index&gt;.wav" as upper-case hex text, null when there is none */
    public byte[] getHexBytesOfFileOfIndexStr(String index) throws IOException {
        File file = new File(mDirectory, index + ".wav");
        if (!file.isFile()) {
            return null;
        }
        // ISO-8859-1 encodes each character of the text as one byte, so the array holds the text
        // unchanged.
        return OwvPool.bytesToHex(Files.readAllBytes(file.toPath())).getBytes(StandardCharsets.ISO_8859_1);
    }
}
