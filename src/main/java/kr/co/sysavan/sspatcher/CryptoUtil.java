package kr.co.sysavan.sspatcher;

/**
 * Crypto errors. The hex helpers live in {@link Crypto.AesCipher}.
 */
public class CryptoUtil {
    /** A cipher text that can't be decrypted. */
    public static class CryptoException extends Exception {
    }
}
