/*
 * Defines the four supported HTTP verbs and a two-step use: attach a body, then execute.
 */
package com.evvovio.piper.api;

import org.json.JSONObject;

/**
 * A request to the cloud or to the device API that carries a JSON body and runs in the
 * background.
 */
public interface JSONRequest {

    enum HttpMethod {
        GET,
        PUT,
        POST,
        DELETE
    }

    JSONRequest withBody(JSONObject body);

    void execute();
}
