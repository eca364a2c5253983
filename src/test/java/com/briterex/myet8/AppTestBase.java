package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as Android would (create, start, postCreate, resume) and talks to its command
 * server over loopback.
 */
public abstract class AppTestBase {
    protected ActivityController<FullscreenActivity> controller;
    protected FullscreenActivity activity;
    protected int port;

    /** starts the app and waits until the learning page is loaded; returns the page URL */
    protected String startApp() {
        return startApp(null);
    }

    protected String startApp(Intent intent) {
        MyETCommandHandler.resetAndGetInstance();
        controller = Robolectric.buildActivity(FullscreenActivity.class, intent).create().start().postCreate(null).resume().visible();
        activity = controller.get();
        // no Branch answer comes here: the start-up goes on after its 20 s time-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> lastUrl().contains("HPort="));
        Matcher m = Pattern.compile("HPort=(\\d+)").matcher(lastUrl());
        assertTrue(m.find());
        port = Integer.parseInt(m.group(1));
        return lastUrl();
    }

    @After
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected String lastUrl() {
        String url = shadowOf(activity.web_view).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds, for at most 15 s */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** the whole JSONP answer of the command server */
    protected String sendRaw(String xml) throws IOException {
        URL url = new URL("http://127.0.0.1:" + port + "/?cmd=" + URLEncoder.encode(xml, "UTF-8") + "&callback=cb");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** the reply of one FlashGame command sent to the command server */
    protected String send(String xml) throws IOException {
        String raw = sendRaw(xml);
        assertTrue(raw, raw.startsWith("cb({\"value\":\"") && raw.endsWith("\"})"));
        return raw.substring("cb({\"value\":\"".length(), raw.length() - "\"})".length());
    }

    /** sends a command from another thread; the reply comes when the app answers */
    protected CompletableFuture<String> sendAsync(String xml) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return send(xml);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * sends a play command, ends the playback with STOPPLAY (the host does not finish it by
     * itself) and returns the samples written to the track (needs ShadowStaticAudioTrack)
     */
    protected short[] playUntilStopped(String xml, String reply) throws Exception {
        ShadowStaticAudioTrack.lastWritten = new short[0];
        CompletableFuture<String> answer = sendAsync(xml);
        waitFor(() -> ShadowStaticAudioTrack.lastWritten.length > 0);
        assertEquals("<FlashGame APReturn = 'PLAY_STATE' State = '0' />", send("<FlashGame Action='STOPPLAY' />"));
        assertEquals(reply, answer.get(5, TimeUnit.SECONDS));
        // the recorder pads each playback with 10000 samples of silence
        short[] written = ShadowStaticAudioTrack.lastWritten;
        return Arrays.copyOf(written, written.length - 10000);
    }
}
