/*
 * Exercises the command server the app opens on a loopback port, both through the base class's
 * JSONP helpers and through the myet: navigation scheme that the web view client intercepts. Each
 * test starts the app itself, because the port is only known once start-up has loaded the page.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CommandServerTest extends AppTestBase {
    @Test
    public void isAliveAnswersThePortAndProcessAsJavascriptForAnyOrigin() throws Exception {
        startApp();
        // IS_ALIVE is expected to echo the port parsed from the page URL and a numeric process id,
        // wrapped in the cb callback the request named.
        String raw = sendRaw("<FlashGame Action='IS_ALIVE' />");
        assertTrue(raw, raw.matches("cb\\(\\{\"value\":\"<FlashGame APReturn='IS_ALIVE' Port='" + port
                + "' ProcessID='\\d+' />\"\\}\\)"));
        // A second request checks the headers: any origin may read the answer, and the body is
        // served as JavaScript, as JSONP needs.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?cmd=x&callback=f").openConnection();
        assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("application/javascript", conn.getContentType());
        conn.disconnect();
    }

    @Test
    public void logAnswersYes() throws Exception {
        startApp();
        assertEquals("<FlashGame APReturn='Yes' />", send("<FlashGame Action='LOG' Verbose='page opened' />"));
    }

    @Test
    public void aMalformedOrUnknownCommandAnswersEmptyAndTheServerGoesOn() throws Exception {
        startApp();
        // An unclosed tag gives an empty value rather than an error status. The LOG call that
        // follows shows that the server still answers.
        assertEquals("cb({\"value\":\"\"})", sendRaw("<FlashGame Action='IS_ALIVE'"));
        assertEquals("", send("<FlashGame Action='NO_SUCH_ACTION' />"));
        assertEquals("<FlashGame APReturn='Yes' />", send("<FlashGame Action='LOG' />"));
    }

    @Test
    public void aMyetNavigationRunsTheCommandAndHandsTheReplyToThePage() {
        startApp();
        // The myet: URL carries a URL-encoded command. Returning true cancels the navigation, and
        // the reply comes back later as a quoted MyETProtocolRtn argument.
        boolean handled = shadowOf(activity.web_view).getWebViewClient()
                .shouldOverrideUrlLoading(activity.web_view, "myet:%3CFlashGame%20Action%3D'LOG'%20%2F%3E");
        assertTrue(handled);
        waitFor(() -> lastUrl().startsWith("javascript:MyETProtocolRtn"));
        assertEquals("javascript:MyETProtocolRtn(\"<FlashGame APReturn='Yes' />\")", lastUrl());
        // Ordinary http URLs are left for the web view to load.
        assertEquals(false, shadowOf(activity.web_view).getWebViewClient()
                .shouldOverrideUrlLoading(activity.web_view, "http://127.0.0.1:8088/other.aspx"));
    }
}
