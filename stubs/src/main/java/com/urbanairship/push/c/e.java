// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship.push.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an Urban Airship notification action button group and its builder.
 */
public class e {

    private final List<d> buttons;

    private e(List<d> buttons) {
        this.buttons = Collections.unmodifiableList(new ArrayList<>(buttons));
    }

    public List<d> getButtons() {
        return buttons;
    }

    public static class a_2 {

        private final List<d> buttons = new ArrayList<>();

        public a_2 a(d button) {
            buttons.add(button);
            return this;
        }

        public e a() {
            return new e(buttons);
        }
    }
}
