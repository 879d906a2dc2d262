/*
 * On each call, resolves the host activity as a PiperBaseActivity and the backend session manager
 * from the PiperApplication, so subclasses need not cache either.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.ui.PiperBaseActivity;

/**
 * Base fragment of the app's screens: gives access to the hosting PiperBaseActivity and to the
 * session. Both are null while the fragment is not attached.
 */
public class AlarmAwareFragment extends Fragment {

    public AlarmAwareFragment() {
    }

    public PiperBaseActivity getPiperActivity() {
        Activity activity = getActivity();
        // Also returns null when the host is some other kind of activity.
        return activity instanceof PiperBaseActivity ? (PiperBaseActivity) activity : null;
    }

    public AppSessionManager getServices() {
        Activity activity = getActivity();
        return activity != null ? ((PiperApplication) activity.getApplication()).getBackend() : null;
    }
}
