package com.evvovio.piper.util;

import android.content.res.Resources;

/**
 * Picks one of four string resources by index (0, 1, 2, anything else) and formats
 * it with that index. If the picked resource is unset or missing, the fallback
 * resource is used instead.
 */
public class ResourceStringPicker {
    private int firstResId;
    private int secondResId;
    private int thirdResId;
    private int fourthResId;
    private int fallbackResId;

    public ResourceStringPicker(int first, int second, int third, int fourth, int fallback) {
        this.firstResId = first;
        this.secondResId = second;
        this.thirdResId = third;
        this.fourthResId = fourth;
        this.fallbackResId = fallback;
    }

    /**
     * Any index other than 0, 1 or 2, including negative ones, picks the fourth resource. The
     * index is also passed as the format argument, so "%1$d" renders as that index.
     */
    public String getString(Resources re, int index) {
        int resourceIndex = (index == 0) ? firstResId
                : (index == 1) ? secondResId
                : (index == 2) ? thirdResId
                : fourthResId;
        String message = getFormattedStringOrNull(re, resourceIndex, index);
        // If the fallback is also unset or missing, the result is null.
        if (message == null) message = getFormattedStringOrNull(re, fallbackResId, index);

        return message;
    }

    private String getFormattedStringOrNull(Resources re, int resourceId, int index) {
        try {
            // A resource ID of 0 is never valid, so 0 is used to mean "no string for this index".
            if (resourceId == 0) {
                // no resource set for this index
                return null;
            }
            return re.getString(resourceId, Integer.valueOf(index));
        } catch (Resources.NotFoundException ex) {
            // resource missing
            return null;
        }
    }

}
