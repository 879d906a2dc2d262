/*
 * Starts a Z-Wave mesh relearn on the device and keeps the screen in step with the relearn status
 * by polling. While fragments are resumed, pollRunnable queries the status immediately and then
 * every 5 seconds on a Handler. A "waiting" status shows the progress dialog and disables the
 * button; any other result re-enables it. A 404 or 500 stops polling and shows a not-supported
 * dialog whose button closes the screen. Pressing the button sends the start request, and a 200
 * finishes the activity. onPause stops polling and cancels both requests, and onResumeFragments
 * starts polling again.
 */
package com.evvovio.piper.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.Toaster;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZWaveMeshRelearnActivity extends PiperBaseActivity
        implements View.OnClickListener, MessageDialogFragment.MessageDialogFragmentClickListener
{
    final static Logger LOG = LoggerFactory.getLogger(ZWaveMeshRelearnActivity.class);

    private DeviceRequestFactory deviceApi;
    /**
     * Holds the start request so onPause can cancel it.
     */
    private DeviceApiRequest relearnRequest;
    /**
     * Holds only the most recent poll request, replaced on every cycle, so onPause cancels just
     * that one.
     */
    private DeviceApiRequest pollRequest;
    private ProgressDialog progressDialog;
    /**
     * Enabled and disabled both by poll results and by the outcome of the start request.
     */
    private View relearnButton;

    /**
     * new Handler() binds to the looper of the thread constructing the activity, which is the main
     * thread, so the poll loop runs there.
     */
    private Handler handler = new Handler();
    Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The next poll is scheduled 5000 ms after this one is sent, whether or not this one
            // has answered, so polls can overlap.
            poll();
            handler.postDelayed(pollRunnable, 5000);
        }

        private void poll()
        {
            pollRequest = deviceApi.getZwaveRelearnStatus(new DeviceApiRequest.Callbacks()
            {
                @Override
                public void onSuccess(final DeviceResponse result)
                {
                    final int statusCode = result.getStatusCode();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            switch (statusCode)
                            {
                                case HttpURLConnection.HTTP_OK:
                                    // A null or empty status, "idle" and any unknown value all
                                    // re-enable the button and dismiss the dialog. Only "waiting"
                                    // keeps it locked.
                                    final String status = result.getString("status");
                                    if (status != null && status.length() > 0)
                                    {
                                        if (status.equals("waiting"))
                                        {
                                            // showProgress does nothing if a dialog already
                                            // exists, so repeated "waiting" polls do not stack
                                            // dialogs.
                                            showProgress();
                                            relearnButton.setEnabled(false);
                                        }
                                        else if (status.equals("idle"))
                                        {
                                            enableRelearnButton();
                                        }
                                        else
                                        {
                                            enableRelearnButton();
                                        }
                                    }
                                    else
                                    {
                                        enableRelearnButton();
                                    }
                                    break;

                                case HttpURLConnection.HTTP_NOT_FOUND: // not supported
                                    relearnButton.setEnabled(false);
                                    showNotSupportedDialog();
                                    // The callback runs after run() has already posted the next
                                    // poll. Passing null clears every pending post, which removes
                                    // that next poll and ends the loop until the next resume.
                                    handler.removeCallbacksAndMessages(null);
                                    break;

                                // A 500 is handled exactly like a 404: the feature is treated as
                                // unsupported and polling stops.
                                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                    relearnButton.setEnabled(false);
                                    showNotSupportedDialog();
                                    handler.removeCallbacksAndMessages(null);
                                    break;

                                // On timeout or any other status polling continues, and only the
                                // button state changes.
                                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                                    enableRelearnButton();
                                    break;

                                default:
                                    enableRelearnButton();
                                    break;
                            }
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
                            // On a transport error the button is re-enabled and polling keeps its
                            // schedule.
                            enableRelearnButton();
                        }
                    });
                }
            });

            pollRequest.execute();
        }
    };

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
        setContentView(R.layout.activity_zwave_mesh_relearn);

        relearnButton = findViewById(R.id.relearn_button);
        relearnButton.setOnClickListener(this);
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        // Polling starts here, once fragments are resumed, because a poll result may show a dialog
        // fragment. It stops in onPause, so every resume restarts it with an immediate poll.
        runPoll();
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
            case R.id.relearn_button:
                startRelearn();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pending polls are removed first so no new request starts while the in-flight ones are
        // cancelled.
        handler.removeCallbacksAndMessages(null);

        if (relearnRequest != null)
        {
            relearnRequest.cancel();
            relearnRequest = null;
        }

        if (pollRequest != null)
        {
            pollRequest.cancel();
            pollRequest = null;
        }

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
        // Guards against a second dialog. The field is cleared only by dismissProgressDialog.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.zwave_relearn_in_progress_message));
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar);
            // Unlike the learn-mode dialog, this one can be dismissed with the back key.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    private void startRelearn()
    {
        // The dialog is shown and the button disabled before the request is sent, so the button
        // cannot start a second relearn while one is outstanding.
        showProgress();
        relearnButton.setEnabled(false);

        relearnRequest = deviceApi.startZwaveRelearn(new DeviceApiRequest.Callbacks()
        {
            @Override
            public void onSuccess(final DeviceResponse result)
            {
                final int statusCode = result.getStatusCode();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (statusCode)
                        {
                            case HttpURLConnection.HTTP_OK:
                                // Success closes the screen, and returning skips the button
                                // re-enable below.
                                ZWaveMeshRelearnActivity.this.finish();
                                return;

                            case HttpURLConnection.HTTP_NOT_FOUND:
                                // not supported
                                new Toaster(ZWaveMeshRelearnActivity.this).
                                        showToast(R.string.zwave_not_supported_message);
                                break;

                            // 409 means a relearn is already running on the device.
                            case HttpURLConnection.HTTP_CONFLICT:
                                // in progress
                                new Toaster(ZWaveMeshRelearnActivity.this).
                                        showToast(R.string.zwave_relearn_already_in_progress_message);
                                break;

                            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                                // request timed out
                                new Toaster(ZWaveMeshRelearnActivity.this).
                                        showToast(R.string.zwave_timeout_reached_message);
                                break;

                            default:
                                new Toaster(ZWaveMeshRelearnActivity.this).
                                        showToast(R.string.app_an_error_occurred_message);
                                break;
                        }

                        // Every non-200 outcome dismisses the dialog and lets the user try again.
                        enableRelearnButton();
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
                        new Toaster(ZWaveMeshRelearnActivity.this).
                                setYOffset(300).
                                showToast(R.string.app_an_error_occurred_message);
                        enableRelearnButton();
                    }
                });
            }
        });

        relearnRequest.execute();
    }

    private void runPoll()
    {
        // Calls run directly, so the first poll is sent on the resume path and run() itself
        // schedules the rest.
        pollRunnable.run();
    }

    private void enableRelearnButton()
    {
        dismissProgressDialog();
        relearnButton.setEnabled(true);
    }

    private void showNotSupportedDialog()
    {
        // find the tag
        final FragmentManager fsm = getSupportFragmentManager();
        // Shows the dialog only when none with this tag is already present, so the repeated 404 or
        // 500 results that overlapping polls can produce show one dialog. The activity must also
        // not be finishing, and the inherited resumed flag must be set.
        if (fsm.findFragmentByTag(MessageDialogFragment.CLASS_NAME) == null &&
                !isFinishing() && resumed)
        {
            // The title resource passed here is the value that onButtonClicked matches to identify
            // this dialog.
            MessageDialogFragment.newInstance(
                    R.string.zwave_not_supported_message, null,
                    getString(R.string.zwave_not_supported_message),
                    R.string.app_ok_action, 0
            ).
                    show(fsm, MessageDialogFragment.CLASS_NAME);
        }
    }

    @Override
    public void onButtonClicked(int titleRes, int button)
    {
        switch (titleRes)
        {
            // Any button on the not-supported dialog closes the screen.
            case R.string.zwave_not_supported_message:
                finish();
                break;

            default:
                break;
        }
    }
}
