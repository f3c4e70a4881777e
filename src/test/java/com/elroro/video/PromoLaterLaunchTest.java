/*
 * When the preferences already hold an attempt, a new launch reads neither the APK channel nor the
 * clipboard, which are set up before each test to give different values. Only a stored fromsite
 * becomes the page script.
 */
package com.elroro.video;

import static org.junit.Assert.*;

import android.content.ClipData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromoLaterLaunchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** What a later launch could read again, were it to. */
    @Before
    public void channelsToIgnore() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = ChannelApk.write(folder.newFile(),
                ChannelApk.apk("", ApkChannel.CHANNEL_ID, ChannelApk.json("apk-9"), 0));
        Launched.clip(ClipData.newPlainText("", "miying-fs:clip-3"));
    }

    /**
     * Waits 200 ms so that a background read, if one were started, could finish. The looper is
     * then idled so that anything it posted would run.
     */
    private Launched launchLater() throws Exception {
        Launched app = new Launched();
        app.controller.windowFocusChanged(true);
        Thread.sleep(200);
        Launched.idle(100);
        return app;
    }

    @Test
    public void storedValuesAreGivenWithoutReadingAgain() throws Exception {
        // commit writes at once, so the values exist before the activity starts.
        Launched.promo().edit().putBoolean("attempted", true)
                .putString("fromsite", "promo-7").putString("source", "clipboard").commit();
        Launched app = launchLater();
        assertEquals("promo-7", Launched.promo().getString("fromsite", null));
        assertTrue(app.promoScript().getKey().contains("'promo-7');localStorage.setItem('miying_fromsite_source','clipboard')"));
        app.webView.loadUrl(Launched.SITE);
        Launched.idle(0);
        // The stored script runs again on a later load.
        assertEquals(app.promoScript().getKey(), app.web.getLastEvaluatedJavascript());
    }

    @Test
    public void aStoredAttemptAloneGivesNoScript() throws Exception {
        // An attempt with no fromsite means nothing is installed and nothing is read again.
        Launched.promo().edit().putBoolean("attempted", true).commit();
        Launched app = launchLater();
        assertNull(Launched.promo().getString("fromsite", null));
        assertNull(app.promoScript());
    }
}
