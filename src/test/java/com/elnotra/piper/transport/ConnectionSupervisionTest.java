/*
 * Drives the app from sign-in and checks how it answers three handshake outcomes. A device entry
 * without a heartbeat leaves the dashboard in PiperOfflineState with no API port. A stored API
 * token the relay refuses sends a restarted app back to LoginActivity and erases the stored user
 * id. An account without a Piper shows the setup offer. Each test changes the hosts' data before
 * or during the run, then polls with waitUntil, since the app's requests come back on background
 * threads.
 */
package com.elnotra.piper.transport;

import static org.junit.Assert.assertEquals;

import com.elnotra.piper.dashboard.mode.PiperOfflineState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.ui.LoginActivity;

import org.junit.Test;

/**
 * PiperActivityHelper's answers to what the handshake and the relay report, as every screen gets
 * them (the console here).
 */
public class ConnectionSupervisionTest extends AppTestCase {

    @Test
    public void aPiperWithoutHeartbeatCannotBeReached() {
        // Drops the heartbeat key from the account's first device on the cloud before the app
        // fetches the account, so the app sees it on its first request.
        changeAccount(DEMO_EMAIL, account -> account.optJSONArray("devices").optJSONObject(0).remove("heartbeat"));

        signIn(DEMO_EMAIL, PASSWORD);

        waitUntil("the Piper offline", () -> StatusManager.getInstance().getCurrentState() instanceof PiperOfflineState);
        // Port 0 means no tunnel was opened, the opposite of the second test's wait for a port
        // above 0; it is read only after the offline state is reached.
        assertEquals(0, app().getBackend().getApiPort());
    }

    @Test
    public void credentialsTheRelayRefusesSignTheUserOut() {
        signIn(DEMO_EMAIL, PASSWORD);
        AppSessionManager session = app().getBackend();
        // The access token must be stored before the app is stopped; otherwise the restart would
        // show the sign-in screen for lack of a session, not because the relay refused.
        waitUntil("the cloud's token", () -> !session.getCredentialStore().getDecryptedString("USER_ACCESS_TOKEN", "").isEmpty());
        // The tunnel is open, so the Piper's reset below ends it; a butler that connected only after
        // the reset would outlive the process, and the next one would take it over.
        waitUntil("the Piper's tunnel", () -> session.getApiPort() > 0);
        // The app's process ends, its butler with it; the phone keeps a token the relay no longer
        // takes (the cloud's calls go by the access token).
        phone.close();
        // The transport singleton and the Piper hosts start over, as they would after the process
        // ends, before the stored user is edited.
        TransportManager.getInstance().reset();
        PiperDevices.reset();
        UserProfile user = session.loadUser();
        // Only the API token is replaced; the access token stays valid, so the cloud still answers
        // and only the relay refuses.
        user.setApiToken("revoked");
        session.saveUser(user);

        restartApp();

        waitFor(LoginActivity.class);
        // The null default tells a removed entry from an empty one, so the wait ends only once
        // USER_API_ID is gone from the credential store.
        waitUntil("the stored user gone", () -> app().getBackend().getCredentialStore().getDecryptedString("USER_API_ID", null) == null);
    }

    @Test
    public void aHandshakeWithoutPiperOffersTheSetup() {
        signIn("new@homecam.example", PASSWORD);

        // Seeing the setup message is enough; the offer is not tapped.
        waitUntil("the offer", () -> findText(R.string.app_would_you_like_to_set_up_now_message) != null);
    }
}
