/*
 * Draws a horizontal track with two circular thumbs and turns touches into a selected range.
 * Selected values are held as doubles: toScreen maps them to x positions between left() and
 * right(), and toRangeValue maps an x back, rounded to the value type by toValue. A touch picks a
 * thumb on ACTION_DOWN, and moveThumb updates it on every following event. Depending on
 * setNotifyWhileDragging, the listener hears of changes on each move or once on release. The
 * thumbs may meet but never cross.
 */
package com.evvovio.piper.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.elnotra.piper.base.ThemeColors;

/**
 * A seek bar with two thumbs that selects a range between an absolute minimum and maximum, in
 * whole steps of the value type.
 *
 * @param <T> the value type, such as Integer
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * Doubles let one code path serve every Number type; both start at the absolute ends, so the
     * whole range is selected at first.
     */
    private double selectedMin;
    private double selectedMax;
    /**
     * When false, the default, the listener is called once per gesture on release; when true, it
     * is called on every thumb move and not again on release.
     */
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final int activeColor;
    private final int inactiveColor;
    /** The thumb being dragged: -1 none, 0 min, 1 max. */
    private int pressedThumb = -1;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.selectedMin = absoluteMin.doubleValue();
        this.selectedMax = absoluteMax.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by screen density, so a 12dp radius on a density-2 screen is 24
        // pixels.
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        ThemeColors colors = new ThemeColors(context);
        activeColor = colors.controlColor(true);
        inactiveColor = colors.controlColor(false);
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    /** The minimum is kept within the absolute range and not above the selected maximum. */
    public void setSelectedMinValue(T value) {
        // Example: with absolute 0..100 and selectedMax 60, passing 80 gives 60 and passing -5
        // gives 0.
        selectedMin = Math.max(absoluteMin.doubleValue(), Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    /** The maximum is kept within the absolute range and not below the selected minimum. */
    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(absoluteMax.doubleValue(), Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Number number;
        // The conversion follows the runtime type of absoluteMin. Integer and Long are rounded to
        // the nearest whole number, so 50.5 becomes 51; Float is narrowed; any other type is
        // returned as a Double.
        if (absoluteMin instanceof Integer) {
            number = (int) Math.round(value);
        } else if (absoluteMin instanceof Long) {
            number = Math.round(value);
        } else if (absoluteMin instanceof Float) {
            number = (float) value;
        } else {
            number = value;
        }
        return (T) number;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height fits one thumb diameter plus vertical padding; the width is whatever the
        // parent offers.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private float left() {
        // The track ends are inset by one thumb radius, so a thumb at either extreme is drawn
        // fully inside the padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toScreen(double value) {
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        // A zero span would divide by zero, so an empty absolute range draws every value at the
        // left end.
        double fraction = span == 0 ? 0 : (value - absoluteMin.doubleValue()) / span;
        return (float) (left() + fraction * (right() - left()));
    }

    private double toRangeValue(float x) {
        float width = right() - left();
        // Touches beyond the track are clamped to its ends. Example: with absolute 0..100, left()
        // 20 and right() 220, x 121 gives fraction 0.505 and value 50.5, which an Integer bar
        // rounds to 51.
        double fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - left()) / width));
        return toValue(absoluteMin.doubleValue() + fraction * (absoluteMax.doubleValue() - absoluteMin.doubleValue())).doubleValue();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Thumb centres sit one radius below the top padding, matching the measured height.
        float centerY = getPaddingTop() + thumbRadius;
        float minX = toScreen(selectedMin);
        float maxX = toScreen(selectedMax);

        // The full track is drawn in the inactive colour first; the selected stretch and both
        // thumbs are then drawn over it in the active colour.
        paint.setColor(inactiveColor);
        canvas.drawRect(left(), centerY - lineHeight / 2, right(), centerY + lineHeight / 2, paint);
        paint.setColor(activeColor);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch passes to views beneath it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie, the one that can still move toward the touch.
                float toMin = Math.abs(x - toScreen(selectedMin));
                float toMax = Math.abs(x - toScreen(selectedMax));
                pressedThumb = toMin < toMax || (toMin == toMax && x < toScreen(selectedMin)) ? 0 : 1;
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged;
                // this is released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point at once, not only on the first move.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb >= 0) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before the thumb is released; the listener is
                // notified here only if it was not already told on each move.
                if (pressedThumb >= 0) {
                    moveThumb(x);
                    pressedThumb = -1;
                    if (!notifyWhileDragging) {
                        notifyListener();
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        double value = toRangeValue(x);
        if (pressedThumb == 0) {
            // The dragged thumb is clamped against the other, so the min thumb stops at
            // selectedMax and the max thumb at selectedMin.
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
        if (notifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            // Values are reported in the bar's own type, converted by toValue.
            listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
