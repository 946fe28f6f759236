package com.belbenix.unitvpro;

import android.view.View;
import android.widget.HorizontalScrollView;

/** Outer of NovidadesStripHelper$CloneCardScrollCopyRunnable: what the scroll to the clone card captured. */
final class NovidadesStripHelper$CloneCardScrollCopy {
    final View scroll;
    final View cloneCard;
    final HorizontalScrollView hsv;

    NovidadesStripHelper$CloneCardScrollCopy(View scroll, View cloneCard, HorizontalScrollView hsv) {
        this.scroll = scroll;
        this.cloneCard = cloneCard;
        this.hsv = hsv;
    }
}
