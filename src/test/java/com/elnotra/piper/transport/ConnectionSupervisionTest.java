package com.elnotra.piper.transport;

import static com.elnotra.piper.transport.PiperRun.session;
import static com.elnotra.piper.transport.PiperRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elnotra.piper.dashboard.mode.PiperOfflineState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * PiperActivityHelper's answers to what the handshake and the relay report, as every screen gets
 * them (the console here).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSupervisionTest {

    @Before
    public void setUp() {
        PiperRun.start();
        StatusManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        PiperRun.stop();
    }

    @Test
    public void aPiperWithoutHeartbeatCannotBeReached() throws Exception {
        PiperCloud.editAccount(PiperRun.DEMO, account -> account.optJSONArray("devices").optJSONObject(0).remove("heartbeat"));

        PiperRun.signIn(PiperRun.DEMO);
        PiperRun.openConsole();

        waitFor(() -> StatusManager.getInstance().getCurrentState() instanceof PiperOfflineState);
        assertEquals(0, session().getActiveCount());
    }

    @Test
    public void credentialsTheRelayRefusesSignTheUserOut() throws Exception {
        PiperRun.signIn(PiperRun.DEMO);
        waitFor(() -> !session().getCredentialStore().getDecryptedString("USER_ACCESS_TOKEN", "").isEmpty());
        UserProfile user = session().loadUser();
        user.setApiToken("revoked");
        session().saveUser(user);

        PiperRun.openConsole();

        waitFor(() -> !session().hasStoredCredentials());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent login = app.getNextStartedActivity();
        while (!MainActivity.class.getName().equals(login.getComponent().getClassName())) {
            login = app.getNextStartedActivity();
        }
        assertTrue(login.getBooleanExtra("EXTRA_START_LOGIN_ACTIVITY", false));
    }

    @Test
    public void aHandshakeWithoutPiperOffersTheSetup() throws Exception {
        PiperRun.signIn("new@homecam.example");
        PiperRun.openConsole();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_would_you_like_to_set_up_now_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
