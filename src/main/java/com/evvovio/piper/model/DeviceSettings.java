/*
 * Carries a device's settings as read from the server and mirrors them into Android
 * SharedPreferences. readJson fills the fields from one JSON object, and savePreferences writes
 * most of them under keys taken from string resources. clearPreferences removes those same keys,
 * plus both auto re-arm keys. Whether auto re-arm applies depends on whether the server sent that
 * key at all, and that choice carries through to what is saved.
 */
package com.evvovio.piper.model;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evvovio.piper.R;
import com.evvovio.piper.util.JsonUtils;

import org.json.JSONObject;

public class DeviceSettings implements JsonModel {

    private String city;
    private String temperatureUnit;
    private boolean pet;
    private int motionThreshold;
    private String gracePeriod;
    private boolean disconnectNotifications;
    private boolean panicEnabled;
    private boolean ledEnabled;
    private boolean audioEnabled;
    private boolean alarmDelay;
    private boolean sirenLockout;
    private boolean autoRearm;
    private boolean autoRearmNotify;
    /**
     * True only when the last JSON read contained an auto_rearm key, whatever its value.
     */
    private boolean supportsAutoRearm;

    /**
     * Each key name is looked up in stringRes, so any other code reading these preferences must
     * use the same resource ids. All edits go into one editor and are applied together.
     */
    public void savePreferences(SharedPreferences settings, Resources stringRes) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(stringRes.getString(R.string.pref_key_pet), isPet());
        editor.putInt(stringRes.getString(R.string.pref_key_motion_threshold), getMotionThreshold());
        // putString with null removes the key, so a null grace period clears any stored one.
        editor.putString(stringRes.getString(R.string.pref_key_grace_period), getGracePeriod());
        editor.putBoolean(stringRes.getString(R.string.pref_key_siren_lockout), isSirenLockout());
        editor.putBoolean(stringRes.getString(R.string.pref_key_alarm_delay), isAlarmDelay());

        editor.putBoolean(stringRes.getString(R.string.pref_key_turn_on_chimes), isAudioEnabled());
        editor.putBoolean(stringRes.getString(R.string.pref_key_turn_on_led),isLedEnabled());
        editor.putBoolean(stringRes.getString(R.string.pref_key_panic_enabled), isPanicEnabled());

        // The support flag itself is always saved, so readers can tell whether the two auto re-arm
        // keys are meaningful.
        editor.putBoolean(stringRes.getString(R.string.pref_key_supports_auto_rearm), isSupportsAutoRearm());

        // When auto re-arm is unsupported, its keys are left untouched rather than removed, so
        // earlier values can remain in the store.
        if (isSupportsAutoRearm()) {
            editor.putBoolean(stringRes.getString(R.string.pref_key_auto_rearm), isAutoRearm());
            editor.putBoolean(stringRes.getString(R.string.pref_key_auto_rearm_notify), isAutoRearmNotify());
        }


        // apply updates the in-memory preferences at once and writes to disk in the background,
        // with no result to check.
        editor.apply();
    }

    /**
     * Removes every key savePreferences can write, including both auto re-arm keys whether or not
     * they were saved; removing an absent key has no effect.
     */
    public void clearPreferences(SharedPreferences settings, Resources stringsRes) {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(stringsRes.getString(R.string.pref_key_pet));
        editor.remove(stringsRes.getString(R.string.pref_key_motion_threshold));
        editor.remove(stringsRes.getString(R.string.pref_key_grace_period));
        editor.remove(stringsRes.getString(R.string.pref_key_siren_lockout));
        editor.remove(stringsRes.getString(R.string.pref_key_alarm_delay));

        editor.remove(stringsRes.getString(R.string.pref_key_turn_on_chimes));
        editor.remove(stringsRes.getString(R.string.pref_key_turn_on_led));
        editor.remove(stringsRes.getString(R.string.pref_key_panic_enabled));

        editor.remove(stringsRes.getString(R.string.pref_key_auto_rearm));
        editor.remove(stringsRes.getString(R.string.pref_key_auto_rearm_notify));

        editor.remove(stringsRes.getString(R.string.pref_key_supports_auto_rearm));

        editor.apply();
    }

    @Override
    public void readJson(JSONObject object) {
        // A missing city, temperature_unit or grace_period becomes null, and a missing
        // motion_threshold becomes 0.
        setCity(object.optString("city", null));
        setTemperatureUnit(object.optString("temperature_unit", null));
        setPet(JsonUtils.getBooleanFlag(object, "pet_at_home"));
        setMotionThreshold(object.optInt("motion_threshold"));
        setDisconnectNotifications(JsonUtils.getBooleanFlag(object, "disconnect_notifications"));
        setGracePeriod(object.optString("grace_period", null));

        setAudioEnabled(JsonUtils.getBooleanFlag(object, "audio_enabled"));
        setLedEnabled(JsonUtils.getBooleanFlag(object, "led_enabled"));

        setSirenLockout(JsonUtils.getBooleanFlag(object, "siren_lock"));
        setAlarmDelay(JsonUtils.getBooleanFlag(object, "alarm_delay"));
        // The server sends a lock flag, so panic is enabled when panic_lock is not set.
        setPanicEnabled(!JsonUtils.getBooleanFlag(object, "panic_lock"));

        // auto re-arm
        supportsAutoRearm = object.has("auto_rearm");

        // Without an auto_rearm key, both auto re-arm fields keep whatever this object held
        // before, and auto_rearm_notify is ignored even if it is present.
        if (supportsAutoRearm) {
            setAutoRearm(JsonUtils.getBooleanFlag(object, "auto_rearm"));
            setAutoRearmNotify(JsonUtils.getBooleanFlag(object, "auto_rearm_notify"));
        }
    }


    public void setCity(String city) {
        this.city = city;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public boolean isPet() {
        return pet;
    }

    public void setPet(boolean pet) {
        this.pet = pet;
    }

    public void setDisconnectNotifications(boolean disconnectNotifications) {
        this.disconnectNotifications = disconnectNotifications;
    }

    public String getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(String gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public boolean isSirenLockout() {
        return sirenLockout;
    }

    public void setSirenLockout(boolean sirenLockout) {
        this.sirenLockout = sirenLockout;
    }

    public boolean isAlarmDelay() {
        return alarmDelay;
    }

    public void setAlarmDelay(boolean alarmDelay) {
        this.alarmDelay = alarmDelay;
    }

    public int getMotionThreshold() {
        return motionThreshold;
    }

    public void setMotionThreshold(int motionThreshold) {
        this.motionThreshold = motionThreshold;
    }

    public boolean isAutoRearm() {
        return autoRearm;
    }

    public void setAutoRearm(boolean autoRearm) {
        this.autoRearm = autoRearm;
    }

    public boolean isSupportsAutoRearm() {
        return supportsAutoRearm;
    }

    public boolean isAutoRearmNotify() {
        return autoRearmNotify;
    }

    public void setAutoRearmNotify(boolean autoRearmNotify) {
        this.autoRearmNotify = autoRearmNotify;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isLedEnabled() {
        return ledEnabled;
    }

    public void setLedEnabled(boolean ledEnabled) {
        this.ledEnabled = ledEnabled;
    }

    public boolean isPanicEnabled() {
        return panicEnabled;
    }

    public void setPanicEnabled(boolean panicEnabled) {
        this.panicEnabled = panicEnabled;
    }
}
