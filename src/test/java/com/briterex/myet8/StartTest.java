/*
 * Checks how the app starts. Under the default configuration the page URL names the phone layout
 * (OS=AndroidPhone) and the activity locks to portrait. On a 1280x800 dp landscape screen it uses
 * OS=Android and landscape. HPort must equal the command server port that IS_ALIVE reports.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void startsOnThePhoneLayoutAndLoadsThePageWithTheCommandServerPort() throws Exception {
        String url = startApp();
        assertEquals("http://127.0.0.1:8088/ElizaWeb/default_android.aspx?ContentProvider=&OS=AndroidPhone&Version=1.0"
                + "&Culture=" + Locale.getDefault() + "&HPort=" + port + "&HSPort=-1", url);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // IS_ALIVE answers with the same port that the URL passed as HPort.
        assertTrue(send("<FlashGame Action='IS_ALIVE' />").startsWith("<FlashGame APReturn='IS_ALIVE' Port='" + port + "'"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void startsOnTheTabletLayoutOnALandscapeScreen() {
        String url = startApp();
        assertTrue(url, url.contains("&OS=Android&"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
