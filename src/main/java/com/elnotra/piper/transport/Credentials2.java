package com.elnotra.piper.transport;

/**
 * The credentials used by the {@link com.elnotra.piper.transport.TransportManager} to start transports.
 */
public class Credentials2 {

    /**
     * Both fields are final and set only in the constructor, so an instance never changes once
     * handed to the manager.
     */
    private final String apiId;
    private final String apiToken;

    /**
     * Credentials to be used with transports.
     *
     * @param apiId    the user API ID
     * @param apiToken the user API token
     */
    public Credentials2(final String apiId, final String apiToken) {
        this.apiId = apiId;
        this.apiToken = apiToken;
    }

    String getApiId() {
        return apiId;
    }

    String getApiToken() {
        return apiToken;
    }
}
