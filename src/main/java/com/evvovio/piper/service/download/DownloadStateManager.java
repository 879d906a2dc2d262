/*
 * Keeps per-download TaskState objects in a map keyed by id, plus two special slots: a primary
 * task and a temporary task. Only the primary task is enabled, or every task when there is no
 * primary, and changing the primary re-evaluates every mapped task. Progress updates and temporary
 * runs look up only the two slots, never the map, so setProgress reaches a task only while it is
 * primary or temporary. A temporary task is shown at 100 percent and is reset to 0 two seconds
 * later by a runnable posted to the handler.
 */
package com.evvovio.piper.service.download;

import android.os.Handler;

import com.evvovio.piper.ui.widgets.TaskState;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadStateManager {
    public static final String canonicalName = DownloadStateManager.class.getCanonicalName();

    private static final Logger LOG = LoggerFactory.getLogger(DownloadStateManager.class);

    /**
     * Created eagerly with the class, so the handler below binds to the looper of the thread that
     * first touches this class.
     */
    private static final DownloadStateManager INSTANCE = new DownloadStateManager();

    private Map<Object, TaskState> tasks = new HashMap<>();
    private TaskState temporaryTask;
    private TaskState primaryTask;
    private final Handler handler = new Handler();

    private DownloadStateManager() {
    }

    public static DownloadStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the primary slot before the temporary one and returns null if neither matches, even
     * when the id is present in the map.
     */
    public TaskState findTask(Object id) {

        TaskState state = null;

        if ((primaryTask != null) && (primaryTask.matches(id))) {
            state = primaryTask;
        } else if ((temporaryTask != null) && (temporaryTask.matches(id))) {
            state = temporaryTask;
        }

        return state;
    }

    /**
     * Looks in the map first, then in the two slots, and only then creates a new TaskState. Any
     * result not already mapped goes through addTask, so its enabled flag is set before it is
     * stored.
     */
    public TaskState getOrCreateTask(Object id) {

        TaskState state = tasks.get(id);

        if (state == null) {

            state = findTask(id);

            if (state == null) {
                state = new TaskState(id);
            }

            addTask(state);
        }

        return state;
    }

    public void addTask(TaskState state) {

        updateTaskState(state);

        tasks.put(state.getId(), state);

        LOG.debug("added {}. count {}", state.getId(), tasks.size());
    }

    public void updateTaskState(TaskState state) {

        // Example: with primary A, task B gets false and A gets true. With no primary, every task
        // is enabled.
        boolean enabled = (primaryTask == null);

        if (primaryTask == state) {
            enabled = true;
        }

        state.setEnabled(enabled);
        state.notifyChanged();
    }

    public TaskState removeTask(final TaskState state) {

        TaskState removed = null;

        if (state != null) {
            removed = tasks.remove(state.getId());

            // A different or missing instance under the id throws, but by then the entry under
            // that id has already been removed from the map.
            if (state != removed) {
                throw new IllegalArgumentException();
            }

            LOG.debug("removed {}. count {}", state.getId(), tasks.size());
        }

        return removed;
    }

    public void setPrimaryTask(TaskState state) {

        primaryTask = state;

        for (TaskState ts : tasks.values()) {
            updateTaskState(ts);
        }
    }

    public void clearPrimaryTask() {
        setPrimaryTask(null);
    }

    public void setProgress(Object id, int progress) {

        TaskState task = findTask(id);

        if (task != null) {
            task.setProgress(progress);
            task.notifyChanged();
        }
    }

    public void setProgressAndTotal(Object id, int progress, int total) {

        TaskState task = findTask(id);

        if (task != null) {
            task.setProgress(progress);
            task.setTotal(total);
            task.notifyChanged();
        }
    }

    public void resetTask(Object id) {

        setProgress(id, 0);
        clearPrimaryTask();
    }

    public void startTemporaryTask(Object id) {

        // Only the current primary or temporary task can be found here. On a miss the slot becomes
        // null and nothing else happens.
        temporaryTask = findTask(id);

        if (temporaryTask != null) {

            // Clearing the primary re-enables every mapped task while the temporary one is shown.
            clearPrimaryTask();

            handler.postDelayed(new ClearTemporaryTask(), 2000);

            temporaryTask.setProgress(100);
            temporaryTask.notifyChanged();
        }
    }

    private class ClearTemporaryTask implements Runnable {

        @Override
        public void run() {
            if (temporaryTask != null) {
                temporaryTask.setProgress(0);
                temporaryTask.notifyChanged();
                temporaryTask = null;
            }
        }

    }
}
