/*
 * Edits the automation settings of one Z-Wave device. onCreate copies the device named by
 * ZWAVE_NODE_ID into a separate working Device and shows the fragment chosen by DISPLAY_FRAGMENT.
 * Selecting a trigger pushes a detail fragment onto the back stack. When the stack empties again,
 * the working copy is bound back to the trigger list and saved with syncNodeState. The close item
 * also saves. While a save is pending, the progress view shows, the menu is disabled and finish is
 * suppressed. Success runs the queued pendingAction, and failure shows a retry-or-close dialog.
 */
package com.elnotra.piper.rules.automations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.Toaster;
import com.elnotra.piper.base.ThemedActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAutomationActivity extends ThemedActivity
        implements DeviceApiRequest.Callbacks,
            DataSetListener,
            MessageDialogFragment.MessageDialogFragmentClickListener,
            AutomationTriggersFragment.OnTriggerSelectedListener,
            AutomationFragment.AutomationProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceAutomationActivity.class);

    /**
     * The fragment value uses createFragment's indices, 0 to 3.
     */
    public static void start(Context context, int id, int fragment) {
        Intent intent = new Intent(context, DeviceAutomationActivity.class);
        intent.putExtra("ZWAVE_NODE_ID", id);
        intent.putExtra("DISPLAY_FRAGMENT", fragment);
        context.startActivity(intent);
    }

    private Device node;
    private ZWaveNodeManager nodeStore;
    /**
     * Created during construction, so posted runnables run on the thread that built the activity.
     */
    private Handler handler = new Handler();
    private DeviceApiRequest pendingRequest;
    private View progressContainer;

    /**
     * One-shot follow-up for the next successful save; onSuccess posts it and clears it.
     */
    private Runnable pendingAction;
    /**
     * Clears the pending request first because finish() does nothing while a request is pending.
     */
    private Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            setPendingRequest(null);
            finish();
        }
    };
    /**
     * Runs after a successful save; it clears the request and calls resetChanges on the working
     * copy.
     */
    private Runnable saveAction = new Runnable() {
        @Override
        public void run() {
            setPendingRequest(null);
            node.resetChanges();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getDeviceState();
        nodeStore = (ZWaveNodeManager) getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);

        int nodeId = getIntent().getIntExtra("ZWAVE_NODE_ID", 0);
        Device node = nodeStore.getNodeById(nodeId);

        // On a missing device, the rest of setup is skipped and the activity finishes.
        if (node == null) {
            new Toaster(this).showToast(R.string.zwave_error_accessory_not_found_message);
            finish();
        } else {
            // Edits go to this separate instance, filled by copyFrom, and reach the manager only
            // through saveNode.
            this.node = new Device();
            this.node.copyFrom(node);

            // Home-up shows only when a back stack already exists, for example after recreation.
            setHomeUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
            }

            setContentView(R.layout.activity_fragment_container_with_progress);

            progressContainer = findViewById(R.id.progress_container);

            int fragmentIndex = getIntent().getIntExtra("DISPLAY_FRAGMENT", 0);

            // Adds the first fragment only when the container is empty, so a restored fragment is
            // not duplicated.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                Fragment fragment = createFragment(fragmentIndex);

                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }

            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // A count of 0 means the user came back from a detail screen to the root
                    // fragment.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        pushNodeToFragment();
                        setHomeUpEnabled(false);
                        // save changes
                        saveNode();
                        // Queues saveAction to run once this save reports success.
                        pendingAction = saveAction;
                    }
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // bindNode stores the title and flags even if the fragment's view is not built yet.
        pushNodeToFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling also clears the request, which hides progress and lets finish() work again.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            setPendingRequest(null);
        }
    }

    /**
     * 0 gives the trigger list, 1 the schedule, 2 ambient light and 3 temperature; any other index
     * gives null.
     */
    protected Fragment createFragment(int index) {
        AlarmAwareFragment result = null;
        switch (index) {
            case 0:
                result = new AutomationTriggersFragment();
                break;
            case 1:
                result = new SecurityScheduleFragment();
                break;
            case 2:
                result = new AmbientLightFragment();
                break;
            case 3:
                result = new TemperatureFragment();
                break;
        }

        return result;
    }

    protected void pushNodeToFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof AutomationTriggersFragment) {
            AutomationTriggersFragment frag = (AutomationTriggersFragment) fragment;
            frag.bindNode(node);
        }
    }

    @Override
    public Device getNode() {
        return node;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_automation, menu);
        // Every item is enabled only when no save is pending; setPendingRequest calls
        // invalidateOptionsMenu so this runs again.
        boolean enable = pendingRequest == null;
        for (int i = 0, count = menu.size(); i < count; i++) {
            MenuItem item = menu.getItem(i);
            boolean enabled = enable;

            item.setEnabled(enabled);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // While a save is pending, items fall through to the superclass and home and close are not
        // handled here.
        if (pendingRequest != null) {
            result = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    result = true;
                    break;

                case R.id.menu_close:
                    // If saveNode starts a request, the finish() call below is suppressed, and the
                    // activity closes later through finishAction once the save succeeds.
                    saveNode();
                    pendingAction = finishAction;
                    this.finish();
                    result = super.onOptionsItemSelected(item);
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public void onSuccess(DeviceResponse response) {
        // The pending request is not cleared on an error response, so the retry dialog can run the
        // same request again.
        if (response.isOk()) {
            if (pendingAction != null) {
                handler.post(pendingAction);
                pendingAction = null;
            }
        } else {
            LOG.error("Error response for save node request: {}", response.getResultMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSaveError();
                }
            });
        }
    }

    public void saveNode() {
        // Allows only one save at a time; a call during a pending save is ignored.
        if (pendingRequest == null) {
            setPendingRequest(nodeStore.syncNodeState(getNode(), this));
        }
    }

    /**
     * The only place that toggles the progress view and refreshes the menu's enabled state.
     */
    private void setPendingRequest(DeviceApiRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
        boolean progress = (this.pendingRequest != null);
        progressContainer.setVisibility(progress ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    @Override
    public void onError(Exception e) {
        LOG.error("Exception sending save node request: {}", e.getMessage());
        // Posts the dialog through the handler instead of showing it inside the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showSaveError();
            }
        });
    }

    @Override
    public void onTriggerSelected(int index) {
        // Replaces the root with the chosen detail fragment and adds it to the back stack, so Back
        // returns to the root and triggers the save in the back-stack listener.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, createFragment(index));
        ft.addToBackStack("one");
        ft.commit();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setHomeUpEnabled(true);
            }
        });
    }

    private void setHomeUpEnabled(boolean enabled) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    private void showSaveError() {
        // Shows the dialog only while resumed, and only if one is not already showing.
        if (getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.CLASS_NAME) == null &&
                resumed) {
            MessageDialogFragment.newInstanceWithIds(
                            0,
                            R.string.rules_save_error_title,
                            R.string.rules_save_error_message,
                            R.string.app_try_again_action,
                            R.string.app_close_action)
                    .show(getSupportFragmentManager(), MessageDialogFragment.CLASS_NAME);
        }
    }

    @Override
    public void finish() {
        // Closing is blocked while a save is in flight; finishAction and discardAndFinish clear
        // the request first.
        if (pendingRequest == null) {
            super.finish();
        }
    }

    @Override
    public void onButtonClicked(int id, int which) {
        // The schedule conflict notice only informs; the save error dialog retries or discards.
        if (id == R.string.rules_schedule_conflict) {
            return;
        }
        // Positive retries the save; negative or 0 discards and closes.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                retrySave();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            case 0:
                discardAndFinish();
                break;
        }
    }

    private void discardAndFinish() {
        // Clears the request before finish() so the close is not blocked, and resets the node
        // manager.
        pendingRequest = null;
        nodeStore.reset();
        finish();
    }

    private void retrySave() {
        // Runs the same request object again with this activity as callbacks; nothing happens if
        // no request is pending.
        if (pendingRequest != null) {
            pendingRequest.resetAborted();
            pendingRequest.setCallbacks(this).execute();
        }
    }

}
