package org.fenberex.dialmyapp.rest;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The temporary id a page gets for an app id on this device: the app id encrypted with AES-128
 * under the device id's key, which BaseApplication derives the same way (the device id reversed,
 * cut or padded with zeros to 16 bytes). Whoever knows the device id reads the app id back.
 */
public class EncryptionUtils {

    private static SecretKeySpec key(String deviceId) {
        byte[] reversed = new StringBuilder(deviceId).reverse().toString().getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(Arrays.copyOf(reversed, 16), "AES");
    }

    /** AES/ECB/PKCS5Padding, Base64: the same app id gives the same id on a device. */
    public static String encrypt(String appId, String deviceId) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(deviceId));
        return Base64.encodeToString(cipher.doFinal(appId.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** AES/CBC/PKCS5Padding with a random IV ahead of the cipher text, Base64: a new id each time. */
    public static String encryptWithRandomIv(String appId, String deviceId) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(deviceId), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(appId.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
