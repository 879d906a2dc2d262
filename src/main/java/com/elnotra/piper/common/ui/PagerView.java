/*
 * Row of dot indicators that follows a ViewPager, with one ImageView child per page and the
 * current page's dot in the selected state. Styled attributes give spacing, size, two colors, an
 * initial page count and an initial page. The two colors become one ColorStateList shared by the
 * dots, so a dot's tint changes with its selection. setViewPager sizes the row from the adapter,
 * selects the pager's current item and then tracks onPageSelected.
 */
package com.elnotra.piper.common.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvovio.piper.R;

public class PagerView extends LinearLayout implements ViewPager.OnPageChangeListener {
    private int selectedColor;
    private int unselectedColor;
    private int dotSize;
    private int dotSpacing;
    private ColorStateList tintList;

    private int currentPage;
    private int numberOfPages;

    public PagerView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public PagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;

        // The page is clamped to 0..numberOfPages-1, so with 5 pages, 7 becomes 4 and -2 becomes
        // 0.
        if (this.currentPage > numberOfPages - 1) {
            this.currentPage = numberOfPages - 1;
        }

        if (this.currentPage < 0) {
            this.currentPage = 0;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setSelected(i == this.currentPage);
        }
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        // A positive delta removes dots from the front and a negative one appends dots; going from
        // 3 to 5 gives delta -2 and two new dots. Selection is not updated here, so new dots stay
        // unselected until setCurrentPage runs.
        int delta = this.numberOfPages - numberOfPages;
        this.numberOfPages = numberOfPages;

        while (delta > 0) {
            removeViewAt(0);
            delta--;
        }

        while (delta < 0) {
            addView(createDot());
            delta++;
        }
    }

    private ImageView createDot() {

        ImageView dot = new ImageView(getContext());

        LayoutParams linearLayoutParams = generateDefaultLayoutParams();
        // Half the spacing goes on every side, so neighbours end up dotSpacing apart; the default
        // of 24 px gives 12 px margins.
        int margin = dotSpacing / 2;
        linearLayoutParams.setMargins(margin, margin, margin, margin);

        // A size of 0 keeps the default layout params and lets the image keep its aspect ratio.
        if (dotSize > 0) {
            linearLayoutParams.width = linearLayoutParams.height = dotSize;
        } else {
            dot.setAdjustViewBounds(true);
        }

        dot.setLayoutParams(linearLayoutParams);

        Drawable drawable = getResources().getDrawable(R.drawable.circle);
        if (drawable != null) {
            // mutate gives each dot its own drawable state, so tinting one dot leaves the others
            // untouched.
            dot.setImageDrawable(DrawableCompat.wrap(drawable.mutate()));
            DrawableCompat.setTintList(dot.getDrawable(), tintList);
        }

        return dot;
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PagerView, defStyle, 0);

        dotSpacing = a.getDimensionPixelOffset(4, 24);
        dotSize = a.getDimensionPixelSize(5, 0);
        selectedColor = a.getColor(1, selectedColor);
        unselectedColor = a.getColor(2, unselectedColor);
        // Colors must be built before any dot exists, because createDot applies tintList to each
        // new dot; colors left unset stay 0.
        buildColorStates();
        setNumberOfPages(a.getInteger(0, 1));
        setCurrentPage(a.getInteger(3, 0));

        a.recycle();
    }

    private void buildColorStates() {
        int[][] states = {
                {android.R.attr.state_selected},
                StateSet.WILD_CARD
        };
        int[] colors = new int[] {
                selectedColor,
                unselectedColor
        };
        tintList = new ColorStateList(states, colors);
    }


    public void setViewPager(@NonNull ViewPager pager) {
        // The pager's adapter must already be set, since its count sizes the row.
        setNumberOfPages(pager.getAdapter().getCount());
        setCurrentPage(pager.getCurrentItem());
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no-op
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no-op
    }
}
