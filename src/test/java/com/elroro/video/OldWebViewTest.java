/*
 * Removes WEB_MESSAGE_LISTENER from the stub's feature set before launch, so the app sees a
 * WebView without web message listeners. The app then shows a page asking for an Android System
 * WebView update, keeps the bridge's own clients, registers no playback listener and never loads
 * the site.
 */
package com.elroro.video;

import static org.junit.Assert.*;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import org.chromium.support_lib_boundary.util.Features;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OldWebViewTest {
    @Test
    public void withoutWebMessageListenersThePageAsksForAWebViewUpdateAndNothingIsInstalled() throws Exception {
        // Before androidx.webkit first asks, as a JVM holds its answer.
        SupportLibReflectionUtil.FEATURES.remove(Features.WEB_MESSAGE_LISTENER);
        Launched app = new Launched();
        // The update request is loaded as data, not from a URL.
        assertTrue(app.web.getLastLoadData().data.contains("Android System WebView"));
        assertEquals(BridgeWebViewClient.class, app.web.getWebViewClient().getClass());
        assertEquals(BridgeWebChromeClient.class, app.web.getWebChromeClient().getClass());
        assertNull(SupportLibReflectionUtil.page(app.webView).listenerOrigins.get("MiyingPlayback"));
        // Even after a second no site load has been logged.
        Launched.idle(1000);
        assertFalse(Launched.logged("loadUrl docStartSupported=true shift=0.0"));
    }
}
