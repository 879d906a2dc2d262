/*
 * Models one notification rule: its name, id, mode, siren and recording switches, notification
 * channels and any further device actions. parseRule picks a subclass from the rule name and has
 * that subclass parse itself, and toJson writes the subset that is sent back. copy, createBlank
 * and copyFrom work together so that a copy keeps the runtime subclass and its extra fields, and
 * isActive reports whether the rule does anything at all.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class represents a rule or DVR setting
 */

public class Rule implements JsonModel {
    private static final Logger LOG = LoggerFactory.getLogger(Rule.class);

    public String name;
    public int id = 0;
    public PiperConstants.Modes mode;
    public boolean sirenEnabled;
    public boolean recordVideoEnabled;
    public boolean pushEnabled;
    public boolean emailEnabled;
    public boolean phoneEnabled;
    public boolean smsEnabled;
    public boolean trustedCircleEnabled;
    private int zwaveType;
    private int zwaveNodeId;
    private int subtype;
    /**
     * Actions other than record video and sound siren, kept as DeviceInfo entries and written back
     * by toJson after the two fixed ones.
     */
    public ArrayList<DeviceInfo> actions = new ArrayList<DeviceInfo>();

    public static Rule parseRule(JSONObject jData) {
        Rule rule;
        // Matching ignores case: a name of "Loud Sound Detected" becomes "loud sound detected" and
        // selects LoudSoundRule; any unknown name falls back to a plain Rule.
        final String ruleName = jData.optString("name").toLowerCase(Locale.US);
        if ("motion detected".equals(ruleName)) {
            rule = new MotionRule();
        } else if ("temperature changed".equals(ruleName)) {
            rule = new ThresholdSensor();
        } else if ("loud sound detected".equals(ruleName)) {
            rule = new LoudSoundRule();
        } else {
            rule = new Rule();
        }
        // Parsing runs after construction, so each subclass's readJson override handles its own
        // fields.
        rule.readJson(jData);
        return rule;
    }

    /**
     * Subclasses override this to return a blank of their own type, which copy relies on.
     */
    public Rule createBlank() {
        return new Rule();
    }

    @Override
    public Object clone() {
        // Delegates to copy, so the clone has the same runtime subclass and its own copies of the
        // actions.
        return copy();
    }

    @Override
    public void readJson(JSONObject jData) {
        try {
            // getString and getInt throw when the key is missing or has the wrong type; the catch
            // then logs and stops, keeping whatever fields were set before the failure.
            name = jData.getString("name");
            id = jData.getInt("id");
            // mode: The mode ID for the associated event
            int mode_id = jData.getInt("mode");
            // Only ids 1 to 4 are accepted and used as an index into Modes.values(); for example,
            // 2 selects the third constant. Any other id leaves mode unchanged.
            if ((mode_id > 0) && (mode_id < 5)) {
                mode = PiperConstants.Modes.values()[mode_id];
            } else {
                LOG.error("PARSING RULES JSON: mode_id not in range 0-4");
            }
            // parse actions array
            JSONArray jActions = jData.getJSONArray("actions");
            if (jActions != null) {
                // pick out actions, particularly identify the enabled/disabled state
                JSONObject action;
                DeviceInfo deviceInfo;
                for (int i = 0; i < jActions.length(); i++) {
                    // Each entry is cast to JSONObject, so a non-object entry throws
                    // ClassCastException, which is not a JSONException and so leaves this method.
                    action = (JSONObject) jActions.get(i);
                    final String actionName = action.getString("name").toLowerCase(Locale.US);
                    if (actionName.equals("record video")) {
                        // The two built-in actions are matched by lowercased name and kept only as
                        // booleans; they are not added to the actions list.
                        recordVideoEnabled = JsonUtils.getBooleanFlag(action, "enabled");
                    } else if (actionName.equals("sound siren")) {
                        sirenEnabled = JsonUtils.getBooleanFlag(action, "enabled");
                    } else {
                        deviceInfo = new DeviceInfo();
                        deviceInfo.readJson(action);
                        actions.add(deviceInfo);
                    }
                }
            }

            // The notificationoptions object is required; if it is absent, parsing throws before
            // the zwave and subtype fields are set.
            JSONObject notificationOptions = jData.getJSONObject("notificationoptions");
            smsEnabled = JsonUtils.getBooleanFlag(notificationOptions, "sms");
            pushEnabled = JsonUtils.getBooleanFlag(notificationOptions, "push");
            emailEnabled = JsonUtils.getBooleanFlag(notificationOptions, "email");
            phoneEnabled = JsonUtils.getBooleanFlag(notificationOptions, "phone");
            trustedCircleEnabled = JsonUtils.getBooleanFlag(notificationOptions, "trustedcircle");

            // These three fields are optional and default to 0.
            setZwaveNodeId(jData.optInt("zwavenodeid", 0));
            setZwaveType(jData.optInt("zwavetype", 0));
            setSubtype(jData.optInt("subtype", 0));
        } catch (JSONException e) {
            LOG.error("JSONException parsing rule", e);
        }
    }

    /**
     * Builds the payload from the booleans and the actions; the rule's name and mode are not
     * written, only its id.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray actions = new JSONArray();
        JSONObject action_recordVideo = new JSONObject();
        try {
            // Record video is written as action id "1" and the siren below as id "2", followed by
            // each remaining DeviceInfo action in list order.
            action_recordVideo.put("id", "1");
            JsonUtils.putBooleanFlag(action_recordVideo, "enabled", recordVideoEnabled);
            actions.put(action_recordVideo);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONObject action_sound = new JSONObject();
        try {
            action_sound.put("id", "2");
            JsonUtils.putBooleanFlag(action_sound, "enabled", sirenEnabled);
            actions.put(action_sound);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.actions != null && this.actions.size() > 0) {
            for (int i = 0; i < this.actions.size(); i++) {
                actions.put(this.actions.get(i).toJson());
            }
        }

        JSONObject notificationoptions = new JSONObject();
        try {
            JsonUtils.putBooleanFlag(notificationoptions, "email", emailEnabled);
            JsonUtils.putBooleanFlag(notificationoptions, "phone", phoneEnabled);
            JsonUtils.putBooleanFlag(notificationoptions, "push", pushEnabled);
            JsonUtils.putBooleanFlag(notificationoptions, "sms", smsEnabled);
            JsonUtils.putBooleanFlag(notificationoptions, "trustedcircle", trustedCircleEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject rule = new JSONObject();
        try {
            // The actions key is added only when at least one action was written.
            if (actions.length() > 0) {
                rule.put("actions", actions);
            }
            rule.put("notificationoptions", notificationoptions);
            // The id is sent as a string; for example, 7 becomes "7".
            rule.put("id", Integer.toString(this.id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rule;
    }

    /**
     * A rule counts as active when any siren, recording or notification flag is set, or otherwise
     * when any extra action reports enabled; a rule with every flag off and no actions is
     * inactive.
     */
    public boolean isActive() {
        boolean ruleActive = false;

        // check if there are values in the simple rules
        ruleActive = sirenEnabled || recordVideoEnabled || pushEnabled || emailEnabled
                || phoneEnabled || smsEnabled || trustedCircleEnabled;

        // if all the simple values are disabled, check the actions
        if (!ruleActive) {
            for (DeviceInfo action : actions) {
                if (action.isEnabled()) {
                    // if any action is enabled the rule is enabled
                    ruleActive = true;
                    break;
                }
            }
        }

        return ruleActive;
    }

    public Rule copy() {
        // createBlank keeps the runtime subclass, whose copyFrom copies its own fields.
        final Rule copy = createBlank();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(Rule source) {
        // Copies each scalar field by value; the actions are rebuilt below, and the target's
        // previous actions are discarded.
        this.name = source.name;
        this.id = source.id;
        this.mode = source.mode;
        this.sirenEnabled = source.sirenEnabled;
        this.recordVideoEnabled = source.recordVideoEnabled;
        this.pushEnabled = source.pushEnabled;
        this.emailEnabled = source.emailEnabled;
        this.phoneEnabled = source.phoneEnabled;
        this.smsEnabled = source.smsEnabled;
        this.trustedCircleEnabled = source.trustedCircleEnabled;
        this.zwaveType = source.zwaveType;
        this.zwaveNodeId = source.zwaveNodeId;

        // perform a deep copy of the action list
        this.actions.clear();
        for (DeviceInfo i : source.actions) {
            // Each action goes through DeviceInfo's copy constructor, so the two lists hold
            // separate DeviceInfo objects.
            this.actions.add(new DeviceInfo(i));
        }
        setSubtype(source.getSubtype());
    }

    public int getZwaveType() {
        return zwaveType;
    }

    public void setZwaveType(int zwaveType) {
        this.zwaveType = zwaveType;
    }

    public int getZwaveNodeId() {
        return zwaveNodeId;
    }

    public void setZwaveNodeId(int zwaveNodeId) {
        this.zwaveNodeId = zwaveNodeId;
    }

    public String getName() {
        return name;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a LoudSoundRule never equals a plain Rule with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        Rule rule = (Rule) o;

        if (id != rule.id) return false;
        if (sirenEnabled != rule.sirenEnabled) return false;
        if (recordVideoEnabled != rule.recordVideoEnabled) return false;
        if (pushEnabled != rule.pushEnabled) return false;
        if (emailEnabled != rule.emailEnabled) return false;
        if (phoneEnabled != rule.phoneEnabled) return false;
        if (smsEnabled != rule.smsEnabled) return false;
        if (trustedCircleEnabled != rule.trustedCircleEnabled) return false;
        if (zwaveType != rule.zwaveType) return false;
        if (zwaveNodeId != rule.zwaveNodeId) return false;
        if (subtype != rule.subtype) return false;
        // name is dereferenced directly, so this comparison needs a non-null name on this object.
        if (!name.equals(rule.name)) return false;
        if (mode != rule.mode) return false;
        return !(actions != null ? !actions.equals(rule.actions) : rule.actions != null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual multiply-by-31 pattern;
        // name and mode must be non-null here.
        int result = name.hashCode();
        result = 31 * result + id;
        result = 31 * result + mode.hashCode();
        result = 31 * result + (sirenEnabled ? 1 : 0);
        result = 31 * result + (recordVideoEnabled ? 1 : 0);
        result = 31 * result + (pushEnabled ? 1 : 0);
        result = 31 * result + (emailEnabled ? 1 : 0);
        result = 31 * result + (phoneEnabled ? 1 : 0);
        result = 31 * result + (smsEnabled ? 1 : 0);
        result = 31 * result + (trustedCircleEnabled ? 1 : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + zwaveType;
        result = 31 * result + zwaveNodeId;
        result = 31 * result + subtype;
        return result;
    }
}
