/*
 * Edits a Z-Wave node chosen by an id from the launching intent, hosting NodePropertiesFragment in
 * a single container. The node is looked up in the node manager data set; if none is found, the
 * screen finishes with result code 99 and the message's resource id. Pressing back with unsaved
 * changes asks the fragment to save, which reaches onNodeSaved. The update is then sent through
 * the node manager: success finishes with RESULT_OK, and an error finishes with 99 and an error
 * message.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.settings.fragments.NodePropertiesFragment;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity used to edit a Z-Wave node.
 */
public class ZWaveNewNodeActivity extends PiperBaseActivity implements NodePropertiesFragment.NodePropertiesFragmentListener,
        MessageDialogFragment.MessageDialogFragmentClickListener
{
    final static Logger LOG = LoggerFactory.getLogger(ZWaveNewNodeActivity.class);
    final static String CLASS_NAME = ZWaveNewNodeActivity.class.getCanonicalName();
    /**
     * The intent extra key is prefixed with the canonical class name, so callers must use this
     * constant.
     */
    final static String EXTRA_NODE_ID_KEY = CLASS_NAME + ".EXTRA_ZWAVE_NODE_ID";

    private ZWaveNodeManager nodeStore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        nodeStore = (ZWaveNodeManager) getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);
        // A missing extra yields id 0, which is still looked up. A null result ends the screen
        // below.
        final int nodeId = getIntent().getIntExtra(ZWaveNewNodeActivity.EXTRA_NODE_ID_KEY, 0);
        final Device node = nodeStore.getNodeById(nodeId);

        if (node == null)
        {
            // A title of 0 selects the finish-with-result path rather than the dialog.
            showMessageOrFinish(0, R.string.zwave_error_accessory_not_found_message);
            return;
        }

        // a node in state type 18 triggers a refresh of the nodes
        if (node.getStateType() == 18)
        {
            nodeStore.refresh();
        }

        setContentView(R.layout.activity_single_fragment_container);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and replacing it would discard its state.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.container, NodePropertiesFragment.newInstance(node, true)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                onBackPressed();
                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    public void showMessageOrFinish(int titleRes, int messageRes)
    {
        if (titleRes != 0)
        {
            // A non-zero title shows a cancelable alert. Cancelling it finishes with code 99 and
            // no extras.
            showErrorDialog(titleRes, messageRes);
        }
        else
        {
            // Returns code 99 with the message resource id under "TOAST_MESSAGE" for the caller to
            // show.
            final Intent intent = new Intent();
            intent.putExtra("TOAST_MESSAGE", messageRes);
            setResult(99, intent);
            finish();
        }
    }

    private void showErrorDialog(int titleRes, int messageRes)
    {
        // When the activity is not resumed, no dialog is shown and the screen stays open.
        if (resumed)
        {
            new AlertDialog.Builder(this)
                    .setTitle(titleRes)
                    .setMessage(messageRes)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            setResult(99);
                            finish();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    private void hideKeyboard()
    {
        final View view = findViewById(R.id.container);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void finishWithSuccess(int messageRes)
    {
        // The keyboard is hidden before finishing so it does not linger over the previous screen.
        hideKeyboard();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onNodeSaved(Device device)
    {
        nodeStore.updateNode(device, new DeviceApiRequest.Callbacks()
        {
            @Override
            public void onSuccess(DeviceResponse result)
            {
                // The result is moved to the UI thread with runOnUiThread before finishing or
                // showing a message.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finishWithSuccess(R.string.app_saving_);
                    }
                });
            }

            @Override
            public void onError(Exception error)
            {
                LOG.error("save node finished with error", error);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMessageOrFinish(0, R.string.app_an_error_occurred_message);
                    }
                });
            }
        });
        // reset is called as soon as the update has been issued, not when its callback arrives.
        nodeStore.reset();
    }

    @Override
    public void onForceRemove(Device device)
    {
        // not used
    }

    @Override
    public void onButtonClicked(int titleRes, int button)
    {
        // noop
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        // With unsaved changes, back triggers the fragment's save and stays put. The screen then
        // closes only through the save callbacks. Without changes, back behaves normally.
        if (fragment instanceof NodePropertiesFragment)
        {
            if (((NodePropertiesFragment) fragment).hasChanges())
            {
                ((NodePropertiesFragment) fragment).save();
                return;
            }
        }

        super.onBackPressed();
    }
}
