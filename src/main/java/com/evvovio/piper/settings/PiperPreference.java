/*
 * A plain Preference whose row is styled by PreferenceViewHelper each time it is bound; the
 * one-argument constructor passes null attributes for code-built instances.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class PiperPreference extends Preference {

    private PreferenceViewHelper viewHelper = new PreferenceViewHelper();

    public PiperPreference(Context context) {
        this(context, null);
    }

    public PiperPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        viewHelper.bindView(view);
    }
}
