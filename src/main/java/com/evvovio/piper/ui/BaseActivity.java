/*
 * Adds a check that reports whether another activity of the same task lies beneath this one.
 */
package com.evvovio.piper.ui;

/**
 * PiperBaseActivity for screens that can be opened on top of another one and offer the Home button
 * as a way back.
 */
public class BaseActivity extends PiperBaseActivity {

    /**
     * @return whether an activity of this task lies below this one to go back to
     */
    protected boolean canGoBack() {
        return !isTaskRoot();
    }
}
