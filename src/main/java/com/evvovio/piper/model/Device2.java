package com.evvovio.piper.model;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evvovio.piper.R;
import com.evvovio.piper.util.JsonUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to contain information about a device.
 * It is a passive POJO which is simply representing the state of the Piper.
 */

public class Device2 implements JsonModel {

    private String deviceId;
    private String deviceIdHash;
    private String name;
    private String model;
    private String essid;
    private String serial;
    private String firmwareVersion;
    private String lat;
    private String lon;
    private String city;
    private String state;
    private String countryIso;
    private String timezone;
    private String type;
    private String condition;
    private String mode;
    private String parentDeviceId;
    private String registeredIpAddress;
    private String temperatureUnit;
    private boolean lostContactNotify;
    private boolean weatherAlertNotify;
    private boolean defaultDevice;

    private boolean validated;
    private boolean disabled;
    private String created;
    private String modified;
    private String assignedLocalPort;

    private String channel;
    private String lensType;
    private int defaultBandwidth;

    private boolean setupInProgress;
    private boolean setupFailed;

    private String indoorTemp;
    private Set<String> extensions;

    private String subscriptionId;

    /**
     * Reads in values from the supplied JSON object.
     *
     * @param json JSONObject to parse the details from
     */
    @Override
    public void readJson(JSONObject json) {
        // Every string field uses optString, so a missing key reads as an empty string, not null;
        // callers test for emptiness rather than null.
        deviceId = json.optString("device_id");
        deviceIdHash = json.optString("device_id_hash");
        name = json.optString("name");
        model = json.optString("model");
        essid = json.optString("essid");
        serial = json.optString("serial");
        firmwareVersion = json.optString("firmware_version");
        lat = json.optString("lat");
        // The JSON key is "long", not "lon"; toJson writes the same key back.
        lon = json.optString("long");
        city = json.optString("city");
        state = json.optString("state");
        countryIso = json.optString("country_iso");
        timezone = json.optString("timezone");
        type = json.optString("type");
        condition = json.optString("condition");
        mode = json.optString("mode");
        parentDeviceId = json.optString("parent_device_id");
        registeredIpAddress = json.optString("registered_ip_address");
        temperatureUnit = json.optString("temperature_unit");
        lostContactNotify = JsonUtils.getBooleanFlag(json, "lost_contact_notify");
        weatherAlertNotify = JsonUtils.getBooleanFlag(json, "weather_alert_notify");
        validated = JsonUtils.getBooleanFlag(json, "validated");
        disabled = JsonUtils.getBooleanFlag(json, "disabled");
        created = json.optString("created");
        modified = json.optString("modified");
        assignedLocalPort = json.optString("assigned_local_port");
        // Goes through the setter rather than the field, unlike the neighbouring flags.
        setDefaultDevice(JsonUtils.getBooleanFlag(json, "default"));
        // Unlike the other strings, a missing channel stays null rather than becoming an empty
        // string.
        channel = json.optString("channel", null);
        lensType = json.optString("lens_type");
        // A missing or non-numeric bandwidth reads as 0.
        defaultBandwidth = json.optInt("default_bandwidth", 0);
        indoorTemp = json.optString("indoor_temp");
        // The literal "null" check is needed because optString turns a JSON null into that text
        // rather than returning null.
        if ("null".equals(indoorTemp)){
            // a missing indoor temperature can be reported as the literal string "null"
            indoorTemp = null;
        }
        // The "extensions" value is itself a JSON document held in a string, wrapping an object
        // whose "extensions" key holds the array. Parsing it a second time is why getString feeds
        // a new JSONObject.
        if (json.has("extensions")) {
            try {
                JSONObject extensionsJson = new JSONObject(json.getString("extensions"));
                JSONArray extensionsJsonArray = extensionsJson.getJSONArray("extensions");
                if (extensionsJsonArray != null) {
                    // The set is only created when the nested array parses. When the key is absent
                    // or malformed, extensions keeps its earlier value, which may be null;
                    // hasExtension handles null.
                    extensions = new HashSet<>();
                    for (int i = 0; i < extensionsJsonArray.length(); i++) {
                        if (!extensionsJsonArray.isNull(i)) {
                            // Names are lower-cased with Locale.US so that hasExtension can match
                            // regardless of case, and so the device locale cannot change letters.
                            // Null entries are skipped.
                            extensions.add(extensionsJsonArray.getString(i)
                                    .toLowerCase(Locale.US));
                        }
                    }
                }
            } catch (JSONException e) {
                // do nothing
            }
        }
        // Guarded by isNull so that a JSON null or a missing key leaves subscriptionId unchanged
        // instead of turning it into the text "null" or an empty string.
        if (!json.isNull("subscription_id")) {
            subscriptionId = json.optString("subscription_id");
        }
        setupInProgress = JsonUtils.getBooleanFlag(json, "setup_in_progress");
        setupFailed = JsonUtils.getBooleanFlag(json, "setup_failed");
    }

    /**
     * This function returns a JSONObject represetnation of this object that is suitable when
     * modifying the name, latitude, and longitude of this Device.
     *
     * @return JSONObject
     * @throws JSONException could not encode device to json
     */
    public JSONObject toJson() throws JSONException {
        // Only the fields the user can edit are sent. Identity, location details and status fields
        // read from the server are left out.
        JSONObject json = new JSONObject();

        // set the key/values expected by the web API
        json.putOpt("device_id_hash", getDeviceIdHash());
        json.putOpt("name", getName());
        json.putOpt("lat", getLat());
        json.putOpt("long", getLon());
        json.putOpt("temperature_unit", getTemperatureUnit());
        JsonUtils.putBooleanFlag(json, "lost_contact_notify", isLostContactNotify());
        JsonUtils.putBooleanFlag(json, "weather_alert_notify", isWeatherAlertNotify());

        return json;
    }

    /**
     * @return the underlying ID for this device
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the device ID hash.
     *
     * @return device ID hash
     */
    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    /**
     * Sets the device ID hash.
     *
     * @param deviceIdHash hash id
     */
    public void setDeviceIdHash(String deviceIdHash) {
        this.deviceIdHash = deviceIdHash;
    }

    /**
     * @return user-provided name of this device (i.e. the nickname)
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the device, i.e. the "Piper name".
     *
     * @param name value to set name to
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return model of the device
     */
    public String getModel() {
        return model;
    }

    /**
     * @return firmware version number of the Piper
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * @return latitude of the Piper as set in the user account
     */
    public String getLat() {
        return lat;
    }

    /**
     * Sets the latitude of the Piper (should only be used when modifying the device details)
     *
     * @param lat latitude
     */
    public void setLat(String lat) {
        this.lat = lat;
    }

    /**
     * @return longitude as set in the user account
     */
    public String getLon() {
        return lon;
    }

    /**
     * Sets the longitude of the Piper (should only be used when modifying the device details)
     *
     * @param lon longitude
     */
    public void setLon(String lon) {
        this.lon = lon;
    }

    /**
     * Returns the mode reported for the device itself.
     *
     * @return mode
     */
    public String getMode() {
        return mode;
    }

    /**
     * @return temperature unit which the device is reporting (C vs F)
     */
    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    /**
     * Sets the temperature unit for the Piper
     *
     * @param temperatureUnit unit to set
     */
    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /**
     * @return when the Piper is configured to report a lost of contact notice
     */
    public boolean isLostContactNotify() {
        return lostContactNotify;
    }

    /**
     * Sets whether or not to notify the user with a notice when the Piper loses contact.
     *
     * @param lostContactNotify whether or not to notify
     */
    public void setLostContactNotify(boolean lostContactNotify) {
        this.lostContactNotify = lostContactNotify;
    }

    /**
     * @return when the Piper is configured to report a weather alert notice
     */
    public boolean isWeatherAlertNotify() {
        return weatherAlertNotify;
    }

    /**
     * Sets whether or not to notify the user with a notice on a weather alert.
     *
     * @param weatherAlertNotify whether or not to notify
     */
    public void setWeatherAlertNotify(boolean weatherAlertNotify) {
        this.weatherAlertNotify = weatherAlertNotify;
    }

    /**
     * @return when this device is the default device in the user's account
     */
    public boolean isDefaultDevice() {
        return defaultDevice;
    }

    /**
     * Sets whether or not to mark this device as the default in the user's account.
     *
     * @param defaultDevice default device
     */
    public void setDefaultDevice(boolean defaultDevice) {
        this.defaultDevice = defaultDevice;
    }

    /**
     * @return current temperature of the Piper in degrees
     */
    public String getIndoorTemp() {
        return indoorTemp;
    }

    /**
     * @return the device's PubNub channel, or null when the server sent none
     */
    public String getChannel() {
        return channel;
    }

    public boolean isSetupInProgress() {
        return setupInProgress;
    }

    public boolean isSetupFailed() {
        return setupFailed;
    }

    /**
     * @return the type of lens which this camera configuration exposes
     */
    public String getLensType() {
        return lensType;
    }

    /**
     * Writes synchronously with commit(), so the values are on disk before this returns. The keys
     * come from string resources and must match the keys used by clearPreferences.
     */
    public void savePreferences(SharedPreferences prefs, Resources res) {
        // write the user's device's settings copied from the device model
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(res.getString(R.string.pref_key_device_id), getDeviceId());
        editor.putString(res.getString(R.string.pref_key_device_id_hash), getDeviceIdHash());
        editor.putString(res.getString(R.string.pref_key_piper_name), getName());
        editor.putString(res.getString(R.string.pref_key_temp_unit), getTemperatureUnit());
        editor.putBoolean(res.getString(R.string.pref_key_lost_contact_notify),
                isLostContactNotify());
        editor.putBoolean(res.getString(R.string.pref_key_weather_notify), isWeatherAlertNotify());
        editor.commit();
    }

    /**
     * Only stages the removals. The caller owns the editor and must commit or apply it.
     */
    public static void clearPreferences(SharedPreferences.Editor editor, Resources res) {
        editor.remove(res.getString(R.string.pref_key_device_id));
        editor.remove(res.getString(R.string.pref_key_device_id_hash));
        editor.remove(res.getString(R.string.pref_key_piper_name));
        editor.remove(res.getString(R.string.pref_key_temp_unit));
        editor.remove(res.getString(R.string.pref_key_lost_contact_notify));
        editor.remove(res.getString(R.string.pref_key_weather_notify));
    }

    @Override
    public String toString() {
        // Returns the user's nickname, which may be an empty string when the server sent none.
        return getName();
    }


    /**
     * @param extension the extension to check for, matches are made ignoring case (for maximum
     *                 flexibility)
     * @return true if the extension is present, false otherwise (including if the input string is
     * null or this object's extension set is null)
     */
    public boolean hasExtension(String extension) {
        return extension != null && extensions != null && extensions.contains(extension.toLowerCase(
                Locale.US));
    }

    /**
     * @return the default upstream bandwidth
     */
    public int getDefaultBandwidth() {
        return defaultBandwidth;
    }

    public boolean isV1Model() {
        // This is a plain substring test, so any model string containing "v1" anywhere counts.
        return getModel() != null && getModel().contains("v1");
    }
}
