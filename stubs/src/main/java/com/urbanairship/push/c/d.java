// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship.push.c;

/**
 * Stand-in for an Urban Airship notification action button and its builder: keeps what it is
 * given. Its id comes back to the receiver as the pressed button's id.
 */
public class d {

    private final String id;
    private final int priority;
    private final int order;
    private final boolean foreground;

    private d(a_2 builder) {
        id = builder.id;
        priority = builder.priority;
        order = builder.order;
        foreground = builder.foreground;
    }

    public String getId() {
        return id;
    }

    public static class a_2 {

        private final String id;
        private int priority;
        private int order;
        private boolean foreground;

        public a_2(String id) {
            this.id = id;
        }

        public a_2 a(int priority) {
            this.priority = priority;
            return this;
        }

        public a_2 b(int order) {
            this.order = order;
            return this;
        }

        /** Whether pressing the button brings the app to the foreground. */
        public a_2 a(boolean foreground) {
            this.foreground = foreground;
            return this;
        }

        public d a() {
            return new d(this);
        }
    }
}
