/*
 * Runs one add, remove or replace operation for a Z-Wave node and reports the outcome to the host
 * activity. The action name passed in the arguments selects the operation. The start button hides
 * the start control, shows the status area, schedules the instructions to reappear, and sends the
 * matching DeviceApiRequest with this fragment as its callbacks. Results arrive in onSuccess or
 * onError and are posted through a Handler before they reach the listener. The request field holds
 * the call in flight: a result clears it, and onDetach uses it to cancel a pending operation.
 */
package com.evvovio.piper.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;

import java.net.SocketTimeoutException;

public class AddRemoveNodeFragment
        extends AlarmAwareFragment
        implements View.OnClickListener, DeviceApiRequest.Callbacks {

    public static final String TAG = AddRemoveNodeFragment.class.getCanonicalName();

    /**
     * These keys are package-visible, so NodePropertiesFragment can put the same keys into an
     * Intent's extras.
     */
    static final String ARG_BUTTON_ACTION = "BUTTON_ACTION";
    static final String ARG_NODE_ID = "NODE_ID";

    /**
     * ButtonAction.valueOf matches these names exactly, so the action string must be add, remove
     * or replace in lowercase, or valueOf throws IllegalArgumentException.
     */
    public enum ButtonAction {
        add, remove, replace
    }

    // Listener
    private AddRemoveNodeFragmentListener listener;

    // Helper
    private DeviceApiRequest request;

    // Configuration
    private ButtonAction buttonAction;
    /**
     * Created in onCreateView on the thread that builds the view; it runs the result callbacks and
     * the delayed instruction reveal.
     */
    private Handler handler;

    // UI
    private View startButton;
    private View cancelButton;
    private View statusContainer;
    private View instructionText;
    private View statusMessage;

    // Available Actions
    public static AddRemoveNodeFragment newInstance(String action, int nodeId) {
        AddRemoveNodeFragment f = new AddRemoveNodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BUTTON_ACTION, action);
        args.putInt(ARG_NODE_ID, nodeId);
        f.setArguments(args);
        return f;
    }

    /*****************************************************************
     * Public API
     ****************************************************************/

    public interface AddRemoveNodeFragmentListener {
        void onNodeAdded(Device updatedNode);
        void onNodeRemoved();
        void onTimeout();
        void showError(int title, int message);
        void onCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // AddRemoveNodeFragmentListener.
        listener = (AddRemoveNodeFragmentListener) activity;
    }

    /*****************************************************************
     * Fragment Lifecycle
     ****************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        final View view = inflater.inflate(R.layout.fragment_zwave_add, container, false);

        // Configure
        buttonAction = ButtonAction.valueOf(getArguments().getString(ARG_BUTTON_ACTION));

        // UI
        startButton = view.findViewById(R.id.start_button);
        startButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        statusContainer = view.findViewById(R.id.status_container);
        statusMessage = view.findViewById(R.id.status_message);

        // Instruction copy
        instructionText = view.findViewById(R.id.zwave_instruction_text);
        // Only a replace shows its instructions before starting; for add and remove the text is
        // set when the start button is pressed.
        if (ButtonAction.replace == buttonAction) {
            ((TextView)instructionText).setText(R.string.zwave_replace_instructions_prompt);
            instructionText.setVisibility(View.VISIBLE);
        }

        handler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // isAdded guards getActivity, which would be null if the fragment were no longer attached.
        if (isAdded()) {
            getActivity().setTitle(getTitleResId());
        }
    }

    /*****************************************************************
     * Click Listeners
     ****************************************************************/

    @Override
    public void onClick(View clickedView) {
        if (clickedView == startButton) {
            // The prompt is chosen now but hidden just below; scheduleInstructionReveal makes it
            // visible after the delay.
            if (ButtonAction.remove == buttonAction) {
                ((TextView)instructionText).setText(R.string.zwave_press_button_on_accessory_to_remove_prompt);
            } else {
                ((TextView)instructionText).setText(R.string.zwave_press_button_on_accessory_to_add_prompt);
            }

            // hide instructions while service is executing
            instructionText.setVisibility(View.INVISIBLE);
            sendRequest();
        } else if (clickedView == cancelButton) {
            onCancelClicked();
        }
    }

    /*****************************************************************
     * Helpers
     ****************************************************************/

    private int getTitleResId() {
        // The switch covers every ButtonAction, so the initial 0 is not returned once buttonAction
        // is set.
        int titleResId = 0;
        switch (buttonAction) {
            case add:
                titleResId = R.string.zwave_add_title;
                break;
            case remove:
                titleResId = R.string.zwave_remove_title;
                break;
            case replace:
                titleResId = R.string.zwave_replace_accessory_title;
                break;
        }
        return titleResId;
    }

    private void showStatus() {
        startButton.setVisibility(View.INVISIBLE);
        statusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Example: an add shows the prompt 3000 ms after start and a replace 10000 ms after;
     * instructionDisplayer also hides the status message at that point.
     */
    private void scheduleInstructionReveal() {
        int delay = 3000; // 3 seconds
        if (ButtonAction.replace == buttonAction) {
            // a replace operation waits longer before the instructions are shown again
            delay = 10000; // 10 seconds
        }
        handler.postDelayed(instructionDisplayer, delay);
    }

    private void sendRequest() {
        // Without services nothing more changes on screen and no request is created.
        if(getServices() == null) return;
        showStatus();
        scheduleInstructionReveal();
        switch(buttonAction) {
            case add:
                request = getServices().getDataHub().startNodeAdd(this);
                break;
            case remove:
                request = getServices().getDataHub().startNodeRemove(this);
                break;
            case replace:
                int nodeId = getArguments().getInt(ARG_NODE_ID);
                request = getServices().getDataHub().startNodeReplace(nodeId, this);
                break;
        }
        // The request is kept in the field so onDetach can cancel it while the operation is
        // pending.
        request.execute();
    }

    private void onCancelClicked() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener first makes any result runnables still queued on the handler skip
        // their callbacks.
        listener = null;
        // request is non-null only between sendRequest and the first onSuccess or onError.
        if (request != null) {
            // cancel the current call and request a cancel for the operation
            request.cancel();
            // The cancel sent matches the action that was started, and each one is created with
            // null as its callbacks argument.
            switch(buttonAction) {
                case add:
                    request = getServices().getDataHub().cancelNodeAdd(null);
                    break;
                case remove:
                    request = getServices().getDataHub().cancelNodeRemove(null);
                    break;
                case replace:
                    request = getServices().getDataHub().cancelNodeReplace(null);
                    break;
            }
            // This is a 'fire and forget' call
            request.execute();
        }
    }

    /*****************************************************************
     * Service Callback Handling
     ****************************************************************/

    @Override
    public void onSuccess(DeviceResponse response) {
        // Clearing request marks the operation finished, so a later onDetach sends no cancel.
        request = null;
        if (response.isOk()) {
            // Send copy to handler. Must redeclare to keep 'final' contract
            final Device device = new Device();
            response.readDevice(device);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // A zero node id means the operation did not complete
                        if (device.getZwaveNodeId() == 0) {
                            // Timeout
                            listener.onTimeout();
                        } else {
                            // A replace is reported through onNodeAdded with the device read from
                            // the response, the same as an add.
                            switch (buttonAction) {
                                case add:
                                    listener.onNodeAdded(device);
                                    break;
                                case remove:
                                    listener.onNodeRemoved();
                                    break;
                                case replace:
                                    listener.onNodeAdded(device);
                                    break;
                            }
                        }
                    }
                }
            });
        } else {
            // Generate error dialog
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        // A title of 0 passes no title resource, only the message.
                        listener.showError(0, R.string.app_an_error_occurred_message);
                    }
                }
            });
        }
    }

    @Override
    public void onError(final Exception exception) {
        // As in onSuccess, the finished request is dropped before the result is posted.
        request = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // A socket timeout is reported as an operation timeout, the same path as a
                    // zero node id in onSuccess.
                    if (exception instanceof SocketTimeoutException) {
                        listener.onTimeout();
                    } else {
                        listener.showError(R.string.app_an_error_occurred_message, R.string.zwave_communication_error_try_again_message);
                    }
                }
            }
        });
    }

    /**
     * Posted by scheduleInstructionReveal; it uses views found in onCreateView, so those fields
     * must already be set.
     */
    private final Runnable instructionDisplayer = new Runnable() {
        @Override
        public void run() {
            instructionText.setVisibility(View.VISIBLE);
            statusMessage.setVisibility(View.INVISIBLE);
        }
    };
}
