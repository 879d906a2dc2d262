/*
 * Opens DevSettingsActivity from outside the app's own screens, picks the test environment and
 * goes back to the welcome form. It then checks that the backend's API URL changed and that
 * sign-in still reaches the console.
 */
package com.evvovio.piper;

import android.content.Intent;

import com.evvovio.piper.ui.ConsoleActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class DevSettingsActivityTest extends AppTestCase {

    @Test
    public void theChosenEnvironmentIsWhereTheAppSignsIn() {
        launchToWelcome();

        // A developer opens the screen from outside the app (adb shell am start).
        phone.launch(new Intent().setClassName(app(), DevSettingsActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        clickText(R.string.ev_dev_environment_title);
        phone.tap("test");
        // The chosen entry must still be on screen after the tap, before going back.
        assertNotNull(phone.find("test"));
        phone.back();

        waitForWelcome();
        // The URL is read after the welcome form is back, so the choice has been applied by then.
        assertEquals("testapi.homecam.example", app().getBackend().getApiUrl());
        clickText(R.string.ev_sign_in_action);
        submitLogin(DEMO_EMAIL, PASSWORD);
        waitFor(ConsoleActivity.class);
    }
}
