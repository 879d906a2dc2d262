/*
 * Gives dialog fragments two lookups, each resolved from the current host activity on every call:
 * the host as a PiperBaseActivity, and the session manager held by PiperApplication.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.ui.PiperBaseActivity;

/**
 * Dialog counterpart of AlarmAwareFragment: access to the hosting PiperBaseActivity and to the
 * session, both null while the dialog is not attached.
 */
public class AlarmAwareDialogFragment extends DialogFragment {

    public AlarmAwareDialogFragment() {
    }

    public PiperBaseActivity getPiperActivity() {
        Activity activity = getActivity();
        return activity instanceof PiperBaseActivity ? (PiperBaseActivity) activity : null;
    }

    public AppSessionManager getServices() {
        Activity activity = getActivity();
        // The application must be a PiperApplication or the cast throws; when detached, null is
        // returned before any cast.
        return activity != null ? ((PiperApplication) activity.getApplication()).getBackend() : null;
    }
}
