/*
 * Declares three outcomes of resolving a connection issue and an empty listener interface; it
 * holds no logic.
 */
package com.evvovio.piper.api;

public class ConnectionIssueResolver {
    public enum Outcome {
        Resolved,

        Reported,

        Failure
    }


    /**
     * Callback upon error resolution
     */
    public static interface OutcomeListener {
    }
}
