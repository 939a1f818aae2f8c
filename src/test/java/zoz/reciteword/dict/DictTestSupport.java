/*
 * Builds what the dictionary tests need. startApp prepares a Robolectric application and sends
 * network traffic through a stub HTTP server. waitFor polls a condition while it pumps the main
 * looper. writeStarDict and writeMdx write dictionary files byte by byte. writeMdx frames,
 * scrambles and checksums its sections through block, encrypt and adler32, and both writers save
 * through write. Both writers sort their entries by key with a TreeMap, so the same map always
 * yields the same bytes, with keys in ascending String order.
 */
package zoz.reciteword.dict;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import stub.StubServer;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the dictionary tests: the app with its permissions and the stub server,
 * waiting for background work, and dictionary files.
 */
final class DictTestSupport {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DictTestSupport() {
    }

    /** Grants the permissions, mounts storage, installs the bundled databases and starts the stub server as the proxy. */
    static HttpServer startApp(Application app, String... permissions) throws IOException {
        // The server this returns is still running, and the calling test must stop it.
        shadowOf(app).grantPermissions(permissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordDatabase.getInstance(app).initDatabases();
        HttpServer server = StubServer.start(0);
        StubServer.useAsProxy(server);
        return server;
    }

    /** Runs the main looper until the condition holds (background threads run for real). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition at most 200 times. Each pass sleeps 25 ms of real time so that
        // worker threads make progress, then advances the paused main looper by 50 ms so that
        // posted and delayed callbacks run. The wait is therefore about 5 s of wall time (200 × 25
        // ms) at most. The condition is tested before the first sleep, so a condition that already
        // holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // This last check turns a timeout into an assertion failure instead of a silent return.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A StarDict dictionary of plain-text entries: name.ifo, name.idx and name.dict.dz. */
    static void writeStarDict(File dir, String name, Map<String, String> entries) throws IOException {
        // Creates the directory tree if needed; a directory that already exists is fine.
        dir.mkdirs();
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream idxOut = new DataOutputStream(idx);
        // Each idx record holds the UTF-8 word, a NUL, then the big-endian 32-bit offset and
        // length of its text in the uncompressed dict data.
        for (Map.Entry<String, String> e : new TreeMap<>(entries).entrySet()) {
            byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
            idxOut.write(e.getKey().getBytes(StandardCharsets.UTF_8));
            idxOut.write(0);
            // The offset is the size of the dict buffer before this entry is appended. For
            // example, texts of 3 and 5 bytes get offsets 0 and 3.
            idxOut.writeInt(dict.size());
            idxOut.writeInt(data.length);
            dict.write(data);
        }
        // wordcount is the size of the map, and idxfilesize is the exact byte length of the idx
        // written below. sametypesequence=m makes every entry plain text, so the dict holds the
        // raw text with no type bytes.
        write(new File(dir, name + ".ifo"), ("StarDict's dict ifo file\nversion=2.4.2\nbookname=" + name
                + "\nwordcount=" + entries.size() + "\nidxfilesize=" + idx.size() + "\nsametypesequence=m\n")
                .getBytes(StandardCharsets.UTF_8));
        write(new File(dir, name + ".idx"), idx.toByteArray());
        // The body is one plain gzip stream with no dictzip chunk table. Closing it through
        // try-with-resources writes the gzip trailer.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, name + ".dict.dz")))) {
            out.write(dict.toByteArray());
        }
    }

    /**
     * An MDict 2.0 file with encrypted key block info; keys and records go two to a block, the
     * blocks alternately zlib-compressed and raw.
     */
    static void writeMdx(File file, Map<String, String> entries) throws IOException {
        // Each loop pass takes two consecutive sorted entries, so n entries make (n + 1) / 2
        // blocks. For example, 5 entries make blocks of 2, 2 and 1.
        List<Map.Entry<String, String>> list = new ArrayList<>(new TreeMap<>(entries).entrySet());
        ByteArrayOutputStream keyBlocks = new ByteArrayOutputStream();
        ByteArrayOutputStream recordBlocks = new ByteArrayOutputStream();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        ByteArrayOutputStream recordInfo = new ByteArrayOutputStream();
        DataOutputStream infoOut = new DataOutputStream(info);
        DataOutputStream recordInfoOut = new DataOutputStream(recordInfo);
        // Counts the decompressed record bytes of all earlier blocks, so each key's record offset
        // is global across every record block, not local to its own block.
        long recordOffset = 0;
        for (int start = 0; start < list.size(); start += 2) {
            List<Map.Entry<String, String>> chunk = list.subList(start, Math.min(start + 2, list.size()));
            ByteArrayOutputStream keys = new ByteArrayOutputStream();
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            DataOutputStream keysOut = new DataOutputStream(keys);
            for (Map.Entry<String, String> e : chunk) {
                // Each key entry is a big-endian 64-bit record offset, then the UTF-8 key and a
                // NUL. Each record is the text plus CRLF and a NUL.
                keysOut.writeLong(recordOffset + records.size());
                keysOut.write(e.getKey().getBytes(StandardCharsets.UTF_8));
                keysOut.write(0);
                records.write((e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                records.write(0);
            }
            // start steps by 2, so start % 4 alternates 0, 2, 0 and so on. The first pair gets
            // zlib keys and raw records, the next pair the reverse, so both sections contain both
            // block types once there are at least 3 entries.
            boolean zlib = start % 4 == 0;
            byte[] keyBlock = block(zlib, keys.toByteArray());
            byte[] recordBlock = block(!zlib, records.toByteArray());
            keyBlocks.write(keyBlock);
            recordBlocks.write(recordBlock);
            // For each block, the record info holds the stored size (including the 8-byte block
            // header) and then the decompressed size.
            recordInfoOut.writeLong(recordBlock.length);
            recordInfoOut.writeLong(records.size());
            recordOffset += records.size();
            // Each key-info entry is the entry count, then the first and last keys (each a 16-bit
            // length from key.length(), the bytes and a NUL), then the stored and decompressed key
            // block sizes.
            infoOut.writeLong(chunk.size());
            for (String key : new String[]{chunk.get(0).getKey(), chunk.get(chunk.size() - 1).getKey()}) {
                infoOut.writeShort(key.length());
                infoOut.write(key.getBytes(StandardCharsets.UTF_8));
                infoOut.write(0);
            }
            infoOut.writeLong(keyBlock.length);
            infoOut.writeLong(keys.size());
        }
        // The key info is always zlib-framed and then scrambled in place. encrypt keys on bytes 4
        // to 7, which hold the adler32 that block wrote, and changes only bytes 8 onward, so the
        // type and checksum stay readable.
        byte[] infoBlock = block(true, info.toByteArray());
        encrypt(infoBlock);

        ByteArrayOutputStream mdx = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(mdx);
        // The header is UTF-16LE XML ending in a NUL, and its Encrypted flag matches the encrypted
        // key info written below. Its length prefix is big-endian.
        byte[] header = ("<Dictionary GeneratedByEngineVersion=\"2.0\" RequiredEngineVersion=\"2.0\" Encrypted=\"2\" "
                + "Encoding=\"UTF-8\" Format=\"Html\" Title=\"Test\"/>\r\n\0").getBytes(StandardCharsets.UTF_16LE);
        out.writeInt(header.length);
        out.write(header);
        // reverseBytes writes the header checksum little-endian, unlike the key header's checksum
        // below.
        out.writeInt(Integer.reverseBytes(adler32(header)));
        ByteArrayOutputStream keyHeader = new ByteArrayOutputStream();
        DataOutputStream keyHeaderOut = new DataOutputStream(keyHeader);
        // The key section header is five big-endian 64-bit numbers: block count, entry count,
        // decompressed and stored key-info sizes, and total key block bytes. Its own adler32
        // follows it.
        keyHeaderOut.writeLong((list.size() + 1) / 2);
        keyHeaderOut.writeLong(list.size());
        keyHeaderOut.writeLong(info.size());
        keyHeaderOut.writeLong(infoBlock.length);
        keyHeaderOut.writeLong(keyBlocks.size());
        out.write(keyHeader.toByteArray());
        out.writeInt(adler32(keyHeader.toByteArray()));
        out.write(infoBlock);
        out.write(keyBlocks.toByteArray());
        // The record section header uses the same layout: block count, entry count, record-info
        // size and total record block bytes. The info and the blocks follow it with no checksum.
        out.writeLong((list.size() + 1) / 2);
        out.writeLong(list.size());
        out.writeLong(recordInfo.size());
        out.writeLong(recordBlocks.size());
        out.write(recordInfo.toByteArray());
        out.write(recordBlocks.toByteArray());
        // file must have a parent path, because its directories are created here.
        file.getParentFile().mkdirs();
        write(file, mdx.toByteArray());
    }

    /** Type (2 zlib, 0 raw, little-endian), adler32 of the data (big-endian), stored data. */
    private static byte[] block(boolean zlib, byte[] data) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(block);
        // The checksum covers the uncompressed data, so a reader checks it after inflating. For
        // example, type 2 is stored as the bytes 02 00 00 00.
        out.writeInt(Integer.reverseBytes(zlib ? 2 : 0));
        out.writeInt(adler32(data));
        if (zlib) {
            // The deflater writes zlib format into the same buffer, straight after the 8 header
            // bytes. finish flushes the zlib trailer without closing the shared stream, and
            // DataOutputStream holds no buffered bytes that would need a flush.
            DeflaterOutputStream deflater = new DeflaterOutputStream(block);
            deflater.write(data);
            deflater.finish();
        } else {
            out.write(data);
        }
        return block.toByteArray();
    }

    /** MDict's key-info encryption, keyed with RIPEMD-128 of bytes 4..8 and 0x3695. */
    private static void encrypt(byte[] b) {
        // The key is the 16-byte RIPEMD-128 digest of the block's checksum bytes followed by four
        // fixed bytes.
        RIPEMD128Digest digest = new RIPEMD128Digest();
        digest.update(b, 4, 4);
        digest.update(new byte[]{(byte) 0x95, 0x36, 0, 0}, 0, 4);
        byte[] key = new byte[16];
        digest.doFinal(key, 0);
        int previous = 0x36;
        // Each byte from offset 8 onward is XORed with the previous output byte (starting at
        // 0x36), with its index from 8 modulo 256, and with a key byte that cycles every 16 bytes.
        // Its nibbles are then swapped, so t = 0x1A is stored as 0xA1. Each output feeds the next
        // byte, so the loop must run in order.
        for (int i = 8; i < b.length; i++) {
            int t = (b[i] & 0xff) ^ previous ^ ((i - 8) & 0xff) ^ (key[(i - 8) % 16] & 0xff);
            previous = ((t >> 4) | (t << 4)) & 0xff;
            b[i] = (byte) previous;
        }
    }

    /**
     * The int cast keeps the low 32 bits, which hold the whole Adler-32 value.
     */
    private static int adler32(byte[] data) {
        Adler32 adler = new Adler32();
        adler.update(data);
        return (int) adler.getValue();
    }

    /**
     * Creates or truncates the file, and closes it even when the write fails.
     */
    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
