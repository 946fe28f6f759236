/*
 * Sets up TextViews for endless marquee scrolling of long titles. A marquee moves only while its
 * view is selected, so setActive and showAlways start and stop it by toggling selection.
 */
package com.belbenix.unitvpro;

import android.text.TextUtils;
import android.widget.TextView;

/** Shared marquee setup for scrolling long titles. */
public final class TextMarqueeHelper {

    private TextMarqueeHelper() {}

    public static void configure(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSingleLine(true);
        textView.setHorizontallyScrolling(true);
        // -1 repeats the marquee without limit.
        textView.setMarqueeRepeatLimit(-1);
    }

    public static void setActive(TextView textView, boolean active) {
        if (textView == null) {
            return;
        }
        textView.setSelected(active);
    }

    public static void showAlways(TextView textView, CharSequence text) {
        if (textView == null) {
            return;
        }
        configure(textView);
        textView.setText(text);
        // Selecting the view starts the scroll at once, whether or not it has focus.
        textView.setSelected(true);
    }
}
