/*
 * Swipe-to-activate panic control: the user drags the panic button along a bar that opens with a
 * circular reveal, and a release past a fixed fraction of the screen width reports activation to a
 * PanicListener, which is the hosting context when that context implements the interface. Touches
 * on both the bar and the button layout go to onTouch, which moves the button, updates the prompt
 * texts and turns off pager swiping for the gesture. A release short of the threshold animates the
 * button back and closes the bar two seconds later by reversing the stored reveal animator, and
 * reset returns every part to its idle look. The touching flag is shared by the touch handler, the
 * delayed hide and the reverse animation's end listener, so a new touch keeps the bar open.
 */
package com.elnotra.piper.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.adapters.SetSwipeableViewPager;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.elnotra.piper.util.RtlUtil;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanicLayout extends RelativeLayout implements View.OnTouchListener {

  private static Logger log = LoggerFactory.getLogger(PanicLayout.class);

  private LayoutInflater inflater;
  private RelativeLayout panicBar;
  private TextView panicText;
  private RelativeLayout panicBtnLayout;
  private ThemeColors tinter;
  private ImageView panicCircle;
  private ImageView panicButton;
  private ImageView panicBtnActive;
  private TextView panicPullText;
  private SupportAnimator revealAnimator;
  private PanicListener listener;
  /**
   * True from touch down until up or cancel; the delayed hide and the reverse reveal's end
   * listener read it and leave the bar alone while a finger is down.
   */
  private boolean touching;
  /**
   * Width of the whole display in pixels, taken from the system resources and not from this view;
   * it is the drag limit, the reveal radius and the base of the threshold.
   */
  private int screenWidth;
  /**
   * Screen x that the button's center must reach: with a 1080-pixel screen it is 216 in
   * left-to-right layouts and 864 in right-to-left ones.
   */
  private double activationThreshold;
  /**
   * Last x the button was actually moved to; a drag position more than 500 pixels away from it is
   * ignored.
   */
  float lastX;
  /**
   * Runs the delayed hide; touch down clears its pending messages so an earlier release can't
   * close the bar during a new drag.
   */
  private Handler handler;
  /**
   * Button x minus the finger's raw x at touch down, so the button keeps the same grab point under
   * the finger while dragged.
   */
  float touchOffset;


  public PanicLayout(Context context) {
    super(context);
    inflater = LayoutInflater.from(context);
    init(context);
  }

  public PanicLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflater = LayoutInflater.from(context);
    init(context);
  }

  public PanicLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflater = LayoutInflater.from(context);
    init(context);
  }

  /**
   * Every constructor sets inflater before calling this, because layout_panic is inflated into
   * this view at once.
   */
  public void init(Context context) {
    View view = inflater.inflate(R.layout.layout_panic, this, true);
    tinter = new ThemeColors(context);

    panicBar = (RelativeLayout) view.findViewById(R.id.panic_bar);
    panicBar.setOnTouchListener(this);

    panicText = (TextView) view.findViewById(R.id.panic_text);

    panicBtnLayout = (RelativeLayout) view.findViewById(R.id.panic_btn_layout);
    panicBtnLayout.setOnTouchListener(this);

    panicCircle = (ImageView) view.findViewById(R.id.panic_circle);
    panicBtnActive = (ImageView) view.findViewById(R.id.panic_btn_active);
    tinter.tintDrawable(panicBtnActive.getDrawable(), tinter.getColor(R.color.white));
    tinter.tintDrawable(panicCircle.getDrawable(), tinter.getColor(R.color.piper_deeper_security_red));

    panicButton = (ImageView) view.findViewById(R.id.panic_btn);

    panicPullText = (TextView) view.findViewById(R.id.panic_pull);

    screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    // The pull text starts a full screen width off screen, so it stays out of sight until a drag
    // places it; the threshold is mirrored for right-to-left layouts.
    if (RtlUtil.isRtl()){
      panicPullText.setTranslationX(0 - screenWidth);
      activationThreshold = 0.80 * screenWidth;
    }
    else{
      panicPullText.setTranslationX(screenWidth);
      activationThreshold = (1.0 - 0.80) * screenWidth;
    }

    handler = new Handler();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Only a context that implements PanicListener gets callbacks; otherwise listener stays null,
    // and every call site checks for that.
    if (getContext() instanceof PanicListener) {
      listener = (PanicListener) getContext();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    listener = null;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Disables pager swiping for the whole gesture; it is re-enabled when the gesture ends.
    SetSwipeableViewPager.setSwipeable(false);
    switch (MotionEventCompat.getActionMasked(event)) {
      case MotionEvent.ACTION_DOWN:
        // Don't do the panic siren if the siren is currently on.
        if(getStatusDM() != null && getStatusDM().isSirenActive()){
          if (listener != null) {
            listener.onPanicDenied();
          }
          // Returning false at touch down means no further events of this gesture reach this
          // listener, so swiping comes back here.
          SetSwipeableViewPager.setSwipeable(true);
          return false;
        }
        panicCircle.setVisibility(View.VISIBLE);
        panicBtnActive.setVisibility(View.VISIBLE);
        panicButton.setVisibility(View.GONE);
        panicPullText.setVisibility(View.VISIBLE);
        // Center of the button layout in parent coordinates, shifted by a screen width in
        // right-to-left layouts to match the pull text's off-screen start.
        int centerX = panicBtnLayout.getLeft() + panicBtnLayout.getWidth()/2;

        if (RtlUtil.isRtl()){
          centerX -= screenWidth;
        }

        panicPullText.setX(centerX);
        tinter.tintDrawable(panicButton.getDrawable(), tinter.getColor(R.color.white));

        showPanelIfHidden();

        touching = true;

        if (handler != null) {
          handler.removeCallbacksAndMessages(null);
        }

        lastX = panicBtnLayout.getLeft();
        // Example: button at x 900 and finger at raw x 950 give an offset of -50, so a finger at
        // 700 puts the button at 650.
        touchOffset = panicBtnLayout.getX() - event.getRawX();
        break;
      case MotionEvent.ACTION_MOVE:
        // call on move
        if (listener != null) {
          listener.onPanicDragged();
        }
        tinter.tintDrawable(panicButton.getDrawable(), tinter.getColor(R.color.white));
        float X = event.getRawX() + touchOffset;
        showPanelIfHidden();
        // Update the texts depending on whether the button is past the threshold.
        if(isPastThreshold(X + panicBtnLayout.getWidth()/2)){
          panicText.setText(getContext().getString(R.string.app_panic_siren_activated));
          panicPullText.setText(R.string.app_panic_siren_will_be_activated);
          // Past the threshold the pull text returns to translation 0 and the step below stops
          // moving it, so it stays put showing the will-be-activated text.
          panicPullText.setTranslationX(0);
        }
        else {
          panicText.setText(getContext().getString(R.string.app_panic_swipe_to_activate_siren));
        }
        // A move is applied only if it lies within 500 pixels of the last applied x and keeps the
        // button fully on screen; with a 200-pixel button on a 1080-pixel screen, X must be above
        // 0 and below 880, otherwise the button stays where it was.
        boolean noLeapDetected = Math.abs(X - lastX) < 500;
        boolean leftReached = X >  0;
        boolean rightReached = X + panicBtnLayout.getWidth() < screenWidth;
        if (noLeapDetected && leftReached && rightReached) {
          // Duration 0 places the button at once, so it tracks the finger.
          panicBtnLayout.animate().x(X).setDuration(0).start();
          lastX = X;
          if(!isPastThreshold(X + panicBtnLayout.getWidth()/2)) {
            float pullX = X + panicBtnLayout.getWidth()/2;

            if (RtlUtil.isRtl()){
              pullX -= screenWidth;
            }
            panicPullText.animate().x(pullX).setDuration(0).start();
            panicPullText.setText("");
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        // Trigger siren activation here when the button is released.
        if (listener != null) {
          listener.onPanicReleased();
        }
        SetSwipeableViewPager.setSwipeable(true);
        touching = false;
        // Tests the button's center from its location on screen, not from the last move's X.
        if(isPastThreshold(getScreenX(panicBtnLayout) + panicBtnLayout.getWidth()/2)){
          // Snap the button back to its original position before resetting.
          panicBtnLayout.animate()
                  .x(getOriginalPanicButtonXPosition())
                  .setDuration(0).start();
          reset();
          if (listener != null) {
            listener.onPanicActivated();
          }
        }
        else{
          panicText.setText(R.string.app_panic_swipe_to_activate_siren);
          // The bar closes after two seconds only if no touch has started since, because
          // hidePanelAfterDelay checks touching and touch down clears this handler.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              hidePanelAfterDelay();
            }
          }, 2000);
          // Move panic button back to the original position
          float endX = getOriginalPanicButtonXPosition() + panicBtnLayout.getWidth()/2;
          if (RtlUtil.isRtl()){
            endX -= screenWidth;
          }
          panicBtnLayout.animate().x(getOriginalPanicButtonXPosition()).setDuration(250).start();
          // Move panic text back to the original position
          panicPullText.animate().x(endX).setDuration(250).start();
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        // A cancelled drag raises nothing: the control goes back to rest.
        if (listener != null) {
          listener.onPanicReleased();
        }
        SetSwipeableViewPager.setSwipeable(true);
        touching = false;
        reset();
        break;
    }
    // Consuming every event keeps the rest of the gesture coming to this listener.
    return true;
  }

  // Whether the button position is past the threshold where we're activating the button.
  private boolean isPastThreshold(float x){
    if (RtlUtil.isRtl()){
      return x >= activationThreshold;
    }else {
      return x <= activationThreshold;
    }
  }

  // Determine the center offset needed for the panic reveal bubble
  private int getCenterOffset() {
    // The cast requires the icon's layout params to be margin params.
    MarginLayoutParams params = (MarginLayoutParams) panicButton.getLayoutParams();

    int centerOffset = panicButton.getWidth()/2;

    // Adds the end-side margin to half the icon's width; for example, a 120-pixel icon with a
    // 24-pixel right margin gives 84 in a left-to-right layout.
    if (RtlUtil.isRtl()){
      centerOffset += params.leftMargin;
    }else {
      centerOffset += params.rightMargin;
    }
    return centerOffset;
  }

  /**
   * Left edge of the view in screen coordinates; the y value is dropped.
   */
  private float getScreenX(View v){
    int[] xy = new int[2];
    v.getLocationOnScreen(xy);
    return xy[0];
  }

  // Layout position of the button, independent of its current translation.
  private float getOriginalPanicButtonXPosition(){
    // Release, reset and the snap back after activation all return the button to this spot.
    return panicBtnLayout.getLeft();
  }

  private void showPanelIfHidden() {
    // A reveal starts only while the bar isn't visible, so move events after the reveal has begun
    // don't restart it.
    if (panicBar.getVisibility() != VISIBLE) {
      revealPanel();
    }
  }

  private void revealPanel() {
    // The cast means this view must be hosted by an activity; nothing is shown while that activity
    // is finishing or this view is detached.
    if (((Activity) getContext()).isFinishing() || !ViewCompat.isAttachedToWindow(this)) return;

    // Posted to the bar so the reveal runs after the current touch handling; it grows from radius
    // 0 at the button's center, at the bar's vertical middle, to a full screen width over 500 ms.
    panicBar.post(new Runnable() {
      @Override
      public void run() {
        panicBar.setVisibility(VISIBLE);
        final float x = (panicBtnLayout.getLeft() + getCenterOffset());
        final float y = (panicBar.getHeight()/2);
        // Kept in the field so hidePanel can reverse this same animation later.
        revealAnimator = ViewAnimationUtils.createCircularReveal(panicBar, (int) x, (int) y,
                0f, screenWidth);
        revealAnimator.setDuration(500);
        revealAnimator.setInterpolator(new DecelerateInterpolator(2f));
        revealAnimator.start();
      }
    });
  }

  private void hidePanelAfterDelay() {
    if (!touching && panicBar.getVisibility() == VISIBLE) {
      hidePanel();
    }
  }

  private void hidePanel() {
    if (((Activity) getContext()).isFinishing() || !ViewCompat.isAttachedToWindow(this)) return;

    // Skips when no reveal has run yet or one is still running, so a hide never cuts a reveal
    // short.
    if (revealAnimator == null || revealAnimator.isRunning()) return;

    panicBar.post(new Runnable() {
      @Override
      public void run() {
        // The reversed animator shrinks the circle back and replaces the stored one.
        revealAnimator = revealAnimator.reverse();
        revealAnimator.setInterpolator(new AccelerateInterpolator(2f));
        revealAnimator.addListener(new SupportAnimator.SimpleAnimatorListener() {
          @Override
          public void onAnimationEnd() {
            super.onAnimationEnd();
            // A touch that began during the shrink keeps the bar, since reset would hide it under
            // the finger.
            if (!touching) {
              reset();
            }
          }
        });
        revealAnimator.start();
      }
    });
  }

  /**
   * Restores idle: hides the bar, pull text, circle and active image, shows the panic icon tinted
   * disabled when StatusManager reports not connected and red otherwise, and puts the button back
   * at its layout position.
   */
  public void reset() {
    panicBar.setVisibility(GONE);
    panicPullText.setVisibility(GONE);
    panicCircle.setVisibility(GONE);
    panicBtnActive.setVisibility(GONE);
    panicButton.setVisibility(VISIBLE);
    panicButton.setImageResource(R.drawable.dashboard_panic_icon);
    int drawableColor = tinter.getColor(StatusManager.getInstance().isNotConnected() ?
            R.color.piper_disabled : R.color.piper_security_red);
    tinter.tintDrawable(panicButton.getDrawable(), drawableColor);
    panicBtnLayout.setX(getOriginalPanicButtonXPosition());
  }

  public void setPanicButtonState(boolean enabled) {
    panicButton.setEnabled(enabled);

    // The kill-panic icon shows while StatusManager's current state is a SirenState; a missing
    // StatusManager instance falls back to the plain panic icon.
    int iconId = (StatusManager.getInstance() != null && StatusManager.getInstance().isAlarmActive())? R.drawable.dashboard_kill_panic_icon : R.drawable.dashboard_panic_icon;
    panicButton.setImageResource(iconId);

    // The tint is left alone while the bar is visible, so a drag in progress keeps its white
    // button.
    if (panicBar.getVisibility() != VISIBLE) {
      int drawableColor = tinter.getColor(enabled ? R.color.piper_security_red : R.color.piper_disabled);
      tinter.tintDrawable(panicButton.getDrawable(), drawableColor);
    }
    panicBtnLayout.setEnabled(enabled);
  }

  public void setPanicButtonVisibility(boolean visible) {
    int visibility = visible? VISIBLE : GONE;
    panicBtnLayout.setVisibility(visibility);
  }

  /**
   * onPanicDenied fires on touch down while the siren is active, onPanicDragged on each move,
   * onPanicReleased on up or cancel, and onPanicActivated after a release past the threshold.
   */
  public interface PanicListener {
    void onPanicActivated();

    void onPanicDenied();

    void onPanicDragged();

    void onPanicReleased();
  }


  /**
   * Needs a PiperBaseActivity context; the alarm status data set is looked up by index from its
   * session manager.
   */
  private AlarmStatusManager getStatusDM() {
    return (AlarmStatusManager) getPiperContext().getDataSet(AppSessionManager.ALARM_STATUS_INDEX);
  }

  private AppSessionManager getPiperContext() {
    return ((PiperBaseActivity) getContext()).getPiperController();
  }
}
