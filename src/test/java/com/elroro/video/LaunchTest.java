/*
 * Launches the app as the launcher would and checks the boot path. The WebView client and the
 * playback listener are installed, the WebView settings and cookies are set, and the site URL is
 * loaded once layout gives the view a height. A document-start script sets the icon shift for
 * every origin. After the splash is released, the first draw is no longer held.
 */
package com.elroro.video;

import static org.junit.Assert.*;

import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheSiteAfterLayoutAndReleasesTheSplashOnceDrawn() throws Exception {
        Launched app = new Launched();
        ViewTreeObserver content = app.activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, which is how
        // the splash holds the screen.
        assertTrue("the splash holds the first draw", content.dispatchOnPreDraw());

        // The client is a class nested in MainActivity, not the Capacitor bridge's own.
        assertSame(MainActivity.class, app.web.getWebViewClient().getClass().getEnclosingClass());
        SupportLibReflectionUtil.Page page = SupportLibReflectionUtil.page(app.webView);
        // The MiyingPlayback listener accepts messages only from the site's origin.
        assertEquals(Set.of(Launched.SITE), page.listenerOrigins.get("MiyingPlayback"));
        assertNull(app.web.getJavascriptInterface("CapacitorCookiesAndroidInterface"));
        WebSettings settings = app.webView.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // The app URL is loaded once the WebView has a height, with the shift set at document start.
        assertEquals(Launched.SITE, app.web.getLastLoadedUrl());
        assertTrue(Launched.logged("loadUrl docStartSupported=true shift=0.0"));
        // The shift script is registered for the origin set "*", so it runs before any page's own
        // scripts.
        assertTrue(page.scripts.entrySet().stream().anyMatch(
                script -> script.getKey().contains("--boot-icon-shift','0.00px'") && script.getValue().equals(Set.of("*"))));

        Launched.idle(100);
        assertTrue(Launched.logged("splash release reason=commit-visible + visual state"));
        // Once the splash has been released, nothing cancels the draw.
        assertFalse(content.dispatchOnPreDraw());
        // The bridge's own first load was stopped: one page finished.
        assertEquals(1, ShadowLog.getLogsForTag("MiyingBoot").stream()
                .filter(item -> item.msg.startsWith("onPageFinished")).count());
    }
}
