/*
 * Live-video overlay built on the base overlay. After inflation it finds the controls, mic,
 * night-vision and brightness views, tints three of the buttons white, and registers five
 * OverlayItems so the base class can show or hide them as the video state changes. Taps, mic
 * touches and brightness releases go to a PiperLiveVideoOverlayListener. That listener is captured
 * only when the object passed to setOverlayListener implements the sub-interface; without it,
 * events are logged and dropped. The capability setters (two-way audio, night vision, brightness
 * range) use the views and items found in onFinishInflate, so they must be called after inflation.
 */
package com.evvovio.piper.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.evvovio.piper.R;
import com.elnotra.piper.base.ThemeColors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiperLiveVideoOverlay extends PiperVideoOverlay implements View.OnClickListener {

	private static Logger logger = LoggerFactory.getLogger(PiperLiveVideoOverlay.class);
	private ThemeColors iconTinter;

	protected ImageButton controlsButton;
	protected ImageButton micButton;
	protected ImageButton nightVisionButton;
	protected SeekBar brightnessSeekBar;

	private PiperLiveVideoOverlayListener liveListener;
	private OverlayItem controlsOverlayItem;
	private OverlayItem micOverlayItem;
	private OverlayItem nightVisionOverlayItem;
	private OverlayItem brightnessOverlayItem;
    private OverlayItem brightnessIconOverlayItem;

	protected View brightnessIcon;
    protected View brightnessProgress;


    public PiperLiveVideoOverlay(Context context) {
		this(context, null);
	}

	public PiperLiveVideoOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PiperLiveVideoOverlay(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The tinter must exist before tintControls runs below, because that method uses it.
		iconTinter = new ThemeColors(getContext());

		controlsButton = (ImageButton)findViewById(R.id.btn_controls);
		controlsButton.setOnClickListener(this);

		micButton = (ImageButton)findViewById(R.id.btn_mic);

		nightVisionButton = (ImageButton)findViewById(R.id.btn_night_vision);

		brightnessSeekBar = (SeekBar)findViewById(R.id.brightness);

        brightnessIcon = findViewById(R.id.brightness_icon);

        brightnessProgress = findViewById(R.id.brightness_progress);

        // Only the controls, night-vision and mic drawables are tinted; the brightness views keep
        // their own colours.
        tintControls(R.color.white);

		// The mic item starts with alwaysVisible false, so setVideoDependentFeaturesVisible(true)
		// leaves it alone until setTwoWayAudioSupported(true) turns the flag on. The other four
		// items start as true.
		micOverlayItem = new OverlayItem(micButton, false);
		controlsOverlayItem = new OverlayItem(controlsButton, true);
		nightVisionOverlayItem = new OverlayItem(nightVisionButton, true);
		brightnessOverlayItem = new OverlayItem(brightnessSeekBar, true);
        brightnessIconOverlayItem = new OverlayItem(brightnessIcon, true);

		overlayItems.add(micOverlayItem);
		overlayItems.add(controlsOverlayItem);
		overlayItems.add(nightVisionOverlayItem);
		overlayItems.add(brightnessOverlayItem);
        overlayItems.add(brightnessIconOverlayItem);
	}

	private void tintControls(int resourceColor) {
		iconTinter.tintDrawable(controlsButton.getDrawable(), iconTinter.getColor(resourceColor));
		iconTinter.tintDrawable(nightVisionButton.getDrawable(), iconTinter.getColor(resourceColor));
		iconTinter.tintDrawable(micButton.getDrawable(), iconTinter.getColor(resourceColor));
	}

	@Override
	public void setOverlayListener(PiperVideoOverlayListener listener) {
		super.setOverlayListener(listener);

		// A listener that does not implement the live sub-interface still reaches the base class,
		// but liveListener keeps whatever value it had before.
		if (listener instanceof PiperLiveVideoOverlayListener) {
			this.liveListener = (PiperLiveVideoOverlayListener)listener;
		}
	}


	@Override
	public void onClick(View v) {
		// The base class handles the close and view-mode ids and restarts the hide timer. This
		// switch handles only the ids this overlay owns, and the night-vision button reaches it
		// only after setNightVisionSupported(true) registers the click listener.
		super.onClick(v);

		if( liveListener!=null ) {
			switch (v.getId()) {
				case R.id.btn_night_vision:
					liveListener.onNightVisionClicked();
					break;
				case R.id.btn_controls:
					liveListener.onControlsClicked();
					break;
				default:
					break;
			}
		}
		else {
			logger.warn("onClick happened without a PiperVideoOverlayListener set");
		}
	}

	public void setTwoWayAudioSupported(boolean isSupported) {
		// Setting the flag lets later video-state changes show or hide the mic together with the
		// other always-visible items.
		micOverlayItem.alwaysVisible = isSupported;
		if (isSupported) {
			micButton.setVisibility(View.VISIBLE);
			micButton.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if( liveListener!=null ) {
						switch(event.getAction()) {
							// On press the overlay is made visible at once and its hide timer is
							// cancelled, so it stays on screen while the mic is held. Release or
							// cancel restarts the 7000 ms hide.
							case MotionEvent.ACTION_DOWN:
								liveListener.onMicPressed();
								showControls();
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								liveListener.onMicReleased();
								scheduleHide();
								break;
							default:
								break;
						}
					}
					else {
						logger.warn("btn_mic onTouch happened without a PiperVideoOverlayListener set");
					}
					// Returning false leaves the event to the button's own touch handling, so
					// pressed-state feedback still works.
					return false;
				}
			});
		}
		else {
			micButton.setVisibility(View.INVISIBLE);
			micButton.setOnClickListener(null);
		}
	}

	public void setNightVisionSupported(boolean isSupported) {
		// When unsupported, the button is hidden with GONE so it takes no layout space; the mic
		// uses INVISIBLE instead.
		nightVisionOverlayItem.alwaysVisible = isSupported;
		if( isSupported ) {
			nightVisionButton.setOnClickListener(this);
		}
		else {
			nightVisionButton.setOnClickListener(null);
			nightVisionButton.setVisibility(GONE);
		}
	}

	public void setBrightnessRange(int brightnessMax, int currentBrightness) {
		// The bar runs from 0 to brightnessMax-1. For example, brightnessMax 5 gives levels 0 to
		// 4. currentBrightness is applied as is on that zero-based scale.
		brightnessSeekBar.setMax(brightnessMax-1);
		brightnessSeekBar.setProgress(currentBrightness);
		// Each call replaces the change listener. A level is reported only when the user lifts the
		// thumb, not on every step of a drag.
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if( liveListener!=null ) {
					logger.debug("onProgressChanged");
					// show() restarts the 7000 ms auto-hide so the overlay stays up after the
					// adjustment.
					show();
					liveListener.onBrightnessChanged(seekBar.getProgress());
				}
				else {
					logger.warn("brightness onVerticalSeekBarChanged happened without a PiperVideoOverlayListener set");
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	public void setBrightnessBarEnabled(boolean enabled) {
		// Enabled shows the brightness icon and hides the progress view; disabled does the
		// reverse, so exactly one of the two is visible.
		brightnessSeekBar.setEnabled(enabled);
        brightnessIcon.setVisibility(enabled ? VISIBLE : INVISIBLE);
        brightnessProgress.setVisibility(!enabled ? VISIBLE : INVISIBLE);
	}

	@Override
	public void setBrightnessChangeInProgress(boolean inProgress) {
		super.setBrightnessChangeInProgress(inProgress);
		// While a change is in progress the bar is disabled and the progress view replaces the
		// icon, until this is called again with false.
		setBrightnessBarEnabled(!inProgress);
	}

	public interface PiperLiveVideoOverlayListener extends PiperVideoOverlayListener {
		void onControlsClicked();
		void onNightVisionClicked();
		void onBrightnessChanged(int progress);
		void onMicPressed();
		void onMicReleased();
	}
}
