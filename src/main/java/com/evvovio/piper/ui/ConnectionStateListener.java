/*
 * Callbacks through which connection handling asks a screen to show or hide progress, or report a
 * closed connection.
 */
package com.evvovio.piper.ui;

/**
 * Listener which relays connection state messages
 */
public interface ConnectionStateListener {

    void showConnectionClosedDialog();

    /**
     * Hides the progress bar
     */
    void hideProgress();

    /**
     * Shows the progress bar
     */
    void showProgress();
}
