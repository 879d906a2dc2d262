/*
 * Shows one tab's event list, either all events or recordings only, backed by that tab's
 * EventsManager cache and the shared EventsLoader summary. On view creation it becomes the cache
 * listener and asks for a cache refresh. Each finished refresh reaches onCacheUpdated, which
 * copies the cache into the adapter and shows load more when the summary counts more events than
 * are cached. A tap either toggles the updated flag in selection mode or marks the event read and
 * opens playback, video or detail. Deletes go through a confirmation dialog answered in
 * onButtonClicked, and downloads may first wait for the storage permission.
 */
package com.elnotra.piper.events;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.model.Event;
import com.evvovio.piper.model.Media;
import com.evvovio.piper.service.download.DownloadController;
import com.evvovio.piper.service.download.ServiceDownloadController;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.VideoActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.ui.widgets.PiperListFragment;
import com.evvovio.piper.ui.widgets.ProgressButton;
import com.evvovio.piper.util.DialogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsListFragment extends PiperListFragment implements
        SwipeRefreshLayout.OnRefreshListener, DataSetListener, EventDetailDialog.DialogClickListener,
        EventsCache.Listener {

    public static final String TAG = EventsListFragment.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(EventsListFragment.class);

    private static final String ARG_RECORDINGS_ONLY_KEY = TAG + ".ARG_RECORDINGS_ONLY";

    /**
     * Taken from the host activity in onViewCreated; while resumed its results arrive in
     * onRefreshResult.
     */
    private EventsLoader eventsLoader;
    /**
     * The EventsManager returned by getCommandQueue.
     */
    private EventsManager eventsManager;

    /**
     * 0 for all events, 1 for recordings; it is the cache position passed to every EventsManager
     * call.
     */
    private int tabIndex;
    private int titleRes;
    private EventListAdapter adapter;
    private ViewAnimator footer;
    private LayoutInflater inflater;
    private DownloadController downloader;
    /**
     * Set to false on each resume and to true 1.5 seconds later; until then fallback video taps
     * are ignored.
     */
    private boolean ready;
    /**
     * The parent fragment, cast in onAttach, so a parent must implement Callbacks; cleared on
     * detach.
     */
    private Callbacks listener;
    /**
     * Holds the markUpdated value from refresh until updateList reapplies it to the reloaded rows;
     * null when nothing is pending.
     */
    private Boolean pendingRefresh = null;
    /**
     * The event and button of a download that may be waiting for the permission answer;
     * startDownload uses and clears both.
     */
    private Event pendingEvent = null;
    private ProgressButton pendingButton = null;
    /**
     * The flag travels in the argument Bundle, so it is still there when the system re-creates the
     * fragment.
     */
    public static EventsListFragment newInstance(boolean recordingsOnly) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_RECORDINGS_ONLY_KEY, recordingsOnly);
        EventsListFragment fragment = new EventsListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Flags or unflags every shown row at once, then lets syncCache reload at the maximum limit
     * when the summary counts more events than are cached. In that case the footer shows loading
     * and the flag is kept, so the rows that arrive later get the same state.
     */
    protected void refresh(boolean markUpdated) {
        adapter.selectAll(markUpdated);
        if (listener != null) {
            listener.onCountChanged(-1);
        }
        EventsSummary summary = eventsLoader.getData();
        if (eventsManager.syncCache(tabIndex, summary)) {
            setFooterState(2);
            pendingRefresh = markUpdated;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean recordingsOnly = getArguments().getBoolean(ARG_RECORDINGS_ONLY_KEY);
        // Recordings use cache position 1 and everything else position 0, matching the two caches
        // EventsManager creates.
        tabIndex = recordingsOnly ? 1 : 0;
        titleRes = recordingsOnly ? R.string.events_video_clips_title : R.string.events_timeline_title;
        // Assumes the data set at EVENTS_INDEX is an EventsLoader; any other type fails at
        // the cast.
        eventsLoader = (EventsLoader) getHostActivity().getDataSetAt(AppSessionManager.EVENTS_INDEX);
        inflater = getLayoutInflater(savedInstanceState);
        adapter = new EventListAdapter(getActivity(), !recordingsOnly);

        setListAdapter(adapter);
        final ListView listView = getListView();
        // Left without children here; setFooterState builds its three views on first use.
        footer = new ViewAnimator(getActivity());
        listView.addFooterView(footer);
        listView.setBackgroundResource(R.color.white);
        listView.setFooterDividersEnabled(false);
        if (recordingsOnly) {
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(),
                    R.color.piper_sub_header_grey)));
            listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        } else {
            listView.setDivider(null);
        }

        setOnRefreshListener(this);

        // Download buttons carry their event under tag_event, and the cast assumes the clicked
        // view is a ProgressButton.
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick((ProgressButton) v, (Event) v.getTag(R.id.tag_event));
            }
        });

        eventsManager = getHostActivity().getPiperController().getCommandQueue();
        EventsCache cache = eventsManager.getCache(tabIndex);
        // Registered before the refresh request starts, so that request's result reaches
        // onCacheUpdated.
        cache.setListener(this);
        // Starts nothing when a refresh is already running or the cache's token already equals the
        // loader's token.
        eventsManager.refreshCache(tabIndex, eventsLoader.getToken());
        // A cache the manager loaded earlier is shown at once; otherwise the progress view stays
        // up until onCacheUpdated.
        if (cache.isLoaded()) {
            updateList();
        } else {
            setListShown(false);
        }
        downloader = new ServiceDownloadController(getActivity());
    }

    /**
     * Shows the footer child at the given index, creating the footer views on first use.
     *
     * @param action 0 for blank, 1 for load more, 2 for loading
     */
    private void setFooterState(int action) {
        final ViewAnimator animator = footer;
        // Children are added only on the first call, in the order blank, load more, loading, so
        // child indexes 0 to 2 match the action values.
        boolean firstRun = animator.getChildCount() == 0;
        if (firstRun) {
            animator.setAnimateFirstView(false);
            animator.setInAnimation(getActivity(), android.R.anim.fade_in);
            animator.addView(new View(getActivity())); // blank
            animator.addView(inflater.inflate(R.layout.listrow_load_more, animator, false)); // nav
            animator.addView(inflater.inflate(R.layout.listrow_loading, animator, false)); // busy
            animator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the load more child reacts to clicks. The footer switches to loading
                    // first, and loadMore adds 100 to the limit and clears the token so the
                    // refresh is not skipped.
                    if (animator.getDisplayedChild() == 1) {
                        setFooterState(2);
                        eventsManager.loadMore(tabIndex, eventsLoader.getToken());
                    }
                }
            });
        }
        LOG.debug("footer transitioning from: {}", animator.getDisplayedChild());
        // Values outside 0 to 2 leave the shown child unchanged, though the views are still built
        // on the first call.
        if (action >= 0 && action <= 2) {
            animator.setDisplayedChild(action);
        }
        LOG.debug("footer transitioned to: {}", animator.getDisplayedChild());
    }

    private PiperBaseActivity getHostActivity() {
        return ((PiperBaseActivity) getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment with no parent gets a null listener; a parent that does not implement
        // Callbacks throws ClassCastException here.
        this.listener = (Callbacks) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added before reset and refresh so this fragment receives the outcome; removed again in
        // onPause.
        eventsLoader.addListener(this);
        eventsLoader.reset();
        eventsLoader.refresh();
        ready = false;
        // The Handler is created on the thread running onResume, so the flag is set on that thread
        // after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, 1500L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the manager's pending refresh and delete requests when the fragment leaves the
        // foreground.
        eventsManager.cancelRequests();
        eventsLoader.removeListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Views without an event tag are only logged.
        Event event = (Event) v.getTag(R.id.tag_event);
        if (event == null) {
            LOG.info("onListItemClick: null event tag for {}", v);
        } else if (adapter.isSelectionMode()) {
            event.setUpdated(!event.isUpdated());
            if (listener != null) {
                listener.onCountChanged(eventsManager.getCounts(tabIndex)[0]);
            }
            adapter.notifyDataSetChanged();
        } else {
            // An unread event with no pending upload is flagged so that markRead posts it along
            // with any other flagged events in this cache and then clears their flags. If a
            // mark-read request is still running, the call is ignored and the flag stays.
            if (!event.isRead() && !event.isMediaUploadPending()) {
                event.setUpdated(true);
                eventsManager.markRead(tabIndex, true);
            }

            // The on_tap action goes first. The fallback shows a message for a pending upload,
            // opens video only once ready is true, or opens the detail when the extended
            // description is non-empty; otherwise nothing happens.
            if (!handleOnTap(event)) {
                LOG.debug("onListItemClick: couldn't use on_tap. falling back to legacy behaviour");
                if (event.isMediaUploadPending()) {
                    showNotReadyMessage();
                } else if (event.isMediaVideo()) {
                    if (ready) openVideo(event);
                } else if (!TextUtils.isEmpty(event.getExtendedDescription())) {
                    openDetail(event);
                }
            }
        }
    }

    private void showNotReadyMessage() {
        showMessage(R.string.events_recording_will_be_available_shortly_message);
    }

    /**
     * Returns true for every known action. A null action or the unknown value returns false, so
     * the caller falls back.
     */
    private boolean handleOnTap(Event event) {
        boolean handled = false;
        Event.OnTapAction action = event.getOnTapAction();
        if (action != null) {
            handled = true;
            switch (action) {
                case open_cvr_playback:
                    // Playback needs only the device timestamp and id hash, while openVideo needs
                    // the event's media.
                    VideoActivity.startPlaybackActivity(getActivity(),
                            event.getDeviceTimestamp(),
                            event.getDeviceIdHash());
                    break;
                case open_detail:
                    openDetail(event);
                    break;
                case open_timeline:
                    openVideo(event);
                    break;
                case unknown:
                    LOG.info("on_tap value ({}) was unknown", event.getOnTap());
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    private void openDetail(Event event) {
        showEventMessage(event);
    }

    /**
     * An event without media is logged and nothing opens.
     */
    private void openVideo(Event event) {
        Media media = event.getMedia();
        if (media != null) {
            VideoActivity.startRecordedActivity(getActivity(),
                    media.getMediaIdHash(),
                    event.getDeviceTimestamp());
        } else {
            LOG.error("attempted to open video for event({}) with null media", event.getEventId());
        }
    }

    /**
     * Animates only when visible, switches without animation when added but hidden, and does
     * nothing when not added.
     */
    @Override
    public void setListShown(boolean shown) {
        if (isVisible()) {
            super.setListShown(shown);
        } else if (isAdded()) {
            setListShownNoAnimation(shown);
        }
    }

    private void updateList() {
        adapter.clear();

        EventsCache current = eventsManager.getCache(tabIndex);
        // The list is a copy, but its Event objects are the ones the cache holds, so flags toggled
        // through the adapter change EventsManager counts.
        adapter.setEvents(current.copyEvents());
        // A selection left pending by refresh is applied once to the new rows and then cleared.
        if (pendingRefresh != null) {
            adapter.selectAll(pendingRefresh);
            pendingRefresh = null;
        } else {
            adapter.notifyDataSetChanged();
        }

        // Load more appears only while the summary counts more events for this tab than the cache
        // holds; otherwise the footer is blank.
        if (eventsManager.hasNewEvents(tabIndex, eventsLoader.getData())) {
            setFooterState(1);
        } else if (footer.getDisplayedChild() == 2) {
            setFooterState(0);
        } else {
            setFooterState(0);
        }
        if (isAdded()) {
            setListShown(true);
        }
        // onEmptyChanged gets true when the adapter has at least one row.
        if (listener != null) {
            listener.onCountChanged(adapter.countSelected());
            listener.onEmptyChanged(adapter.getCount() > 0);
        }
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult refreshResult) {
        setRefreshing(false);
        // Because of short-circuiting, refreshCache runs only for a result other than failure. The
        // footer changes only when that call starts no request, the cache is loaded, the footer is
        // blank and the summary counts more events.
        if (refreshResult != RefreshResult.FAILURE
                && !eventsManager.refreshCache(tabIndex, eventsLoader.getToken())
                && eventsManager.getCache(tabIndex).isLoaded() && footer.getDisplayedChild() == 0
                && eventsManager.hasNewEvents(tabIndex, eventsLoader.getData())) {
            // The list came in while onResume's reset had cleared the summary, so its footer was
            // left blank; the unchanged token starts no reload that would show load more.
            setFooterState(1);
        }
        if (listener != null) {
            listener.onCountChanged(adapter.countSelected());
        }
    }

    @Override
    public void onRefresh() {
        eventsLoader.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache belongs to the manager and outlives this view, so its listener is dropped and
        // updates no longer reach the destroyed list.
        eventsManager.getCache(tabIndex).setListener(null);
        eventsLoader.removeListener(this);
    }

    @Override
    public void onCacheUpdated() {
        updateList();
    }

    public void enableSelection() {
        adapter.setSelectionMode(true);
    }

    /**
     * Selection mode is turned on before refresh flags every row and syncs the cache at the
     * maximum limit.
     */
    public void selectAll() {
        adapter.setSelectionMode(true);
        refresh(true);
    }

    /**
     * Every row is unflagged before selection mode ends, so no hidden flags stay behind for later
     * counts or deletes.
     */
    public void clearSelection() {
        adapter.selectAll(false);
        adapter.setSelectionMode(false);
    }

    protected void confirmDeleteItems() {
        // Returns early when a message dialog is already showing.
        if (getFragmentManager().findFragmentByTag(MessageDialogFragment.CLASS_NAME) != null) {
            LOG.info("confirmDeleteItems attempted to show a second dialog");
            return;
        }

        // Counts {1, 0} choose the one-event message, and {3, 2} choose the
        // several-events-with-video message.
        int[] counts = eventsManager.getCounts(tabIndex);

        if (counts[0] <= 0) {
            LOG.info("ignoring delete action with no items selected");
            return;
        }
        int messageRes;
        if (counts[0] == 1) {
            if (counts[1] == 0) {
                messageRes = R.string.events_confirm_delete_one_event_message;
            } else {
                messageRes = R.string.events_confirm_delete_one_event_with_video_message;
            }
        } else {
            if (counts[1] == 0) {
                messageRes = R.string.events_confirm_delete_multi_events_message;
            } else {
                messageRes = R.string.events_confirm_delete_multi_events_with_video_message;
            }
        }

        // When the activity is finishing or this fragment is not resumed, no dialog is shown and
        // nothing is deleted.
        if (!getActivity().isFinishing() && isResumed()) {
            // The tab's title resource goes in as the dialog title, and onButtonClicked uses it to
            // pick the cache; the target fragment routes the answer back here.
            EventDetailDialog dialog = EventDetailDialog.newInstance(getTitleRes(),
                    R.string.events_deleting_events_title,
                    messageRes,
                    R.string.events_delete_action,
                    R.string.app_cancel_action);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), EventDetailDialog.TAG);
        }
    }

    @Override
    public void onButtonClicked(int titleRes, int button) {
        // The timeline title deletes from cache 0 and the video clips title from cache 1. Other
        // titles and buttons other than positive do nothing.
        switch (titleRes) {
            case R.string.events_timeline_title:
                if (button == Dialog.BUTTON_POSITIVE) {
                    getHostActivity().getPiperController().getCommandQueue().deleteEvents(0);
                    if (listener != null) {
                        listener.onRefreshed();
                    }
                }
                break;
            case R.string.events_video_clips_title:
                if (button == Dialog.BUTTON_POSITIVE) {
                    getHostActivity().getPiperController().getCommandQueue().deleteEvents(1);
                    if (listener != null) {
                        listener.onRefreshed();
                    }
                }
                break;
        }
    }

    /**
     * Shows the event's title and extended description only when the host is resumed and no
     * message dialog is present.
     */
    public void showEventMessage(Event event) {
        if (getHostActivity() != null && getHostActivity().isActivityResumed()
                && getActivity().getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.CLASS_NAME) == null) {
            MessageDialogFragment.newInstance(0,
                    event.getTitle(),
                    event.getExtendedDescription(),
                    R.string.app_ok_action, 0)
                    .show(getFragmentManager(), MessageDialogFragment.CLASS_NAME);

        }
    }

    /**
     * An inProgress button cancels the download. An unstarted one records the event and button,
     * then downloads at once or asks for permission. Other states are ignored.
     */
    public void onDownloadClick(ProgressButton button, Event event) {
        switch (button.getState()) {
            case inProgress:
                downloader.cancel();
                break;

            case unstarted:
                try {
                    pendingEvent = event;
                    pendingButton = button;
                    // Below API level M storage permission is granted at install time, so no
                    // runtime request is needed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        startDownload();
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Request code 100 matches the case handled in
                            // onRequestPermissionsResult, where a grant starts the pending
                            // download.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    100);
                        } else {
                            startDownload();
                        }
                    }
                } catch (IllegalStateException ex) {
                    // An IllegalStateException from the steps above shows a dialog asking for
                    // storage access instead.
                    DialogHelper.showMessageDialog(getHostActivity(),
                            R.string.events_to_save_recordings_give_access_to_storage_message,
                            R.string.app_app_info_action,
                            R.string.app_dismiss_action);
                }
                break;
        }
    }

    public void showMessage(int messageRes) {
        if (getActivity().getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.CLASS_NAME) == null) {
            MessageDialogFragment.newInstance(0, null,
                    getString(messageRes),
                    R.string.app_ok_action, 0)
                    .show(getActivity().getSupportFragmentManager(),
                            MessageDialogFragment.CLASS_NAME);
        }
    }

    /**
     * Needs both pending values and clears them after starting, so a repeated permission result
     * does not start a second download.
     */
    public void startDownload() {
        if (pendingEvent != null && pendingButton != null) {
            this.downloader.download(pendingEvent.getEventId(), pendingEvent.getMedia(), pendingButton.getTaskState());
            pendingEvent = null;
            pendingButton = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
            }
        }
    }

    /**
     * Implemented by the parent fragment. onCountChanged gets the flagged count, or -1 from
     * refresh, and onEmptyChanged gets true when rows exist.
     */
    public interface Callbacks {
        void onCountChanged(int max);

        void onRefreshed();

        void onEmptyChanged(boolean nonEmpty);
    }

}
