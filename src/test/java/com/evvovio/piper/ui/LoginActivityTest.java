/*
 * Tests of signing in. A good sign-in stores the user, an encrypted access token and the cloud's
 * feature flags, then opens the console. A message the cloud attaches to the account is shown
 * first, and its link is sent outside the app. The form is checked locally, each error shown on
 * its field with that field focused. Wrong credentials give a toast and keep no credentials, and
 * forgot-password sends a view intent for the reset page. assertFormRefused checks that a form
 * stayed on screen and how it was refused.
 */
package com.evvovio.piper.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void signingInStoresTheUserFetchesTokensAndFeaturesAndOpensTheConsole() {
        // The account's text notification flag is turned off, so its arrival in the settings store
        // can be seen after sign-in.
        changeAccount(DEMO_EMAIL, account -> account.getJSONObject("features").getJSONObject("notify").put("text", false));

        signIn(DEMO_EMAIL, PASSWORD);

        AppSessionManager session = app().getBackend();
        // The user id is checked through loadUser after invalidateUser, so it comes from what
        // sign-in stored.
        session.invalidateUser();
        assertEquals("1001", session.loadUser().getUserId());
        waitUntil("the feature flags", () -> !session.getSettingsStore().isNotifyText());
        // The token is read back through the credential store's decryption; the empty default
        // would mean it was never stored.
        assertFalse(session.getCredentialStore().getDecryptedString("USER_ACCESS_TOKEN", "").isEmpty());
    }

    @Test
    public void theCloudsMessageIsShownBeforeTheConsoleAndItsLinkOpens() {
        changeAccount(DEMO_EMAIL, account -> account.put("dialog_message", "Planned maintenance tonight.")
                .put("dialog_url", "https://status.homecam.example/"));
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);
        submitLogin(DEMO_EMAIL, PASSWORD);

        waitUntil("the cloud's message", () -> phone.find("Planned maintenance tonight.") != null);
        // Answering yes opens the message's link; the last outside intent must carry it once the
        // console has opened.
        clickText(R.string.app_yes_action);
        waitFor(ConsoleActivity.class);
        List<Intent> sent = phone.getOutsideIntents();
        assertEquals(Uri.parse("https://status.homecam.example/"), sent.get(sent.size() - 1).getData());
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent() {
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);

        assertFormRefused("", PASSWORD, R.id.email, app().getString(R.string.app_x_is_required_message, app().getString(R.string.account_email_prompt)));
        assertFormRefused("demo@homecam", PASSWORD, R.id.email, app().getString(R.string.account_invalid_email_message));
        assertFormRefused(DEMO_EMAIL, "", R.id.password, app().getString(R.string.app_x_is_required_message, app().getString(R.string.account_password_prompt)));
        // "abc" passes the local checks and is refused by the cloud, so no field error is
        // expected, only the bad-credentials toast checked next.
        assertFormRefused(DEMO_EMAIL, "abc", R.id.password, null);
        assertEquals(app().getString(R.string.account_bad_credentials_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordShowsTheError() {
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);
        submitLogin(DEMO_EMAIL, "not-the-password");

        waitUntil("the error", () -> app().getString(R.string.account_bad_credentials_message).equals(ShadowToast.getTextOfLatestToast()));
        LoginActivity login = waitFor(LoginActivity.class);
        // The refusal brings the form back and hides the status view, so the user can try again.
        waitUntil("the form back", () -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.login_status).getVisibility() == View.GONE);
        assertFalse(app().getBackend().hasStoredCredentials());
    }

    @Test
    public void forgotPasswordOpensTheBrowser() {
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);
        clickText(R.string.ev_forgot_password_action);

        List<Intent> sent = phone.getOutsideIntents();
        // Exactly one outside intent is sent: a view action carrying the forgot-password page.
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_VIEW, sent.get(0).getAction());
        assertEquals(Uri.parse("https://password.homecam.example/forgot_ms"), sent.get(0).getData());
    }

    /** Sends the form; it must stay on screen with the error on the field (a toast when error is null). */
    private void assertFormRefused(String email, String password, int field, String error) {
        submitLogin(email, password);
        // The idle gives a form that passed the checks time to be sent, which would swap the form
        // for the status view.
        phone.idle(100);
        LoginActivity login = waitFor(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());
        CharSequence shown = ((TextView) login.findViewById(field)).getError();
        // The error is compared as text, with null standing for a field without one, as in the
        // case the cloud refuses.
        assertEquals(error, shown == null ? null : shown.toString());
        // The field holding the error must also take focus.
        assertTrue(login.findViewById(field).isFocused());
    }
}
