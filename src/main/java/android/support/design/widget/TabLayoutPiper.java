/*
 * A TabLayout that adds nothing of its own; each of its three constructors passes its arguments
 * straight to the matching TabLayout constructor.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's tab strip for the Events and Rules sub-tabs, as their layouts name it: a TabLayout.
 */
public class TabLayoutPiper extends TabLayout {

    public TabLayoutPiper(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this two-argument form.
     */
    public TabLayoutPiper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayoutPiper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
