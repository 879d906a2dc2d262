/*
 * Headless fragment that asks the cloud API for a stream redirect for one media id hash and hands
 * the outcome to its host activity as a VideoUrlResult. The host activity must implement
 * GetRecordedVideoURLTaskListener; onAttach stores it and onDetach clears it. onCreateView reads
 * the hash, builds a Handler and the API client, and starts the request. The request callbacks
 * post their results through that Handler, so the listener runs on the thread that created the
 * view. A result that arrives while no activity is attached is dropped by the listener null
 * checks.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.CameraConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a video url for the given media_id_hash
 */
public class GetRecordedVideoURLTaskFragment extends AlarmAwareFragment {
    private static final Logger LOG4 = LoggerFactory.getLogger(GetRecordedVideoURLTaskFragment.class);

    public static final String CLASS_NAME = GetRecordedVideoURLTaskFragment.class.getCanonicalName();
    /**
     * Bundle key for the hash; prefixing it with the canonical class name keeps it distinct from
     * other fragments' argument keys.
     */
    public static final String ARG_MEDIA_ID_HASH_KEY = CLASS_NAME + ".ARGUMENT_MEDIA_ID_HASH";

    private GetRecordedVideoURLTaskListener listener;
    private Handler handler;
    private String mediaIdHash;

    /* Cloud api */
    private CloudApiService apiClient;

    public enum ErrorCode {
        NO_MEDIA_ID_HASh,
        NETWORK_ERROR,
        AUTH_FAILURE,
        SERVER_ERROR,
        BAD_RESPONSE
    }

    public interface GetRecordedVideoURLTaskListener {
        void onResult(VideoUrlResult result);
    }

    /**
     * Holds either a failure, with only errorCode set, or a success, with url, format and label
     * set and errorCode left null.
     */
    public static class VideoUrlResult {
        public ErrorCode errorCode;
        public String url;
        public String format;
        public String label;

        public VideoUrlResult(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public VideoUrlResult(String url, String format, String label) {
            this.url = url;
            this.format = format;
            this.label = label;
        }
    }

    /**
     * The hash travels in the arguments Bundle, so the fragment can be recreated from its
     * arguments and still find it.
     */
    public static Fragment newInstance(String mediaIdHash) {
        Bundle args = new Bundle();
        args.putString(ARG_MEDIA_ID_HASH_KEY, mediaIdHash);

        Fragment fragment = new GetRecordedVideoURLTaskFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // GetRecordedVideoURLTaskListener.
        listener = (GetRecordedVideoURLTaskListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are non-null only when the fragment was built through newInstance.
        mediaIdHash = getArguments().getString(ARG_MEDIA_ID_HASH_KEY);

        handler = new Handler();
        apiClient = getServices().getApiRequests();

        // A missing hash is reported right away through the listener rather than posted through
        // the handler, and no request is sent.
        if (mediaIdHash != null) {
            requestVideoUrl();
        } else {
            if (listener != null) {
                listener.onResult(new VideoUrlResult(ErrorCode.NO_MEDIA_ID_HASh));
                return null;
            }
        }

        // Retaining the instance keeps the in-flight request and its callbacks alive across a
        // configuration change. onAttach then points the listener at the new activity.
        setRetainInstance(true);

        return null;
    }

    private void notifyError(final ErrorCode errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(new VideoUrlResult(errorCode));
                }
            }
        });
    }

    private void notifyResult(final CameraConfig cameraConfig) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The config's url, device id hash and lens type fill the result's url, format
                    // and label, in that order.
                    listener.onResult(new VideoUrlResult(cameraConfig.getUrl(), cameraConfig.getDeviceIdHash(), cameraConfig.getLensType()));
                }
            }
        });
    }

    private void requestVideoUrl() {
        CloudApiRequest request = apiClient.getStreamRedirect(mediaIdHash, "video-url");
        request.setCallbacks(new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(ApiResponse response) {
                CameraConfig cameraConfig = new CameraConfig();
                // A non-OK response maps to BAD_RESPONSE, and a transport exception in onError
                // maps to NETWORK_ERROR.
                if (response.isOk()) {
                    response.handleObject(cameraConfig);
                    if (listener != null) {
                        notifyResult(cameraConfig);
                    }
                } else {
                    notifyError(ErrorCode.BAD_RESPONSE);
                }
            }

            @Override
            public void onError(Exception exception) {
                notifyError(ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }
}
