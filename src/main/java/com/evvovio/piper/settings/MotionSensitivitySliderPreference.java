package com.evvovio.piper.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.evvovio.piper.R;

/**
 * Used to constrain motion threshold choices to a valid range based on a step size.
 */
public class MotionSensitivitySliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int currentThreshold;
    private int minThreshold;
    private int maxThreshold;

    /**
     * Negative so a larger slider progress gives a lower threshold; progress 0 maps to
     * maxThreshold.
     */
    private int stepSize = -5; //reverse by using negative
    private PreferenceViewHelper viewHelper = new PreferenceViewHelper();


    public MotionSensitivitySliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.pref_motion_threshold);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Limits are read on each bind so the slider always follows the current resources.
        this.minThreshold = getContext().getResources().getInteger(R.integer.limit_min_motion_threshold);
        this.maxThreshold = getContext().getResources().getInteger(R.integer.limit_max_motion_threshold);
        // With nothing stored yet, the slider starts at minThreshold, which is the far end of the
        // bar.
        this.currentThreshold = getPersistedInt(minThreshold);

        SeekBar slider = (SeekBar) view.findViewById(R.id.sensitivity_slider);

        configureSlider(
                slider,
                this.maxThreshold,
                this.minThreshold,
                this.stepSize,
                this.currentThreshold
        );


    }

    protected void configureSlider(SeekBar slider, int maxThreshold, int minThreshold, int stepSize, int currentThreshold) {
        //slider is based on a zero offset
        int maxProgress = toProgress(minThreshold);
        int currentProgress = toProgress(currentThreshold);
        slider.setMax(maxProgress);
        slider.setProgress(currentProgress);
        slider.setOnSeekBarChangeListener(this);
    }

    /**
     * Converts to a 0 min value; primarily used for configuring the slider.
     * @param threshold A threshold value between {@code maxThreshold} and {@code minThreshold}
     * @return The value the SeekBar will display.
     */
    protected int toProgress(int threshold) {
        // Integer division drops off-step values: with max 50 and step -5, a threshold of 47 gives
        // 0.6, which becomes 0.
        return (threshold - maxThreshold)/stepSize;

    }

    /**
     * Converts from a SeekBar's progress value to the corresponding motion threshold value.
     * @param progress A value between zero and {@code maxProgress} (see {@code configureSlider}
     * @return A valid threshold value.
     */
    protected int toThreshold(int progress) {
        // Reverses toProgress: progress 3 with max 50 and step -5 gives 35.
        return maxThreshold + (stepSize * progress);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // don't care
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // don't care

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Changes are handled only when the drag ends, so one drag produces a single listener call
        // and write.
        int newThreshold = toThreshold(seekBar.getProgress());

        if (this.currentThreshold != newThreshold) {
            // If the listener rejects the value, nothing is persisted and the slider goes back to
            // the stored threshold.
            if (callChangeListener(newThreshold)) {

                // Don't persist until the callChangeListener() confirms it with us.
                persistInt(newThreshold);
                this.currentThreshold = newThreshold;
            } else {
                // Snap our slider back.
                seekBar.setProgress(toProgress(this.currentThreshold));
            }

        }

    }
}
