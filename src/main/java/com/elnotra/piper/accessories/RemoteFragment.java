/*
 * Shows an air-conditioner style remote for one Z-Wave node and turns button taps into published
 * Z-Wave commands. onCreateView reads the site key from the handshake data set and the node key
 * from the node store; every later command needs both, so this setup has to run before any click.
 * Power, mode and fan open a ListDialogFragment with this fragment as its target. The chosen index
 * comes back through onItemClicked, which picks a value and sends it through a fresh ZWaveMessage.
 * Cool-to and heat-to open a setpoint picker instead.
 */
package com.elnotra.piper.accessories;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.IrRemoteState;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.pubnub.ZWaveMessage;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.ListDialogFragment;
import com.c.a.t;
import com.elnotra.piper.common.ui.TemperaturePickerDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFragment extends AlarmAwareFragment implements View.OnClickListener, ListDialogFragment.ListDialogItemClickedListener
{
    public static final String TAG = RemoteFragment.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(RemoteFragment.class);
    /**
     * These keys are used both for the activity's intent extras and for this fragment's arguments.
     */
    static final String EXTRA_ACRC_NODE_ID = "EXTRA_ACRC_NODE_ID";
    static final String EXTRA_ACRC_NAME = "EXTRA_ACRC_NAME";

    /**
     * Time of the last accepted click, in milliseconds since the epoch. onClick uses it to drop
     * rapid repeats.
     */
    private long lastClickTime = 0;

    /**
     * The device id hash from the handshake data set. It addresses every command and is passed to
     * the setpoint dialog.
     */
    private String siteKey;
    /**
     * The store's id for this node, sent with each command alongside siteKey.
     */
    private String nodeKey;
    ZWaveNodeManager deviceStore;
    private Device device;
    private int nodeId;

    public static RemoteFragment newInstance(int nodeId, String name)
    {
        RemoteFragment newFragment = new RemoteFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_ACRC_NODE_ID, nodeId);
        args.putString(EXTRA_ACRC_NAME, name);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_acrc_remote, container, false);
        // Both data sets come from the shared services, so the node and handshake state here are
        // the same as in the rest of the app.
        deviceStore = (ZWaveNodeManager) getServices().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        StatusDataSet sessionRepo = (StatusDataSet) getServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX);

        Device2 location = sessionRepo.getDevice();
        // With no device in the handshake, an error dialog is shown and cancelling it finishes the
        // host activity. Returning null leaves the fragment without a view, so no buttons are
        // wired.
        if (location == null)
        {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.app_an_error_occurred_title).setMessage(R.string.app_an_error_occurred_message).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    getActivity().finish();
                }
            }).show();

            return null;
        }
        siteKey = location.getDeviceIdHash();


        if(getArguments() != null)
        {
            // -1 when the argument is absent. The same id is later passed to the setpoint dialog.
            nodeId = getArguments().getInt(EXTRA_ACRC_NODE_ID, -1);
            device = deviceStore.getNodeById(nodeId);
            if(device != null)
            {
                nodeKey = device.getId();
            }
            else
            {
                // If the store has no node with this id, the host activity is finished.
                getActivity().finish();
            }

            String nodeName = getArguments().getString(EXTRA_ACRC_NAME);
            TextView title = (TextView)rootView.findViewById(R.id.title_text);
            title.setText(nodeName);
        }

        // All five buttons share onClick, which tells them apart by view id.
        View powerBtn = rootView.findViewById(R.id.power);
        powerBtn.setOnClickListener(this);

        View modeBtn = rootView.findViewById(R.id.mode);
        modeBtn.setOnClickListener(this);

        View fanBtn = rootView.findViewById(R.id.fan);
        fanBtn.setOnClickListener(this);

        View coolBtn = rootView.findViewById(R.id.cool_to);
        coolBtn.setOnClickListener(this);

        View heatBtn = rootView.findViewById(R.id.heat_to);
        heatBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // Do nothing if triggered within ~1 second after last event.
        if (System.currentTimeMillis() - lastClickTime < 1000)
        {
            return;
        }
        // The window is measured from the last accepted click only. For example, if the last
        // accepted click was at 4000 ms, a click at 4600 ms is ignored and does not move the
        // window, so a click at 5000 ms is accepted.
        lastClickTime = System.currentTimeMillis();

        int titleId = 0;
        int requestId = 0;
        // The setpoint buttons clear this because they open their own picker instead of a list.
        boolean showList = true;
        List<String> items = new ArrayList<>();

        switch (v.getId())
        {
            // Item order matters. The index the dialog returns is mapped to a value by the
            // matching send method, so reordering these lines changes which command each row
            // sends.
            case R.id.power:
                requestId = R.id.power;
                titleId = R.string.thermostat_power_label;
                items.add(getString(R.string.thermostat_power_on_action));
                items.add(getString(R.string.thermostat_power_off_action));
                break;

            case R.id.mode:
                requestId = R.id.mode;
                titleId = R.string.thermostat_mode_label;
                items.add(getString(R.string.thermostat_cool_action));
                items.add(getString(R.string.thermostat_heat_action));
                break;

            case R.id.fan:
                requestId = R.id.fan;
                titleId = R.string.thermostat_fan_label;
                items.add(getString(R.string.thermostat_auto_action));
                items.add(getString(R.string.thermostat_power_on_action));
                break;

            case R.id.cool_to:
                showList = false;
                showSetpointDialog(false, nodeId);
                break;

            case R.id.heat_to:
                showList = false;
                showSetpointDialog(true, nodeId);
                break;

            default:
                break;
        }

        if(showList)
        {
            // requestId lets onItemClicked tell which list answered. The target fragment is how
            // the dialog calls back into this fragment.
            ListDialogFragment dialog = ListDialogFragment.newInstanceWithTitleId(requestId, titleId, items);
            dialog.setTargetFragment(RemoteFragment.this, 0);

            FragmentManager fragmentManager = getFragmentManager();
            // No dialog is shown while the host activity is finishing.
            if(!getActivity().isFinishing())
            {
                dialog.show(fragmentManager, getString(titleId));
            }
        }
    }

    /**
     * heatBtn is true for heat-to and false for cool-to. The picker is given the node id and
     * siteKey so it can address its own command.
     */
    private void showSetpointDialog(boolean heatBtn,  int nodeId)
    {
        TemperaturePickerDialogFragment picker = ThermostatSetPointDialog.newInstance(nodeId, siteKey, heatBtn);
        if(!getActivity().isFinishing())
        {
            picker.show(getFragmentManager(), null);
        }
    }

    /**
     * requestCode is the button id that was passed as requestId. Each choice builds a new message,
     * and the device state is cast to IrRemoteState. Request codes other than power, mode and fan
     * send nothing.
     */
    @Override
    public void onItemClicked(int requestCode, int itemNumber)
    {
        ZWaveMessage message = new ZWaveMessage(getServices().getPubnub(), new PubnubManager.OnPublishResultListener()
        {
            @Override
            public void onPublishResult(t error, Object result)
            {

            }
        });


        switch (requestCode)
        {
            case R.id.power:
                sendPowerCommand(message, (IrRemoteState)device.getState(), itemNumber);
                break;

            case R.id.mode:
                sendModeCommand(message, (IrRemoteState)device.getState(), itemNumber);
                break;

            case R.id.fan:
                sendFanCommand(message, (IrRemoteState)device.getState(), itemNumber);
                break;
        }
    }

    /**
     * Item 0 sends the value 5 and item 1 sends 0. Any other index sends nothing.
     */
    private void sendPowerCommand(ZWaveMessage message, IrRemoteState state, int itemNumber)
    {
        switch (itemNumber)
        {
            case 0:
                publishValue(message, state, 5);
                break;

            case 1:
                publishValue(message, state, 0);
                break;
        }
    }

    /**
     * Item 0 sends 2 and item 1 sends 1.
     */
    private void sendModeCommand(ZWaveMessage message, IrRemoteState state, int itemNumber)
    {
        switch (itemNumber)
        {
            case 0:
                publishValue(message, state, 2);
                break;

            case 1:
                publishValue(message, state, 1);
                break;
        }
    }

    /**
     * The fan goes through point type 12 rather than the node value: item 0 writes 0 and item 1
     * writes 1.
     */
    private void sendFanCommand(ZWaveMessage message, IrRemoteState state, int itemNumber)
    {
        switch (itemNumber)
        {
            case 0:
                publishSetpoint(message, state, 12, 0);
                break;

            case 1:
                publishSetpoint(message, state, 12, 1);
                break;
        }
    }

    /**
     * Sends stateValue as a decimal string to the node addressed by siteKey and nodeKey.
     */
    private void publishValue(ZWaveMessage message, IrRemoteState state, int stateValue)
    {
        message.setZWaveValue(siteKey, nodeKey, String.valueOf(stateValue));
    }

    private void publishSetpoint(ZWaveMessage message, IrRemoteState state, int pointType, int stateValue)
    {
        // The null check comes before the int assignment because unboxing a missing entry would
        // throw. If the node's state has no point of that type, nothing is sent. For example, with
        // 12 mapped to 37, fan item 1 calls setZWavePoint(siteKey, nodeKey, 37, "1").
        if(state.getPointIds().get(pointType) != null)
        {
            int pointId = state.getPointIds().get(pointType);
            message.setZWavePoint(siteKey, nodeKey, pointId, String.valueOf(stateValue));
        }
    }
}
