/*
 * Builds small MP3, FLAC and Ogg files in a temporary folder, runs each tagger on them and parses
 * the rewritten bytes by hand. The checks cover the new metadata, the blocks or pages that must
 * survive, and that the audio after the metadata is unchanged. When a tagger cannot handle an
 * input, writeTags must return false and leave the file byte for byte as it was. The Ogg helpers
 * compute real page checksums, because the checksum of the tagger's output is verified.
 */
package com.nordabex.baimusic;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The taggers on small files built here, laid out as the formats lay them out. */
@RunWith(RobolectricTestRunner.class)
public class TaggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] COVER = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
    /**
     * 5000 patterned bytes, so a shifted or truncated copy would not compare equal.
     */
    private static final byte[] AUDIO = bytes(5000, 0x31);

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Each byte is i * seed truncated to a byte; seed 0x31 gives 0, 49, 98 and so on.
        // Different seeds keep blocks and packets distinguishable from each other.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * seed);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private File file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static byte[] tail(byte[] d, int from) {
        return Arrays.copyOfRange(d, from, d.length);
    }

    // ===== MP3 =====

    @Test
    public void mp3GetsOneId3v23TagInPlaceOfTheOld() throws Exception {
        // A version 4 tag header with a syncsafe size of 4, then four body bytes, 14 bytes in all;
        // the tagger must drop all of it.
        byte[] oldTag = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 4, 'o', 'l', 'd', '!'};
        File f = file("a.mp3", concat(oldTag, AUDIO));
        assertTrue(Mp3Tagger.writeTags(f, "标题", "歌手", "歌词", COVER));

        byte[] d = read(f);
        assertEquals("ID3", new String(d, 0, 3, UTF_8));
        // The new tag is version 2.3.
        assertEquals(3, d[3]);
        // Each size byte carries seven bits, so none reaches 0x80 and the signed reads need no
        // masking.
        int size = (d[6] << 21) | (d[7] << 14) | (d[8] << 7) | d[9];
        Map<String, byte[]> frames = new LinkedHashMap<>();
        for (int p = 10; p < 10 + size; ) {
            // In version 2.3 the frame size is a plain 32-bit big-endian number, and the body
            // starts after the 10-byte frame header.
            int len = ((d[p + 4] & 0xFF) << 24) | ((d[p + 5] & 0xFF) << 16) | ((d[p + 6] & 0xFF) << 8) | (d[p + 7] & 0xFF);
            frames.put(new String(d, p, 4, UTF_8), Arrays.copyOfRange(d, p + 10, p + 10 + len));
            p += 10 + len;
        }
        // An exact key list also means no padding follows the frames, because zero bytes would be
        // read as another frame with an all-zero id.
        assertEquals(Arrays.asList("TIT2", "TPE1", "USLT", "APIC"), new ArrayList<>(frames.keySet()));
        // The three bytes before the text are skipped, and the rest is decoded as UTF-16LE.
        assertEquals("标题", new String(tail(frames.get("TIT2"), 3), UTF_16LE));
        assertEquals("歌手", new String(tail(frames.get("TPE1"), 3), UTF_16LE));
        assertTrue(new String(frames.get("USLT"), UTF_16LE).endsWith("歌词"));
        byte[] apic = frames.get("APIC");
        assertArrayEquals(COVER, tail(apic, apic.length - COVER.length));
        // The audio must start right after the 10-byte header plus size.
        assertArrayEquals(AUDIO, tail(d, 10 + size));
    }

    // ===== FLAC =====

    private static byte[] flacBlock(int type, boolean last, byte[] body) {
        // Block header: the type in the low seven bits, 0x80 set on the last block, then a 24-bit
        // big-endian body length.
        byte[] h = {(byte) (type | (last ? 0x80 : 0)), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length};
        return concat(h, body);
    }

    @Test
    public void flacCommentAndPictureReplaceTheOldOnes() throws Exception {
        byte[] streamInfo = bytes(34, 7);
        byte[] seekTable = bytes(18, 3);
        // STREAMINFO, an old VORBIS_COMMENT, an old PICTURE, then a SEEKTABLE marked last,
        // followed by the audio.
        File f = file("a.flac", concat("fLaC".getBytes(UTF_8), flacBlock(0, false, streamInfo),
            flacBlock(4, false, bytes(20, 5)), flacBlock(6, false, bytes(40, 11)),
            flacBlock(3, true, seekTable), AUDIO));
        assertTrue(FlacTagger.writeTags(f, "标题", "歌手", "歌词", COVER));

        byte[] d = read(f);
        assertEquals("fLaC", new String(d, 0, 4, UTF_8));
        List<Integer> types = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        int p = 4;
        boolean last = false;
        // Walks the blocks until the one flagged last; p then points at the first audio byte.
        while (!last) {
            last = (d[p] & 0x80) != 0;
            int len = ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
            types.add(d[p] & 0x7F);
            bodies.add(Arrays.copyOfRange(d, p + 4, p + 4 + len));
            p += 4 + len;
        }
        // The new comment and picture take the old ones' places, and the other blocks come through
        // unchanged.
        assertEquals(Arrays.asList(0, 4, 6, 3), types);
        assertArrayEquals(streamInfo, bodies.get(0));
        String comment = new String(bodies.get(1), UTF_8);
        assertTrue(comment.contains("TITLE=标题") && comment.contains("ARTIST=歌手") && comment.contains("LYRICS=歌词"));
        assertArrayEquals(COVER, tail(bodies.get(2), bodies.get(2).length - COVER.length));
        assertArrayEquals(seekTable, bodies.get(3));
        assertArrayEquals(AUDIO, tail(d, p));
    }

    @Test
    public void nonFlacFileIsLeftAsItWas() throws Exception {
        // The file starts with ID3 instead of fLaC.
        File f = file("a.flac", concat("ID3".getBytes(UTF_8), AUDIO));
        assertFalse(FlacTagger.writeTags(f, "标题", "歌手", "歌词", COVER));
        assertArrayEquals(concat("ID3".getBytes(UTF_8), AUDIO), read(f));
    }

    // ===== OGG =====

    private static int oggCrc(byte[] page) {
        // Bitwise CRC-32 fed most significant bit first, starting from 0 with no final inversion,
        // computed over the whole page while its checksum field is zero.
        int crc = 0;
        for (byte b : page) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /** One Ogg page with its checksum; a packet of whole 255-byte runs is left open for the next page. */
    private static byte[] oggPage(int type, int seq, byte[]... packets) {
        ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            // Writes 255 for each full run, then the remainder. A length of 37 gives 37. A length
            // of 510 gives 255, 255 and no value below 255, so the packet stays open. A length of
            // 0 gets no lacing value at all.
            for (int n = packet.length; n > 0 || packet.length % 255 != 0; n -= 255) {
                lacing.write(Math.min(n, 255));
                if (n < 255) break;
            }
        }
        // 27-byte header with the header type at offset 5, the sequence number at 18 and the
        // lacing count at 26; the checksum field at 22 to 25 is still zero when the CRC is
        // computed.
        byte[] h = new byte[27];
        System.arraycopy("OggS".getBytes(UTF_8), 0, h, 0, 4);
        h[5] = (byte) type;
        h[14] = 0x2A;
        h[18] = (byte) seq;
        h[26] = (byte) lacing.size();
        byte[] page = concat(h, lacing.toByteArray(), concat(packets));
        int crc = oggCrc(page);
        // Stored little-endian, which is how assertCommentReplaced reads it back.
        for (int i = 0; i < 4; i++) page[22 + i] = (byte) (crc >> (8 * i));
        return page;
    }

    private static byte[] vorbisPacket(int type, int size) {
        // A type byte, "vorbis", then size patterned bytes: size + 7 bytes in all.
        return concat(new byte[]{(byte) type}, "vorbis".getBytes(UTF_8), bytes(size, type + 2));
    }

    @Test
    public void oggCommentIsReplacedAndTheSetupHeaderKept() throws Exception {
        byte[] setup = vorbisPacket(5, 400);
        byte[] page0 = oggPage(2, 0, vorbisPacket(1, 23));
        // rest must come back byte for byte, sequence numbers and checksums included.
        byte[] rest = concat(oggPage(0, 2, bytes(300, 13)), oggPage(4, 3, bytes(80, 17)));
        assertCommentReplaced(file("a.ogg", concat(page0, oggPage(0, 1, vorbisPacket(3, 30), setup), rest)),
            page0, setup, rest);

        // a comment longer than its page goes on on the next one; the pages after it are renumbered
        byte[] comment = vorbisPacket(3, 600);
        // The 607-byte comment is split after 510 bytes, two full runs left open; the next page
        // carries the other 97 bytes and the setup header. The pages after it are numbered 3 and
        // 4, so matching rest (2 and 3) shows that the tagger renumbered them and recomputed their
        // checksums.
        byte[] spanning = concat(oggPage(0, 1, Arrays.copyOf(comment, 510)), oggPage(1, 2, tail(comment, 510), setup));
        assertCommentReplaced(file("b.ogg", concat(page0, spanning, oggPage(0, 3, bytes(300, 13)),
            oggPage(4, 4, bytes(80, 17)))), page0, setup, rest);
    }

    /** The file holds page0, then one page with the new comment and the setup header, then rest. */
    private static void assertCommentReplaced(File f, byte[] page0, byte[] setup, byte[] rest) throws Exception {
        assertTrue(OggTagger.writeTags(f, "标题", "歌手", "歌词", COVER));

        byte[] d = read(f);
        assertArrayEquals(page0, Arrays.copyOf(d, page0.length));
        int p = page0.length;
        // Splits the page's lacing values into packets; a value below 255 closes a packet.
        int segs = d[p + 26] & 0xFF;
        List<byte[]> packets = new ArrayList<>();
        int body = p + 27 + segs;
        int start = body;
        for (int i = 0; i < segs; i++) {
            body += d[p + 27 + i] & 0xFF;
            if ((d[p + 27 + i] & 0xFF) < 255) {
                packets.add(Arrays.copyOfRange(d, start, body));
                start = body;
            }
        }
        byte[] page1 = Arrays.copyOfRange(d, p, body);
        // The rewritten page keeps sequence number 1.
        assertEquals(1, page1[18]);
        int crc = (page1[22] & 0xFF) | (page1[23] & 0xFF) << 8 | (page1[24] & 0xFF) << 16 | (page1[25] & 0xFF) << 24;
        // The field is zeroed before recomputing, as it was when the checksum was made.
        Arrays.fill(page1, 22, 26, (byte) 0);
        assertEquals(oggCrc(page1), crc);
        // Exactly two closed packets, so the comment fits on this page and nothing is left open.
        assertEquals(2, packets.size());
        String comment = new String(packets.get(0), UTF_8);
        assertTrue(comment.startsWith("\3vorbis") && comment.contains("TITLE=标题") && comment.contains("LYRICS=歌词"));
        assertArrayEquals(setup, packets.get(1));
        assertArrayEquals(rest, tail(d, body));
    }

    @Test
    public void oggWithFewerThanThreePagesIsLeftAsItWas() throws Exception {
        // Only the identification and comment pages; with no third page, the tagger returns false.
        byte[] data = concat(oggPage(2, 0, vorbisPacket(1, 23)), oggPage(0, 1, vorbisPacket(3, 30)));
        File f = file("a.ogg", data);
        assertFalse(OggTagger.writeTags(f, "标题", "歌手", "歌词", COVER));
        assertArrayEquals(data, read(f));
    }
}
