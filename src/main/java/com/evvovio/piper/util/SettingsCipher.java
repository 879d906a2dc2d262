/*
 * Encrypts and decrypts setting values with AES under a 16-byte key built on each call from three
 * string resources, and stores the result as Base64. encryptSetting derives the key, encrypts,
 * then Base64-encodes; decryptSetting decodes, derives the same key and decrypts. Both sides pass
 * the same "AES" transformation string, so they get the same provider default mode and padding.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.util.Base64;

import com.evvovio.piper.R;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts settings with an AES key derived from string resources
 */
public class SettingsCipher {
    private static final Logger logger = LoggerFactory.getLogger(SettingsCipher.class);

    /**
     * Changing any of these strings changes the derived key, so values encrypted earlier can no
     * longer be decrypted to their former plaintext.
     */
    private static final int[] keyResourceIds = new int[] {
            R.string.pref_key_alarm_delay,
            R.string.pref_key_video_wifi_bandwidth_kbps,
            R.string.pref_key_auto_rearm_notify };

    private static byte[] deriveKey(Context context) {
        // The key is the byte-wise XOR of every resource string's bytes over the first 16
        // positions. Longer strings are cut at 16, shorter ones affect only their own prefix, and
        // the order of keyResourceIds does not change the result.
        byte[] result = new byte[16];
        Arrays.fill(result, (byte) 0);
        for (int id : keyResourceIds) {
            String key = context.getString(id);
            byte[] keyBytes = key.getBytes();
            for( int index = 0; index < result.length && index < keyBytes.length; index++) {
                result[index] = (byte)(result[index] ^ keyBytes[index]);
            }
        }
        return result;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] message) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes,"AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(message);
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] message) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes,"AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(message);
    }

    public static byte[] encryptSetting(Context context, byte[] plaintext) {
        byte[] cipherText = null;
        try {
            byte[] key = deriveKey(context);
            cipherText = aesEncrypt(key, plaintext);
        } catch( Exception ex ) {
            logger.error("{}:{}", ex.getClass(), ex.getMessage());
        }
        return Base64.encode(cipherText, Base64.DEFAULT);
    }

    public static byte[] decryptSetting(Context context, byte[] cipherText) {
        // Base64 decoding runs outside the try, so malformed input throws IllegalArgumentException
        // to the caller, while cipher failures are logged and return null.
        byte[] cipherBuffer = Base64.decode(cipherText, Base64.DEFAULT);
        byte[] plaintext = null;
        try {
            byte[] key = deriveKey(context);
            plaintext = aesDecrypt(key, cipherBuffer);
        } catch( Exception ex ) {
            logger.error("{}:{}", ex.getClass(), ex.getMessage());
        }
        return plaintext;
    }
}
