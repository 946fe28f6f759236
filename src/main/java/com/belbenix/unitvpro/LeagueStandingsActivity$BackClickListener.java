/*
 * Closes the standings screen when the back view is clicked, by calling finish on the activity.
 */
package com.belbenix.unitvpro;

import android.view.View;

public class LeagueStandingsActivity$BackClickListener implements View.OnClickListener {
    final LeagueStandingsActivity activity;

    public LeagueStandingsActivity$BackClickListener(LeagueStandingsActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) { activity.finish(); }
}
