package com.elroro.video;

import static com.elroro.video.ApkChannel.CHANNEL_ID;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;

public class ApkChannelTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private String read(byte[] apk) throws IOException {
        return ApkChannel.readFromsite(ChannelApk.write(folder.newFile(), apk));
    }

    @Test
    public void readFromsiteTakesOnlyAWellFormedChannelBlock() throws IOException {
        byte[] json = ChannelApk.json("promo-7");
        assertEquals("promo-7", read(ChannelApk.apk("", CHANNEL_ID, json, 0)));
        // The signature inside a comment is passed over for the real record.
        assertEquals("promo-7", read(ChannelApk.apk("PK\u0005\u0006 looks like a record but is not", CHANNEL_ID, json, 0)));

        assertNull(ApkChannel.readFromsite(""));
        assertNull(read(ChannelApk.zip("")));
        assertNull(read(ChannelApk.apk("", CHANNEL_ID, json, 8)));
        assertNull(read(ChannelApk.apk("", CHANNEL_ID + 1, json, 0)));
        byte[] long513 = ("{\"fromsite\":\"promo-7\"" + " ".repeat(491) + "}").getBytes(UTF_8);
        assertEquals(513, long513.length);
        assertNull(read(ChannelApk.apk("", CHANNEL_ID, long513, 0)));
    }

    @Test
    public void fromsiteFromJsonReadsTheStringValue() {
        assertEquals("promo-7", ApkChannel.fromsiteFromJson(" { \"fromsite\" :\t\"promo-7\" } ".getBytes(UTF_8)));
        assertNull(ApkChannel.fromsiteFromJson("{\"fromsite\":7}".getBytes(UTF_8)));
        assertNull(ApkChannel.fromsiteFromJson("\"fromsite\":\"promo-7\"".getBytes(UTF_8)));
        assertNull(ApkChannel.fromsiteFromJson(ChannelApk.json("Promo_7")));
    }

    @Test
    public void isValidFromsiteTakesHyphenatedLowercaseGroupsUpTo64() {
        assertTrue(ApkChannel.isValidFromsite("abc-12-x"));
        assertTrue(ApkChannel.isValidFromsite("a".repeat(64)));
        assertFalse(ApkChannel.isValidFromsite("a".repeat(65)));
        for (String bad : new String[] {null, "", "-a", "a-", "a--b", "A", "a_b", "a\n"}) {
            assertFalse(bad, ApkChannel.isValidFromsite(bad));
        }
    }

    @Test
    public void fromsiteFromClipboardNeedsThePrefix() {
        assertEquals("promo-7", ApkChannel.fromsiteFromClipboard("miying-fs: promo-7 "));
        assertNull(ApkChannel.fromsiteFromClipboard("promo-7"));
        assertNull(ApkChannel.fromsiteFromClipboard("miying-fs:promo 7"));
    }
}
