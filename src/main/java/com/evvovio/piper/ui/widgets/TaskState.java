/*
 * Holds one task's enabled flag, progress, total and the timing of its progress updates, along
 * with a set of listeners that views register on. The setters only store values. A caller can
 * change several fields and then call notifyChanged once, so views redraw from a consistent state.
 * The listener set is copy-on-write, so a listener may add or remove listeners while it is being
 * notified without disturbing the loop.
 */
package com.evvovio.piper.ui.widgets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The progress of one task, such as a clip download, shared by the views that show it. Changes
 * reach the listeners only through notifyChanged().
 */
public class TaskState {

    public interface TaskStateListener {
        void onTaskStateChanged();
    }

    private final Object id;
    /**
     * CopyOnWriteArraySet ignores a second add of the same listener, so each listener is notified
     * once per notifyChanged call.
     */
    private final Set<TaskStateListener> listeners = new CopyOnWriteArraySet<>();
    private boolean enabled = true;
    private int progress;
    private int total;
    private long lastProgressTime;
    private long duration;

    /**
     * Longest animation towards a new progress value, in milliseconds.
     */
    private static final long MAX_DURATION = 1000;

    public TaskState(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    /**
     * Two null ids match each other, and a null argument never matches a non-null id.
     */
    public boolean matches(Object id) {
        return this.id == null ? id == null : this.id.equals(id);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Also measures the time since the previous progress, which views use to animate towards the
     * new value.
     */
    public void setProgress(int progress) {
        long now = System.currentTimeMillis();
        // Updates 400 ms apart give a duration of 400, while updates 3000 ms apart are capped at
        // MAX_DURATION, 1000; lastProgressTime starts at 0, which marks that no update has
        // happened yet.
        duration = lastProgressTime == 0 ? 0 : Math.min(MAX_DURATION, now - lastProgressTime);
        lastProgressTime = now;
        this.progress = progress;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Milliseconds between the last two progress updates, at most MAX_DURATION; 0 before the
     * second one.
     */
    public long getDuration() {
        return duration;
    }

    public void addListener(TaskStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TaskStateListener listener) {
        listeners.remove(listener);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void notifyChanged() {
        for (TaskStateListener listener : listeners) {
            listener.onTaskStateChanged();
        }
    }
}
