package com.evvovio.piper.model;

import org.json.JSONArray;

/**
 * The list-level counterpart of JsonModel, for models read from a JSON array.
 */
public interface JsonListModel {

    /**
     * Reads a list of objects from a JSON representation
     *
     * @param json JSONArray to read
     */
    public void readJsonArray(JSONArray json);

}
