/*
 * Extracts a short lowercase channel label, called fromsite, either from prefixed clipboard text
 * or from a JSON-like value in an APK file's APK Signing Block. readFromsite opens the file and
 * calls readIdValue, which uses findEocd to locate the ZIP end record. It follows the central
 * directory offset back to the signing block and walks its id/value pairs; fromsiteFromJson then
 * scans the value by hand. Every accepted label passes isValidFromsite, and the string-returning
 * entry points report failure as null.
 */
package com.elroro.video;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class ApkChannel {

    public static final int CHANNEL_ID = 1903654775;

    private static final int FROMSITE_MAX = 64;
    /**
     * Caps both accepted JSON input and the allocation in readIdValue, so a corrupt pair size
     * cannot force a huge array.
     */
    private static final int MAX_VALUE_BYTES = 512;
    private static final int SIZE_LENGTH = 8;
    private static final int MAGIC_LENGTH = 16;
    static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * Lowercase letter-or-digit runs joined by single hyphens: "web-2" matches, while "-web",
     * "web--2" and "Web" do not.
     */
    private static final Pattern FROMSITE = Pattern.compile("\\A[a-z0-9]+(?:-[a-z0-9]+)*\\z");

    private ApkChannel() {}

    public static boolean isValidFromsite(String s) {
        return s != null && s.length() <= FROMSITE_MAX && FROMSITE.matcher(s).matches();
    }

    // Clipboard payload: "miying-fs:<fromsite>"; text without the prefix is ignored.
    public static String fromsiteFromClipboard(CharSequence text) {
        if (text == null) return null;
        String s = text.toString();
        if (!s.startsWith("miying-fs:")) return null;
        String fs = s.substring("miying-fs:".length()).trim();
        return isValidFromsite(fs) ? fs : null;
    }

    public static String fromsiteFromJson(byte[] value) {
        if (value == null || value.length == 0 || value.length > MAX_VALUE_BYTES) return null;
        String json = new String(value, StandardCharsets.UTF_8).trim();
        // Only the outer braces are checked, and the first quoted "fromsite" anywhere in the text
        // is used.
        if (!json.startsWith("{") || !json.endsWith("}")) return null;
        int key = json.indexOf("\"fromsite\"");
        if (key < 0) return null;
        int i = key + "\"fromsite\"".length();
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != ':') return null;
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        // For {"fromsite" : "web-2"}, i stops on the opening quote of the value and end on the
        // next quote, giving "web-2".
        int end = json.indexOf('"', i + 1);
        if (end < 0) return null;
        String fs = json.substring(i + 1, end);
        return isValidFromsite(fs) ? fs : null;
    }

    public static String readFromsite(String apkPath) {
        if (apkPath == null || apkPath.isEmpty()) return null;
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            byte[] value = readIdValue(raf, CHANNEL_ID);
            return value == null ? null : fromsiteFromJson(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Looks up the value stored under the given id in the APK Signing Block.
    static byte[] readIdValue(RandomAccessFile raf, int id) throws IOException {
        long length = raf.length();
        if (length < 22) return null;
        // The end record is 22 bytes plus a comment of up to 0xffff bytes, so it lies within this
        // tail.
        int tail = (int) Math.min(length, 22 + 0xffff);
        byte[] window = new byte[tail];
        long base = length - tail;
        raf.seek(base);
        raf.readFully(window);
        int eocd = findEocd(window);
        if (eocd < 0) return null;
        // Offset 16 of the end record holds the central directory start.
        raf.seek(base + eocd + 16L);
        long cdOffset = Integer.toUnsignedLong(readIntLE(raf));
        // The 8-byte size field and the 16-byte magic must fit immediately before the central
        // directory.
        if (cdOffset < 32L || cdOffset > length) return null;
        raf.seek(cdOffset - SIZE_LENGTH - MAGIC_LENGTH);
        long blockSize = readLongLE(raf);
        byte[] magic = new byte[MAGIC_LENGTH];
        raf.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) return null;
        // blockSize counts the pairs, footer size and magic; the matching size copy before
        // blockStart must also fit.
        if (blockSize < SIZE_LENGTH * 4 || blockSize > cdOffset - SIZE_LENGTH) return null;
        long blockStart = cdOffset - blockSize;
        raf.seek(blockStart - SIZE_LENGTH);
        if (readLongLE(raf) != blockSize) return null;
        long pair = blockStart;
        long end = cdOffset - SIZE_LENGTH - MAGIC_LENGTH;
        while (end - pair >= SIZE_LENGTH) {
            raf.seek(pair);
            long pairSize = readLongLE(raf);
            // The size includes the 4-byte id and must end before the footer; a pair at 1000 with
            // size 20 gives value bytes 1012 to 1027, and the next pair starts at 1028.
            if (pairSize < 4 || pairSize > end - pair - SIZE_LENGTH) return null;
            int pairId = readIntLE(raf);
            long valueSize = pairSize - 4;
            if (pairId == id) {
                if (valueSize > MAX_VALUE_BYTES) return null;
                byte[] value = new byte[(int) valueSize];
                raf.readFully(value);
                return value;
            }
            pair += SIZE_LENGTH + pairSize;
        }
        return null;
    }

    static int findEocd(byte[] data) {
        for (int i = data.length - 22; i >= 0; i--) {
            // Scans backward for the ZIP end signature bytes.
            if ((data[i] & 255) != 0x50 || (data[i + 1] & 255) != 0x4b
                    || (data[i + 2] & 255) != 5 || (data[i + 3] & 255) != 6) continue;
            int commentLength = (data[i + 20] & 255) | ((data[i + 21] & 255) << 8);
            // A candidate is accepted only if its comment length makes the record end exactly at
            // the window end.
            if (i + 22 + commentLength == data.length) return i;
        }
        return -1;
    }

    private static int readIntLE(RandomAccessFile raf) throws IOException {
        int b1 = raf.read(), b2 = raf.read(), b3 = raf.read(), b4 = raf.read();
        // read returns -1 at EOF, so any short read makes the OR negative.
        if ((b1 | b2 | b3 | b4) < 0) throw new EOFException();
        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    private static long readLongLE(RandomAccessFile raf) throws IOException {
        // The two halves are combined unsigned; values over Long.MAX_VALUE turn negative and fail
        // later range checks.
        return Integer.toUnsignedLong(readIntLE(raf))
                | (Integer.toUnsignedLong(readIntLE(raf)) << 32);
    }
}
