/*
 * Starts a firmware update on the device, follows its progress, and moves the setup flow on when
 * the update finishes. onResume sends the start request once. It records the sent flag and the
 * result code through the setup listener, so a recreated fragment resumes polling or shows the
 * error panel instead of posting again. A StatusReceiver reports step changes to onStatusChanged.
 * Those changes drive the three step rows, the retry and back-off logic in reportFailure, and
 * onUpdateComplete. A two-phase ObjectAnimator fills the progress bar on a fixed schedule, apart
 * from the real status. onPause cancels handler work, the animation and any unanswered request.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApi;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.api.LocalDeviceApiRequest;
import com.evvovio.piper.logging.PerformanceTimer;
import com.evvovio.piper.wifisetup.StatusReceiver;
import com.evvovio.piper.wifisetup.WifiSetupActivity;
import com.elnotra.piper.base.ThemeColors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiFirmwareUpdateFragment extends WifiSetupBaseFragment implements View.OnClickListener, StatusReceiver.StatusEventListener {
    @SuppressWarnings("unused") public static final String canonicalName = WifiFirmwareUpdateFragment.class.getCanonicalName();
    private static final Logger log = LoggerFactory.getLogger(WifiSetupActivity.class);

    /**
     * Argument keys under which the sent flag and the result code are stored. onCreateView reads
     * argPostResult and onResume reads argPostWasSent.
     */
    public static final String argPostWasSent = canonicalName + ".ARG_POST_WAS_SENT";
    public static final String argPostResult = canonicalName + ".ARG_POST_RESULT";

    private static final String[] statusMessages = new String[] {
            "Checking for updates...",
            "Installing updates...",
            "Cleaning up..."
    };

    /**
     * Result codes used here: 0 means no answer yet, 1 means the start request was accepted, -1 a
     * non-ok response, -2 a request error, and -5 a request cancelled by onPause. Any negative
     * value switches to the error panel.
     */
    private int postResult;
    private StatusReceiver statusReceiver;
    private Handler handler;

    private View statusContainer;
    private View errorContainer;

    private ProgressBar progressBar;
    /**
     * Play position of progressAnimator, kept across onPause so onResume can continue the bar from
     * the same point.
     */
    private long savedPlayTime;
    private ObjectAnimator progressAnimator;

    private TextView stepOneText;
    private ViewSwitcher[] stepSwitchers;
    private ThemeColors imageTinter;

    private LocalDeviceApiRequest deviceRequest;
    /**
     * A single counter shared by start-request retries (-1 and -2) and status-poll failures (-4).
     * A success at step 1 or a press of retry resets it.
     */
    private int errorCount = 0;

    private PerformanceTimer updateTimer = new PerformanceTimer(log, 60 * 60 * 1000);

    private DeviceApiRequest.Callbacks deviceCallbacks = new DeviceApiRequest.Callbacks() {
        @Override
        public void onSuccess(DeviceResponse response) {
            // On an ok response the result and step views are updated on the handler's thread, and
            // status polling begins at once. A non-ok response goes into the retry path as -1.
            if (response.isOk()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recordResult(1);
                        updateStepViews();
                        updateTimer.start("FWUpdateTime");
                    }
                });

                statusReceiver.start();
            } else {
                reportFailure(-1);
            }
        }

        @Override
        public void onError(Exception error) {
            log.error("request errored", error);
            reportFailure(-2);
        }
    };

    private DeviceApi deviceApi;

    private AlertDialog failureDialog = null;

    private boolean finished = false;
    private String previousVersion;
    private String currentVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        imageTinter = new ThemeColors(getContext());
        deviceApi = getServices().getCloudApi();

        statusReceiver = new StatusReceiver(
            getActivity(),
            this,
            deviceApi.getFirmwareUpdate(),
            handler,
            20 * 1000L,
            statusMessages,
            ".*No updates found\\.");

        // Step 0 is marked in progress before the first updateStepViews, so its spinner is visible
        // right away.
        statusReceiver.setStepStatus(0, StatusReceiver.StepStatus.InProgress);
        // Restores the result recorded before a recreation. Defaults to 0 when none was stored.
        postResult = getArguments().getInt(argPostResult, 0);

        // setup views
        View bodyView = inflater.inflate(R.layout.fragment_wifi_firmware_update, container, false);

        progressBar = (ProgressBar) bodyView.findViewById(R.id.firmwareProgressBar);

        // First phase: the bar runs linearly to 10 over 10 seconds. The listener in
        // startProgressAnimation then chains the long second phase.
        startProgressAnimation(10 * 1000);

        savedPlayTime = 0;

        statusContainer = bodyView.findViewById(R.id.status_container);
        stepOneText = (TextView)bodyView.findViewById(R.id.fw_update_step1);
        errorContainer = bodyView.findViewById(R.id.error_container);
        stepSwitchers = new ViewSwitcher[] {
            (ViewSwitcher) bodyView.findViewById(R.id.fw_update_step0_switcher),
            (ViewSwitcher) bodyView.findViewById(R.id.fw_update_step1_switcher),
            (ViewSwitcher) bodyView.findViewById(R.id.fw_update_step2_switcher)
        };

        for (ViewSwitcher switcher : stepSwitchers) {
            // Child 1 of each switcher is the image that showNext reveals in place of the spinner.
            // It is tinted once here.
            ImageView image = (ImageView)switcher.getChildAt(1);
            imageTinter.tintControl(image);
        }

        return bodyView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An update that completed before a pause still moves on to the next step.
        if (finished) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getWifiSetupListener().goToNextStep(false);
                }
            });
            return;
        }
        // Three cases. If no request was sent yet, send it. If a sent request was accepted (result
        // > 0), resume polling. Otherwise, such as after a -5 cancel, show the panel matching the
        // stored result.
        if (!getArguments().getBoolean(argPostWasSent, false))
            requestUpdate();
        else if (postResult > 0)
            statusReceiver.start();
        else
            updateErrorVisibility();

        if (progressAnimator != null) {
            progressAnimator.start();
            // The play time is set after start(), so the animation continues from the saved point
            // rather than from zero.
            progressAnimator.setCurrentPlayTime(savedPlayTime);
        }

        updateStepViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // free resources
        handler.removeCallbacksAndMessages(null);
        statusReceiver.stop();

        // A request still unanswered at pause is cancelled and marked -5. On return the error
        // panel and its retry button appear.
        if (postResult == 0 && deviceRequest != null) {
            deviceRequest.cancel();
            recordResult(-5);
        }

        if (failureDialog != null) {
            failureDialog.dismiss();
            failureDialog = null;
        }

        if (progressAnimator != null) {
            // Saved before cancel(). Cancelling also fires onAnimationCancel, which keeps the
            // second phase from starting.
            savedPlayTime = progressAnimator.getCurrentPlayTime();
            progressAnimator.cancel();
        }
    }

    private void requestUpdate() {
        deviceRequest = deviceApi.startFirmwareUpdate(deviceCallbacks);
        deviceRequest.execute();
        // The flag is stored right after the request is sent. A recreated fragment then resumes
        // polling instead of starting another update.
        getWifiSetupListener().setBooleanArgument(argPostWasSent, true);
    }

    private void updateStepViews() {
        // Indexes stepSwitchers directly, so the receiver's step count must not exceed its three
        // entries. Steps with no status yet are skipped.
        for (int i = 0; i < statusReceiver.getStepCount(); ++i) {
            ViewSwitcher switcher = stepSwitchers[i];
            StatusReceiver.StepStatus status = statusReceiver.getStepStatus(i);

            if (status == null)
                continue;

            // update the status of the views
            if (status == StatusReceiver.StepStatus.Pending)
                switcher.setVisibility(View.INVISIBLE);
            else
                switcher.setVisibility(View.VISIBLE);

            // Relies on the declaration order of StepStatus: any status declared after InProgress
            // counts as done and flips the spinner to the image. The instanceof check keeps a
            // second call from flipping it back.
            if (status.compareTo(StatusReceiver.StepStatus.InProgress) > 0) {
                if (switcher.getCurrentView() instanceof ProgressBar)
                    switcher.showNext(); // show check mark, hide progress spinner
            }

            if (status == StatusReceiver.StepStatus.Failed) {
                log.error("step {} failed!", i);

                ImageView currentImage = (ImageView)switcher.getCurrentView();
                currentImage.setImageResource(R.drawable.events_cancel_download_icon);
                imageTinter.tintNotable(currentImage);
            }

            // When the device reports it is up to date, step 0 shows its image and the up-to-date
            // label, and the row of the last step is hidden.
            if (statusReceiver.isUpToDate()) {
                ViewSwitcher switcher0 = stepSwitchers[0];

                if (switcher0.getCurrentView() instanceof ProgressBar)
                    switcher0.showNext();

                switcher0.setVisibility(View.VISIBLE);
                stepOneText.setText(R.string.setup_piper_is_up_to_date_label);
                ((ViewGroup)stepSwitchers[2].getParent()).setVisibility(View.INVISIBLE); // hide last step
            }
        }

    }

    /**
     * Stores the code locally and with the setup listener, which may be null once the fragment is
     * detached. It then refreshes which panel is shown.
     */
    private synchronized void recordResult(int code) {
        postResult = code;

        if (getWifiSetupListener() != null)
            getWifiSetupListener().setIntArgument(argPostResult, code);

        updateErrorVisibility();
    }

    private void updateErrorVisibility() {
        if (postResult < 0) {
            errorContainer.setVisibility(View.VISIBLE);
            statusContainer.setVisibility(View.GONE);
            errorContainer.findViewById(R.id.btn_retry).setOnClickListener(this);
        } else {
            errorContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the handler's thread. For -1 or -2 the count rises and another start request follows
     * after 5000 ms times the count. Worked: the 1st failure waits 5 s, the 2nd waits 10 s, and
     * the 3rd records the code, which shows the error panel.
     */
    private void reportFailure(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case -2:
                    case -1:
                        ++errorCount;
                        log.error("reportFailure code={}, errcount={}", code, errorCount);

                        if (errorCount >= 3) {
                            recordResult(code);
                        } else {
                            long delay = 5000 * errorCount; // 5 s, 10 s, total elapsed time at this point = 15 s
                            log.debug("backing off {} s", (delay / 1000));

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestUpdate();
                                }
                            }, delay);
                        }
                        break;
                    // The count has already been raised in onStatusChanged. The dialog appears
                    // once 10 or more failures have built up with no step-1 success in between.
                    case -4:
                        if (errorCount >= 10) {
                            showStatusFailureDialog();
                        }
                }
            }
        });
    }

    private void showStatusFailureDialog() {
        // Polling stays stopped while the dialog is up. OK restarts it with a reset count, and
        // Cancel ends the setup. The dialog is built every time but shown only if the activity is
        // resumed, and onPause dismisses it.
        statusReceiver.stop();

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        statusReceiver.start();
                        errorCount = 0;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        getWifiSetupListener().cancelSetup();
                        break;
                }
            }
        };

        log.error("displaying status failure dialog");
        failureDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.setup_error_contacting_piper_try_again_or_exit_message)
                .setCancelable(false)
                .setNegativeButton(R.string.app_cancel_action, onClickListener)
                .setPositiveButton(R.string.app_ok_action, onClickListener)
                .create();

        // don't show dialog if we're not in view
        if (getPiperActivity() != null && getPiperActivity().isActivityResumed())
            failureDialog.show();
    }

    /**
     * The finished flag makes repeated completion reports a no-op. It also lets onResume advance
     * if the delayed next-step post below was removed by a pause.
     */
    private void onUpdateComplete() {
        if (finished) {
            return;
        }

        finished = true;

        updateStepViews();

        getWifiSetupListener().setStringArgument(WifiFinishFragment.ARG_DEVICE_ID_HASH, statusReceiver.getDeviceIdHash());

        currentVersion = statusReceiver.getSoftwareVersion();

        // Compares the version seen at the first status report with the one seen now. If they are
        // equal, the timing is dropped rather than recorded.
        if (currentVersion != null && currentVersion.equals(previousVersion)) {
            log.info("no change in software_version ({})", previousVersion);
            updateTimer.cancel("FWUpdateTime");
        } else {
            // Worked example: a previous "2.0.1" and a current "2.1.0" rename the timer to
            // "FWUpdateTime.from2_0_1.to2_1_0". A missing previous version becomes "1_0_1", and a
            // missing current version becomes "?".
            previousVersion = previousVersion == null ? "1_0_1" : previousVersion.replace('.', '_');
            currentVersion = currentVersion == null ? "?" : currentVersion.replace('.', '_');
            updateTimer.rename("FWUpdateTime", "FWUpdateTime.from%s.to%s", new Object[]{previousVersion, currentVersion});
            updateTimer.finish("FWUpdateTime");
        }

        if (progressAnimator != null)
            progressAnimator.cancel();

        // The running animation is replaced by a one-second fill to 100. The next step is posted
        // after the same second, so the full bar is seen first.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWifiSetupListener().goToNextStep(false);
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                log.info("user pressed retry");

                // Clears the failure count and the negative result before sending a new start
                // request.
                errorCount = 0;
                recordResult(0);
                requestUpdate();
                break;
        }
    }

    /**
     * Callback from StatusReceiver notifying that the status has been updated
     * @param currentStep New current step (-1 on error)
     */
    @Override
    public void onStatusChanged(int currentStep) {
        // The first status report fixes the version that onUpdateComplete compares against.
        if (previousVersion == null)
            previousVersion = statusReceiver.getSoftwareVersion();

        // -1 means a failed status check. Step 1 resets the failure count. Step 2 completes the
        // update. Other steps, such as 0, are ignored.
        switch (currentStep) {
            case -1:
                ++errorCount;
                reportFailure(-4);
                break;
            case 1:
                errorCount = 0;
                updateStepViews();
                break;
            case 2:
                onUpdateComplete();
                break;
        }
    }

    /**
     * Builds the first phase and starts it. Its listener chains a second phase from 10 to 95, so
     * the bar keeps moving while the update runs.
     */
    private void startProgressAnimation(int duration) {
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 10);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new Animator.AnimatorListener() {
            // Android calls onAnimationEnd after onAnimationCancel as well. This flag keeps a
            // cancelled first phase from starting the second, and onAnimationStart clears it again
            // when onResume restarts.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 95);

                    // The second phase takes 580 s (9 min 40 s). Hardware whose version is unknown
                    // or contains "v1" gets 18 minutes instead.
                    int endDuration = 580 * 1000;

                    // unknown or "v1" hardware gets the longer duration
                    if (statusReceiver.getHardwareVersion() == null || statusReceiver.getHardwareVersion().contains("v1"))
                        endDuration = 18 * 60 * 1000;

                    progressAnimator.setDuration(endDuration);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        progressAnimator.start();
    }
}
