/*
 * Supplies a settings header with an id and a sort key; PluginRegistry.getSettingsEntries gathers
 * these into a new list for sorting.
 */
package com.elnotra.piper.plugin;

import android.content.Context;
import android.preference.PreferenceActivity;

/**
 * A header a plugin adds to the settings screen.
 */
public interface SettingsEntry {
    /**
     * The position among the headers.
     */
    int getSortOrder();

    int getId();

    PreferenceActivity.Header createHeader(Context context);
}
