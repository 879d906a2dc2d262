/*
 * Schedule control whose value is also kept as a level clamped to 0..getMaxLevel();
 * ScheduleControl.readJson reaches it through the overridden setValue.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class LevelControl extends ScheduleControl {
    private int level = 0;

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public void readJson(JSONObject json) {
        super.readJson(json);
    }

    @Override
    public void setValue(int value) {
        // The parent sees the unclamped value first, so -5 marks the control active (non-zero)
        // while the level becomes 0, and 150 gives level 99.
        super.setValue(value);
        if(value < 0) {
            value = 0;
        }
        if(value > getMaxLevel()){
            value = getMaxLevel();
        }
        this.level = value;
    }

    /**
     * Returns the current level, as clamped by setValue.
     */
    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getMaxLevel() {
        return 99;
    }

}
