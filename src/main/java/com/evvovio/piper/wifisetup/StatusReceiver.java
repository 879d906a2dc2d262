/*
 * All work runs on the given handler's thread. start posts a poll and arms the timeout, and
 * request callbacks are moved back onto the handler. handleStatus records the payload's fields and
 * moves the steps forward, then either finishes or schedules the next poll and timeout. The next
 * poll is scheduled only after an answer or an error arrives. stop removes both runnables and
 * cancels the request, and reset clears what was learnt before starting again.
 */
package com.evvovio.piper.wifisetup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.api.LocalDeviceApiRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows a process on the Piper in setup mode (joining the network, a firmware update) by polling
 * its status request on the given handler, and tells the listener on that handler: 1 for each status
 * while it runs, 2 once it is complete, -1 when no status came for the timeout. The status payload
 * holds "message" (the step under way, one of the step messages, or another message such as "No
 * updates found."), "state" (the Piper's own connection state, e.g. "associated"), "complete",
 * "last_error", "device_id_hash", "software_version", "hardware_version" and "slave_steps".
 */
public class StatusReceiver implements DeviceApiRequest.Callbacks {
    private static final Logger LOG = LoggerFactory.getLogger(StatusReceiver.class);

    private static final long POLL_INTERVAL_MS = 2000L;

    public interface StatusEventListener {
        void onStatusChanged(int event);
    }

    /**
     * Every status after InProgress ends a step.
     */
    public enum StepStatus {
        Pending, InProgress, Done, Failed
    }

    private final StatusEventListener listener;
    private final LocalDeviceApiRequest statusRequest;
    private final Handler handler;
    private final long timeoutMs;
    /**
     * Step messages, in step order; a status whose message equals one of them marks that step as
     * under way.
     */
    private final String[] stepMessages;
    /**
     * When this is null, isUpToDate never becomes true.
     */
    private final String upToDateRegex;

    private final StepStatus[] stepStatus;
    private final Set<String> reachedStates = new HashSet<>();
    private boolean running;
    private boolean upToDate;
    private String lastError;
    private String deviceIdHash;
    private String softwareVersion;
    private String hardwareVersion;
    private boolean slaveSteps;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (running) {
                statusRequest.setCallbacks(StatusReceiver.this);
                statusRequest.execute();
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (running) {
                LOG.warn("no status for {} ms", timeoutMs);
                // The timeout re-arms itself, so while no status comes the listener hears -1 once
                // every timeout period.
                handler.postDelayed(this, timeoutMs);
                listener.onStatusChanged(-1);
            }
        }
    };

    public StatusReceiver(Context context, StatusEventListener listener, LocalDeviceApiRequest statusRequest,
                          Handler handler, long timeoutMs, String[] stepMessages, String upToDateRegex) {
        this.listener = listener;
        this.statusRequest = statusRequest;
        this.handler = handler;
        this.timeoutMs = timeoutMs;
        this.stepMessages = stepMessages;
        this.upToDateRegex = upToDateRegex;
        stepStatus = new StepStatus[stepMessages.length];
        Arrays.fill(stepStatus, StepStatus.Pending);
    }

    /**
     * Starts polling, keeping what was learnt so far.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(poll);
            handler.postDelayed(timeout, timeoutMs);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(poll);
        handler.removeCallbacks(timeout);
        statusRequest.cancel();
    }

    /**
     * Forgets the earlier statuses and polls again from the start; called from another thread (a
     * request's callback), it does so on the handler's.
     */
    public void reset() {
        // Comparing loopers tells which thread this is. On the handler's thread the reset happens
        // at once; elsewhere it is reposted, and this call returns before anything is cleared.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            });
            return;
        }
        // start does nothing while running, so stopping first is what lets start post a fresh poll
        // and timeout without doubling them.
        stop();
        Arrays.fill(stepStatus, StepStatus.Pending);
        reachedStates.clear();
        upToDate = false;
        lastError = null;
        deviceIdHash = null;
        softwareVersion = null;
        hardwareVersion = null;
        slaveSteps = false;
        start();
    }

    public int getStepCount() {
        return stepStatus.length;
    }

    public StepStatus getStepStatus(int step) {
        return step >= 0 && step < stepStatus.length ? stepStatus[step] : null;
    }

    public void setStepStatus(int step, StepStatus status) {
        stepStatus[step] = status;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    /**
     * True once the Piper has reported the state since the last reset.
     */
    public boolean isReached(String state) {
        return reachedStates.contains(state);
    }

    public boolean hasLastError() {
        return lastError != null && !lastError.isEmpty();
    }

    public boolean requiresSlaveSteps() {
        return slaveSteps;
    }

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    @Override
    public void onSuccess(final DeviceResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    // A non-OK answer, or one without data, is retried after the poll interval and
                    // does not touch the timeout, so repeated bad answers still end in -1 once the
                    // timeout passes.
                    if (response.isOk() && response.getData() != null) {
                        handleStatus(response.getData());
                    } else {
                        LOG.warn("status request answered {}", response.getStatusCode());
                        handler.postDelayed(poll, POLL_INTERVAL_MS);
                    }
                }
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LOG.warn("status request failed: {}", e.getMessage());
                // The timeout keeps running across errors, so a Piper that stays unreachable still
                // produces -1.
                if (running) {
                    handler.postDelayed(poll, POLL_INTERVAL_MS);
                }
            }
        });
    }

    private void handleStatus(JSONObject status) {
        // Any valid status clears the pending timeout; it is armed again below only if the process
        // is not complete.
        handler.removeCallbacks(timeout);

        String message = text(status, "message", null);
        String state = text(status, "state", null);
        if (state != null) {
            reachedStates.add(state);
        }
        // lastError is overwritten every time, so a status without last_error clears an earlier
        // error; the identity fields and slave_steps keep their last value when absent.
        lastError = text(status, "last_error", null);
        deviceIdHash = text(status, "device_id_hash", deviceIdHash);
        softwareVersion = text(status, "software_version", softwareVersion);
        hardwareVersion = text(status, "hardware_version", hardwareVersion);
        slaveSteps = status.optBoolean("slave_steps", slaveSteps);
        // Once a message matches, upToDate stays true until reset, whatever later messages say.
        if (message != null && upToDateRegex != null && message.matches(upToDateRegex)) {
            upToDate = true;
        }

        // The step under way; the ones before it are done.
        int current = message == null ? -1 : Arrays.asList(stepMessages).indexOf(message);
        // With four step messages, a message equal to the third (index 2) marks steps 0 and 1
        // Done, and step 2 InProgress if it was Pending; a message that is not a step gives -1 and
        // changes no step.
        for (int step = 0; step < current; step++) {
            stepStatus[step] = StepStatus.Done;
        }
        // Only a Pending step becomes InProgress, so a step already Done or Failed keeps its
        // status.
        if (current >= 0 && stepStatus[current] == StepStatus.Pending) {
            stepStatus[current] = StepStatus.InProgress;
        }

        // Without a fallback, optBoolean gives false when "complete" is missing, so such a status
        // counts as still running.
        if (status.optBoolean("complete")) {
            running = false;
            // For steps Done, InProgress, Pending: with no error and not up to date, all three end
            // Done; with a last error they end Done, Failed, Done; up to date with no error they
            // end Done, Done, Pending.
            for (int step = 0; step < stepStatus.length; step++) {
                // Up to date, the Piper skips the steps after the one it reported.
                if (stepStatus[step] == StepStatus.InProgress && hasLastError()) {
                    stepStatus[step] = StepStatus.Failed;
                } else if (stepStatus[step] != StepStatus.Failed && (!upToDate || stepStatus[step] != StepStatus.Pending)) {
                    stepStatus[step] = StepStatus.Done;
                }
            }
            // running is already false and no poll or timeout is pending, so nothing more happens
            // until start, which keeps what was learnt.
            listener.onStatusChanged(2);
        } else {
            // Both runnables are posted before the listener runs, so a listener that calls stop
            // removes them.
            handler.postDelayed(timeout, timeoutMs);
            handler.postDelayed(poll, POLL_INTERVAL_MS);
            listener.onStatusChanged(1);
        }
    }

    private static String text(JSONObject status, String key, String fallback) {
        // isNull is true for a missing key and for JSON null, so both fall back; any other value
        // is read as a string, e.g. a number 3 becomes "3".
        return status.isNull(key) ? fallback : status.optString(key);
    }
}
