/*
 * Encrypts and decrypts byte arrays with single DES in ECB mode with PKCS5 padding. Both
 * directions share one helper, which builds the key and the cipher on each call.
 */
package cn.lantavex.bu4g.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with an 8-byte key, the format PrefSettings stores the key in.
 */
public class DESUtil {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec uses the first 8 key bytes and rejects a shorter key. That error, or a
            // cipher error such as a padding failure on decrypt, is rethrown as
            // IllegalArgumentException. Output is padded to a multiple of 8: 5 bytes become 8, and
            // 8 bytes become 16.
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
