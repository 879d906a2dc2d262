/*
 * Shows two lists of timed switches, one for weekdays and one for weekends, each holding the on
 * and off switch of both time slots from the automation's ScheduleControl. Tapping a time button
 * reaches onClick through TimeRuleAdapter, and onClick opens a RuleTimePickerDialog for that rule.
 * A chosen time comes back through onScheduleChanged, which writes it into the rule and redraws
 * both lists. The adapters report a toggle clash through onConflict, which shows a message dialog.
 */
package com.elnotra.piper.rules.automations;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Schedule;
import com.evvovio.piper.model.ScheduleControl;
import com.evvovio.piper.model.WeekSchedule;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.ResourceStringProvider;
import com.elnotra.piper.accessories.RuleTimePickerDialog;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;

import java.util.ArrayList;
import java.util.Arrays;

public class SecurityScheduleFragment extends AutomationFragment implements View.OnClickListener, ScheduleChangeListener {

    private TimeRuleAdapter weekdaysAdapter;
    private TimeRuleAdapter weekendsAdapter;

    private WeekSchedule weekdaySchedule;
    private WeekSchedule weekendSchedule;

    private ArrayList<Schedule.TimedSwitch> weekdayRules;
    private ArrayList<Schedule.TimedSwitch> weekendRules;

    public SecurityScheduleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_controls_security_time, container, false);
        // Each slot carries a weekday half and a weekend half; loadRules regroups them by day
        // rather than by slot.
        weekdaySchedule = ((ScheduleControl) getAutomation().getState()).getTimeSlot1();
        weekendSchedule = ((ScheduleControl) getAutomation().getState()).getTimeSlot2();

        loadRules();

        // The first argument sets the day group that the adapter's time buttons report in their
        // tags. This fragment receives both the button clicks and the schedule callbacks.
        weekdaysAdapter = new TimeRuleAdapter(true, true, weekdayRules, this, this);
        weekendsAdapter = new TimeRuleAdapter(false, true, weekendRules, this, this);

        RecyclerView weekdaysList = (RecyclerView) v.findViewById(R.id.weekdays_list);
        weekdaysList.setAdapter(weekdaysAdapter);
        weekdaysList.setLayoutManager(new LinearLayoutManager(getContext()));
        weekdaysList.addItemDecoration(new ListSeparatorDecoration(getContext()));
        RecyclerView weekendsList = (RecyclerView) v.findViewById(R.id.weekends_list);
        weekendsList.setAdapter(weekendsAdapter);
        weekendsList.setLayoutManager(new LinearLayoutManager(getContext()));
        weekendsList.addItemDecoration(new ListSeparatorDecoration(getContext()));

        ((TextView) v.findViewById(R.id.title_text)).setText(
                getAutomation().getDisplayName(new ResourceStringProvider(getResources())));

        getActivity().setTitle(R.string.rules_schedule_title);

        return v;
    }

    @Override
    public void onScheduleChanged(int hour, int minutes, int rulePosition, boolean weekdayRule) {

        applyRuleChange(rulePosition, weekdayRule, hour, minutes);
        // Both lists are redrawn even though only one rule changed.
        weekdaysAdapter.notifyDataSetChanged();
        weekendsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConflict() {
        MessageDialogFragment.newInstanceWithIds(R.string.rules_schedule_conflict, 0,
                R.string.rules_schedule_conflict, R.string.app_ok_action, 0)
                .show(getFragmentManager(), MessageDialogFragment.CLASS_NAME);
    }

    private void loadRules() {

        // This order fixes the positions used everywhere: 0 and 1 are slot 1's on and off switch,
        // 2 and 3 are slot 2's. TimeRuleAdapter always shows four rows, so each list must hold
        // four entries.
        weekdayRules = new ArrayList<>(Arrays.asList(
                weekdaySchedule.getWeekdays().getOnSwitch(),
                weekdaySchedule.getWeekdays().getOffSwitch(),
                weekendSchedule.getWeekdays().getOnSwitch(),
                weekendSchedule.getWeekdays().getOffSwitch()));

        weekendRules = new ArrayList<>(Arrays.asList(
                weekdaySchedule.getWeekends().getOnSwitch(),
                weekdaySchedule.getWeekends().getOffSwitch(),
                weekendSchedule.getWeekends().getOnSwitch(),
                weekendSchedule.getWeekends().getOffSwitch()));
    }

    /**
     * A position outside 0 to 3 throws IndexOutOfBoundsException.
     */
    @NonNull
    private Schedule.TimedSwitch ruleAt(int itemPosition, boolean isWeekday) {
        return isWeekday ? weekdayRules.get(itemPosition) : weekendRules.get(itemPosition);
    }

    private void applyRuleChange(Integer itemPosition, boolean isWeekday, int hourOfDay, int minutes) {
        ruleAt(itemPosition, isWeekday).setHourAndMinute(hourOfDay, minutes);
    }

    @Override
    public void onClick(View v) {

        //noinspection unchecked
        @NonNull Pair<Integer, Boolean> timeTag = (Pair<Integer, Boolean>) v.getTag();
        // The tag was set by TimeRuleAdapter as (position, isWeekday). For example, (2, false)
        // opens the picker for slot 2's weekend on switch. Request code 100 marks this fragment as
        // the picker's target.
        RuleTimePickerDialog timePicker = RuleTimePickerDialog.newInstance(
                ruleAt(timeTag.first, timeTag.second), timeTag.first, timeTag.second);
        timePicker.setTargetFragment(this, 100);
        timePicker.show(getFragmentManager(), getString(R.string.rules_schedule_title));

        // The picker gets the whole list of the same day group as the edited rule.
        if (timeTag.second) {
            timePicker.setSchedules(weekdayRules);
        } else {
            timePicker.setSchedules(weekendRules);
        }
    }
}
