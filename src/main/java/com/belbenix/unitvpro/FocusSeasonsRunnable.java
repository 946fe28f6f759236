/*
 * Returns focus to the seasons list, preferring the attached child in the selected state and
 * falling back to the first attached child.
 */
package com.belbenix.unitvpro;

class FocusSeasonsRunnable implements Runnable {
    private final androidx.recyclerview.widget.RecyclerView rv;

    FocusSeasonsRunnable(androidx.recyclerview.widget.RecyclerView rv) {
        this.rv = rv;
    }

    @Override
    public void run() {
        // With no attached children nothing is focused, and focus stays where it was.
        if (rv.getChildCount() > 0) {
            boolean found = false;
            for (int i = 0; i < rv.getChildCount(); i++) {
                android.view.View child = rv.getChildAt(i);
                if (child.isSelected()) {
                    child.requestFocus();
                    found = true;
                    break;
                }
            }
            // No attached child is selected, for example because it is scrolled off screen, so the
            // first attached child takes focus.
            if (!found) {
                rv.getChildAt(0).requestFocus();
            }
        }
    }
}
