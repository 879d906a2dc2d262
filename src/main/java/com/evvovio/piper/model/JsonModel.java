package com.evvovio.piper.model;

import org.json.JSONObject;

/**
 * This interface describes basic methods needed when dealing with JsonModel
 */

public interface JsonModel {

    /**
     * Reads this object's state from a JSON representation
     *
     * @param json JSONObject to read
     */
    public void readJson(JSONObject json);

}
