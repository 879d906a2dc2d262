/*
 * Wraps one named private SharedPreferences file, encrypting every value written through
 * SecureEditor and decrypting on read through getDecryptedString. The constructor loads or creates
 * the salt and derives the single AES key that encrypt and decrypt share, so the salt must stay in
 * the file for earlier values to remain readable. Each stored value is the Base64 text of the
 * 16-byte IV followed by the ciphertext. Keys are stored as given; only values are encrypted.
 */
package com.elnotra.piper.common.securestore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences whose values are stored AES encrypted (CBC, a random IV per value). The key is derived from a random salt
 * kept in the same file and the device's ANDROID_ID, so a copy of the file is of no use on another
 * device; the salt is made on first use.
 */
public class SecurePreferences {
    private static final Logger LOG = LoggerFactory.getLogger(SecurePreferences.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SALT_KEY = "SecurePreferences.salt";
    /**
     * AES block size: encrypt writes exactly this many leading bytes as the IV, and decrypt reads
     * them back.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences prefs;
    /**
     * Derived once in the constructor; every encrypt and decrypt on this instance uses it.
     */
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    @SuppressLint("HardwareIds")
    public SecurePreferences(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String salt = prefs.getString(SALT_KEY, null);
        // First use of this file: a fresh 16-byte salt is committed synchronously, so it is on
        // disk before any value is encrypted under a key derived from it. Any later instance reads
        // the same salt and so derives the same key.
        if (salt == null) {
            byte[] saltBytes = new byte[16];
            random.nextBytes(saltBytes);
            salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
            prefs.edit().putString(SALT_KEY, salt).commit();
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // SHA-256 yields 32 bytes, so the key is AES-256; the same salt and device id always
            // give the same key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest((salt + ":" + deviceId).getBytes(UTF8));
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new CryptoException("no key for the secure store", e);
        }
    }

    /**
     * Checks the raw key, so it is also true for the salt entry and for values that no longer
     * decrypt.
     */
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * The default when the key is absent or its value cannot be decrypted.
     */
    public String getDecryptedString(String key, String defaultValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        // Any failure, whether text that is not Base64, too short for an IV, or rejected by the
        // cipher, is logged by key name and answered with the default instead of thrown.
        try {
            return decrypt(stored);
        } catch (CryptoException e) {
            LOG.error("cannot decrypt {}: {}", key, e.getMessage());
            return defaultValue;
        }
    }

    public SecureEditor edit() {
        return new SecureEditor(prefs.edit());
    }

    /**
     * Removes every stored value at once.
     */
    public void clear() {
        // The salt is read before the clear is committed and is written back in the same commit,
        // so the key this instance derived still fits values put afterwards.
        prefs.edit().clear().putString(SALT_KEY, prefs.getString(SALT_KEY, null)).commit();
    }

    private String encrypt(String value) {
        try {
            // A fresh random IV on each call, so encrypting the same text twice gives different
            // stored strings.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(value.getBytes(UTF8));
            // Layout: IV, then ciphertext. A 5-byte value pads to one 16-byte block, giving 32
            // bytes and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("cannot encrypt", e);
        }
    }

    private String decrypt(String stored) {
        try {
            // IllegalArgumentException covers malformed Base64 and input shorter than the IV; both
            // become CryptoException, like cipher failures.
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("cannot decrypt", e);
        }
    }

    /**
     * Collects changes until apply() or commit(); every value put is encrypted.
     */
    public class SecureEditor {
        private final SharedPreferences.Editor editor;

        private SecureEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * A null value removes the key.
         */
        public SecureEditor putEncryptedString(String key, String value) throws CryptoException {
            if (value == null) {
                editor.remove(key);
            } else {
                // Encrypts at once, so a CryptoException surfaces from this call and not from
                // apply or commit.
                editor.putString(key, encrypt(value));
            }
            return this;
        }

        /**
         * Delegates to putEncryptedString, so a plain-looking put still stores an encrypted value.
         */
        public SecureEditor putString(String key, String value) {
            return putEncryptedString(key, value);
        }

        public SecureEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        /**
         * Writes in the background.
         */
        public void apply() {
            editor.apply();
        }

        /**
         * Writes before returning.
         */
        public void commit() {
            // The success result of the underlying commit is not passed back.
            editor.commit();
        }
    }
}
