/*
 * Edits the light settings of the current automation. One checkbox turns the rule on, a second
 * checkbox turns on an automatic timeout, and a button opens a list dialog of hour choices for
 * that timeout. onCreateView builds and wires the views, and onResume fills them from the settings
 * through refreshViews. Each user change is written straight to the LightSettings object taken
 * from the automation's ScheduleControl state. The second checkbox depends on the first and the
 * hour button depends on the second, and both the shared listener and refreshViews keep those
 * dependencies.
 */
package com.elnotra.piper.rules.automations;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.LightSettings;
import com.evvovio.piper.model.ScheduleControl;
import com.evvovio.piper.util.ResourceStringProvider;

import java.util.Arrays;

public class AmbientLightFragment extends AutomationFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Hour choices for the timeout. Index i here is row i of the dialog and of hourLabels, and the
     * values must stay in ascending order because labelFor looks them up with a binary search.
     */
    public static int[] hourOptions = new int[] { 2, 4, 6, 8, 10, 12 };

    private LightSettings settings;
    private String[] hourLabels;

    private CheckBox enabledBox;
    private CheckBox turnOffBox;
    private Button turnOffButton;

    private Dialog hourDialog;

    /**
     * Shared by both checkboxes. CompoundButton only notifies on a real change, so unchecking
     * enabledBox while turnOffBox is checked re-enters this listener for turnOffBox, which clears
     * the timeout flag and disables the hour button. Checking enabledBox again leaves turnOffBox
     * unchecked.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == enabledBox) {
                settings.setEnabled(isChecked);
                turnOffBox.setEnabled(isChecked);
                turnOffBox.setChecked(turnOffBox.isChecked() && isChecked);
            } else if (buttonView == turnOffBox) {
                settings.setTimeoutEnabled(isChecked);
                turnOffButton.setEnabled(isChecked);
            }
        }
    };

    public AmbientLightFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_controls_light, container, false);
        settings = ((ScheduleControl) getAutomation().getState()).getLightSettings();

        // Each label is formatted from the same string resource with its hour count, in the order
        // of hourOptions.
        hourLabels = new String[hourOptions.length];
        for (int i = 0; i < hourOptions.length; i++) {
            hourLabels[i] = getString(R.string.rules_x_hours__other, hourOptions[i]);
        }

        enabledBox = (CheckBox) v.findViewById(R.id.enabled);
        turnOffBox = (CheckBox) v.findViewById(R.id.turn_off_enabled);
        turnOffButton = (Button) v.findViewById(R.id.turn_off_after);

        enabledBox.setOnCheckedChangeListener(checkedListener);
        turnOffBox.setOnCheckedChangeListener(checkedListener);
        turnOffButton.setOnClickListener(this);

        ListView hourList = new ListView(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, hourLabels);
        hourList.setAdapter(adapter);
        hourList.setOnItemClickListener(this);

        // A plain Dialog is not kept by the fragment manager, which is why onPause closes it by
        // hand.
        hourDialog = new Dialog(getActivity());
        hourDialog.setContentView(hourList);
        hourDialog.setCancelable(true);
        hourDialog.setCanceledOnTouchOutside(true);
        hourDialog.setTitle(R.string.rules_turn_off_after_prompt);

        ((TextView) v.findViewById(R.id.title_text)).setText(
                getAutomation().getDisplayName(new ResourceStringProvider(getResources())));

        getActivity().setTitle(R.string.rules_ambient_light_title);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hourDialog.isShowing()) {
            hourDialog.dismiss();
        }
    }

    private void setTurnOffHours(int selectedIndex) {
        settings.setTimeout(hourOptions[selectedIndex]);
    }

    /**
     * Example: a stored 6 is found at index 2 and gives hourLabels[2]. A value not in the list,
     * such as 5, gets a negative index and falls back to the first label, as does 2 at index 0.
     */
    private String labelFor(int hours) {
        int index = Arrays.binarySearch(hourOptions, hours);
        return (index > 0) ? hourLabels[index] : hourLabels[0];
    }

    /**
     * The setChecked calls fire checkedListener when the state changes, and the listener writes
     * the same values back to settings. The two setEnabled lines cover the case where nothing
     * changed and the listener did not run.
     */
    private void refreshViews() {
        enabledBox.setChecked(settings.isEnabled());
        turnOffBox.setChecked(settings.isTimeoutEnabled());
        turnOffButton.setText(labelFor(settings.getTimeout()));

        turnOffBox.setEnabled(enabledBox.isChecked());
        turnOffButton.setEnabled(turnOffBox.isChecked());
    }

    @Override
    public void onClick(View v) {
        if (v == turnOffButton) {
            hourDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes hourOptions directly because the adapter was built from hourLabels in
        // the same order, e.g. position 3 stores 8 hours.
        hourDialog.dismiss();
        setTurnOffHours(position);
        turnOffButton.setText(hourLabels[position]);
    }
}
