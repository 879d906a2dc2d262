/*
 * Drives the dashboard's mode selector. The ring arms the Piper, the bar's image menu arms and
 * disarms it, and a mode that has no rules on the Piper asks whether to open the Rules tab. Each
 * test starts from openDashboard and checks both the Piper's stored mode, through details, and
 * what the app shows. Tests that clear the Piper's rules do so before signing in, so the app loads
 * the empty list. The drawer test also checks that the drawer's open or closed state survives a
 * restart.
 */
package com.elnotra.piper.dashboard;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;

import com.elnotra.piper.accessories.ZWaveAccessoriesFragment;
import com.elnotra.piper.dashboard.mode.DisarmedState;
import com.elnotra.piper.dashboard.mode.SirenState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.elnotra.piper.rules.RulesFragment;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.ui.adapters.TabPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModeSelectorFragmentTest extends DashboardTestCase {

    @Test
    public void theRingArmsThePiperAndTheBarsChoiceDisarmsIt() {
        openDashboard();

        tapRing(-60, -60); // away: the upper left of the ring
        // Mode 2 is away. Waiting for it at the Piper first confirms the request arrived before
        // the ring's label is checked.
        waitForPiperMode(2);
        waitUntil("the ring showing away", () -> modeText().equals(app().getString(R.string.dashboard_mode_away_label)));

        // The bar's mode image is tapped only after the wireless_drawer toggle and a 600 ms wait
        // for the drawer to move.
        view(R.id.wireless_drawer).performClick();
        phone.idle(600);
        view(R.id.mode_image).performClick();
        clickText(R.string.app_disarm_action);
        waitForPiperMode(0);
        // StatusManager holds a DisarmedState once the Piper reports mode 0.
        waitUntil("the bar showing off", () -> StatusManager.getInstance().getCurrentState() instanceof DisarmedState);
    }

    @Test
    public void aModeTheRingHasNoButtonForOffersAwayAndStay() throws Exception {
        // Setting an empty rules array before sign-in leaves the app with no rules for stay.
        PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("rules", new JSONArray()));
        openDashboard();
        changeDetails("mode", 4); // notify, set on the Piper

        tapRing(60, -60); // stay, refused for want of rules: the Piper keeps notify
        // Declining the no-rules question leaves the Piper in mode 4.
        clickText(R.string.app_no_action);
        view(R.id.wireless_drawer).performClick();
        phone.idle(600);
        view(R.id.mode_image).performClick();
        clickText(R.string.app_arm_stay_action);

        // Choosing stay from the bar raises the same no-rules question. The Piper's mode stays 4
        // because neither path arms it.
        waitUntil("stay asked for again", () -> findText(R.string.dashboard_no_rules_for_mode_title) != null);
        assertEquals(4, details().optInt("mode"));
    }

    @Test
    public void theDrawerFollowsDragAndButtonLocksTheMenuMeanwhileAndIsKept() {
        openDashboard();
        View drawer = view(R.id.main_view);
        DrawerLayout menu = (DrawerLayout) view(R.id.drawer_layout);
        // closed is the drawer's Y once it is shut: the view's bottom less the bar and its shadow,
        // so only the bar stays in sight. For example, a 600 px bottom with a 48 px bar and a 4 px
        // shadow gives 548.
        float closed = drawer.getBottom() - app().getResources().getDimension(R.dimen.mode_selector_bar_height)
                - app().getResources().getDimension(R.dimen.piper_drawer_shadow_height);

        // Dragged down past the middle and let go, it closes; the menu is locked while dragging.
        press(drawer, 10, 10);
        // Stops after eight of ten steps, 80% of the way down: past the middle but short of
        // closed.
        for (int i = 1; i <= 8; i++) {
            send(drawer, MotionEvent.ACTION_MOVE, 10, 10 + closed * i / 10);
        }
        // The side menu must be locked closed while the drag is under way and unlocked again once
        // the finger lifts.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, menu.getDrawerLockMode(GravityCompat.START));
        send(drawer, MotionEvent.ACTION_UP, 10, 10 + closed * 0.8f);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, menu.getDrawerLockMode(GravityCompat.START));
        // Released at 80%, the drawer settles shut, and the stored preference then reads false.
        waitUntil("the drawer closed", () -> drawer.getY() == closed);
        assertFalse(drawerKeptOpen());
        // The accessories show under it.
        ZWaveAccessoriesFragment accessories = (ZWaveAccessoriesFragment) console.getSupportFragmentManager()
                .findFragmentByTag(TabPagerAdapter.switcherTag(R.id.pager, 0)).getChildFragmentManager()
                .findFragmentByTag(ZWaveAccessoriesFragment.TAG);
        // The accessories fragment is a child of the dashboard page (pager position 0). Its rows
        // showing and the fragment being resumed show it runs once the drawer is closed.
        waitUntil("the accessories", () -> phone.describe().contains("Front Door is closed"));
        assertTrue(accessories.isResumed());

        view(R.id.wireless_drawer).performClick();
        waitUntil("the drawer open", () -> drawer.getY() == 0);
        assertTrue(drawerKeptOpen());
        view(R.id.wireless_drawer).performClick();
        waitUntil("the drawer closed", () -> drawer.getY() == closed);

        // The stored closed state must hold after a restart. pollUntil allows up to two polls
        // while the new console lays out.
        restartApp();
        console = waitFor(ConsoleActivity.class);
        View again = view(R.id.main_view);
        pollUntil("the drawer closed again", () -> again.getY() == closed);
    }

    @Test
    public void noRulesForAModeOpensTheRulesTabOnIt() throws Exception {
        PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("rules", new JSONArray()));
        openDashboard();

        tapRing(60, -60); // stay: the upper right of the ring
        // Yes switches the console to the Rules tab (index 2) and that tab to its Stay page (index
        // 1), while the Piper stays in mode 0.
        clickText(R.string.app_yes_action);

        TabLayout tabs = (TabLayout) view(R.id.tab_layout);
        waitUntil("the Rules tab", () -> tabs.getSelectedTabPosition() == 2);
        RulesFragment rules = (RulesFragment) console.getSupportFragmentManager().findFragmentByTag(TabPagerAdapter.switcherTag(R.id.pager, 2));
        TabLayout modes = (TabLayout) rules.getView().findViewById(R.id.tab_layout);
        waitUntil("its Stay page", () -> modes.getSelectedTabPosition() == 1);
        assertEquals(0, details().optInt("mode"));
    }

    @Test
    public void aPiperWithoutSensorReadingsStillReportsRefusalAndPanic() throws Exception {
        // Sets sensors to JSON null, with no rules, to check that the app still asks the no-rules
        // question and still shows a later panic.
        PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("rules", new JSONArray())
                .put("details", new JSONObject().put("sensors", JSONObject.NULL)));
        openDashboard();

        tapRing(-60, -60);
        waitUntil("the no-rules question", () -> findText(R.string.dashboard_no_rules_for_mode_title) != null);
        clickText(R.string.app_no_action);

        // panic_active is set at the Piper, not through the app, so only the status poll can bring
        // the siren state in.
        changeDetails("panic_active", 1);
        pollUntil("the siren on the dashboard", () -> StatusManager.getInstance().getCurrentState() instanceof SirenState);
    }

    /**
     * Defaults to true, so a missing preference counts as kept open.
     */
    private boolean drawerKeptOpen() {
        return PreferenceManager.getDefaultSharedPreferences(app())
                .getBoolean(app().getString(R.string.pref_key_dashboard_mode_selector_state), true);
    }
}
