/*
 * An EditTextPreference made from XML attributes that holds a PreferenceViewHelper but adds no
 * behavior of its own.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class PiperEditTextPreference extends EditTextPreference {

    private PreferenceViewHelper viewHelper = new PreferenceViewHelper();

    public PiperEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
