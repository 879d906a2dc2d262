/*
 * Shows and edits one Piper device: its name, its device id hash, and its Wi-Fi IP address from
 * the latest heartbeat. The DeviceStatus is fetched from the host by hash when the view is
 * created, and its Device2 is the object the fragment edits. Saving, from the options menu or from
 * the discard prompt, validates the name, writes it into that Device2 and passes it to the host's
 * onSave. Removal is confirmed in a dialog and then passed to onRemove.
 */
package com.evvovio.piper.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.DeviceStatus;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;

public class PiperPropertiesFragment
        extends AlarmAwareFragment
        implements View.OnClickListener {
    // Static
    public static final String TAG = PiperPropertiesFragment.class.getCanonicalName();

    public interface PiperPropertiesFragmentListener {
        DeviceStatus getDeviceStatus(String pid);
        void onRemove(Device2 piper);
        void onSave(Device2 piper);
        boolean canRemove();
    }

    // Listener
    private PiperPropertiesFragmentListener listener;

    // Constants
    public static final String ARG_DEVICE_HASH = TAG + "PIPER_DEVICE_HASH";

    // UI
    private EditText nameEdit;
    private TextView deviceIdHashView;
    private TextView wifiIpView;

    // Data
    private Device2 piper;

    // Listeners
    private boolean changed;

    // Dynamic actions
    public static PiperPropertiesFragment newInstance(String deviceIdHash) {
        PiperPropertiesFragment f = new PiperPropertiesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_HASH, deviceIdHash);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is checked here, so a wrong host fails at attach with ClassCastException.
        if (activity instanceof PiperPropertiesFragmentListener) {
            listener = (PiperPropertiesFragmentListener) activity;
        } else {
            throw new ClassCastException("PiperPropertiesFragment host activity must implement PiperPropertiesFragmentListener");
        }
    }

    /*****************************************************************
     * Fragment Lifecycle
     ****************************************************************/

    /** @noinspection RefusedBequest*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        View view = null;

        // Config
        String deviceIdHash = getArguments().getString(ARG_DEVICE_HASH);
        // grab the latest data from the host activity
        DeviceStatus status = listener.getDeviceStatus(deviceIdHash);

        // When the host has no status for the hash, the view is null and piper stays null, so
        // savePiper and confirmRemove do nothing.
        if (status != null) {
            piper = status.getDevice();

            setHasOptionsMenu(true);
            view = inflater.inflate(R.layout.fragment_multipiper_details, container, false);

            View btnRemove = view.findViewById(R.id.btn_remove);
            // The remove button stays hidden unless the host allows removal.
            if(listener.canRemove()) {
                btnRemove.setVisibility(View.VISIBLE);
                btnRemove.setOnClickListener(this);
            }

            // Get all views
            nameEdit = (EditText) view.findViewById(R.id.name);
            deviceIdHashView = (TextView) view.findViewById(R.id.device_id_hash);
            wifiIpView = (TextView) view.findViewById(R.id.wifi_ip);

            // Populate with data
            deviceIdHashView.setText(deviceIdHash);
            if (piper != null) {
                nameEdit.setText(piper.getName());
            }
            // Without a heartbeat, the IP field shows the not-available label.
            if (status.getHeartbeat() != null) {
                wifiIpView.setText(status.getHeartbeat().getWifiIpAddress());
            } else {
                wifiIpView.setText(R.string.multipiper_not_available_label);
            }

            // Attached after setText, so loading the current name does not mark the form changed.
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    changed = true;
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        return view;
    }

    public boolean hasChanges() {
        return changed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The save_only menu supplies menu_save, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.save_only, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if(item.getItemId() == R.id.menu_save) {
            savePiper();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses nameEdit's window token, so the view must have been created.
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    private void savePiper() {
        // validateName runs only when piper exists, and it writes the trimmed name into piper. A
        // blank name such as "   " trims to empty, so the save stops and the field shows an error.
        if(piper != null && validateName()) {
            hideKeyboard();
            listener.onSave(piper);
        }
    }

    /*****************************************************************
     * Actions
     ****************************************************************/

    private boolean validateName() {
        boolean canSave = false;
        if (nameEdit.getText().toString().trim().length() == 0) {
            nameEdit.setError(getString(R.string.app_x_is_required_message, getString(R.string.multipiper_piper_name_prompt)));
            nameEdit.requestFocus();
        } else {
            // The edit is applied to the same Device2 the host returned in the status, before
            // onSave receives it.
            piper.setName(nameEdit.getText().toString().trim());
            canSave = true;
        }
        return canSave;
    }

    /*****************************************************************
     * Event Handlers
     ****************************************************************/

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.btn_remove:
                confirmRemove();
                break;
        }
    }

    private void confirmRemove() {
        if(piper == null) {
            return;
        }
        // The default device gets the master wording and any other device the slave wording; both
        // use the same title.
        if(piper.isDefaultDevice()) {
            showRemoveConfirmation(R.string.multipiper_confirm_remove_title, R.string.multipiper_confirm_remove_master_x_message);
        } else {
            showRemoveConfirmation(R.string.multipiper_confirm_remove_title, R.string.multipiper_confirm_remove_slave_x_message);
        }
    }

    private void showRemoveConfirmation(int titleId, int messageId) {
        // The name is passed twice to fill messages that mention it in two places; Cancel has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(getString(messageId, piper.getName(), piper.getName()))
                .setNegativeButton(R.string.app_cancel_action, null)
                .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRemove(piper);
                    }
                }).show();
    }

    public void confirmDiscard() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.app_changes_made_confirm_save_message)
                .setNegativeButton(R.string.app_no_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hide keyboard
                        hideKeyboard();
                        // changed is cleared before onBackPressed, so hasChanges reports false
                        // during the navigation that follows.
                        changed = false;
                        getActivity().onBackPressed();
                    }
                })
                .setPositiveButton(R.string.app_yes_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes saves but does not navigate; a blank name keeps the user on the form
                        // with the field error.
                        savePiper();
                    }
                }).show();
    }

    public CharSequence getDisplayName() {
        // Empty string when no piper was loaded.
        return piper == null ? "" : piper.getName();
    }
}
