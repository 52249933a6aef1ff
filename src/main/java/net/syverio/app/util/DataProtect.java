package net.syverio.app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's cipher, shared by the app and its backend: AES/CBC/PKCS5Padding with a fixed key
 * and IV, the cipher text carried as Base64 text.
 */
public class DataProtect {
    private static final byte[] KEY = "Syv3r10-Pr0t3ct!".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "Syv3r10-1n1t-V3c".getBytes(StandardCharsets.UTF_8);

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public static String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /**
     * Returns null for null or for text that is not one of encrypt's results, so a caller that
     * compares the result (a verified code, a reward code) sees no match.
     */
    public static String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
