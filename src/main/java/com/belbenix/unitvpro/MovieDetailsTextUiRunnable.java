/*
 * Runnable that writes a title and synopsis into a details screen. It applies them only while the
 * activity is alive and its tmdbUiSeq still equals the sequence captured with this request, so an
 * older response that arrives late cannot overwrite a newer one.
 */
package com.belbenix.unitvpro;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/** Aplica título/sinopse (seq = pedido TMDB). */
public class MovieDetailsTextUiRunnable implements Runnable {

    private final FragmentActivity activity;
    private final TextView tvTitle;
    private final TextView tvSynopsis;
    private final String displayTitle;
    private final String overview;
    private final int requestSeq;

    public MovieDetailsTextUiRunnable(FragmentActivity activity, TextView tvTitle, TextView tvSynopsis,
            String displayTitle, String overview, int requestSeq) {
        this.activity = activity;
        this.tvTitle = tvTitle;
        this.tvSynopsis = tvSynopsis;
        this.displayTitle = displayTitle;
        this.overview = overview;
        this.requestSeq = requestSeq;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        // Activities of other types skip the sequence check.
        if (activity instanceof MovieDetailsActivity) {
            if (requestSeq != ((MovieDetailsActivity) activity).tmdbUiSeq) {
                return;
            }
        } else if (activity instanceof SeriesDetailsActivity) {
            if (requestSeq != ((SeriesDetailsActivity) activity).tmdbUiSeq) {
                return;
            }
        }
        // Null or empty text leaves the view's current content in place.
        if (tvTitle != null && displayTitle != null && displayTitle.length() > 0) {
            tvTitle.setText(displayTitle);
        }
        if (tvSynopsis != null && overview != null && overview.length() > 0) {
            tvSynopsis.setText(overview);
        }
    }
}
