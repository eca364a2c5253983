/*
 * Robolectric tests of the recording path, driven by FlashGame XML commands sent to the app. A
 * lesson sentence is served from a loopback TestServer and loaded with PRELOAD and RENEW.
 * STARTREC, GETSTATUS and STOPREC then record a take that TestAudio feeds to the microphone, and
 * GETSCORE grades it and saves it. PLAY_STUDENT_WAVE and the upload commands then use that saved
 * take. Every test runs preloadAndRenew before recording, except the one that checks the error
 * when RENEW is skipped.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticAudioTrack.class)
public class RecordingTest extends AppTestBase {
    /**
     * Two tones of 0.6 s and 0.8 s at 220 Hz, 0.25 s apart, with 0.2 s of silence at each end.
     * That is 2.05 s, or 45202 samples, and its two words give the number_of_words of 2 that the
     * score test expects.
     */
    static final short[] TEACHER = TestAudio.sentence(0.25, 220, 0.6, 0.8);
    /**
     * Group 1 is the volume and group 2 is the status digit, which can be -1 once the take is
     * complete.
     */
    static final Pattern STATUS = Pattern.compile("<FlashGame APReturn='VOLUME' Value='([0-9.]+)' Status='(-?\\d)' Type='1' />");

    /**
     * A new server for each test, closed in stopServer.
     */
    TestServer lessons;

    @Before
    public void startWithALesson() throws Exception {
        // Installs TestAudio as the source of every recorder the app opens, so takes are chosen
        // later with TestAudio.speak.
        TestAudio.feedMicrophone();
        lessons = new TestServer();
        // PRELOAD below joins its UrlPrefix and OWVUrl into exactly this path, so the request
        // finds the teacher audio.
        lessons.files.put("/lesson/L5/u2/s0.owv", TestAudio.owv(TEACHER));
        startApp();
        // Recording needs this permission, and it can only be granted once startApp has created
        // the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopServer() {
        lessons.close();
    }

    void preloadAndRenew() throws Exception {
        // The sentence URL is UrlPrefix plus OWVUrl, which is /lesson/L5/u2/s0.owv on this server;
        // RENEW then selects index 0 and must answer with its TEACHER_WAVE.
        send("<FlashGame Action='PRELOAD'><Sentences UrlPrefix='" + lessons.url("/lesson/L5/u2/") + "'>"
                + "<Sentence Index='0' OWVUrl='s0.owv' /></Sentences></FlashGame>");
        assertTrue(send("<FlashGame Action='RENEW' SentenceIdxArray='0' APSessionID='3' />").startsWith("<FlashGame APReturn='TEACHER_WAVE'>"));
    }

    /** starts recording the take and returns the GETSTATUS replies until the take is complete */
    String recordTake(short[] samples) throws Exception {
        // Set before STARTREC, which resets the read position to 0, so the recorder hears the take
        // from its first sample.
        TestAudio.speak(samples);
        assertEquals("<FlashGame APReturn='AUTO_REC_STATE' State='1' />", send("<FlashGame Action='STARTREC' />"));
        StringBuilder statuses = new StringBuilder();
        // The microphone runs four times faster than real time, so a 2 s take ends well inside
        // this 10 s limit; a hung take fails the assertion below and shows every reply collected
        // so far.
        long end = System.currentTimeMillis() + 10000;
        String status;
        do {
            assertTrue("the take did not complete: " + statuses, System.currentTimeMillis() < end);
            Thread.sleep(40);
            status = send("<FlashGame Action='GETSTATUS' />");
            statuses.append(status).append('\n');
        } while (!status.contains("Status='-1'"));
        return statuses.toString();
    }

    @Test
    public void startRecReportsVolumeWhileSpeakingAndCompletesAfterThePause() throws Exception {
        preloadAndRenew();
        String statuses = recordTake(TEACHER);
        Matcher m = STATUS.matcher(statuses);
        boolean spoke = false;
        while (m.find()) {
            // At least one reply must show a volume above 0.3 together with Status 0.
            spoke |= Double.parseDouble(m.group(1)) > 0.3 && m.group(2).equals("0");
        }
        assertTrue(statuses, spoke);
    }

    @Test
    public void stopRecStopsATake() throws Exception {
        preloadAndRenew();
        // A single 30 s tone with no pause, so the take is still sounding when STOPREC arrives;
        // 300 ms at four times speed covers only about 1.2 s of it.
        TestAudio.speak(TestAudio.sentence(0, 220, 30));
        send("<FlashGame Action='STARTREC' />");
        Thread.sleep(300);
        assertEquals("<FlashGame APReturn='AUTO_REC_STATE' State='0' />", send("<FlashGame Action='STOPREC' />"));
        Thread.sleep(300);
        assertTrue(send("<FlashGame Action='GETSTATUS' />").contains("Status='-1'"));
    }

    @Test
    public void getScoreScoresTheTakeAgainstTheRenewedSentenceAndSavesIt() throws Exception {
        preloadAndRenew();
        recordTake(TEACHER);
        String close = send("<FlashGame Action='GETSCORE' />");
        // Five comma-separated scores for sentence 0, whose teacher audio has two words.
        assertTrue(close, close.matches("<FlashGame APReturn='SCORE' SentenceIdx='0' Score='\\d+,\\d+,\\d+,\\d+,\\d+'>"
                + "<number_of_words>2</number_of_words></FlashGame>"));
        // 44 bytes is the size of a plain WAV header, so a longer file holds samples of the saved
        // take.
        assertTrue(new File(activity.getFilesDir(), "record/0.wav").length() > 44);

        // A single 1.6 s tone at 600 Hz, with a different word count and pitch from TEACHER, so
        // its total must come out lower.
        recordTake(TestAudio.sentence(0, 600, 1.6));
        String other = send("<FlashGame Action='GETSCORE' />");
        assertNotEquals(close, other);
        assertTrue(close + " / " + other, total(close) > total(other));
    }

    static int total(String score) {
        // The total is the first of the five numbers in Score.
        Matcher m = Pattern.compile("Score='(\\d+),").matcher(score);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void playStudentWavePlaysTheTakeOrOneWord() throws Exception {
        preloadAndRenew();
        recordTake(TEACHER);
        send("<FlashGame Action='GETSCORE' />");
        int whole = playStudent("<FlashGame Action='PLAY_STUDENT_WAVE' WordIdx='-1' />");
        int word = playStudent("<FlashGame Action='PLAY_STUDENT_WAVE' WordIdx='0' />");
        // A word must be more than 0.4 s of samples (8820) and less than half the whole take; the
        // first word of TEACHER lasts 0.6 s.
        assertTrue(whole + " / " + word, word > 0.4 * TestAudio.RATE && word < whole / 2);
        // With no WordIdx the whole take is played, with the same length as WordIdx -1.
        assertEquals(whole, playStudent("<FlashGame Action='PLAY_STUDENT_WAVE' />"));
        // no take was saved for line 3
        assertEquals("<FlashGame APReturn= 'PLAY_STUDENT_WAVE_OK' />", send("<FlashGame Action='PLAY_STUDENT_WAVE' LineIdx='3' WordIdx='-1' />"));
    }

    /**
     * Returns the length of what playUntilStopped gives for the command once the OK reply is
     * received, so the tests compare the take and one word by size.
     */
    int playStudent(String xml) throws Exception {
        return playUntilStopped(xml, "<FlashGame APReturn= 'PLAY_STUDENT_WAVE_OK' />").length;
    }

    @Test
    public void uploadStudentAudioPostsTheSavedTakesOrNamesTheRefusedOnes() throws Exception {
        preloadAndRenew();
        recordTake(TEACHER);
        send("<FlashGame Action='GETSCORE' />");
        // FilePrefix acc7_ plus sentence index 0 names the upload part acc7_0.
        String upload = "<FlashGame Action='UPLOAD_STUDENT_AUDIO' URL='" + lessons.url("/upload") + "' FilePrefix='acc7_' SentenceIdxArray='0' />";
        assertEquals("<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_OK' />", send(upload));
        // ISO-8859-1 maps each byte to one char, so the multipart body can be searched as text.
        String body = new String(lessons.posted.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"acc7_0\"; filename=\"acc7_0.M4A\""));
        assertTrue(body.contains("52494646")); // "RIFF" of the saved take, as hex

        // From here the server answers with index 0 marked refused, so the same upload must report
        // index 0 as failed.
        lessons.postAnswer = "0,refused,0|duplicate";
        assertEquals("<FlashGame APReturn='UPLOAD_STUDENT_AUDIO_FAIL' IdxArray='0'/>", send(upload));
    }

    @Test
    public void uploadContestWavCallsThePageWithTheFailedTakes() throws Exception {
        preloadAndRenew();
        recordTake(TEACHER);
        send("<FlashGame Action='GETSCORE' />");
        // Every POST now gets a 500, so both indices 0 and 1 end up in the string passed to
        // UploadDone.
        lessons.postStatus = 500;
        new MyETJavascriptListener(activity).uploadContestWav("{\"accId\":\"acc7_\",\"wavIdx\":\"0,1\",\"fn\":\"UploadDone\",\"srvUrl\":\""
                + lessons.url("/upload") + "\"}");
        // The page call arrives asynchronously, so poll until the last URL is the callback.
        waitFor(() -> lastUrl().startsWith("javascript:UploadDone"));
        assertEquals("javascript:UploadDone(\"0,1\")", lastUrl());
    }

    @Test
    public void startRecBeforeRenewAnswersAndReportsError901() throws Exception {
        // Without RENEW no sentence is loaded; STARTREC answers State 0 with ErrCode 901 and also
        // logs the code as JSON under the ErrorCode tag.
        assertEquals("<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='901'  />", send("<FlashGame Action='STARTREC' />"));
        waitFor(() -> ShadowLog.getLogsForTag("ErrorCode").stream().anyMatch(l -> l.msg.contains("\"Code\":\"901\"")));
    }

    @Test
    public void aTakeThatNeverEndsIsReportedAsBackgroundNoiseThenCompletes() throws Exception {
        preloadAndRenew();
        // A 60 s tone never pauses, so before completing, the take must pass through Status 3 in
        // at least one reply.
        String statuses = recordTake(TestAudio.sentence(0, 220, 60));
        assertTrue(statuses, statuses.contains("Status='3'"));
    }
}
