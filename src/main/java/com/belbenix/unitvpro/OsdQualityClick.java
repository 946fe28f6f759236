/*
 * Click handler bound to one quality chip. It forwards the chip's fixed label, set in attach, to
 * onQualitySelected, which plays the matching variant stream.
 */
package com.belbenix.unitvpro;

import android.view.View;

import androidx.annotation.NonNull;

class OsdQualityClick implements View.OnClickListener {
    private final TvPlayerActivity activity;
    private final String label;

    OsdQualityClick(@NonNull TvPlayerActivity a, @NonNull String lbl) {
        this.activity = a;
        this.label = lbl;
    }

    @Override
    public void onClick(View v) {
        TvPlayerOsdController.onQualitySelected(activity, label);
    }
}
