/*
 * Works out a one-time referral value on first run and hands it to the page in a WebView. It first
 * reads the value from the installed package file on a worker thread; if none is found, it reads
 * plain-text clipboard content once the window has focus. The result is stored, and a script is
 * built that runs in the current page and is registered to run at document start. Once the attempt
 * is stored, later starts only rebuild the script from preferences and never read the package or
 * clipboard again.
 */
package com.elroro.video;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.util.Collections;

/** First-install promo channel attribution, read from the APK or the clipboard. */
public final class PromoChannel {
  private static final String PREFS = "miying_promo_channel";
  private static final String KEY_ATTEMPTED = "attempted";
  private static final String KEY_FROMSITE = "fromsite";
  private static final String KEY_SOURCE = "source";

  /**
   * Weak references keep the static fields from holding an activity or WebView alive; a cleared
   * reference just skips delivery.
   */
  private static WeakReference<WebView> webViewRef = new WeakReference<>(null);
  private static WeakReference<Context> focusRef = new WeakReference<>(null);
  /**
   * The worker thread touches none of these flags and posts its result back through the main
   * looper.
   */
  private static boolean readStarted, apkDone, attempted, windowFocused;
  private static boolean documentStartInstalled;
  private static String script;

  private PromoChannel() {}

  public static void start(Context context) {
    final Context app = context.getApplicationContext();
    final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Setting apkDone and attempted stops focus callbacks from reading the clipboard; script stays
    // null if nothing valid was stored.
    if (prefs.getBoolean(KEY_ATTEMPTED, false)) {
      attempted = true;
      apkDone = true;
      script = scriptFor(prefs.getString(KEY_FROMSITE, null), prefs.getString(KEY_SOURCE, null));
      return;
    }
    // Keeps a second reader thread from starting in the same process.
    if (readStarted) return;
    readStarted = true;
    new Thread(() -> {
      String apkFromsite = null;
      try {
        final String apkPath = app.getApplicationInfo() == null ? null : app.getApplicationInfo().sourceDir;
        if (apkPath != null) apkFromsite = ApkChannel.readFromsite(apkPath);
      } catch (Throwable ignored) {}
      final String cachedFromsite = apkFromsite;
      new Handler(Looper.getMainLooper()).post(() -> onApkRead(app, cachedFromsite));
    }, "miying-channel").start();
  }

  public static void onWindowFocusChanged(Context context, boolean hasFocus) {
    windowFocused = hasFocus;
    if (hasFocus) focusRef = new WeakReference<>(context);
    // attempted is already true when the package read found a value, so this reads the clipboard
    // only after that read found nothing.
    if (hasFocus && apkDone && !attempted) readClipboard(context);
  }

  public static void beforePageLoad(WebView view) {
    webViewRef = new WeakReference<>(view);
    installDocumentStart(view);
  }

  public static void onPageFinished(WebView view) {
    webViewRef = new WeakReference<>(view);
    if (script != null) view.evaluateJavascript(script, null);
  }

  private static void onApkRead(Context app, String apkFromsite) {
    apkDone = true;
    if (apkFromsite != null) {
      publish(app, apkFromsite, "apk");
      return;
    }
    // Covers focus that arrived before the package read finished, when the focus callback skipped
    // the clipboard because apkDone was still false.
    final Context focused = focusRef.get();
    if (windowFocused && focused != null) readClipboard(focused);
  }

  private static void readClipboard(Context context) {
    if (attempted) return;
    String fromsite = null;
    try {
      fromsite = clipboardFromsite(context);
    } catch (Throwable ignored) {}
    // Publishes even when nothing was found, so the stored attempt flag stops future clipboard
    // reads.
    publish(context.getApplicationContext(),
        fromsite, fromsite != null ? "clipboard" : null);
  }

  private static void publish(Context app, String fromsite, String source) {
    attempted = true;
    final SharedPreferences.Editor editor =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ATTEMPTED, true);
    // Without both values, only the attempt is recorded.
    if (fromsite != null && source != null) {
      editor.putString(KEY_FROMSITE, fromsite)
          .putString(KEY_SOURCE, source);
    }
    editor.apply();
    script = scriptFor(fromsite, source);
    final WebView view = webViewRef.get();
    if (view != null && script != null) {
      // Registration happens at most once per process and serves later navigations, while
      // evaluateJavascript covers the page already loaded.
      installDocumentStart(view);
      view.evaluateJavascript(script, null);
    }
  }

  private static void installDocumentStart(WebView view) {
    // With no script yet, beforePageLoad does nothing here, and publish registers it later.
    if (documentStartInstalled || script == null
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      WebViewCompat.addDocumentStartJavaScript(view, script,
          Collections.singleton("https://video.example"));
      documentStartInstalled = true;
    } catch (RuntimeException ignored) {}
  }

  static String scriptFor(String fromsite, String source) {
    // Unknown source labels yield no script, even for values read back from preferences.
    if (!ApkChannel.isValidFromsite(fromsite)) return null;
    if (!"apk".equals(source) && !"clipboard".equals(source)) return null;
    // The script leaves an existing localStorage value untouched, so the first value written in
    // the page is kept.
    return "(function(){try{var k='miying_fromsite';if(localStorage.getItem(k))return;"
        + "localStorage.setItem(k,'" + fromsite + "');"
        + "localStorage.setItem('miying_fromsite_source','" + source + "');"
        + "window.dispatchEvent(new Event('miying-fromsite'));}catch(e){}})();";
  }

  private static String clipboardFromsite(Context context) {
    final ClipboardManager clipboard =
        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard == null) return null;
    final ClipDescription desc = clipboard.getPrimaryClipDescription();
    // Only plain-text clips are read, and only their first item.
    if (desc == null || !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) return null;
    final ClipData clip = clipboard.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) return null;
    return ApkChannel.fromsiteFromClipboard(clip.getItemAt(0).getText());
  }
}
