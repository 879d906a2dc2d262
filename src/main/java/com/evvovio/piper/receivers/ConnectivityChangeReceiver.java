/*
 * Each broadcast constructs a NetworkState from the context and discards it, so any work happens
 * in that constructor.
 */
package com.evvovio.piper.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvovio.piper.util.NetworkState;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		new NetworkState(context);
    }
}
