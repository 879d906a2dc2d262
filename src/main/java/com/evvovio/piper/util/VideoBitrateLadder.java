/*
 * Splits a bitrate range into evenly spaced steps and tracks a chosen step index. Profiles hold
 * the range, step count and default step for older and "piper-nv" devices on wifi or cellular.
 * forDevice picks one by model and connection. It lets the device's default bandwidth, mapped to
 * the first step at or above it, override the default. setLevel clamps to the ladder, and
 * getCurrentBitrate reads the step at the current index, which starts at 0.
 */
package com.evvovio.piper.util;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoBitrateLadder {

    Logger log = LoggerFactory.getLogger(getClass());
    
    int[] bitrates;
    int currentLevel;
    int defaultLevel;
    int maxLevel;
    int forcedLevel;
    
    public VideoBitrateLadder(int minKbps, int maxKbps, int count, int dflt, int maxLevel, int forcedKbps) {
        buildLadder(minKbps, maxKbps, count);
        this.defaultLevel = dflt;
        this.maxLevel = maxLevel;
        this.forcedLevel = -1;        
        if (forcedKbps > 0) {
            // A positive forced value replaces the default step; 0 or less leaves forcedLevel at
            // -1.
            forcedLevel = indexFor(forcedKbps);
        }
    }
    
    public int getDefaultLevel() {
        // The result is a ladder index, either the forced index or the default step.
        return forcedLevel != -1 ? forcedLevel : defaultLevel;
    }

    public static VideoBitrateLadder fromProfile(VideoQualityProfile profile) {
        return new VideoBitrateLadder(
                profile.minBitrate,
                profile.maxBitrate,
                profile.steps,
                profile.defaultStep,
                profile.prefKeyRes,
                0
        );
    }

    public static VideoBitrateLadder forDevice(Device2 d, boolean wifi) {

        VideoQualityProfile profile;

        if (d == null
                || d.getModel() == null
                || !d.getModel().startsWith("piper-nv")) {
            profile = wifi ? VideoQualityProfile.v1Wifi : VideoQualityProfile.v1Cell;
        } else {
            profile = wifi ? VideoQualityProfile.nvWifi : VideoQualityProfile.nvCell;
        }

        int forcedKbps = 0;
        if (d != null) {
            forcedKbps = d.getDefaultBandwidth();
        }

        return new VideoBitrateLadder(
                profile.minBitrate,
                profile.maxBitrate,
                profile.steps,
                profile.defaultStep,
                profile.prefKeyRes,
                forcedKbps
        );

    }
    
   public void buildLadder(int minKbps, int maxKbps, int count) {
        bitrates = new int[count];
        for (int i = 0; i < count; i++) {
            // Multiplying before dividing keeps integer division from losing much: 300000 to
            // 1500000 in 11 steps gives 300000, 420000, ..., 1500000. count must be at least 2,
            // since 1 makes the divisor zero.
            bitrates[i] = minKbps + i * (maxKbps - minKbps) / (count - 1);
        }
    }
    
    /**
     * Returns the first step at or above the value, or the top step if the value exceeds all of
     * them. On the 300000 to 1500000 ladder, 1000000 gives index 6 (1020000) and 100 gives 0.
     */
    public int indexFor(int kbps) {
        for (int i = 0; i < bitrates.length; i++) {
            if (kbps <= bitrates[i]) {
                return i;
            }
        }
        return bitrates.length - 1;
    }
    
    public int getCurrentBitrate() {
        return bitrates[getLevel()];
    }
    
    public int getMaxLevel() {
        return maxLevel;
    }
    
    public int getLevel() {
        return currentLevel;
    }
    
    /**
     * Clamps to 0 through getLevelCount() - 1, not to maxLevel: on an 11-step ladder, -3 becomes 0
     * and 20 becomes 10.
     */
    public void setLevel(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > getLevelCount() - 1) {
            value = getLevelCount() - 1;
        }
        currentLevel = value;
    }
    
    public int getLevelCount() {
        return bitrates.length;
    }
    
    public static final class VideoQualityProfile {
        
        /**
         * Wifi defaults to step 6 and cellular to step 4; on this ladder those steps are 1320000
         * and 980000.
         */
        public static VideoQualityProfile v1Wifi = new VideoQualityProfile("piper-v1.wifi", 300000, 2000000, 11, 6, R.string.pref_key_video_quality_wifi);
        public static VideoQualityProfile v1Cell = new VideoQualityProfile("piper-v1.cell", 300000, 2000000, 11, 4, R.string.pref_key_video_quality_cell);

        public static VideoQualityProfile nvWifi = new VideoQualityProfile("piper-nv.wifi", 300000, 1500000, 11, 6, R.string.pref_key_video_quality_wifi);
        public static VideoQualityProfile nvCell = new VideoQualityProfile("piper-nv.cell", 300000, 1500000, 11, 4, R.string.pref_key_video_quality_cell);


        String profileName;

        int minBitrate;
        int maxBitrate;
        int steps;
        int defaultStep;
        int prefKeyRes;

        public VideoQualityProfile(String profileName, int minBitrate, int maxBitrate, int steps, int defaultStep, int prefKeyRes) {
            this.profileName = profileName;
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
            this.steps = steps;
            this.defaultStep = defaultStep;
            this.prefKeyRes = prefKeyRes;
        }

    }

}
