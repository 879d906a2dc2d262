// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship;

/**
 * Stand-in for the Urban Airship SDK's entry point under its plain name. It is the same object as
 * {@link t} (the name most callers use), so both share one instance and one push manager.
 */
public abstract class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    /** Calls back on the main thread once take-off has run. */
    public static void shared(final OnReadyCallback callback) {
        t.a(new t.a_2() {
            @Override
            public void a(t airship) {
                callback.onAirshipReady(airship);
            }
        });
    }

    /** The push manager. */
    public abstract com.urbanairship.push.i p();
}
