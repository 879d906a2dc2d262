/*
 * Shows four readings for one Piper, chosen by deviceId. For the Piper the session is connected
 * to, all four come from the alarm status data set. For any other Piper, only the temperature
 * string in the family list is parsed, and the other three show as no reading. bindVitals redraws
 * everything on resume, on each status refresh while resumed, and when switchVitals picks another
 * Piper. deviceId survives recreation through the saved instance state.
 */
package com.evvovio.piper.ui.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.DeviceStatus2;
import com.evvovio.piper.util.TemperatureConverter;

import java.util.Locale;

/**
 * The vitals of one Piper: temperature, humidity, light and sound level as the connected Piper
 * reports them. For another Piper of the family only the temperature the cloud holds is known.
 */
public class VitalsFragment extends AlarmAwareFragment implements DataSetListener {

    public static final String CLASS_NAME = VitalsFragment.class.getCanonicalName();

    private static final String STATE_DEVICE_ID = "STATE_DEVICE_ID";
    /** Value the device sends for a reading it does not have. */
    private static final double NO_READING = DeviceStatus2.NO_READING;

    private TextView temperatureText;
    private TextView humidityText;
    private TextView lightText;
    private TextView soundText;

    private AlarmStatusManager deviceStatus;
    /** The Piper shown; null for the connected one. */
    private String deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vitals, container, false);
        temperatureText = (TextView) view.findViewById(R.id.vitals_temperature);
        humidityText = (TextView) view.findViewById(R.id.vitals_humidity);
        lightText = (TextView) view.findViewById(R.id.vitals_light);
        soundText = (TextView) view.findViewById(R.id.vitals_sound);
        if (savedInstanceState != null) {
            // Restores the Piper chosen by switchVitals before recreation; a fresh fragment starts
            // with null, meaning the connected Piper.
            deviceId = savedInstanceState.getString(STATE_DEVICE_ID);
        }
        deviceStatus = (AlarmStatusManager) getServices().getDataSet(AppSessionManager.ALARM_STATUS_INDEX);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        deviceStatus.addListener(this);
        bindVitals();
    }

    @Override
    public void onPause() {
        super.onPause();
        deviceStatus.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DEVICE_ID, deviceId);
    }

    public void switchVitals(String deviceId) {
        this.deviceId = deviceId;
        bindVitals();
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        if (isResumed()) {
            bindVitals();
        }
    }

    private void bindVitals() {
        StatusDataSet session = (StatusDataSet) getServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX);
        Device2 connected = session.getDevice();
        // A null id, or an id equal to the connected device's, counts as connected; with no
        // connected device, only a null id does.
        boolean isConnected = deviceId == null || (connected != null && deviceId.equals(connected.getDeviceId()));
        // A null status makes every reading but the temperature show as none.
        DeviceStatus2 status = isConnected ? deviceStatus.getData() : null;

        String unit = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(getString(R.string.pref_key_temp_unit), TemperatureConverter.CELSIUS_UNIT);
        double temperature = NO_READING;
        if (status != null) {
            temperature = status.getTemperature();
        } else if (deviceId != null) {
            String indoorTemp = null;
            FamilyDataSet family = (FamilyDataSet) getServices().getDataSet(AppSessionManager.FAMILY_INDEX);
            // Scans a copy of the family list; if several entries share the id, the last one's
            // temperature wins.
            for (Device2 device : family.getDeviceList().copyDevices()) {
                if (deviceId.equals(device.getDeviceId())) {
                    indoorTemp = device.getIndoorTemp();
                }
            }
            // A missing, empty or unparsable temperature string leaves the reading at NO_READING.
            if (indoorTemp != null && !indoorTemp.isEmpty()) {
                try {
                    temperature = Double.parseDouble(indoorTemp);
                } catch (NumberFormatException e) {
                    temperature = NO_READING;
                }
            }
        }
        // The temperature is taken as Celsius and shown in the preferred unit with one decimal.
        // The locale sets the separator, so 21.5 prints as 21,5 in a German locale.
        String temperatureValue = temperature == NO_READING ? null : String.format(Locale.getDefault(), "%.1f°%s",
                new TemperatureConverter(unit).convertToTarget(temperature), unit.toUpperCase(Locale.US));
        temperatureText.setText(getString(R.string.vitals_temperature_x, orNone(temperatureValue)));
        // Humidity is printed as a whole number with a percent sign, so 45.4 shows as 45%.
        humidityText.setText(getString(R.string.vitals_humidity_x, orNone(format(status == null ? NO_READING : status.getHumidity(), "%.0f%%"))));
        lightText.setText(getString(R.string.vitals_light_x, orNone(format(status == null ? NO_READING : status.getLight(), "%.0f"))));
        soundText.setText(getString(R.string.vitals_sound_x, orNone(format(status == null ? NO_READING : status.getVolume(), "%.0f"))));
    }

    private static String format(double value, String pattern) {
        // Returns null for NO_READING so that orNone can substitute the no-reading text.
        return value == NO_READING ? null : String.format(Locale.getDefault(), pattern, value);
    }

    private String orNone(String value) {
        return value != null ? value : getString(R.string.vitals_no_reading);
    }
}
