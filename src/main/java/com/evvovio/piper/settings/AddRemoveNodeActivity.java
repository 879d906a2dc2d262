/*
 * Hosts AddRemoveNodeFragment for adding or removing a node and turns its callbacks into results
 * for the calling activity. An added node is stored in the node manager and passed on to
 * ZWaveNewNodeActivity. A removal resets the manager and returns RESULT_OK, and a cancel returns
 * RESULT_CANCELED. Errors either return code 99 straight away or show a dialog whose cancel
 * returns 99.
 */
package com.evvovio.piper.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.settings.fragments.AddRemoveNodeFragment;
import com.evvovio.piper.ui.PiperBaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddRemoveNodeActivity extends PiperBaseActivity implements AddRemoveNodeFragment.AddRemoveNodeFragmentListener {

    static final Logger LOG = LoggerFactory.getLogger(AddRemoveNodeActivity.class);

    private ZWaveNodeManager nodeRepository;

    // ------ [ OVERRIDES ] ------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nodeRepository = (ZWaveNodeManager)getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);

        setContentView(R.layout.activity_single_fragment_container);
        enableHomeUp();

        String buttonAction = getIntent().getStringExtra("BUTTON_ACTION");
        // A missing NODE_ID extra becomes -1. Both extras are passed unchanged to the fragment.
        int nodeId = getIntent().getIntExtra("NODE_ID", -1);

        // Skipped on recreation, where the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {

            Fragment fragment = AddRemoveNodeFragment.newInstance(buttonAction, nodeId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, AddRemoveNodeFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;

                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    // ------ [ PUBLIC ] ------------------------------------------------------------------

    @Override
    public void onNodeAdded(Device node) {

        nodeRepository.addNode(node);

        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new activity.
        // Whatever result it sets reaches this activity's caller, since this activity finishes
        // right after.
        Intent newNodeIntent = new Intent(this, ZWaveNewNodeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                .putExtra(ZWaveNewNodeActivity.EXTRA_NODE_ID_KEY, node.getZwaveNodeId());

        startActivity(newNodeIntent);
        finish();
    }

    @Override
    public void onNodeRemoved() {

        nodeRepository.reset();

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void showError(int resultCode, int messageId) {

        switch (resultCode) {

            case 0:
                // no dialog: hand the message back to the caller
                Intent intent = new Intent();
                intent.putExtra("TOAST_MESSAGE", messageId);

                // Code 99 together with the TOAST_MESSAGE extra lets the caller display the
                // message resource itself.
                setResult(99, intent);
                finish();
                break;
            default:
                // Any non-zero resultCode is used as the dialog's title string resource.
                showErrorDialog(resultCode, messageId);
                break;
        }
    }

    @Override
    public void onCancel() {

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onTimeout() {
        this.showErrorDialog(R.string.zwave_timeout_title, R.string.zwave_did_not_receive_signal_try_again_message);
    }

    private void showErrorDialog(int title, int message) {

        // When the activity is not resumed, no dialog appears and the activity stays open without
        // setting a result.
        if (resumed) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Cancelling the dialog, by back press or by touching outside it, ends
                            // the activity with code 99 and no extras.
                            setResult(99);
                            finish();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }
}
