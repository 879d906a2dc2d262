/*
 * Groups the rules for one mode into three fixed slots, for motion, loud sound and threshold, plus
 * a list of other sensors identified by Z-Wave node id. addSensor fills them. getAll, getOrdered,
 * findById and hasActiveExcept read them back, always with the three fixed slots first.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.PiperConstants;

import java.util.ArrayList;
import java.util.List;

public class SensorRegistry {

    public Rule motionRule = new Rule();
    public Rule thresholdRule = new Rule();
    public Rule loudSoundRule = new Rule();

    public ArrayList<Rule> sensors = new ArrayList<Rule>();

    private PiperConstants.Modes mode;

    public SensorRegistry(PiperConstants.Modes mode) {
        this.mode = mode;
    }

    /**
     * The type checks run in this order, and a fixed slot is replaced rather than appended to; any
     * other rule whose node id is 0 is dropped.
     */
    public void addSensor(Rule sensor) {
        if (sensor instanceof MotionRule) {
            motionRule = sensor;
        } else if (sensor instanceof LoudSoundRule) {
            loudSoundRule = sensor;
        } else if (sensor instanceof ThresholdSensor) {
            thresholdRule = sensor;
        } else if (sensor.getZwaveNodeId() != 0) {
            sensors.add(sensor);
        }
    }

    public List<Rule> getAll() {
        ArrayList<Rule> result = new ArrayList<Rule>(sensors.size() + 3);
        result.add(motionRule);
        result.add(loudSoundRule);
        result.add(thresholdRule);
        result.addAll(sensors);

        return result;
    }

    /**
     * Ids in sensorOrder are Z-Wave node ids. Unmatched ids are skipped, and sensors not named are
     * left out. Example: order [7, 3] with node ids 3, 5 and 7 gives the three fixed rules, then
     * 7, then 3.
     */
    public List<Rule> getOrdered(List<Integer> sensorOrder) {
        ArrayList<Rule> result = new ArrayList<Rule>(sensors.size() + 3);
        result.add(motionRule);
        result.add(loudSoundRule);
        result.add(thresholdRule);

        // iterate over all sensors in order
        for (int i = 0; i < sensorOrder.size(); i++) {
            // get the sensor node id, which is a
            // index to compare with the nodeid in the sensor object
            int id = sensorOrder.get(i);

            // look in the sensors
            for (Rule sensor : sensors) {
                // if we found the sensor, add and break into
                // the next param in the sensor order
                if (sensor.getZwaveNodeId() == id) {
                    result.add(sensor);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first rule with that id, checking the fixed slots before the sensors, or null if
     * none matches.
     */
    public Rule findById(int id) {
        for (Rule rule : getAll()) {
            if (rule.id == id) {
                return rule;
            }
        }

        return null;
    }

    public boolean hasActive() {
        return hasActiveExcept(0);
    }

    /**
     * An argument of 0 means no exclusion, so a rule whose own id is 0 can never be excluded.
     */
    public boolean hasActiveExcept(int exceptRuleId) {
        for (Rule rule : getAll()) {
            if (rule.isActive() && (exceptRuleId == 0 || exceptRuleId != rule.id)) {
                return true;
            }
        }

        return false;
    }


}
