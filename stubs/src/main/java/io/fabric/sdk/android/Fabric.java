// Stand-in for the Fabric SDK, which no registry reachable here serves.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric: keeps the context and the kits it is started with.
 */
public class Fabric {

    private static Fabric instance;

    private final Context context;
    private final List<Object> kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    /** Starts Fabric with the given kits. */
    public static synchronized Fabric with(Context context, Object... kits) {
        // Each call replaces the instance here, where Fabric keeps the first one it set up.
        instance = new Fabric(context, kits);
        return instance;
    }

    public static synchronized Fabric getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public List<Object> getKits() {
        return kits;
    }
}
