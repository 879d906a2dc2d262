/*
 * Keeps one Binding per preference key and installs it as that preference's change listener. The
 * bindPreference overloads either turn on value display in the summary or add a
 * CloudPreferenceBinder to the binding's list. A change updates the summary at once and is handed
 * to each binder later on the main thread.
 */
package com.evvovio.piper.settings;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the settings pages: access to the session and the hosting activity, and preference
 * bindings. A preference may be bound to several binders (each sends its own field) and may show
 * its value as its summary.
 */
public class PiperPreferenceFragment extends PreferenceFragment {

    /**
     * One Binding per preference key, kept for the life of the fragment.
     */
    private final Map<String, Binding> bindings = new HashMap<>();

    /**
     * The session, or null while the fragment is not attached.
     */
    public AppSessionManager getAppSessionManager() {
        Activity activity = getActivity();
        return activity != null ? ((PiperApplication) activity.getApplication()).getBackend() : null;
    }

    /**
     * The hosting activity, or null while the fragment is not attached.
     */
    public BasePreferenceActivity getPiperActivity() {
        Activity activity = getActivity();
        return activity instanceof BasePreferenceActivity ? (BasePreferenceActivity) activity : null;
    }

    public Preference findPreferenceByKey(int keyRes) {
        return findPreference(getString(keyRes));
    }

    /**
     * Shows the preference's value as its summary, now and after each change.
     */
    public void bindPreference(CloudPreferenceBinder binder, int keyRes) {
        Binding binding = getBinding(keyRes);
        if (binding != null) {
            binding.showsValue = true;
            // Reads the raw stored value; a key that was never stored gives null, which falls back
            // to the original summary.
            Object value = binding.preference.getSharedPreferences().getAll().get(binding.preference.getKey());
            binding.showValue(value);
        }
    }

    /**
     * Sends each change of the preference to the binder as the given field.
     */
    public void bindPreference(CloudPreferenceBinder binder, int keyRes, String field) {
        Binding binding = getBinding(keyRes);
        if (binding != null) {
            binder.bindField(binding.preference.getKey(), field);
            // A binder is listed once per preference, so a change reaches it once even if it is
            // bound again, while bindField keeps the latest field.
            if (!binding.binders.contains(binder)) {
                binding.binders.add(binder);
            }
        }
    }

    private Binding getBinding(int keyRes) {
        Preference preference = findPreferenceByKey(keyRes);
        if (preference == null) {
            return null;
        }
        Binding binding = bindings.get(preference.getKey());
        // A different Preference object under the same key gets a fresh Binding, and the binders
        // collected for the old object are dropped.
        if (binding == null || binding.preference != preference) {
            binding = new Binding(preference);
            bindings.put(preference.getKey(), binding);
        }
        // Installed on every call, replacing any other change listener that was set on this
        // preference.
        preference.setOnPreferenceChangeListener(binding);
        return binding;
    }

    private static class Binding implements Preference.OnPreferenceChangeListener {
        final Preference preference;
        final List<CloudPreferenceBinder> binders = new ArrayList<>();
        /**
         * The summary the preference had when first bound, shown whenever the value is empty or
         * has no list entry.
         */
        final CharSequence emptySummary;
        boolean showsValue;

        Binding(Preference preference) {
            this.preference = preference;
            this.emptySummary = preference.getSummary();
        }

        /**
         * Shows the new value and sends it once it is stored and the page's own change listeners
         * have run: a value they put back (a refused name) is not sent.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // The framework stores the value only after this method returns true, so the posted
            // check sees the stored result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Non-persistent preferences are always sent. A persistent one is sent only if
                    // its stored value still equals newValue, so a value that was put back in the
                    // meantime is not sent.
                    if (!preference.isPersistent()
                            || newValue.equals(preference.getSharedPreferences().getAll().get(preference.getKey()))) {
                        for (CloudPreferenceBinder binder : binders) {
                            binder.onPreferenceChange(preference, newValue);
                        }
                    }
                }
            });
            if (showsValue) {
                showValue(newValue);
            }
            return true;
        }

        void showValue(Object value) {
            CharSequence text = value != null ? value.toString() : null;
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                // For list preferences the summary is the entry label of the matching value: with
                // entries {"Low","High"} and values {"0","1"}, the value "1" gives index 1 and
                // shows "High", while an unknown value gives -1 and the original summary.
                int index = list.findIndexOfValue(value != null ? value.toString() : null);
                text = index >= 0 ? list.getEntries()[index] : null;
            }
            preference.setSummary(TextUtils.isEmpty(text) ? emptySummary : text);
        }
    }
}
