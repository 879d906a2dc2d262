/*
 * Holds an HTML notice from the web service along with its version numbers.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

/**
 * This class is used to represent HTML notices which are retrieved from the web service.
 */

public class HtmlNotice implements JsonModel {
    private String htmlText;
    private int version;
    private int minVersion;

    @Override
    public void readJson(JSONObject json) {
        // A missing html_text leaves the text null and a missing version becomes 0; minVersion is
        // not read here and changes only through setMinVersion.
        setHtmlText(json.optString("html_text", null));
        setVersion(json.optInt("version", 0));
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }
}
