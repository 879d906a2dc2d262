/*
 * Fetches one Z-Wave node by the id passed in its start intent and shows the returned JSON as
 * text. A request is made on every resume and cancelled on pause, so at most one is outstanding
 * and none outlives the visible screen. The callbacks clear the request and move their view
 * updates to the UI thread. They show the indented JSON, a not-found message or a retry message.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.ui.PiperBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advanced view of a legacy or unknown Z-Wave node: everything the Piper reports for it
 * (GET /nodes/get/{id}).
 */
public class ZWaveUnknownNodeActivity extends PiperBaseActivity implements DeviceApiRequest.Callbacks
{
    final static Logger LOG = LoggerFactory.getLogger(ZWaveUnknownNodeActivity.class);
    /**
     * Prefixed with the class name so the key cannot clash with other extras in the intent.
     */
    final static String EXTRA_NODE_ID_KEY = ZWaveUnknownNodeActivity.class.getCanonicalName() + ".EXTRA_ZWAVE_NODE_ID";

    private TextView detailsView;
    private DeviceApiRequest request;

    public static void start(Context context, int zwaveNodeId)
    {
        Intent intent = new Intent(context, ZWaveUnknownNodeActivity.class);
        intent.putExtra(EXTRA_NODE_ID_KEY, zwaveNodeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getDeviceState();

        setContentView(R.layout.activity_zwave_unknown_node);
        setTitle(R.string.zwave_unknown_node_title);
        enableHomeUp();

        detailsView = (TextView) findViewById(R.id.node_details);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A missing extra falls back to node id 0. Fetching here rather than in onCreate refreshes
        // the details each time the screen returns to the front.
        request = getPiperController().getDataHub().getNode(getIntent().getIntExtra(EXTRA_NODE_ID_KEY, 0));
        request.setCallbacks(this);
        request.execute();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (request != null)
        {
            // The outstanding request is cancelled when the screen leaves the front; nulling it
            // makes a second pause do nothing.
            request.cancel();
            request = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Home button behaves exactly like Back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSuccess(final DeviceResponse response)
    {
        request = null;
        final JSONObject node = response.getData();
        // The callback may arrive off the UI thread, so the view is only touched through
        // runOnUiThread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // An error result and a response with no data both show the not-found message.
                if (!response.isOk() || node == null)
                {
                    detailsView.setText(R.string.zwave_unknown_node_not_found_message);
                    return;
                }
                try
                {
                    // Nested JSON is indented two spaces per level; if that fails, the compact
                    // form is shown instead.
                    detailsView.setText(node.toString(2));
                }
                catch (JSONException e)
                {
                    detailsView.setText(node.toString());
                }
            }
        });
    }

    @Override
    public void onError(Exception error)
    {
        request = null;
        LOG.error("node details request failed", error);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                detailsView.setText(R.string.zwave_communication_error_try_again_message);
            }
        });
    }
}
