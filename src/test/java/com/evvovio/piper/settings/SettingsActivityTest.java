/*
 * Checks the headers of the settings hub. With current Piper software all seven pages are listed
 * in a fixed order. When the Piper reports software 1.0.5, multi-Piper management is left out.
 * Header titles are read from the hub's list adapter and compared with the resolved string
 * resources.
 */
package com.evvovio.piper.settings;

import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevices;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SettingsActivityTest extends SettingsTestCase {

    @Test
    public void theHubListsItsPagesInOrder() {
        SettingsActivity hub = openSettings();

        // The order matters: the list is compared element by element.
        assertEquals(titles(R.string.settings_my_details_title, R.string.settings_piper_options_title,
                R.string.settings_discreet_options_title, R.string.ev_settings_trusted_circle_title,
                R.string.settings_wireless_accessories_title, R.string.ev_settings_video_title,
                R.string.settings_multi_piper_management_title), headers(hub));
    }

    @Test
    public void multiPiperIsHiddenForPiperSoftwareBefore106() throws Exception {
        // The version is changed on the device before sign-in, so the app reads 1.0.5 when it
        // connects.
        PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("software_version", "1.0.5"));
        signIn(DEMO_EMAIL, PASSWORD);
        String key = app().getString(R.string.pref_key_device_software_version);
        // The test waits until the app has saved the version in default shared preferences, so the
        // hub is built after the version is known.
        waitUntil("the Piper's software version", () ->
                "1.0.5".equals(PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null)));

        // Settings is opened straight from the drawer, because sign-in has already happened above.
        openDrawerItem(R.string.app_settings_label);
        List<String> headers = headers(waitFor(SettingsActivity.class));

        // Seven pages less multi-Piper management leaves six.
        assertEquals(6, headers.size());
        assertFalse(headers.contains(app().getString(R.string.settings_multi_piper_management_title)));
    }

    /**
     * Resolves each string resource id to its text, keeping the order given.
     */
    private List<String> titles(int... titles) {
        List<String> texts = new ArrayList<>();
        for (int title : titles) {
            texts.add(app().getString(title));
        }
        return texts;
    }

    /**
     * Each header's title is resolved against the hub's resources, because a header may hold a
     * string resource id instead of text.
     */
    private static List<String> headers(SettingsActivity hub) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < hub.getListAdapter().getCount(); i++) {
            texts.add(((PreferenceActivity.Header) hub.getListAdapter().getItem(i)).getTitle(hub.getResources()).toString());
        }
        return texts;
    }
}
