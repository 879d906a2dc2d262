// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Urban Airship SDK's entry point. No push service is reached: take-off keeps the
 * config and builds the push manager, and ready callbacks run on the main thread. A repeated take-off
 * for the same application keeps the instance; one for another application starts a new one.
 */
public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship instance;
    private static final List<OnReadyCallback> waiting = new ArrayList<>();

    private final Application application;
    private final AirshipConfigOptions config;
    private final PushManager pushManager;
    private final Analytics analytics = new Analytics();

    private UAirship(Application application, AirshipConfigOptions config) {
        this.application = application;
        this.config = config;
        this.pushManager = new PushManager(application);
    }

    /** Called before take-off; this stand-in has nothing to prepare. */
    public static void b() {
    }

    /** Take-off: keeps the config, then calls back when ready. */
    public static void takeOff(Application application, AirshipConfigOptions config, OnReadyCallback callback) {
        List<OnReadyCallback> ready;
        synchronized (UAirship.class) {
            // A take-off for a different application starts a new instance here, while the Airship
            // SDK logs an error and ignores any repeated take-off.
            if (instance == null || instance.application != application) {
                instance = new UAirship(application, config);
            }
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (OnReadyCallback waiter : ready) {
            callBack(waiter);
        }
        shared(callback);
    }

    /** Calls back when ready: at once (posted) after take-off, or when take-off runs. */
    public static void shared(OnReadyCallback callback) {
        synchronized (UAirship.class) {
            if (instance == null) {
                waiting.add(callback);
                return;
            }
        }
        callBack(callback);
    }

    /** The instance, or null before take-off. */
    public static synchronized UAirship shared() {
        // Before take-off this stub returns null at once, where the Airship SDK waits for take-off
        // and throws if takeOff was never called.
        return instance;
    }

    private static void callBack(final OnReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAirshipReady(shared());
            }
        });
    }

    public AirshipConfigOptions getConfig() {
        return config;
    }

    /** The push manager. */
    public PushManager getPushManager() {
        return pushManager;
    }

    /** The analytics. */
    public Analytics getAnalytics() {
        return analytics;
    }

    public Application getApplication() {
        return application;
    }
}
