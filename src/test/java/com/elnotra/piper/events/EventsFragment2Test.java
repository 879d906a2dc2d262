/*
 * Exercises the timeline's edit menu. Select all followed by mark read sets read on every cloud
 * event and hides the badge. Select, delete and confirm removes only the chosen rows.
 */
package com.elnotra.piper.events;

import com.evvovio.piper.R;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class EventsFragment2Test extends EventsTestCase {

    @Test
    public void selectAllMarksEveryEventReadAndDeleteRemovesTheSelectedOnesOnlyOnceConfirmed() {
        openEvents();
        page(0).getView().findViewById(R.id.context_menu).performClick();
        tapPopup(app().getString(R.string.events_select_all_action));
        page(0).getView().findViewById(R.id.menu_edit_mark_read).performClick();
        waitUntil("every event read in the cloud", () -> cloudEvent(9006).optInt("read") == 1 && cloudEvent(9001).optInt("read") == 1);
        waitUntil("the badge gone", () -> badge() == null);

        page(0).getView().findViewById(R.id.context_menu).performClick();
        tapPopup(app().getString(R.string.events_select_action));
        tapRow(0, "Door opened");
        tapRow(0, "Loud sound");
        page(0).getView().findViewById(R.id.menu_edit_delete).performClick();
        // Cancelling the confirmation must leave all six rows in place and nothing deleted.
        clickText(R.string.app_cancel_action);
        assertEquals(6, titles(0).size());
        page(0).getView().findViewById(R.id.menu_edit_delete).performClick();
        clickText(R.string.events_delete_action);
        // Door opened and Loud sound are cloud events 9005 and 9004. The remaining rows keep their
        // order, and 9006 stays undeleted.
        waitUntil("the two deleted in the cloud", () -> cloudEvent(9005).optInt("deleted") == 1 && cloudEvent(9004).optInt("deleted") == 1);
        assertEquals(asList("Motion detected", "Temperature alert", "Piper back online", "Motion detected"), titles(0));
        assertEquals(0, cloudEvent(9006).optInt("deleted"));
    }
}
