/*
 * Forwards each run to the activity's runReminderTick; it holds only the activity, so one instance
 * can be posted again and again.
 */
package com.belbenix.unitvpro;

public class AllGamesScheduleActivity$ReminderTickRunnable implements Runnable {
    public final AllGamesScheduleActivity activity;

    public AllGamesScheduleActivity$ReminderTickRunnable(AllGamesScheduleActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.runReminderTick();
    }
}
