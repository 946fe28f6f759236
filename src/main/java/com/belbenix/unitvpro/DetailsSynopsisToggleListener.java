/*
 * Switches a synopsis view between its collapsed line limit and a 100-line limit on each click,
 * remembering which state it is in.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.TextView;

public class DetailsSynopsisToggleListener implements View.OnClickListener {

    private final TextView tv;
    /**
     * Starts as false, so the first click expands the text.
     */
    private boolean expanded;
    private int collapsedLines;

    public DetailsSynopsisToggleListener(TextView tv, int collapsedLines) {
        this.tv = tv;
        this.collapsedLines = collapsedLines;
        this.expanded = false;
    }

    @Override
    public void onClick(View it) {
        if (this.expanded) {
            this.tv.setMaxLines(this.collapsedLines);
            this.expanded = false;
        } else {
            this.tv.setMaxLines(100);
            this.expanded = true;
        }
    }
}
