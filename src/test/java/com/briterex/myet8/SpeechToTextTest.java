/*
 * Tests of the speech-to-text commands. STARTSTT starts Android's SpeechRecognizer on audio the
 * app records and hands to it as a file descriptor. The test plays the recognizer's side through
 * Robolectric's shadow, raising volume and result callbacks that GETSTTSTATUS and GETSTTRESULT
 * must then report. SET_COMBINE_SVR points the app at a local phoneme service, and its answer adds
 * a score for the take. The service is started before the app, and the microphone is fed from
 * TestAudio as in the recording tests.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PhonemeServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeechToTextTest extends AppTestBase {
    HttpServer phonemeService;

    @Before
    public void startWithThePhonemeService() throws Exception {
        // Port 0 lets the system choose a free port, which setService reads back.
        phonemeService = PhonemeServiceStandIn.start(0);
        TestAudio.feedMicrophone();
        startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopService() {
        phonemeService.stop(0);
    }

    String setService() throws IOException {
        // The service URL is built on whichever port the phoneme service received.
        return send("<FlashGame Action='SET_COMBINE_SVR' Url='http://127.0.0.1:" + phonemeService.getAddress().getPort()
                + "/MyCombine.asmx' />");
    }

    /** starts recognition and returns the host's recognizer, reading the audio the app streams to it */
    SpeechRecognizer startStt() throws Exception {
        assertEquals("<FlashGame APReturn= 'STT_REC_STATE' State='1' />", send("<FlashGame Action='STARTSTT' Lang='EN' />"));
        // The test does not rely on the recognizer existing when the STARTSTT reply arrives, so it
        // polls for it.
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The app passes its recorded audio through the intent's audio-source extra.
        ParcelFileDescriptor audio = shadowOf(recognizer).getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
        // Reads and discards the stream in the background so that the app's writes into it are not
        // held up by a reader that never reads.
        new Thread(() -> {
            try (InputStream in = new FileInputStream(audio.getFileDescriptor())) {
                while (in.read(new byte[4096]) > 0) {
                    // the recognizer consumes the stream
                }
            } catch (IOException e) {
                // the app closed the stream
            }
        }).start();
        return recognizer;
    }

    @Test
    public void setCombineSvrTakesAServiceUrl() throws Exception {
        assertEquals("<FlashGame APReturn='SET_COMBINE_SVR_OK' />", setService());
    }

    @Test
    public void setCombineSvrRefusesAMalformedUrl() throws Exception {
        assertEquals("<FlashGame APReturn='SET_COMBINE_SVR_FAIL' />", send("<FlashGame Action='SET_COMBINE_SVR' Url='not a url' />"));
    }

    @Test
    public void startSttListensInTheLanguageOnTheRecordedAudio() throws Exception {
        SpeechRecognizer recognizer = startStt();
        // Lang EN must become the locale tag en-US.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));
    }

    @Test
    public void getSttStatusReportsTheRecognizersVolumeAndState() throws Exception {
        SpeechRecognizer recognizer = startStt();
        // A volume of 6.5 from the recognizer must come back unchanged, with Status 1 while
        // listening.
        shadowOf(recognizer).triggerOnRmsChanged(6.5f);
        assertEquals("<FlashGame APReturn= 'VOLUME' Value='6.5' Status='1' />", send("<FlashGame Action='GETSTTSTATUS' />"));
    }

    @Test
    public void stopSttStopsListening() throws Exception {
        startStt();
        assertEquals("<FlashGame APReturn= 'STT_STATE' State='0' />", send("<FlashGame Action='STOPSTT' />"));
    }

    @Test
    public void getSttResultAnswersTheTextWithAScoreFromTheTakeAndItsPhonemes() throws Exception {
        setService();
        // Three 0.3 s tones 0.15 s apart, plus 0.2 s of silence at each end, make 1.6 s; at four
        // times speed that is about 0.4 s of recording.
        TestAudio.speak(TestAudio.sentence(0.15, 220, 0.3, 0.3, 0.3));
        SpeechRecognizer recognizer = startStt();
        // One second is enough for the whole take to be recorded before the results arrive.
        Thread.sleep(1000);
        send("<FlashGame Action='GETSTTSTATUS' />");
        send("<FlashGame Action='STOPSTT' />");
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("how are you")));
        shadowOf(recognizer).triggerOnResults(results);
        // After results, the status is 2 and the volume is 0.0.
        assertEquals("<FlashGame APReturn= 'VOLUME' Value='0.0' Status='2' />", send("<FlashGame Action='GETSTTSTATUS' />"));

        String reply = send("<FlashGame Action='GETSTTRESULT' />");
        // Only the second score field comes from the phoneme grading, and the other four stay -1.
        Matcher m = Pattern.compile("<FlashGame APReturn='STTRESULT' Score='-1,(\\d+),-1,-1,-1'><sentence_text>how are you</sentence_text></FlashGame>").matcher(reply);
        assertTrue(reply, m.matches());
        assertTrue(reply, Integer.parseInt(m.group(1)) > 0);
    }

    @Test
    public void withoutAPhonemeServiceTheResultHasNoScore() throws Exception {
        // No SET_COMBINE_SVR is sent, so there is no phoneme service and all five scores must be
        // -1.
        SpeechRecognizer recognizer = startStt();
        send("<FlashGame Action='GETSTTSTATUS' />");
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("good morning")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("<FlashGame APReturn='STTRESULT' Score='-1,-1,-1,-1,-1'><sentence_text>good morning</sentence_text></FlashGame>",
                send("<FlashGame Action='GETSTTRESULT' />"));
    }
}
