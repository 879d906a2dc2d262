/*
 * Backs a ListView of events, optionally grouped under day headers, with two row kinds behind the
 * RowItem interface: date headers and event rows. setEvents turns a collection of Event objects
 * into the rows list. In event mode it inserts a header whenever the day changes and switches off
 * timeline connectors at group edges. getView asks each row to create its view once and rebind it
 * on reuse, while notifyDataSetChanged refreshes the shared static day boundaries that headers
 * compare against. Selection state is kept on each Event through setUpdated, so selectAll,
 * countSelected and the row checkboxes all read and write the model objects.
 */
package com.elnotra.piper.events;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Event;
import com.evvovio.piper.ui.widgets.ProgressButton;
import com.evvovio.piper.util.DateFormatter;
import com.evvovio.piper.util.ResourceStringProvider;
import com.evvovio.piper.util.StringFormatter;
import com.elnotra.piper.base.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class EventListAdapter
        extends BaseAdapter
{
    /**
     * Start of the current local day in epoch milliseconds. It is static, so every adapter
     * instance shares it, and only notifyDataSetChanged sets it. Until that runs it is 0, and any
     * header dated after 1970 binds as the today label.
     */
    static long todayStart;
    /**
     * Start of the previous local day, one calendar day before todayStart.
     */
    static long yesterdayStart;
    private View.OnClickListener clickListener;
    /**
     * True selects the event row layout and day headers; false selects the recording row layout
     * with no headers.
     */
    private boolean eventMode;
    private ThemeColors eventStateHelper;

    /**
     * Held by clear and setEvents while they change rows.
     */
    private final Object lock = new Object();
    /**
     * Every EventRow gets this fixed listener, which reads clickListener at click time.
     * setClickListener can therefore be called or changed after rows are built without rebuilding
     * them.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener()
    {
        public void onClick(View paramAnonymousView)
        {
            if (EventListAdapter.this.clickListener != null) {
                EventListAdapter.this.clickListener.onClick(paramAnonymousView);
            }
        }
    };
    private boolean selectionMode = false;
    private StringFormatter stringFormatter;
    private DateFormatter timeFormatter;
    private List<RowItem> rows = new ArrayList<RowItem>();

    public EventListAdapter(Activity paramActivity, boolean paramBoolean)
    {
        this.timeFormatter = new DateFormatter(paramActivity);
        this.stringFormatter = new ResourceStringProvider(paramActivity.getResources());
        this.eventMode = paramBoolean;
        this.eventStateHelper = new ThemeColors(paramActivity);
    }

    /**
     * Zeroes Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND (fields 11 to 14), leaving local
     * midnight of the same date; day header equality depends on this truncation.
     */
    static void clearTimeOfDay(Calendar calendar)
    {
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
    }

    /**
     * Counts only view type 1 rows, which are EventRows, whose Event reports isUpdated(); headers
     * never count.
     */
    public int countSelected()
    {
        int i = 0;
        Iterator localIterator = this.rows.iterator();
        while (localIterator.hasNext())
        {
            RowItem localRowItem = (RowItem)localIterator.next();
            if ((localRowItem.getViewType() == 1) && (((EventRow)localRowItem).isSelected())) {
                i++;
            }
        }
        return i;
    }

    public int getCount()
    {
        return this.rows.size();
    }

    public Object getItem(int paramInt)
    {
        return getRow(paramInt);
    }

    /**
     * Uses the position as the id, so ids change whenever rows are added or cleared.
     */
    public long getItemId(int paramInt)
    {
        return paramInt;
    }

    public int getItemViewType(int paramInt)
    {
        return ((RowItem)this.rows.get(paramInt)).getViewType();
    }

    public RowItem getRow(int paramInt)
    {
        return (RowItem)this.rows.get(paramInt);
    }

    /**
     * convertView is reused only for the same view type, because getItemViewType and
     * getViewTypeCount tell the framework about both kinds. Passing 0 as the background keeps
     * whatever background the row layout defines.
     */
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        RowItem localRowItem = getRow(paramInt);
        if (paramView == null) {
            paramView = localRowItem.createView(paramViewGroup);
        }
        localRowItem.bindView(paramView, isSelectionMode(), 0);
        return paramView;
    }

    /**
     * Must match the number of distinct getViewType values: 0 for headers, 1 for event rows.
     */
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Empties the rows without notifying observers.
     */
    public void clear()
    {
        synchronized (this.lock)
        {
            this.rows.clear();
        }
    }

    public boolean isSelectionMode()
    {
        return this.selectionMode;
    }

    /**
     * Recomputes todayStart and yesterdayStart before each refresh, so headers bound after
     * midnight relabel. Field 5 is Calendar.DATE, so add(5, -1) steps back one calendar day.
     * Example: at 14:30, todayStart is that day's 00:00 and yesterdayStart the previous day's
     * 00:00.
     */
    public void notifyDataSetChanged()
    {
        Calendar calendar = Calendar.getInstance();
        clearTimeOfDay(calendar);
        todayStart = calendar.getTimeInMillis();
        calendar.add(5, -1);
        yesterdayStart = calendar.getTimeInMillis();
        super.notifyDataSetChanged();
    }

    /**
     * Headers ignore setSelected, so only event rows change; the refresh repaints every checkbox.
     */
    public void selectAll(boolean paramBoolean)
    {
        Iterator localIterator = this.rows.iterator();
        while (localIterator.hasNext())
        {
            RowItem localRowItem = (RowItem)localIterator.next();
            localRowItem.setSelected(paramBoolean);
        }
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener paramOnClickListener)
    {
        this.clickListener = paramOnClickListener;
    }

    /**
     * Appends to the existing rows instead of replacing them and does not notify observers;
     * earlier rows stay until clear is called.
     */
    public void setEvents(Collection<Event> paramCollection)
    {
        int layoutRes = this.eventMode ? R.layout.listrow_event : R.layout.listrow_recording;
        synchronized (this.lock)
        {
            // Previous event row and previous header within this call. Both start null, so the
            // first event of every call gets a header even if it shares a day with the last
            // existing row.
            EventRow localEventRow = null;
            EventListAdapter.DateHeaderItem localDateHeaderItem = null;
            Iterator localIterator = paramCollection.iterator();
            while (localIterator.hasNext())
            {
                Event localEvent = (Event)localIterator.next();
                EventListAdapter.DateHeaderItem localDateHeaderItem2 = new EventListAdapter.DateHeaderItem(localEvent.getDate());
                EventRow localEventRow2 = new EventRow(localEvent, eventStateHelper, layoutRes, timeFormatter, rowClickListener, stringFormatter);
                // A header is added only in event mode and when the day differs from the previous
                // header, so input is expected grouped by day; alternating days repeat headers.
                // Example: Mon 09:00, Mon 08:00, Sun 20:00 give Mon header, E1, E2, Sun header,
                // E3. E1 and E3 lose the connector above, and E2 and E3 lose the connector below.
                if ((this.eventMode) && ((localDateHeaderItem == null) || (!localDateHeaderItem2.equals(localDateHeaderItem))))
                {
                    this.rows.add(localDateHeaderItem2);
                    localEventRow2.setConnectorAbove(false);
                    if (localEventRow != null) {
                        localEventRow.setConnectorBelow(false);
                    }
                    localDateHeaderItem = localDateHeaderItem2;
                }
                this.rows.add(localEventRow2);
                localEventRow = localEventRow2;
            }
            // The last row ends the timeline, so it never draws a connector below. In recording
            // mode this is the only connector change, and the first row keeps its connector above.
            if (localEventRow != null) {
                localEventRow.setConnectorBelow(false);
            }
        }
    }

    /**
     * Toggling rebinds every row, which switches each one between checkbox and download button.
     */
    public void setSelectionMode(boolean paramBoolean)
    {
        this.selectionMode = paramBoolean;
        notifyDataSetChanged();
    }

    /**
     * Cached child views of an event row. createView stores them as the row view's plain tag, and
     * bindView reads them back. findViewById leaves a connectors entry null when the layout lacks
     * that view.
     */
    static class ViewHolder
    {
        protected View[] connectors;
        ProgressButton downloadButton;
        protected ImageView badge;
        protected CheckBox checkBox;
        protected ImageView icon;
        protected ProgressBar pendingBadge;
        protected TextView subtitle;
        protected TextView title;
    }

    /**
     * Day header row. Its calendar is truncated to local midnight, so two headers for the same day
     * compare equal.
     */
    private static class DateHeaderItem
            implements EventListAdapter.RowItem
    {
        private Calendar calendar = Calendar.getInstance();

        public DateHeaderItem(Date paramDate)
        {
            this.calendar.setTime(paramDate);
            EventListAdapter.clearTimeOfDay(this.calendar);
        }

        /**
         * Builds a plain padded TextView; bindView sets the text.
         */
        public View createView(ViewGroup paramViewGroup)
        {
            Context localContext = paramViewGroup.getContext();
            TextView localTextView = new TextView(localContext);
            int i = localContext.getResources().getDimensionPixelOffset(R.dimen.list_row_vertical_padding);
            int j = localContext.getResources().getDimensionPixelOffset(R.dimen.list_row_horizontal_padding);
            localTextView.setBackgroundResource(R.color.piper_sub_header_grey);
            localTextView.setPadding(j, i, j, i);
            return localTextView;
        }

        /**
         * Two headers are equal when their midnight-truncated calendars are equal, which is how
         * setEvents decides that a new day has started.
         */
        public boolean equals(Object paramObject)
        {
            return ((paramObject instanceof DateHeaderItem)) && (this.calendar.equals(((DateHeaderItem)paramObject).calendar));
        }

        public int getViewType()
        {
            return 0;
        }

        /**
         * Headers have no selection, so selectAll passes over them.
         */
        public void setSelected(boolean paramBoolean) {}

        /**
         * Times at or after todayStart, future dates included, read as today. Times in
         * [yesterdayStart, todayStart) read as yesterday. Older dates use the locale's medium date
         * format.
         */
        public void bindView(View paramView, boolean paramBoolean, int paramInt)
        {
            TextView localTextView = (TextView)paramView;
            if (this.calendar.getTimeInMillis() >= EventListAdapter.todayStart) {
                localTextView.setText(R.string.events_today_label);
            } else {
                if (this.calendar.getTimeInMillis() >= EventListAdapter.yesterdayStart) {
                    localTextView.setText(R.string.events_yesterday_label);
                } else {
                    localTextView.setText(DateFormat.getMediumDateFormat(paramView.getContext()).format(calendar.getTime()));
                }
            }
        }
    }

    /**
     * Event row. Its selection state lives on the Event through isUpdated and setUpdated, so it
     * follows the model object rather than the view.
     */
    private static class EventRow
            implements EventListAdapter.RowItem
    {
        private View.OnClickListener clickListener;
        private Event event;
        private ThemeColors eventStateHelper;
        /**
         * Both default to true; setEvents clears them at day-group edges and at the end of the
         * list.
         */
        private boolean connectorAbove = true;
        private boolean connectorBelow = true;
        private int layoutRes;
        private final StringFormatter stringFormatter;
        private DateFormatter timeFormatter;

        public EventRow(Event event, ThemeColors themeColors, int layoutRes, DateFormatter timeFormat, View.OnClickListener clickListener, StringFormatter stringFormatter)
        {
            this.event = event;
            this.timeFormatter = timeFormat;
            this.clickListener = clickListener;
            this.stringFormatter = stringFormatter;
            this.layoutRes = layoutRes;
            this.eventStateHelper = themeColors;
        }

        /**
         * When the event's media upload is pending, the title and subtitle are disabled, the
         * pending spinner shows (VISIBLE is 0, GONE is 8) and the processing text is used. Both
         * texts format the event's date and time as two arguments.
         */
        private void bindSubtitle(EventListAdapter.ViewHolder viewHolder, Date date, boolean paramBoolean)
        {
            viewHolder.title.setEnabled(!paramBoolean);
            viewHolder.subtitle.setEnabled(!paramBoolean);
            int i;
            if (paramBoolean) {
                i = 0;
            } else {
                i = 8;
            }
            viewHolder.pendingBadge.setVisibility(i);
            int j;
            if (paramBoolean) {
                j = R.string.events_text2_processing_label;
            } else {
                j = R.string.events_text2_label;
            }
            viewHolder.subtitle.setText(this.stringFormatter.format(j, new Object[]{this.timeFormatter.formatDate(date), this.timeFormatter.formatTime(date)}));
        }

        private boolean isSelected()
        {
            return this.event.isUpdated();
        }

        /**
         * Inflates against the parent for layout params without attaching it, caches the children
         * in a ViewHolder tag, and tints the download icon once per view, since the tint does not
         * depend on the event.
         */
        public View createView(ViewGroup viewGroup)
        {
            View localView = ((LayoutInflater)viewGroup.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutRes, viewGroup, false);
            EventListAdapter.ViewHolder localViewHolder = new EventListAdapter.ViewHolder();
            localViewHolder.title = ((TextView)localView.findViewById(R.id.event_title));
            localViewHolder.subtitle = ((TextView)localView.findViewById(R.id.event_line2));
            localViewHolder.icon = ((ImageView)localView.findViewById(android.support.v4.R.id.icon));
            localViewHolder.badge = ((ImageView)localView.findViewById(R.id.icon_badge));
            localViewHolder.pendingBadge = ((ProgressBar)localView.findViewById(R.id.pending_badge));
            localViewHolder.checkBox = ((CheckBox)localView.findViewById(R.id.event_checkbox));
            localViewHolder.downloadButton = ((ProgressButton)localView.findViewById(R.id.download));
            // Paired state list: enabled maps to the device-off colour, and the negated enabled
            // state maps to the disabled colour. Order matters because the first matching state
            // wins.
            int[][] arrayOfInt = new int[2][];
            arrayOfInt[0] = new int[]{android.R.attr.state_enabled};
            arrayOfInt[1] = new int[]{-android.R.attr.state_enabled};
            int[] arrayOfInt2 = new int[2];
            arrayOfInt2[0] = eventStateHelper.getColor(R.color.piper_device_off);
            arrayOfInt2[1] = eventStateHelper.getColor(R.color.piper_disabled);
            Drawable localDrawable = eventStateHelper.stateTintDrawable(R.drawable.events_download_icon, arrayOfInt, arrayOfInt2);
            localViewHolder.downloadButton.setUnstartedDrawable(localDrawable);
            localViewHolder.connectors = new View[]{localView.findViewById(R.id.connector_above), localView.findViewById(R.id.connector_below)};
            localView.setTag(localViewHolder);
            return localView;
        }

        public int getViewType()
        {
            return 1;
        }

        public boolean isConnectorAbove()
        {
            return this.connectorAbove;
        }

        public boolean isConnectorBelow()
        {
            return this.connectorBelow;
        }

        public void setConnectorAbove(boolean connectorAbove)
        {
            this.connectorAbove = connectorAbove;
        }

        public void setConnectorBelow(boolean connectorBelow)
        {
            this.connectorBelow = connectorBelow;
        }

        public void setSelected(boolean paramBoolean)
        {
            this.event.setUpdated(paramBoolean);
        }

        /**
         * Resets every child on each call, because the view may be recycled from another event. A
         * backgroundRes of 0 leaves the background unchanged.
         */
        public void bindView(View view, boolean selectionMode, int backgroundRes)
        {
            EventListAdapter.ViewHolder holder = (EventListAdapter.ViewHolder)view.getTag();
            // Layouts without a connector_above view skip the connector step below.
            boolean bool = holder.connectors[0] != null;
            holder.title.setText(event.getTitle());
            holder.icon.setImageResource(event.getIconRes());
            int badgeResId = event.getBadgeIconRes();
            // A badge resource of 0 means no badge, so the view is hidden.
            if (badgeResId != 0) {
                holder.badge.setImageResource(badgeResId);
                holder.badge.setVisibility(View.VISIBLE);
            }
            else {
                holder.badge.setVisibility(View.GONE);
            }
            int colorRes = event.getColorRes();
            this.eventStateHelper.tintImage(holder.icon, this.eventStateHelper.getColor(colorRes));
            this.eventStateHelper.tintImage(holder.badge, this.eventStateHelper.getColor(colorRes));
            bindSubtitle(holder, event.getDate(), event.isMediaUploadPending());
            // Ties the progress button to the event id when the event has media, and to no task
            // otherwise.
            holder.downloadButton.setTaskStateId(event.getMedia() == null ? null : Integer.valueOf(event.getEventId()));
            holder.checkBox.setChecked(event.isUpdated());
            // In selection mode the download button is hidden and its tags and listener are
            // cleared, so a recycled view cannot fire for a previous event.
            if (selectionMode)
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadButton.setTag(null);
                holder.downloadButton.setTag(R.id.tag_event, null);
                holder.downloadButton.setOnClickListener(null);
            }
            else
            {
                holder.checkBox.setVisibility(View.GONE);
                if (event.getMedia() != null)
                {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    // The plain tag carries the event id and the keyed tag carries the Event, so
                    // the adapter's click listener can read both from the clicked button.
                    holder.downloadButton.setTag(Integer.valueOf(event.getEventId()));
                    holder.downloadButton.setTag(R.id.tag_event, event);
                    holder.downloadButton.setOnClickListener(clickListener);
                }
                else
                {
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.downloadButton.setTag(null);
                    holder.downloadButton.setTag(R.id.tag_event, null);
                    holder.downloadButton.setOnClickListener(null);
                }
            }
            // Unread events get a bold title. Setting NORMAL explicitly undoes bold left over from
            // a recycled view.
            if (event.isRead()) {
                holder.title.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.title.setTypeface(null, Typeface.BOLD);
            }
            if (bool)
            {
                holder.connectors[0].setVisibility(isConnectorAbove() ? 0 : 8);
                holder.connectors[1].setVisibility(isConnectorBelow() ? 0 : 8);
            }
            if (backgroundRes != 0) {
                view.setBackgroundResource(backgroundRes);
            }
            // Keyed tag, separate from the ViewHolder in the plain tag, so both coexist on the row
            // view.
            view.setTag(R.id.tag_event, event);
        }
    }

    /**
     * getViewType must return 0 or 1 to stay within getViewTypeCount. bindView receives the
     * adapter's selection mode and a background resource, where 0 means none.
     */
    interface RowItem
    {
        View createView(ViewGroup paramViewGroup);

        void bindView(View view, boolean selectionMode, int backgroundRes);

        int getViewType();

        void setSelected(boolean selected);
    }
}
