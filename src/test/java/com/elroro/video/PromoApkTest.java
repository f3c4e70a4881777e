/*
 * When the installed APK carries a valid channel block, the first launch stores that fromsite with
 * source apk and ignores a matching clipboard. It also registers, for the site origin only, a
 * document-start script that writes both values to localStorage and fires a miying-fromsite event.
 */
package com.elroro.video;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PromoApkTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aChannelApkAttributesTheFirstLaunchAndTheClipboardIsNotRead() throws Exception {
        // The app reads its channel from the file that sourceDir names.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = ChannelApk.write(folder.newFile(),
                ChannelApk.apk("", ApkChannel.CHANNEL_ID, ChannelApk.json("promo-7"), 0));
        // A valid clip is set as well, to show that the APK value wins.
        Launched.clip(ClipData.newPlainText("", "miying-fs:clip-3"));
        Launched app = new Launched();
        // Focus is given as well, since the clipboard is read only once the window has focus.
        app.controller.windowFocusChanged(true);

        SharedPreferences promo = Launched.promoAttempt();
        assertEquals("promo-7", promo.getString("fromsite", null));
        assertEquals("apk", promo.getString("source", null));
        String script = app.promoScript().getKey();
        assertEquals(Set.of(Launched.SITE), app.promoScript().getValue());
        assertTrue(script.contains("localStorage.setItem(k,'promo-7');localStorage.setItem('miying_fromsite_source','apk');"));
        assertTrue(script.contains("new Event('miying-fromsite')"));

        Launched.idle(100);
        // A later load of the site ends with the same script as the last one evaluated.
        app.webView.loadUrl(Launched.SITE);
        Launched.idle(0);
        assertEquals(script, app.web.getLastEvaluatedJavascript());
    }
}
