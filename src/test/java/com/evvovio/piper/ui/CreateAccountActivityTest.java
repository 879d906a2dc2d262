/*
 * Tests of account creation from the welcome form. A valid form registers the account in
 * PiperCloud under the lower-cased e-mail and leaves that user signed in. Fields the local checks
 * refuse keep the screen on top with an error on the offending field. An e-mail the cloud already
 * has gives a toast, re-enables the button and stores no credentials. submit fills and sends the
 * form, and assertRefused checks a refused outcome.
 */
package com.evvovio.piper.ui;

import android.widget.TextView;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CreateAccountActivityTest extends AppTestCase {

    @Test
    public void aNewAccountIsRegisteredAndLeftSignedIn() {
        launchToWelcome();
        clickText(R.string.ev_create_account_action);
        // The e-mail is typed in mixed case; the lookups below use it in lower case, so both the
        // cloud and the stored user hold the lower-cased form.
        submit("Robin Roe", "Robin@Homecam.example", "piper5678");

        waitFor(ConsoleActivity.class);
        assertEquals("Robin Roe", PiperCloud.account("robin@homecam.example").optString("name"));
        assertEquals("robin@homecam.example", app().getBackend().loadUser().getEmail());
    }

    @Test
    public void aFormTheChecksRefuseOrATakenEmailSignsNobodyIn() {
        launchToWelcome();
        clickText(R.string.ev_create_account_action);

        assertRefused(submit("", "robin@homecam.example", "piper5678"), R.id.name, R.string.account_please_enter_a_name_message);
        assertRefused(submit("Robin Roe", "robin@homecam", "piper5678"), R.id.email, R.string.account_invalid_email_message);
        assertRefused(submit("Robin Roe", "robin@homecam.example", "abc"), R.id.password, R.string.account_password_strength_too_short_error);
        // None of the three refused forms reached the cloud, since no account exists for that
        // e-mail afterwards.
        assertNull(PiperCloud.account("robin@homecam.example"));

        // This e-mail already has an account in the cloud's data, so the cloud's reason comes back
        // inside the create-account failure message.
        submit("Robin Roe", "new@homecam.example", "piper5678");
        String refusal = app().getString(R.string.create_account_failed_x_message, "an account with this e-mail already exists");
        waitUntil("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is enabled again, so the user can correct the form and
        // resend it.
        assertTrue(waitFor(CreateAccountActivity.class).findViewById(R.id.create_account_button).isEnabled());
        assertFalse(app().getBackend().hasStoredCredentials());
    }

    private CreateAccountActivity submit(String name, String email, String password) {
        CreateAccountActivity screen = waitFor(CreateAccountActivity.class);
        ((TextView) screen.findViewById(R.id.name)).setText(name);
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.create_account_button).performClick();
        // The short idle lets the click's checks and any request start before the caller reads the
        // result.
        phone.idle(100);
        return screen;
    }

    private void assertRefused(CreateAccountActivity screen, int field, int error) {
        // Staying on top shows the screen did not move on to the console.
        assertEquals(screen, phone.top());
        // String.valueOf turns a missing error into "null", so a field without an error fails the
        // comparison instead of throwing.
        assertEquals(app().getString(error), String.valueOf(((TextView) screen.findViewById(field)).getError()));
    }
}
