/*
 * Passes a movie's stream id and duration to the watch-progress UI helper, and does nothing when
 * the context is not an Activity.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/** Atualiza o progresso de exibição na tela de detalhes do filme. */
public final class DetailsWatchProgressHelper {

    private DetailsWatchProgressHelper() {
    }

    public static void updateMovieProgress(
            Context ctx,
            TextView tvProgress,
            int movieStreamId,
            String durationStr
    ) {
        if (!(ctx instanceof Activity)) {
            return;
        }
        MovieDetailsWatchUiHelper.apply((Activity) ctx, movieStreamId, durationStr);
    }
}
