/*
 * AnnouncementManager picks the highest-priority announcement whose shouldShow is true, stores the
 * showing time under its preference key and starts its activity class.
 */
package com.elnotra.piper.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * A screen a plugin wants shown once in a while when the console opens.
 */
public interface Announcement {
    /**
     * Higher goes first.
     */
    int getPriority();

    boolean shouldShow(Context context);

    /**
     * The preference that records when it was last shown.
     */
    String getPreferenceKey();

    Class<? extends Activity> getActivityClass();
}
