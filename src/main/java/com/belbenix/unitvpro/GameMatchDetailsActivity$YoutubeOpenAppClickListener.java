/*
 * When the dialog button it is attached to is pressed, starts the intent it was given.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class GameMatchDetailsActivity$YoutubeOpenAppClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Intent intent;

    GameMatchDetailsActivity$YoutubeOpenAppClickListener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        // A null activity or intent makes the click do nothing. startActivity throws if no app
        // handles the intent, and nothing here catches that.
        if (activity != null && this.intent != null) {
            activity.startActivity(this.intent);
        }
    }
}
