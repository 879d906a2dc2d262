/*
 * A temperature picker dialog that reads and writes one thermostat set point, heat or cool, of a
 * Z-Wave node. onCreateDialog takes the node manager from the controller and looks up the node by
 * the id passed to newInstance, then hands off to the superclass. getCurrentValue and getTitleRes
 * serve the inherited picker from that node and the heat flag. On confirm, sendSetPointRequest
 * converts and formats the picked value and publishes it through a ZWaveMessage. The publish
 * callback then writes the same converted value into the node's cached point map.
 */
package com.elnotra.piper.accessories;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.IrRemoteState;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.pubnub.ZWaveMessage;
import com.evvovio.piper.util.TemperatureConverter;
import com.c.a.t;
import com.elnotra.piper.common.ui.TemperaturePickerDialogFragment;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThermostatSetPointDialog extends TemperaturePickerDialogFragment {
    private static Logger log = LoggerFactory.getLogger(ThermostatSetPointDialog.class);

    /**
     * Selects both the set point type and the dialog title. It is read from the arguments in
     * onCreateDialog.
     */
    private boolean isHeat;
    /**
     * Passed unchanged to setZWavePoint together with the node id.
     */
    private String deviceIdHash;


    /**
     * Declared to return the base type. The literal argument keys must match the ones
     * onCreateDialog reads.
     */
    public static TemperaturePickerDialogFragment newInstance (final int deviceId, String deviceIdHash, boolean isHeat) {
        TemperaturePickerDialogFragment fragment = new ThermostatSetPointDialog();

        Bundle args = new Bundle();
        args.putInt("EXTRA_NODE_ID", deviceId);
        args.putBoolean("EXTRA_IS_HEAT", isHeat);
        args.putString("EXTRA_DEVICE_ID_HASH", deviceIdHash);
        fragment.setArguments(args);

        return fragment;
    }


    /*
    OVERRIDES
    ****************************************************************************
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dataStore and model are inherited fields. They are filled in before super.onCreateDialog
        // runs, because getCurrentValue, getTitleRes and onConfirm read model and isHeat.
        if (getController() != null) {
            dataStore = (ZWaveNodeManager) getController().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        }

        if (getArguments() != null) {
            deviceIdHash = getArguments().getString("EXTRA_DEVICE_ID_HASH");
            isHeat = getArguments().getBoolean("EXTRA_IS_HEAT");
            final int nodeId = getArguments().getInt("EXTRA_NODE_ID");

            model = dataStore.getNodeById(nodeId);
            // A missing node is only logged. model stays null, so getCurrentValue returns null and
            // onConfirm returns without sending.
            if (model == null) {
                log.error("error getting node by id. ZWaveNodesDataManager returned null.");
            }
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected Double getCurrentValue() {
        if (model == null)
            return null;

        final IrRemoteState state = (IrRemoteState) model.getState();
        // 9 is the heat set point type, 10 the cool set point type
        final int pointType = (isHeat ? 9 : 10);
        final Map<Integer, Double> pointValues = state.getPointValues();

        // Null when the node's state holds no value for that point type.
        return pointValues.get(pointType);
    }

    @Override
    protected void onConfirm() {
        if (model == null)
            return;

        // Captured as finals so the publish callback updates this node's state map whenever the
        // result arrives.
        final int pointType = (isHeat ? 9 : 10);
        final IrRemoteState state = (IrRemoteState) model.getState();

        if (getController() != null) {
            sendSetPointRequest(new ZWaveMessage(getController().getPubnub(), new PubnubManager.OnPublishResultListener() {
                @Override
                public void onPublishResult(t error, Object response) {
                    // An error is only logged. The cached value below is still updated, but only
                    // if the point already exists in the map.
                    if (error != null) {
                        log.error("Pubnub error sending set point. message: {}", error.a());
                    }

                    // Update the shown point
                    final Map<Integer, Double> pointValues = state.getPointValues();
                    if (pointValues.get(pointType) != null) {
                        // Reads the picker again at callback time and converts it with the current
                        // tempUnit, matching the value computed in sendSetPointRequest.
                        final int uiValue = getSelectedValue();
                        final double targetValue = new TemperatureConverter(tempUnit).convertFromTarget(uiValue);

                        pointValues.put(pointType, targetValue);
                    }
                }
            }), state, pointType);

            // Dismissed as soon as the publish starts, without waiting for its result. With no
            // controller nothing is sent and the dialog stays open.
            dismiss();
        }
    }

    @Override
    protected int getTitleRes() {
        return (isHeat ? R.string.thermostat_heat_to_title : R.string.thermostat_cool_to_title);
    }


    /*
    HELPER METHODS
    ****************************************************************************
     */
    private void sendSetPointRequest(ZWaveMessage message, IrRemoteState state, int pointType) {
        final Map<Integer, Integer> pointIds = state.getPointIds();
        // Without a point id for this type, no message is sent and only an error is logged.
        if (pointIds.get(pointType) != null) {
            // Get point id of desired device
            final int pointId = pointIds.get(pointType);

            // Get value of integer to use when setting device state
            final int uiValue = getSelectedValue();
            // Convert the UI value (which we show in F or C) into the temperature that the device expects. Could be F or C.
            final double teperatureForDevice = new TemperatureConverter(tempUnit).convertFromTarget(uiValue);

            // Format decimal points
            DecimalFormat format = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            // Locale.US forces '.' as the decimal separator. '#.#' keeps at most one decimal and
            // CEILING rounds upward: 21.34 becomes "21.4" and 20.0 becomes "20".
            format.setRoundingMode(RoundingMode.CEILING);

            message.setZWavePoint(deviceIdHash, model.getId(), pointId, String.valueOf(format.format(teperatureForDevice)));

            log.debug("sent setpoint request");
        }
        else {
            log.error("cannot send set point - point type ({}) not found for node", pointType);
        }
    }

}
