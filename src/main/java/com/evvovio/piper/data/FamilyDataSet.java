/*
 * Keeps the list of devices in a family. The list is filled from cloud responses that carry a
 * "family" array, from the status data set through updateFamily or replaceMember, and through
 * member add and remove calls that post to the cloud service. Its own refresh issues no request,
 * so the list changes only along these paths. getDeviceList creates an empty list on first use, so
 * callers get a non-null list.
 */
package com.evvovio.piper.data;

import android.content.Context;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.DeviceList;
import com.evvovio.piper.model.DeviceStatus;
import com.evvovio.piper.model.DeviceStatusList;

public class FamilyDataSet extends CloudRequestDataSet<DeviceList> implements CloudApiRequest.Callbacks, DataSet<DeviceList> {

    private CloudApiService gateway;

    /**
     * The context argument is not stored.
     */
    public FamilyDataSet(Context context, CloudApiService gateway, int intervalMs, int refreshIntervalMs) {
        super(gateway.getDevices(), intervalMs, refreshIntervalMs);
        this.gateway = gateway;
    }

    /**
     * Defaults: fresh for 7200000 ms (two hours), with no auto refresh.
     */
    public FamilyDataSet(Context context, CloudApiService gateway) {
        this(context, gateway, 7200000, 0);
    }

    /**
     * handleArray fills the existing list in place. An ok response without a "family" array leaves
     * data and listeners untouched, and only a non-ok response counts as a failure.
     */
    @Override
    public synchronized void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        final DeviceList list = getDeviceList();

        if (response.isOk()) {
            if (response.hasArray("family")) {
                response.handleArray("family", list);

                notifyDataChanged();
            }
        } else {
            onRefreshFailure();
        }
    }

    public Device2 getMember(String deviceId) {
        return getDeviceList().getDevice(deviceId);
    }

    /**
     * A successful response is routed to this set's onSuccess, so its family array, if present, is
     * read into the list; onError takes no action.
     */
    public void addMember(Device2 device) {
        gateway.saveDeviceFields(device, new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(ApiResponse response) {
                FamilyDataSet.this.onSuccess(response);
            }

            @Override
            public void onError(Exception exception) {

            }
        }).execute();
    }

    /**
     * The device leaves the local list before the request runs, so the list shows the removal even
     * if the request fails. callbacks is called on both outcomes and must be non-null.
     */
    public void removeMember(final Device2 device, final CloudApiRequest.Callbacks callbacks) {
        getDeviceList().removeDevice(device);

        gateway.deleteDevice(device, (new CloudApiRequest.Callbacks() {
            public void onSuccess(ApiResponse response) {
                FamilyDataSet.this.onSuccess(response);
                callbacks.onSuccess(response);
            }

            public void onError(Exception exception) {
                callbacks.onError(exception);
            }
        }))
                .execute();
    }

    /**
     * Afterwards the list holds only the given device.
     */
    public void replaceMember(Device2 device) {
        getDeviceList().clear();
        getDeviceList().addDevice(device);

        notifyDataChanged();
    }

    public void updateFamily(DeviceStatusList familyCache) {
        DeviceList list = getDeviceList();
        list.clear();

        for (DeviceStatus status : familyCache) {
            list.addDevice(status.getDevice());
        }

        notifyDataChanged();
    }

    public DeviceList getDeviceList() {
        if (getData() == null) {
            setData(new DeviceList());
        }

        return getData();
    }

    public int getFamilySize() {
        return getDeviceList().size();
    }

    public boolean hasMultipleMembers() {
        return getDeviceList().size() > 1;
    }

    /**
     * A list that is loaded or empty counts as changed; otherwise listeners get NO_CHANGE.
     */
    @Override
    protected boolean hasDataChanged() {
        return getData() != null && (getData().isLoaded() || getData().isEmpty());
    }

    @Override
    public synchronized void release() {
        super.release();
    }

    /**
     * Allows at most five members: true while the size is 0 to 4.
     */
    public boolean canAddMember() {
        return getDeviceList().size() < 5;
    }

    /**
     * Skips the cloud request path and reports true, so an auto refresher would record a refresh
     * time without any request.
     */
    @Override
    public synchronized boolean refresh() {
        return true;
    }

    @Override
    public void onServiceUpdated(CloudApiService gateway) {
        setRequest(gateway.getDevices());
    }
}
