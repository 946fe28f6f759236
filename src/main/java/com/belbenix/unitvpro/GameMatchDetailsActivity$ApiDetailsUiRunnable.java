/*
 * Runs on the UI thread. It passes one polled match object through the poll helper's preparePatch
 * and hands the result to the activity's merge-and-refresh of the details screen.
 */
package com.belbenix.unitvpro;

import org.json.JSONObject;

class GameMatchDetailsActivity$ApiDetailsUiRunnable implements Runnable {
    final GameMatchDetailsActivity activity;
    private final JSONObject patch;

    GameMatchDetailsActivity$ApiDetailsUiRunnable(GameMatchDetailsActivity activity, JSONObject patch) {
        this.activity = activity;
        this.patch = patch;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.mergeAndRefreshDetailsUi(GameMatchApiPollHelper.preparePatch(this.patch));
    }
}
