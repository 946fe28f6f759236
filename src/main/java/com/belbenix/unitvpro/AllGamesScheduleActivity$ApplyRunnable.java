/*
 * Carries one fetched schedule body and its date to the UI thread, where run passes both to the
 * activity's applyScheduleJson; LoadRunnable posts it through runOnUiThread.
 */
package com.belbenix.unitvpro;

public class AllGamesScheduleActivity$ApplyRunnable implements Runnable {
    final AllGamesScheduleActivity activity;
    final String json;
    final String dateIso;

    public AllGamesScheduleActivity$ApplyRunnable(AllGamesScheduleActivity activity, String json, String dateIso) {
        this.activity = activity;
        this.json = json;
        this.dateIso = dateIso;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.applyScheduleJson(this.json, this.dateIso);
    }
}
