/*
 * Plain holder for a zone's ids, name, host key, channel, flags and timestamps, filled from JSON.
 * Every string field falls back to null, so a missing key leaves null rather than an empty string.
 * Each readJson call overwrites every field.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.util.JsonUtils;

import org.json.JSONObject;

public class ZoneConfig implements JsonModel {
	public String zoneIdHash;
	public String zoneId;
	public String zoneName;
	public String hostKey;
	public String hostKeyType;
	public String channel;
	public boolean validated;
	public boolean disabled;
	public String created;
	public String modified;


	@Override
	public void readJson(JSONObject json) {
		this.zoneId = json.optString("zone_id", null);
		this.zoneIdHash = json.optString("zone_id_hash", null);
		this.zoneName = json.optString("name", null);
		this.hostKey = json.optString("host_key", null);
		this.hostKeyType = json.optString("host_key_type", null);
		this.channel = json.optString("channel", null);
		this.validated = JsonUtils.getBooleanFlag(json, "validated");
		this.disabled = JsonUtils.getBooleanFlag(json, "disabled");
		this.created = json.optString("created", null);
		this.modified = json.optString("modified", null);
	}
}
