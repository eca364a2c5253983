package com.briterex.myet8;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app in Robolectric and keeps it running, so that its command server can be driven
 * from outside (see README). Not part of the test run: mvn test -Dtest=AppStarter -Dmyet.seconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {
    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("myet.seconds", 60);
        ActivityController<FullscreenActivity> controller =
                Robolectric.buildActivity(FullscreenActivity.class).create().start().postCreate(null).resume().visible();
        FullscreenActivity activity = controller.get();
        String shown = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // the main looper runs in real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String url = shadowOf(activity.web_view).getLastLoadedUrl();
            if (url != null && !url.equals(shown)) {
                System.out.println("WebView loads: " + url);
                int port = url.indexOf("HPort=");
                if (port > 0) {
                    System.out.println("Command server: http://127.0.0.1:" + url.substring(port + 6).split("&")[0] + "/");
                }
                shown = url;
            }
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }
}
