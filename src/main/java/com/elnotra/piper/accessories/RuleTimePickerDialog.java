/*
 * Shows a time picker for one entry in a list of timed switch schedules, with a two-row choice of
 * weekdays or weekends, and reports the chosen time to the target fragment. newInstance packs the
 * schedule's hour, minute, enabled state, list position and day type into the arguments.
 * onCreateDialog unpacks those arguments into the fields and the picker. Each time change runs
 * conflictsWith against the list given through setSchedules, and the OK button is greyed out and
 * disabled while another entry matches. OK passes the hour, the minute, the position and whether
 * row 0 is selected to ScheduleChangeListener.onScheduleChanged.
 */
package com.elnotra.piper.accessories;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Schedule;
import com.elnotra.piper.rules.automations.ScheduleChangeListener;

import java.util.ArrayList;

public class RuleTimePickerDialog extends DialogFragment implements TimePicker.OnTimeChangedListener {
    private static final String KEY_HOURS = "KEY_HOURS";
    private static final String KEY_MINUTES = "KEY_MINUTES";
    private static final String KEY_IS_WEEKDAY = "KEY_IS_WEEKDAY";
    private static final String KEY_POSTION = "KEY_POSTION";
    private static final String KEY_ENABLED = "KEY_ENABLED";

    /**
     * Set from getTargetFragment in onCreate. It is null when no target was set, and then OK just
     * closes the dialog without reporting anything.
     */
    private ScheduleChangeListener listener;
    /**
     * Sibling schedules, assigned only through setSchedules. While this is null no conflict check
     * runs and OK stays enabled.
     */
    private ArrayList<Schedule.TimedSwitch> schedules;
    /**
     * Index of the edited entry within schedules. conflictsWith skips this index, so an entry
     * never conflicts with itself.
     */
    private int position;
    private boolean isWeekday;
    /**
     * Enabled state of the edited schedule. Conflicts compare this state as well as the time.
     */
    private boolean isEnabled;
    private TextView conflictText;
    /**
     * Assigned in onCreateDialog. onTimeChanged reads it to reach the positive button, so it only
     * works once the dialog exists.
     */
    private AlertDialog dialog;

    /**
     * Only the plain values are stored, not the schedule object, so the fragment can be rebuilt
     * from its Bundle.
     */
    public static RuleTimePickerDialog newInstance(Schedule.TimedSwitch schedule, int position, boolean isWeekday) {
        RuleTimePickerDialog picker = new RuleTimePickerDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_HOURS, schedule.getHour());
        args.putInt(KEY_MINUTES, schedule.getMinute());
        args.putInt(KEY_POSTION, position);
        args.putBoolean(KEY_IS_WEEKDAY, isWeekday);
        args.putBoolean(KEY_ENABLED, schedule.isEnabled());
        picker.setArguments(args);

        return picker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Casting a null target yields null, so a missing target leaves listener null. Only a
            // target of the wrong type throws.
            listener = (ScheduleChangeListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement OnTimeSetListener interface");
        }

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View content = View.inflate(getContext(), R.layout.fragment_timepicker_mode, null);

        conflictText = (TextView) content.findViewById(R.id.textView);

        final TimePicker timePicker = (TimePicker) content.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        // Without arguments the picker keeps its default time, position stays 0 and isWeekday
        // stays false (weekends row). No time listener is attached, so no conflict is ever
        // checked.
        if (getArguments() != null) {
            position = getArguments().getInt(KEY_POSTION);
            isWeekday = getArguments().getBoolean(KEY_IS_WEEKDAY);
            isEnabled = getArguments().getBoolean(KEY_ENABLED);

            // setHour and setMinute exist only from API 23 on. Older releases have only
            // setCurrentHour and setCurrentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(getArguments().getInt(KEY_HOURS));
                timePicker.setMinute(getArguments().getInt(KEY_MINUTES));
            } else {
                timePicker.setCurrentHour(getArguments().getInt(KEY_HOURS));
                timePicker.setCurrentMinute(getArguments().getInt(KEY_MINUTES));
            }

            // Attached only after the initial time is set. This keeps those preset calls from
            // reaching onTimeChanged while dialog is still null.
            timePicker.setOnTimeChangedListener(this);

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Piper_Dialog);
        builder.setView(content);
        builder.setCancelable(false);

        // Set up the select weekdays / weekends control
        final RecyclerView recyclerView = (RecyclerView) content.findViewById(R.id.recyclerView);
        final DayTypeAdapter typeAdapter = new DayTypeAdapter();
        // Row 0 is weekdays and row 1 is weekends. The selection starts on the day type the dialog
        // was opened for.
        typeAdapter.selectedIndex = isWeekday ? 0 : 1;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(typeAdapter);

        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Read when OK is clicked, so the result is the picker's final value even if
                // onTimeChanged never ran.
                int hour, minute;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                } else {
                    hour = timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();
                }

                if (RuleTimePickerDialog.this.listener != null) {
                    // The weekday flag comes from the row selected now, not from the opening
                    // argument. For example, opened for weekends (index 1) and switched to row 0,
                    // it reports true.
                    RuleTimePickerDialog.this.listener.onScheduleChanged(hour, minute, position, typeAdapter.selectedIndex == 0);
                }
            }
        });
        builder.setNegativeButton(R.string.app_cancel_action, null);

        dialog = builder.create();
        dialog.show();

        return dialog;
    }

    @Override
    public void onTimeChanged(TimePicker picker, int hour, int minute) {
        // Re-evaluated on every change. Example: schedules has three entries, position is 1, and
        // the picked time matches entry 2 with the same isEnabled: conflictText shows and OK goes
        // to half alpha and disabled. Moving to a time nothing else matches restores both.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (schedules != null && conflictsWith(hour, minute, isEnabled)) {
            conflictText.setVisibility(View.VISIBLE);

            //Disable the button and make it more transparent
            positive.setAlpha(.5f);
            positive.setEnabled(false);
        } else {
            positive.setAlpha(1f);
            positive.setEnabled(true);
            conflictText.setVisibility(View.INVISIBLE);
        }
    }

    public void setSchedules(ArrayList<Schedule.TimedSwitch> schedules) {
        this.schedules = schedules;
    }

    /**
     * Linear scan that stops at the first other entry whose matchesTimeAndState returns true. It
     * requires a non-null schedules list, which onTimeChanged checks before calling.
     */
    public boolean conflictsWith(int hour, int minute, boolean isEnabled) {
        boolean conflict = false;
        for (int index = 0; index < schedules.size(); index++) {
            if (index != position) {
                if (schedules.get(index).matchesTimeAndState(hour, minute, isEnabled)) {
                    conflict = true;
                    break;
                }
            }
        }
        return conflict;
    }

    /**
     * Single-choice list of weekdays (0) and weekends (1); selectedIndex starts on the slot the
     * dialog was opened for.
     */
    static class DayTypeAdapter extends RecyclerView.Adapter {

        /**
         * Private, but Java lets the enclosing dialog and the nested holder read and write it. The
         * dialog sets it before showing and reads it on OK, and the holder updates it on tap.
         */
        private int selectedIndex = 0;

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((DayTypeViewHolder) holder, position);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Inflates the platform single-choice row and gives it the theme's
         * selectableItemBackground for touch feedback.
         */
        public DayTypeViewHolder createHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

            // Apply the selectable background
            TypedValue outValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            row.setClickable(true);
            row.setBackgroundResource(outValue.resourceId);

            return new DayTypeViewHolder(row, this);
        }

        public void bindItem(DayTypeViewHolder holder, int position) {
            // The position is stored as a tag so the holder's click handler knows which index its
            // row stands for after any rebind.
            holder.textView.setTag(position);

            // Only the selected row is checked.
            holder.textView.setChecked(selectedIndex == position);

            // For this view, we just set the text
            switch (position) {
                case 0:
                    holder.textView.setText(R.string.rules_weekdays_label);
                    break;
                case 1:
                    holder.textView.setText(R.string.rules_weekends_label);
                    break;
            }
        }

        static class DayTypeViewHolder extends RecyclerView.ViewHolder {
            private CheckedTextView textView;
            private DayTypeAdapter adapter;

            DayTypeViewHolder(View view, DayTypeAdapter adapter) {
                super(view);

                this.adapter = adapter;

                textView = (CheckedTextView) view.findViewById(android.R.id.text1);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks the tapped row at once. The rebind requested by
                        // notifyDataSetChanged runs on a later layout pass, after selectedIndex is
                        // updated below, so the previously chosen row is unchecked then. Tapping
                        // the already selected row skips the rebind.
                        textView.setChecked(true);

                        int newIndex = (int) textView.getTag();
                        if (DayTypeViewHolder.this.adapter.selectedIndex != newIndex) {
                            DayTypeViewHolder.this.adapter.notifyDataSetChanged();
                        }

                        DayTypeViewHolder.this.adapter.selectedIndex = (int) textView.getTag();
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Weekdays and weekends.
            return 2;
        }
    }

}
