/*
 * Shows the chosen network's name and password from the fragment arguments and warns once when the
 * network is weak or open. The connect button only asks the setup listener to go to the next step
 * and does no connecting itself.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

public class WifiConfirmFragment extends WifiSetupBaseFragment {

    //region Static Fields

    public static String TAG = WifiConfirmFragment.class.getCanonicalName();
    /**
     * Key derived from the class name. The other setup fragments store the network under it, and
     * onCreateView requires the arguments to hold a WifiNetwork here.
     */
    public static String EXTRA_WIFI_NETWORK = TAG + ".WIFI_NETWORK";

    //endregion


    //region Fields

    private WifiNetwork networkInfo;
    private Button connectButton;

    //endregion


    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi_confirm, container, false);

        // network info
        networkInfo = (WifiNetwork) getArguments().getSerializable(EXTRA_WIFI_NETWORK);

        // ui ctrls
        connectButton = (Button) rootView.findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
        TextView networkNameView = (TextView) rootView.findViewById(R.id.wifi_network_name);
        TextView passwordView = (TextView) rootView.findViewById(R.id.wifi_network_password);
        networkNameView.setText(networkInfo.getEssid());
        passwordView.setText(networkInfo.getPassword());

        if (networkInfo.isWeakOrOpen()) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(R.string.setup_warn_when_wifi_insecure, 0, R.string.setup_warn_when_wifi_insecure, R.string.app_ok_action, R.string.app_go_back_action);
            // The warning dialog is tagged with its own text. Looking up that tag first keeps a
            // second copy from appearing when the view is rebuilt while the first dialog is still
            // held by the fragment manager.
            if (getFragmentManager().findFragmentByTag(getString(R.string.setup_warn_when_wifi_insecure)) == null) {
                dialog.show(getFragmentManager(), getString(R.string.setup_warn_when_wifi_insecure));
            }
        }

        return rootView;
    }

    //endregion

    //region Event Listeners

    public void onConnectClicked() {
        // Advances with false, whereas the list and manual-entry screens pass true.
        getWifiSetupListener().goToNextStep(false);
    }

    //endregion
}
