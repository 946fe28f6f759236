/*
 * Click handler for one date button: each click passes the date string fixed at construction to
 * the activity's onDatePicked, whichever view fired.
 */
package com.belbenix.unitvpro;

import android.view.View;

public class AllGamesScheduleActivity$DateClickListener implements View.OnClickListener {
    final AllGamesScheduleActivity activity;
    final String dateIso;

    public AllGamesScheduleActivity$DateClickListener(AllGamesScheduleActivity activity, String dateIso) {
        this.activity = activity;
        this.dateIso = dateIso;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.onDatePicked(this.dateIso);
    }
}
