package com.elnotra.piper.transport;

/**
 * The credentials used by the {@link com.elnotra.piper.transport.TransportManager} to start transports.
 */
public class Credentials2 {

    /**
     * Both fields are final and set only in the constructor, so an instance never changes once
     * handed to the manager.
     */
    private final String userId;
    private final String password;

    /**
     * Credentials to be used with transports.
     *
     * @param userId   the user API ID
     * @param password the user API password
     */
    public Credentials2(final String userId, final String password) {
        this.userId = userId;
        this.password = password;
    }

    String getUserId() {
        return userId;
    }

    String getPassword() {
        return password;
    }
}
