/*
 * Binds a list of timed switches to rows that each have a label, a time button and an on/off
 * toggle, and always shows four rows. Time button clicks go on to the given click listener, with a
 * tag saying which rule and day group the row belongs to. A toggle writes the enabled flag
 * straight into its rule. If conflictsWith then finds another rule in the same list with a
 * matching schedule, the toggle undoes the change and tells the ScheduleChangeListener.
 */
package com.elnotra.piper.rules.automations;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Schedule;

import java.util.ArrayList;

public class TimeRuleAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private ArrayList<Schedule.TimedSwitch> rules;
    private View.OnClickListener clickListener;
    private ScheduleChangeListener listener;
    /**
     * Stamped into each time button's tag so clicks from the weekday list can be told from the
     * weekend list.
     */
    private boolean weekdays;

    public static class TimeRuleViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        public Button timeButton;
        private CompoundButton toggle;

        public TimeRuleViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text1);
            timeButton = (Button) itemView.findViewById(R.id.time_picker);
            toggle = (CompoundButton) itemView.findViewById(R.id.switch_on_off);
        }
    }

    public TimeRuleAdapter(boolean weekdays, boolean editable,
            ArrayList<Schedule.TimedSwitch> weekdayRules, View.OnClickListener clicks,
            ScheduleChangeListener listener) {

        this.weekdays = weekdays;
        rules = weekdayRules;
        clickListener = clicks;
        this.listener = listener;
    }

    public TimeRuleViewHolder createHolder(ViewGroup parent, int viewType) {

        View pairView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listrow_time_automation, parent, false);
        TimeRuleViewHolder viewHolder = new TimeRuleViewHolder(pairView);
        // Set once per holder at creation; bindHolder only replaces the tag, so a recycled button
        // reports its current row.
        viewHolder.timeButton.setOnClickListener(this);

        return viewHolder;
    }

    public void bindHolder(final TimeRuleViewHolder viewHolder, final int rulePosition) {

        final Schedule.TimedSwitch rule = rules.get(rulePosition);

        int labelId = rule.isOnSide() ? R.string.rules_turn_on_label : R.string.rules_turn_off_label;
        viewHolder.label.setText(labelId);
        // SecurityScheduleFragment.onClick reads this (rulePosition, weekdays) pair to find the
        // rule.
        viewHolder.timeButton.setTag(new Pair<>(rulePosition, weekdays));
        viewHolder.timeButton.setText(
                DateFormat.getTimeFormat(viewHolder.itemView.getContext())
                        .format(rule.getDate()));
        // Cleared first because a recycled holder still has the listener from its previous row;
        // without this, setChecked would write the new state into that old rule.
        viewHolder.toggle.setOnCheckedChangeListener(null);
        viewHolder.toggle.setChecked(rule.isEnabled());

        viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The rule is enabled before the check so that conflictsWith sees the new state.
                // On a clash the toggle and the rule are both set back to off and the listener is
                // told.
                rule.setEnabled(isChecked);

                if (conflictsWith(rulePosition)) {
                    buttonView.setChecked(false);
                    rule.setEnabled(false);
                    if (listener != null) {
                        listener.onConflict();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Fixed row count, so rules must hold at least four entries or bindHolder throws.
        return 4;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    /**
     * Compares the rule at rulePosition with every other rule and stops at the first match; e.g.
     * position 1 is checked against 0, 2 and 3.
     */
    public boolean conflictsWith(int rulePosition) {
        boolean conflicts = false;

        Schedule.TimedSwitch rule = rules.get(rulePosition);
        for (int i = 0; i < rules.size(); i++) {
            if (i != rulePosition && rule.matchesSchedule(rules.get(i))) {
                conflicts = true;
                break;
            }
        }

        return conflicts;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TimeRuleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
