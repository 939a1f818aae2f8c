package zoz.reciteword.digest;

/**
 * Base of the digests of the MD4 family: four 32-bit state words in d, input gathered into 64-byte
 * blocks for processBlocks, and the last block padded with 0x80, zeros and the bit length, all
 * little-endian. One instance digests one message.
 */
public abstract class BlockDigest {
    protected final int[] d = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};

    private final byte[] buffer = new byte[64];
    private int buffered;
    private long length;

    /**
     * Compresses len bytes from off into d; len is a multiple of 64.
     */
    protected abstract void processBlocks(byte[] b, int off, int len);

    public void update(byte[] b) {
        update(b, 0, b.length);
    }

    public void update(byte[] b, int off, int len) {
        length += len;
        if (buffered > 0) {
            int n = Math.min(len, 64 - buffered);
            System.arraycopy(b, off, buffer, buffered, n);
            buffered += n;
            off += n;
            len -= n;
            if (buffered < 64) {
                return;
            }
            processBlocks(buffer, 0, 64);
            buffered = 0;
        }
        int whole = len & ~63;
        if (whole > 0) {
            processBlocks(b, off, whole);
            off += whole;
            len -= whole;
        }
        System.arraycopy(b, off, buffer, 0, len);
        buffered = len;
    }

    public byte[] digest() {
        long bits = length << 3;
        byte[] pad = new byte[(buffered < 56 ? 56 : 120) - buffered + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[pad.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(pad);
        byte[] out = new byte[d.length * 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (d[i >> 2] >>> (8 * (i & 3)));
        }
        return out;
    }
}
