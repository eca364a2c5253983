/*
 * Tests of PLAY_SOUND and STOP_SOUND. Sounds are fetched from a loopback server into files/soundfx
 * and played through Robolectric's MediaPlayer shadow, and the PLAY_SOUND reply waits for the
 * sound's length. The media-info provider is installed after startApp, because it lists the app's
 * soundfx folder. It gives each cached file a duration from its size.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectTest extends AppTestBase {
    TestServer sounds;

    @Before
    public void serveSounds() throws Exception {
        sounds = new TestServer();
        // 600 ms gives 44 + 600 * 441 / 10 = 26504 bytes, which the provider turns back into 600
        // ms.
        sounds.files.put("/sfx/ding.wav", wav(600));
        sounds.files.put("/sfx/long.wav", wav(5000));
        startApp();
        // the host's player knows a cached sound's length from its size (16-bit mono at 22050 Hz)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : new File(activity.getFilesDir(), "soundfx").listFiles()) {
                if (DataSource.toDataSource(f.getPath()).equals(source)) {
                    // 16-bit mono at 22050 Hz is 44100 bytes a second, counted after the 44-byte
                    // header; for example (26504 - 44) * 1000 / 44100 = 600 ms.
                    return new ShadowMediaPlayer.MediaInfo((int) ((f.length() - 44) * 1000 / 44100), 0);
                }
            }
            // Any other source gets no media info.
            return null;
        });
    }

    @After
    public void stopServer() {
        sounds.close();
    }

    static byte[] wav(int ms) {
        // 441 / 10 bytes per millisecond; only the RIFF marker is filled in and the rest stays
        // zero.
        byte[] data = new byte[44 + ms * 441 / 10];
        System.arraycopy("RIFF".getBytes(), 0, data, 0, 4);
        return data;
    }

    String playSound(String name) throws Exception {
        return send("<FlashGame Action='PLAY_SOUND' File='" + name + "' Url='" + sounds.url("/sfx/" + name) + "' />");
    }

    @Test
    public void playSoundFetchesOnceAndAnswersWhenTheSoundHasPlayed() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals("<FlashGame APReturn='PLAY_SOUND_OK' />", playSound("ding.wav"));
        // The reply comes only after the sound's 600 ms have passed.
        assertTrue(System.currentTimeMillis() - start >= 600);
        assertTrue(new File(activity.getFilesDir(), "soundfx/ding.wav").isFile());
        assertEquals(1, sounds.count("/sfx/ding.wav"));

        assertEquals("<FlashGame APReturn='PLAY_SOUND_OK' />", playSound("ding.wav"));
        // The second play uses the cached file, so the server still counts one fetch.
        assertEquals(1, sounds.count("/sfx/ding.wav"));
    }

    @Test
    public void stopSoundEndsTheWaitOfThePlayingSound() throws Exception {
        CompletableFuture<String> reply = sendAsync("<FlashGame Action='PLAY_SOUND' File='long.wav' Url='" + sounds.url("/sfx/long.wav") + "' />");
        // m_thSleep being set means the handler has entered its wait for the long sound.
        waitFor(() -> MyETCommandHandler.getInstance().m_thSleep != null);
        long stop = System.currentTimeMillis();
        assertEquals("<FlashGame APReturn='STOP_SOUND_OK' />", send("<FlashGame Action='STOP_SOUND' />"));
        assertEquals("<FlashGame APReturn='PLAY_SOUND_OK' />", reply.get(2, TimeUnit.SECONDS));
        // STOP_SOUND must end the 5 s wait early, well inside 2 s.
        assertTrue(System.currentTimeMillis() - stop < 2000);
    }

    @Test
    public void aSoundThatCannotBeFetchedFails() throws Exception {
        // The server answers 404 for a path it does not hold.
        assertEquals("<FlashGame APReturn='PLAY_SOUND_FAILED' />", playSound("missing.wav"));
    }

    @Test
    public void aSoundThatNoPlayerTakesFailsAndReports903() throws Exception {
        // With no media info for any source, the shadow player cannot take the file, which must
        // fail the command and report 903.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals("<FlashGame APReturn='PLAY_SOUND_FAILED' />", playSound("ding.wav"));
        waitFor(() -> ShadowLog.getLogsForTag("ErrorCode").stream().anyMatch(l -> l.msg.contains("\"Code\":\"903\"")));
    }
}
