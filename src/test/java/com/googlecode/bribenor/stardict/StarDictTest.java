/*
 * Builds a small dictionary on disk in the ifo/idx/dict/syn layout and checks lookups through
 * StarDict against it, once with a plain .dict file and once with a dictzip .dict.dz. writeDict
 * turns ENTRIES into idx records and one run of concatenated meanings, adds one synonym record and
 * an ifo header, and returns the common path prefix the StarDict constructor takes. dictzip and
 * writeShortLE build the compressed variant in 16-byte chunks, so that each entry's meaning is
 * read across a chunk boundary.
 */
package com.googlecode.bribenor.stardict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarDictTest {
    /**
     * Listed in case-insensitive alphabetical order ("band" before "Bank"), which is the order the
     * idx file stores them in. The meanings are ASCII, so their UTF-8 lengths are 23, 22, 19, 20
     * and 24 bytes, 108 in all.
     */
    static final String[][] ENTRIES = {
            {"apple", "a round fruit\nof a tree"},
            {"apple pie", "a pie made with apples"},
            {"banana", "a long yellow fruit"},
            {"band", "a group of musicians"},
            {"Bank", "a place that keeps money"},
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes name.ifo, name.idx, name.dict (or name.dict.dz in 16-byte dictzip chunks) and name.syn. */
    public static String writeDict(File dir, String name, boolean dictzip) throws IOException {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        ByteArrayOutputStream idxBytes = new ByteArrayOutputStream();
        DataOutputStream idx = new DataOutputStream(idxBytes);
        for (String[] entry : ENTRIES) {
            byte[] meaning = entry[1].getBytes(StandardCharsets.UTF_8);
            idx.write(entry[0].getBytes(StandardCharsets.UTF_8));
            idx.write(0);
            // Each idx record is the word, a zero byte, then the meaning's offset and length in
            // the dict data as big-endian ints. Reading dict.size() before the meaning is appended
            // is what makes it the offset: 0, 23, 45, 64 and 84.
            idx.writeInt(dict.size());
            idx.writeInt(meaning.length);
            dict.write(meaning);
        }
        ByteArrayOutputStream synBytes = new ByteArrayOutputStream();
        DataOutputStream syn = new DataOutputStream(synBytes);
        // The one synonym record has the same zero-terminated word, followed only by an index into
        // the idx entries: 0, the first entry, "apple".
        syn.write("pomme".getBytes(StandardCharsets.UTF_8));
        syn.write(0);
        syn.writeInt(0);
        String base = new File(dir, name).getPath();
        // idxfilesize must match the idx bytes written, 14 + 18 + 15 + 13 + 13 = 73, since each
        // record is the word plus 9 bytes.
        Files.write(new File(base + ".ifo").toPath(), ("StarDict's dict ifo file\nversion=3.0.0\nbookname=Test Fruit\n"
                + "wordcount=" + ENTRIES.length + "\nsynwordcount=1\nidxfilesize=" + idxBytes.size()
                + "\nsametypesequence=m\nlang=en-fa\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base + ".idx").toPath(), idxBytes.toByteArray());
        Files.write(new File(base + ".syn").toPath(), synBytes.toByteArray());
        Files.write(new File(base + (dictzip ? ".dict.dz" : ".dict")).toPath(),
                dictzip ? dictzip(dict.toByteArray(), 16) : dict.toByteArray());
        return base;
    }

    static byte[] dictzip(byte[] plain, int chunkLength) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Rounds up: 108 bytes in 16-byte chunks gives 7 chunks, the last one holding the final 12
        // bytes.
        int chunks = (plain.length + chunkLength - 1) / chunkLength;
        int[] sizes = new int[chunks];
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        byte[] buffer = new byte[1024];
        for (int i = 0; i < chunks; i++) {
            int start = i * chunkLength;
            deflater.setInput(plain, start, Math.min(chunkLength, plain.length - start));
            int before = body.size();
            int n;
            // FULL_FLUSH ends each chunk on a byte boundary and resets the compression history, so
            // a reader can inflate any chunk from its own offset without the ones before it. The
            // loop drains output until deflate returns 0.
            while ((n = deflater.deflate(buffer, 0, buffer.length, Deflater.FULL_FLUSH)) > 0) {
                body.write(buffer, 0, n);
            }
            sizes[i] = body.size() - before;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 2, 3});
        // The extra field holds the 'RA' id and its 2-byte length (4 bytes), then version, chunk
        // length and chunk count (6 bytes), then one 2-byte size per chunk: 4 + 6 + 14 = 24 for
        // seven chunks.
        int extra = 4 + 6 + 2 * chunks;
        writeShortLE(out, extra);
        out.write('R');
        out.write('A');
        writeShortLE(out, 6 + 2 * chunks);
        writeShortLE(out, 1);
        writeShortLE(out, chunkLength);
        writeShortLE(out, chunks);
        for (int size : sizes) {
            writeShortLE(out, size);
        }
        body.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Writes the low 16 bits, low byte first, so 24 becomes 24, 0; any higher bits are dropped.
     */
    static void writeShortLE(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    @Test
    public void looksUpWordsSynonymsAndSuggestions() throws IOException {
        StarDict dict = new StarDict(writeDict(folder.getRoot(), "fruit", false), false);
        assertEquals("Test Fruit", dict.k());
        assertEquals("fruit", dict.l());
        assertEquals("en", dict.C);
        assertEquals("fa", dict.D);
        assertNull("nothing is found before the dictionary is loaded", dict.d("apple"));
        dict.b();

        assertEquals("a round fruit\nof a tree", dict.d("apple"));
        assertEquals("a place that keeps money", dict.d("bank"));
        assertEquals("a round fruit<br>of a tree", dict.e("Apple"));
        assertEquals("a round fruit\nof a tree", dict.d("pomme"));
        assertEquals(Arrays.asList("apple"), dict.i("pomme", true));
        assertTrue(dict.r("pomme"));
        assertEquals(Arrays.asList("banana", "band", "Bank"), dict.h("ba"));
        assertEquals(Arrays.asList("band"), dict.h("bAnd"));
        assertEquals(Arrays.asList("apple pie"), dict.y("apple"));

        assertNull(dict.d("cherry"));
        assertTrue(dict.q("cherry") < 0);
        assertFalse(dict.r("cherry"));
        assertTrue(dict.h("ch").isEmpty());

        dict.A();
        assertNull("nothing is found once the dictionary is unloaded", dict.d("apple"));
    }

    @Test
    public void readsDictzipChunksAcrossBoundaries() throws IOException {
        // With offsets 0, 23, 45, 64 and 84 and 16-byte chunks, every meaning spans two chunks.
        // For example, "apple pie" at bytes 23 to 44 reaches into chunks 1 and 2.
        StarDict dict = new StarDict(writeDict(folder.getRoot(), "fruitdz", true), false);
        dict.b();
        for (String[] entry : ENTRIES) {
            assertEquals(entry[1], dict.d(entry[0]));
        }
    }
}
