// Stand-in for the CircularReveal library, which no registry serves under these names.
package io.codetail.a;

import android.view.View;

/**
 * Stand-in for the CircularReveal library's entry point: hands on to the platform's circular
 * reveal.
 */
public class e {

    public static b_2 a(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new b_2(view, centerX, centerY, startRadius, endRadius);
    }
}
