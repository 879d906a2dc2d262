/*
 * Runs Wi-Fi setup on a phone where the write-settings app op is refused and the network location
 * provider is enabled. It checks that ActionRequiredActivity asks first for the system settings
 * right and then for fine location, and that setup then goes on to its connect step. Granting is
 * simulated in order: the app op is allowed before returning from the settings screen, and the
 * permission is granted on the shadow before the result callback. A second test checks that
 * backing out of the request and confirming cancels setup.
 */
package com.elnotra.piper.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.wifisetup.SetupTestCase;
import com.evvovio.piper.wifisetup.WifiSetupActivity;
import com.evvovio.piper.wifisetup.fragments.WifiConnectFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ActionRequiredActivityTest extends SetupTestCase {
    private static final String[] FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void phoneWithoutTheRights() {
        // MODE_ERRORED makes the write-settings check fail, so that required action is the first
        // one shown.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the op for this app's own uid and package on the shadow AppOpsManager.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), mode);
    }

    @Test
    public void setupAsksToModifySystemSettingsThenForLocationAccess() {
        WifiSetupActivity setup = startSetup();
        nameAndSerial(setup, "Study", SERIAL);
        ActionRequiredActivity writeSettings = waitFor(ActionRequiredActivity.class);
        clickText(R.string.setup_write_settings_action);
        List<android.content.Intent> outside = phone.getOutsideIntents();
        // The last intent sent outside the app must open the system screen for granting write
        // settings.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, outside.get(outside.size() - 1).getAction());
        // Grants the op before returning, as the user would on that screen.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        phone.returnToApp();

        // Waits for a new ActionRequiredActivity, distinct from the settings one, that shows the
        // location explanation.
        waitUntil("the location request", () -> phone.top() instanceof ActionRequiredActivity && phone.top() != writeSettings
                && findText(R.string.setup_explain_location_permission) != null);
        ActionRequiredActivity location = (ActionRequiredActivity) phone.top();
        clickText(R.string.app_ok_action);
        // The OK tap must have requested exactly fine location.
        assertArrayEquals(FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions);
        // Grants on the shadow application first, so any permission check after the callback sees
        // it granted.
        shadowOf(app()).grantPermissions(FINE_LOCATION);
        // Calls the result callback directly with a granted result for the same permission.
        location.onRequestPermissionsResult(128, FINE_LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        phone.returnToApp();

        waitUntil("the connect step", () -> phone.top() == setup && currentStep(setup) instanceof WifiConnectFragment);
    }

    @Test
    public void refusingARequiredActionCancelsSetup() {
        WifiSetupActivity setup = startSetup();
        nameAndSerial(setup, "Study", SERIAL);
        waitFor(ActionRequiredActivity.class);
        phone.back();
        // Confirms the prompt that back brings up.
        clickText(R.string.app_yes_action);

        waitFor(ConsoleActivity.class);
        // The setup activity must end with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
    }
}
