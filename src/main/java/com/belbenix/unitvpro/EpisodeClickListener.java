/*
 * Episode click callback for the seasons dialog: it plays the chosen episode through the dialog's
 * activity, then dismisses the dialog.
 */
package com.belbenix.unitvpro;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class EpisodeClickListener implements Function1<Episode, Unit> {
    final SeriesSeasonsDialog dialog;

    EpisodeClickListener(SeriesSeasonsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Unit invoke(Episode episode) {
        dialog.activity.playEpisodeFromModal(episode);
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
