/*
 * Both operations share one key per mode. key hashes a fixed prefix plus the mode number with
 * SHA-256 and keeps the first 16 bytes, which serve as the AES-128 key for encrypt and decrypt and
 * as the HMAC key for signParam. Text encrypted under one mode therefore only decrypts under that
 * mode, and a signature only matches under that mode.
 */
package io.fennemex.oversea.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible text encryption (AES-CBC, random IV in front, Base64 out) and parameter signing
 * (HMAC-SHA256, hex out), each keyed by its mode.
 */
public class FennemexCodecUtil {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Deterministic, so every call with the same mode yields the same 16 bytes and no key needs
     * storing.
     */
    private static byte[] key(int mode) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("fennemex.oversea.security.mode." + mode).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, 16);
    }

    public static String encrypt(int mode, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call makes the same text encrypt differently every time;
            // decrypt reads the IV back from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(mode), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Copying the IV into a longer array leaves room after it for the ciphertext. Example:
            // 5 bytes of text pad to one 16-byte block, so out is 32 bytes and Base64 gives 44
            // characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /** Returns null when the text is null or was not made by encrypt with this mode. */
    public static String decrypt(int mode, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Input shorter than 16 bytes, bad Base64 or bad padding throws and ends in the null
            // below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(mode), "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex HMAC of the values in their order; each value is length-prefixed so no two lists sign alike. */
    public static String signParam(int mode, String[] values) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key(mode), "HmacSHA256"));
            for (String value : values) {
                // String.valueOf turns a null value into the text "null"; with the prefix, "ab"
                // feeds "2:ab".
                byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
                mac.update((bytes.length + ":").getBytes(StandardCharsets.UTF_8));
                mac.update(bytes);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal()) {
                // Each of the 32 MAC bytes becomes two lowercase hex digits, so the result is 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("sign failed", e);
        }
    }
}
