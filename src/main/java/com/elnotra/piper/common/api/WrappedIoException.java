package com.elnotra.piper.common.api;

import java.io.IOException;

/**
 * Wraps a JSONException caught during response parsing in an IOException.
 */
class WrappedIoException extends IOException {
    /**
     * Keeps the original cause so callers can still reach the parsing error.
     */
    public WrappedIoException(Throwable e) {
        super(e);
    }
}
