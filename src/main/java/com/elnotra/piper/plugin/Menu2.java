/*
 * Notification action buttons a plugin contributes: a titled menu holds options, each with a
 * label, ordering numbers and an optional listener told the context and notification id.
 */
package com.elnotra.piper.plugin;

import android.content.Context;

import java.util.List;

/**
 * A group of notification action buttons that a plugin adds to pushes.
 */
public interface Menu2 {
    String getTitle();

    List<Option> getOptions();

    interface Option {
        /**
         * Also the button's id.
         */
        String getLabel();

        int getPriority();

        int getOrder();

        /**
         * May be null.
         */
        OptionListener getListener();
    }

    interface OptionListener {
        void onSelect(Context context, int notificationId);
    }
}
