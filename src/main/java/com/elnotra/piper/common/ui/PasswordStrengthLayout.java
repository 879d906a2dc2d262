/*
 * Shows a password strength label and a progress bar, driven by one display-state object per
 * Strength value. Each state carries a label, text color, visibility, progress and bar tint. Its
 * apply() pushes these onto the views it reaches through its reference back to the layout. Callers
 * pick a level with setState and then call updateState to render it; until a level is set, the
 * DEFAULT state is used. A help view opens a requirements dialog in the hosting activity.
 */
package com.elnotra.piper.common.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.elnotra.piper.base.ThemeColors;

public class PasswordStrengthLayout extends LinearLayout implements View.OnClickListener {
    private TextView levelText;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    /**
     * Map owned by this instance; its states point at this layout.
     */
    private SparseArray<PasswordState> states = new SparseArray<>();
    private PasswordState currentState;
    private ThemeColors colorHelper;

    /**
     * Only FAIR and GOOD count as passing; the other four levels fail.
     */
    public enum Strength {
        DEFAULT {
            public boolean isPassing() { return false; }
        },
        INVALID {
            public boolean isPassing() { return false; }
        },
        TOO_SHORT {
            public boolean isPassing() { return false; }
        },
        WEAK {
            public boolean isPassing() { return false; }
        },
        FAIR {
            public boolean isPassing() { return true; }
        },
        GOOD {
            public boolean isPassing() { return true; }
        };

        public abstract boolean isPassing();
    }

    public PasswordStrengthLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        initStates(context);
    }

    public PasswordStrengthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initStates(context);
    }

    public PasswordStrengthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        initStates(context);
    }

    public void initStates(Context context) {
        colorHelper = new ThemeColors(context);
        // With attachToRoot true, the inflated children are added to this view and the returned
        // root is this layout, so the lookups below search its own subtree.
        View rootView = inflater.inflate(R.layout.layout_password_strength, this, true);
        rootView.findViewById(R.id.help).setOnClickListener(this);
        levelText = (TextView) rootView.findViewById(R.id.password_strength_level);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        states.put(Strength.DEFAULT.ordinal(), new DefaultState(this));
        states.put(Strength.INVALID.ordinal(), new InvalidState(this));
        states.put(Strength.TOO_SHORT.ordinal(), new TooShortState(this));
        states.put(Strength.WEAK.ordinal(), new WeakState(this));
        states.put(Strength.FAIR.ordinal(), new FairState(this));
        states.put(Strength.GOOD.ordinal(), new GoodState(this));

        // Renders DEFAULT right away: a hidden label and an empty bar.
        updateState();
    }

    /**
     * Updates the display with the current {@link PasswordState}.
     */
    public void updateState() {
        // Covers a call made before any setState.
        if (currentState == null) {
            currentState = states.get(Strength.DEFAULT.ordinal());
        }
        currentState.apply();
    }

    public PasswordState getState() {
        return currentState;
    }

    /**
     * Updates the internal state with the provided state name.
     * @param state strength level whose state becomes current
     */
    public void setState(Strength state) {
        // Only swaps the state object; nothing is redrawn until updateState runs.
        currentState = states.get(state.ordinal());
    }

    /**
     * Sets the color tint of the progress bar.
     *
     * @param tint color or attribute to tint
     */
    private void setProgressTint(int tint) {
        // A tint of 0 changes nothing, so after DEFAULT the bar keeps the tint the previous state
        // applied.
        if (tint != 0) {
            LayerDrawable progress = (LayerDrawable) progressBar.getProgressDrawable();
            // The progress drawable must be a LayerDrawable. Only layer 1 is tinted, and SRC_ATOP
            // keeps that layer's shape while replacing its color.
            progress.getDrawable(1).setColorFilter(colorHelper.getColor(tint), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Display state for a password strength level.
     */
    public static class PasswordState {
        /**
         * Each subclass constructor fills these values; layout must be set before apply runs.
         */
        int labelRes;
        String message;
        int colorRes;
        int visibility;
        int progress;
        int tintRes;

        PasswordStrengthLayout layout;

        protected void apply(){
            layout.levelText.setText(labelRes);
            layout.levelText.setTextColor(layout.colorHelper.getColor(colorRes));
            layout.levelText.setVisibility(visibility);
            // API 24 and later animate through setProgress; older versions animate the "progress"
            // property with ObjectAnimator instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                layout.progressBar.setProgress(progress, true);
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(layout.progressBar, "progress", progress);
                animation.setDuration(300); // 0.3 second
                animation.start();
            }
            layout.setProgressTint(tintRes);
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Empty-strength state of a password.
     */
    private static class DefaultState extends PasswordState {

        private DefaultState(PasswordStrengthLayout layout) {
            this.layout = layout;
            labelRes = R.string.account_password_strength_too_short_label;
            message = layout.getContext().getString(R.string.account_password_strength_too_short_error);
            colorRes = R.color.piper_disabled;
            visibility = GONE;
            progress = 0;
            tintRes = 0;
        }

    }

    /**
     * Invalid password state. Keeps the current progress, showing at least a quarter.
     */
    private static class InvalidState extends PasswordState {

        /**
         * progress stays at its default 0 and is never read, because this state's apply does not
         * use it.
         */
        private InvalidState(PasswordStrengthLayout layout) {
            this.layout = layout;
            labelRes = R.string.account_password_strength_invalid_label;
            message = layout.getContext().getString(R.string.account_password_strength_does_not_meet_requirements_label);
            colorRes = R.color.piper_security_red;
            visibility = VISIBLE;
            tintRes = R.color.piper_security_red;
        }

        /**
         * Unlike the base apply, this keeps the bar where the previous state left it; only an
         * empty bar jumps to 25, with no animation.
         */
        @Override
        protected void apply() {
            layout.levelText.setText(labelRes);
            layout.levelText.setTextColor(layout.colorHelper.getColor(colorRes));
            layout.levelText.setVisibility(visibility);
            if (layout.progressBar.getProgress() == 0) {
                layout.progressBar.setProgress(25);
            }
            layout.setProgressTint(tintRes);
        }
    }

    /**
     * Invalid password - too short
     */
    private static class TooShortState extends PasswordState {

        private TooShortState(PasswordStrengthLayout layout) {
            this.layout = layout;
            labelRes = R.string.account_password_strength_too_short_label;
            message = layout.getContext().getString(R.string.account_password_strength_too_short_error);
            colorRes = R.color.piper_security_red;
            visibility = VISIBLE;
            progress = 25;
            tintRes = R.color.piper_security_red;
        }

    }

    /**
     * Invalid password - weak
     */
    private static class WeakState extends PasswordState {

        private WeakState(PasswordStrengthLayout layout) {
            this.layout = layout;
            labelRes = R.string.account_password_strength_weak_label;
            message = layout.getContext().getString(R.string.account_password_strength_does_not_meet_requirements_label);
            colorRes = R.color.piper_security_red;
            visibility = VISIBLE;
            progress = 50;
            tintRes = R.color.piper_security_red;
        }

    }

    /**
     * Valid password - fair
     */
    private static class FairState extends PasswordState {

        private FairState(PasswordStrengthLayout layout) {
            this.layout = layout;
            labelRes = R.string.account_password_strength_fair_label;
            // FAIR and GOOD carry an empty message, so there is no error text for passing levels.
            message = "";
            colorRes = R.color.piper_notable_yellow;
            visibility = VISIBLE;
            progress = 75;
            tintRes = R.color.piper_notable_yellow;
        }

    }

    /**
     * Valid password - good
     */
    private static class GoodState extends PasswordState {

        private GoodState(PasswordStrengthLayout layout) {
            this.layout = layout;
            labelRes = R.string.account_password_strength_good_label;
            message = "";
            colorRes = R.color.piper_good_green;
            visibility = VISIBLE;
            progress = 100;
            tintRes = R.color.piper_good_green;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help:
                // The dialog is built before the activity check, so it is simply dropped when no
                // activity is found.
                MessageDialogFragment message = MessageDialogFragment.newInstanceWithIds(
                        R.string.account_password_strength_requirements_title,
                        R.string.account_password_strength_requirements_title,
                        R.string.account_password_strength_requirements_message,
                        R.string.app_ok_action,
                        0);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The title text doubles as the fragment tag.
                    message.show(activity.getSupportFragmentManager(), getContext().getString(R.string.account_password_strength_requirements_title));
                }
                break;
        }
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        // The view's context may be wrapped, so base contexts are unwrapped until an Activity
        // appears; a chain without one yields null. That activity must be a FragmentActivity, or
        // the cast throws.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (FragmentActivity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Resetting to 0 means that after the next attach, apply animates up from an empty bar,
        // and InvalidState sees 0 and raises it to 25.
        progressBar.setProgress(0);
    }
}
