/*
 * Base for the settings tests. openSettings signs in the demo account, waits for the Piper's
 * software, and opens Settings from the console's drawer. openPage goes one step further, to a
 * named page. The static helpers read the cloud account and the Living Room Piper's settings
 * straight from the test hosts, so tests poll them after UI actions.
 */
package com.evvovio.piper.settings;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** The user's way into the settings: signed in, the drawer's Settings item, then a page. */
abstract class SettingsTestCase extends AppTestCase {

    /**
     * Device id hash of the account's Living Room Piper, whose settings deviceSettings reads.
     */
    static final String LIVING_ROOM = "d1living01";

    /** Opens the console's drawer and taps the item. */
    void openDrawerItem(int title) {
        ConsoleActivity console = waitFor(ConsoleActivity.class);
        DrawerLayout drawer = (DrawerLayout) console.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The item is clicked only once the drawer reports itself open.
        waitUntil("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        clickText(title);
    }

    SettingsActivity openSettings() {
        signIn(DEMO_EMAIL, PASSWORD);
        waitForPiperSoftware();
        openDrawerItem(R.string.app_settings_label);
        return waitFor(SettingsActivity.class);
    }

    /**
     * Taps a header of the settings hub and waits for the page it opens: another screen, or a
     * preference page shown in the hub itself.
     */
    Activity openPage(int title) {
        Activity hub = openSettings();
        clickText(title);
        // The page has opened when another activity is on top, or when the hub itself now holds a
        // fragment.
        waitUntil("the page", () -> phone.top() != hub || !hub.getFragmentManager().getFragments().isEmpty());
        // The extra idle lets the page finish loading before tests look at it.
        phone.idle(300);
        return phone.top();
    }

    /** Waits until the Piper's relay tunnel is up, so device requests can go out. */
    void waitForPiper() {
        // A positive API port is taken as the tunnel being up. Zero or less means it is not up
        // yet.
        waitUntil("the Piper's connection", () -> app().getBackend().getApiPort() > 0);
    }

    /** Types into the shown dialog's text field and confirms it. */
    void enterInDialog(int fieldId, String text) {
        // Uses the dialog shown most recently, so call this right after the click that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        // The confirm button is found by its OK label.
        phone.tap("OK");
    }

    static JSONObject deviceSettings() {
        return PiperDevices.get(LIVING_ROOM).read().optJSONObject("settings");
    }

    static JSONObject account() {
        return PiperCloud.account(DEMO_EMAIL);
    }
}
