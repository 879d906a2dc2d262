/*
 * Holds a firmware url and version read from JSON. Missing keys become empty strings through
 * optString.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class FirmwareInfo implements JsonModel {
	private String url;
	private String version;

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public void readJson(JSONObject json) {
		this.url = json.optString("url");
		this.version = json.optString("version");
	}
}
