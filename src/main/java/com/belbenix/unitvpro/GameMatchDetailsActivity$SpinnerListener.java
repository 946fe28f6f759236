/*
 * Plays the channel at the selected spinner position each time the selection changes.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.AdapterView;

class GameMatchDetailsActivity$SpinnerListener implements AdapterView.OnItemSelectedListener {
    final GameMatchDetailsActivity activity;

    GameMatchDetailsActivity$SpinnerListener(GameMatchDetailsActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Called for each new selection, including the one a spinner reports when its adapter is
        // first set, so playback can start without a tap.
        this.activity.playChannelAtSpinnerIndex(position);
    }

    /**
     * Clearing the selection leaves the current playback as it is.
     */
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
