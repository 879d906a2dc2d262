// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.push.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an Urban Airship notification action button group and its builder.
 */
public class NotificationActionButtonGroup {

    private final List<NotificationActionButton> buttons;

    private NotificationActionButtonGroup(List<NotificationActionButton> buttons) {
        this.buttons = Collections.unmodifiableList(new ArrayList<>(buttons));
    }

    public List<NotificationActionButton> getButtons() {
        return buttons;
    }

    public static class Builder {

        private final List<NotificationActionButton> buttons = new ArrayList<>();

        public Builder addNotificationActionButton(NotificationActionButton button) {
            buttons.add(button);
            return this;
        }

        public NotificationActionButtonGroup build() {
            return new NotificationActionButtonGroup(buttons);
        }
    }
}
