/*
 * Click handler that closes the schedule screen by calling finish on the activity it was built
 * with, whichever view was clicked.
 */
package com.belbenix.unitvpro;

import android.view.View;

public class AllGamesScheduleActivity$BackClickListener implements View.OnClickListener {
    final AllGamesScheduleActivity activity;

    public AllGamesScheduleActivity$BackClickListener(AllGamesScheduleActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.finish();
    }
}
