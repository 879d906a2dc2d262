/*
 * Resolves colors from resources and theme attributes for a Context, and tints drawables with a
 * single color or a per-state color list. The control, note and primary colors from the theme all
 * pass through resolveAttrColor, which turns a theme attribute into a resource id and then into a
 * color. The tint helpers mutate the drawable and wrap it with DrawableCompat before tinting. The
 * held Context supplies both the theme and the resources.
 */
package com.elnotra.piper.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.StateSet;
import android.widget.ImageView;

import com.evvovio.piper.R;

public class ThemeColors {

    private Context context;

    public ThemeColors(Context context) {
        this.context = context;
    }

    public int getColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Determines the correct Theme control color for enabled vs disabled states.
     */
    public int controlColor(boolean enabled) {
        return themeControlColor(enabled);
    }

    public int themeControlColor(boolean enabled) {
        // An enabled control gets colorControlActivated; a disabled one gets colorControlNormal.
        return resolveAttrColor(enabled ? R.attr.colorControlActivated : R.attr.colorControlNormal);
    }

    public int noteColor(boolean enabled) {
        // An enabled note uses the fixed notable yellow resource, while a disabled one uses the
        // theme's normal control color, the same value controlColor(false) gives.
        return (enabled ? getColor(R.color.piper_notable_yellow) : resolveAttrColor(R.attr.colorControlNormal));
    }

    public int resolveAttrColor(int attributeColor) {
        // Index 0 of the returned array is this single attribute. The attribute must refer to a
        // color resource, because getResourceId returns its default of 0 for a literal value, and
        // that 0 is then passed to getColor.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{ attributeColor });
        int index = 0;
        int colorRes = typedArray.getResourceId(index, 0);
        // The resource id has already been copied out, so the TypedArray can be recycled before
        // the color lookup.
        typedArray.recycle();
        return getColor(colorRes);
    }

    public void tintImage(ImageView view, int color) {
        // A null view, or an ImageView with no drawable, is left untouched.
        if (view != null && view.getDrawable() != null) {
            view.setImageDrawable(tintDrawable(view.getDrawable(), color));
        }
    }

    public Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so other users of the same resource keep
        // their tint; the wrapper receives the tint and is returned.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }

    public void tintNotable(ImageView view) {
        tintDrawable(view.getDrawable(), getColor(R.color.piper_notable_yellow));
    }

    public void tintControl(ImageView view) {
        tintDrawable(view.getDrawable(), themeControlColor(true));
    }

    public Drawable stateDrawable(int id) {
        Drawable drawable = ContextCompat.getDrawable(this.context, id);
        Drawable wrapDrawable = DrawableCompat.wrap(drawable.mutate());

        int colorAccent = getColor(R.color.PiperWhite);
        int colorPrimary = getColor(R.color.piper_primary_dark);
        int colorIconDisabled = getColor(R.color.piper_disabled);

        // A ColorStateList uses the first row that matches, so order matters: selected beats
        // disabled, and the wildcard row catches everything else. For example, a view that is both
        // selected and disabled gets white.
        int[][] states = {
                { android.R.attr.state_selected, },
                { -android.R.attr.state_enabled },
                StateSet.WILD_CARD
        };
        int[] colors = {
                colorAccent,
                colorIconDisabled,
                colorPrimary
        };

        // The returned drawable comes from stateTintDrawable, which loads the resource id itself
        // and applies these rows.
        return stateTintDrawable(id, states, colors);
    }

    public Drawable tintedDrawable(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());

        int selectedColor = getColor(R.color.PiperWhite);
        // The unselected state uses the theme's colorPrimary, found through the same attribute
        // lookup.
        int defaultColor = resolveAttrColor(R.attr.colorPrimary);

        DrawableCompat.setTintList(wrappedDrawable, stateColorList(selectedColor, defaultColor));

        return wrappedDrawable;
    }

    public Drawable drawableWithTint(int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // A null drawable is returned as is, without a tint.
        if (drawable != null) {
            tintDrawable(drawable, color);
        }
        return drawable;
    }

    private static ColorStateList stateColorList(int selectedColor, int defaultColor) {
        // Selected maps to the first color and anything else to the second; since the first match
        // wins, the wildcard row must stay last.
        int[][] states = {
                { android.R.attr.state_selected, },
                StateSet.WILD_CARD
        };
        int[] colors = {
                selectedColor,
                defaultColor
        };

        return new ColorStateList(states, colors);
    }

    /**
     * colors[i] is the tint for states[i], so the two arrays are parallel and must have the same
     * length.
     */
    public Drawable stateTintDrawable(int id, int[][] states, int[] colors) {
        Drawable drawable = ContextCompat.getDrawable(this.context, id);
        Drawable wrapDrawable = DrawableCompat.wrap(drawable.mutate());

        ColorStateList stateList = new ColorStateList(states, colors);

        DrawableCompat.setTintList(wrapDrawable, stateList);

        return wrapDrawable;
    }

}
