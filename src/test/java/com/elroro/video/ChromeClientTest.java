/*
 * Drives MainActivity's WebChromeClient directly. Popups are opened through onCreateWindow with a
 * WebViewTransport message, and the client the popup gets then decides where its first navigation
 * goes. Custom-view calls check the fullscreen container, the orientation, the event sent to the
 * page and the status bars. Both tests share one launched activity per test from launch().
 */
package com.elroro.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    private Launched app;
    private WebChromeClient chrome;

    @Before
    public void launch() throws Exception {
        app = new Launched();
        chrome = app.web.getWebChromeClient();
    }

    /**
     * Gives the popup WebView that the client put into the transport. The assertion needs a user
     * gesture, which is the fourth argument here.
     */
    private WebView openPopup() {
        Message message = new Handler(Looper.getMainLooper()).obtainMessage();
        message.obj = app.webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(app.webView, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    private boolean navigate(WebView popup, String url) {
        return shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Launched.request(url));
    }

    @Test
    public void gesturePopupsHandTheirFirstWebLinkToAnAppAndAreDestroyed() {
        // Without a user gesture no window is created, so no popup exists.
        assertFalse(chrome.onCreateWindow(app.webView, false, false, Message.obtain()));

        WebView popup = openPopup();
        // The first http(s) link is taken from the popup and started as an ACTION_VIEW intent for
        // another app.
        assertTrue(navigate(popup, "https://pay.example/checkout"));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://pay.example/checkout", view.getDataString());
        // The destroy is posted to the main looper, so it shows only after the queued work runs.
        Launched.idle(0);
        assertTrue(shadowOf(popup).wasDestroyCalled());

        WebView other = openPopup();
        assertTrue(navigate(other, "intent://pay"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        WebView unused = openPopup();
        // A popup that never navigates is destroyed after a timeout: it is still alive at 9 s and
        // destroyed by 10 s in total.
        Launched.idle(9_000);
        assertFalse(shadowOf(unused).wasDestroyCalled());
        Launched.idle(1_000);
        assertTrue(shadowOf(unused).wasDestroyCalled());
    }

    @Test
    public void customViewIsABlackLandscapeFullscreenUntilHidden() {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        View video = new View(app.activity);
        // One flag per custom-view callback, so each callback can be checked on its own.
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);

        ViewGroup container = (ViewGroup) video.getParent();
        assertSame(content, container.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation());
        assertTrue(app.web.getLastEvaluatedJavascript().contains("'miying-native-fullscreen',{detail:{active:true}}"));
        assertFalse(statusBarsVisible());

        // A second custom view, sent while one is showing, has its callback run at once. The first
        // view stays and its callback is not called.
        chrome.onShowCustomView(new View(app.activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(container.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
        assertTrue(app.web.getLastEvaluatedJavascript().contains("{detail:{active:false}}"));
        assertTrue(statusBarsVisible());
        // Auto-fullscreen is locked: playing in landscape doesn't enter it.
        app.post(Launched.SITE, true, Launched.PLAYING);
        app.controller.configurationChange(Launched.landscape(app.activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.requestedOrientation());
    }

    /**
     * Lets 100 ms of the main looper pass before reading the insets, so that the work the client
     * posted for show or hide has run.
     */
    private boolean statusBarsVisible() {
        Launched.idle(100);
        return app.activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
    }
}
