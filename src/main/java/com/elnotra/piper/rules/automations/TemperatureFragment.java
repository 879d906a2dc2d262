/*
 * Edits the temperature rule of the current automation: an on/off switch, a threshold temperature,
 * and a choice between the two entries of the above_below array, which also sets the appliance
 * type. The ApplianceSettings object from the automation's ScheduleControl is read when the view
 * is built and updated on each change. The switch also enables or disables the other rows. The
 * threshold is shown in the unit chosen in shared preferences, which is read again on each resume,
 * while values passed to and from the picker dialog are stored without conversion.
 */
package com.elnotra.piper.rules.automations;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.model.ApplianceSettings;
import com.evvovio.piper.model.ScheduleControl;
import com.evvovio.piper.util.ResourceStringProvider;
import com.evvovio.piper.util.TemperatureConverter;
import com.evvovio.piper.ui.fragments.ListDialogFragment;
import com.elnotra.piper.common.ui.TemperaturePickerDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class TemperatureFragment extends AutomationFragment implements View.OnClickListener,
        ListDialogFragment.ListDialogItemClickedListener, TemperaturePickerDialogFragment.TemperatureCallback {

    public static int minTemperature = 5;
    public static int maxTemperature = 35;

    private ApplianceSettings appliance;
    private TemperatureConverter unitConverter;

    private TextView turnOnOffLabel;
    private TextView thresholdLabel;
    private TextView temperatureText;
    private TextView aboveBelowText;
    private SwitchCompat enabledSwitch;
    private RelativeLayout thresholdRow;
    private RelativeLayout aboveBelowRow;

    public TemperatureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_controls_temperature, container, false);
        appliance = ((ScheduleControl) getAutomation().getState()).getTemperatureSettings();

        turnOnOffLabel = (TextView) v.findViewById(R.id.turn_on_off);
        thresholdLabel = (TextView) v.findViewById(R.id.threshold_label);
        aboveBelowText = (TextView) v.findViewById(R.id.text1);
        temperatureText = (TextView) v.findViewById(R.id.temperature_text);
        v.findViewById(R.id.temperature_row).setOnClickListener(this);

        thresholdRow = (RelativeLayout) v.findViewById(R.id.temperature_threshold);
        thresholdRow.setOnClickListener(this);
        aboveBelowRow = (RelativeLayout) v.findViewById(R.id.above_below_row);
        aboveBelowRow.setOnClickListener(this);
        enabledSwitch = (SwitchCompat) v.findViewById(R.id.enabled);

        setupControls();

        ((TextView) v.findViewById(R.id.title_text)).setText(
                getAutomation().getDisplayName(new ResourceStringProvider(getResources())));

        getActivity().setTitle(R.string.rules_temperature_title);

        return v;
    }

    private void setupControls() {
        // Entry 0 of above_below goes with airconditioner and entry 1 with every other type.
        // onItemClicked maps the same way in reverse, so the array order must match.
        int selection = (appliance.getApplianceType() == PiperConstants.ApplianceType.airconditioner) ? 0 : 1;
        showAboveBelow(selection);

        enabledSwitch.setChecked(appliance.isEnabled());
        // The listener is attached after the initial setChecked, so loading the stored value does
        // not write it back. The setControlsEnabled call below sets the initial row state.
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appliance.setEnabled(isChecked);
                setControlsEnabled(isChecked);
            }
        });

        setControlsEnabled(appliance.isEnabled());
    }

    private void setControlsEnabled(boolean enabled) {
        thresholdRow.setEnabled(enabled);
        aboveBelowRow.setEnabled(enabled);
        temperatureText.setEnabled(enabled);
        aboveBelowText.setEnabled(enabled);
        thresholdLabel.setEnabled(enabled);
        turnOnOffLabel.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume so that a unit change made elsewhere shows on return; "c" is used
        // when no unit is stored. unitConverter exists only after the first onResume, so
        // updateTemperatureText must not run before then.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String unit = prefs.getString(getString(R.string.pref_key_temp_unit), "c");
        unitConverter = new TemperatureConverter(unit);

        updateTemperatureText();
    }

    private void updateTemperatureText() {
        // The stored temperature is converted to the display unit and the cast drops any fraction,
        // e.g. 22.8 shows as 22.
        showTemperature((int) unitConverter.convertToTarget(appliance.getTemperature()));
    }

    private void showTemperature(int temperature) {
        temperatureText.setText(getString(R.string.rules_temperature_format, temperature));
    }

    private void showAboveBelow(int selection) {
        String[] options = getResources().getStringArray(R.array.above_below);
        aboveBelowText.setText(options[selection]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.temperature_row:
                // Tapping the row flips the switch, and the switch's listener then updates the
                // appliance and the row states.
                enabledSwitch.setChecked(!enabledSwitch.isChecked());
                break;

            case R.id.above_below_row:
                String[] items = getResources().getStringArray(R.array.above_below);
                ListDialogFragment dialog = ListDialogFragment.newInstanceWithTitleId(
                        R.string.rules_temperature_threshold_label, 0, new ArrayList<>(Arrays.asList(items)));
                // This fragment is set as the dialog's target; the chosen row is handled in
                // onItemClicked.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), null);
                break;

            case R.id.temperature_threshold:
                // The picker gets the stored, unconverted value and reports back through
                // onTemperatureSet, registered by setListener.
                TemperaturePickerDialogFragment picker = TemperatureThresholdDialogFragment.newInstance(appliance.getTemperature());
                picker.setListener(this);
                // No dialog is shown while the activity is finishing.
                if (!getActivity().isFinishing()) {
                    picker.show(getFragmentManager(), null);
                }
                break;
        }
    }

    @Override
    public void onTemperatureSet(double temperature) {
        appliance.setTemperature(temperature);
        updateTemperatureText();
    }

    @Override
    public void onItemClicked(int id, int selection) {

        // The id argument is not used. Selection 0 picks airconditioner and any other index picks
        // heater; e.g. 1 stores heater and shows above_below[1].
        PiperConstants.ApplianceType type = (selection == 0)
                ? PiperConstants.ApplianceType.airconditioner : PiperConstants.ApplianceType.heater;
        appliance.setApplianceType(type);
        showAboveBelow(selection);
    }
}
