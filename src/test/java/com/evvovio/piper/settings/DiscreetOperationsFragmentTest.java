/*
 * Opens the discreet options page, waits for the Piper's connection, then flips each switch in
 * turn. After each flip it polls the Living Room Piper's stored settings until the matching key
 * changes.
 */
package com.evvovio.piper.settings;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class DiscreetOperationsFragmentTest extends SettingsTestCase {

    @Test
    public void eachSwitchIsSavedOnThePiper() {
        // The preference page is the first fragment in the hub's fragment manager. It is kept for
        // the later isEnabled check.
        PreferenceFragment page = (PreferenceFragment) openPage(R.string.settings_discreet_options_title)
                .getFragmentManager().getFragments().get(0);
        // Switch changes go to the device, so nothing is clicked until the connection is up.
        waitForPiper();

        clickText(R.string.ev_pref_turn_on_led_title);
        waitUntil("the light off", () -> Boolean.FALSE.equals(deviceSettings().opt("led_enabled")));

        // The Piper keeps a panic lock: turning the button off locks it.
        clickText(R.string.ev_pref_panic_enabled_title);
        waitUntil("panic locked", () -> Boolean.TRUE.equals(deviceSettings().opt("panic_lock")));

        clickText(R.string.ev_pref_siren_warning_title);
        waitUntil("the siren warning on", () -> Boolean.TRUE.equals(deviceSettings().opt("alarm_delay")));

        // A locked-out siren gives no warning.
        clickText(R.string.ev_pref_siren_lockout_title);
        waitUntil("the siren locked out", () -> Boolean.TRUE.equals(deviceSettings().opt("siren_lock")));
        Preference warning = page.findPreference(app().getString(R.string.pref_key_alarm_delay));
        // Once siren_lock is on, the alarm-delay preference is shown disabled.
        assertFalse(warning.isEnabled());

        clickText(R.string.ev_pref_turn_on_chimes_title);
        waitUntil("the chimes off", () -> Boolean.FALSE.equals(deviceSettings().opt("audio_enabled")));
    }
}
