/*
 * Builds test APKs in memory: a one-entry zip is written with ZipOutputStream, and an APK Signing
 * Block with one id-value pair is spliced in just before the zip's central directory. The
 * end-of-central-directory offset is then patched so that the zip still points at the moved
 * directory.
 */
package com.elroro.video;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** APK files for the tests: a zip with an APK Signing Block of one id-value pair before its central directory. */
final class ChannelApk {
    static byte[] json(String fromsite) {
        return ("{\"fromsite\":\"" + fromsite + "\"}").getBytes(UTF_8);
    }

    static byte[] zip(String comment) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {1, 2, 3});
            zip.closeEntry();
            zip.setComment(comment);
        }
        return bytes.toByteArray();
    }

    /** The zip with a block holding value under id; leadingSizeShift > 0 makes the two size fields differ. */
    static byte[] apk(String comment, int id, byte[] value, long leadingSizeShift) throws IOException {
        byte[] zip = zip(comment);
        // Counts every byte after the leading size field: the pair's 8-byte length, the 4-byte id,
        // the value, the trailing 8-byte size and the magic. For example, a 20-byte value gives 40
        // plus the magic length, and the buffer adds 8 more for the leading field.
        long size = 8 + 4 + value.length + 8 + ApkChannel.MAGIC.length;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size + leadingSizeShift).putLong(4 + value.length).putInt(id).put(value)
                .putLong(size).put(ApkChannel.MAGIC);
        ByteBuffer apk = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is 22 bytes followed by the comment, so it starts
        // that far from the end. A comment counted in chars instead of UTF-8 bytes would misplace
        // it.
        int eocd = zip.length - 22 - comment.getBytes(UTF_8).length;
        // Offset 16 of that record holds where the central directory starts.
        int centralDirectory = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
        apk.put(zip, 0, centralDirectory).put(block.array()).put(zip, centralDirectory, zip.length - centralDirectory);
        // The record has moved by the block's size, so its directory-offset field now sits that
        // much later and must grow by the same amount. Without this the reader would find the
        // block where the directory should be.
        apk.putInt(block.capacity() + eocd + 16, centralDirectory + block.capacity());
        return apk.array();
    }

    static String write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }
}
