/*
 * Formats dates and times with the device locale and user settings, using the medium date and time
 * formats that Android returns when the formatter is constructed.
 */
package com.evvovio.piper.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public class DateFormatter {

    private DateFormat dateFormat, timeFormat;

    public DateFormatter(Context context) {
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public CharSequence formatDate(Date date) {
        return dateFormat.format(date);
    }

    public CharSequence formatTime(Date time) {
        return timeFormat.format(time);
    }

}
