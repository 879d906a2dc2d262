/*
 * Small dimmed dialog with three image buttons, auto, on and off, for choosing a camera's night
 * vision mode. It sends the choice to the device and keeps the highlighted button in step. A click
 * first highlights the new mode and disables the buttons. It then sends the value through the data
 * hub on the API port supplied by the host activity. Success applies the mode the device reports,
 * and failure restores the previous highlight. While resumed it also listens on the pubnub
 * "night_vision_update" channel, so changes pushed from the device update the buttons. Both paths
 * notify the optional host listener.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.util.Toaster;
import com.elnotra.piper.video.NightVisionManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NightVisionOverlayFragment extends AlarmAwareDialogFragment
        implements View.OnClickListener, PubnubManager.OnUpdateListener {

    public static final String CLASS_NAME = NightVisionOverlayFragment.class.getCanonicalName();

    public static Logger LOG5 = LoggerFactory.getLogger(NightVisionOverlayFragment.class);

    /**
     * These mode values double as indices into buttonIds, activeDrawables and inactiveDrawables,
     * so the three arrays must stay in auto, on, off order.
     */
    public static final int NV_AUTO = 0;
    protected static final int NV_ON = 1;
    protected static final int NV_OFF = 2;

    private static final String ARG_NV_SETTING = CLASS_NAME + ":arg_nv_setting";
    private static final int[] buttonIds = {R.id.btn_auto, R.id.btn_on, R.id.btn_off};
    private static final int[] activeDrawables = {R.drawable.button_night_vision_auto_active,
            R.drawable.button_night_vision_on_active, R.drawable.button_night_vision_off_active};
    private static final int[] inactiveDrawables = {R.drawable.button_night_vision_auto_inactive,
            R.drawable.button_night_vision_on_inactive, R.drawable.button_night_vision_off_inactive};

    /**
     * Filled from the inflated layout in onCreateView and indexed the same way as buttonIds.
     */
    private ImageButton[] buttons = new ImageButton[3];
    private Handler handler;
    protected NightVisionOverlayFragmentListener listener;
    protected int nightVisionSetting;
    /**
     * The mode to restore on the buttons if a send fails.
     */
    private int previousSetting;

    public NightVisionOverlayFragment() {
    }

    public interface NightVisionOverlayFragmentListener {
        /**
         * Get the active device's apiPort
         * @return  the device's current apiPort
         */
        int getApiPort();

        void onNightVisionChanged(int nightVisionValue);
    }

    public static NightVisionOverlayFragment newInstance(int nightVisionSetting) {
        NightVisionOverlayFragment fragment = new NightVisionOverlayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NV_SETTING, nightVisionSetting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional. Without it, getApiPort returns 0 and clicks send nothing.
        if (activity instanceof NightVisionOverlayFragmentListener) {
            listener = (NightVisionOverlayFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_night_vision_overlay, container, false);
        handler = new Handler();

        if (getArguments() != null) {
            //noinspection ConstantConditions
            nightVisionSetting = getArguments().getInt(ARG_NV_SETTING, NV_AUTO);
            // Starting previousSetting equal to the current mode means an early failure redraws
            // the same highlight.
            previousSetting = nightVisionSetting;       // default in case the command fails
        }

        for (int i = 0; i < buttonIds.length; i++) {
            buttons[i] = (ImageButton) view.findViewById(buttonIds[i]);
            buttons[i].setOnClickListener(this);
        }

        // Tapping outside the dialog dismisses it.
        getDialog().setCanceledOnTouchOutside(true);

        getDialog().getContext().getTheme().applyStyle(R.style.Theme_Window_NoMinWidth, true);

        updateButtonImages(nightVisionSetting);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A light 0.1 dim plus FLAG_DIM_BEHIND only slightly darkens the screen behind the
        // overlay.
        lp.dimAmount = 0.1f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing here and unsubscribing in onPause limits pushed updates to the time the
        // fragment is resumed.
        getServices().getPubnub().addUpdateListener("night_vision_update", this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getServices().getPubnub().removeUpdateListener("night_vision_update", this);
    }

    @Override
    public void onUpdate(String from, final JSONObject json) {
        // The update is posted to the handler created in onCreateView, so state and views change
        // on that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                NightVisionManager nightVisionManager = NightVisionManager.getInstance();

                // Negative values from updateDevice are ignored; only a value of zero or more is
                // applied and passed on.
                int newValue = nightVisionManager.updateDevice(json);

                if (newValue >= 0) {
                    nightVisionSetting = newValue;

                    // Button images are redrawn only while the activity is resumed, but the
                    // listener is notified either way.
                    if (getPiperActivity().isActivityResumed()) {
                        updateButtonImages(nightVisionSetting);
                    }

                    if (listener != null) {
                        listener.onNightVisionChanged(nightVisionSetting);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_auto:
                sendNightVisionSetting(NV_AUTO);
                break;
            case R.id.btn_on:
                sendNightVisionSetting(NV_ON);
                break;
            case R.id.btn_off:
                sendNightVisionSetting(NV_OFF);
                break;
            default:
                // Any other view id only logs a warning and sends nothing.
                LOG5.warn("unknown view passed to onClick: {}", view);
                break;
        }
    }

    private void setButtonsEnabled(boolean enabled){
        for (ImageButton button: buttons){
            button.setEnabled(enabled);
        }
    }

    private void sendNightVisionSetting(final int value) {
        final int apiPort = getApiPort();
        // Without a port nothing changes: no highlight, no busy state, no request.
        if (apiPort == 0) {
            LOG5.error("sendRequest failed: no api port");
            return;
        }

        // The old mode must be saved before it is overwritten. For example, with auto active,
        // tapping on sets previousSetting 0 and nightVisionSetting 1, highlights on, and a failure
        // redraws auto.
        previousSetting = nightVisionSetting;
        nightVisionSetting = value;
        updateButtonImages(nightVisionSetting);
        // Disabling the buttons stops a second send while this one is pending; both callbacks
        // re-enable them.
        setBusy(true);

        DeviceApiRequest request = getServices().getDataHub().setNightVision(apiPort, value, new DeviceApiRequest.Callbacks() {
                    @Override
                    public void onSuccess(final DeviceResponse response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBusy(false);

                                if (response.isOk()) {
                                    // The device's reported night_vision value replaces the
                                    // requested one, so the highlight follows what the device
                                    // actually applied.
                                    nightVisionSetting = response.getInt("night_vision");
                                    LOG5.info("night_vision setting changed to: {}", nightVisionSetting);

                                    if (isResumed()) {
                                        updateButtonImages(nightVisionSetting);
                                    }

                                    if (listener != null) {
                                        listener.onNightVisionChanged(nightVisionSetting);
                                    }
                                } else {
                                    LOG5.error("night_vision response was not OK: {}", response);
                                    // A non-OK reply only restores the previous highlight on the
                                    // buttons.
                                    updateButtonImages(previousSetting);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception exception) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBusy(false);

                                // The toast is shown only while resumed, but the highlight is
                                // restored in every case.
                                if (isResumed()) {
                                    new Toaster(getActivity())
                                            .showToast(R.string.app_an_error_occurred_message);
                                }
                                updateButtonImages(previousSetting);
                                LOG5.error("error sending night_vision setting", exception);
                            }
                        });
                    }
                });

        request.execute();
    }

    private void setBusy(boolean isBusy) {
        setButtonsEnabled(!isBusy);
    }

    private int getApiPort() {
        return listener == null ? 0 : listener.getApiPort();
    }

    /**
     * Only the index equal to activeIndex gets its active drawable. For example, 1 lights on and
     * dims auto and off, and a value outside 0 to 2 leaves all three inactive.
     */
    private void updateButtonImages(int activeIndex) {
        for (int i = 0; i < buttonIds.length; i++) {
            if (i == activeIndex) {
                buttons[i].setImageResource(activeDrawables[i]);
            } else {
                buttons[i].setImageResource(inactiveDrawables[i]);
            }
        }
    }
}
