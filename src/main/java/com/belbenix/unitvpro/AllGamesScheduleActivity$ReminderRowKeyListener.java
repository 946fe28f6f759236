package com.belbenix.unitvpro;

import android.view.KeyEvent;
import android.view.View;

public class AllGamesScheduleActivity$ReminderRowKeyListener implements View.OnKeyListener {
    private final View reminderView;

    public AllGamesScheduleActivity$ReminderRowKeyListener(View reminderView) {
        this.reminderView = reminderView;
    }

    @Override // android.view.View.OnKeyListener
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only D-pad right (22) on key down (0) is handled. Everything else falls through to
        // default focus handling.
        if (keyCode != 22 || event.getAction() != 0) {
            return false;
        }
        View view = this.reminderView;
        // Consumes the key only when focus actually moved to a visible (0), focusable reminder
        // view.
        if (view != null && view.getVisibility() == 0 && this.reminderView.isFocusable()) {
            return this.reminderView.requestFocus();
        }
        return false;
    }
}
