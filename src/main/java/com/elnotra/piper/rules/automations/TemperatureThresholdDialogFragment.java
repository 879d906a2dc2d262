/*
 * Sets up the inherited temperature picker. newInstance puts the starting temperature in the
 * arguments. onCreateDialog reads it back and fetches the node manager into the inherited
 * dataStore, then lets the superclass build the dialog. onConfirm converts the picked value with
 * the inherited converter and hands it to the listener.
 */
package com.elnotra.piper.rules.automations;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.elnotra.piper.common.ui.TemperaturePickerDialogFragment;

/**
 * A temperature picker whose starting value comes from the EXTRA_CURRENT_TEMPERATURE argument and
 * whose confirmed value is passed on in Celsius.
 */
public class TemperatureThresholdDialogFragment extends TemperaturePickerDialogFragment {

    /**
     * Remains 0 when the fragment has no arguments.
     */
    private double temperature = 0d;

    public static TemperaturePickerDialogFragment newInstance(double currentTemperature) {

        TemperaturePickerDialogFragment fragment = new TemperatureThresholdDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putDouble("EXTRA_CURRENT_TEMPERATURE", currentTemperature);
        fragment.setArguments(arguments);

        return fragment;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // When there is no controller, dataStore is left unchanged.
        if (getController() != null) {
            dataStore = (ZWaveNodeManager) getController().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        }

        if (getArguments() != null) {
            temperature = getArguments().getDouble("EXTRA_CURRENT_TEMPERATURE");
        }

        // Both fields are set before the superclass builds the dialog, so getCurrentValue already
        // returns the argument value at that point.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected Double getCurrentValue() {
        return temperature;
    }

    @Override
    protected void onConfirm() {
        // The selected value is in the user's unit; the listener gets it in Celsius.
        double celcius = super.getSelectedValue();

        // With no listener, confirming passes nothing on.
        if (listener != null) {
            listener.onTemperatureSet(converter.convertFromTarget(celcius));
        }
    }

    @Override
    protected int getButtonLabel() {
        return R.string.app_set_action;
    }

    @Override
    protected int getTitleRes() {
        return R.string.rules_temperature_threshold_label;
    }
}
