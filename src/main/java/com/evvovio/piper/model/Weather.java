/*
 * Parses current weather from JSON into a Celsius temperature and a conditions enum, and maps the
 * conditions to a dashboard icon resource.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.R;

import org.json.JSONObject;

public class Weather implements JsonModel {
    public enum WeatherConditions {
        clear_day,
        clear_night,
        rain,
        snow,
        sleet,
        wind,
        fog,
        cloudy,
        partly_cloudy_day,
        partly_cloudy_night,
        hail,
        thunderstorm,
        tornado,
        default_value
    }

    private double tempC = 0.0;

    /**
     * Set on every readJson path, with default_value for a missing or unknown name.
     */
    private WeatherConditions conditions;

    public double getTempC() {
        return this.tempC;
    }

    @Override
    public void readJson(JSONObject json) {
        // optDouble yields NaN when "temp_c" is absent or not a number, replacing the 0.0 default.
        tempC = json.optDouble("temp_c");

        // translate the dash to underscore for matching the enum.
        String defaultConditions = json.optString("current_condition").replaceAll("\\-", "_");
        // Missing value
        if("".equals(defaultConditions)) {
            conditions = WeatherConditions.default_value;
        } else {
            // An unrecognised condition name falls back to the default value.
            try {
                // valueOf is case-sensitive, so "Rain" does not match and falls back to
                // default_value, while "partly-cloudy-night" arrives here as partly_cloudy_night
                // and matches.
                conditions = WeatherConditions.valueOf(defaultConditions);
            } catch (IllegalArgumentException e) {
                conditions = WeatherConditions.default_value;
            }
        }
    }

    public WeatherConditions getConditions() {
        return conditions;
    }

    /**
     * conditions is null until readJson runs, and switching on null throws NullPointerException,
     * so readJson must be called first.
     */
    public int getIconRes() {
        int iconRes;
        switch(getConditions()) {
            case clear_day:
                iconRes = R.drawable.dashboard_clear_day_icon;
                break;
            case clear_night:
                iconRes = R.drawable.dashboard_clear_night_icon;
                break;
            case rain:
                iconRes = R.drawable.dashboard_rain_icon;
                break;
            case snow:
                iconRes = R.drawable.dashboard_snow_icon;
                break;
            case sleet:
                iconRes = R.drawable.dashboard_sleet_icon;
                break;
            case wind:
                iconRes = R.drawable.dashboard_wind_icon;
                break;
            case fog:
                iconRes = R.drawable.dashboard_fog_icon;
                break;
            case cloudy:
                iconRes = R.drawable.dashboard_cloudy_icon;
                break;
            case partly_cloudy_day:
                iconRes = R.drawable.dashboard_partly_cloudy_day_icon;
                break;
            case partly_cloudy_night:
                iconRes = R.drawable.dashboard_partly_cloudy_night_icon;
                break;
            // hail, thunderstorm, tornado and default_value have no icon of their own and share
            // the outside temperature icon.
            default:
                iconRes = R.drawable.outside_temp_icon;
                break;
        }
        return iconRes;
    }
}
