package org.fenberex.callmyapp.hash;

import com.google.common.hash.Hashing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A Bloom filter of strings, tested the way Guava's BloomFilter does it (MURMUR128_MITZ_64 over
 * the UTF-8 string): murmur3_128 gives two longs, and hash function i tests bit
 * (h1 + i * h2 & Long.MAX_VALUE) % bitCount. Bit n is bit (n & 7) of byte n >>> 3, which is also
 * how Guava's long words lie in little-endian bytes.
 */
public class BloomFilter {
    public final byte[] bits;
    public final int numHashFunctions;

    public BloomFilter(byte[] bits, int numHashFunctions) {
        this.bits = bits;
        this.numHashFunctions = numHashFunctions;
    }

    public boolean mightContain(String value) {
        final ByteBuffer hash = ByteBuffer.wrap(Hashing.murmur3_128().hashString(value, StandardCharsets.UTF_8).asBytes()).order(ByteOrder.LITTLE_ENDIAN);
        final long hash1 = hash.getLong(0);
        final long hash2 = hash.getLong(8);
        final long bitCount = bits.length * 8L;

        long combinedHash = hash1;
        for (int i = 0; i < numHashFunctions; i++) {
            final long bit = (combinedHash & Long.MAX_VALUE) % bitCount;

            if ((bits[(int) (bit >>> 3)] & (1 << (bit & 7))) == 0) {
                return false;
            }
            combinedHash += hash2;
        }
        return true;
    }
}
