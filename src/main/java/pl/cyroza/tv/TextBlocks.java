/*
 * Keeps a 16384-bit fingerprint of every three-character window of the text added to it, for cheap
 * substring pre-filtering. add sets one bit per window, required computes the bits a query needs,
 * and accepts checks them against a bits array. A match can be a false positive but never a false
 * negative, and a query shorter than three characters yields no keys and always passes.
 */
package pl.cyroza.tv;

import java.util.Arrays;

final class TextBlocks {
    private static final int BYTES = 2048;
    static final int ROWS = 256;
    final byte[] bits = new byte[BYTES];

    // Hashes the three characters at offset to one of 16384 bit positions.
    private static int bit(String value, int offset) {
        int hash = value.charAt(offset) * 31 + value.charAt(offset + 1);
        hash = hash * 31 + value.charAt(offset + 2);
        return (hash ^ (hash >>> 12)) & 0x3fff;
    }

    void add(String value) {
        for (int i = 0; i + 2 < value.length(); i++) {
            int position = bit(value, i);
            // The high 11 bits pick the byte and the low 3 bits pick the bit: position 1234 sets
            // bit 2 of byte 154.
            bits[position >>> 3] |= 1 << (position & 7);
        }
    }

    void clear() {
        Arrays.fill(bits, (byte) 0);
    }

    static int[] required(String value) {
        int count = Math.max(0, value.length() - 2);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = bit(value, i);
        return result;
    }

    static boolean accepts(byte[] searchable, int[] keys) {
        for (int key : keys) {
            if ((searchable[key >>> 3] & (1 << (key & 7))) == 0) return false;
        }
        return true;
    }
}
