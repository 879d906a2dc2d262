/*
 * Describes one series of timeline ticks: the Calendar field and step used to place them, the icon
 * drawn at each tick, the date format for the label, and the paint that measures and draws that
 * text.
 */
package com.elnotra.piper.timeline;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

class TimeTick
{
    int calendarField;
    int amount;
    Drawable icon;
    int iconWidth;
    int iconHeight;
    private TextPaint paint;
    float labelOffset;
    float paddingX, paddingY;
    float labelGap;
    String format;
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private boolean visible;
    float scale;

    TimeTick(final int calendarField, final int amount, final Drawable icon, final String format, final TextPaint paint)
    {
        this(calendarField, amount, icon, format, paint, 0.0f, 0.0f);
    }

    TimeTick(final int calendarField, final int amount, final Drawable icon, final String format, final TextPaint paint,
                    final float paddingX, final float paddingY)
    {
        this.calendarField = calendarField;
        this.amount = amount;
        this.format = format;

        // triggers setting fontMetrics
        setPaint(paint);

        // icon must be non-null; its intrinsic size fixes the icon bounds used in layout.
        this.icon = icon;
        this.iconHeight = icon.getIntrinsicHeight();
        this.iconWidth = icon.getIntrinsicWidth();
        this.labelGap = 10.0f;
        labelOffset = 0.0f;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        scale = 1.0f;
    }

    public TextPaint getPaint() { return paint; }

    /** Sets the paint and reads its font metrics. */
    public void setPaint(final TextPaint paint)
    {
        // A null paint keeps the previous metrics, which start as all zeros, so label width and
        // height then come out as 0.
        this.paint = paint;
        if (paint != null)
        {
            paint.getFontMetrics(fontMetrics);
        }
    }

    public float measureLabel(final String text)
    {
        return text != null && paint != null ? paint.measureText(text) : 0.0f;
    }

    /**
     * @return the height of the label text in pixels
     */
    public float getLabelHeight()
    {
        // Computed as -top minus bottom; with top -20 and bottom 5, this gives 15.
        return -fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * Returns false unless visible has been set; TimeSegmentView skips drawing such ticks.
     */
    public boolean isVisible() { return visible; }
};
