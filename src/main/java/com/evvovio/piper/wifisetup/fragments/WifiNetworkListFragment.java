/*
 * Fetches the Wi-Fi networks the device reports and lists them for the user to pick. onResume and
 * the refresh menu item start a request through loadNetworks, which allows only one request at a
 * time. onSuccess drops blank and repeated names, sorts by quality and shows either the list or an
 * empty message, while onError retries with growing delays and gives up after three failures.
 * Picking a row goes through onConnect to selectNetwork, which opens WifiConfirmFragment, and the
 * other row moves on to the next step. onPause cancels the request and any pending retry or UI
 * update.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApi;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.api.LocalDeviceApiRequest;
import com.evvovio.piper.model.JsonListModel;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.wifisetup.WifiSetupActivity;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;
import com.elnotra.piper.setup.WifiListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets users find Wi-Fi networks
 */
public class WifiNetworkListFragment extends WifiSetupBaseFragment implements DeviceApiRequest.Callbacks, WifiListAdapter.OnConnectListener {
    //region Static Fields

    public static String TAG = WifiNetworkListFragment.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(WifiSetupActivity.class);

    //endregion

    //region Fields

    private Handler handler;
    private DeviceApi requestFactory;

    private View progressView;
    private View headerView;
    private View subtitleView;
    private TextView infoText;
    private RecyclerView recyclerView;

    private WifiListAdapter adapter;

    /**
     * Non-null exactly while a request is in flight. loadNetworks sets it, and both callbacks and
     * onPause clear it, so it guards against parallel requests.
     */
    private LocalDeviceApiRequest currentRequest = null;
    /**
     * Failures counted toward the give-up limit. Only the refresh item resets it, so a success or
     * a pause and resume leaves it unchanged.
     */
    private int errorCount = 0;

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Created on the main thread during onCreateView, so runnables posted from the request
        // callbacks touch the views on that thread.
        handler = new Handler();
        requestFactory = getServices().getCloudApi();

        View rootView = inflater.inflate(R.layout.fragment_wifi_configure, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        adapter = new WifiListAdapter();
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ListSeparatorDecoration(getContext()));
        recyclerView.setAdapter(adapter);

        rootView.findViewById(R.id.rowOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOtherClicked();
            }
        });

        headerView = rootView.findViewById(R.id.title_text1);
        subtitleView = rootView.findViewById(R.id.title_text2);
        infoText = (TextView) rootView.findViewById(R.id.info_text);
        progressView = rootView.findViewById(R.id.progress);

        return rootView;
    }

    public void onOtherClicked() {
        // Lets the user move past the list without picking a network.
        getWifiSetupListener().goToNextStep(true);
    }

    public void selectNetwork(WifiNetwork network) {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);

        // call the confirmation page
        Bundle b = new Bundle();
        b.putSerializable(WifiConfirmFragment.EXTRA_WIFI_NETWORK, network);
        getWifiSetupListener().mergeArguments(b);
        // Goes to WifiConfirmFragment by class instead of to the next step, carrying the picked
        // network under the key that fragment reads.
        getWifiSetupListener().goToFragment(WifiConfirmFragment.class, true);
    }

    // WIFI NETWORK LOADER

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh_only, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Resetting the count gives a manual refresh the full three attempts again.
                errorCount = 0;
                loadNetworks();

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void loadNetworks() {
        // A call made while a request is pending is ignored, so refresh taps and scheduled retries
        // do not stack up.
        if (currentRequest == null) {
            showLoading();
            currentRequest = requestFactory.getWifiNetworks(this);
            currentRequest.execute();
        }
    }

    private void showLoading() {
        progressView.setVisibility(View.VISIBLE);

        recyclerView.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);

        headerView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);
    }

    private void showResults(int infoTextId) {
        progressView.setVisibility(View.GONE);

        headerView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.VISIBLE);

        // Zero means show the list. Any other value is a string id for a message shown in place of
        // the list, which showLoading already hid.
        if (infoTextId == 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            infoText.setText(infoTextId);
            infoText.setVisibility(View.VISIBLE);
        }
    }

    // COMM CALLBACKS

    @Override
    public void onSuccess(DeviceResponse response) {
        // Cleared first so a later refresh or retry can start a new request.
        currentRequest = null;

        final List<WifiNetwork> networks = new ArrayList<>();
        if (response.isOk()) {
            response.handleArray(new JsonListModel() {

                @Override
                public void readJsonArray(JSONArray json) {
                    if (json != null) {
                        Set<String> addedNetworks = new HashSet<>();
                        // Seeding the set makes blank names and the "Hidden Network" name count as
                        // already seen, so they never enter the list.
                        addedNetworks.add("");
                        addedNetworks.add("Hidden Network");
                        for (int i = 0; i < json.length(); i++) {
                            WifiNetwork next = new WifiNetwork();
                            // Array entries that are not JSON objects are skipped.
                            if (json.optJSONObject(i) != null) {
                                next.readJson(json.optJSONObject(i));

                                // The first entry with a given name wins. Later entries with the
                                // same name are dropped even if their quality is higher.
                                if (!addedNetworks.contains(next.getEssid())) {
                                    addedNetworks.add(next.getEssid());
                                    networks.add(next);
                                }
                            }
                        }
                    }
                }
            });

            Collections.sort(networks, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByQuality((WifiNetwork) lhs, (WifiNetwork) rhs);
                }

                public int compareByQuality(WifiNetwork lhs, WifiNetwork rhs) {
                    // Subtracting lhs from rhs sorts by descending quality. For qualities 80 and
                    // 40, compare(40, 80) returns 40, a positive value, so the 80 entry comes
                    // first.
                    return rhs.getQuality() - lhs.getQuality();
                }
            });

            // UI updates are posted to the handler because this callback may arrive off the main
            // thread; a response that is not ok shows the error message.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setNetworks(networks);
                    if (networks.isEmpty()) {
                        showResults(R.string.setup_no_networks_found_message);
                    } else {
                        showResults(0);
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showResults(R.string.setup_could_not_get_networks_from_piper_message);
                }
            });
        }
    }

    @Override
    public void onError(Exception ex) {
        currentRequest = null;

        LOG.error("request error: {}:{}.", ex.getClass(), ex.getMessage());

        // Pre-increment makes the count include this failure, so the third failure shows the error
        // instead of retrying.
        if (++errorCount >= 3) {
            LOG.error("3 request errors. giving up");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showResults(R.string.setup_could_not_get_networks_from_piper_message);
                }
            });
        } else {
            LOG.error("retrying in {}s.", 3 * errorCount);
            // The delay grows with the count: 3000 ms after the first failure and 6000 ms after
            // the second. The retry goes through loadNetworks, so it is skipped if another request
            // started in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNetworks();
                }
            }, 3000 * errorCount);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (currentRequest != null) {
            // Cancelling the request and then removing every pending runnable keeps a retry or
            // result posted before the pause from running later.
            currentRequest.cancel();
            currentRequest = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, which restarts loading after onPause dropped a pending retry.
        loadNetworks();
    }

    @Override
    public void onConnect(WifiNetwork network) {
        selectNetwork(network);
    }

    //endregion
}
