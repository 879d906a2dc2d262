/*
 * Checks the vitals page. It shows the connected living room Piper's readings with the temperature
 * in °F, and its picker switches to the garage Piper. Leaving the page and coming back must still
 * leave a single vitals child fragment.
 */
package com.elnotra.piper.events;

import android.widget.TextView;

import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class VitalsFragmentTest extends EventsTestCase {

    @Test
    public void vitalsShowTheConnectedPipersReadingsAndThePickerSwitchesToAnotherPiper() {
        openEvents();
        showPage(2);
        waitUntil("the Living Room's readings", () -> phone.find(app().getString(R.string.vitals_humidity_x, "41%")) != null);
        assertNotNull(phone.find(app().getString(R.string.vitals_light_x, "180")));
        assertNotNull(phone.find(app().getString(R.string.vitals_sound_x, "12")));
        assertEquals("Living Room", text(R.id.device_id_label));
        // The Piper reads °C; the account shows °F.
        assertEquals(app().getString(R.string.vitals_temperature_x, "70.5°F"), text(R.id.vitals_temperature));

        // The picker is a popup from the page's context menu, with each Piper's name as an item.
        page(2).getView().findViewById(R.id.context_menu).performClick();
        tapPopup("Garage");
        assertEquals("Garage", text(R.id.device_id_label));
        // The garage has no humidity reading, so the placeholder string fills the value. Its
        // temperature comes from the cloud.
        assertNotNull(phone.find(app().getString(R.string.vitals_humidity_x, app().getString(R.string.vitals_no_reading))));
        assertEquals("the cloud's indoor temperature", app().getString(R.string.vitals_temperature_x, "64.0°F"), text(R.id.vitals_temperature));

        // back from the timeline, the page shows its one vitals view again
        showPage(0);
        showPage(2);
        waitUntil("the vitals again", () -> page(2).getView() != null);
        // A single child fragment shows that returning to the page did not add a second vitals
        // view.
        assertEquals(1, page(2).getChildFragmentManager().getFragments().size());
    }

    private String text(int id) {
        return ((TextView) page(2).getView().findViewById(id)).getText().toString();
    }
}
