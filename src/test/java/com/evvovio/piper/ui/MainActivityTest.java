/*
 * Tests of where launching the app leads. No stored user shows the welcome form, and a stored user
 * goes to the console until the cloud revokes the token. Browser links to login and dashboard open
 * sign-in or the console, depending on whether a user is signed in.
 */
package com.evvovio.piper.ui;

import android.content.Intent;
import android.net.Uri;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTestCase {

    @Test
    public void withoutAUserTheWelcomeFormShows() {
        launchToWelcome();

        assertNotNull(findText(R.string.ev_sign_in_action));
        assertNotNull(findText(R.string.ev_create_account_action));
        assertFalse(app().getBackend().hasStoredCredentials());
    }

    @Test
    public void aStoredUserGoesToTheConsoleWhileTheCloudAcceptsTheSession() {
        signIn(DEMO_EMAIL, PASSWORD);

        restartApp();
        waitFor(ConsoleActivity.class);

        changeAccount(DEMO_EMAIL, account -> account.put("api_token", "revoked"));
        restartApp();
        waitFor(LoginActivity.class);
        // The pause gives a console that was about to open time to appear, so the check that none
        // did means something.
        phone.idle(1000);
        assertFalse(phone.top() instanceof ConsoleActivity);
    }

    @Test
    public void deepLinksOpenSignInOrTheConsole() {
        // Before the EULA is accepted and a user is signed in, the dashboard link ends at the
        // welcome form.
        phone.launch(link("piper://dashboard"));
        acceptEula();
        waitForWelcome();
        phone.back();

        phone.launch(link("piper://login"));
        submitLogin(DEMO_EMAIL, PASSWORD);
        waitFor(ConsoleActivity.class);
        phone.back();

        // With a user signed in, the same dashboard link opens the console.
        phone.launch(link("piper://dashboard"));
        waitFor(ConsoleActivity.class);
    }

    private static Intent link(String uri) {
        // The browsable category makes the intent look like a link opened from a browser.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
