/*
 * doSpeechRecognition saves the language, builds a recogniser intent and posts the creation and
 * start of the recogniser to the main looper. The listener callbacks then set volume, state and
 * result in volatile fields, which other threads poll through the getters. On Android 13 and later
 * the intent declares 16-bit mono PCM at the app's file sample rate, so the audio written to the
 * pipe must use that format. getPhonemeText turns the final text into phonemes, and
 * stopRecognition also runs on the main looper.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Speech to text on the platform recognizer. On Android 13 and later the recognizer reads the
 * recorded audio from a pipe whose write end getPipeWritePart returns.
 */
public class ETSpeechRecognizer implements RecognitionListener {
    /** states reported by getState */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LISTENING = 1;
    public static final int STATE_RESULT_READY = 2;
    public static final int STATE_ERROR = -1;

    private URL mPhonemeServiceUrl;
    private SpeechRecognizer mRecognizer;
    private ParcelFileDescriptor mPipeRead;
    private ParcelFileDescriptor mPipeWrite;
    private String mLanguage = "EN";
    /**
     * These fields are volatile because the recogniser callbacks write them on the main thread
     * while callers read them from other threads.
     */
    private volatile int mState = STATE_IDLE;
    private volatile float mVolume = 0;
    /**
     * It starts as "" rather than null, so getPhonemeText's isEmpty check works before any result
     * has arrived.
     */
    private volatile String mResult = "";

    public void setPhonemeServiceUrl(URL url) {
        mPhonemeServiceUrl = url;
    }

    public void doSpeechRecognition(final Context context, String lang) {
        mLanguage = lang;
        // Cleared so that text from an earlier run cannot be read while this one is still
        // listening.
        mResult = "";
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLocaleTag());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The read end pipe[0] goes to the recogniser and the write end pipe[1] stays for
                // the caller. If creating the pipe fails, the intent is sent without any audio
                // source extra.
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                mPipeRead = pipe[0];
                mPipeWrite = pipe[1];
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, mPipeRead);
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, com.valbelia.MyETSetting.FileSampleRate);
            } catch (IOException e) {
                Log.e("ETSpeechRecognizer", "cannot create the audio pipe: " + e);
            }
        }
        // Set before the post, so a caller polling right after this call already sees LISTENING.
        mState = STATE_LISTENING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // SpeechRecognizer has to be created and driven on the main thread, which is why
                // the caller's thread only posts this work.
                mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
                mRecognizer.setRecognitionListener(ETSpeechRecognizer.this);
                mRecognizer.startListening(intent);
            }
        });
    }

    public ParcelFileDescriptor getPipeWritePart() {
        return mPipeWrite;
    }

    public float getVolume() {
        return mVolume;
    }

    public int getState() {
        return mState;
    }

    public String getResult() {
        return mResult;
    }

    /** the phonemes of the recognised text from the phoneme web service, null without one */
    public String getPhonemeText() {
        if (mPhonemeServiceUrl == null || mResult.isEmpty()) {
            return null;
        }
        return new WebServiceRequest(mPhonemeServiceUrl, getASASLanguageType()).getPhonemeData(mResult);
    }

    public int getASASLanguageType() {
        // For example, "zh-tw" becomes "ZH-TW" and maps to 1235 and locale zh-TW, "ja" maps to
        // 1236 and ja-JP, and anything else, including the default "EN", maps to 1234 and en-US.
        String lang = mLanguage.toUpperCase(java.util.Locale.ROOT);
        if (lang.startsWith("ZH") || lang.startsWith("CN") || lang.startsWith("TW")) {
            return 1235;
        } else if (lang.startsWith("JP") || lang.startsWith("JA")) {
            return 1236;
        }
        return 1234;
    }

    public void stopRecognition() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Nothing happens if no recogniser has been created yet.
                if (mRecognizer != null) {
                    mRecognizer.stopListening();
                }
            }
        });
    }

    private String getLocaleTag() {
        switch (getASASLanguageType()) {
            case 1235:
                return "zh-TW";
            case 1236:
                return "ja-JP";
            default:
                return "en-US";
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        mVolume = rmsdB;
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Takes the first candidate the recogniser returns; a null or empty list gives "".
        mResult = texts == null || texts.isEmpty() ? "" : texts.get(0);
        mState = STATE_RESULT_READY;
        // The recogniser is released here, and the next doSpeechRecognition creates a new one.
        mRecognizer.destroy();
    }

    @Override
    public void onError(int error) {
        Log.e("ETSpeechRecognizer", "recognition error " + error);
        // Only the state changes, so the result stays "" from when the run started.
        mState = STATE_ERROR;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
