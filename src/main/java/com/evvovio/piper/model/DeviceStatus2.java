/*
 * Holds a device's live status parsed from a JSON object: mode, alarm, siren and panic flags,
 * sensor readings and Wi-Fi signal. readJson takes the flags from the nested details object and
 * the readings from details.sensors. Repeated calls on one instance overwrite only the parts that
 * are present.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.util.JsonUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStatus2 implements JsonModel {
    private static final Logger logger = LoggerFactory.getLogger(DeviceStatus2.class);
    /** Value of a sensor reading the device did not send. */
    public static final double NO_READING = -99.0;

    private PiperConstants.Modes mode;
    private boolean alarmed;
    private boolean sirenActive;
    private double temperature;
    private double humidity;
    private double light;
    private double volume;
    private double signalToNoise;
    private int modeChangeResult;

    private boolean panicActive;

    public PiperConstants.Modes getMode() {
        return mode;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public void setAlarmed(boolean alarmed) {
        this.alarmed = alarmed;
    }

    public boolean isSirenActive() {
        return sirenActive;
    }

    public void setSirenActive(boolean sirenActive) {
        this.sirenActive = sirenActive;
    }

    public void setSignalToNoise(double signalToNoise) {
        this.signalToNoise = signalToNoise;
    }

    @Override
    public void readJson(JSONObject object) {
        JSONObject details = object.optJSONObject("details");

        // Without details the method returns early and every field keeps its previous value; on a
        // new object that means mode is null and all readings are 0.
        if (details == null) {
            return;
        }

        // A missing or out-of-range mode reads as 0, the first enum constant.
        int modeIndex = details.optInt("mode");
        // The number is used as an ordinal into Modes.values(), so reordering or inserting enum
        // constants changes which mode each number means.
        PiperConstants.Modes[] modes = PiperConstants.Modes.values();
        if (modeIndex < 0 || modeIndex >= modes.length) {
            logger.warn("unknown mode " + modeIndex);
            modeIndex = 0;
        }
        mode = modes[modeIndex];
        alarmed = JsonUtils.getBooleanFlag(details, "is_alarmed_state");
        sirenActive = JsonUtils.getBooleanFlag(details, "is_siren_active");
        // A missing mode_change_result reads as 0 and cannot be told apart from a 0 that was sent.
        modeChangeResult = details.optInt("mode_change_result");
        panicActive = JsonUtils.getBooleanFlag(details, "panic_active");

        JSONObject sensors = details.optJSONObject("sensors");
        // Readings are set only when sensors is present. Otherwise they keep their earlier values,
        // and on a fresh object they stay 0.0 rather than NO_READING.
        if (sensors != null) {
            // NO_READING marks a reading that the server did not send.
            temperature = sensors.optDouble("temperature", NO_READING);
            humidity = sensors.optDouble("humidity", NO_READING);
            light = sensors.optDouble("light", NO_READING);
            volume = sensors.optDouble("volume", NO_READING);

            // signalToNoise
            JSONObject wifi = details.optJSONObject("wifi");
            if (wifi == null) {
                logger.warn("wifi null");
            } else {
                setSignalToNoise(wifi.optDouble("signal_to_noise"));
            }
        }
    }

    /**
     * Sensor readings; NO_READING when the device did not send one.
     */
    public double getTemperature() {
        return temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getLight() {
        return light;
    }

    public double getVolume() {
        return volume;
    }

    public int getModeChangeResult() {
        return modeChangeResult;
    }

    public boolean isPanicActive() {
        return panicActive;
    }

    public void setPanicActive(boolean panicActive) {
        this.panicActive = panicActive;
    }
}
