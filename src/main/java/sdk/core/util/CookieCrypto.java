/*
 * Encrypts and decrypts text with AES in CBC mode under a key built from the SHA-256 digest of a
 * key string, and hashes text to lowercase hex. encrypt emits Base64 of a fresh IV followed by the
 * ciphertext, and decrypt splits that same layout apart. The two methods must therefore agree on
 * IV length and Base64 flags.
 */
package sdk.core.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-CBC with a key derived (SHA-256) from the key string; the random IV leads the Base64 text. */
public class CookieCrypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block; the IV must be exactly this long.
     */
    private static final int IV_LENGTH = 16;

    public static String encrypt(String key, String text) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        // Each call takes a new random IV, so the same text encrypts differently every time; the
        // tests therefore compare decrypted text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        // copyOf sizes the buffer for IV plus ciphertext, and arraycopy fills the tail: 5 bytes of
        // text pad to 16, giving 32 bytes and 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        // Anything of 16 bytes or fewer has no room for even one cipher block after the IV.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    public static String hash(String text) throws GeneralSecurityException, UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            // Masking to 0..255 gives two hex digits per byte, 64 characters for a digest.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException, UnsupportedEncodingException {
        // The 32-byte digest makes an AES-256 key whatever the length of the key string.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
    }
}
