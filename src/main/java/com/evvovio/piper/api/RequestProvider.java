/*
 * Called for each send, so every request reflects the current session.
 */
package com.evvovio.piper.api;

/**
 * Builds a fresh request each time a value has to be sent; may return null when no session is
 * there to build it.
 */
public interface RequestProvider {
    JSONRequest createRequest();
}
