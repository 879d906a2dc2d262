/*
 * Holds a user's profile fields read from server JSON, together with a StackInfo supplied at
 * construction that the "stack_info" object updates in place. getStackInfoJson and
 * setStackInfoJson turn that StackInfo into a string and back.
 */
package com.evvovio.piper.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.evvovio.piper.util.JsonUtils;

public class UserProfile implements JsonModel {
    private String userId;
    private String userIdHash;
    private String email;
    private String phoneNumber;
    private String name;
    private String apiId;
    private String apiToken;
    private String language;
    private boolean extraZwaveFunctionality;
    private final StackInfo stackInfo;

    public UserProfile(StackInfo stackInfo) {
        this.stackInfo = stackInfo;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIdHash() {
        return userIdHash;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getApiId() {
        return apiId;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserIdHash(String userIdHash) {
        this.userIdHash = userIdHash;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public void readJson(JSONObject json) {
        // optString returns an empty string for absent keys, so these fields become "" rather than
        // null after a read.
        this.userId = json.optString("user_id");
        this.userIdHash = json.optString("user_id_hash");
        this.email = json.optString("email");
        this.phoneNumber = json.optString("phone_number");
        this.name = json.optString("name");

        // The API id and token are overwritten only when their keys are present, so a response
        // lacking them keeps the values already held.
        if(json.optString("api_id",null) != null) {
            this.apiId = json.optString("api_id");
        }

        if(json.optString("api_token",null) != null) {
            this.apiToken = json.optString("api_token");
        }


        this.language = json.optString("language");
        this.extraZwaveFunctionality = JsonUtils.getBooleanFlag(json, "extra_zwave_functionality");
        JSONObject stack_info = json.optJSONObject("stack_info");
        // Without a "stack_info" object the StackInfo keeps its current values.
        if(stack_info != null) {
            this.stackInfo.readJson(stack_info);
        }
    }

    public String getStackInfoJson() {
        // Only stored slots appear, never provider defaults, because StackInfo.toJson skips empty
        // slots.
        String stackInfoJson = stackInfo.toJson().toString();
        return stackInfoJson;
    }

    public void setStackInfoJson(String stackInfoJson) {
        // Unparsable text is ignored and leaves the StackInfo as it was; valid JSON replaces all
        // its slots, clearing those whose keys are missing.
        try {
            stackInfo.readJson(new JSONObject(stackInfoJson));
        } catch (JSONException e) {
            // ignore
        }
    }

    public boolean isExtraZwaveFunctionality() {
        return extraZwaveFunctionality;
    }

    public void setExtraZwaveFunctionality(boolean extraZwaveFunctionality) {
        this.extraZwaveFunctionality = extraZwaveFunctionality;
    }
}
