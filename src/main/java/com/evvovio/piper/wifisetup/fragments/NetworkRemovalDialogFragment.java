/*
 * Shows an alert naming a network the user has to remove, built from the name passed to
 * newInstance, with one button that opens the system Wi-Fi settings and another that opens a help
 * page in whatever app handles web links.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evvovio.piper.R;

/**
 * Tells the user that a network must be removed, with shortcuts to the Wi-Fi settings and a help article.
 */
public class NetworkRemovalDialogFragment extends DialogFragment {

    /**
     * Bundle key for the network name; newInstance writes it and onCreateDialog reads it, so both
     * sides must use this constant.
     */
    private static final String ARGUMENT_NETWORK_NAME = "ARGUMENT_NETWORK_NAME";

    public static DialogFragment newInstance(String networkName) {
        DialogFragment instance = new NetworkRemovalDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_NETWORK_NAME, networkName);
        // Keeping the name in the arguments instead of a field lets it come back when the
        // framework recreates the fragment.
        instance.setArguments(arguments);

        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The stored network name fills the placeholder in the message string.
        builder.setMessage(getString(R.string.setup_piper_network_must_be_removed_message, getArguments().getString(ARGUMENT_NETWORK_NAME)))
                .setPositiveButton(R.string.setup_piper_network_must_be_removed_wifi_settings_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(i);
                    }
                })
                .setNeutralButton(R.string.setup_piper_network_must_be_removed_help_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://support.example/hc/articles/218229358"));
                        startActivity(i);
                    }
                });
        // show() displays the dialog before returning it.
        return builder.show();
    }
}
