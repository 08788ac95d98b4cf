/*
 * Rewrites the Vorbis comment header of an Ogg file so that it holds new title, artist and lyrics
 * tags. writeTags reads the whole file into memory. applyTags finds the pages by scanning for the
 * page magic, builds a new comment packet and one page to carry it, renumbers later pages when
 * continuation pages of the old comment were removed, and splices the result together. The file is
 * then overwritten in place. Page checksums are recomputed with the Ogg CRC-32 table, which is
 * built once at class load, and any exception is logged and reported as false.
 */
package com.nordabex.baimusic;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OggTagger {
    private static final String TAG = "OggTagger";

    private static final byte[] OGG_MAGIC = {'O', 'g', 'g', 'S'};
    /**
     * Filled during static initialisation, so every call to oggCrc32 can use it.
     */
    private static final int[] OGG_CRC_TABLE = buildCrcTable();

    /**
     * Returns true only when the tagged bytes were built and fully written back over the same
     * file; coverData is not passed on.
     */
    public static boolean writeTags(File file, String title, String artist,
                                     String lyrics, byte[] coverData) {
        try {
            byte[] data = readAllBytes(file);
            byte[] modified = applyTags(data, title, artist, lyrics);
            if (modified == null) return false;

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(modified);
            }
            Log.d(TAG, "OGG tags written: " + file.getName());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "OGG tag write failed: " + e.getMessage(), e);
            return false;
        }
    }

    private static byte[] applyTags(byte[] data, String title, String artist,
                                     String lyrics) throws Exception {
        // Page indexes count from the file start: 0 is the identification header page, 1 the page
        // where the comment packet begins.
        int page0 = findPage(data, 0);
        int page1 = findPage(data, 1);
        // A comment packet too long for one page goes on over the next pages: the new page replaces
        // every page up to the one on which the old comment ends.
        int commentEnd = page1;
        int dropped = 0;
        while (commentEnd >= 0 && continuesOnNextPage(data, commentEnd)) {
            commentEnd = findPage(data, 2 + dropped++);
        }
        // The first page wholly after the old comment, found by skipping the dropped continuation
        // pages.
        int page2 = findPage(data, 2 + dropped);

        // Any missing page aborts before anything is built or renumbered, so data stays untouched.
        if (page0 < 0 || commentEnd < 0 || page2 < 0) {
            Log.e(TAG, "Cannot find OGG pages");
            return null;
        }

        // Read from page1 rather than commentEnd, so the new page takes the first comment page's
        // numbers even when later pages were dropped.
        int serial = getSerialNumber(data, page1);
        int page1Seq = getPageSequence(data, page1);

        byte[] commentPacket = buildCommentPacket(title, artist, lyrics);
        // The new page reuses the old second page's serial and sequence number, and the pages after
        // it are renumbered when pages were dropped, so they still continue the same stream numbering.
        byte[] newPage1 = buildOggPage(data, commentEnd, commentPacket, serial, page1Seq);
        // Rewrites headers inside data itself, so the copy from page2 below already carries the
        // lowered numbers.
        renumberPages(data, page2, dropped);

        // Keep the first page, rebuild the page on which the old comment ends with the new comment
        // packet (the packets after the old comment on it are kept), keep every page after it
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies only the bytes before page1; any pages from page1 to commentEnd are left out, as
        // newPage1 stands in for them.
        out.write(data, page0, page1 - page0);
        out.write(newPage1);
        out.write(data, page2, data.length - page2);

        return out.toByteArray();
    }

    private static byte[] buildCommentPacket(String title, String artist,
                                              String lyrics) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Packet type 3 followed by the "vorbis" signature marks a Vorbis comment header.
        out.write(0x03);
        out.write("vorbis".getBytes(StandardCharsets.US_ASCII));

        byte[] vendor = "baimusic".getBytes(StandardCharsets.UTF_8);
        writeLe32(out, vendor.length);
        out.write(vendor);

        List<byte[]> comments = new ArrayList<>();
        // Null or empty values add no entry, so the count written below can be zero and the packet
        // still holds only the vendor string.
        if (title != null && !title.isEmpty()) {
            comments.add(("TITLE=" + title).getBytes(StandardCharsets.UTF_8));
        }
        if (artist != null && !artist.isEmpty()) {
            comments.add(("ARTIST=" + artist).getBytes(StandardCharsets.UTF_8));
        }
        if (lyrics != null && !lyrics.isEmpty()) {
            comments.add(("LYRICS=" + lyrics).getBytes(StandardCharsets.UTF_8));
        }

        writeLe32(out, comments.size());
        for (byte[] comment : comments) {
            writeLe32(out, comment.length);
            out.write(comment);
        }

        // Framing bit
        out.write(0x01);
        return out.toByteArray();
    }

    private static byte[] buildOggPage(byte[] data, int pageOffset,
                                        byte[] packetData, int serial,
                                        int seq) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(OGG_MAGIC);
        // Version 0 and header type 0, then eight 0xFF bytes giving granule position -1, the value
        // for a page on which no packet ends with a sample position.
        out.write(0x00);
        out.write(0x00);
        for (int i = 0; i < 8; i++) out.write(0xFF);
        writeLe32(out, serial);
        writeLe32(out, seq);

        int crcOffset = out.size();
        out.write(new byte[4]); // CRC placeholder

        List<Integer> lengths = new ArrayList<>();
        int remaining = packetData.length;
        // Lacing splits the packet into 255-byte segments plus a final shorter one: 600 bytes give
        // 255, 255, 90, and 510 bytes give 255, 255, 0, where the trailing 0 marks the packet's
        // end.
        while (remaining >= 255) {
            lengths.add(255);
            remaining -= 255;
        }
        lengths.add(remaining);

        // libvorbis puts the setup header on the same page, after the comment packet: the packets
        // that followed the old comment keep their lacing values and bytes, after the new comment.
        int oldSegs = data[pageOffset + 26] & 0xFF;
        int first = 0;
        int oldCommentSize = 0;
        while (first < oldSegs) {
            int l = data[pageOffset + 27 + first++] & 0xFF;
            oldCommentSize += l;
            if (l < 255) break;
        }
        int restSize = 0;
        for (int j = first; j < oldSegs; j++) {
            lengths.add(data[pageOffset + 27 + j] & 0xFF);
            restSize += data[pageOffset + 27 + j] & 0xFF;
        }

        out.write(lengths.size());
        for (int l : lengths) {
            out.write(l);
        }
        out.write(packetData);
        // Skips the old header, lacing table and old comment bytes, then copies the following
        // packets' bytes unchanged.
        out.write(data, pageOffset + 27 + oldSegs + oldCommentSize, restSize);

        byte[] page = out.toByteArray();
        // The checksum is taken over the whole page while its CRC field is still zero, as the Ogg
        // format requires.
        int crc = oggCrc32(page);
        page[crcOffset] = (byte) (crc & 0xFF);
        page[crcOffset + 1] = (byte) ((crc >> 8) & 0xFF);
        page[crcOffset + 2] = (byte) ((crc >> 16) & 0xFF);
        page[crcOffset + 3] = (byte) ((crc >> 24) & 0xFF);

        return page;
    }

    /** True when every lacing value of the page is 255, so its last packet goes on on the next page. */
    private static boolean continuesOnNextPage(byte[] data, int pageOffset) {
        int segs = data[pageOffset + 26] & 0xFF;
        for (int j = 0; j < segs; j++) {
            if ((data[pageOffset + 27 + j] & 0xFF) < 255) return false;
        }
        return true;
    }

    /** Lowers the sequence number of the page at offset p and of every page after it by dropped, with new checksums. */
    private static void renumberPages(byte[] data, int p, int dropped) {
        // Does nothing when dropped is 0; otherwise it walks from p to each next page until
        // findPage reports -1. With dropped 1, a page numbered 5 becomes 4.
        for (; dropped > 0 && p >= 0; p = findPage(data, p, 1)) {
            int segs = data[p + 26] & 0xFF;
            int size = 27 + segs;
            for (int j = 0; j < segs; j++) size += data[p + 27 + j] & 0xFF;
            int seq = getPageSequence(data, p) - dropped;
            for (int b = 0; b < 4; b++) {
                data[p + 18 + b] = (byte) (seq >>> (8 * b));
                // Clears the old checksum so the recomputed CRC covers a zeroed field.
                data[p + 22 + b] = 0;
            }
            int crc = oggCrc32(Arrays.copyOfRange(data, p, p + size));
            for (int b = 0; b < 4; b++) data[p + 22 + b] = (byte) (crc >>> (8 * b));
        }
    }

    private static int[] buildCrcTable() {
        int[] table = new int[256];
        int poly = 0x04C11DB7;
        for (int i = 0; i < 256; i++) {
            // Builds a non-reflected CRC-32 table for polynomial 0x04C11DB7, shifting from the top
            // bit as the Ogg checksum defines.
            int crc = i << 24;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ poly : (crc << 1);
            }
            table[i] = crc;
        }
        return table;
    }

    private static int oggCrc32(byte[] data) {
        // Starts from 0 and applies no final XOR, matching the Ogg page checksum.
        int crc = 0;
        for (byte b : data) {
            crc = (crc << 8) ^ OGG_CRC_TABLE[((crc >>> 24) ^ (b & 0xFF)) & 0xFF];
        }
        return crc;
    }

    private static int findPage(byte[] data, int pageIndex) {
        return findPage(data, 0, pageIndex);
    }

    /** Like findPage(data, pageIndex), counting pages from offset from instead of the file's start. */
    private static int findPage(byte[] data, int from, int pageIndex) {
        int count = 0;
        int i = from;
        // Scans byte by byte for "OggS"; after a match it jumps over the 27-byte header, the
        // lacing table and the body, so magic bytes inside packet data are not counted.
        while (i <= data.length - 4) {
            if (data[i] == OGG_MAGIC[0] && data[i + 1] == OGG_MAGIC[1]
                    && data[i + 2] == OGG_MAGIC[2] && data[i + 3] == OGG_MAGIC[3]) {
                if (count == pageIndex) return i;
                count++;
                int offset = i + 26;
                if (offset > data.length) break;
                int segs = data[offset] & 0xFF;
                if (i + 27 + segs > data.length) break;
                int bodySize = 0;
                for (int j = 0; j < segs; j++) {
                    bodySize += (data[i + 27 + j] & 0xFF);
                }
                // For example, a header with 3 lacing values 255, 255, 90 moves i forward by 27 +
                // 3 + 600 = 630.
                i += 27 + segs + bodySize;
            } else {
                i++;
            }
        }
        return -1;
    }

    private static int getSerialNumber(byte[] data, int offset) {
        // The serial number sits at bytes 14 to 17 of the page header, and the sequence number
        // read below sits at bytes 18 to 21, both little-endian.
        return readLe32(data, offset + 14);
    }

    private static int getPageSequence(byte[] data, int offset) {
        return readLe32(data, offset + 18);
    }

    private static int readLe32(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    private static void writeLe32(OutputStream out, int value) throws Exception {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 24) & 0xFF);
    }

    private static byte[] readAllBytes(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Copies the file in 64 KiB chunks until read reports end of stream.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        }
    }
}
