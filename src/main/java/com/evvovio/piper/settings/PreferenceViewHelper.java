/*
 * Adjusts a preference row after binding: the title may wrap, and the icon is tinted with the
 * theme's control colour, which differs for enabled and disabled rows.
 */
package com.evvovio.piper.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnotra.piper.base.ThemeColors;

/**
 * Styles a bound preference row the way the app's lists look: the title may wrap over several
 * lines, and the row's icon takes the theme's control colour for its enabled state.
 */
public class PreferenceViewHelper {

    public void bindView(View row) {
        // A custom row layout may lack either view, so each step is skipped when its view is not
        // found.
        TextView title = (TextView) row.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }

        ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
        if (icon != null) {
            ThemeColors colors = new ThemeColors(row.getContext());
            colors.tintImage(icon, colors.controlColor(row.isEnabled()));
        }
    }
}
