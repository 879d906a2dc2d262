/*
 * Callbacks for a rule time change, given by position and day group, and for a schedule conflict.
 */
package com.elnotra.piper.rules.automations;

public interface ScheduleChangeListener {
    void onScheduleChanged(int hour, int minutes, int rulePosition, boolean weekdayRule);

    void onConflict();
}
