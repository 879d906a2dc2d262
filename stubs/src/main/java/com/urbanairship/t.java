// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.a.b;
import com.urbanairship.push.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Urban Airship SDK's entry point. No push service is reached: take-off keeps the
 * config and builds the push manager, and ready callbacks run on the main thread. A repeated take-off
 * for the same application keeps the instance; one for another application starts a new one.
 */
public class t extends UAirship {

    public interface a_2 {
        void a(t airship);
    }

    private static t instance;
    private static final List<a_2> waiting = new ArrayList<>();

    private final Application application;
    private final c_2 config;
    private final i pushManager;
    private final b analytics = new b();

    private t(Application application, c_2 config) {
        this.application = application;
        this.config = config;
        this.pushManager = new i(application);
    }

    /** Called before take-off; this stand-in has nothing to prepare. */
    public static void b() {
    }

    /** Take-off: keeps the config, then calls back when ready. */
    public static void a(Application application, c_2 config, a_2 callback) {
        List<a_2> ready;
        synchronized (t.class) {
            if (instance == null || instance.application != application) {
                instance = new t(application, config);
            }
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (a_2 waiter : ready) {
            callBack(waiter);
        }
        a(callback);
    }

    /** Calls back when ready: at once (posted) after take-off, or when take-off runs. */
    public static void a(a_2 callback) {
        synchronized (t.class) {
            if (instance == null) {
                waiting.add(callback);
                return;
            }
        }
        callBack(callback);
    }

    /** The instance, or null before take-off. */
    public static synchronized t a() {
        return instance;
    }

    private static void callBack(final a_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(a());
            }
        });
    }

    public c_2 getConfig() {
        return config;
    }

    @Override
    public i p() {
        return pushManager;
    }

    /** The analytics. */
    public b t() {
        return analytics;
    }

    public Application getApplication() {
        return application;
    }
}
