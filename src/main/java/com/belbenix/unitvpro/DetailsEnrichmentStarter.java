/*
 * Starts background enrichment for the movie and series details screens once their panel info has
 * loaded. Each flow first resolves a TMDb id. With a positive id it launches the logo fetch, a
 * details-extras thread and the cast fetch; otherwise it falls back to a search thread by title
 * and year. The loaded info also updates the suggestion meta cache, which then drives a refresh of
 * suggested logos and meta. Movies also get their watch progress drawn, and a separate method
 * wires a tap-to-expand synopsis.
 */
package com.belbenix.unitvpro;

import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class DetailsEnrichmentStarter {

    /**
     * Returns at once for a non-positive id. Otherwise it fires three independent jobs and waits
     * for none of them: the logo fetch, a new thread that builds the subtitle extras from the
     * fallback date, duration and type label, and the cast fetch.
     */
    public static void start(FragmentActivity activity, TextView tvSubtitle, boolean isMovie, int tmdbId, String fallbackReleaseYmd, String fallbackDurationStr, String tipoLabel) {
        Log.i("TmdbLogoSeries", "DetailsEnrichmentStarter.start tmdbId=" + tmdbId);
        if (tmdbId <= 0) {
            return;
        }

        TmdbBackdropMetaRunnable.fetchAndPostLogoInThread(activity, isMovie, tmdbId);
        TmdbDetailsExtrasRunnable runnable = new TmdbDetailsExtrasRunnable(activity, tvSubtitle, isMovie, tmdbId, fallbackReleaseYmd, fallbackDurationStr, tipoLabel);
        new Thread(runnable).start();
        MovieDetailsCreditsHelper.ensureCastFetch(activity, tmdbId, isMovie);
    }
    public static void afterMovieInfoLoaded(MovieDetailsActivity act, VodInfo info) {
        if (info == null) {
            return;
        }

        TextView tvSubtitle = act.tvSubtitle;
        TextView tvT = act.tvTitle;
        // A missing title view gives an empty search title instead of a failure.
        final String titleRaw = tvT != null ? tvT.getText().toString() : "";
        String cleanTitle = TmdbQueryHelper.cleanTitleForSearch(titleRaw);
        int searchYear = TmdbQueryHelper.resolveSearchYear(info.getReleaseDate(), titleRaw);
        Integer apiTmdbIdMovie = info.getTmdbId();
        if (apiTmdbIdMovie != null) {
            apiTmdbIdMovie.intValue();
        }

        int movieDetailsTmdbId = DetailsTmdbResolver.resolveMovieTmdbId(act.currentStreamId, info);
        DetailsEnrichmentStarter.startMovieAfterFetch(act, tvSubtitle, info, movieDetailsTmdbId, searchYear, cleanTitle);
        // The cache is written after enrichment starts and before both suggestion refreshes, so
        // those refreshes can read this movie's backdrop and id.
        SuggestStreamMetaCache.putMovie(act.currentStreamId, TmdbBackdropMetaRunnable.resolveServerBackdropUrl(info), movieDetailsTmdbId, info.getDuration(), -1);
        SuggestedPrefetchHelper.refreshLogosFromMetaCache();
        SuggestedPrefetchHelper.refreshMetaFromMetaCache();

        DetailsWatchProgressHelper.updateMovieProgress(act, (TextView) ((FragmentActivity) act).findViewById(R.id.tv_watch_progress), act.currentStreamId, info.getDuration());
    }

    public static void startMovieAfterFetch(FragmentActivity activity, TextView tvSubtitle, VodInfo info, int movieDetailsTmdbId, int searchYear, String cleanTitle) {
        if (info == null) {
            return;
        }

        // The logo fetch starts before the subtitle check, so a screen without a subtitle view
        // still gets its logo.
        if (movieDetailsTmdbId > 0) {
            TmdbBackdropMetaRunnable.fetchAndPostLogoInThread(activity, true, movieDetailsTmdbId);
        }

        if (tvSubtitle == null) {
            return;
        }

        String year = info.getReleaseDate();
        String duration = info.getDuration();

        // For example, an id of 550 takes the direct TMDb path, while 0 or -1 falls back to a
        // search by the cleaned title and year.
        if (movieDetailsTmdbId > 0) {
            DetailsEnrichmentStarter.start(activity, tvSubtitle, true, movieDetailsTmdbId, year, duration, "Filme");
        } else {
            TmdbSearchEnrichmentRunnable.startInThread(activity, tvSubtitle, true, cleanTitle, searchYear, year, duration, "Filme");
        }

    }

    public static void afterSeriesInfoLoaded(SeriesDetailsActivity act, SeriesInfo info) {
        if (info == null) {
            return;
        }

        TextView tvSubtitle = act.tvSubtitle;
        String titleRaw = SeriesDetailsActivity.resolveLogoSearchTitle(act, info);
        int searchYear = TmdbQueryHelper.resolveSearchYear(SeriesDetailsActivity.resolveLogoSearchReleaseDate(info), titleRaw);
        SeriesDetailsActivity.resolveEffectiveSeriesTmdbId(act, info);

        int seriesDetailsTmdbId = DetailsTmdbResolver.resolveSeriesTmdbId(act.currentSeriesId, info);
        Log.i("TmdbLogoSeries", "afterSeriesInfoLoaded tmdbId=" + seriesDetailsTmdbId + " year=" + searchYear + " title=" + titleRaw);
        startSeriesAfterFetch(act, tvSubtitle, info, seriesDetailsTmdbId, searchYear, titleRaw);
        // Only a positive id is stored, so a failed lookup does not overwrite an id the activity
        // already holds.
        if (seriesDetailsTmdbId > 0) {
            act.seriesTmdbId = seriesDetailsTmdbId;
        }

        SuggestStreamMetaCache.putSeries(act.currentSeriesId, TmdbBackdropMetaRunnable.resolveServerBackdropUrl(info), seriesDetailsTmdbId);
        SuggestedPrefetchHelper.refreshLogosFromMetaCache();
        SuggestedPrefetchHelper.refreshMetaFromMetaCache();
    }

    public static void startSeriesAfterFetch(FragmentActivity activity, TextView tvSubtitle, SeriesInfo info, int seriesDetailsTmdbId, int searchYear, String cleanTitle) {
        if (info == null) {
            return;
        }

        if (seriesDetailsTmdbId > 0) {
            TmdbBackdropMetaRunnable.fetchAndPostLogoInThread(activity, false, seriesDetailsTmdbId);
        }

        if (tvSubtitle == null) {
            return;
        }

        String year = info.getReleaseDate();

        if (seriesDetailsTmdbId > 0) {
            Log.i("TmdbLogoSeries", "series logo path: direct tmdb id");
            // Series pass an empty duration fallback; only the release date is forwarded from the
            // info.
            DetailsEnrichmentStarter.start(activity, tvSubtitle, false, seriesDetailsTmdbId, year, "", "Série");
        } else {
            Log.i("TmdbLogoSeries", "series logo path: search by title+year");
            TmdbSearchEnrichmentRunnable.startInThread(activity, tvSubtitle, false, cleanTitle, searchYear, year, "", "Série");
        }

    }

    public static void wireSynopsisToggle(TextView tv) {
        if (tv == null) {
            return;
        }

        // A view with no max-lines limit reports a non-positive value, and then 5 lines becomes
        // the collapsed height. The focusable and clickable flags let the view take focus and
        // receive the toggle click.
        int collapsed = tv.getMaxLines();
        if (collapsed <= 0) {
            collapsed = 5;
        }

        tv.setOnClickListener(new DetailsSynopsisToggleListener(tv, collapsed));
        tv.setFocusable(true);
        tv.setClickable(true);
    }
}
