/*
 * Shows a yes/no question about a wrong WiFi password and reports the answer to its target
 * fragment through ProgressCallbacks.Listener. Button clicks call onUpdate with the dialog id from
 * the arguments and the DialogInterface button constant, and a cancel calls onRemove with that id.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evvovio.piper.R;
import com.elnotra.piper.common.callbacks.ProgressCallbacks;

public class WrongPasswordDialogFragment extends DialogFragment {
    public static final String CLASS_NAME = WrongPasswordDialogFragment.class.getCanonicalName();
    private static final String ARG_DIALOG_ID_KEY = CLASS_NAME + ".ARG_DIALOG_ID";

    /**
     * Set in onCreate from the target fragment and cleared in onDetach; clicks and cancels
     * arriving after detach are dropped.
     */
    ProgressCallbacks.Listener listener;

    /**
     * The id is stored in the arguments so it survives recreation and is echoed back in every
     * callback.
     */
    public static WrongPasswordDialogFragment newInstance(int dialogId) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_DIALOG_ID_KEY, dialogId);

        WrongPasswordDialogFragment fragment = new WrongPasswordDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A target that does not implement the listener fails here with a ClassCastException;
            // a null target leaves the listener null.
            listener = (ProgressCallbacks.Listener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click listener can report the same id for both buttons.
        final int dialogId = getArguments().getInt(ARG_DIALOG_ID_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onUpdate(dialogId, which);
                }
            }
        };

        builder.setMessage(R.string.setup_wrong_wifi_password_message)
                .setPositiveButton(R.string.app_yes_action, clickListener)
                .setNegativeButton(R.string.app_no_action, clickListener);

        return builder.show();
    }

    /**
     * The dialog fragment is the dialog's cancel listener, so a cancel is reported from here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onRemove(getArguments().getInt(ARG_DIALOG_ID_KEY));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps callbacks from reaching a fragment after this dialog is
        // detached.
        listener = null;
    }
}
