/*
 * Fetches the handshake status for the current device from the cloud and passes the result on to
 * related state. Each ok response is read into the reused status object and saves the device to
 * preferences. It then feeds the family data set either the full family list or just this device,
 * asks the stills manager to refresh if needed and stamps the device id on the node registry.
 * Listeners are notified last. Change detection compares the heartbeat timestamp saved before
 * reading with the one read.
 */
package com.evvovio.piper.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.DeviceRegistry;
import com.evvovio.piper.model.DeviceStatus;
import com.evvovio.piper.model.DeviceStatusList;
import com.evvovio.piper.model.Heartbeat;
import com.elnotra.piper.plugin.base.AnnouncementManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusDataSet extends CloudRequestDataSet<DeviceStatus> implements CloudApiRequest.Callbacks, DataSet<DeviceStatus> {

    private static final Logger LOG = LoggerFactory.getLogger(StatusDataSet.class);

    private SystemStatusManager stillsDataSet;
    private FamilyDataSet familyDataSet;
    private ZWaveNodeManager zwaveNodes;
    private Context context;
    /**
     * Last family status list from a response, kept until release even when later responses lack
     * the array.
     */
    private DeviceStatusList familyCache;
    /**
     * Heartbeat timestamp seen before the latest response was read, 0 before any; hasDataChanged
     * compares against it.
     */
    private long lastHeartbeatTimestamp = 0;

    public StatusDataSet(Context context, CloudApiService gateway, FamilyDataSet familyDataSet,
                         SystemStatusManager stillsDataSet, ZWaveNodeManager zwaveNodes,
                         int intervalMs, int refreshIntervalMs) {
        super(gateway.getHandshake(), intervalMs, refreshIntervalMs);

        this.context = context;
        this.familyDataSet = familyDataSet;
        this.stillsDataSet = stillsDataSet;
        this.zwaveNodes = zwaveNodes;
    }

    public StatusDataSet(Context context, CloudApiService gateway, FamilyDataSet familyDataSet,
                         SystemStatusManager stillsDataSet, ZWaveNodeManager zwaveNodes) {
        // Defaults: fresh for 3600000 ms (one hour), with no auto refresh.
        this(context, gateway, familyDataSet, stillsDataSet, zwaveNodes, 3600000, 0);
    }

    @Override
    public synchronized boolean refresh() {
        return super.refresh();
    }

    @Override
    public synchronized void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        if (response.isOk()) {

            // The status object is reused across responses, so handleObject updates it in place.
            DeviceStatus status = getData();
            if (status == null) {
                status = new DeviceStatus();
                setData(status);
            }

            // Must run before handleObject, so the saved timestamp belongs to the previous
            // heartbeat.
            if (hasHeartbeat()) {
                lastHeartbeatTimestamp = getHeartbeat().getTimestamp();
            }

            response.handleObject(status);

            if (status.hasDevice()) {

                AnnouncementManager.getInstance().markSetupDateUnset(context);

                status.getDevice().savePreferences(PreferenceManager.getDefaultSharedPreferences(context),
                        context.getResources());
            }

            // With a family array the whole family list is replaced; without one, the family is
            // reduced to just this device.
            if (response.hasArray("family")) {
                familyCache = new DeviceStatusList();
                response.handleArray("family", familyCache);

                if (familyDataSet != null) {
                    familyDataSet.updateFamily(familyCache);
                }
            } else if (familyDataSet != null && status.hasDevice()) {
                familyDataSet.replaceMember(status.getDevice());
            }

            if (stillsDataSet != null) {
                stillsDataSet.refreshIfNeeded();
            }

            // The node registry may be absent; the device id is set only when both manager and
            // registry exist.
            if (zwaveNodes != null) {
                DeviceRegistry nodes = zwaveNodes.getNodes();
                if (nodes != null) {
                    nodes.setUserId(status.getDeviceId());
                }
            }

            notifyDataChanged();
        } else {

            LOG.warn("onCAPISuccess: response was not okay ({})", response.getStatusCode());
            onRefreshFailure();
        }
    }

    public boolean hasHeartbeat() {
        return getData() != null && getData().hasHeartbeat();
    }

    public boolean isActive() {
        return getData() != null && getData().hasDevice();
    }

    public Heartbeat getHeartbeat() {
        return getData() == null ? null : getData().getHeartbeat();
    }

    /**
     * A null id, or one equal to the current device id, returns the current status; other ids are
     * looked up in familyCache. Returns null when no status is loaded or no cache exists.
     */
    public DeviceStatus getStatus(String deviceId) {
        return getData() == null ? null : (deviceId == null || deviceId.equals(getData().getDeviceId()))
                ? getData()
                : familyCache != null ? familyCache.getStatus(deviceId) : null;
    }

    /**
     * Example: saved heartbeat 1000 and new 1000 gives no change; new 1005 gives a change. Without
     * a heartbeat it always counts as changed.
     */
    @Override
    protected boolean hasDataChanged() {
        return !(hasHeartbeat()
                && lastHeartbeatTimestamp >= getHeartbeat().getTimestamp());
    }

    /**
     * Clearing the cached family and heartbeat keeps old values out of the next response's lookups
     * and change check.
     */
    @Override
    public synchronized void release() {
        super.release();
        familyCache = null;
        lastHeartbeatTimestamp = 0;
    }

    public Device2 getDevice() {
        return getData() == null ? null : getData().getDevice();
    }

    /**
     * A null id reads the current device; other ids come from the family data set, which must have
     * been supplied.
     */
    public Device2 getDevice(String deviceId) {
        return deviceId == null ? getDevice() : familyDataSet.getMember(deviceId);
    }

    public DeviceStatusList getFamilyCache() {
        return familyCache;
    }

    @Override
    public void onServiceUpdated(CloudApiService gateway) {
        setRequest(gateway.getHandshake());
    }

}
