// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services API that a client can be built with.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
