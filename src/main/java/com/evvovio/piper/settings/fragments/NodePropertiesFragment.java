/*
 * Edits one Z-Wave node that is looked up by id in the ZWaveNodeManager data set: its name and,
 * for nodes with state type 18 and subtype 20, an IR code. save validates the trimmed name, writes
 * the edits into the Device, publishes an IR change over PubNub, and hands the node to the host
 * through NodePropertiesFragmentListener. Other buttons open an advanced-options activity, confirm
 * a forced removal, or start a replace through AddRemoveNodeActivity. Which of these buttons
 * appear depends on the node type, a user flag and the device API version. While resumed, the
 * fragment listens to the node repository and swaps in the refreshed Device for the same id.
 */
package com.evvovio.piper.settings.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.DeviceState;
import com.evvovio.piper.model.IrRemoteState;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.pubnub.ZWaveMessage;
import com.evvovio.piper.settings.AddRemoveNodeActivity;
import com.evvovio.piper.settings.ZWaveUnknownNodeActivity;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.ResourceStringProvider;
import com.evvovio.piper.util.VersionChecker;
import com.c.a.t;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePropertiesFragment extends AlarmAwareFragment
        implements View.OnClickListener, DataSetListener {

    // Static
    public static final String TAG = NodePropertiesFragment.class.getCanonicalName();
    private static final Logger LOG3 = LoggerFactory.getLogger(NodePropertiesFragment.class);

    private static final String ARG_ZWAVE_NODE_ID = "ZWAVE_NODE_ID";
    private static final String ARG_NEW = "IS_NEW";

    public interface NodePropertiesFragmentListener {
        void onNodeSaved(Device updatedNode);
        void onForceRemove(Device updatedNode);
    }

    // Listener
    private NodePropertiesFragmentListener listener;

    // Data
    private Device node;
    private ZWaveNodeManager nodeRepository;

    // Config
    private boolean isNew;
    /**
     * True only for existing nodes when the stored device API version is at least the required
     * one; it gates both the force-remove and the replace buttons.
     */
    private boolean forceRemoveAvailable;

    // UI
    private EditText nameEdit;
    private EditText irCodeEdit;
    private View forceRemoveButton;

    // Listeners
    private boolean changed;
    /**
     * The name and IR code fields share this watcher. It is attached after their initial setText,
     * so filling them in does not mark the form changed.
     */
    TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changed = true;
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Available Actions
    public static NodePropertiesFragment newInstance(Device node, boolean isNew) {
        NodePropertiesFragment f = new NodePropertiesFragment();
        Bundle args = new Bundle();
        // Only the node id is stored; onCreateView looks the Device up again, so the repository
        // must hold that id.
        args.putInt(ARG_ZWAVE_NODE_ID, node.getZwaveNodeId());
        args.putBoolean(ARG_NEW, isNew);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement
        // NodePropertiesFragmentListener.
        listener = (NodePropertiesFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /*****************************************************************
     * Fragment Lifecycle
     ****************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG3.trace("onCreateView");
        // Inflate layout
        View view = null;

        // Config
        isNew = getArguments().getBoolean(ARG_NEW);
        nodeRepository = (ZWaveNodeManager) getServices().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        setHasOptionsMenu(!isNew);
        // A missing id argument reads as 0; an id not in the repository yields null and takes the
        // error branch below.
        node = nodeRepository.getNodes().getById(getArguments().getInt(ARG_ZWAVE_NODE_ID, 0));

        // In this branch onCreateView returns a null view and the UI fields stay unset, so only
        // the dialog is shown.
        if (node == null) {
            // Warn and Exit
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(R.string.zwave_error_accessory_not_found_message, R.string.app_an_error_occurred_title, R.string.zwave_error_accessory_not_found_message, R.string.app_ok_action, 0);
            dialog.show(getFragmentManager(), getString(R.string.zwave_error_accessory_not_found_message));
        } else {
            // new items use a separate layout
            view = inflater.inflate(isNew ? R.layout.fragment_zwave_node_properties_new : R.layout.fragment_zwave_node_properties, container, false);

            nameEdit = (EditText) view.findViewById(R.id.name);

            // ACRC device specific properties
            if (node != null && node.getStateType() == 18 && node.getSubtype() == 20) {
                View acrcSection = view.findViewById(R.id.acrc_section);
                irCodeEdit = (EditText) view.findViewById(R.id.ir_code);
                View info = view.findViewById(R.id.info_icon);
                info.setOnClickListener(this);
                // populate the edit box:
                IrRemoteState state = (IrRemoteState) node.getState();
                if (state != null) {
                    int irCode = state.getIrValue();
                    if (irCode != 0) { // a zero code leaves the field empty
                        irCodeEdit.setText(String.valueOf(irCode), TextView.BufferType.EDITABLE);
                    }
                    irCodeEdit.addTextChangedListener(changeWatcher);
                    acrcSection.setVisibility(View.VISIBLE);
                }
            }

            // Legacy nodes show a warning and, for admins, the advanced options
            if (isLegacyNode()) {
                view.findViewById(R.id.warning_container).setVisibility(View.VISIBLE);
                if(!isNew) {
                    View extras = view.findViewById(R.id.advanced_button);
                    if (getServices().loadUser().isExtraZwaveFunctionality()) {
                        extras.setVisibility(View.VISIBLE);
                        extras.setOnClickListener(this);
                    }
                }
            }

            VersionChecker versionChecker = new VersionChecker(getActivity(), R.string.pref_key_device_api_version);
            forceRemoveAvailable = !isNew && versionChecker.isAtLeast("0.9.1");
            if (forceRemoveAvailable) {
                forceRemoveButton = view.findViewById(R.id.force_remove_button);
                forceRemoveButton.setVisibility(View.VISIBLE);
                forceRemoveButton.setOnClickListener(this);

                // The replace button needs both force-remove availability and the user's extra
                // Z-Wave flag.
                View replaceButton = view.findViewById(R.id.replace_button);
                if (getServices().loadUser().isExtraZwaveFunctionality()) {
                    replaceButton.setVisibility(View.VISIBLE);
                    replaceButton.setOnClickListener(this);
                }
            }

            // Data
            if (node.getName() != null) {
                nameEdit.setText(node.getName());
            }

            // Listeners
            nameEdit.addTextChangedListener(changeWatcher);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so refresh results are handled only
        // while resumed.
        nodeRepository.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        nodeRepository.removeListener(this);
    }

    /*****************************************************************
     * Actions
     ****************************************************************/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_icon: {
                // The dialog id reuses the info icon's view id.
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.id.info_icon, getString(R.string.troubleshooting_help_action), getString(R.string.thermostat_infrared_help_message), R.string.app_ok_action, 0);
                dialog.show(getFragmentManager(), getString(R.string.troubleshooting_help_action));
                break;
            }
            case R.id.advanced_button: {
                ZWaveUnknownNodeActivity.start(getActivity(), node.getZwaveNodeId());
                break;
            }
            case R.id.force_remove_button: {
                confirmForceRemove();
                break;
            }
            case R.id.replace_button: {
                startReplace(node.getZwaveNodeId());
                break;
            }
        }
    }

    /**
     * State type 13 marks a legacy node; this reads node, so it is called only after the null
     * check in onCreateView.
     */
    private boolean isLegacyNode() {
        return node.getStateType() == 13;
    }

    /*****************************************************************
     * Callbacks
     ****************************************************************/

    // NodePropertiesFragment
    public void save() {
        // The trimmed name is checked with Device.isAllowedName, and a failure shows the
        // invalid-name dialog with nothing saved.
        final String name = nameEdit.getText().toString().trim();
        if(!Device.isAllowedName(name)) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(
                    R.string.zwave_invalid_name_title,
                    R.string.zwave_invalid_name_title,
                    R.string.zwave_invalid_name_message,
                    R.string.app_ok_action,
                    0);
            dialog.show(getFragmentManager(), getString(R.string.zwave_invalid_name_title));
        } else {
            // Device - write back change
            node.setName(name);
            // The IR code is written and published only for IrRemoteState nodes with non-empty
            // text; an empty field leaves the stored code as it was. Integer.parseInt throws
            // NumberFormatException on text that is not a decimal int, such as "12a".
            DeviceState state = node.getState();
            if(state instanceof IrRemoteState && irCodeEdit.getText() != null && irCodeEdit.getText().length() > 0) {
                int irCode = Integer.parseInt(irCodeEdit.getText().toString());
                ((IrRemoteState)state).setIrValue(irCode);
                // setIrValue runs before publishUpdate so the published node carries the new code;
                // the listener is still notified afterwards.
                publishUpdate();
            }
            if (listener != null) {
                // host activity is responsible for handling any data update.
                listener.onNodeSaved(node);
            }
        }
    }

    private void publishUpdate() {
        // The channel comes from the device in the handshake data set, and the whole node is
        // passed as the config.
        StatusDataSet statusSet = (StatusDataSet) getServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX);
        PubnubManager manager = getServices().getPubnub();
        ZWaveMessage zWaveMessage = new ZWaveMessage(manager, new PubnubManager.OnPublishResultListener() {
            @Override
            public void onPublishResult(t result, Object extras) {
                // invalidate the cached node data once the update has been published
                nodeRepository.reset();
            }
        });

        // The result listener resets nodeRepository whatever the publish result is, because it
        // never inspects result.
        zWaveMessage.setZWaveConfig(statusSet.getDevice().getChannel(), node);
    }

    private void confirmForceRemove() {
        // Only the positive button leads to forceRemove; either button dismisses the dialog.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        forceRemove();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                dialog.dismiss();
            }
        };

        // Customize to the actual device nodeId/name
        String body = getString(R.string.zwave_force_remove_confirm_message, node.getDisplayName(new ResourceStringProvider(getResources())));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.zwave_force_remove_confirm_title)
                .setMessage(body)
                .setNegativeButton(R.string.app_cancel_action, clickListener)
                .setPositiveButton(R.string.app_ok_action, clickListener)
                .show();
    }

    private void forceRemove() {
        // With no listener attached, confirming does nothing.
        if(listener != null) {
            listener.onForceRemove(node);
        }
    }

    private void startReplace(int nodeId) {
        Intent addIntent = new Intent(getActivity(), AddRemoveNodeActivity.class);
        // The extras use AddRemoveNodeFragment's argument keys and the lowercase constant name
        // that ButtonAction.valueOf expects.
        addIntent.putExtra(AddRemoveNodeFragment.ARG_BUTTON_ACTION, AddRemoveNodeFragment.ButtonAction.replace.name());
        addIntent.putExtra(AddRemoveNodeFragment.ARG_NODE_ID, nodeId);

        // The request is started from the host activity with request code 1, so the result goes to
        // the activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(addIntent, 1);
    }

    public boolean hasChanges() {
        // True after any edit to either field, even if the text is typed back to its original
        // value.
        return changed;
    }

    /*****************************************************************
     * DataSetListener
     ****************************************************************/

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        // The node id is read from the arguments, so they are checked first; a refresh that no
        // longer contains the id keeps the previous Device.
        if (dataSet == nodeRepository && getArguments() != null) {
            // Pull current node
            Device node = nodeRepository.getNodes().getById(this.getArguments().getInt(ARG_ZWAVE_NODE_ID, 0));
            if (node != null) {
                this.node = node;
            }
        }
    }
}
