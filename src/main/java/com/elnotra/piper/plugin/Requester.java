/*
 * Asynchronous check: execute receives the activity and the rule, and the answer arrives later
 * through ResultCallback.onResult.
 */
package com.elnotra.piper.plugin;

import android.app.Activity;

import com.evvovio.piper.model.Rule;

/**
 * A plugin step that decides, possibly by asking the user, whether an edited rule may be saved.
 */
public interface Requester {
    void execute(Activity activity, ResultCallback callback, Rule rule);

    interface ResultCallback {
        void onResult(boolean success);
    }
}
