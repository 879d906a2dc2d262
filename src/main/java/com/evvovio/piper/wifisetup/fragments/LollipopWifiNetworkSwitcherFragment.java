/*
 * Binds the app's whole process to a Wi-Fi network that is found while this fragment is resumed.
 * Networks without internet access count too. The callback is registered in onResume and
 * unregistered in onPause. From API 23 (M) on, onAvailable binds to the network. It then creates a
 * URL connection for the setup URL's "/hello" path while skipSsidCheck is raised. restoreWifiState
 * clears the binding by passing null. onDetach also clears it, unless the host activity is only
 * changing configuration.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.wifisetup.WifiSetupActivity;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopWifiNetworkSwitcherFragment extends WifiNetworkSwitcherFragment {
    private static final Logger log = LoggerFactory.getLogger(WifiSetupActivity.class);

    private ConnectivityManager connectivityManager;

    /**
     * One instance serves both registerNetworkCallback and unregisterNetworkCallback, and the
     * unregister call needs that same object to remove the registration.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network) {
            log.debug("onAvailable " + network.toString());

            // Bind from onAvailable
            if (getActivity() != null) {
                // Binding happens here only on M and later. On Lollipop the pre-M branch of
                // bindToNetwork is reached only by the null (clearing) calls.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    bindToNetwork(network, "onAvailable");
                    log.debug("Binding to network " + network.toString());

                    // Open an initial connection on the network while the SSID check is skipped.
                    skipSsidCheck = true;
                    try
                    {
                        // openConnection only creates a URLConnection routed over this network.
                        // skipSsidCheck is true only for the span of this call. It is reset
                        // afterwards even when an IOException is caught.
                        network.openConnection(new URL(getServices().getSetupUrl() + "/hello"));
                    }
                    catch(IOException ioException)
                    {
                        log.error("Error opening network connection in onAvailable");
                    }
                    skipSsidCheck = false;
                }
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            log.debug("onLosing " + network.toString());
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            log.debug("onLost " + network.toString());
            super.onLost(network);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Until this runs, connectivityManager is null. That is why onResume and onPause check it
        // before registering or unregistering.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    private void bindToNetwork(Network network, String whatHappened)
    {
        log.debug("Trying to bind to network");
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ConnectivityManager.setProcessDefaultNetwork(network);
            } else {
                connectivityManager.bindProcessToNetwork(network);
            }
        }
        catch (IllegalStateException illegalStateException) {
            log.error("setProcessDefaultNetwork({}) threw IllegalStateException in {}", network, whatHappened);
        }
    }

    @Override
    public void restoreWifiState()
    {
        super.restoreWifiState();

        // Clear binding
        bindToNetwork(null, "restoreOriginalState");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // removeCapability(NET_CAPABILITY_INTERNET) drops the internet requirement that a request
        // builder adds by default. Without it, a Wi-Fi network with no internet access would not
        // match.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        if (connectivityManager != null)
            connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (connectivityManager != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public void onDetach() {
        // Read before super.onDetach(). On a configuration change such as a rotation the binding
        // is kept, so the recreated fragment still talks over the same network.
        boolean changingConfigurations = getActivity() != null && getActivity().isChangingConfigurations();
        super.onDetach();

        // Clear binding, unless the host is only changing configuration
        if (!changingConfigurations) {
            bindToNetwork(null, "onDetach");
        }
    }

}
