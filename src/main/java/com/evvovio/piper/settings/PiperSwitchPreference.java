/*
 * A SwitchPreference whose row is styled by PreferenceViewHelper after the stock binding, each
 * time the view is bound.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

public class PiperSwitchPreference extends SwitchPreference {

    private PreferenceViewHelper viewHelper = new PreferenceViewHelper();

    public PiperSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        viewHelper.bindView(view);
    }
}
