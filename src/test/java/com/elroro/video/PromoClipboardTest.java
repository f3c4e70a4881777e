/*
 * With no channel in the APK and a plain-text clip carrying the prefix, the value is stored with
 * source clipboard once the window has focus, and the script is installed with that source.
 */
package com.elroro.video;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoClipboardTest {
    @Test
    public void withoutAChannelTheClipboardIsReadOnceTheWindowHasFocus() throws Exception {
        Launched.clip(ClipData.newPlainText("", "miying-fs:promo-7"));
        Launched app = new Launched();
        app.controller.windowFocusChanged(true);

        SharedPreferences promo = Launched.promoAttempt();
        assertEquals("promo-7", promo.getString("fromsite", null));
        assertEquals("clipboard", promo.getString("source", null));
        assertTrue(app.promoScript().getKey().contains("'promo-7');localStorage.setItem('miying_fromsite_source','clipboard')"));
    }
}
