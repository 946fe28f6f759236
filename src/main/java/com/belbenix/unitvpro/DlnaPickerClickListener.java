/*
 * Routes a click to DlnaPlayerIntegration.openDlnaPicker for the held activity, whatever view was
 * clicked.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;

class DlnaPickerClickListener implements View.OnClickListener {
    final Activity activity;

    DlnaPickerClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DlnaPlayerIntegration.openDlnaPicker(activity);
    }
}
