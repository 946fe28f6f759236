/*
 * When its sidebar row is clicked, starts a standings load for the slug and name it was built
 * with; there is one listener per league row.
 */
package com.belbenix.unitvpro;

import android.view.View;

public class LeagueStandingsActivity$SidebarClickListener implements View.OnClickListener {
    final LeagueStandingsActivity activity;
    final String slug;
    final String name;

    public LeagueStandingsActivity$SidebarClickListener(LeagueStandingsActivity a, String s, String n) {
        this.activity = a; this.slug = s; this.name = n;
    }

    @Override
    public void onClick(View v) { activity.startStandingsLoad(slug, name); }
}
