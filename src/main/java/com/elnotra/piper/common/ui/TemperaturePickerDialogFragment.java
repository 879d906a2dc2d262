/*
 * Base dialog for choosing a whole-number temperature in the user's preferred unit. onCreateDialog
 * reads the unit from the default shared preferences and converts the fixed bounds 5 and 35 with
 * TemperatureConverter. It then fills a NumberPicker whose values are indices into a label array.
 * Subclasses supply the preselected value and the confirm action, and optionally the title and
 * button label. The dialog dismisses itself on pause and drops its listener on detach.
 */
package com.elnotra.piper.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.util.TemperatureConverter;

public abstract class TemperaturePickerDialogFragment extends DialogFragment {
    protected Device model;
    protected ZWaveNodeManager dataStore;
    protected NumberPicker temperaturePicker;
    protected String tempUnit;
    protected TemperatureConverter converter;
    protected TemperatureCallback listener;

    /**
     * Bounds are in the display unit; a picker index is the offset from minTemp.
     */
    private int minTemp;
    private int maxTemp;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.fragment_temperature_picker_dialog, null);

        temperaturePicker = (NumberPicker) content.findViewById(R.id.temperature_threshold);
        // With wrapping off, scrolling stops at either end instead of jumping from the maximum to
        // the minimum.
        temperaturePicker.setWrapSelectorWheel(false);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Without a stored preference, the unit falls back to Celsius.
        tempUnit = prefs.getString(getString(R.string.pref_key_temp_unit), TemperatureConverter.CELSIUS_UNIT);
        converter = new TemperatureConverter(tempUnit);
        setupPicker(5, 35, tempUnit);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getButtonLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TemperaturePickerDialogFragment.this.onConfirm();
                    }
                })
                .setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TemperaturePickerDialogFragment.this.dismiss();
                    }
                });

        // A title resource of 0 means no title is set.
        if (getTitleRes() != 0) {
            alertDialogBuilder.setTitle(getTitleRes());
        }

        // Builder.show() both creates and displays the dialog, then returns it.
        return alertDialogBuilder
                .setView(content)
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the screen that opened it, including
        // across rotation.
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so subclasses must check it before calling it.
        listener = null;
    }

    protected void setupPicker(int minTemp, int maxTemp, String unit) {
        // Casting to int truncates any fraction from the conversion.
        this.minTemp = (int) converter.convertToTarget(minTemp);
        this.maxTemp = (int) converter.convertToTarget(maxTemp);
        String[] displayValues = buildLabels(unit);

        temperaturePicker.setMinValue(0);
        // Indices run from 0 to max-min: with converted bounds of 5 and 35 there are 31 entries,
        // and a current value of 20 lands on index 15.
        temperaturePicker.setMaxValue(this.maxTemp - this.minTemp);
        temperaturePicker.setDisplayedValues(displayValues);

        Double currentVal = getCurrentValue();
        if (currentVal != null) {
            // The current value is converted for the same unit, so it lines up with the labels.
            TemperatureConverter tempConverter = new TemperatureConverter(this.tempUnit);
            temperaturePicker.setValue(toIndex((int) tempConverter.convertToTarget(currentVal)));
        }
    }

    /**
     * The display values run from the minimum to the maximum selectable temperature.
     * @return Display strings, one per selectable temperature
     */
    private String[] buildLabels(String unit) {
        // Plus one because both ends are selectable.
        int len = this.maxTemp - this.minTemp + 1;
        String[] values = new String[len];

        for (int i = 0; i < len; i++) {
            values[i] = getString(R.string.rules_temperature_format, this.minTemp + i);
        }

        return values;
    }

    /** Finds the picker index of a temperature, offset from the minimum. */
    private int toIndex(int temperature) { return temperature - minTemp; }

    /** Number picker array index mapped back to a temperature value. */
    protected int getSelectedValue() {
        // Inverse of toIndex: with minTemp 5, index 15 gives 20.
        return temperaturePicker.getValue() + minTemp;
    }

    protected AppSessionManager getController() {
        // The hosting activity must be a PiperBaseActivity, or the cast throws.
        return ((PiperBaseActivity)getActivity()).getPiperController();
    }

    public void setListener(TemperatureCallback listener) {
        this.listener = listener;
    }

    protected int getButtonLabel() {
        return R.string.app_send_action;
    }

    protected int getTitleRes() {
        return 0;
    }

    /**
     * Current value to preselect in the picker.
     *
     * @return current value, or null to leave the picker unchanged.
     */
    protected abstract Double getCurrentValue();

    /**
     * Action to perform on send confirmation.
     */
    protected abstract void onConfirm();

    /**
     * Callback for a selected temperature.
     */
    public interface TemperatureCallback {
        /**
         * Called when the value selected by the user is available.
         *
         * @param temp selected temperature
         */
        void onTemperatureSet(double temp);
    }
}
