/*
 * Builds and binds device rows for a ZWaveNodeArrayAdapter, each with a tinted icon, an on/off
 * label, an on/off toggle, a dimmer seek bar and a progress switcher. Every view is looked up by
 * id and may be missing, so one provider serves layouts that leave some out. A user change on the
 * toggle or seek bar is reported to an optional OnSubviewInteractionListener and puts the row into
 * its pending look at once; each later bind sets the look from the device's own pending flag
 * through applyState.
 */
package com.evvovio.piper.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;

public class DimmerSwitchRowViewProvider extends ZWaveNodeArrayAdapter.BaseRowViewProvider
    implements ZWaveNodeArrayAdapter.RowViewProvider {

  private final String onLabel;
  private final String offLabel;
  private Animation fadeOutAnimation;
  private Animation fadeInAnimation;
  private OnSubviewInteractionListener subviewListener;

  public DimmerSwitchRowViewProvider(Context ctx, ZWaveNodeArrayAdapter adapter, int layoutRes, OnSubviewInteractionListener listener) {
    super(ctx, adapter, layoutRes);
    // Every holder's progress switcher receives these same two animation objects.
    this.fadeOutAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
    this.fadeInAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
    setSubviewListener(listener);
    this.onLabel = ctx.getString(R.string.zwave_x_is_on_label);
    this.offLabel = ctx.getString(R.string.zwave_x_is_off_label);
  }

  public void setSubviewListener(OnSubviewInteractionListener subviewListener) {
    this.subviewListener = subviewListener;
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
    View view = inflater.inflate(layoutRes, parent, false);
    final DimmerRowHolder holder = new DimmerRowHolder(view, this);
    holder.icon = (ImageView) view.findViewById(R.id.icon);
    holder.label = (TextView) view.findViewById(R.id.text1);
    holder.progressSwitcher = (ViewSwitcher) view.findViewById(R.id.progress_switcher);
    if (holder.progressSwitcher != null) {
      holder.progressSwitcher.setInAnimation(fadeInAnimation);
      holder.progressSwitcher.setOutAnimation(fadeOutAnimation);
    }
    holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
    holder.toggle = (CompoundButton) view.findViewById(R.id.switch_on_off);
    holder.dimmerSeek = (SeekBar) view.findViewById(R.id.dimmer_level);
    if (holder.dimmerSeek != null) {
      // The original thumb is saved so applyState can switch between it and a tinted copy.
      holder.thumbDefault = holder.dimmerSeek.getThumb();
    }
    return holder;
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Device device) {
    final DimmerRowHolder dimmerHolder = (DimmerRowHolder) viewHolder;
    // Tags the row with its device, so code holding only the row view can find it.
    dimmerHolder.itemView.setTag(R.id.tag_zwave_node, device);
    if (dimmerHolder.icon != null) {
      final Drawable icon = ContextCompat.getDrawable(dimmerHolder.icon.getContext(), getIconRes(device));
      // Tinted with the active colour whenever device.getValue() is non-zero and with the inactive
      // colour at zero.
      resourceHelper.tintDrawable(icon, resourceHelper.controlColor(device.getValue() != 0));
      dimmerHolder.icon.setImageDrawable(icon);
    }
    if (dimmerHolder.label != null) {
      String fmt = String.format(locale, device.isOn() ? onLabel : offLabel, getLabel(device));
      dimmerHolder.label.setText(fmt);
    }
    if (dimmerHolder.toggle != null) {
      // The listener is removed before setChecked, so binding a recycled row does not fire the
      // previous row's listener as if the user had changed it.
      dimmerHolder.toggle.setOnCheckedChangeListener(null);
      dimmerHolder.toggle.setChecked(device.isOn());
      dimmerHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

          if (subviewListener != null) {
            // Action 1 marks a toggle change; the seek bar reports 2.
            subviewListener.onSubviewInteraction(dimmerHolder.itemView, dimmerHolder.toggle, 1);
          }
          applyState(dimmerHolder, true);
        }
      });
    }
    if (dimmerHolder.dimmerSeek != null) {
      // Cleared while max and progress are set from the device state, then replaced by a listener
      // tied to this holder.
      dimmerHolder.dimmerSeek.setOnSeekBarChangeListener(null);
      dimmerHolder.dimmerSeek.setMax(device.getState().getMaxLevel());
      dimmerHolder.dimmerSeek.setProgress(device.getState().getLevel());
      dimmerHolder.dimmerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        private int lastProgress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          lastProgress = seekBar.getProgress();
          if (dimmerHolder.dimmerSeek.getThumb() != dimmerHolder.thumbDefault) {
            // The default thumb is restored while dragging, even when the level was zero.
            dimmerHolder.dimmerSeek.setThumb(dimmerHolder.thumbDefault);
          }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Example: a drag that starts and ends at 30 sends nothing; one from 30 to 55 reports
          // action 2, stores 55 and shows the pending look.
          if (seekBar.getProgress() != lastProgress) {
            if (subviewListener != null) {
              subviewListener.onSubviewInteraction(dimmerHolder.itemView, dimmerHolder.dimmerSeek, 2);
            }
            lastProgress = seekBar.getProgress();
            applyState(dimmerHolder, true);
          }
        }
      });
    }
    // The device's pending flag sets the final look on every bind, replacing the pending look left
    // by an earlier user change.
    applyState(dimmerHolder, device.isPending());
  }

  private int getIconRes(Device device) {
    int iconRes = R.drawable.accessories_switch_icon;
    // State type 15 gives the dimmer icon, type 7 with subtype 20 the power strip icon, and
    // anything else, such as type 7 with subtype 3, the switch icon.
    switch (device.getStateType()) {
      case 15:
        iconRes = R.drawable.accessories_dimmer_icon;
        break;
      case 7:
        switch (device.getSubtype()) {
          case 20:
            iconRes = R.drawable.accessories_powerstrip_icon;
            break;
        }
        break;
    }
    return iconRes;
  }

  private void applyState(DimmerRowHolder dimmerHolder, boolean pending) {
    final int switchIndex = pending ? 1 : 0;//switch to show the progress
    // Child 1 is shown while pending and child 0 otherwise; the switcher is left alone when it
    // already shows the right child.
    if (dimmerHolder.progressSwitcher != null && dimmerHolder.progressSwitcher.getDisplayedChild() != switchIndex) {
      dimmerHolder.progressSwitcher.setDisplayedChild(switchIndex);
    }
    if (dimmerHolder.toggle != null) {
      // Both controls stay disabled while pending, so no second change can be made until a bind
      // reports the device settled.
      dimmerHolder.toggle.setEnabled(!pending);
    }
    if (dimmerHolder.dimmerSeek != null) {
      dimmerHolder.dimmerSeek.setEnabled(!pending);
    }
    if (dimmerHolder.dimmerSeek != null) {
      // The thumb follows the current progress, not the device flag: above zero the default thumb,
      // at zero a dimmed copy.
      if (dimmerHolder.dimmerSeek.getProgress() > 0) {
        dimmerHolder.dimmerSeek.setThumb(dimmerHolder.thumbDefault);
      } else {
        if (dimmerHolder.thumbDisabled == null) {
          if (dimmerHolder.thumbDefault.getConstantState() == null) {
            dimmerHolder.thumbDisabled = dimmerHolder.thumbDefault;
          } else {
            // The copy comes from the constant state and is mutated, so tinting it leaves the
            // shared default thumb untouched; without a constant state the default is reused
            // untinted. It is made once per holder and kept.
            dimmerHolder.thumbDisabled = DrawableCompat.wrap(dimmerHolder.thumbDefault.getConstantState().newDrawable().mutate());
            resourceHelper.tintDrawable(dimmerHolder.thumbDisabled, resourceHelper.controlColor(false));
          }
        }
        dimmerHolder.dimmerSeek.setThumb(dimmerHolder.thumbDisabled);
      }
    }
  }

  public static class DimmerRowHolder extends ZWaveNodeArrayAdapter.BaseRowViewProvider.BaseViewHolder {

    ImageView icon;
    TextView label;
    CompoundButton toggle;
    ViewSwitcher progressSwitcher;
    ProgressBar progressBar;
    SeekBar dimmerSeek;

    private Drawable thumbDefault;
    private Drawable thumbDisabled;

    public DimmerRowHolder(View itemView, DimmerSwitchRowViewProvider provider) {
      super(itemView, provider);
    }
  }

  public interface OnSubviewInteractionListener {
    /**
     * In this provider action is 1 for the toggle and 2 for the seek bar.
     */
    void onSubviewInteraction(View row, View target, int action);
  }

}
