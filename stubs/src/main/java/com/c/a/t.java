// Stand-in for the PubNub SDK, which no registry serves under these names.
package com.c.a;

/**
 * Stand-in for the PubNub error handed to callbacks.
 */
public class t {

    private final String message;

    public t(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }

    @Override
    public String toString() {
        return "PubNub error: " + message;
    }
}
