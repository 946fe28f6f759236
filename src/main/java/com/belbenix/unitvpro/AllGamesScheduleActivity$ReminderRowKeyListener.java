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
        // Only D-pad right on key down is handled. Everything else falls through to
        // default focus handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        View view = this.reminderView;
        // Consumes the key only when focus actually moved to a visible, focusable reminder
        // view.
        if (view != null && view.getVisibility() == View.VISIBLE && this.reminderView.isFocusable()) {
            return this.reminderView.requestFocus();
        }
        return false;
    }
}
