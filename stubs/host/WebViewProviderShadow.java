/*
 * Shadows WebView for Robolectric with View's own measure and layout, canned page-load callbacks
 * and a fixed provider package.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the Android System WebView provider behind WebView, which Robolectric's WebView
 * lacks: the class loader of its support-library glue, an installed WebView package, measure and
 * layout as the provider does them, a page load's client callbacks until stopLoading, and a
 * visual-state callback once that state is drawn.
 */
@Implements(WebView.class)
public class WebViewProviderShadow extends ShadowWebView {
    @RealObject private WebView webView;
    private final Handler loads = new Handler(Looper.getMainLooper());

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(ViewReflector.class, webView).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Fires all three client callbacks on the main looper without fetching anything, unlike
        // WebView, which calls them as a real load progresses.
        loads.post(() -> {
            WebViewClient client = getWebViewClient();
            client.onPageStarted(webView, url, null);
            client.onPageCommitVisible(webView, url);
            client.onPageFinished(webView, url);
        });
    }

    @Implementation
    protected void stopLoading() {
        loads.removeCallbacksAndMessages(null);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        webView.postOnAnimation(() -> callback.onComplete(requestId));
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
