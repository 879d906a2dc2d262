/*
 * Collects a network name, password and encryption choice typed in by the user, validates them,
 * and hands the result on as the next setup step. onCreateView builds a fresh record flagged
 * hidden and selects the first encryption option. The connect button runs collectAndValidate,
 * which copies the inputs into that record. Only when it returns true does submitNetwork put the
 * record into the shared setup arguments and advance.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

public class WifiConfigureDetailsFragment extends WifiSetupBaseFragment {

    public static String TAG = WifiConfigureDetailsFragment.class.getCanonicalName();

    private WifiNetwork networkInfo;
    private RadioGroup encryptionGroup;
    private EditText networkNameInput;
    private EditText passwordInput;
    private Button connectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_wifi_configure_details, container, false);

        // Each new view gets a new record, so anything collected before the view was rebuilt is
        // discarded.
        networkInfo = new WifiNetwork();
        networkInfo.setHidden(true);

        encryptionGroup = (RadioGroup) contentView.findViewById(R.id.radioGroup1);
        ((RadioButton) encryptionGroup.getChildAt(0)).setChecked(true);
        networkNameInput = (EditText) contentView.findViewById(R.id.wifi_network_name);
        passwordInput = (EditText) contentView.findViewById(R.id.wifi_network_password);
        connectButton = (Button) contentView.findViewById(R.id.btnConnect);

        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (collectAndValidate()) {
                    submitNetwork();
                }
            }
        });

        return contentView;
    }

    private boolean collectAndValidate() {
        View errorTarget = null;
        boolean valid = true;

        networkInfo.setEssid(networkNameInput.getText().toString());
        networkInfo.setPassword(passwordInput.getText().toString());

        // The checked button's position is used as an index into the enum's declaration order, so
        // the buttons must follow that order and there must be no more buttons than constants.
        // NONE stays only if nothing is checked. For example, checking the third button gives
        // values()[2].
        PiperConstants.EncryptionType encryptionType = PiperConstants.EncryptionType.NONE;
        for (int i = 0; i < encryptionGroup.getChildCount(); i++) {
            if (((RadioButton) encryptionGroup.getChildAt(i)).isChecked()) {
                encryptionType = PiperConstants.EncryptionType.values()[i];
            }
        }
        networkInfo.setEncryptionType(encryptionType);

        // Both checks run independently. An empty name combined with a required but empty password
        // shows two dialogs, and focus lands on the password field because that check runs second.
        if (TextUtils.isEmpty(networkInfo.getEssid())) {
            errorTarget = networkNameInput;
            valid = false;
            showErrorDialog(R.string.setup_network_name_required_title, R.string.setup_network_name_required_message);
        }
        // A password is required only when the chosen type has encryption.
        if (isSecured(networkInfo) && TextUtils.isEmpty(networkInfo.getPassword())) {
            errorTarget = passwordInput;
            valid = false;
            showErrorDialog(R.string.setup_network_password_required_title, R.string.setup_network_password_required_message);
        }

        if (errorTarget != null) {
            errorTarget.requestFocus();
        }

        return valid;
    }

    private void showErrorDialog(int titleId, int messageId) {
        MessageDialogFragment msg = MessageDialogFragment.newInstanceWithIds(titleId, titleId, messageId, R.string.app_ok_action, 0);
        // The title string also serves as the fragment tag.
        msg.show(getFragmentManager(), getString(titleId));
    }

    private boolean isSecured(WifiNetwork wifiNetwork) {
        return wifiNetwork.hasEncryption();
    }

    public void submitNetwork() {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The button's window token identifies the window whose keyboard to hide.
        imm.hideSoftInputFromWindow(connectButton.getWindowToken(), 0);

        Bundle b = new Bundle();
        b.putSerializable(WifiConfirmFragment.EXTRA_WIFI_NETWORK, networkInfo);

        // The record goes under the key WifiConfirmFragment reads its network from, merged into
        // the setup arguments before the step changes.
        getWifiSetupListener().mergeArguments(b);
        getWifiSetupListener().goToNextStep(true);
    }

}
