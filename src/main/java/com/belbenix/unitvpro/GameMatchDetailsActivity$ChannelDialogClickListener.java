/*
 * Routes a tap in the channel dialog by its index: the first getChannelCountForDialog entries play
 * a channel, and later entries start a YouTube stream.
 */
package com.belbenix.unitvpro;

import android.content.DialogInterface;

public final class GameMatchDetailsActivity$ChannelDialogClickListener implements DialogInterface.OnClickListener {
    private final GameMatchDetailsActivity activity;

    public GameMatchDetailsActivity$ChannelDialogClickListener(GameMatchDetailsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        int channelCount = this.activity.getChannelCountForDialog();
        // Example with 3 channels: which 4 starts YouTube entry 1, while which 2 plays spinner
        // index 2.
        if (which >= channelCount) {
            this.activity.startYoutubeForDialogIndex(which - channelCount);
        } else {
            this.activity.playChannelAtSpinnerIndex(which);
        }
    }
}
