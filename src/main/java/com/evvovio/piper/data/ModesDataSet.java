/*
 * Holds rules fetched from the device, grouped into one SensorRegistry per mode in a fixed list
 * order that getRules indexes by mode ordinal. Each device response is parsed into a new
 * four-entry list that replaces the previous data, and listeners are notified after each parse.
 * updateRule sends only rules that differ from the cached copy. The cached rule takes the new
 * values once the device accepts them.
 */
package com.evvovio.piper.data;

import com.evvovio.piper.PiperConstants.Modes;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.model.JsonListModel;
import com.evvovio.piper.model.Rule;
import com.evvovio.piper.model.SensorRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModesDataSet extends DeviceRequestDataSet<List<SensorRegistry>> implements DeviceApiRequest.Callbacks, DataSet<List<SensorRegistry>> {

    private static final Logger LOG = LoggerFactory.getLogger(ModesDataSet.class);

    private DeviceRequestFactory api;

    /**
     * Freshness window of 60000 ms and no auto refresher, so refreshes happen only when called.
     */
    public ModesDataSet(DeviceRequestFactory api) {
        super(api.getRules(), 60000);

        this.api = api;
    }

    /**
     * The inherited call clears the refreshing flag first; a non-ok response then fails at once
     * through the overridden onRefreshFailure.
     */
    @Override
    public synchronized void onSuccess(DeviceResponse response) {
        super.onSuccess(response);
        if (response.isOk()) {
            parseResponse(response, null);
        } else {
            LOG.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
            onRefreshFailure();
        }
    }

    /**
     * Searches the registries in list order and returns the first match, or null when there is no
     * data or no registry holds the id.
     */
    public Rule findRule(int ruleId) {
        Rule result = null;

        if (getData() != null) {
            for (SensorRegistry sensors : getData()) {
                result = sensors.findById(ruleId);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    public synchronized SensorRegistry getRules(Modes mode) {
        return getRules(mode, getData());
    }

    /**
     * data may be any list; parseResponse passes its new list here before it becomes the set's
     * data. Null mode or data, or a list shorter than the ordinal, gives null; with four
     * registries an ordinal of 4 reads index 3 and 5 gives null.
     */
    public synchronized SensorRegistry getRules(Modes mode, List<SensorRegistry> data) {
        SensorRegistry result = null;
        // Mode ordinals start at 1, so the list is indexed with ordinal minus 1; an
        // ordinal of 0 would index -1.
        if (mode != null && data != null && data.size() >= mode.ordinal()) {
            result = data.get(mode.ordinal() - 1);
        }

        return result;
    }

    /**
     * Returns null and sends nothing when the rule is null, its mode has no registry, no rule with
     * its id is stored there, or it equals the stored rule. On an ok response the cached rule is
     * updated before the caller's callbacks, which must be non-null.
     */
    public synchronized DeviceApiRequest updateRule(final Rule rule, final DeviceApiRequest.Callbacks callbacks) {

        DeviceApiRequest result = null;

        if (rule != null) {

            final SensorRegistry existing = getRules(rule.mode);
            if (existing != null) {
                final Rule existingRule = existing.findById(rule.id);

                if (existingRule != null && !existingRule.equals(rule)) {

                    result = api.setRules(rule, new DeviceApiRequest.Callbacks() {
                        @Override
                        public void onSuccess(DeviceResponse response) {
                            if (response.isOk()) {
                                existingRule.copyFrom(rule);
                            }
                            callbacks.onSuccess(response);
                        }

                        @Override
                        public void onError(Exception exception) {
                            callbacks.onError(exception);
                        }
                    });
                    result.execute();
                }
            }
        }

        return result;
    }

    /**
     * Builds the request with no callbacks and does not execute it; the caller runs it.
     */
    public DeviceApiRequest deleteRule(Rule rule) {
        return api.setRules(rule, null);
    }

    /**
     * name is passed through to handleArray, and onSuccess passes null. The data is replaced only
     * inside readJsonArray, but listeners are notified after handleArray returns either way.
     */
    public void parseResponse(DeviceResponse response, String name) {

        response.handleArray(name, new JsonListModel() {

            public void readJsonArray(JSONArray jsonArray) {
                List<SensorRegistry> sensors = new ArrayList<SensorRegistry>();

                // The order must follow the mode ordinals that getRules uses.
                sensors.add(new SensorRegistry(Modes.stay));
                sensors.add(new SensorRegistry(Modes.away));
                sensors.add(new SensorRegistry(Modes.vacation));
                sensors.add(new SensorRegistry(Modes.notify));

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that are not JSON objects are skipped.
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json != null) {
                        Rule rule = Rule.parseRule(json);
                        ModesDataSet.this.getRules(rule.mode, sensors).addSensor(rule);
                    }
                }

                ModesDataSet.this.setData(sensors);
            }
        });

        notifyDataChanged();
    }
}
