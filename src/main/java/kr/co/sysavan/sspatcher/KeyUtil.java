package kr.co.sysavan.sspatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyUtil {
    /**
     * Stretches a key to exactly {@code length} bytes: SHA-256 of the key, then SHA-256 of the
     * previous block and the key, block after block, cut at {@code length}. The same key always
     * gives the same bytes.
     */
    public static byte[] expand(byte[] key, int length) {
        // A length of 0 gives an empty array; a negative length throws.
        byte[] out = new byte[length];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[0];
            int pos = 0;
            while (pos < length) {
                // Empty in the first round, so block one is SHA-256(key). For length 40: the 32
                // bytes of block one, then 8 bytes of SHA-256(block one + key).
                digest.update(block);
                digest.update(key);
                // digest() also resets, so each round hashes only the previous block and the key.
                block = digest.digest();
                int n = Math.min(block.length, length - pos);
                System.arraycopy(block, 0, out, pos, n);
                pos += n;
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
        return out;
    }
}
