/*
 * These tests open an Away rule in the editor through openRule, change its controls, and leave
 * with back, which saves the rule. Each then waits for ConsoleActivity and reads the rule back
 * with stored() by id to check its JSON. refuseSirenOff removes the motion rule from the Piper so
 * that the save fails. It returns the earlier rules so a test can put them back before retrying or
 * closing. openRule opens the Rules tab only when console is still null, so a test may open it
 * first itself.
 */
package com.elnotra.piper.rules;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.ConsoleActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rule editor, saved to the Piper when the user leaves it. */
public class RuleDetailsActivityTest extends RulesTestCase {
    /**
     * These are the rule ids that stored() reads back. The first test checks 21 against the
     * editor's intent extra, so these must be the ids of the rules behind the labels the tests
     * tap.
     */
    private static final int AWAY_MOTION = 21, AWAY_LOUD_SOUND = 22, AWAY_TEMPERATURE = 23;

    @Test
    public void leavingTheEditorSavesTheRuleToThePiper() throws Exception {
        RuleDetailsActivity editor = openRule(R.string.rules_if_piper_detects_motion);
        // The extra defaults to 0 when absent, so a missing id fails here rather than later.
        assertEquals(AWAY_MOTION, editor.getIntent().getIntExtra(RuleEditFragment.RULE_ID, 0));
        // The motion rule's siren starts on (see the check at 90), so this click turns it off.
        clickText(R.string.rules_sound_siren_label);
        // The tap returns false until the row with the formatted "Hall Light" label exists, so
        // waitUntil retries it.
        waitUntil("the Hall Light's action", () -> phone.tap(app().getString(R.string.rules_turn_x_on_label, "Hall Light")));
        // Leaving the editor is what saves the rule. Waiting for the console below makes sure the
        // save has finished before anything is read.
        phone.back();

        waitFor(ConsoleActivity.class);
        // The assertions below rely on the order of actions: 0 is record video, 1 is the siren, 2
        // is the Hall Light.
        JSONArray actions = stored("rules", AWAY_MOTION).getJSONArray("actions");
        assertEquals("record video stays on", 1, actions.getJSONObject(0).getInt("enabled"));
        assertEquals("the siren is off", 0, actions.getJSONObject(1).getInt("enabled"));
        assertEquals("the Hall Light is turned on", 1, actions.getJSONObject(2).getInt("enabled"));
    }

    @Test
    public void savingALoudSoundRuleKeepsItsSmartSound() throws Exception {
        // The loud sound rule's siren starts off, so this click turns it on.
        openRule(R.string.rules_if_loud_sound_detected_label);
        clickText(R.string.rules_sound_siren_label);
        phone.back();

        waitFor(ConsoleActivity.class);
        JSONObject rule = stored("rules", AWAY_LOUD_SOUND);
        assertEquals("the siren is on", 1, rule.getJSONArray("actions").getJSONObject(1).getInt("enabled"));
        // The first sensor's smartsound flag must still be 1 after the editor rewrites the rule.
        assertEquals(1, rule.getJSONArray("sensors").getJSONObject(0).getJSONObject("data").getInt("smartsound"));
    }

    @Test
    public void aSaveThePiperRefusesCanBeTriedAgain() throws Exception {
        JSONArray rules = refuseSirenOff();
        assertTrue("the editor stays open", phone.top() instanceof RuleDetailsActivity);
        // Restoring the removed rule lets the retry reach an existing rule.
        piper().change(new JSONObject().put("rules", rules));
        clickText(R.string.app_try_again_action);

        waitFor(ConsoleActivity.class);
        // The retry sends the change made before the refusal, so the siren is off.
        assertEquals(0, stored("rules", AWAY_MOTION).getJSONArray("actions").getJSONObject(1).getInt("enabled"));
    }

    @Test
    public void aRefusedSaveThatIsClosedIsNotKeptOnThePhone() throws Exception {
        // The rules are restored before closing, so reopening finds the motion rule. Its siren
        // state then shows whether the refused change was dropped.
        piper().change(new JSONObject().put("rules", refuseSirenOff()));
        clickText(R.string.app_close_action);
        waitFor(ConsoleActivity.class);

        RuleDetailsActivity editor = openRule(R.string.rules_if_piper_detects_motion);
        // Checked means the editor shows the Piper's original "on" rather than the refused "off".
        assertTrue("the siren as the Piper has it", ((CompoundButton) editor.findViewById(R.id.sound_siren)).isChecked());
    }

    /** Turns the Away motion rule's siren off while the Piper has lost the rule (it answers 404), until the save error; the Piper's rules before. */
    private JSONArray refuseSirenOff() throws Exception {
        openRule(R.string.rules_if_piper_detects_motion);
        clickText(R.string.rules_sound_siren_label);
        // These are read before the rule is removed, so the returned list still holds the motion
        // rule.
        JSONArray rules = piper().read().getJSONArray("rules");
        JSONArray without = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).getInt("id") != AWAY_MOTION) {
                without.put(rules.getJSONObject(i));
            }
        }
        // The Piper now has every rule except id 21, and the save on back is refused.
        piper().change(new JSONObject().put("rules", without));
        phone.back();
        waitUntil("the save error", () -> findText(R.string.rules_save_error_title) != null);
        return rules;
    }

    @Test
    public void textAndPhoneFollowTheAccountsFeaturesAndPhoneNumber() {
        // The account's phone notifications are turned off and its phone number is blanked.
        changeAccount(DEMO_EMAIL, account -> {
            account.getJSONObject("features").getJSONObject("notify").put("phone", false);
            account.put("phone_number", "");
        });
        openRules();
        // This waits until the settings store reflects the account before the editor opens, so the
        // editor sees the changed features.
        waitUntil("the account's features", () -> !console.getPiperController().getSettingsStore().isNotifyPhone());
        RuleDetailsActivity editor = openRule(R.string.rules_if_loud_sound_detected_label);

        // A null result means the phone label is not shown at all.
        assertNull("no phone calls for this account", findText(R.string.rules_notify_by_phone_label));
        clickText(R.string.rules_notify_by_text_label);
        // With an empty phone number, turning on text notifications shows this notice instead. The
        // switch stays unchecked, as the next line checks.
        waitUntil("the phone number notice", () -> findText(R.string.rules_no_phone_number_message) != null);
        assertFalse(((CompoundButton) editor.findViewById(R.id.notify_by_text)).isChecked());
    }

    @Test
    public void aTemperatureRuleSavesTheRangeSetOnItsBar() throws Exception {
        RuleDetailsActivity editor = openRule(R.string.rules_if_temperature_changes_label);
        // Touch positions come from the bar's width, so it must be laid out first.
        waitUntil("the range bar", () -> rangeBar(editor).getWidth() > 0);
        // The high thumb is dragged to the bar's end: 40 °C.
        View bar = rangeBar(editor);
        // Down and up at the same point (x = width - 1, the last pixel inside the bar) put the
        // high thumb at the maximum.
        touch(bar, MotionEvent.ACTION_DOWN);
        touch(bar, MotionEvent.ACTION_UP);
        phone.back();

        waitFor(ConsoleActivity.class);
        JSONObject range = stored("rules", AWAY_TEMPERATURE).getJSONArray("sensors").getJSONObject(0).getJSONObject("data");
        assertEquals(40, range.getDouble("highthreshold"), 0.01);
        // The low threshold is not touched, so it keeps a value near 7, within 0.5.
        assertEquals(7, range.getDouble("lowthreshold"), 0.5);
    }

    /** Signs in if not yet, and taps the rule so labelled on the Away sub-tab. */
    private RuleDetailsActivity openRule(int label) {
        if (console == null) {
            openRules();
        }
        // The list is whole once the accessories' rules show.
        waitUntil("the Away rules", () -> phone.find(app().getString(R.string.rules_if_x_opens_label, "Front Door Opened")) != null);
        clickText(label);
        return waitFor(RuleDetailsActivity.class);
    }

    /** The bar the editor adds below the range's labels. */
    private static View rangeBar(RuleDetailsActivity editor) {
        // The bar is taken as the container's last child, added after the labels.
        ViewGroup container = (ViewGroup) editor.findViewById(R.id.temperature_thresholds_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    private static void touch(View bar, int action) {
        long now = SystemClock.uptimeMillis();
        // The down and event times are both now; y is the vertical middle and there is no meta
        // state.
        MotionEvent event = MotionEvent.obtain(now, now, action, bar.getWidth() - 1, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        // The event is handed back to the pool once the bar has handled it.
        event.recycle();
    }
}
