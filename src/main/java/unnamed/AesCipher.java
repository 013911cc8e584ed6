/*
 * Encrypts a string as UTF-8 bytes with AES under a key built from AppConfig.dataBytes and returns
 * the ciphertext Base64-encoded as bytes; decrypt undoes those steps in reverse order.
 */
package unnamed;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public AesCipher() {
    }

    public static byte[] encrypt(String text) throws Exception {
        Key key = getSecretKey();

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encode(encrypted, Base64.DEFAULT);
    }

    /**
     * Expects the Base64 output of encrypt; decoding, padding or key failures propagate to the
     * caller as exceptions.
     */
    public static String decrypt(byte[] text) throws Exception {
        Key key = getSecretKey();

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(decrypted, "UTF-8");
    }

    private static Key getSecretKey() {
        return new SecretKeySpec(AppConfig.dataBytes, "AES");
    }
}
