/*
 * Makes a framework PreferenceActivity behave like an AppCompat activity by routing lifecycle
 * callbacks, content views, the menu inflater, title changes and menu invalidation through one
 * AppCompatDelegate. The delegate supplies the action bar that setupToolbar and applyTheme dress.
 * getPiperController and getDataSet reach the backend held by the application object.
 */
package com.evvovio.piper.settings;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.elnotra.piper.base.ThemeColors;

/**
 * Base of the preference screens: a PreferenceActivity with the app's action bar (through an
 * AppCompat delegate) and access to the session.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    /**
     * Created on first use by getDelegate, so even the earliest lifecycle call finds it; every
     * delegated method goes through that getter.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat needs its view factory installed and its own onCreate run before the
        // framework's onCreate, so that views inflated afterwards get the AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // No AppCompatCallback is passed, so the delegate reports no action mode events back
            // to the activity.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Null when the theme gives the delegate no action bar, hence the null checks in setupToolbar
     * and applyTheme.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Shows the activity's title in the theme's action bar.
     */
    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
        }
    }

    /**
     * Gives the action bar the app's rounded background in the theme's primary colour, as
     * ThemedActivity does for the other screens.
     */
    protected void applyTheme() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Drawable background = ContextCompat.getDrawable(this, R.drawable.rounders);
            // MULTIPLY scales the drawable's own pixels by the primary colour, so its shape and
            // transparent corners stay while its colour follows the theme.
            background.setColorFilter(new ThemeColors(this).resolveAttrColor(R.attr.colorPrimary), PorterDuff.Mode.MULTIPLY);
            actionBar.setBackgroundDrawable(background);
        }
    }

    /**
     * Casts the application to PiperApplication; getDataSet below goes through the same path.
     */
    public AppSessionManager getPiperController() {
        return ((PiperApplication) getApplication()).getBackend();
    }

    public DataSet<?> getDataSet(int index) {
        return getPiperController().getDataSet(index);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // All content goes through the delegate, so it is placed under the delegate's decor and
        // action bar rather than the framework's.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passed on so the delegate's action bar shows the same title as the window.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Routed only to the delegate, which rebuilds the menu shown in its action bar; the
        // framework version is not called.
        getDelegate().invalidateOptionsMenu();
    }
}
