/*
 * Replaces an MP3 file's leading ID3v2 tag with a new ID3v2.3 tag holding title, artist,
 * unsynchronised lyrics and a front cover, with each frame written only when its value is given.
 * writeTags builds every frame in memory and sizes the tag header from them. It finds where the
 * audio starts by skipping any existing ID3v2 tag, then streams the header, the frames and the
 * rest of the source into a temporary sibling file. The temp file replaces the original by delete
 * and rename, with a byte copy as the fallback; any exception removes the temp file and returns
 * false.
 */
package com.nordabex.baimusic;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 轻量MP3标签写入器
 *
 * 支持写入: TIT2(标题), TPE1(歌手), USLT(歌词), APIC(封面)
 * 使用 ID3v2.3 格式
 */
public class Mp3Tagger {

    private static final String TAG = "Mp3Tagger";

    /**
     * 写入标签到MP3文件
     * 优化: 流式读写，不全量加载文件到内存
     */
    public static boolean writeTags(File file, String title, String artist, String lyric, byte[] coverData) {
        File tmpFile = new File(file.getParent(), file.getName() + ".tmp");
        try {
            // 构建 ID3v2.3 帧数据 (内存中)
            ByteArrayOutputStream frames = new ByteArrayOutputStream();

            if (title != null && !title.isEmpty()) {
                writeTextFrame(frames, "TIT2", title);
            }
            if (artist != null && !artist.isEmpty()) {
                writeTextFrame(frames, "TPE1", artist);
            }
            if (lyric != null && !lyric.isEmpty()) {
                writeLyricsFrame(frames, lyric);
            }
            if (coverData != null && coverData.length > 0) {
                writePictureFrame(frames, coverData);
            }

            // The length of these frame bytes is the tag size stored in the header; no padding is
            // added, so the audio follows the last frame directly.
            byte[] frameData = frames.toByteArray();

            // ID3v2标签头
            byte[] header = buildId3Header(frameData.length);

            // 找到原文件音频数据起始位置
            long audioOffset = findAudioStart(file);

            // 流式: 新文件 = header + frameData + 音频流(从原文件复制)
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
                 FileOutputStream fos = new FileOutputStream(tmpFile)) {

                // Skipping audioOffset bytes drops the old tag so that only the new one comes
                // before the audio; an offset of 0 keeps the whole source.
                fis.skip(audioOffset);
                fos.write(header);
                fos.write(frameData);

                byte[] buf = new byte[65536];
                int n;
                while ((n = fis.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                }
            }

            // 替换原文件
            if (!file.delete() || !tmpFile.renameTo(file)) {
                // This copy runs when delete or rename fails, and it overwrites or recreates the
                // original from the temp file.
                copyFile(tmpFile, file);
                tmpFile.delete();
            }
            Log.d(TAG, "MP3 tags written: " + file.getName());
            return true;

        } catch (Exception e) {
            Log.e(TAG, "MP3 tag write failed: " + e.getMessage(), e);
            tmpFile.delete();
            return false;
        }
    }

    /** 找到MP3音频数据起始位置（跳过已有ID3标签） */
    private static long findAudioStart(File file) throws Exception {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            byte[] buf = new byte[10];
            // Files shorter than 10 bytes are treated as having no tag, so the audio starts at
            // offset 0.
            if (fis.read(buf) < 10) return 0;
            // ID3v2?
            if (buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
                // The size is syncsafe, with 7 bits per byte; bytes 00 00 02 01 give (2 << 7) | 1
                // = 257.
                int size = ((buf[6] & 0x7F) << 21) | ((buf[7] & 0x7F) << 14) |
                           ((buf[8] & 0x7F) << 7) | (buf[9] & 0x7F);
                // The result adds the 10-byte header, so a size of 257 puts the audio at offset
                // 267.
                return 10 + size;
            }
            return 0;
        }
    }

    /** 构建 ID3v2.3 标签头 (10字节) */
    private static byte[] buildId3Header(int tagSize) {
        byte[] h = new byte[10];
        // "ID3" magic
        h[0] = 'I'; h[1] = 'D'; h[2] = '3';
        // Version 2.3
        h[3] = 3; h[4] = 0;
        // Flags
        h[5] = 0;
        // Size (syncsafe)
        h[6] = (byte)((tagSize >> 21) & 0x7F);
        // This splits the size into 7-bit groups, most significant first, so 257 becomes 0, 0, 2,
        // 1; only sizes below 2^28 fit.
        h[7] = (byte)((tagSize >> 14) & 0x7F);
        h[8] = (byte)((tagSize >> 7) & 0x7F);
        h[9] = (byte)(tagSize & 0x7F);
        return h;
    }

    /** 写入文本帧 (UTF-16LE) */
    private static void writeTextFrame(OutputStream out, String frameId, String text) throws Exception {
        // 内容: [编码 1byte] [文本...]
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Encoding byte 1 is followed by the FF FE byte-order mark and then little-endian text; no
        // terminator is written after the text.
        content.write(1); // 1 = UTF-16
        // BOM
        content.write(0xFF); content.write(0xFE);
        // UTF-16LE
        byte[] textBytes = text.getBytes("UTF-16LE");
        content.write(textBytes);

        writeFrame(out, frameId, content.toByteArray());
    }

    /** 写入歌词帧 (USLT) */
    private static void writeLyricsFrame(OutputStream out, String lyric) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(1); // 编码 = UTF-16
        // 语言代码 (eng)
        content.write(new byte[]{'e', 'n', 'g'});
        // 内容描述符 (空 + BOM)
        content.write(0xFF); content.write(0xFE); // BOM for empty string
        // The empty descriptor is just a byte-order mark followed by the two-byte zero terminator,
        // and the lyric text follows it.
        content.write(0); content.write(0); // 空描述符终止
        // 歌词内容 (UTF-16LE with BOM)
        content.write(0xFF); content.write(0xFE);
        byte[] lyricBytes = lyric.getBytes("UTF-16LE");
        content.write(lyricBytes);

        writeFrame(out, "USLT", content.toByteArray());
    }

    /** 写入封面帧 (APIC) */
    private static void writePictureFrame(OutputStream out, byte[] coverData) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // With encoding byte 0, the MIME string is single-byte text ended by a zero byte, and the
        // empty description is a single zero byte.
        content.write(0); // 编码 = ISO-8859-1
        // MIME类型
        String mime = "image/jpeg";
        content.write(mime.getBytes(StandardCharsets.US_ASCII));
        content.write(0); // null终止
        // 图片类型 (3 = 封面)
        content.write(3);
        // 描述 (空)
        content.write(0);
        // 图片数据
        content.write(coverData);

        writeFrame(out, "APIC", content.toByteArray());
    }

    /** 写入帧 (ID3v2.3 frame header: ID + size + flags) */
    private static void writeFrame(OutputStream out, String frameId, byte[] content) throws Exception {
        // 帧ID (4 bytes)
        out.write(frameId.getBytes(StandardCharsets.US_ASCII));
        // 帧大小 (4 bytes, big-endian, 非syncsafe)
        int size = content.length;
        // The frame size is a plain big-endian 32-bit value, unlike the syncsafe tag size; for
        // example, 300 becomes 00 00 01 2C.
        out.write((size >> 24) & 0xFF);
        out.write((size >> 16) & 0xFF);
        out.write((size >> 8) & 0xFF);
        out.write(size & 0xFF);
        // 标志 (2 bytes)
        out.write(0); out.write(0);
        // 内容
        out.write(content);
    }

    /**
     * A byte-stream copy used as the replacement fallback; opening dst truncates it before
     * writing.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }
}
