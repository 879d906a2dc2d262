/*
 * Callbacks an ApiCall makes when a response shows the session must end or its token must be
 * refreshed.
 */
package com.elnotra.piper.common.api;

public interface AuthListener {
    void onLogout();
    void onRefreshNeeded();
}
