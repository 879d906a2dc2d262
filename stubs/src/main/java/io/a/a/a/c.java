// Stand-in for the Fabric SDK, which no registry serves under these names.
package io.a.a.a;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric: keeps the context and the kits it is started with.
 */
public class c {

    private static c instance;

    private final Context context;
    private final List<Object> kits;

    private c(Context context, Object[] kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    /** Starts Fabric with the given kits. */
    public static synchronized c a(Context context, Object... kits) {
        instance = new c(context, kits);
        return instance;
    }

    public static synchronized c getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public List<Object> getKits() {
        return kits;
    }
}
