// Stand-in for the Google Play services SDK, which no registry serves under these names.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a location settings request and its builder: keeps what it is given.
 */
public class f {

    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    private f(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
        this.alwaysShow = alwaysShow;
    }

    public static class a_2 {

        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public a_2 a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public a_2 a(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public f a() {
            return new f(requests, alwaysShow);
        }
    }
}
