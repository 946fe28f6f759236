/*
 * Click handler for the reminder icon; it toggles the reminder of whichever card has focus when
 * clicked, through the activity, not a card fixed at construction.
 */
package com.belbenix.unitvpro;

import android.view.View;

public class AllGamesScheduleActivity$ReminderIconClickListener implements View.OnClickListener {
    public final AllGamesScheduleActivity activity;

    public AllGamesScheduleActivity$ReminderIconClickListener(AllGamesScheduleActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.toggleReminderFromFocusedCard();
    }
}
