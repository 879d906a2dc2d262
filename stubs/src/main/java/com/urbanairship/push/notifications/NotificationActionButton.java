// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.push.notifications;

/**
 * Stand-in for an Urban Airship notification action button and its builder: keeps what it is
 * given. Its id comes back to the receiver as the pressed button's id.
 */
public class NotificationActionButton {

    private final String id;
    private final int priority;
    private final int order;
    private final boolean foreground;

    private NotificationActionButton(Builder builder) {
        id = builder.id;
        priority = builder.priority;
        order = builder.order;
        foreground = builder.foreground;
    }

    public String getId() {
        return id;
    }

    public static class Builder {

        private final String id;
        private int priority;
        private int order;
        private boolean foreground;

        public Builder(String id) {
            this.id = id;
        }

        public Builder a(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder b(int order) {
            this.order = order;
            return this;
        }

        /** Whether pressing the button brings the app to the foreground. */
        public Builder setPerformsInForeground(boolean foreground) {
            this.foreground = foreground;
            return this;
        }

        public NotificationActionButton build() {
            return new NotificationActionButton(this);
        }
    }
}
