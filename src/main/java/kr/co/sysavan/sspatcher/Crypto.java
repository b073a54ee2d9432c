/*
 * Encrypts and decrypts strings and byte arrays with AES under keys built from a password. Text
 * from encryptString has the form "]" + hex ciphertext + "]" + hex IV + "]" + hex salt, using
 * AES/CBC with a PBKDF2 key that is cached per password and salt. decryptString parses that form,
 * falling back to this instance's stored IV and salt when those fields are absent, and passes any
 * text not starting with "]" to the nested AesCipher. AesCipher handles Base64-wrapped hex text
 * under a key built from the raw password bytes by KeyUtil.expand. The salt and IV held by the
 * instance are created once, on first use, and then reused.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /**
     * Created once by getSalt as 32 random bytes and then reused by every encryptString and
     * encryptBytes call on this instance; decryptString falls back to it when the text carries no
     * salt.
     */
    private byte[] salt = null;
    /**
     * Created once by getIv as 16 random bytes; encryptBytes always uses it and decryptString
     * falls back to it, but encryptString draws a fresh IV each call instead.
     */
    private byte[] iv = null;
    /**
     * Maps the digest from deriveCacheKey to the derived key, so PBKDF2 runs once per password and
     * salt pair; it is only touched inside the synchronized deriveKey.
     */
    private HashMap<String, SecretKey> keyCache = new HashMap<String, SecretKey>();

    public synchronized SecretKey deriveKey(String password, byte[] salt) {
        String cacheKey = deriveCacheKey(password, salt);
        SecretKey derivedKey = keyCache.get(cacheKey);
        if (derivedKey == null) {
            // 100 PBKDF2 iterations producing 256 bits, which gives a 32-byte AES key.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 100, 256);
            try {
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
                derivedKey = new SecretKeySpec(keyBytes, "AES");
            } catch (Exception ex) {
                // On failure derivedKey stays null and null is returned to the caller.
                ex.printStackTrace();
            }
            // A failed derivation is not cached, so the next call with the same inputs tries
            // again.
            if (derivedKey != null)
                keyCache.put(cacheKey, derivedKey);
        }
        return derivedKey;
    }

    /**
     * The key is the SHA-256 of the password bytes followed by the salt, turned into a String, so
     * different salts give different cache entries for the same password.
     */
    private static String deriveCacheKey(String password, byte[] salt) {
        String cacheKey = password;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(password.getBytes());
            digest.update(salt);
            byte[] bytes = digest.digest();
            cacheKey = new String(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 the password plus hex salt is used, which still separates entries by
            // salt.
            cacheKey = password + AesCipher.toHex(salt);
        }
        return cacheKey;
    }

    public synchronized String encryptString(String password, String plainText) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(plainText))
            return null;
        byte[] bytes = plainText.getBytes("UTF-8");
        byte[] salt = getSalt();
        byte[] iv = randomBytes(16);
        byte[] encrypted = encrypt(bytes, deriveKey(password, salt), iv);
        // For "abc", PKCS5 padding gives one 16-byte block, so the result is "]" + 32 hex chars +
        // "]" + 32 hex chars of IV + "]" + 64 hex chars of salt.
        return "]" + AesCipher.toHex(encrypted) + "]" + AesCipher.toHex(iv) +
                "]" + AesCipher.toHex(salt);
    }

    public static byte[] encrypt(byte[] data, SecretKey key, byte[] iv) {
        return crypt(data, key, iv, true);
    }

    public static byte[] decrypt(byte[] data, SecretKey key, byte[] iv) {
        return crypt(data, key, iv, false);
    }

    private static byte[] crypt(byte[] data, SecretKey key, byte[] iv, boolean encrypt) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Every checked crypto error, including a bad-padding failure on a wrong key, is
            // rethrown unchecked, so encrypt and decrypt declare no exceptions.
            throw new RuntimeException("This is unconceivable!", e);
        }
    }

    public synchronized String decryptString(String password, String cipherText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, CryptoUtil.CryptoException {
        if (TextUtils.isEmpty(cipherText))
            return null;

        String decrypted = null;
        // The leading "]" makes split return an empty first token, so "]AB]CD]EF" gives ["", "AB",
        // "CD", "EF"] and the ciphertext is tokens[1]; split drops trailing empty tokens, so "]AB"
        // alone uses the stored IV and salt.
        if (cipherText.startsWith("]")) {
            // Crypto
            String[] tokens = cipherText.split("]");
            byte[] encrypted = AesCipher.fromHex(tokens[1]);
            byte[] iv = this.iv;
            byte[] salt = this.salt;
            if (tokens.length >= 3 && !TextUtils.isEmpty(tokens[2]))
                iv = AesCipher.fromHex(tokens[2]);
            if (tokens.length >= 4 && !TextUtils.isEmpty(tokens[3]))
                salt = AesCipher.fromHex(tokens[3]);
            SecretKey secretKey = deriveKey(password, salt);
            byte[] plainBytes = decrypt(encrypted, secretKey, iv);
            decrypted = new String(plainBytes, "UTF-8");
        } else {
            // AES
            decrypted = AesCipher.decryptString(password, cipherText);
        }

        return decrypted;
    }

    public synchronized byte[] getIv() {
        if (iv != null)
            return iv;
        iv = randomBytes(16);
        return iv;
    }

    public synchronized byte[] getSalt() {
        if (salt != null)
            return salt;
        salt = randomBytes(32);
        return salt;
    }

    public static byte[] randomBytes(int size) {
        final byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * The path is used as the password, and the output holds neither salt nor IV, so it can only
     * be decrypted with this instance's getSalt and getIv values.
     */
    public byte[] encryptBytes(String path, byte[] data) {
        SecretKey secretKey = deriveKey(path, getSalt());
        return Crypto.encrypt(data, secretKey, getIv());
    }

    public static class AesCipher {
        private static final byte[] EMPTY = {};

        public static String encryptString(String password, String plainText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            if (TextUtils.isEmpty(plainText))
                return null;
            byte[] passwordBytes = password.getBytes();
            byte[] bytes = plainText.getBytes();
            SecretKey secretKey = deriveAesKey(passwordBytes);
            byte[] encrypted = aesEncrypt(secretKey, bytes);
            // The ciphertext is hex-encoded first and the hex text is then Base64-encoded;
            // decryptString undoes these two steps in reverse order.
            return Base64.encodeToString(toHex(encrypted).getBytes(), Base64.DEFAULT);
        }

        /**
         * A null array yields the empty string.
         */
        static String toHex(byte[] buf) {
            if (buf == null)
                return "";
            StringBuffer sb = new StringBuffer(buf.length * 2);
            for (int i = 0; i < buf.length; i++)
                appendHexByte(sb, buf[i]);
            return sb.toString();
        }

        static void appendHexByte(StringBuffer sb, byte b) {
            // The byte is sign-extended before the shift, so the mask is needed: for b = -1, (b >>
            // 4) & 0xf is 15 and the output is "FF".
            sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xf));
            sb.append("0123456789ABCDEF".charAt(b & 0xf));
        }

        static byte[] fromHex(String hex) {
            // Two hex chars make one byte, so an odd trailing char is ignored: "ABC" gives one
            // byte, 0xAB (171), stored as -85.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
            return bytes;
        }

        @SuppressLint("GetInstance")
        private static byte[] aesEncrypt(SecretKey key, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            // The transformation names only the algorithm, so mode and padding are the provider
            // defaults and no IV is passed; aesDecrypt uses the same name so both sides match.
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(clear);
        }

        public static String decryptString(String password, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            if (TextUtils.isEmpty(cipherText))
                return null;
            byte[] passwordBytes = password.getBytes();
            cipherText = new String(Base64.decode(cipherText, Base64.DEFAULT));
            SecretKey secretKey = deriveAesKey(passwordBytes);
            byte[] bytes = fromHex(cipherText);
            byte[] decrypted = aesDecrypt(secretKey, bytes);
            return new String(decrypted);
        }

        private static SecretKey deriveAesKey(byte[] keyValue) {
            // Asks for 256 / 8 = 32 key bytes from the password bytes.
            byte[] expanded = KeyUtil.expand(keyValue, 256 / 8);
            return new SecretKeySpec(expanded, "AES");
        }

        private static byte[] aesDecrypt(SecretKey key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encrypted);
        }
    }
}
