/*
 * The instance is created eagerly when the class loads; readJson passes each JSON object unchanged
 * to NightVisionManager.updateAllDevices.
 */
package com.elnotra.piper.common.session;

import com.evvovio.piper.model.JsonModel;
import com.elnotra.piper.video.NightVisionManager;

import org.json.JSONObject;

/**
 * Singleton that forwards session JSON to the NightVisionManager.
 */
public class UserSessionListener implements JsonModel {

    private static UserSessionListener instance = new UserSessionListener();

    public static UserSessionListener getInstance() {
        return instance;
    }

    @Override
    public void readJson(JSONObject json) {
        NightVisionManager.getInstance().updateAllDevices(json);
    }

}
