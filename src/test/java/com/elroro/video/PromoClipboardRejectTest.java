/*
 * An HTML clip is refused even when its text has a valid prefix: the attempt is recorded, but
 * neither a fromsite nor a script is stored.
 */
package com.elroro.video;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoClipboardRejectTest {
    @Test
    public void aClipThatIsNotPlainTextStoresOnlyTheAttempt() throws Exception {
        Launched.clip(ClipData.newHtmlText("", "miying-fs:promo-7", "<b>miying-fs:promo-7</b>"));
        Launched app = new Launched();
        app.controller.windowFocusChanged(true);

        SharedPreferences promo = Launched.promoAttempt();
        assertTrue(promo.getBoolean("attempted", false));
        assertNull(promo.getString("fromsite", null));
        assertNull(app.promoScript());
    }
}
