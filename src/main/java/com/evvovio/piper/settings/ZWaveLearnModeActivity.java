/*
 * Puts the device into Z-Wave learn mode when the start button is pressed, and reports the
 * outcome. startLearnMode shows a non-cancelable progress dialog and sends the request built by
 * the data hub factory. The callbacks move to the UI thread and map the HTTP status to a toast.
 * Status 200 finishes with RESULT_OK; every other outcome dismisses the dialog and keeps the
 * screen open for another try. onPause cancels the outstanding request and dismisses the dialog.
 */
package com.evvovio.piper.settings;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.util.Toaster;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZWaveLearnModeActivity extends PiperBaseActivity implements View.OnClickListener
{
    final static Logger LOG = LoggerFactory.getLogger(ZWaveLearnModeActivity.class);

    /**
     * Taken from the controller in onCreate and used to build the learn request.
     */
    private DeviceRequestFactory deviceApi;
    private ProgressDialog progressDialog;
    /**
     * Kept so onPause can cancel the pending request. It is cleared only there, not when the
     * request completes.
     */
    private DeviceApiRequest request;

    /**
     * A pixel offset from a dimension resource, applied only to the success toast.
     */
    private int toastOffset;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getDeviceState();

        deviceApi = getPiperController().getDataHub();

        // Setup ui
        setContentView(R.layout.activity_zwave_learn_mode);

        findViewById(R.id.start_button).setOnClickListener(this);

        Resources res = getResources();
        toastOffset = res.getDimensionPixelOffset(R.dimen.manage_zwave_toast_offset);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean isHandled;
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

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.start_button:
                startLearnMode();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancels the request and clears the field so the next pause does not cancel it again.
        if (request != null)
        {
            request.cancel();
            request = null;
        }

        // The dialog cannot be cancelled by the user, so this method and the request callbacks are
        // the only ways it closes.
        dismissProgressDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress()
    {
        // A new dialog is created on every call, and setCancelable(false) stops the back key from
        // dismissing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.zwave_waiting_for_command_message));
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void startLearnMode()
    {
        showProgress();

        request = deviceApi.startZwaveLearn(new DeviceApiRequest.Callbacks()
        {
            @Override
            public void onSuccess(final DeviceResponse result)
            {
                final int statusCode = result.getStatusCode();
                // runOnUiThread runs the block at once when already on the main thread and queues
                // it otherwise, so toasts and finish always run on the main thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // 200 means the command was received, 404 that learn mode is not
                        // supported, 504 that the wait timed out, and anything else is reported as
                        // a generic error.
                        switch (statusCode)
                        {
                            case HttpURLConnection.HTTP_OK:
                                new Toaster(ZWaveLearnModeActivity.this).
                                        setYOffset(toastOffset).
                                        showToast(R.string.zwave_command_received_message);

                                setResult(RESULT_OK);
                                finish();
                                // Returning skips the dismiss below, because finishing the
                                // activity triggers onPause, which dismisses the dialog.
                                return;

                            case HttpURLConnection.HTTP_NOT_FOUND:
                                // not supported
                                new Toaster(ZWaveLearnModeActivity.this).
                                        showToast(R.string.zwave_not_supported_message);
                                break;

                            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                                // request timed out
                                new Toaster(ZWaveLearnModeActivity.this).
                                        showToast(R.string.zwave_timeout_reached_message);
                                break;

                            default:
                                new Toaster(ZWaveLearnModeActivity.this).
                                        showToast(R.string.app_an_error_occurred_message);
                                break;
                        }

                        dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onError(Exception error)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Uses a fixed y offset of 300 instead of the dimension-based toastOffset.
                        new Toaster(ZWaveLearnModeActivity.this).
                                setYOffset(300).
                                showToast(R.string.app_an_error_occurred_message);

                        dismissProgressDialog();
                    }
                });
            }
        });

        // request is assigned before execute so onPause can cancel it while it is running.
        request.execute();
    }
}
