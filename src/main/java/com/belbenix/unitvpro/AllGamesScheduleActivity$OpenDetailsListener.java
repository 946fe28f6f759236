/*
 * Opens GameMatchDetailsActivity for one match on click, passing the match JSON text captured when
 * the listener was created as the GAME_MATCH_JSON string extra.
 */
package com.belbenix.unitvpro;

import android.content.Intent;
import android.view.View;

public class AllGamesScheduleActivity$OpenDetailsListener implements View.OnClickListener {
    public final AllGamesScheduleActivity activity;
    public final String matchJson;

    public AllGamesScheduleActivity$OpenDetailsListener(AllGamesScheduleActivity activity, String matchJson) {
        this.activity = activity;
        this.matchJson = matchJson;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Intent intent = new Intent(this.activity, GameMatchDetailsActivity.class);
        intent.putExtra("GAME_MATCH_JSON", this.matchJson);
        this.activity.startActivity(intent);
    }
}
