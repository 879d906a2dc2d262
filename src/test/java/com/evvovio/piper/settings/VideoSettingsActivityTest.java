/*
 * Checks the video quality screen. The plus buttons raise the Wi-Fi and cellular bandwidth bars.
 * The new values are in default shared preferences once the screen is left and are shown again on
 * reopening. Reset then brings back the starting values. progress() reads a bar's current value.
 */
package com.evvovio.piper.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VideoSettingsActivityTest extends SettingsTestCase {

    @Test
    public void qualityLevelsAreKeptAndReset() {
        VideoSettingsActivity screen = (VideoSettingsActivity) openPage(R.string.ev_settings_video_title);
        // The starting values are recorded so later checks are relative and do not depend on the
        // defaults.
        int wifi = progress(screen, R.id.wifi_bandwidth);
        int cell = progress(screen, R.id.cell_bandwidth);

        screen.findViewById(R.id.wifi_add).performClick();
        screen.findViewById(R.id.wifi_add).performClick();
        screen.findViewById(R.id.cell_add).performClick();
        phone.back();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Two clicks on Wi-Fi and one on cellular: a Wi-Fi start of 3, say, is stored as 5. The -1
        // default makes a missing key fail the check.
        assertEquals(wifi + 2, prefs.getInt(app().getString(R.string.pref_key_video_quality_wifi), -1));
        assertEquals(cell + 1, prefs.getInt(app().getString(R.string.pref_key_video_quality_cell), -1));

        // Back from the screen, its header is tapped again to reopen it.
        clickText(R.string.ev_settings_video_title);
        screen = waitFor(VideoSettingsActivity.class);
        assertEquals(wifi + 2, progress(screen, R.id.wifi_bandwidth));
        screen.findViewById(R.id.reset_button).performClick();
        // Reset returns both bars to the values seen when the screen first opened.
        assertEquals(wifi, progress(screen, R.id.wifi_bandwidth));
        assertEquals(cell, progress(screen, R.id.cell_bandwidth));
    }

    private static int progress(VideoSettingsActivity screen, int bar) {
        return ((SeekBar) screen.findViewById(bar)).getProgress();
    }
}
