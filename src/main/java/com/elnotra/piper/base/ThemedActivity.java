/*
 * Activity base that gives the support action bar a rounded background tinted with the theme's
 * primary color, copies title changes into a custom action bar title view, and closes with a
 * slide-to-bottom exit animation.
 */
package com.elnotra.piper.base;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.PiperBaseActivity;

public class ThemedActivity extends PiperBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Drawable background = ContextCompat.getDrawable(this, R.drawable.rounders);
        ThemeColors colors = new ThemeColors(this);
        int colorPrimary = colors.resolveAttrColor(R.attr.colorPrimary);
        // MULTIPLY multiplies the drawable's pixels by colorPrimary, so white areas take the
        // primary color and transparent areas stay clear.
        background.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
        getSupportActionBar().setBackgroundDrawable(background);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        TextView titleView = null;

        // If there is no action bar or no custom view, titleView stays null and the title is not
        // copied.
        View customActionbar = getSupportActionBar() == null ? null : getSupportActionBar().getCustomView();
        if (customActionbar != null) {
            titleView = (TextView) customActionbar.findViewById(R.id.action_bar_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish(); an enter animation of 0 means none, and the closing
        // activity slides out downward.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

}
