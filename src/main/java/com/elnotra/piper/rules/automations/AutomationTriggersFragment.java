/*
 * Shows three trigger rows for a Z-Wave device: schedule, temperature and ambient light. Each
 * row's icon is tinted by whether that trigger is active, and a tap forwards the row's index to
 * the host. The host must implement OnTriggerSelectedListener. The host calls bindNode to set the
 * title and the active flags from the device's ScheduleControl state. Values set before the view
 * exists are kept in the fields and applied when the rows are bound.
 */
package com.elnotra.piper.rules.automations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.ScheduleControl;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.util.ResourceStringProvider;
import com.elnotra.piper.base.ThemeColors;

public class AutomationTriggersFragment extends AlarmAwareFragment {

    public interface OnTriggerSelectedListener {
        void onTriggerSelected(int triggerIndex);
    }

    private TriggerRowHolder scheduleRow = new TriggerRowHolder();
    private TriggerRowHolder temperatureRow = new TriggerRowHolder();
    private TriggerRowHolder ambientRow = new TriggerRowHolder();
    private String title;
    private ThemeColors iconHelper;
    private OnTriggerSelectedListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iconHelper = new ThemeColors(getContext());

        View result = inflater.inflate(R.layout.fragment_automation_triggers, container, false);
        // Indices 1, 3 and 2 match DeviceAutomationActivity.createFragment: schedule, temperature
        // and ambient light.
        bindRow(result, scheduleRow, R.id.schedule_row, R.id.schedule_icon, 1);
        bindRow(result, temperatureRow, R.id.temperature_row, R.id.temperature_icon, 3);
        bindRow(result, ambientRow, R.id.ambient_light_row, R.id.ambient_light_icon, 2);

        // Reapplies a title stored by an earlier bindNode call made before the view existed.
        setTitle(result, title);
        getActivity().setTitle(R.string.rules_automations_title);

        return result;
    }

    /**
     * Throws on a null node or null state. Before the view exists, this only stores the title and
     * active flags, because updateIcon skips rows whose icon is still null.
     */
    public void bindNode(Device node) {
        if (node == null) {
            throw new NullPointerException("node can't be null");
        }

        // The device state must be a ScheduleControl; any other type throws ClassCastException.
        ScheduleControl attributes = (ScheduleControl) node.getState();

        if (attributes == null) {
            throw new NullPointerException("node.getAttributes() was null");
        }

        setTitle(getView(), node.getDisplayName(new ResourceStringProvider(getResources())));
        // The schedule row counts as active when either time slot is scheduled.
        setActive(scheduleRow, attributes.getTimeSlot1().isScheduled() || attributes.getTimeSlot2().isScheduled());
        setActive(temperatureRow, attributes.getTemperatureSettings().isEnabled());
        setActive(ambientRow, attributes.getLightSettings().isEnabled());
    }

    private void setTitle(View parent, String title) {
        this.title = title;

        if (parent != null && title != null) {
            TextView titleText = (TextView) parent.findViewById(R.id.title_text);

            if (titleText != null) {
                titleText.setText(title);
            }
        }
    }

    private void bindRow(View parent, TriggerRowHolder holder, int rowId, int iconId, final int index) {
        holder.icon = (ImageView) parent.findViewById(iconId);
        holder.row = parent.findViewById(rowId);
        // The listener is read at tap time, so taps after onDetach do nothing.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTriggerSelected(index);
                }
            }
        });

        updateIcon(holder);
    }

    private void updateIcon(TriggerRowHolder holder) {
        if (holder.icon != null) {
            // Tints the drawable already set on the ImageView, using the row's stored active flag.
            iconHelper.tintDrawable(holder.icon.getDrawable(), iconHelper.themeControlColor(holder.active));
        }
    }

    private void setActive(TriggerRowHolder row, boolean active) {
        row.active = active;
        updateIcon(row);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnTriggerSelectedListener.
        listener = (OnTriggerSelectedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private static class TriggerRowHolder {
        View row;
        ImageView icon;
        boolean active;
    }
}
