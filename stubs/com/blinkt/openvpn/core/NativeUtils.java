// Stand-in for the OpenVPN engine's native crypto helpers: AES in Java with the app's own fixed key.
package com.blinkt.openvpn.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class NativeUtils {

    private static byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("app.vpn.local.key".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] encryptData(byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decryptData(byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, data);
    }
}
