/*
 * Draws one time segment of a timeline: tick icons with formatted time labels along the bottom,
 * and event badge icons along the top, each placed by its seconds offset scaled to the view width.
 * buildTicks sets the segment's absolute start and span and precomputes tick labels keyed by
 * second offset. onLayout turns those offsets and the events' start times into pixel bounds. draw
 * clips to the segment end, and onDraw paints the precomputed bounds. So buildTicks and setEvents
 * must come before layout, and layout and drawing share one reused DrawState scratch object.
 */
package com.elnotra.piper.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.evvovio.piper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSegmentView extends View {

	private static final Logger log = LoggerFactory.getLogger(TimeSegmentView.class);
	/**
	 * Minimum height read from a dimension resource; the suggested minimum width is twice this
	 * value.
	 */
	private int defaultHeight;
    private static final Paint tickPaint = new Paint();

    /**
     * Absolute start of the segment in seconds, on the same scale as System.currentTimeMillis() /
     * 1000; tick and event offsets are measured from it.
     */
    private int startSeconds;
    /**
     * Seconds spanned by the full view width. It is only replaced by a positive value, so it stays
     * 0 until buildTicks gets one, and onLayout and draw divide by it.
     */
    private int intervalSeconds;
    private List<TimelineEvent> events;
    /**
     * Copy of events.size() taken at each onLayout; onDraw and getEventIconWidth use this count,
     * not the live list size.
     */
    private int eventCount;

    /**
     * Tick labels keyed by their second offset from startSeconds, so two ticks at the same second
     * share one entry.
     */
    private SparseArray<TickLabel> labels = new SparseArray<TickLabel>();

    private int listIndex;
    /** For coordinating with lower part of the view size */
    private int topOfLowerPart;

    private int segmentEnd; // in seconds (relative to start of this segment)

    private int viewWidth;
    private int viewHeight;

    /**
     * Picks a size from a measure spec: the suggested size when unconstrained, the smaller of the
     * two under AT_MOST, the spec size under EXACTLY, and 1 for any other mode. Example: suggested
     * 200 under AT_MOST 150 gives 150.
     */
    public static int measureDimension(int suggestedSize, int measureSpec)
    {
        int result = 1;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch(specMode)
        {
            case MeasureSpec.UNSPECIFIED:
                //Something has forced the view to take it's own size
                result = suggestedSize;
                break;

            case MeasureSpec.AT_MOST:
                //We need to take the smallest size, the suggested or the restriction
                result = Math.min (suggestedSize, specSize);
                break;

            case MeasureSpec.EXACTLY:
            {
                result = specSize; break;
            }
        }
        return result;
    }

    public List<TimelineEvent> getEvents()
    {
        return events;
    }

    /**
     * The list is kept, not copied, so later changes to it take effect at the next onLayout, which
     * recounts it.
     */
    public void setEvents(final List<TimelineEvent> events)
    {
        this.events = events;
    }

    /**
     * Shared badge kinds. Each instance caches its drawable through a weak reference, so all
     * events of one kind reuse one icon until it is collected.
     */
    public static class EventBadge
    {
        static EventBadge MOTION = new EventBadge("motion", R.drawable.badge_motion);
        static EventBadge LOUD_SOUND = new EventBadge("loud_sound", R.drawable.badge_loud_sound);
        static EventBadge TEMPERATURE = new EventBadge("temperature", R.drawable.badge_temp);
        static EventBadge BINARY_SENSOR = new EventBadge("binary_sensor", R.drawable.badge_door);

        WeakReference<Drawable> iconRef;
        String name;
        int iconResId;

		EventBadge(final String name, final int iconResId)
		{
			this.name = name;
			this.iconResId = iconResId;
		}

        /**
         * Returns the cached drawable if it is still reachable; otherwise it loads the drawable
         * from the resource id again and caches the new one.
         */
        Drawable loadIcon(final Resources resources)
        {
            Drawable icon = null;
            if (iconRef != null)
            {
                icon = iconRef.get();
            }
            if (icon == null)
            {
                icon = resources.getDrawable(iconResId);
                iconRef = new WeakReference<Drawable>(icon);
            }

            return icon;
        }
    }

    /**
     * Start time in seconds plus a badge icon; bounds is filled in by onLayout. A null badge
     * leaves icon null, and such events are skipped in layout and drawing.
     */
    public static class TimelineEvent
    {
        int startSecond;
        EventBadge badge;
        Drawable icon;
        Rect bounds;

        TimelineEvent(final Context context, final int startSecond, final EventBadge badge)
        {
            this.startSecond = startSecond;
            this.badge = badge;
            if (badge != null)
            {
                this.icon = badge.loadIcon(context.getResources());
            }
            this.bounds = new Rect();
        }
    }

    public TimeSegmentView(final Context context)
    {
        super(context);
        readAttributes(null, 0);
    }

	public TimeSegmentView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public TimeSegmentView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

	/**
	 * Called from every constructor. Reads an integer at index 2 of the styleable as the span;
	 * buildTicks with start 0 and no tick series records it only when positive, and clears the
	 * labels.
	 */
	private void readAttributes(final AttributeSet attrs, final int defStyle)
	{
		defaultHeight = getResources().getDimensionPixelSize(R.dimen.timelineViewDefaultHeight);

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimeSegmentView, defStyle, 0);
        final int intervalSeconds = a.getInteger(2, 0);

        buildTicks(0, intervalSeconds, null);
        a.recycle();

        if (isInEditMode())
        {
            final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xCCFFFFFF);
            paint.setTextSize(getResources().getDimension(R.dimen.timeSegmentViewDefaultLabelTextSize));
            paint.setStrokeWidth(2);
            // In the layout editor, shows a sample: an hour-long span starting one hour before
            // now, with hourly ticks and two events.
            int seconds = (int)(System.currentTimeMillis() / 1000);
            seconds -= 3600;  // offset 1 hr before current time
            buildTicks(seconds, 3600, new TimeTick[]{
                    new TimeTick(Calendar.HOUR_OF_DAY, 1, getResources().getDrawable(R.drawable.timeline_tick_minute), getResources().getString(R.string.fmt_time_short_12h), null)
            });

            setEvents(new ArrayList<TimelineEvent>());
            getEvents().add(new TimelineEvent(getContext(), 10 * 60, EventBadge.BINARY_SENSOR));
            getEvents().add(new TimelineEvent(getContext(), 20 * 60, EventBadge.MOTION));
        }
	}

    /**
     * Sets the start and span, then rebuilds the labels for each tick series. Each series is
     * rounded down to a boundary of its field and stepped by amount; only steps within [start,
     * start + span) become labels. A span of 0 keeps the previous intervalSeconds but yields no
     * labels, because the end then equals the start.
     */
    public void buildTicks(final int startSeconds, final int intervalSeconds,
						   final TimeTick[] tickIntervals)
    {
        final Calendar calendar = Calendar.getInstance();
        final long startTimeMs = startSeconds * 1000L;
        final long endTimeMs = startTimeMs + (intervalSeconds * 1000L);

        this.startSeconds = startSeconds;
        if (intervalSeconds > 0)
        {
            this.intervalSeconds = intervalSeconds;
            segmentEnd = 0;
        }
        // Resets the segment end to the full span, so setSegmentEndSecondsAbsolute must be called
        // after this.
        segmentEnd = this.intervalSeconds;

        labels.clear();
        // Series are walked from last to first, so when two land on the same second, the earlier
        // array entry overwrites the later one in labels.
        if (tickIntervals != null) for(int i = tickIntervals.length - 1; i >= 0; i--)
        {
            final TimeTick tick = tickIntervals[i];
            if (tick.amount == 0)
            {
                log.debug("cannot draw ticks because tickInterval is 0");
                continue;
            }

            // first round down to nearest interval
            calendar.setTimeInMillis(startTimeMs);
            // DAY_OF_MONTH sets the hour to 0 and falls through to also clear the minutes.
            // HOUR_OF_DAY steps larger than 1 start from midnight, so 3-hour ticks fall on 00:00,
            // 03:00, 06:00 and so on. MINUTE keeps the minute and only clears the seconds.
            switch(tick.calendarField)
            {
                case Calendar.DAY_OF_MONTH:
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                case Calendar.HOUR_OF_DAY:
                    if (tick.amount > 1)
                    {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                    }
                    calendar.set(Calendar.MINUTE, 0);
                    break;
                case Calendar.MINUTE:
                    break;
                default:
                    log.debug("cannot draw ticks due to unsupported tickCalendarField {}", tick.calendarField);
                    continue;
            }
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Example: start 10:20:30, span 3600, hourly series. Rounding gives 10:00:00, which is
            // before the start and skipped. 11:00:00 gets seconds 2370. The next step, 12:00:00,
            // is past the end of 11:20:30 and stops the loop.
            while(calendar.getTimeInMillis() < endTimeMs)
            {
                if (calendar.getTimeInMillis() >= startTimeMs)
                {
                    final TickLabel label = newLabel();
                    label.tick = tick;
                    label.seconds = (int)(calendar.getTimeInMillis() - startTimeMs) / 1000;
                    if (tick.format != null)
                    {
                        label.text = DateFormat.format(tick.format, calendar).toString();
                    }
                    labels.put(label.seconds, label);
                }
                calendar.add(tick.calendarField, tick.amount);
            }
        }
    }

    private TickLabel newLabel()
    {
        return new TickLabel();
    }

    /**
     * Converts an absolute time to an offset from startSeconds; for example, start 1000 and
     * seconds 1900 give segmentEnd 900. Ticks at or after that offset are hidden, and drawing is
     * clipped there.
     */
    public void setSegmentEndSecondsAbsolute(final int seconds)
    {
        segmentEnd = seconds - startSeconds;
    }

    @Override
    protected int getSuggestedMinimumHeight()
    {
        return defaultHeight;
    }

    @Override
    protected int getSuggestedMinimumWidth()
    {
        return defaultHeight * 2;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        //Measure width and height
        final int width = measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /*
     * Coordinates the lower part of the view for layout purposes
     */
    public void setTopOfLowerPart(final int yLowerPart)
    {
        this.topOfLowerPart = yLowerPart;
    }

    /**
     * Precomputed tick: its series, its offset in seconds, its formatted text (null when the
     * series has no format) and pixel bounds set by onLayout.
     */
    static private class TickLabel
    {
        TimeTick tick;
        int seconds;
        Rect iconBounds = new Rect();
        RectF labelBounds = new RectF();
        String text;
        boolean hidden;
    }

    /**
     * Scratch fields reused by onLayout, draw and onDraw instead of locals, so no objects are
     * allocated per frame; its contents carry no meaning between calls.
     */
    private static class DrawState
    {
        TickLabel label;
        int tickIndex;
        TimelineEvent event;
        Rect clipRect = new Rect();
        Point point = new Point();
    }
    private DrawState drawState = new DrawState();

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;

        eventCount = events == null ? 0 : events.size();

        // we build individual ticks first
        final int n = labels.size();
        for(int i = 0; i < n; i++)
        {
            drawState.label = labels.valueAt(i);
            drawState.label.hidden = false;

            // The hidden flag is reset just above, so a later, larger segment end shows these
            // ticks again.
            if (drawState.label.seconds >= segmentEnd)
            {
                drawState.label.hidden = true;
                continue;
            }

            // calculate icon bounds
            drawState.label.iconBounds.set(0, 0, drawState.label.tick.iconWidth, drawState.label.tick.iconHeight);
            // The icon is centred on the tick's x position and sits on the bottom edge. Example:
            // seconds 1800, width 600 and span 3600 give x 300, so a 20-pixel icon gets left 290.
            drawState.label.iconBounds.offsetTo((drawState.label.seconds * viewWidth / intervalSeconds) -
                                    (drawState.label.iconBounds.right / 2), viewHeight - drawState.label.tick.iconHeight);
            // calculate label bounds
            drawState.label.labelBounds.set(0, 0, drawState.label.tick.measureLabel(drawState.label.text),
                    drawState.label.tick.getLabelHeight());
            // The label starts labelGap to the right of the icon's right edge and is centred
            // vertically in the band from topOfLowerPart to the bottom. Example: height 100,
            // topOfLowerPart 60 and label height 20 give a top of 70.
            drawState.label.labelBounds.offsetTo(
                    drawState.label.tick.labelGap + drawState.label.iconBounds.right,
                    (viewHeight - topOfLowerPart - drawState.label.labelBounds.bottom) / 2.0f + topOfLowerPart);
        }
        // calc bounds of event icons
        for(int i = 0; i < eventCount; i++)
        {
            drawState.event = events.get(i);
            if (drawState.event.icon != null)
            {
                // Square badge one third of the view height, centred on the event's offset from
                // startSeconds and placed at the top padding. Example: height 90 gives a 30 by 30
                // box.
                drawState.event.bounds.set(0, 0, 0, (int)(viewHeight * 0.33333334f));
                drawState.event.bounds.right = drawState.event.bounds.bottom;
                drawState.event.bounds.offsetTo((drawState.event.startSecond - startSeconds) * viewWidth / intervalSeconds -
                        drawState.event.bounds.width() / 2, getPaddingTop());
            }
        }
    }

    @Override
    public void draw(final Canvas canvas)
    {
        // Narrows the clip's right edge to the segment end before super.draw, so the background
        // and onDraw are cut off there too. Example: width 600, segmentEnd 900 and span 3600 give
        // a right edge of 150. A segmentEnd of 0 or less leaves the clip alone.
        if (segmentEnd > 0)
        {
            // clip drawing to the end of the segment
            if (canvas.getClipBounds(drawState.clipRect))
            {
                drawState.clipRect.right = (int)((float)viewWidth * segmentEnd / intervalSeconds);
                canvas.clipRect(drawState.clipRect);
            }
        }

        super.draw(canvas);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
		super.onDraw(canvas);

        // Each item grows the clip to cover its bounds and replaces the canvas clip with it, so
        // the clip set in draw is widened as needed and the areas of earlier items stay included.
        if (canvas.getClipBounds(drawState.clipRect))
        {
            // tick icons and labels
            final int labelCount = labels.size();
            for(drawState.tickIndex = 0; drawState.tickIndex < labelCount; drawState.tickIndex++)
            {
                drawState.label = labels.valueAt(drawState.tickIndex);
                // Skips hidden ticks and ticks whose series reports isVisible as false.
                if (drawState.label.hidden || !drawState.label.tick.isVisible()) continue;

                drawState.clipRect.union(drawState.label.iconBounds);
                drawState.clipRect.union((int)drawState.label.labelBounds.right, (int)drawState.label.labelBounds.bottom);
                canvas.clipRect(drawState.clipRect, Region.Op.REPLACE);
                drawState.label.tick.icon.setBounds(drawState.label.iconBounds);
                drawState.label.tick.icon.draw(canvas);
                if (drawState.label.text != null)
                {
                    // labelBounds.bottom is used as the text baseline.
                    canvas.drawText(drawState.label.text,
                            drawState.label.labelBounds.left,
                            drawState.label.labelBounds.bottom, drawState.label.tick.getPaint());
                }
            }
            // event badges
            for(drawState.tickIndex = 0; drawState.tickIndex < eventCount; drawState.tickIndex++)
            {
                // tickIndex is reused here as the event index; eventCount is the count taken at
                // the last onLayout.
                drawState.event = events.get(drawState.tickIndex);
                if (drawState.event.icon != null)
                {
                    drawState.event.icon.setBounds(drawState.event.bounds);
                    drawState.clipRect.union(drawState.event.bounds);
                    canvas.clipRect(drawState.clipRect, Region.Op.REPLACE);
                    drawState.event.icon.draw(canvas);
                }
            }
        }
    }

    public int getListIndex()
    {
        return listIndex;
    }

    public void setListIndex(final int index)
    {
        listIndex = index;
    }

    /**
     * Returns the laid-out width of the first event's badge, or 0 when the last layout counted no
     * events. An event without an icon keeps empty bounds and also gives 0.
     */
    public int getEventIconWidth()
    {
        return eventCount > 0 ? events.get(0).bounds.width() : 0;
    }
}
