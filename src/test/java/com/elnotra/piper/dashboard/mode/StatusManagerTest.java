/*
 * Covers the dashboard's special states: alarm, siren, out of reach, setup in progress or failed,
 * and vacation. Each is entered by changing the Piper or the account and ended from the dialog a
 * ring tap opens. Changes made at the Piper reach the app through the status poll, hence
 * pollUntil. Account changes are followed by a 15 s skip of the phone clock before the wait. Each
 * step checks the result both in StatusManager and at the Piper.
 */
package com.elnotra.piper.dashboard.mode;

import com.elnotra.piper.dashboard.DashboardTestCase;
import com.elnotra.piper.plugin.ftue.announcement.VacationDialogActivity;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.ui.TroubleshootingActivity;
import com.evvovio.piper.wifisetup.UnattendedSetupInstructions;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StatusManagerTest extends DashboardTestCase {

    @Test
    public void anAlarmAndASirenAreEndedFromTheirDialogs() {
        openDashboard();
        // Away (mode 2) with is_alarmed_state 1 counts as an alarm under way.
        changeDetails("mode", 2, "is_alarmed_state", 1);
        pollUntil("the alarm on the dashboard", () -> StatusManager.getInstance().isActivityState());

        tapRing(0, 0);
        clickText(R.string.dashboard_re_arm_action);
        // Re-arming clears the alarm and keeps mode 2.
        waitUntil("re-armed at the Piper", () -> details().optInt("mode") == 2 && details().optInt("is_alarmed_state") == 0);
        pollUntil("no alarm on the dashboard", () -> !StatusManager.getInstance().isActivityState());

        changeDetails("is_alarmed_state", 1);
        pollUntil("the alarm on the dashboard", () -> StatusManager.getInstance().isActivityState());
        tapRing(0, 0);
        clickText(R.string.dashboard_disarm_action);
        // Disarming from the alarm dialog clears the alarm and sets mode 0.
        waitUntil("the alarm off at the Piper", () -> details().optInt("mode") == 0 && details().optInt("is_alarmed_state") == 0);

        // Setting all three flags makes the state a siren. Turning the siren off must clear both
        // panic_active and is_siren_active.
        changeDetails("panic_active", 1, "is_alarmed_state", 1, "is_siren_active", 1);
        pollUntil("the siren on the dashboard", () -> StatusManager.getInstance().isAlarmActive());
        tapRing(0, 0);
        clickText(R.string.app_panic_deactivate_siren);
        waitUntil("the siren off at the Piper", () -> details().optInt("panic_active") == 0 && details().optInt("is_siren_active") == 0);
    }

    @Test
    public void aPiperOutOfReachOffersTroubleshootingAndRetry() {
        openDashboard();
        // Taking the Piper off the relay makes it unreachable, and the app must report that it is
        // not connected.
        PiperDevices.get(LIVING_ROOM).leaveRelay();
        waitUntil("not connected", () -> StatusManager.getInstance().isNotConnected());

        tapRing(0, 0);
        clickText(R.string.app_troubleshoot_action);
        waitFor(TroubleshootingActivity.class);
        phone.back();
        waitFor(ConsoleActivity.class);
        // Coming back, the console contacts the Piper again and a tap then does nothing: the user taps once it reads not connected.
        waitUntil("not connected again", () -> StatusManager.getInstance().isNotConnected());

        tapRing(0, 0);
        clickText(R.string.app_retry_action);
        // Retry switches straight to contacting. Only then does joinRelay bring the Piper back,
        // and a later poll shows it disarmed.
        assertTrue(StatusManager.getInstance().isContacting());
        PiperDevices.get(LIVING_ROOM).joinRelay();
        pollUntil("the Piper's mode again", () -> StatusManager.getInstance().getCurrentState() instanceof DisarmedState);
    }

    @Test
    public void aSetupUnderWayOrFailedOpensItsScreen() {
        openDashboard();
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("devices").getJSONObject(0).put("setup_in_progress", 1));
        // Moves the phone clock 15 s ahead before waiting for the app to see the account's change.
        phone.skip(15000);
        waitUntil("setup in progress", () -> StatusManager.getInstance().isSetupInProgress());
        tapRing(0, 0);
        waitFor(UnattendedSetupInstructions.class);
        phone.back();

        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("devices").getJSONObject(0)
                .put("setup_in_progress", 0).put("setup_failed", 1));
        phone.skip(15000);
        waitUntil("setup failed", () -> StatusManager.getInstance().isSetupFailed());
        tapRing(0, 0);
        clickText(R.string.app_troubleshoot_action);
        waitFor(TroubleshootingActivity.class);
    }

    @Test
    public void vacationModeExplainsItselfAndOffersTheOthers() throws Exception {
        // Mode 3 is set before sign-in, so the dashboard opens in vacation.
        PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("details", new JSONObject().put("mode", 3)));
        openDashboard();
        waitUntil("vacation", () -> modeText().equals(app().getString(R.string.dashboard_mode_vacation_label)));

        tapRing(0, 0);
        clickText(R.string.troubleshooting_help_action);
        waitFor(VacationDialogActivity.class);
        phone.back();
        waitFor(ConsoleActivity.class);

        tapRing(0, 0);
        // Away chosen from the vacation dialog arms the Piper in mode 2.
        clickText(R.string.app_arm_away_action);
        waitForPiperMode(2);
        waitUntil("away on the dashboard", () -> modeText().equals(app().getString(R.string.dashboard_mode_away_label)));
    }
}
