package zoz.reciteword.mdict;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import zoz.reciteword.digest.Ripemd128Digest;

/**
 * Reads an MDict .mdx dictionary of format 2.0, with blocks stored raw or zlib-compressed. The
 * constructor reads the index (first and last key of each key block, sizes of the record blocks);
 * lookup then reads only the key block that can hold the word and the record block of its entry.
 * A file that cannot be read gives a dictionary without entries.
 */
public class MdxDictionary {

    private final String path;
    private Charset charset = Charset.forName("UTF-8");
    /** Bytes per character of the terminator: 2 for UTF-16, else 1. */
    private int unit = 1;

    private final List<KeyBlock> keyBlocks = new ArrayList<>();
    /** Start in the file and in the joined, decompressed records of each record block. */
    private long[] recordFileOffsets = new long[0];
    private long[] recordTextOffsets = new long[0];
    private long[] recordCompSizes = new long[0];

    private static class KeyBlock {
        String firstKey, lastKey;
        long fileOffset, compSize;
    }

    public MdxDictionary(String path) {
        this.path = path;
        try {
            readIndex();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            keyBlocks.clear();
        }
    }

    /**
     * Returns the entry's HTML, or null when the word is not in the dictionary. Keys compare
     * without regard to case.
     */
    public String lookup(String keyword) {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            for (KeyBlock block : keyBlocks) {
                if (keyword.compareToIgnoreCase(block.firstKey) < 0 || keyword.compareToIgnoreCase(block.lastKey) > 0) {
                    continue;
                }
                byte[] keys = decompress(readAt(in, block.fileOffset, block.compSize));
                int pos = 0;
                while (pos < keys.length) {
                    long recordOffset = getLong(keys, pos);
                    int end = findTerminator(keys, pos + 8);
                    String key = new String(keys, pos + 8, end - pos - 8, charset);
                    if (key.equalsIgnoreCase(keyword)) {
                        return readRecord(in, recordOffset);
                    }
                    pos = end + unit;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String readRecord(RandomAccessFile in, long textOffset) throws IOException {
        for (int i = recordTextOffsets.length - 2; i >= 0; i--) {
            if (textOffset >= recordTextOffsets[i]) {
                byte[] records = decompress(readAt(in, recordFileOffsets[i], recordCompSizes[i]));
                int start = (int) (textOffset - recordTextOffsets[i]);
                int end = findTerminator(records, start);
                return new String(records, start, end - start, charset);
            }
        }
        return null;
    }

    private void readIndex() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            int headerSize = in.readInt();
            byte[] headerBytes = new byte[headerSize];
            in.readFully(headerBytes);
            Map<String, String> header = parseHeader(new String(headerBytes, "UTF-16LE"));
            // the header's adler32 checksum follows
            in.skipBytes(4);

            if (Float.parseFloat(header.get("GeneratedByEngineVersion")) < 2.0f) {
                throw new IOException("only MDict format 2.0 is read: " + path);
            }
            int encrypted = header.containsKey("Encrypted") && header.get("Encrypted").matches("\\d+")
                    ? Integer.parseInt(header.get("Encrypted")) : 0;
            if ((encrypted & 1) != 0) {
                throw new IOException("record header encrypted with a user key: " + path);
            }
            String encoding = header.get("Encoding");
            if (encoding == null || encoding.isEmpty() || encoding.equalsIgnoreCase("UTF-8")) {
                charset = Charset.forName("UTF-8");
            } else if (encoding.toUpperCase().startsWith("UTF-16")) {
                charset = Charset.forName("UTF-16LE");
                unit = 2;
            } else if (encoding.equalsIgnoreCase("GBK") || encoding.equalsIgnoreCase("GB2312")) {
                charset = Charset.forName("GB18030");
            } else {
                charset = Charset.forName(encoding);
            }

            // key section: block count, entry count, decompressed and stored size of the key block
            // info, size of all key blocks, checksum
            long keyBlockCount = in.readLong();
            in.readLong();
            in.readLong();
            long keyInfoSize = in.readLong();
            in.readLong();
            in.skipBytes(4);
            byte[] keyInfo = new byte[(int) keyInfoSize];
            in.readFully(keyInfo);
            if ((encrypted & 2) != 0) {
                decryptKeyInfo(keyInfo);
            }
            keyInfo = decompress(keyInfo);

            long offset = in.getFilePointer();
            int pos = 0;
            for (long i = 0; i < keyBlockCount; i++) {
                KeyBlock block = new KeyBlock();
                pos += 8; // entries in the block
                int size = getShort(keyInfo, pos) * unit;
                block.firstKey = new String(keyInfo, pos + 2, size, charset);
                pos += 2 + size + unit;
                size = getShort(keyInfo, pos) * unit;
                block.lastKey = new String(keyInfo, pos + 2, size, charset);
                pos += 2 + size + unit;
                block.compSize = getLong(keyInfo, pos);
                pos += 16; // stored and decompressed size
                block.fileOffset = offset;
                offset += block.compSize;
                keyBlocks.add(block);
            }

            // record section: block count, entry count, size of the block info, size of all blocks
            in.seek(offset);
            int recordBlockCount = (int) in.readLong();
            in.readLong();
            in.readLong();
            in.readLong();
            recordFileOffsets = new long[recordBlockCount];
            recordTextOffsets = new long[recordBlockCount + 1];
            recordCompSizes = new long[recordBlockCount];
            long fileOffset = in.getFilePointer() + recordBlockCount * 16L;
            for (int i = 0; i < recordBlockCount; i++) {
                recordCompSizes[i] = in.readLong();
                recordFileOffsets[i] = fileOffset;
                recordTextOffsets[i + 1] = recordTextOffsets[i] + in.readLong();
                fileOffset += recordCompSizes[i];
            }
        }
    }

    private static Map<String, String> parseHeader(String xml) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"(.*?)\"", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            attributes.put(m.group(1), m.group(2));
        }
        return attributes;
    }

    /**
     * The key block info is encrypted from byte 8 on with the RIPEMD-128 of its bytes 4..8 and
     * the number 0x3695 (little-endian): each byte has its halves swapped, then is XORed with the
     * previous stored byte, its index and a key byte.
     */
    private static void decryptKeyInfo(byte[] block) {
        Ripemd128Digest digest = new Ripemd128Digest();
        digest.update(block, 4, 4);
        digest.update(new byte[]{(byte) 0x95, 0x36, 0, 0});
        byte[] key = digest.digest();
        int previous = 0x36;
        for (int i = 8; i < block.length; i++) {
            int b = block[i] & 0xff;
            int t = ((b >> 4) | (b << 4)) & 0xff;
            block[i] = (byte) (t ^ previous ^ ((i - 8) & 0xff) ^ (key[(i - 8) % key.length] & 0xff));
            previous = b;
        }
    }

    /**
     * A stored block is a 4-byte type (0 raw, 2 zlib), a 4-byte checksum and the data.
     */
    private static byte[] decompress(byte[] block) throws IOException {
        int type = block[0] & 0xff;
        if (type == 0) {
            byte[] data = new byte[block.length - 8];
            System.arraycopy(block, 8, data, 0, data.length);
            return data;
        }
        if (type != 2) {
            throw new IOException("unsupported MDict block type " + type);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(block, 8, block.length - 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(block.length * 4);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    private static byte[] readAt(RandomAccessFile in, long offset, long size) throws IOException {
        byte[] data = new byte[(int) size];
        in.seek(offset);
        in.readFully(data);
        return data;
    }

    /** Index of the terminator (one or two zero bytes) from start, or the end of the data. */
    private int findTerminator(byte[] data, int start) {
        int i = start;
        while (i + unit <= data.length) {
            if (data[i] == 0 && (unit == 1 || data[i + 1] == 0)) {
                return i;
            }
            i += unit;
        }
        return data.length;
    }

    private static long getLong(byte[] b, int pos) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[pos + i] & 0xff);
        }
        return v;
    }

    private static int getShort(byte[] b, int pos) {
        return (b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff);
    }
}
