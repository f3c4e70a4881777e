/*
 * Calls MainActivity's WebViewClient directly. The cookie-flush path is answered on any host, and
 * the site's paths are split between the network and the bridge. Beta pages get a flush hook, and
 * cookies are flushed when the user leaves them. The boot icon shift is pushed on layout changes
 * until the splash is released and is published on commit visible. Cookie flushes are counted by
 * the CookieManagerShadow stub.
 */
package com.elroro.video;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import host.CookieManagerShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    private Launched app;
    private WebViewClient client;

    @Before
    public void launch() throws Exception {
        app = new Launched();
        client = app.web.getWebViewClient();
    }

    private WebResourceResponse request(String url) {
        return client.shouldInterceptRequest(app.webView, Launched.request(url));
    }

    @Test
    public void cookieFlushPathFlushesAndAnswersOkOnAnyHost() throws Exception {
        int flushes = CookieManagerShadow.flushes;
        // Both the host and the scheme are ignored here: only the path is matched.
        WebResourceResponse response = request("http://other.example/__jm_cookie_flush");
        assertEquals(flushes + 1, CookieManagerShadow.flushes);
        assertEquals(200, response.getStatusCode());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("ok", new String(response.getData().readAllBytes(), UTF_8));
    }

    @Test
    public void sitePathsGoToTheNetworkAndOthersToTheBridge() throws Exception {
        for (String path : new String[] {"/api", "/api/x", "/storage/a", "/payments", "/_beta/gate", "/up"}) {
            // Null lets the WebView fetch these paths from the network itself.
            assertNull(path, request(Launched.SITE + path));
        }
        // /apix only shares a prefix with /api, and http is not the site's scheme, so the bridge
        // answers both with its HTML.
        for (String url : new String[] {Launched.SITE + "/apix", "http://video.example/api"}) {
            WebResourceResponse page = request(url);
            assertEquals(url, "text/html", page.getMimeType());
            assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<html>"));
        }
    }

    @Test
    public void betaPagesGetTheFlushHookAndLeavingThemFlushesCookies() {
        String gate = Launched.SITE + "/_beta/gate";
        client.onPageStarted(app.webView, gate, null);
        client.onPageFinished(app.webView, gate);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("window.__jmBetaCookieFlush = true"));

        int flushes = CookieManagerShadow.flushes;
        // A move between two beta pages does not flush.
        client.onPageStarted(app.webView, Launched.SITE + "/_beta/next", null);
        assertEquals(flushes, CookieManagerShadow.flushes);
        client.onPageStarted(app.webView, Launched.SITE + "/home", null);
        assertEquals(flushes + 1, CookieManagerShadow.flushes);

        // This marker shows that finishing a non-beta page evaluates no script.
        app.webView.evaluateJavascript("mark", null);
        client.onPageFinished(app.webView, Launched.SITE + "/home");
        assertEquals("mark", app.web.getLastEvaluatedJavascript());
    }

    @Test
    public void bootIconShiftFollowsLayoutUntilReleaseAndCommitVisible() {
        // A default locale whose decimal separator is a comma checks that the shift is always
        // written with a dot.
        Locale.setDefault(Locale.GERMANY);
        int width = app.webView.getWidth(), height = app.webView.getHeight();
        // The splash is still up: a layout change re-pushes the shift, measured from the new centre.
        app.webView.layout(0, 10, width, height);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("'--boot-icon-shift','-5.00px'"));

        Launched.idle(100);
        // After release a layout change pushes nothing: the last script still has -5.00px.
        app.webView.layout(0, 0, width, height);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("'-5.00px'"));

        client.onPageCommitVisible(app.webView, Launched.SITE);
        assertTrue(app.web.getLastEvaluatedJavascript().contains("window.__jmBootShift='0.00px'"));
    }
}
