/*
 * Overlay for playback and recorded video, adding a play/pause button, a seek bar and a go-live
 * button to the base controls. create() inflates this layout, which runs onFinishInflate and
 * registers the seek-bar and play/pause items. It then calls setVideoType, which makes both items
 * always visible only for Recorded. Player updates move the seek bar in whole seconds unless the
 * user is dragging it. User drags are reported as onSeek, and the play/pause action depends on the
 * last video state received.
 */
package com.evvovio.piper.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.evvovio.piper.R;
import com.evvovio.piper.video.PiperVideoPlayer;
import com.elnotra.piper.base.ThemeColors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiperPlaybackVideoOverlay extends PiperVideoOverlay implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static Logger logger = LoggerFactory.getLogger(PiperPlaybackVideoOverlay.class);
	protected SeekBar seekBar;
	protected OverlayItem seekBarOverlayItem;

	private PiperPlaybackVideoOverlayListener playbackListener;
	protected OverlayItem playPauseOverlayItem;
	private ThemeColors iconTinter;
	/**
	 * True between the start and stop of a user drag. While it is set, updatePosition skips its
	 * update so player ticks cannot pull the thumb away from the user's finger.
	 */
	protected boolean tracking=false;

	protected ImageButton playPauseButton;
	protected ImageButton goLiveButton;


	public PiperPlaybackVideoOverlay(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
	}

	public PiperPlaybackVideoOverlay(Context context) {
		this(context, null);
	}

	public PiperPlaybackVideoOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		iconTinter = new ThemeColors(getContext());

		playPauseButton = (ImageButton)findViewById(R.id.play_pause_button);
		playPauseButton.setOnClickListener(this);
		iconTinter.tintDrawable(playPauseButton.getDrawable(), iconTinter.getColor(R.color.white));
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		goLiveButton = (ImageButton)findViewById(R.id.btn_go_live);
		goLiveButton.setOnClickListener(this);

		seekBarOverlayItem = new OverlayItem(seekBar, true);
		// Both items start always visible. setVideoType runs after inflation and overrides the
		// flags for the actual type.
		playPauseOverlayItem = new OverlayItem(playPauseButton, true);

		overlayItems.add(seekBarOverlayItem);
		overlayItems.add(playPauseOverlayItem);
	}

	@Override
	protected void setVideoType(OverlayType type) {
		// The base call first hides every item and the view-mode button; the flags set next decide
		// what a later Playing state will show again.
		super.setVideoType(type);

		// Only Recorded keeps both items always visible. A Playback overlay gets false for both,
		// so they stay hidden and setPlayPauseIcon does nothing.
		boolean isRecording = type == OverlayType.Recorded;

        seekBarOverlayItem.alwaysVisible = isRecording;

		playPauseOverlayItem.alwaysVisible = isRecording;
	}

	@Override
	public void setOverlayListener(PiperVideoOverlayListener listener) {
		super.setOverlayListener(listener);
		if (listener instanceof PiperPlaybackVideoOverlayListener) {
			this.playbackListener = (PiperPlaybackVideoOverlayListener) listener;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (playbackListener != null) {
			switch (v.getId()) {
				case R.id.btn_go_live:
					playbackListener.onGoLive();
					break;
				case R.id.play_pause_button:
					// Any state except Playing, including a null state before the first update,
					// makes the button send onPlayPressed.
					if( videoState==PiperVideoPlayer.VideoState.Playing ) {
						playbackListener.onPausePressed();
					}
					else {
						playbackListener.onPlayPressed();
					}
					break;
				default:
					break;
			}
		}
		else {
			logger.warn("onClick happened without a listener set");
		}
	}

	@Override
	public void setLiveToggleFeatureEnabled(boolean enabled) {
		// GONE also removes the go-live button from layout. The base class version of this method
		// does nothing.
		goLiveButton.setVisibility(enabled ? VISIBLE : GONE);
	}

	public void setPlayPauseButtonEnabled(boolean enabled) {
		playPauseButton.setEnabled(enabled);
	}

	@Override
	public void updatePosition(long position, long length) {
		if( !tracking ) {
			// position and length, in milliseconds, are converted to whole seconds
			int seconds = (int) (position / 1000L);
			int lengthSeconds = (int) (length / 1000L);

			seekBar.setMax(lengthSeconds);
			seekBar.setProgress(seconds);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (playbackListener == null) {
			logger.warn("onProgressChanged but no listener set");
		}
		else {
			// The fromUser check stops updatePosition's own setProgress calls from echoing back as
			// seeks. During a drag, every step is reported in seconds.
			if( fromUser ) {
				playbackListener.onSeek(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
	}


	@Override
	public void setVideoState(PiperVideoPlayer.VideoState state) {
		super.setVideoState(state);

		switch(state) {
			// Only Playing and Paused change the icon; other states keep the current one.
			case Playing:
				setPlayPauseIcon(R.drawable.video_pause_icon);
				break;
			case Paused:
				setPlayPauseIcon(R.drawable.video_play_icon);
				break;
		}
	}

	protected void setPlayPauseIcon(int resource) {
		// When the item is not always visible, the icon stays the same and the button keeps its
		// enabled state. Otherwise the button is re-enabled here, which overrides an earlier
		// setPlayPauseButtonEnabled(false).
		if( playPauseOverlayItem.alwaysVisible ) {
			playPauseButton.setImageResource(resource);
			playPauseButton.setEnabled(true);
			iconTinter.tintImage(playPauseButton, iconTinter.getColor(R.color.white));
		}
	}

	public interface PiperPlaybackVideoOverlayListener extends PiperVideoOverlayListener {
		void onSeek(int progress);
		void onPlayPressed();
		void onPausePressed();
		void onGoLive();
	}
}
