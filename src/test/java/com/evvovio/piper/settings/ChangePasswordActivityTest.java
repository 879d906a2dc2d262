/*
 * Drives the change-password form end to end. openForm walks from the settings hub to the form,
 * and submit fills the form's three fields and clicks submit. Each test then checks the cloud
 * account and the backend. A good change closes the form and leaves the app signed in under the
 * same account with the new password. A weak new password or a wrong current one leaves the stored
 * password as it was.
 */
package com.evvovio.piper.settings;

import android.widget.TextView;

import com.evvovio.piper.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// A taller phone, so that My Details shows the change-password row without scrolling.
@Config(qualifiers = "h800dp")
public class ChangePasswordActivityTest extends SettingsTestCase {

    @Test
    public void theNewPasswordIsSetAndSignedInWith() {
        ChangePasswordActivity form = openForm();

        submit(form, PASSWORD, "N3w-secret!", "N3w-secret!");

        // Success shows as the form finishing and the hub coming back on top, so the account is
        // read only after that.
        waitUntil("the form to close", () -> phone.top() instanceof SettingsActivity);
        assertEquals("N3w-secret!", account().optString("password"));
        // Stored credentials and the loaded user's email show the app signed in again as the same
        // account.
        assertTrue(app().getBackend().hasStoredCredentials());
        assertEquals(DEMO_EMAIL, app().getBackend().loadUser().getEmail());
    }

    @Test
    public void aWeakNewPasswordOrAWrongCurrentOneChangesNothing() {
        ChangePasswordActivity form = openForm();

        // An eight-letter password with no digit or symbol is refused before anything is stored.
        // The error lands on the new-password field and not on the current one.
        submit(form, PASSWORD, "abcdefgh", "abcdefgh");
        assertNotNull(((TextView) form.findViewById(R.id.new_password)).getError());
        assertNull(((TextView) form.findViewById(R.id.password)).getError());

        submit(form, "not-my-password", "N3w-secret!", "N3w-secret!");
        String mismatch = app().getString(R.string.account_current_password_mismatch_message);
        // The mismatch error appears only after a while, so it is polled for. String.valueOf turns
        // a still-null error into text that never matches.
        waitUntil("the current password refused", () ->
                mismatch.equals(String.valueOf(((TextView) form.findViewById(R.id.password)).getError())));
        // Neither refused attempt changed the stored password.
        assertEquals(PASSWORD, account().optString("password"));
    }

    private ChangePasswordActivity openForm() {
        openPage(R.string.settings_my_details_title);
        clickText(R.string.ev_change_password_action);
        return waitFor(ChangePasswordActivity.class);
    }

    /**
     * Fills the three fields in order and clicks submit. The short idle lets the click's work run
     * before the caller checks anything.
     */
    private void submit(ChangePasswordActivity form, String current, String password, String confirm) {
        ((TextView) form.findViewById(R.id.password)).setText(current);
        ((TextView) form.findViewById(R.id.new_password)).setText(password);
        ((TextView) form.findViewById(R.id.new_password_confirm)).setText(confirm);
        form.findViewById(R.id.submit_button).performClick();
        phone.idle(300);
    }
}
