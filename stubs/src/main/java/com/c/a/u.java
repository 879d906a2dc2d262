// Stand-in for the PubNub SDK, which no registry serves under these names.
package com.c.a;

/**
 * Stand-in for the PubNub exception that subscribe throws.
 */
public class u extends Exception {

    public u(String message) {
        super(message);
    }
}
