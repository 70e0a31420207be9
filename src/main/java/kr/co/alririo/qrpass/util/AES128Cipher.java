package kr.co.alririo.qrpass.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) with text in and Base64 text out. The 128-bit key is the first 16
 * bytes of the key text in UTF-8, zero-padded when shorter, and it is also the IV. Keys here are
 * the 16-char device-id key, the OTP and the 36-char uuid.
 */
public class AES128Cipher {

    private static Cipher getCipher(int mode, String key) throws Exception {
        byte[] keyData = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(keyData));
        return cipher;
    }

    public static String AES_Encode(String str, String key) throws Exception {
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String AES_Decode(String str, String key) throws Exception {
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(str, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }
}
