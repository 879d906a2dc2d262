/*
 * Checks unit conversion on the cool-to set point. With the temperature unit preference set to
 * Fahrenheit, picking 77 °F and sending it must store 25 °C as point 32 on the Piper.
 */
package com.elnotra.piper.accessories;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;

import com.evvovio.piper.R;

import org.junit.Test;

public class ThermostatSetPointDialogTest extends AccessoriesTestCase {

    @Test
    public void coolToInFahrenheitReachesThePiperInCelsius() {
        ACRCRemoteActivity remote = openRemote();
        // commit writes the preference synchronously, so "f" is stored before the tap that opens
        // the dialog.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_key_temp_unit), "f").commit();

        remote.findViewById(R.id.cool_to).performClick();
        waitUntil("the picker", () -> picker() != null);
        // 41..95 °F; 77 °F is 25 °C.
        picker().setValue(77 - 41);
        clickText(R.string.app_send_action);

        waitUntil("cool-to 25 °C at the Piper", () -> point("32") == 25);
    }

    private NumberPicker picker() {
        // The picker lives in the dialog's window, not in the activity's, so every window is
        // searched. The method returns null until the dialog is shown.
        for (View window : phone.windows()) {
            View picker = window.findViewById(R.id.temperature_threshold);
            if (picker != null) {
                return (NumberPicker) picker;
            }
        }
        return null;
    }
}
