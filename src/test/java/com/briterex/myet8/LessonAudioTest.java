/*
 * Tests the lesson audio commands of the command server against a TestServer holding generated
 * .owv sentence files and .owvs packs. Each test registers its files and starts the app, then
 * sends PRELOAD to download them into the app's files/owv folder. RENEW, PLAY_TEACHER_WAVE, CLEAR
 * and DEL_CACHED_DATA then act on what was stored. Playback is captured through
 * ShadowStaticAudioTrack, and the server is closed after every test.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticAudioTrack.class)
public class LessonAudioTest extends AppTestBase {
    static final short[] SENTENCE_0 = TestAudio.sentence(0.25, 220, 0.3, 0.4);
    static final short[] SENTENCE_1 = TestAudio.sentence(0.2, 330, 0.3, 0.2, 0.3);
    TestServer lessons;

    @Before
    public void serveLesson() throws Exception {
        // The paths match the UrlPrefix plus the OWVUrl values that preloadTwo sends.
        lessons = new TestServer();
        lessons.files.put("/lesson/L5/u2/s0.owv", TestAudio.owv(SENTENCE_0));
        lessons.files.put("/lesson/L5/u2/s1.owv", TestAudio.owv(SENTENCE_1));
        startApp();
    }

    @After
    public void stopServer() {
        lessons.close();
    }

    String preloadTwo() throws Exception {
        // Each OWVUrl is resolved against UrlPrefix, so s0.owv is fetched from the prefix's
        // /lesson/L5/u2/s0.owv.
        return send("<FlashGame Action='PRELOAD'><Sentences UrlPrefix='" + lessons.url("/lesson/L5/u2/") + "'>"
                + "<Sentence Index='0' OWVUrl='s0.owv' /><Sentence Index='1' OWVUrl='s1.owv' /></Sentences></FlashGame>");
    }

    File owvDir() {
        return new File(activity.getFilesDir(), "owv");
    }

    @Test
    public void preloadDownloadsEachSentenceOnceIntoTheOwvFolder() throws Exception {
        assertEquals("<FlashGame APReturn='SENTENCES_READY' />", preloadTwo());
        // Stored names join the last folder and the file's base name with an -owv suffix: u2 and
        // s0 give u2s0-owv.
        assertArrayEquals(TestAudio.owv(SENTENCE_0), Files.readAllBytes(new File(owvDir(), "u2s0-owv").toPath()));
        assertArrayEquals(TestAudio.owv(SENTENCE_1), Files.readAllBytes(new File(owvDir(), "u2s1-owv").toPath()));

        // A repeated preload is answered from the folder, so the server still counts only one
        // request per file.
        assertEquals("<FlashGame APReturn='SENTENCES_READY' />", preloadTwo());
        assertEquals(1, lessons.count("/lesson/L5/u2/s0.owv"));
        assertEquals(1, lessons.count("/lesson/L5/u2/s1.owv"));
    }

    @Test
    public void aPackedLessonIsUnpackedIntoOneFilePerLine() throws Exception {
        byte[] a = TestAudio.owv(SENTENCE_0);
        byte[] b = TestAudio.owv(SENTENCE_1);
        lessons.files.put("/lesson/L7/u1/pack.owvs", TestAudio.owvs(new byte[][]{a, b}, new int[][]{{0, 1}, {2}}));
        assertEquals("<FlashGame APReturn='SENTENCES_READY' />", send("<FlashGame Action='PRELOAD'><Sentences ext='owvs'>"
                + "<Sentence OWVUrl='" + lessons.url("/lesson/L7/u1/pack.owvs") + "' idxs='0' idxe='2' /></Sentences></FlashGame>"));
        assertArrayEquals(a, Files.readAllBytes(new File(owvDir(), "u1pack-0-owv").toPath()));
        assertArrayEquals(a, Files.readAllBytes(new File(owvDir(), "u1pack-1-owv").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(owvDir(), "u1pack-2-owv").toPath()));
        assertTrue(send("<FlashGame Action='RENEW' SentenceIdxArray='2' APSessionID='3' />").contains("SampleCount='" + SENTENCE_1.length + "'"));
    }

    @Test
    public void aPreloadLeavesOutASentenceWithoutUrl() throws Exception {
        // The line with no OWVUrl is left out, and the preload still reports ready.
        assertEquals("<FlashGame APReturn='SENTENCES_READY' />", send("<FlashGame Action='PRELOAD'><Sentences UrlPrefix='"
                + lessons.url("/lesson/L5/u2/") + "'><Sentence Index='0' OWVUrl='s0.owv' /><Sentence Index='1' /></Sentences></FlashGame>"));
    }

    @Test
    public void aPackedLessonSkipsAnEntryWithAnEmptyUrl() throws Exception {
        byte[] a = TestAudio.owv(SENTENCE_0);
        lessons.files.put("/lesson/L9/u1/pack.owvs", TestAudio.owvs(new byte[][]{a}, new int[][]{{0}}));
        assertEquals("<FlashGame APReturn='SENTENCES_READY' />", send("<FlashGame Action='PRELOAD'><Sentences ext='owvs'>"
                + "<Sentence OWVUrl='" + lessons.url("/lesson/L9/u1/pack.owvs") + "' idxs='0' idxe='0' />"
                + "<Sentence OWVUrl='' idxs='1' idxe='1' /></Sentences></FlashGame>"));
        assertArrayEquals(a, Files.readAllBytes(new File(owvDir(), "u1pack-0-owv").toPath()));
    }

    @Test
    public void renewAnswersTheAlignmentOfTheSentence() throws Exception {
        preloadTwo();
        String reply = send("<FlashGame Action='RENEW' SentenceIdxArray='1' APSessionID='3' />");
        // The reply holds one Utterance per requested line, giving the sentence's full sample
        // count.
        assertTrue(reply, reply.startsWith("<FlashGame APReturn='TEACHER_WAVE'><Utterance LineIdx='1' SampleCount='" + SENTENCE_1.length + "'"));
        assertTrue(reply, reply.contains("<number_of_words>3</number_of_words>"));
        assertTrue(reply, reply.contains("<Word Idx='0' Start='4400'"));
    }

    @Test
    public void renewOfALinePastTheLessonAnswers902() throws Exception {
        preloadTwo();
        String reply = send("<FlashGame Action='RENEW' SentenceIdxArray='5' APSessionID='3' />");
        assertEquals("<FlashGame APReturn='TEACHER_WAVE' LineIdx='5' ErrCode='902' ErrMsg='ArrayIndexOutOfBoundsException' />", reply);
    }

    @Test
    public void playTeacherWaveWritesTheSentenceSlowerOrOneWordUntilStopPlay() throws Exception {
        preloadTwo();
        // At normal speed the written samples equal the sentence exactly.
        assertArrayEquals(SENTENCE_0, play("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='0' />"));
        int slow = play("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='0' Speed='slow' />").length;
        short[] word = play("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='0' WordIdx='1' />");
        // Slow speed stretches the length by 1/0.7, so 7000 samples would become
        // Math.round(7000/0.7f) = 10000.
        assertEquals(Math.round(SENTENCE_0.length / 0.7f), slow);
        // Word 1 alone is expected to last between 0.4 and 0.5 seconds at TestAudio.RATE.
        assertTrue("word " + word.length, word.length >= 0.4 * TestAudio.RATE && word.length < 0.5 * TestAudio.RATE);
    }

    @Test
    public void playTeacherWaveOfALineNotLoadedAnswersAfterItsRetries() throws Exception {
        preloadTwo();
        assertEquals("<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />", send("<FlashGame Action='PLAY_TEACHER_WAVE' LineIdx='4' />"));
    }

    /**
     * Every PLAY_TEACHER_WAVE here expects the same OK reply once STOPPLAY ends the playback.
     */
    short[] play(String xml) throws Exception {
        return playUntilStopped(xml, "<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />");
    }

    @Test
    public void clearEmptiesTheOwvFolder() throws Exception {
        preloadTwo();
        assertEquals("<FlashGame APReturn='YES' />", send("<FlashGame Action='CLEAR' />"));
        // CLEAR leaves the owv folder in place but empty, since list() must not return null.
        assertEquals(0, owvDir().list().length);
    }

    @Test
    public void delCachedDataDeletesTheCachedAudio() throws Exception {
        preloadTwo();
        assertEquals("<FlashGame APReturn='DEL_CACHED_DATA_OK' />", send("<FlashGame Action='DEL_CACHED_DATA' />"));
        assertEquals(0, owvDir().list().length);
    }

    @Test
    public void aPackWithACorruptedFileIsASystemError() throws Exception {
        byte[] broken = TestAudio.owv(SENTENCE_0);
        // Overwriting one byte inside the packed file makes the whole preload answer SYS_ERROR
        // with the error values shown.
        broken[10] = 'X';
        lessons.files.put("/lesson/L8/u1/pack.owvs", TestAudio.owvs(new byte[][]{broken}, new int[][]{{0}}));
        assertEquals("<FlashGame APReturn='SYS_ERROR' ErrCode='0' ErrMsg='-2' />", send("<FlashGame Action='PRELOAD'><Sentences ext='owvs'>"
                + "<Sentence OWVUrl='" + lessons.url("/lesson/L8/u1/pack.owvs") + "' idxs='0' idxe='0' /></Sentences></FlashGame>"));
    }

    @Test
    public void renewWithoutSentencesIsAnInvalidCommand() throws Exception {
        preloadTwo();
        // RENEW without SentenceIdxArray is rejected as a whole rather than line by line.
        assertEquals("<FlashGame APReturn='INVALID_COMMAND' />", send("<FlashGame Action='RENEW' APSessionID='3' />"));
    }

    @Test
    public void renewBeforeAnyPreloadAnswers905() throws Exception {
        assertEquals("<FlashGame APReturn='TEACHER_WAVE' LineIdx='0' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />",
                send("<FlashGame Action='RENEW' SentenceIdxArray='0' APSessionID='3' />"));
    }
}
