/*
 * Gives tests one handle on a MainActivity started through the Launcher stub, holding its
 * controller, its activity, its bridge WebView and that WebView's shadow. Its static helpers
 * advance the main looper, read the MiyingBoot log, set the clipboard, and read the
 * miying_promo_channel preferences that the promo code writes from another thread. Other helpers
 * post page messages and find the promo script registered with the WebView.
 */
package com.elroro.video;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import host.Launcher;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

/** MainActivity launched as the launcher starts it, and the ways its tests reach it. */
final class Launched {
    static final String SITE = "https://video.example";
    /** What the page posts on MiyingPlayback while a video plays. */
    static final String PLAYING = "{\"active\":true}";

    /**
     * Drives lifecycle, focus and configuration changes after launch.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ShadowWebView web;

    /**
     * Launcher.launch has already run the activity through setup, so the bridge's WebView exists
     * when it is read here.
     */
    Launched() throws ClassNotFoundException {
        controller = Launcher.launch();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        web = shadowOf(webView);
    }

    /** Posts data on MiyingPlayback as a frame of that origin does. */
    void post(String origin, boolean isMainFrame, String data) {
        SupportLibReflectionUtil.postMessage(webView, "MiyingPlayback", origin, isMainFrame, data);
    }

    int requestedOrientation() {
        return activity.getRequestedOrientation();
    }

    /**
     * Copies the current configuration and changes only its orientation, so that
     * configurationChange sees a rotation and no other difference.
     */
    static Configuration landscape(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return config;
    }

    /**
     * Runs the main-looper tasks that come due within ms, which are posted or delayed. idle(0)
     * runs only the tasks already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The message must be equal, not just contain the text.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MiyingBoot").stream().anyMatch(item -> item.msg.equals(message));
    }

    static void clip(ClipData clip) {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    }

    static SharedPreferences promo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("miying_promo_channel", Context.MODE_PRIVATE);
    }

    /** Waits for the APK read on its own thread and the attempt it leads to. */
    static SharedPreferences promoAttempt() throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s. idle(0) runs what the background read has
        // posted to the main looper, where the attempted flag may be written. The preferences are
        // returned even if the flag never became true.
        for (int i = 0; i < 250 && !promo().getBoolean("attempted", false); i++) {
            Thread.sleep(20);
            idle(0);
        }
        return promo();
    }

    /** The document-start script that sets the page's fromsite, with its origins. */
    Map.Entry<String, Set<String>> promoScript() {
        // Null when no document-start script mentions miying_fromsite, which is how tests check
        // that nothing was installed.
        return SupportLibReflectionUtil.page(webView).scripts.entrySet().stream()
                .filter(script -> script.getKey().contains("miying_fromsite")).findFirst().orElse(null);
    }

    /**
     * A main-frame GET with a user gesture and no headers, as a tapped link would send.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
