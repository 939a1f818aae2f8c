/*
 * Compresses 64-byte blocks handed over by BlockDigest into its four state words d. Each block is
 * read as sixteen little-endian words and run through a left and a right line of four sixteen-step
 * groups, both starting from the same copy of d. The eight line results are then added back into
 * d. Padding, length counting and the final byte output stay in BlockDigest, so this class changes
 * only d.
 */
package zoz.reciteword.digest;

/**
 * Compresses 64-byte blocks into four 32-bit words held in d[0..3]. Each block runs two lines of
 * four sixteen-step rounds and adds their results back into d.
 */
public final class Ripemd128Digest extends BlockDigest {

    /**
     * Called from BlockDigest.update with either its own 64-byte buffer or a run of whole blocks
     * from the caller's array. len is a multiple of 64, so each loop pass takes one block; with
     * len 0 no pass runs and d stays unchanged.
     */
    @Override
    protected void processBlocks(byte[] b, int off, int len) {
        // With off 0 and len 128, end is 128: passes run at off 0 and 64, then the loop stops.
        final int end = off + len;
        while (off < end) {
            // Words are little-endian: bytes 01 02 03 04 give 0x04030201. The low three bytes need
            // & 0xff because a byte widens with sign extension; without the mask, a byte 0xFF
            // would set every upper bit. The top byte needs no mask because its extended sign bits
            // are shifted out by << 24.
            final int x0 = b[off + 0] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
            // Word i takes bytes 4i to 4i+3 from off, so x1 is built from bytes 4 to 7 and x15
            // from bytes 60 to 63.
            final int x1 = b[off + 4] & 0xff | (b[off + 5] & 0xff) << 8 | (b[off + 6] & 0xff) << 16 | b[off + 7] << 24;
            final int x2 = b[off + 8] & 0xff | (b[off + 9] & 0xff) << 8 | (b[off + 10] & 0xff) << 16 | b[off + 11] << 24;
            final int x3 = b[off + 12] & 0xff | (b[off + 13] & 0xff) << 8 | (b[off + 14] & 0xff) << 16 | b[off + 15] << 24;
            final int x4 = b[off + 16] & 0xff | (b[off + 17] & 0xff) << 8 | (b[off + 18] & 0xff) << 16 | b[off + 19] << 24;
            final int x5 = b[off + 20] & 0xff | (b[off + 21] & 0xff) << 8 | (b[off + 22] & 0xff) << 16 | b[off + 23] << 24;
            final int x6 = b[off + 24] & 0xff | (b[off + 25] & 0xff) << 8 | (b[off + 26] & 0xff) << 16 | b[off + 27] << 24;
            final int x7 = b[off + 28] & 0xff | (b[off + 29] & 0xff) << 8 | (b[off + 30] & 0xff) << 16 | b[off + 31] << 24;
            final int x8 = b[off + 32] & 0xff | (b[off + 33] & 0xff) << 8 | (b[off + 34] & 0xff) << 16 | b[off + 35] << 24;
            final int x9 = b[off + 36] & 0xff | (b[off + 37] & 0xff) << 8 | (b[off + 38] & 0xff) << 16 | b[off + 39] << 24;
            final int x10 = b[off + 40] & 0xff | (b[off + 41] & 0xff) << 8 | (b[off + 42] & 0xff) << 16 | b[off + 43] << 24;
            final int x11 = b[off + 44] & 0xff | (b[off + 45] & 0xff) << 8 | (b[off + 46] & 0xff) << 16 | b[off + 47] << 24;
            final int x12 = b[off + 48] & 0xff | (b[off + 49] & 0xff) << 8 | (b[off + 50] & 0xff) << 16 | b[off + 51] << 24;
            final int x13 = b[off + 52] & 0xff | (b[off + 53] & 0xff) << 8 | (b[off + 54] & 0xff) << 16 | b[off + 55] << 24;
            final int x14 = b[off + 56] & 0xff | (b[off + 57] & 0xff) << 8 | (b[off + 58] & 0xff) << 16 | b[off + 59] << 24;
            // The sixteen words stay fixed for the whole block, so they are read once here rather
            // than again in each group that reuses them.
            final int x15 = b[off + 60] & 0xff | (b[off + 61] & 0xff) << 8 | (b[off + 62] & 0xff) << 16 | b[off + 63] << 24;
            // two parallel lines over the same four state words
            int al = d[0];
            int ar = d[0];
            // The lines work on local copies because d itself must keep its old values until the
            // combining step at the end reads them.
            int bl = d[1];
            int br = d[1];
            int cl = d[2];
            int cr = d[2];
            int dl = d[3];
            int dr = d[3];

            // left line
            al = Integer.rotateLeft(al + (bl ^ cl ^ dl) + x0, 11);
            // Each step adds a boolean function of the other three words and one message word to
            // one word, then rotates it left. The updated word cycles a, d, c, b, so each step
            // reads the value the step before it just wrote. Int sums wrap modulo 2^32, which
            // these steps rely on.
            dl = Integer.rotateLeft(dl + (al ^ bl ^ cl) + x1, 14);
            // XOR makes a result bit 1 when an odd number of the three input bits are 1: with low
            // four bits dl 1100, al 1010, bl 0110 the result is 0000.
            cl = Integer.rotateLeft(cl + (dl ^ al ^ bl) + x2, 15);
            bl = Integer.rotateLeft(bl + (cl ^ dl ^ al) + x3, 12);
            al = Integer.rotateLeft(al + (bl ^ cl ^ dl) + x4, 5);
            dl = Integer.rotateLeft(dl + (al ^ bl ^ cl) + x5, 8);
            cl = Integer.rotateLeft(cl + (dl ^ al ^ bl) + x6, 7);
            // Rotation counts differ from step to step; in both lines every one lies between 5 and
            // 15.
            bl = Integer.rotateLeft(bl + (cl ^ dl ^ al) + x7, 9);
            al = Integer.rotateLeft(al + (bl ^ cl ^ dl) + x8, 11);
            dl = Integer.rotateLeft(dl + (al ^ bl ^ cl) + x9, 13);
            cl = Integer.rotateLeft(cl + (dl ^ al ^ bl) + x10, 14);
            bl = Integer.rotateLeft(bl + (cl ^ dl ^ al) + x11, 15);
            al = Integer.rotateLeft(al + (bl ^ cl ^ dl) + x12, 6);
            dl = Integer.rotateLeft(dl + (al ^ bl ^ cl) + x13, 7);
            cl = Integer.rotateLeft(cl + (dl ^ al ^ bl) + x14, 9);
            bl = Integer.rotateLeft(bl + (cl ^ dl ^ al) + x15, 8);

            // From here each group of sixteen steps uses a new boolean function and one constant.
            // Each group reads all sixteen words once, in its own order.
            al = Integer.rotateLeft(al + (bl & cl | ~bl & dl) + x7 + 1518500249, 7);
            // al & bl | ~al & cl takes each bit from bl where al has a 1 and from cl where al has
            // a 0: with low four bits al 1100, bl 1010, cl 0110 that gives 1000 | 0010 = 1010.
            dl = Integer.rotateLeft(dl + (al & bl | ~al & cl) + x4 + 1518500249, 6);
            cl = Integer.rotateLeft(cl + (dl & al | ~dl & bl) + x13 + 1518500249, 8);
            bl = Integer.rotateLeft(bl + (cl & dl | ~cl & al) + x1 + 1518500249, 13);
            al = Integer.rotateLeft(al + (bl & cl | ~bl & dl) + x10 + 1518500249, 11);
            dl = Integer.rotateLeft(dl + (al & bl | ~al & cl) + x6 + 1518500249, 9);
            cl = Integer.rotateLeft(cl + (dl & al | ~dl & bl) + x15 + 1518500249, 7);
            bl = Integer.rotateLeft(bl + (cl & dl | ~cl & al) + x3 + 1518500249, 15);
            al = Integer.rotateLeft(al + (bl & cl | ~bl & dl) + x12 + 1518500249, 7);
            dl = Integer.rotateLeft(dl + (al & bl | ~al & cl) + x0 + 1518500249, 12);
            cl = Integer.rotateLeft(cl + (dl & al | ~dl & bl) + x9 + 1518500249, 15);
            bl = Integer.rotateLeft(bl + (cl & dl | ~cl & al) + x5 + 1518500249, 9);
            al = Integer.rotateLeft(al + (bl & cl | ~bl & dl) + x2 + 1518500249, 11);
            dl = Integer.rotateLeft(dl + (al & bl | ~al & cl) + x14 + 1518500249, 7);
            cl = Integer.rotateLeft(cl + (dl & al | ~dl & bl) + x11 + 1518500249, 13);
            // This ends the left line's second group; al to dl carry straight into the or-not
            // group without being reset.
            bl = Integer.rotateLeft(bl + (cl & dl | ~cl & al) + x8 + 1518500249, 12);

            al = Integer.rotateLeft(al + ((bl | ~cl) ^ dl) + x3 + 1859775393, 11);
            // Or-not function: with low four bits al 1100, bl 1010, cl 0110, ~bl is 0101, the OR
            // with al gives 1101, and the XOR with cl gives 1011.
            dl = Integer.rotateLeft(dl + ((~bl | al) ^ cl) + x10 + 1859775393, 13);
            cl = Integer.rotateLeft(cl + ((~al | dl) ^ bl) + x14 + 1859775393, 6);
            bl = Integer.rotateLeft(bl + ((~dl | cl) ^ al) + x4 + 1859775393, 7);
            al = Integer.rotateLeft(al + ((~cl | bl) ^ dl) + x9 + 1859775393, 14);
            dl = Integer.rotateLeft(dl + ((~bl | al) ^ cl) + x15 + 1859775393, 9);
            cl = Integer.rotateLeft(cl + ((~al | dl) ^ bl) + x8 + 1859775393, 13);
            bl = Integer.rotateLeft(bl + ((~dl | cl) ^ al) + x1 + 1859775393, 15);
            al = Integer.rotateLeft(al + ((~cl | bl) ^ dl) + x2 + 1859775393, 14);
            dl = Integer.rotateLeft(dl + ((~bl | al) ^ cl) + x7 + 1859775393, 8);
            cl = Integer.rotateLeft(cl + ((~al | dl) ^ bl) + x0 + 1859775393, 13);
            bl = Integer.rotateLeft(bl + ((~dl | cl) ^ al) + x6 + 1859775393, 6);
            al = Integer.rotateLeft(al + ((~cl | bl) ^ dl) + x13 + 1859775393, 5);
            dl = Integer.rotateLeft(dl + ((~bl | al) ^ cl) + x11 + 1859775393, 12);
            cl = Integer.rotateLeft(cl + ((~al | dl) ^ bl) + x5 + 1859775393, 7);
            // (cl | ~dl) is the same value as (~dl | cl) in the steps above, since OR commutes.
            bl = Integer.rotateLeft(bl + ((cl | ~dl) ^ al) + x12 + 1859775393, 5);

            // The constant is written as a subtraction because its unsigned value exceeds
            // Integer.MAX_VALUE. Subtracting 1894007588 equals adding 2400959708 modulo 2^32.
            al = Integer.rotateLeft(al + (bl & dl | ~dl & cl) + x1 - 1894007588, 11);
            // Here cl does the selecting: al & cl | bl & ~cl takes bits from al where cl has a 1
            // and from bl elsewhere. With low four bits al 1100, bl 1010, cl 0110 that gives 0100
            // | 1000 = 1100.
            dl = Integer.rotateLeft(dl + (al & cl | bl & ~cl) + x9 - 1894007588, 12);
            cl = Integer.rotateLeft(cl + (dl & bl | al & ~bl) + x11 - 1894007588, 14);
            bl = Integer.rotateLeft(bl + (cl & al | dl & ~al) + x10 - 1894007588, 15);
            al = Integer.rotateLeft(al + (bl & dl | cl & ~dl) + x0 - 1894007588, 14);
            dl = Integer.rotateLeft(dl + (al & cl | bl & ~cl) + x8 - 1894007588, 15);
            cl = Integer.rotateLeft(cl + (dl & bl | al & ~bl) + x12 - 1894007588, 9);
            bl = Integer.rotateLeft(bl + (cl & al | dl & ~al) + x4 - 1894007588, 8);
            al = Integer.rotateLeft(al + (bl & dl | cl & ~dl) + x13 - 1894007588, 9);
            dl = Integer.rotateLeft(dl + (al & cl | bl & ~cl) + x3 - 1894007588, 14);
            cl = Integer.rotateLeft(cl + (dl & bl | al & ~bl) + x7 - 1894007588, 5);
            bl = Integer.rotateLeft(bl + (cl & al | dl & ~al) + x15 - 1894007588, 6);
            al = Integer.rotateLeft(al + (bl & dl | cl & ~dl) + x14 - 1894007588, 8);
            dl = Integer.rotateLeft(dl + (al & cl | bl & ~cl) + x5 - 1894007588, 6);
            cl = Integer.rotateLeft(cl + (dl & bl | al & ~bl) + x6 - 1894007588, 5);
            bl = Integer.rotateLeft(bl + (cl & al | dl & ~al) + x2 - 1894007588, 12);

            // right line
            ar = Integer.rotateLeft(ar + (br & dr | cr & ~dr) + x5 + 1352829926, 8);
            dr = Integer.rotateLeft(dr + (ar & cr | br & ~cr) + x14 + 1352829926, 9);
            cr = Integer.rotateLeft(cr + (dr & br | ar & ~br) + x7 + 1352829926, 9);
            br = Integer.rotateLeft(br + (cr & ar | dr & ~ar) + x0 + 1352829926, 11);
            ar = Integer.rotateLeft(ar + (br & dr | cr & ~dr) + x9 + 1352829926, 13);
            dr = Integer.rotateLeft(dr + (ar & cr | br & ~cr) + x2 + 1352829926, 15);
            cr = Integer.rotateLeft(cr + (dr & br | ar & ~br) + x11 + 1352829926, 15);
            br = Integer.rotateLeft(br + (cr & ar | dr & ~ar) + x4 + 1352829926, 5);
            ar = Integer.rotateLeft(ar + (br & dr | cr & ~dr) + x13 + 1352829926, 7);
            dr = Integer.rotateLeft(dr + (ar & cr | br & ~cr) + x6 + 1352829926, 7);
            cr = Integer.rotateLeft(cr + (dr & br | ar & ~br) + x15 + 1352829926, 8);
            br = Integer.rotateLeft(br + (cr & ar | dr & ~ar) + x8 + 1352829926, 11);
            ar = Integer.rotateLeft(ar + (br & dr | cr & ~dr) + x1 + 1352829926, 14);
            dr = Integer.rotateLeft(dr + (ar & cr | br & ~cr) + x10 + 1352829926, 14);
            cr = Integer.rotateLeft(cr + (dr & br | ar & ~br) + x3 + 1352829926, 12);
            br = Integer.rotateLeft(br + (cr & ar | dr & ~ar) + x12 + 1352829926, 6);

            // This is the same or-not function as the left line's third group, with another
            // constant and another word order.
            ar = Integer.rotateLeft(ar + ((~cr | br) ^ dr) + x6 + 1548603684, 9);
            dr = Integer.rotateLeft(dr + ((~br | ar) ^ cr) + x11 + 1548603684, 13);
            cr = Integer.rotateLeft(cr + ((~ar | dr) ^ br) + x3 + 1548603684, 15);
            br = Integer.rotateLeft(br + ((~dr | cr) ^ ar) + x7 + 1548603684, 7);
            ar = Integer.rotateLeft(ar + ((~cr | br) ^ dr) + x0 + 1548603684, 12);
            dr = Integer.rotateLeft(dr + ((~br | ar) ^ cr) + x13 + 1548603684, 8);
            cr = Integer.rotateLeft(cr + ((~ar | dr) ^ br) + x5 + 1548603684, 9);
            br = Integer.rotateLeft(br + ((~dr | cr) ^ ar) + x10 + 1548603684, 11);
            ar = Integer.rotateLeft(ar + ((~cr | br) ^ dr) + x14 + 1548603684, 7);
            // (ar | ~br) equals (~br | ar) as written in the neighbouring steps.
            dr = Integer.rotateLeft(dr + ((ar | ~br) ^ cr) + x15 + 1548603684, 7);
            cr = Integer.rotateLeft(cr + ((~ar | dr) ^ br) + x8 + 1548603684, 12);
            br = Integer.rotateLeft(br + ((~dr | cr) ^ ar) + x12 + 1548603684, 7);
            ar = Integer.rotateLeft(ar + ((~cr | br) ^ dr) + x4 + 1548603684, 6);
            dr = Integer.rotateLeft(dr + ((~br | ar) ^ cr) + x9 + 1548603684, 15);
            cr = Integer.rotateLeft(cr + ((~ar | dr) ^ br) + x1 + 1548603684, 13);
            br = Integer.rotateLeft(br + ((~dr | cr) ^ ar) + x2 + 1548603684, 11);

            // This is the choose function of the left line's second group: the first operand takes
            // bits from the second where it has a 1 and from the third where it has a 0.
            ar = Integer.rotateLeft(ar + (br & cr | ~br & dr) + x15 + 1836072691, 9);
            dr = Integer.rotateLeft(dr + (ar & br | ~ar & cr) + x5 + 1836072691, 7);
            cr = Integer.rotateLeft(cr + (dr & ar | ~dr & br) + x1 + 1836072691, 15);
            br = Integer.rotateLeft(br + (cr & dr | ~cr & ar) + x3 + 1836072691, 11);
            ar = Integer.rotateLeft(ar + (br & cr | ~br & dr) + x7 + 1836072691, 8);
            dr = Integer.rotateLeft(dr + (ar & br | ~ar & cr) + x14 + 1836072691, 6);
            cr = Integer.rotateLeft(cr + (dr & ar | ~dr & br) + x6 + 1836072691, 6);
            br = Integer.rotateLeft(br + (cr & dr | ~cr & ar) + x9 + 1836072691, 14);
            ar = Integer.rotateLeft(ar + (br & cr | ~br & dr) + x11 + 1836072691, 12);
            dr = Integer.rotateLeft(dr + (ar & br | ~ar & cr) + x8 + 1836072691, 13);
            cr = Integer.rotateLeft(cr + (dr & ar | ~dr & br) + x12 + 1836072691, 5);
            br = Integer.rotateLeft(br + (cr & dr | ~cr & ar) + x2 + 1836072691, 14);
            ar = Integer.rotateLeft(ar + (br & cr | ~br & dr) + x10 + 1836072691, 13);
            dr = Integer.rotateLeft(dr + (ar & br | ~ar & cr) + x0 + 1836072691, 13);
            cr = Integer.rotateLeft(cr + (dr & ar | ~dr & br) + x4 + 1836072691, 7);
            br = Integer.rotateLeft(br + (cr & dr | ~cr & ar) + x13 + 1836072691, 5);

            // As in the left line's first round, this XOR round adds no constant.
            ar = Integer.rotateLeft(ar + (br ^ cr ^ dr) + x8, 15);
            dr = Integer.rotateLeft(dr + (ar ^ br ^ cr) + x6, 5);
            cr = Integer.rotateLeft(cr + (dr ^ ar ^ br) + x4, 8);
            br = Integer.rotateLeft(br + (cr ^ dr ^ ar) + x1, 11);
            ar = Integer.rotateLeft(ar + (br ^ cr ^ dr) + x3, 14);
            dr = Integer.rotateLeft(dr + (ar ^ br ^ cr) + x11, 14);
            cr = Integer.rotateLeft(cr + (dr ^ ar ^ br) + x15, 6);
            br = Integer.rotateLeft(br + (cr ^ dr ^ ar) + x0, 14);
            ar = Integer.rotateLeft(ar + (br ^ cr ^ dr) + x5, 6);
            dr = Integer.rotateLeft(dr + (ar ^ br ^ cr) + x12, 9);
            cr = Integer.rotateLeft(cr + (dr ^ ar ^ br) + x2, 12);
            br = Integer.rotateLeft(br + (cr ^ dr ^ ar) + x13, 9);
            ar = Integer.rotateLeft(ar + (br ^ cr ^ dr) + x9, 12);
            dr = Integer.rotateLeft(dr + (ar ^ br ^ cr) + x7, 5);
            cr = Integer.rotateLeft(cr + (dr ^ ar ^ br) + x10, 15);
            br = Integer.rotateLeft(br + (cr ^ dr ^ ar) + x14, 8);

            // combine both lines into the state
            final int t = d[1] + cl + dr;
            // Each new word adds an old word to one value from each line, with positions shifted:
            // new d[1] takes old d[2], dl and ar.
            d[1] = d[2] + dl + ar;
            d[2] = d[3] + al + br;
            d[3] = d[0] + bl + cr;
            // d now holds the value the next block starts from, or the value BlockDigest.digest
            // writes out after the padding block.
            d[0] = t;
            // Advances exactly one block; the loop stops when off reaches end.
            off += 64;
        }
    }

}
