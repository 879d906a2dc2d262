/*
 * Cross-fades between two stacked ImageViews. setImage moves the picture currently shown into the
 * back view and fades the new bitmap in while the old one fades out. The back view is hidden and
 * cleared when its fade ends. setCurrentImage swaps instantly with no fade. showPlaceholder shows
 * a screen-wide 21:9 bitmap filled with the disabled colour, and that bitmap is shared by all
 * instances.
 */
package com.elnotra.piper.thumbnails;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvovio.piper.R;

import java.lang.ref.WeakReference;

public class FadingImageview extends RelativeLayout {

    /**
     * Shared by all instances and held weakly, so the placeholder can be reclaimed when no view
     * shows it and is rebuilt on the next request.
     */
    private static WeakReference<Bitmap> cachedBitmap;
    private int duration;
    private ImageView oldImage;
    private ImageView newImage;

    public FadingImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FadingImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FadingImageview(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        View view = inflate(context, R.layout.layout_fading_images, this);
        oldImage = (ImageView) view.findViewById(R.id.old_image);
        newImage = (ImageView) view.findViewById(R.id.new_image);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            oldImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Fade length in milliseconds for both views; it can be changed through setmDuration and
        // applies to later fades.
        duration = 3000;
    }

    public void setImage(Bitmap image) {

        // The back view takes over exactly what is on screen at full opacity, so the fade starts
        // from the visible picture with no flicker.
        oldImage.setImageDrawable(newImage.getDrawable());
        oldImage.setAlpha(1.0f);
        oldImage.setVisibility(View.VISIBLE);
        crossFade(image);
    }

    private void crossFade(Bitmap image) {

        if (newImage != null) {
            newImage.setImageBitmap(image);
            newImage.setAlpha(0.0f);
            newImage.setVisibility(View.VISIBLE);
            // The fade-in and fade-out run in parallel with the same duration, so the two alphas
            // always sum to one.
            newImage.animate().alpha(1.0f).setDuration(duration);
        }

        if (oldImage != null) {
            // Releasing the drawable after the fade means the back view does not keep the previous
            // bitmap alive.
            oldImage.animate().alpha(0.0f).setDuration
                    (duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    oldImage.setVisibility(GONE);
                    oldImage.setImageDrawable(null);
                }
            });
        }
    }

    public int getmDuration() {
        return duration;
    }

    public void setmDuration(int duration) {
        this.duration = duration;
    }

    public Drawable getCurrentDrawable() {
        return newImage.getDrawable();
    }

    public void showPlaceholder() {

        if (cachedBitmap == null || cachedBitmap.get() == null) {
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            // The height is 9/21 of the screen width, truncated; for example, a width of 1080
            // gives 462.
            int height = (int) ((((double) width) * 9) / 21);
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cachedBitmap = new WeakReference<>(bm);
            if (cachedBitmap.get() != null) {
                cachedBitmap.get().eraseColor(ContextCompat.getColor(getContext(), R.color
                        .piper_disabled));
            }
        }
        setCurrentImage(cachedBitmap.get());
    }

    /**
     * Shows the image immediately and discards whatever the back view held, leaving only one
     * visible layer.
     */
    public void setCurrentImage(Bitmap image) {
        newImage.setImageBitmap(image);
        newImage.setVisibility(VISIBLE);
        oldImage.setVisibility(GONE);
        oldImage.setImageDrawable(null);
    }
}
