/*
 * Keeps one host or URL string per UrlKey in an array indexed by ordinal; readJson fills every
 * slot, toJson writes only filled ones, and getUrl and toDisplayJson fall back to the
 * DefaultUrlProvider for empty slots.
 */
package com.evvovio.piper.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StackInfo implements JsonModel {
    public interface DefaultUrlProvider {
        public String getDefaultUrl(StackInfo.UrlKey urlKey);
    }

    public static enum UrlKey {
        api_url, app_url, repo_url, cvr_url, logs_url, nxt_url
    }

    private final DefaultUrlProvider defaultUrlProvider;
    private String[] urls = new String[UrlKey.values().length];

    public StackInfo(DefaultUrlProvider defaultUrlProvider) {
        this.defaultUrlProvider = defaultUrlProvider;
    }

    @Override
    public void readJson(JSONObject jsonObject) {
        for(UrlKey urlKey : UrlKey.values()) {
            String url = jsonObject.optString(urlKey.name(), null);
            try {
                // A URL with a scheme is reduced to its host name; a bare host name fails to parse
                // and is kept as given, so re-reading toJson output keeps the same values.
                URL u = new URL(url);
                urls[urlKey.ordinal()] = u.getHost();
            } catch (MalformedURLException e) {
                // A missing key arrives as null, fails parsing and clears that slot, so each
                // readJson overwrites all six slots.
                urls[urlKey.ordinal()] = url;
            }
        }
    }

    public JSONObject toJson() {
        Map<String,Object> root = new HashMap<String,Object>();
        for(UrlKey urlKey : UrlKey.values()) {
            if(urls[urlKey.ordinal()] != null) {
                root.put(urlKey.name(), urls[urlKey.ordinal()]);
            }
        }
        return new JSONObject(root);
    }

    public JSONObject toDisplayJson() {
        Map<String,Object> root = new HashMap<String,Object>();
        root.put(UrlKey.api_url.name(), getUrl(UrlKey.api_url));
        root.put(UrlKey.repo_url.name(), getUrl(UrlKey.repo_url));
        root.put(UrlKey.nxt_url.name(), getUrl(UrlKey.nxt_url));
        return new JSONObject(root);
    }

    public String getUrl(UrlKey urlKey) {
        String url = urls[urlKey.ordinal()];
        if(url == null) {
            // Defaults come from the provider on each call and are never stored, so toJson still
            // omits them.
            url = defaultUrlProvider.getDefaultUrl(urlKey);
        }
        return url;
    }
}
