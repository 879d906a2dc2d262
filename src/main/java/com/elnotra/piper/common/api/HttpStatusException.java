/*
 * IOException that carries the HTTP status of a non-200 response, so listeners can tell it apart
 * from network failures.
 */
package com.elnotra.piper.common.api;

import java.io.IOException;

public class HttpStatusException extends IOException {
    int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
