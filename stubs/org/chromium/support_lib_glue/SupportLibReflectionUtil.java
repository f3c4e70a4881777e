/*
 * Imitates WebView's support-library glue: a reflection factory keeps each WebView's message
 * listeners and document-start scripts in a weak map, and postMessage delivers to a stored
 * listener.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Android System WebView provider's support-library glue, which androidx.webkit
 * loads by this name from the WebView's class loader. It reports its features, keeps each WebView's
 * web message listeners and document-start scripts with their allowed origins, and delivers a
 * message to a listener as a page of a given origin and frame posts it.
 */
public final class SupportLibReflectionUtil {
    /** The features this WebView reports; androidx.webkit asks once a process. */
    public static final Set<String> FEATURES =
            new HashSet<>(Arrays.asList(Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT));

    private static final Map<WebView, Page> PAGES = new WeakHashMap<>();

    /** One WebView's listeners (by JS object name) and document-start scripts, each with its origin rules. */
    public static final class Page {
        public final Map<String, Set<String>> listenerOrigins = new LinkedHashMap<>();
        public final Map<String, Set<String>> scripts = new LinkedHashMap<>();
        private final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
    }

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> FEATURES.toArray(new String[0]);
            case "createWebView" -> provider(page((WebView) args[0]));
            // Every other factory method returns null in this stub, where the real glue implements
            // them.
            default -> null;
        };
    }

    public static Page page(WebView view) {
        return PAGES.computeIfAbsent(view, v -> new Page());
    }

    private static InvocationHandler provider(Page page) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener" -> {
                    page.listenerOrigins.put((String) args[0], new HashSet<>(Arrays.asList((String[]) args[1])));
                    page.listeners.put((String) args[0], (InvocationHandler) args[2]);
                }
                case "removeWebMessageListener" -> {
                    page.listenerOrigins.remove(args[0]);
                    page.listeners.remove(args[0]);
                }
                case "addDocumentStartJavaScript" -> {
                    String script = (String) args[0];
                    page.scripts.put(script, new HashSet<>(Arrays.asList((String[]) args[1])));
                    return (InvocationHandler) (p, m, a) -> page.scripts.remove(script);
                }
                default -> {}
            }
            return null;
        };
    }

    /**
     * Posts data to the listener named jsObjectName as a frame of the given origin does; as in
     * WebView, a listener whose origin rules don't match that origin doesn't hear it.
     */
    public static void postMessage(WebView view, String jsObjectName, String origin, boolean isMainFrame, String data) {
        Page page = page(view);
        Set<String> rules = page.listenerOrigins.get(jsObjectName);
        // Origin rules here match only a literal "*" or the exact origin string, unlike WebView,
        // which also accepts scheme-host patterns with subdomain wildcards.
        if (rules == null || !(rules.contains("*") || rules.contains(origin))) return;
        InvocationHandler message = (p, m, a) -> switch (m.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> null;
        };
        InvocationHandler replyProxy = (p, m, a) ->
                "getOrCreatePeer".equals(m.getName()) ? ((Callable<?>) a[0]).call() : null;
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageListenerBoundaryInterface.class, page.listeners.get(jsObjectName))
                .onPostMessage(view, message, Uri.parse(origin), isMainFrame, replyProxy);
    }
}
