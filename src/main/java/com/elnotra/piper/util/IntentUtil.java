/*
 * Builds explicit intents for an activity class; createClearTopIntent sets CLEAR_TOP and NEW_TASK
 * in place of any other flags.
 */
package com.elnotra.piper.util;

import android.content.Context;
import android.content.Intent;

/**
 * Intent helpers.
 */
public class IntentUtil {

    /**
     * Brings the activity to the top of its task, dropping what is above it. NEW_TASK is added so
     * the application context can start it too.
     */
    public static Intent createClearTopIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // setFlags overwrites, so any further flags must be added after this call.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
