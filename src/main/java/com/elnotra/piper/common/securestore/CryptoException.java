/*
 * Unchecked, so SecurePreferences and its callers need not declare it; the underlying security
 * failure travels as the cause.
 */
package com.elnotra.piper.common.securestore;

/**
 * A value could not be encrypted or decrypted.
 */
public class CryptoException extends RuntimeException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
