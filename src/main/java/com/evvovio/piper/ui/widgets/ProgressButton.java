/*
 * ProgressBar that draws a static drawable before work starts and after it finishes, and the
 * normal progress rendering only while in progress. setProgress derives the state from the value
 * compared with getMax(), and onDraw chooses what to paint from that state. A button is bound to a
 * TaskState by id through the DownloadStateManager singleton: binding copies progress and the
 * enabled flag and registers the button as a listener. Later task changes animate the progress
 * upward. Detaching from the window unbinds the button, and the manager drops the task once it has
 * no listeners left.
 */
package com.evvovio.piper.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.evvovio.piper.R;
import com.evvovio.piper.service.download.DownloadStateManager;

public class ProgressButton extends ProgressBar implements TaskState.TaskStateListener {

    public enum State {
        unstarted, inProgress, finished
    }

    private TaskState taskState;

    private Drawable unstartedDrawable;
    private Drawable finishedDrawable;
    private State state;
    private Object taskStateId;

    public ProgressButton(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    private void readAttributes(AttributeSet set, int defStyle) {
        // Styleable index 0 is read as the unstarted drawable and index 1 as the finished one. The
        // TypedArray must be recycled after reading.
        TypedArray a = getContext().obtainStyledAttributes(set, R.styleable.ProgressButton, defStyle, 0);
        if (a.hasValue(0)) {
            setUnstartedDrawable(a.getDrawable(0));
        }
        if (a.hasValue(1)) {
            setFinishedDrawable(a.getDrawable(1));
        }
        a.recycle();

        state = State.unstarted;
    }

    public void setFinishedDrawable(Drawable finishedDrawable) {
        // The callback, together with verifyDrawable, lets the drawable invalidate or animate this
        // view. Before layout getWidth() and getHeight() are 0, so onSizeChanged sets the real
        // bounds later.
        finishedDrawable.setCallback(this);
        setDrawableBounds(getWidth(), getHeight(), finishedDrawable);
        this.finishedDrawable = finishedDrawable;
    }

    public void setUnstartedDrawable(Drawable unstartedDrawable) {
        unstartedDrawable.setCallback(this);
        setDrawableBounds(getWidth(), getHeight(), unstartedDrawable);
        // Only the unstarted drawable follows the view's pressed and enabled states;
        // drawableStateChanged keeps it in sync.
        if (unstartedDrawable.isStateful()) {
            unstartedDrawable.setState(getDrawableState());
        }
        this.unstartedDrawable = unstartedDrawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable d = this.unstartedDrawable;
        if ((d != null) && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    public State getState() {
        return state;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // With max 100, a progress of 0 or below is unstarted, 1 to 99 is inProgress, and 100 or
        // more is finished. The state is set before the superclass stores the value.
        if (progress <= 0) {
            setState(State.unstarted);
        } else if (progress < getMax()) {
            setState(State.inProgress);
        } else {
            setState(State.finished);
        }
        super.setProgress(progress);
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return (who == unstartedDrawable) || (who == finishedDrawable) || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (unstartedDrawable != null) {
            setDrawableBounds(w, h, unstartedDrawable);
        }
        if (finishedDrawable != null) {
            setDrawableBounds(w, h, finishedDrawable);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an unstarted drawable, measure as a plain progress bar.
        if (unstartedDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = unstartedDrawable.getIntrinsicHeight();
        int width = unstartedDrawable.getIntrinsicWidth();
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    private void setDrawableBounds(int w, int h, Drawable drawable) {
        // Bounds exclude the padding, and drawStateDrawable shifts the canvas by the left and top
        // padding so the drawable sits inside it. For example, a width of 64 with 8 padding on
        // each side gives a bounds width of 48.
        drawable.setBounds(0, 0, w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
    }

    private void drawStateDrawable(Canvas canvas, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        int saveCount = canvas.getSaveCount();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only inProgress uses the ProgressBar's own drawing; the other states paint only their
        // drawable, or nothing if it is null.
        switch (state) {

            case unstarted:
                drawStateDrawable(canvas, unstartedDrawable);
                break;

            case inProgress:
                if (isEnabled()) {
                    super.onDraw(canvas);
                } else {
                    // a disabled button in progress falls back to the unstarted state
                    setState(State.unstarted);
                    drawStateDrawable(canvas, unstartedDrawable);
                }
                break;

            case finished:
                drawStateDrawable(canvas, finishedDrawable);
                break;

            default:
        }
    }

    public Object getTaskStateId() {
        return this.taskStateId;
    }

    public void setTaskStateId(Object taskId) {
        taskStateId = taskId;
        // Passing null unbinds. Otherwise the manager returns the task for this id, creating it if
        // needed, so buttons with the same id share one TaskState.
        setTaskState((taskId == null) ? null : getDownloadTaskStateManager().getOrCreateTask(taskId));
    }

    private DownloadStateManager getDownloadTaskStateManager() {
        return DownloadStateManager.getInstance();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unbinding on detach removes this view from the task's listeners so the task no longer
        // calls a view that is off screen.
        setTaskStateId(null);
    }

    public TaskState getTaskState() {
        return taskState;
    }

    private void setTaskState(TaskState taskState) {
        // The old task is released only when it differs from the new one. It is removed from the
        // manager only when no other button still listens to it.
        if ((this.taskState != null) && (this.taskState != taskState)) {
            this.taskState.removeListener(this);
            if (!this.taskState.hasListeners()) {
                getDownloadTaskStateManager().removeTask(this.taskState);
            }
        }

        this.taskState = taskState;

        if (taskState != null) {
            // Progress and the enabled flag are copied immediately so the button is correct before
            // the first change callback.
            setProgress(taskState.getProgress());
            setEnabled(taskState.isEnabled());

            taskState.addListener(this);
        }
    }

    /**
     * ********************* TaskStateListener implementation ********************
     */
    private ObjectAnimator progressAnimator;

    @Override
    public void onTaskStateChanged() {
        if (taskState == null) {
            throw new IllegalStateException("progress button is attached to a state it does not own");
        }

        int value = taskState.getProgress();

        int delta = value - getProgress();
        // end() jumps a running animation to its final value, so a new animation starts from the
        // previous target.
        if (progressAnimator != null) {
            progressAnimator.end();
            progressAnimator = null;
        }
        // For example, progress 40, value 70 and duration 500 animate 40 to 70 over 500 ms through
        // setProgress, which updates the state on every frame. A decrease or a zero duration is
        // applied at once.
        if (delta > 0 && taskState.getDuration() > 0) {
            progressAnimator = ObjectAnimator.ofInt(this, "progress", getProgress(), value);
            progressAnimator.setDuration(taskState.getDuration());
            progressAnimator.start();
        } else {
            setProgress(value);
        }

        // A task that becomes disabled while in progress makes onDraw fall back to the unstarted
        // drawable.
        setEnabled(taskState.isEnabled());
    }
}
