/*
 * Hosts the Z-Wave accessory screens in one container, starting with ZWaveMasterFragment, which
 * lists nodes and opens child activities to add, remove or change advanced options. A node manager
 * from the session is shared with the fragments through getController(). Tapping a node swaps in a
 * NodePropertiesFragment on the back stack, and saving or force removing sends the request, pops
 * back and resets the manager without waiting for the reply. Results from child activities show
 * toasts and refresh the nodes. If the properties screen is visible during that refresh,
 * pendingRefresh makes onResumeFragments pop it. The cached nodeCount decides whether the master
 * fragment shows its empty state.
 */
package com.evvovio.piper.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.AccessoriesConfig;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.settings.fragments.AddRemoveNodeFragment;
import com.evvovio.piper.settings.fragments.NodePropertiesFragment;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.ui.fragments.ZWaveNodesListFragment;
import com.evvovio.piper.util.Toaster;
import com.evvovio.piper.util.UriLauncher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the container for Z-Wave options.
 */
public class ManageZWaveActivity extends PiperBaseActivity implements
		NodePropertiesFragment.NodePropertiesFragmentListener,
		MessageDialogFragment.MessageDialogFragmentClickListener,
		ZWaveNodesListFragment.OnItemClickListener,
        ZWaveNodesListFragment.OnRefreshedFinishedListener {

	static final Logger LOG = LoggerFactory.getLogger(ManageZWaveActivity.class);

    /**
     * Vertical offset used for every toast on these screens; it is static so the anonymous error
     * callbacks can read it, and it is set again in each onCreate.
     */
    static int toastOffset;

	private ZWaveNodeManager zwaveController;
    /**
     * Cached size of the manager's device list, set in onCreate and onRefreshFinished and read by
     * ZWaveMasterFragment.onResume to choose the empty layout.
     */
    private int nodeCount;
    /**
     * Set by refreshNodes while the properties fragment is visible and cleared in
     * onResumeFragments after popping back to the list.
     */
    private boolean pendingRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure we have active state.
		getDeviceState();

		// The node manager comes from the session's Z-Wave nodes slot and is shared with the
		// fragments through getController().
		this.zwaveController = (ZWaveNodeManager) getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);

		setContentView(R.layout.activity_single_fragment_container);
		enableHomeUp();

		// On recreation the fragment manager restores the master fragment itself, so adding it
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ZWaveMasterFragment(), ZWaveMasterFragment.TAG)
                    .commit();
		}

        toastOffset = getResources().getDimensionPixelOffset(R.dimen.manage_zwave_toast_offset);
        this.nodeCount = zwaveController.getNodes().getDevices().size();
        this.pendingRefresh = false;
	}

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Returning from a child activity, onActivityResult runs before the fragments resume, so a
        // refresh flagged there pops the properties screen here, before it is shown with stale
        // node data.
        if (this.pendingRefresh) {
            hideKeyboard();
            getSupportFragmentManager().popBackStack();
            this.pendingRefresh = false;
        }
    }

    public ZWaveNodeManager getController() {
		return this.zwaveController;
	}

	@Override
	public void onNodeClicked(int nodeId, Device device) {
		// Clicks with no device, or while the activity is not marked resumed, are dropped; a
		// commit() after state has been saved throws.
		if (device != null && this.resumed) {
			// Add a backstack entry so we can handle any changes made. NodeType properties fragment
			// receives selected node so editing after the click is fine.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, NodePropertiesFragment.newInstance(device, false))
					.addToBackStack(null)
					.commit();
		}
	}

	@Override
	public void onButtonClicked(int stringId, int messageId) {
		// Only the "accessory not found" dialog's button leads anywhere: it backs out, which may
		// save pending edits first.
		switch (stringId) {
			case R.string.zwave_error_accessory_not_found_message:
				onBackPressed();
				break;
            default:
                // Do nothing.
                break;
		}
	}


	@Override
	public void onBackPressed() {
		Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.container);

		// Unsaved edits in the properties fragment are saved instead of leaving; save() goes
		// through onNodeSaved, which pops the back stack itself.
		if (activeFragment instanceof NodePropertiesFragment) {
			NodePropertiesFragment propsFragment = (NodePropertiesFragment) activeFragment;
			if (propsFragment.hasChanges()) {
				propsFragment.save();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
                // Home runs the same back path, so unsaved node edits are saved rather than lost.
                hideKeyboard();
				onBackPressed();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is add and 2 is remove, as started by ZWaveMasterFragment, and 3 comes
		// from advanced options. On RESULT_OK, any code, including 3, refreshes the nodes. For
		// example, a removal returning OK with code 2 shows the removal toast, then calls
		// refreshNodes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					new Toaster(this)
                            .setYOffset(toastOffset)
                            .showToast(R.string.app_saving_);
					break;
				case 2:
					new Toaster(this)
                            .setYOffset(toastOffset)
                            .showToast(R.string.zwave_remove_succeeded_message);
					break;
			}
			refreshNodes();
		} else if (resultCode == 99) {
            if (data != null) {
                int toastMessage = data.getIntExtra("TOAST_MESSAGE", 0);
                if (toastMessage != 0) {
                    new Toaster(this)
                            .setYOffset(toastOffset)
                            .showToast(toastMessage);
                }
            } else {
                // Nodes may have changed, so refresh them.
                refreshNodes();
            }
		}
	}

	private void refreshNodes() {
		Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (activeFragment != null
                && activeFragment instanceof NodePropertiesFragment
                && activeFragment.isVisible()) {
            // If the properties fragment is visible, there is a race condition where it might be
            // bound to a list item refereencing the old zwave manager. So delay rebinding.
            this.pendingRefresh = true;
        }
        // The manager is reset in every case; the flag only decides whether the properties screen
        // is popped when the fragments resume.
        this.zwaveController.reset();
	}

    private void hideKeyboard() {
        View mainView = findViewById(R.id.container);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mainView != null && imm != null) {
            // Uses the container's window token; if the view or service is missing, nothing is
            // hidden.
            imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
        }
    }


	private void showToastAndPop(int message) {
        // The keyboard from the properties form is hidden before the pop so it does not stay open
        // over the list.
        hideKeyboard();

		new Toaster(this)
                .setYOffset(toastOffset)
                .showToast(message);
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onNodeSaved(Device node) {
		// The update is sent without waiting: the screen pops with a "saving" toast and the
		// manager is reset at once. Success is ignored. An error is logged and toasted on the UI
		// thread using the application context, which does not depend on this activity still being
		// shown.
		this.zwaveController.updateNode(node, new DeviceApiRequest.Callbacks() {
			@Override
			public void onSuccess(DeviceResponse response) { }
			@Override
			public void onError(Exception e) {
				LOG.error("save node finished with error", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Toaster(getApplicationContext())
                                .setYOffset(toastOffset)
                                .showToast(R.string.app_an_error_occurred_message);

                    }
                });

			}
		});
		showToastAndPop(R.string.app_saving_);
        this.zwaveController.reset();
	}

	@Override
	public void onForceRemove(Device node) {
		// Force remove is sent with forceRemoveNode; like onNodeSaved it pops at once and
		// reports only errors.
		this.zwaveController.forceRemoveNode(
            node,
            new DeviceApiRequest.Callbacks() {
                @Override
                public void onSuccess(DeviceResponse response) { }

                @Override
                public void onError(Exception e) {
                    LOG.error("Exception during force remove", e);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Toaster(getApplicationContext())
                                    .setYOffset(toastOffset)
                                    .showToast(R.string.app_an_error_occurred_message);

                        }
                    });

                }
		});
		showToastAndPop(R.string.zwave_force_remove_in_progress_message);
        this.zwaveController.reset();
	}

    @Override
    public void onRefreshFinished() {
        // The empty state is toggled only while the master fragment is resumed; otherwise its own
        // onResume reads the new nodeCount.
        this.nodeCount = this.zwaveController.getNodes().getDevices().size();

        ZWaveMasterFragment masterFragment = (ZWaveMasterFragment) getSupportFragmentManager().findFragmentByTag(ZWaveMasterFragment.TAG);

        if (nodeCount == 0 && masterFragment != null && masterFragment.isResumed()) {
            masterFragment.setEmptyStateVisible(true);
        } else if (masterFragment != null && masterFragment.isResumed()) {
            masterFragment.setEmptyStateVisible(false);
        }


    }

    /**
     * Hosts the Z-Wave node list and buttons to add/remove nodes.
     */
    public static class ZWaveMasterFragment extends AlarmAwareFragment implements View.OnClickListener {
        /**
         * Tag used to add the master fragment in onCreate and to find it again in
         * onRefreshFinished.
         */
        public static final String TAG = ZWaveMasterFragment.class.getCanonicalName();

        /**
         * Child fragment that shows the nodes; it is kept under its own tag in the child fragment
         * manager.
         */
        private ZWaveNodesListFragment nodesListFragment;
        private View addButton;
        private View removeButton;
        private View rootView;
        private View shopButton;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            this.rootView = inflater.inflate(R.layout.fragment_zwave_master, container, false);

            this.addButton = rootView.findViewById(R.id.add_button);
            this.removeButton = rootView.findViewById(R.id.remove_button);
            this.addButton.setOnClickListener(this);
            this.removeButton.setOnClickListener(this);

            shopButton = rootView.findViewById(R.id.shop_button);
            // The shop button is shown and clickable only when a buy-accessories URL is
            // configured.
            if (AccessoriesConfig.getInstance().hasBuyAccessoriesUrl()) {
                shopButton.setVisibility(View.VISIBLE);
                shopButton.setOnClickListener(this);
            } else {
                shopButton.setVisibility(View.GONE);
            }

            // After recreation the child fragment manager already holds the list, so a new one is
            // made and added only when none is found by tag.
            this.nodesListFragment = (ZWaveNodesListFragment) getChildFragmentManager().findFragmentByTag(ZWaveNodesListFragment.CANONICAL_NAME);
            if (this.nodesListFragment == null) {
                this.nodesListFragment = ZWaveNodesListFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.list_container, this.nodesListFragment, ZWaveNodesListFragment.CANONICAL_NAME)
                        .commit();
            }

            View advancedButton = rootView.findViewById(R.id.advanced_button);
            UserProfile user = getServices().loadUser();
            // A null user, or one without extra Z-Wave functionality, leaves the advanced button
            // with the layout's own visibility and no click handler.
            if (user != null && user.isExtraZwaveFunctionality()) {
                advancedButton.setVisibility(View.VISIBLE);
                advancedButton.setOnClickListener(this);
            }

            return this.rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            getActivity().setTitle(R.string.settings_wireless_accessories_title);
            // Adding stays disabled while the manager reports no room for more nodes.
            this.addButton.setEnabled(getController().getNodes().hasRoom());
            if (this.getNodeCount() == 0) {
                setEmptyStateVisible(true);
            } else {
                setEmptyStateVisible(false);
            }
        }

        @Override
        public void onClick(View v) {
            AddRemoveNodeFragment.ButtonAction action = null;
            // The add case falls through into remove on purpose: action stays add, giving request
            // code 1, while remove alone gives 2. The action's enum name travels as the
            // BUTTON_ACTION extra, and the activity, not the fragment, receives the result.
            switch (v.getId()) {
                case R.id.add_button:
                    action = AddRemoveNodeFragment.ButtonAction.add;
                case R.id.remove_button:
                    if (action == null) {
                        action = AddRemoveNodeFragment.ButtonAction.remove;
                    }
                    Intent intent = new Intent(getActivity(), AddRemoveNodeActivity.class);
                    int requestCode = AddRemoveNodeFragment.ButtonAction.add == action
                            ? 1 : 2;
                    intent.putExtra("BUTTON_ACTION", action.name());
                    getActivity().startActivityForResult(intent, requestCode);
                    break;
                case R.id.shop_button:
                    UriLauncher.openUri(getActivity(), AccessoriesConfig.getInstance().getBuyAccessoriesUrl());
                    break;
                case R.id.advanced_button:
                    Intent advancedIntent = new Intent(getActivity(), ZWaveAdvancedOptionsActivity.class);
                    // Started from the activity, so an OK result (learn mode done) refreshes the
                    // nodes there.
                    getActivity().startActivityForResult(advancedIntent, 3);
                    break;
                default:
                    break;
            }
        }

        /**
         * Must run only after onCreateView has set rootView; callers check isResumed. Empty state
         * clears ALIGN_PARENT_BOTTOM (a rule value of 0 removes it) and centers the buttons.
         * Setting the params back makes the changed rules take effect.
         */
        public void setEmptyStateVisible(boolean emptyState) {
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.zwave_master_linear_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
            View emptyView = linearLayout.findViewById(R.id.list_empty);
            // Layout buttons
            if (emptyState) {
                // Center the layout when empty.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                emptyView.setVisibility(View.GONE);
            }
            linearLayout.setLayoutParams(layoutParams);
        }

        private ZWaveNodeManager getController() {
            // Only works while this fragment is hosted by ManageZWaveActivity; any other host
            // fails the cast.
            return ((ManageZWaveActivity) getActivity()).getController();
        }

        private int getNodeCount() {
            return ((ManageZWaveActivity) getActivity()).nodeCount;
        }
    }
}
