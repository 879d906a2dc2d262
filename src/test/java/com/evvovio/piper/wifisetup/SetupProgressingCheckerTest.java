/*
 * Checks how the dashboard follows a device whose setup the cloud reports as unfinished or failed.
 * Each test sets a flag on the demo account's second device before signing in, then looks for the
 * dashboard's title. The first test also walks from the settings drawer to the device list and
 * that device's instructions button. It then clears the flag and waits for a later check to drop
 * the title.
 */
package com.evvovio.piper.wifisetup;

import android.view.View;

import com.evvovio.piper.R;
import com.evvovio.piper.settings.ManageMultiPiperActivity;
import com.evvovio.piper.settings.SettingsActivity;
import com.evvovio.piper.ui.ConsoleActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class SetupProgressingCheckerTest extends SetupTestCase {

    /**
     * Edits the stubbed cloud account so the device at index 1 of its devices array, the one
     * listed as Garage, carries the given field and value.
     */
    private static void garage(String field, int value) {
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("devices").getJSONObject(1).put(field, value));
    }

    @Test
    public void theDashboardShowsAPiperFinishingSetupUntilTheCloudSaysItIsDone() {
        garage("setup_in_progress", 1);
        signIn(DEMO_EMAIL, PASSWORD);
        waitUntil("setup in progress", () -> findText(R.string.dashboard_setup_in_progress_title) != null);
        // The Pipers' list offers the instructions for the Piper in setup (a first-generation one: 20 minutes).
        openDrawerItem((ConsoleActivity) phone.top(), R.string.app_settings_label);
        waitFor(SettingsActivity.class);
        clickText(R.string.settings_multi_piper_management_title);
        waitFor(ManageMultiPiperActivity.class);
        waitUntil("the Garage row", () -> phone.find("Garage") != null);
        View row = phone.find("Garage");
        // The found text view sits inside the row. Climbing parents until one holds button1
        // reaches the row that owns the instructions button, whatever the nesting depth.
        while (row.findViewById(android.R.id.button1) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(android.R.id.button1).performClick();
        waitFor(UnattendedSetupInstructions.class);
        assertNotNull(phone.find(app().getString(R.string.setup_finishing_on_its_own_message, 20)));
        clickText(R.string.app_ok_action);
        phone.back();
        phone.back();
        waitFor(ConsoleActivity.class);

        // Clearing the flag and skipping 15000 ms lets the dashboard's next check see the change.
        // waitLong then allows up to 40000 ms for the title to go.
        garage("setup_in_progress", 0);
        phone.skip(15000);
        waitLong("setup over", () -> findText(R.string.dashboard_setup_in_progress_title) == null);
    }

    @Test
    public void aFailedSetupIsShownOnTheDashboard() {
        garage("setup_failed", 1);
        signIn(DEMO_EMAIL, PASSWORD);
        waitUntil("setup failed", () -> findText(R.string.dashboard_setup_failed_title) != null);
    }
}
