/*
 * Abstract overlay layer for the video screen. create() picks a layout for the overlay type,
 * inflates it and calls setVideoType, so subclasses have registered their OverlayItems before the
 * type is applied. Visibility changes run through fade-in and fade-out animations, and the shared
 * animation listener sets the final VISIBLE or GONE. Each show() restarts a 7000 ms timer whose
 * runnable calls hide(). setVideoState shows the always-visible items when the video is Playing
 * and hides all items when it is Finished. Close and view-mode clicks go to a
 * PiperVideoOverlayListener.
 */
package com.evvovio.piper.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evvovio.piper.R;
import com.evvovio.piper.video.PiperVideoPlayer;
import com.elnotra.piper.base.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PiperVideoOverlay extends RelativeLayout implements View.OnClickListener {

	private static Logger logger = LoggerFactory.getLogger(PiperVideoOverlay.class);
	/**
	 * Indexed by viewMode, so the only valid modes are 0 and 1. The click handler cycles through
	 * them with modulo of this length.
	 */
	private static final int[] VIEW_MODE_ICONS = {
			R.drawable.video_singleview_icon,
			R.drawable.video_quadview_icon
	};
	protected boolean dismissed = false;
	private ThemeColors iconTinter;
	protected ImageButton closeButton;
	protected ImageButton viewModeButton;

	private PiperVideoOverlayListener overlayListener;
	protected int viewMode;

	protected List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	protected PiperVideoPlayer.VideoState videoState;

	protected Runnable hideRunnable;
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;


	/**
	 * Returns null for an unhandled type. The inflated root must be a PiperVideoOverlay subclass,
	 * or the cast throws.
	 */
	public static PiperVideoOverlay create(OverlayType type, LayoutInflater inflater, ViewGroup root) {
		int resource = 0;

		switch(type) {
			case Live:
				resource = R.layout.activity_video_live_overlay;
				break;
			case Playback:
			case Recorded:
				resource = R.layout.activity_video_playback_overlay;
				break;
			default:
				logger.error("create: unknown VideoPlayerType!");
				return null;
		}

		PiperVideoOverlay overlay = (PiperVideoOverlay)inflater.inflate(resource, root, false);
		overlay.setVideoType(type);
		return overlay;
	}

	public PiperVideoOverlay(Context context) {
		this(context, null);
	}

	public PiperVideoOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PiperVideoOverlay(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
		// The animations are loaded in the constructor so show() and hide() can use them before
		// inflation has finished.
		fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeInAnimation.setAnimationListener(animationListener);

		fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(animationListener);

		hideRunnable = new HideRunnable();
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconTinter = new ThemeColors(getContext());

		closeButton = (ImageButton)findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		iconTinter.tintDrawable(closeButton.getDrawable(), iconTinter.getColor(R.color.white));
		viewModeButton = (ImageButton)findViewById(R.id.btn_view_mode);
		viewModeButton.setOnClickListener(this);
		iconTinter.tintDrawable(viewModeButton.getDrawable(), iconTinter.getColor(R.color.white));
	}

	public void setOverlayListener(PiperVideoOverlayListener listener) {
		this.overlayListener = listener;
	}

	protected Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// The overlay's visibility changes only when an animation ends, so during a fade it
			// keeps its previous value. reset() lets the same Animation instance run again on the
			// next show or hide.
			if (animation == fadeInAnimation) {
				setVisibility(View.VISIBLE);
				fadeInAnimation.reset();
			}
			else if (animation == fadeOutAnimation) {
				setVisibility(View.GONE);
				fadeOutAnimation.reset();
			}
		}
	};


	protected void setVideoType(OverlayType type) {
		// Every type starts with its video-dependent features hidden until setVideoState receives
		// Playing.
		setVideoDependentFeaturesVisible(false);
	}

	public void setNextViewType(int viewMode) {
		this.viewMode = viewMode;
		// viewMode must be 0 or 1; any other value is outside VIEW_MODE_ICONS.
		viewModeButton.setImageResource(VIEW_MODE_ICONS[this.viewMode]);
		iconTinter.tintImage(viewModeButton, iconTinter.getColor(R.color.white));
	}

	public void updatePosition(long position, long totalLength) {

	}

	public void setBrightnessChangeInProgress(boolean inProgress) {

	}


	protected class OverlayItem {
		protected boolean alwaysVisible;
        protected View view;

		public OverlayItem(View view, boolean alwaysVisible) {
			this.view = view;
			this.alwaysVisible = alwaysVisible;
		}
	}

	public void hide() {
		// Cancelling the pending hide stops a later timer from starting a second fade-out. If the
		// overlay is already GONE, no animation runs.
		removeCallbacks(hideRunnable);
		if (getVisibility() == GONE) {
			logger.debug("hide called but Visibility is already GONE.");
		}
		else {
			this.startAnimation(fadeOutAnimation);
		}
	}

	public void show() {
		removeCallbacks(hideRunnable);
		// The timer restarts even when the overlay is already visible, so each interaction keeps
		// it on screen for another 7000 ms.
		postDelayed(hideRunnable, 7000);
		if( getVisibility()==VISIBLE ) {
			logger.debug("show called but Visibility is already VISIBLE.");
		}
		else {
			this.startAnimation(fadeInAnimation);
		}
	}

	public void toggleVisibility() {
		// isShown() is also false when the overlay is detached or an ancestor is hidden; in that
		// case this calls show().
		if (isShown()) {
			hide();
		}
		else {
			show();
		}
	}

	protected void showControls() {
		// The overlay appears at once with no fade, and nothing is scheduled to hide it. Callers
		// pair this with scheduleHide(), as the mic touch does on release.
		removeCallbacks(hideRunnable);
		setVisibility(View.VISIBLE);
	}

	protected void scheduleHide() {
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, 7000);
	}

	public void setVideoState(PiperVideoPlayer.VideoState videoState) {
		this.videoState = videoState;
		// Other states leave item visibility unchanged.
		switch(videoState) {
			case Playing:
				setVideoDependentFeaturesVisible(true);
				break;
			case Finished:
				setVideoDependentFeaturesVisible(false);
				break;
			default:
				break;
		}
	}

	public void setLiveToggleFeatureEnabled(boolean enabled) {
	}

	protected void setVideoDependentFeaturesVisible(boolean isVisible) {

		// INVISIBLE rather than GONE keeps the hidden controls' layout space, so the visible ones
		// do not move.
		int vis = isVisible ? VISIBLE : INVISIBLE;

		viewModeButton.setVisibility(vis);

		// items that are not always visible are only ever hidden here, never shown
		for (OverlayItem overlayItem : overlayItems) {
			if (overlayItem.alwaysVisible || !isVisible) {
                overlayItem.view.setVisibility(vis);
            }
		}

		requestLayout();
	}



	@Override
	public void onClick(View v) {

		if (overlayListener != null) {
			// The hide timer restarts only when a listener is set; without one the click is just
			// logged.
			show();

			switch (v.getId()) {
				case R.id.close_button:
					overlayListener.onCloseClicked();
					break;
				case R.id.btn_view_mode:
					// The listener receives the current mode before the button advances. For
					// example, mode 1 becomes (1 + 1) % 2 = 0.
					overlayListener.onViewModeClicked(viewMode);
					setNextViewType((viewMode + 1) % VIEW_MODE_ICONS.length);
					break;
				default:
					break;
			}
		}
		else {
			logger.warn("onClick happened without a listener set");
		}
	}

	/**
	 * Posted with postDelayed, so it runs on the view's message queue. Every show() or hide()
	 * removes any pending instance first.
	 */
	protected class HideRunnable implements Runnable {

		@Override
		public void run() {
			hide();
		}
	}

	public interface PiperVideoOverlayListener {
		void onCloseClicked();
		void onViewModeClicked(int mode);
	}
}
