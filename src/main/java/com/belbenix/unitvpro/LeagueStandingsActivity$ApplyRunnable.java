/*
 * Carries a league name, its table and a grouping mode from the loader thread to the UI thread,
 * where run() hands them to applyStandings.
 */
package com.belbenix.unitvpro;

import org.json.JSONArray;

public class LeagueStandingsActivity$ApplyRunnable implements Runnable {
    final LeagueStandingsActivity activity;
    final String name;
    final JSONArray table;
    final int groupSize;

    public LeagueStandingsActivity$ApplyRunnable(LeagueStandingsActivity a, String n, JSONArray t, int g) {
        this.activity = a; this.name = n; this.table = t; this.groupSize = g;
    }

    @Override
    public void run() { activity.applyStandings(name, table, groupSize); }
}
