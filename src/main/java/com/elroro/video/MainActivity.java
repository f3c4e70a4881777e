/*
 * Hosts the app's web content in the Capacitor bridge WebView and adds native behavior around it.
 * It holds the splash screen until the first page has visibly drawn or six seconds pass. It starts
 * the first load only once the WebView has a measured height, so a boot-icon offset can be
 * injected at document start, and it answers a local cookie-flush path itself. Playback state
 * posted by the page, device tilt from an OrientationEventListener and back presses together drive
 * a landscape fullscreen mode with hidden system bars. That mode lives in shared fields that every
 * enter and exit path reads and resets, and on WebViews without web message listeners, or with the
 * legacy bridge, only a static notice is shown.
 */
package com.elroro.video;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {
    /**
     * Path the request interceptor answers locally after flushing the native cookie store; it is
     * matched on the path alone, for any scheme or host.
     */
    private static final String COOKIE_FLUSH_PATH = "/__jm_cookie_flush";
    private static final String PLAYBACK_BRIDGE = "MiyingPlayback";
    private static final String TAG = "MiyingBoot";
    /**
     * Upper bound for the splash: onCreate posts a releaseSplash after this delay even if no page
     * ever draws.
     */
    private static final long SPLASH_MAX_MS = 6000L;
    /**
     * Fallback delay used when postVisualStateCallback throws instead of accepting the callback.
     */
    private static final long SPLASH_NO_CALLBACK_DELAY_MS = 100L;
    /**
     * Pause after the visual-state callback reports the frame drawn, before the splash is
     * released.
     */
    private static final long SPLASH_PAINT_SETTLE_MS = 50L;
    /**
     * Fallback delay after which the first load starts even if the WebView still has no laid-out
     * height.
     */
    private static final long LOAD_WITHOUT_LAYOUT_MS = 500L;

    /**
     * True while the last started page is under /_beta/; onPageStarted flushes cookies when
     * navigation leaves such a page.
     */
    private boolean viewingBetaGate = false;
    /**
     * Set when the first release is scheduled, so later page events do not queue more visual-state
     * callbacks.
     */
    private boolean releaseScheduled = false;
    /**
     * Increasing id handed to postVisualStateCallback; it is only echoed back into the log.
     */
    private long nextVisualStateId = 1L;
    /**
     * Guards startAppLoad so the app URL loads once, whichever trigger fires first: the initial
     * check, the layout listener or the 500 ms timer.
     */
    private boolean appLoadStarted = false;
    /**
     * Polled by the splash keep-on-screen condition; once true it is never reset, so the splash
     * stays dismissed.
     */
    private boolean splashReleased = false;
    /**
     * Requested orientation captured on entering fullscreen; restoreFollowSensor keeps it only
     * when it is a fixed portrait value and otherwise uses SENSOR.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * 全屏状态：播放中横放 → 自动进入横向全屏；竖放 → 退出全屏并恢复原方向。
     * 主动退出全屏（返回键、网页要求退出）后锁定自动全屏，直到竖放或停播才解锁。
     */
    private View customView;
    /**
     * Callback from the active onShowCustomView; exitLandscapeFullscreen invokes it after tearing
     * down native state so the page leaves its own fullscreen.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Black full-size wrapper added to the content view around the custom view; removed again on
     * exit.
     */
    private FrameLayout customViewContainer;
    /**
     * Makes hide and show idempotent, so the pre-R flags in previousSystemBars are captured only
     * on the first hide.
     */
    private boolean systemBarsHidden = false;
    private int previousSystemBars;
    private boolean playbackActive = false;           // 视频在播放
    private boolean nativeFullscreen = false;         // 原生全屏态
    private boolean suppressAutoFullscreen = false;    // 主动退出全屏后锁：禁止自动再进全屏；竖放或停播时解锁
    private boolean sawLandscapeWhileFullscreen = false; // 本次全屏中横放过 → 竖放时退出全屏
    private OrientationEventListener orientationWatcher;
    /**
     * True only when the sensor listener could be enabled; when false, onConfigurationChanged
     * drives auto fullscreen instead and onResume does not re-enable the listener.
     */
    private boolean sensorOrientation = false;


    /**
     * Order matters here: the splash is installed and its six-second cap posted before
     * super.onCreate, and all WebView setup runs after it, because the bridge and its WebView
     * exist only then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PromoChannel.start(this);
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The condition is polled while frames are drawn, so the splash stays up until
        // releaseSplash sets splashReleased.
        splashScreen.setKeepOnScreenCondition(() -> !splashReleased);
        new Handler(Looper.getMainLooper()).postDelayed(() -> releaseSplash("hard cap 6000ms"), SPLASH_MAX_MS);
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(false);
        // Without a bridge WebView none of the setup below runs; the splash still ends at the
        // posted six-second cap.
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only, alongside the global accept flag.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 允许 <video> 程序化播放/连续播放：去掉"必须用户手势"约束，自动连播才能续播。
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Stops any load already started during super.onCreate; the app URL is loaded later by
        // startAppLoad once a height is known.
        webView.stopLoading();

        // Remove the default Capacitor bridge surface.
        webView.removeJavascriptInterface("androidBridge");
        webView.removeJavascriptInterface("CapacitorCookiesAndroidInterface");

        // The custom clients and native bridges are installed only when web message listeners are
        // supported and the Capacitor config does not use the legacy bridge; otherwise a notice
        // page replaces the app.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && !bridge.getConfig().isUsingLegacyBridge()) {
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                // Called for each request the page makes: the flush path gets the local OK
                // response, listed server paths on the site host return null so the network serves
                // them, and everything else goes to Capacitor's default handling.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    String path = uri.getPath();
                    if (COOKIE_FLUSH_PATH.equals(path)) {
                        CookieManager.getInstance().flush();
                        return okResponse();
                    }
                    if ("https".equals(uri.getScheme()) && "video.example".equalsIgnoreCase(uri.getHost()) && path != null
                        && (path.equals("/api") || path.startsWith("/api/")
                        || path.startsWith("/_jm_api/")
                        || path.startsWith("/_jm_media_line/")
                        || path.startsWith("/_beta/")
                        || path.equals("/storage") || path.startsWith("/storage/")
                        || path.equals("/payments") || path.startsWith("/payments/")
                        || path.equals("/donate") || path.startsWith("/donate/")
                        || path.equals("/download") || path.startsWith("/download/")
                        || path.equals("/payment-auto-submit.js")
                        || path.equals("/up") || path.equals("/ready"))) {
                        return null;
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Compared before viewingBetaGate is overwritten, so the flush happens exactly
                    // when moving from a beta page to a non-beta one.
                    boolean enteringBeta = isBetaUrl(url);
                    // Persist cookies when navigating away from the beta gate.
                    if (viewingBetaGate && !enteringBeta) {
                        CookieManager.getInstance().flush();
                    }
                    viewingBetaGate = enteringBeta;
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    Log.i(TAG, "onPageCommitVisible url=" + url);
                    // Pushes the currently measured shift into the committed document; if the
                    // WebView has no height yet this only logs.
                    pushBootIconShift(view, "commit-visible", null);
                    // Commit and finish both call this, but only the first call across all pages
                    // schedules a release.
                    releaseWhenDrawn(view, "commit-visible");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    PromoChannel.onPageFinished(view);
                    Log.i(TAG, "onPageFinished url=" + url);
                    releaseWhenDrawn(view, isBetaUrl(url) ? "beta page finished" : "page finished");
                    if (isBetaUrl(url)) {
                        // The hook installs once per document, guarded by a window flag, and makes
                        // each successful POST trigger a synchronous GET of the flush path.
                        view.evaluateJavascript(BETA_FLUSH_HOOK, null);
                    }
                }
            });
            // Multiple-window support is what routes window.open and target links to
            // onCreateWindow; script-opened windows without a gesture are refused.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // A second custom view while one is showing is refused by hiding it
                    // immediately, leaving current state untouched.
                    if (customView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    customView = view;
                    customViewCallback = callback;
                    // 若已进入全屏，不覆盖 previousOrientation。
                    if (!nativeFullscreen) {
                        previousOrientation = orientationToRestore();
                        sawLandscapeWhileFullscreen = false;
                    }
                    nativeFullscreen = true;
                    // 全屏时固定横向。
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // Shown above the WebView in android.R.id.content; this also works when auto
                    // fullscreen already forced landscape and hid the bars.
                    customViewContainer = new FrameLayout(MainActivity.this);
                    customViewContainer.setBackgroundColor(Color.BLACK);
                    customViewContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ((ViewGroup) findViewById(android.R.id.content)).addView(customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    hideSystemBars();
                    // Tells the page through a DOM event; hideSystemBars does nothing if the bars
                    // are already hidden.
                    notifyNativeFullscreen(true);
                }

                @Override
                public void onHideCustomView() {
                    exitLandscapeFullscreen(true); // 原生退出 → 锁定自动全屏
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    if (!isUserGesture) return false; // ignore popups not caused by a user tap
                    // The popup is a throwaway WebView that only catches the new window's first
                    // URL, hands it to an external ACTION_VIEW activity and is then destroyed.
                    final WebView popup = new WebView(MainActivity.this);
                    // If the popup never navigates, destroy it after 10 seconds. The popup is never
                    // attached to a window, where its own post queue would run, so a main-thread
                    // handler runs these.
                    final Handler popupHandler = new Handler(Looper.getMainLooper());
                    final Runnable expiry = popup::destroy;
                    // Ten-second expiry, cancelled below once the popup's first navigation
                    // arrives.
                    popupHandler.postDelayed(expiry, 10_000);
                    popup.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView navView, WebResourceRequest request) {
                            Uri uri = request.getUrl();
                            // Only http and https URLs are handed out; other schemes are dropped,
                            // and a missing handler activity is ignored.
                            if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
                                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                                catch (ActivityNotFoundException ignored) {}
                            }
                            // Destroys the popup on a later main-loop turn rather than inside its
                            // own callback.
                            popupHandler.removeCallbacks(expiry);
                            popupHandler.post(navView::destroy);
                            // Returning true stops the popup from loading the URL itself.
                            return true;
                        }
                    });
                    // WebView fills this transport with the popup. The message must be sent for
                    // the popup to receive the new window's first navigation.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(popup);
                    resultMsg.sendToTarget();
                    // True tells WebView a window was supplied through the transport.
                    return true;
                }
            });

            // These run before the first page load, which installBootIconAlignment triggers last,
            // so the MiyingPlayback listener and the handlers exist before the first document
            // loads.
            installPlaybackBridge(webView);
            installOrientationWatcher();
            installFullscreenBackHandler();
            installBootIconAlignment(webView);
        } else {
            // Static notice shown instead of the app when the checks above fail; no clients or
            // bridges are installed.
            webView.loadData("<meta charset='utf-8'><p>請更新 Android System WebView 後重新開啟 APP。</p>", "text/html", "UTF-8");
        }
    }

    /**
     * Synthetic 200 text/plain reply with a fixed two-byte body, so the hook's synchronous request
     * completes without reaching the network.
     */
    private static WebResourceResponse okResponse() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            200,
            "OK",
            Collections.emptyMap(),
            new ByteArrayInputStream(new byte[] { 111, 107 })
        );
    }

    /**
     * Wraps fetch and XMLHttpRequest so any POST ending with status 200 to 399 runs flush(); the
     * flush is itself a GET, and the XHR wrapper also skips POSTs whose URL names the flush path,
     * so flushing cannot trigger more flushes.
     */
    private static final String BETA_FLUSH_HOOK =
        "(function(){\n" +
        "  if (window.__jmBetaCookieFlush) return;\n" +
        "  window.__jmBetaCookieFlush = true;\n" +
        "  function flush(){\n" +
        "    try {\n" +
        "      var xhr = new XMLHttpRequest();\n" +
        "      xhr.open('GET', '" + COOKIE_FLUSH_PATH + "', false);\n" +
        "      xhr.send();\n" +
        "    } catch (e) {}\n" +
        "  }\n" +
        "  if (window.fetch) {\n" +
        "    var orig = window.fetch;\n" +
        "    window.fetch = function(input, init){\n" +
        "      var method = ((init && init.method) || (input && input.method) || 'GET').toUpperCase();\n" +
        "      return orig.apply(this, arguments).then(function(res){\n" +
        "        if (method === 'POST' && res && res.status >= 200 && res.status < 400) flush();\n" +
        "        return res;\n" +
        "      });\n" +
        "    };\n" +
        "  }\n" +
        "  var open = XMLHttpRequest.prototype.open;\n" +
        "  var send = XMLHttpRequest.prototype.send;\n" +
        "  XMLHttpRequest.prototype.open = function(method, url){\n" +
        "    this.__jmMethod = method;\n" +
        "    this.__jmUrl = url;\n" +
        "    return open.apply(this, arguments);\n" +
        "  };\n" +
        "  XMLHttpRequest.prototype.send = function(){\n" +
        "    var xhr = this;\n" +
        "    if (String(xhr.__jmMethod || '').toUpperCase() === 'POST' && String(xhr.__jmUrl || '').indexOf('__jm_cookie_flush') === -1) {\n" +
        "      xhr.addEventListener('load', function(){\n" +
        "        if (xhr.status >= 200 && xhr.status < 400) flush();\n" +
        "      });\n" +
        "    }\n" +
        "    return send.apply(this, arguments);\n" +
        "  };\n" +
        "})();\n";

    /**
     * Returns how far, in CSS pixels, the WebView's vertical center sits above the window's
     * center; e.g. decor 2400 px, WebView top 0, height 2200, density 2.5 gives (1200 - 1100) /
     * 2.5 = 40.
     */
    private float bootIconShiftCssPx(WebView webView) {
        View decor = getWindow().getDecorView();
        float density = getResources().getDisplayMetrics().density;
        // NaN means not measurable yet; both callers skip injection when they get it.
        if (density <= 0f || decor.getHeight() <= 0 || webView.getHeight() <= 0) return Float.NaN;
        int[] location = new int[2];
        webView.getLocationInWindow(location);
        float logoCenterPx = location[1] + webView.getHeight() / 2f;
        return ((decor.getHeight() / 2f) - logoCenterPx) / density;
    }

    private static String bootIconShiftScript(float shiftPx) {
        // Locale.US keeps a dot as decimal separator, so 40 becomes "40.00px" on any device
        // locale.
        String px = String.format(java.util.Locale.US, "%.2fpx", shiftPx);
        // 把测得的 shift 写入 --boot-icon-shift，并缓存到 window.__jmBootShift。
        return "(function(){try{window.__jmBootShift='" + px + "';"
            + "var e=document.documentElement;"
            + "if(e)e.style.setProperty('--boot-icon-shift','" + px + "');}catch(x){}})();";
    }

    /**
     * The callback receives null when nothing was measurable, otherwise evaluateJavascript's
     * result.
     */
    private void pushBootIconShift(WebView webView, String reason, android.webkit.ValueCallback<String> callback) {
        float shiftCssPx = bootIconShiftCssPx(webView);
        if (Float.isNaN(shiftCssPx)) {
            Log.i(TAG, "shift[" + reason + "] not measurable yet");
            if (callback != null) callback.onReceiveValue(null);
            return;
        }
        Log.i(TAG, String.format(java.util.Locale.US, "shift[%s]=%.2fpx via evaluateJavascript", reason, shiftCssPx));
        webView.evaluateJavascript(bootIconShiftScript(shiftCssPx), callback);
    }

    /**
     * Releases the splash once the WebView has drawn its current content: the visual-state
     * callback reports the draw, then a 50 ms pause follows; if posting throws, a plain 100 ms
     * timer is used instead.
     */
    private void releaseWhenDrawn(WebView webView, String reason) {
        if (splashReleased || releaseScheduled) return;
        // Set before posting, so a throw still counts as scheduled and the timer fallback is the
        // only release queued.
        releaseScheduled = true;
        try {
            webView.postVisualStateCallback(nextVisualStateId++, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long visualStateId) {
                    Log.i(TAG, "visual state drawn id=" + visualStateId + " after " + reason);
                    releaseAfterSettle(reason + " + visual state", SPLASH_PAINT_SETTLE_MS);
                }
            });
        } catch (RuntimeException e) {
            releaseAfterSettle(reason + " + 100ms delay", SPLASH_NO_CALLBACK_DELAY_MS);
        }
    }

    /**
     * Always posts to the main looper, whichever thread the visual-state callback arrives on.
     */
    private void releaseAfterSettle(String reason, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> releaseSplash(reason), delayMs);
    }

    /**
     * Registers the shift script for every origin at document start when it is measurable and
     * supported, then loads the bridge URL; a registration failure is ignored, and later layout
     * and commit pushes still supply the shift.
     */
    private void startAppLoad(WebView webView) {
        if (appLoadStarted) return;
        // Set first, so any later trigger (timer or layout) returns without loading the URL a
        // second time.
        appLoadStarted = true;
        float shiftCssPx = bootIconShiftCssPx(webView);
        if (!Float.isNaN(shiftCssPx) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(webView, bootIconShiftScript(shiftCssPx), Collections.singleton("*"));
                Log.i(TAG, String.format(java.util.Locale.US, "shift[document-start]=%.2fpx", shiftCssPx));
            } catch (RuntimeException ignored) {
            }
        }
        Log.i(TAG, "loadUrl docStartSupported="
            + WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            + " shift=" + shiftCssPx);
        PromoChannel.beforePageLoad(webView);
        webView.loadUrl(bridge.getAppUrl());
    }

    /**
     * Starts the first load immediately if the WebView is laid out with a height, else on the
     * first layout with height, else after 500 ms, possibly with no shift. After that, each layout
     * change before the splash release re-pushes the shift.
     */
    private void installBootIconAlignment(WebView webView) {
        bootLayoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!appLoadStarted) {
                if (webView.getHeight() > 0) startAppLoad(webView);
            } else if (!splashReleased) {
                pushBootIconShift(webView, "layout", null);
            }
        };
        webView.addOnLayoutChangeListener(bootLayoutListener);
        if (webView.isLaidOut() && webView.getHeight() > 0) {
            startAppLoad(webView);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> startAppLoad(webView), LOAD_WITHOUT_LAYOUT_MS);
        }
    }

    /**
     * Kept so releaseSplash can detach it; stays null when the WebView setup branch is skipped.
     */
    private View.OnLayoutChangeListener bootLayoutListener;

    /**
     * May run several times (page events, the six-second cap); only the first call logs, and each
     * removes the layout listener.
     */
    private void releaseSplash(String reason) {
        if (!splashReleased) Log.i(TAG, "splash release reason=" + reason);
        splashReleased = true;
        if (bridge != null && bridge.getWebView() != null && bootLayoutListener != null) {
            bridge.getWebView().removeOnLayoutChangeListener(bootLayoutListener);
        }
    }

    /**
     * For example ".../_beta/join" is true, while ".../_beta" without the trailing slash, or a
     * null URL or path, is false.
     */
    private static boolean isBetaUrl(String url) {
        if (url == null) return false;
        String path = Uri.parse(url).getPath();
        return path != null && path.startsWith("/_beta/");
    }

    /**
     * Exposes MiyingPlayback only to documents from the listed origin; messages from subframes or
     * without string data are dropped, and handling moves to the UI thread before touching
     * fullscreen state.
     */
    private void installPlaybackBridge(WebView webView) {
        Set<String> origins = new HashSet<>();
        origins.add("https://video.example");
        WebViewCompat.addWebMessageListener(webView, PLAYBACK_BRIDGE, origins,
            (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                if (!isMainFrame || message == null || message.getData() == null) return;
                String data = message.getData();
                runOnUiThread(() -> onPlaybackMessage(data));
            });
    }

    /**
     * Matches raw substrings instead of parsing JSON, and an exit request takes priority; e.g.
     * {"active":true} sets playbackActive and enters fullscreen if the screen is already
     * landscape.
     */
    private void onPlaybackMessage(String data) {
        if (data.contains("\"exit\":true")) {
            exitLandscapeFullscreen(true); // 网页主动要求退出全屏 → 锁
            return;
        }
        boolean active = data.contains("\"active\":true");
        playbackActive = active;
        if (!active) {
            // 停播：退出全屏并解锁，下次播放即可自动全屏。
            if (nativeFullscreen || customView != null) exitLandscapeFullscreen(false);
            suppressAutoFullscreen = false;
            return;
        }
        // 进入播放：当前已是横屏时自动全屏。若已锁则 enterLandscapeFullscreen 内部忽略。
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterLandscapeFullscreen();
        }
    }


    /**
     * If the device cannot detect orientation the listener is never enabled and sensorOrientation
     * stays false.
     */
    private void installOrientationWatcher() {
        orientationWatcher = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                onPhysicalOrientation(degrees);
            }
        };
        if (orientationWatcher.canDetectOrientation()) {
            sensorOrientation = true;
            orientationWatcher.enable();
        }
    }

    /**
     * In fullscreen, back exits with the lock; otherwise this callback disables itself,
     * re-dispatches so the next handler or default behavior runs, and re-enables, avoiding a call
     * back into itself.
     */
    private void installFullscreenBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (customView != null || nativeFullscreen) {
                    exitLandscapeFullscreen(true); // 全屏时返回键退出全屏 → 锁
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enabled only when detection was possible at install time; onPause disables it.
        if (orientationWatcher != null && sensorOrientation) orientationWatcher.enable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        PromoChannel.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onPause() {
        if (orientationWatcher != null) orientationWatcher.disable();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 传感器不可用时，用配置变化判横放进全屏。
        if (!sensorOrientation && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only entry is handled here; without a sensor, leaving fullscreen relies on back, the
            // page's exit message or playback stopping.
            enterLandscapeFullscreen();
        }
    }

    @Override
    public void onBackPressed() {
        // Same branching as the dispatcher callback registered in installFullscreenBackHandler.
        if (customView != null || nativeFullscreen) {
            exitLandscapeFullscreen(true); // 全屏时返回键退出全屏 → 锁
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Degrees run 0 to 359. Angles in neither band, e.g. 40 or 140, change nothing, so state flips
     * only when the device is clearly landscape or clearly portrait.
     */
    private void onPhysicalOrientation(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        if (isLandscapeAngle(degrees)) {
            if (nativeFullscreen || customView != null) sawLandscapeWhileFullscreen = true; // 标记：本次全屏中出现过横放
            enterLandscapeFullscreen();
        } else if (isPortraitAngle(degrees)) {
            // 竖放：仅当本次全屏真的横过(sawLandscape)才退出全屏；竖放总是解锁。
            if ((nativeFullscreen || customView != null) && sawLandscapeWhileFullscreen) {
                exitLandscapeFullscreen(false); // 竖放自动切回 → 不锁
            }
            suppressAutoFullscreen = false;
        }
    }

    /** 取该恢复成的方向：当前为固定竖放则返回自身，否则 SENSOR(跟随手机)。 */
    private int orientationToRestore() {
        int current = getRequestedOrientation();
        // E.g. requested PORTRAIT is kept as is, while LANDSCAPE (already forced) or UNSPECIFIED
        // maps to SENSOR.
        if (current == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || current == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || current == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || current == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            return current;
        }
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    private void enterLandscapeFullscreen() {
        // Enters only while playing, not locked, and not already fullscreen by either path.
        if (!playbackActive || suppressAutoFullscreen || customView != null || nativeFullscreen) return;
        nativeFullscreen = true;
        // Set here too, so the next portrait reading exits even when entry came from a playback
        // message or configuration change rather than a tilt.
        sawLandscapeWhileFullscreen = true;
        previousOrientation = orientationToRestore();
        // 全屏时固定横向。
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        hideSystemBars();
        notifyNativeFullscreen(true);
        Log.i(TAG, "landscape fullscreen");
    }

    /** 退出全屏并恢复方向。lockAutoFullscreen=true：锁定自动全屏（直到竖放或停播解锁）；
     *  false：不锁。 */
    private void exitLandscapeFullscreen(boolean lockAutoFullscreen) {
        if (!nativeFullscreen && customView == null) return;
        // Overwrites any earlier lock: true after user or page exits, false after a tilt or a
        // stop.
        suppressAutoFullscreen = lockAutoFullscreen;
        // Saved before the fields are cleared and invoked last; if it re-enters here, the early
        // return ends the call because fullscreen state is already reset.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        if (customViewContainer != null) {
            ((ViewGroup) findViewById(android.R.id.content)).removeView(customViewContainer);
        }
        customViewContainer = null;
        customView = null;
        customViewCallback = null;
        nativeFullscreen = false;
        sawLandscapeWhileFullscreen = false;
        restoreFollowSensor();
        showSystemBars();
        notifyNativeFullscreen(false);
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        Log.i(TAG, "exit fullscreen, follow sensor");
    }

    /** 恢复到进入全屏前的固定竖向方向，否则跟随传感器(SENSOR)。
     *  再 post 两次设置，确保最终生效。 */
    private void restoreFollowSensor() {
        // E.g. previousOrientation PORTRAIT restores PORTRAIT, while SENSOR or LANDSCAPE restores
        // SENSOR. Each repeat runs on a later decor loop turn and is skipped if fullscreen was
        // entered again meanwhile, so it cannot override a new landscape lock.
        int restore = previousOrientation;
        if (restore != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && restore != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                && restore != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                && restore != ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            restore = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        final int pref = restore;
        setRequestedOrientation(pref);
        View decor = getWindow().getDecorView();
        decor.post(() -> {
            if (customView == null && !nativeFullscreen) {
                setRequestedOrientation(pref);
                decor.post(() -> {
                    if (customView == null && !nativeFullscreen) setRequestedOrientation(pref);
                });
            }
        });
    }

    private void hideSystemBars() {
        if (systemBarsHidden) return;
        systemBarsHidden = true;
        // On R and later the insets controller hides both bars and lets a swipe show them
        // transiently; older versions use immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decor = getWindow().getDecorView();
            // Saved before overwriting so showSystemBars can put the exact earlier flags back.
            previousSystemBars = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void showSystemBars() {
        if (!systemBarsHidden) return;
        systemBarsHidden = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(previousSystemBars);
        }
    }

    /**
     * Dispatches a window CustomEvent "miying-native-fullscreen" with detail.active; errors inside
     * the page are swallowed.
     */
    private void notifyNativeFullscreen(boolean active) {
        if (bridge == null || bridge.getWebView() == null) return;
        bridge.getWebView().evaluateJavascript(
            "(function(){try{window.dispatchEvent(new CustomEvent('miying-native-fullscreen',{detail:{active:"
                + (active ? "true" : "false") + "}}));}catch(e){}})();", null);
    }

    /** 横放角度：左右横放附近的区间。 */
    private static boolean isLandscapeAngle(int d) {
        // Bands of 25 degrees either side of 90 and 270, inclusive; e.g. 80 is landscape, 130 is
        // not.
        return (d >= 65 && d <= 115) || (d >= 245 && d <= 295);
    }

    /** 竖放角度：接近正竖放(含倒放)的区间。 */
    private static boolean isPortraitAngle(int d) {
        // 20 degrees either side of 0 and 180, inclusive; e.g. 350 or 170 counts as portrait.
        return d <= 20 || d >= 340 || (d >= 160 && d <= 200);
    }

}
