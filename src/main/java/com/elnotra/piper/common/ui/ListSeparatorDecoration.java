/*
 * Draws a grey divider under every child currently attached to a RecyclerView, spanning the list's
 * width inside its left and right padding. It paints in onDraw, which runs before the children
 * themselves are drawn. Only children laid out at draw time are visited, so off-screen items are
 * skipped.
 */
package com.elnotra.piper.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvovio.piper.R;

/**
 * Demarcates items in a {@link RecyclerView} list, by drawing a separator below each item
 */
public class ListSeparatorDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public ListSeparatorDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.list_separator_grey);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
