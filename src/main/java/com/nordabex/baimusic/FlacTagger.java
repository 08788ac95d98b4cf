/*
 * Rewrites a FLAC file's metadata so that it carries a new Vorbis comment (title, artist, lyrics)
 * and, if given, a front-cover picture, while copying the other metadata blocks and the audio
 * frames unchanged. writeTags sends all output to a temporary sibling file and replaces the
 * original only after writeTagsStreaming returns true. That method works in two passes. The first
 * pass reads the block headers and records each block's type, data offset and length. The second
 * pass writes the magic, STREAMINFO, the new comment, the new picture, the remaining kept blocks
 * and then the audio. The last-block flag is worked out from a running count of blocks written,
 * checked against the planned total.
 */
package com.nordabex.baimusic;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 轻量FLAC标签写入器
 *
 * 支持写入: TITLE, ARTIST, LYRICS (Vorbis Comment) + PICTURE (封面)
 *
 * FLAC文件结构:
 *   [4字节] "fLaC" 标识
 *   [元数据块]* - 每个块: [1字节标志] [3字节长度] [数据]
 *   [音频帧]*
 */
public class FlacTagger {

    private static final String TAG = "FlacTagger";

    // FLAC block types
    private static final int TYPE_STREAMINFO      = 0;
    /**
     * Blocks of these two types are dropped from the source and replaced by freshly built ones;
     * blocks of every other type are copied through.
     */
    private static final int TYPE_VORBIS_COMMENT  = 4;
    private static final int TYPE_PICTURE         = 6;

    private static final byte[] FLAC_MAGIC = {0x66, 0x4C, 0x61, 0x43}; // "fLaC"

    /**
     * 写入标签到FLAC文件
     * 优化: 流式读写，不全量加载文件到内存
     */
    public static boolean writeTags(File file, String title, String artist, String lyric, byte[] coverData) {
        // 使用临时文件写入，成功后再替换，避免 crash 时损坏文件
        File tmpFile = new File(file.getParent(), file.getName() + ".tmp");
        try {
            // A false result means the source failed the magic check; the original has not been
            // touched at that point, so only the partial temp file needs removing.
            boolean ok = writeTagsStreaming(file, tmpFile, title, artist, lyric, coverData);
            if (!ok) {
                tmpFile.delete();
                return false;
            }
            // 替换原文件
            if (!file.delete() || !tmpFile.renameTo(file)) {
                // 删除或 rename 失败时直接覆盖写
                copyFile(tmpFile, file);
                // This runs only after the copy fallback. If delete failed, the copy overwrote the
                // original in place; if rename failed after delete succeeded, the copy recreated
                // the original path from the temp content.
                tmpFile.delete();
            }
            Log.d(TAG, "FLAC tags written: " + file.getName());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "FLAC tag write failed: " + e.getMessage(), e);
            // Any exception from scanning, writing or replacing ends here: the temp file is
            // removed and false is returned.
            tmpFile.delete();
            return false;
        }
    }

    /** 流式写入: 读原文件 → 替换元数据块 → 写临时文件，不全量加载 */
    private static boolean writeTagsStreaming(File src, File dst,
            String title, String artist, String lyric, byte[] coverData) throws Exception {

        // 第一遍: 扫描原文件，收集各块的偏移位置
        java.util.List<long[]> blockInfo = new java.util.ArrayList<>(); // {type, dataOffset, length}
        // Holds the byte position just past the final metadata block, which is where the audio
        // frames start.
        long audioOffset;
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            byte[] magic = new byte[4];
            raf.readFully(magic);
            // The first four bytes must equal FLAC_MAGIC; otherwise false is returned before any
            // output file is opened.
            if (magic[0] != FLAC_MAGIC[0] || magic[1] != FLAC_MAGIC[1]
                    || magic[2] != FLAC_MAGIC[2] || magic[3] != FLAC_MAGIC[3]) {
                Log.e(TAG, "Not a FLAC file");
                return false;
            }
            // Block headers begin right after the four magic bytes.
            long pos = 4;
            boolean isLast = false;
            while (!isLast) {
                raf.seek(pos);
                byte[] hdr = new byte[4];
                // A short read means the file ended before a last-block flag appeared; the loop
                // stops and audioOffset takes the position reached.
                if (raf.read(hdr) < 4) break;
                // In each header, bit 7 of the first byte marks the last metadata block, the low 7
                // bits give the type, and the next three bytes give a big-endian 24-bit data
                // length. For example, 0x84 0x00 0x01 0x00 is a last block of type 4 with 256 data
                // bytes.
                isLast = (hdr[0] & 0x80) != 0;
                int type = hdr[0] & 0x7F;
                int len = ((hdr[1] & 0xFF) << 16) | ((hdr[2] & 0xFF) << 8) | (hdr[3] & 0xFF);
                // Each entry is {type, offset of the data after the 4-byte header, data length},
                // and the next header sits at pos + 4 + len.
                blockInfo.add(new long[]{type, pos + 4, len});
                pos += 4 + len;
            }
            audioOffset = pos;
        }

        // 构建新的标签块 (内存中)
        byte[] newVc = buildVorbisComment(title, artist, lyric);
        byte[] newPic = null;
        // With a null or empty cover, no picture block is written, so any picture in the source is
        // dropped and not replaced.
        if (coverData != null && coverData.length > 0) {
            newPic = buildPictureBlock(coverData);
        }

        // 第二遍: 流式写入新文件
        try (RandomAccessFile in = new RandomAccessFile(src, "r");
             FileOutputStream out = new FileOutputStream(dst)) {

            out.write(FLAC_MAGIC);

            // 过滤掉旧的 VC/Pic 块
            java.util.List<long[]> keepBlocks = new java.util.ArrayList<>();
            // Every comment and picture block in the source is filtered out here, including
            // duplicates, so the output holds at most one of each.
            for (long[] b : blockInfo) {
                if (b[0] != TYPE_VORBIS_COMMENT && b[0] != TYPE_PICTURE) {
                    keepBlocks.add(b);
                }
            }

            // 总块数 = keepBlocks + newVc + (newPic?)
            int totalBlocks = keepBlocks.size() + 1 + (newPic != null ? 1 : 0);
            int written = 0;

            // 写 STREAMINFO (第一个保持块)
            long[] si = null;
            // Only the first STREAMINFO entry is moved to the front, ahead of the new tag blocks.
            for (long[] b : keepBlocks) { if (b[0] == TYPE_STREAMINFO) { si = b; break; } }
            if (si != null) {
                // The pre-increment counts this block before the comparison, so isLast is true
                // only when this block is the final planned one.
                boolean isLast = (++written) == totalBlocks;
                writeBlockHeader(out, TYPE_STREAMINFO, (int)si[2], isLast);
                copyRange(in, out, si[1], (int)si[2]);
            }

            // 写新 VorbisComment
            boolean vcIsLast = (++written) == totalBlocks;
            // The prebuilt block already contains its header, so only its flag bit is adjusted; no
            // second header is written.
            out.write(setLastBit(newVc, vcIsLast));

            // 写新 Picture
            if (newPic != null) {
                boolean picIsLast = (++written) == totalBlocks;
                out.write(setLastBit(newPic, picIsLast));
            }

            // 写剩余保持块 (PADDING 等)
            for (long[] b : keepBlocks) {
                // STREAMINFO blocks are skipped because one was already written ahead of the new
                // tags.
                if (b[0] == TYPE_STREAMINFO) continue;
                boolean isLast = (++written) == totalBlocks;
                writeBlockHeader(out, (int)b[0], (int)b[2], isLast);
                copyRange(in, out, b[1], (int)b[2]);
            }

            // 流式复制音频帧 (分块，避免大内存)
            in.seek(audioOffset);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        return true;
    }

    /** 写块头 (4字节: 1标志+3长度) */
    private static void writeBlockHeader(OutputStream out, int type, int len, boolean isLast) throws Exception {
        // The type is masked to 7 bits so that it cannot set the last-block flag; only the low 24
        // bits of len reach the output.
        int flag = (type & 0x7F) | (isLast ? 0x80 : 0);
        out.write(flag);
        out.write((len >> 16) & 0xFF);
        out.write((len >> 8) & 0xFF);
        out.write(len & 0xFF);
    }

    /** 设置/清除最后一个块标志位 */
    private static byte[] setLastBit(byte[] block, boolean isLast) {
        // The method works on a clone so the built block stays as it was; only bit 7 of the first
        // byte changes.
        byte[] r = block.clone();
        if (isLast) r[0] = (byte)(r[0] | 0x80);
        else r[0] = (byte)(r[0] & 0x7F);
        return r;
    }

    /** 流式复制指定范围 (避免大内存分配) */
    private static void copyRange(RandomAccessFile in, OutputStream out, long offset, int len) throws Exception {
        in.seek(offset);
        // The buffer is capped at 64 KiB but shrinks for small blocks; a zero length allocates an
        // empty buffer and the loop does not run.
        int bufSize = Math.min(65536, len);
        byte[] buf = new byte[bufSize];
        int remaining = len;
        while (remaining > 0) {
            int toRead = Math.min(bufSize, remaining);
            int n = in.read(buf, 0, toRead);
            // If the file ends early, copying stops with fewer than len bytes written.
            if (n < 0) break;
            out.write(buf, 0, n);
            remaining -= n;
        }
    }

    /** 构建 Vorbis Comment 块 */
    private static byte[] buildVorbisComment(String title, String artist, String lyric) throws Exception {
        // The Vorbis comment body uses little-endian 32-bit lengths, while the FLAC block header
        // around it is big-endian.
        ByteArrayOutputStream vc = new ByteArrayOutputStream();

        // Vendor string
        String vendor = "baimusic";
        byte[] vendorBytes = vendor.getBytes(StandardCharsets.UTF_8);
        writeLe32(vc, vendorBytes.length);
        vc.write(vendorBytes);

        // Comments
        java.util.List<byte[]> comments = new ArrayList<>();
        // A field is added only when it is non-null and non-empty, so the count written below
        // reflects only the fields present.
        if (title != null && !title.isEmpty()) {
            comments.add(("TITLE=" + title).getBytes(StandardCharsets.UTF_8));
        }
        if (artist != null && !artist.isEmpty()) {
            comments.add(("ARTIST=" + artist).getBytes(StandardCharsets.UTF_8));
        }
        if (lyric != null && !lyric.isEmpty()) {
            comments.add(("LYRICS=" + lyric).getBytes(StandardCharsets.UTF_8));
        }

        // Example: with only title "A" and artist "B", this writes count 2, then length 7 and
        // "TITLE=A", then length 8 and "ARTIST=B".
        writeLe32(vc, comments.size());
        for (byte[] c : comments) {
            writeLe32(vc, c.length);
            vc.write(c);
        }

        // 包装为带类型的块
        byte[] vcData = vc.toByteArray();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // The flag byte is written with the last bit clear; setLastBit sets it later if this block
        // ends up last.
        block.write(TYPE_VORBIS_COMMENT); // 1字节标志位
        block.write((vcData.length >> 16) & 0xFF);
        block.write((vcData.length >> 8) & 0xFF);
        block.write(vcData.length & 0xFF);
        block.write(vcData);
        return block.toByteArray();
    }

    /** 构建 Picture 块 */
    private static byte[] buildPictureBlock(byte[] coverData) throws Exception {
        // Every numeric field of the picture body is a big-endian 32-bit value written by
        // writeBe32.
        ByteArrayOutputStream pic = new ByteArrayOutputStream();

        // Picture type (3=front cover)
        writeBe32(pic, 3);

        // MIME type
        String mime = "image/jpeg"; // 简化处理
        byte[] mimeBytes = mime.getBytes(StandardCharsets.UTF_8);
        writeBe32(pic, mimeBytes.length);
        pic.write(mimeBytes);

        // Description
        writeBe32(pic, 0); // empty

        // Width/Height/Depth/Colors
        writeBe32(pic, 0); // width (unknown)
        writeBe32(pic, 0); // height
        writeBe32(pic, 0); // color depth
        writeBe32(pic, 0); // color count

        // Picture data
        writeBe32(pic, coverData.length);
        pic.write(coverData);

        // 包装为带类型的块
        byte[] picData = pic.toByteArray();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(TYPE_PICTURE);
        block.write((picData.length >> 16) & 0xFF);
        block.write((picData.length >> 8) & 0xFF);
        block.write(picData.length & 0xFF);
        block.write(picData);
        return block.toByteArray();
    }

    /**
     * Writes the least significant byte first; for example, 300 becomes 0x2C 0x01 0x00 0x00.
     */
    private static void writeLe32(OutputStream os, int val) throws Exception {
        os.write(val & 0xFF);
        os.write((val >>> 8) & 0xFF);
        os.write((val >>> 16) & 0xFF);
        os.write((val >>> 24) & 0xFF);
    }

    /**
     * Writes the most significant byte first; for example, 300 becomes 0x00 0x00 0x01 0x2C.
     */
    private static void writeBe32(OutputStream os, int val) throws Exception {
        os.write((val >>> 24) & 0xFF);
        os.write((val >>> 16) & 0xFF);
        os.write((val >>> 8) & 0xFF);
        os.write(val & 0xFF);
    }

    /**
     * A plain byte-stream copy used when delete or rename fails; opening dst with FileOutputStream
     * truncates it first.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }
}
