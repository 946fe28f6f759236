/*
 * Warms the hero area of the movie and series details screens as they open. Each entry point
 * checks the activity and id, paints any cached backdrop straight away, then queues one enrichment
 * task on the window's decor view, or runs it inline when there is no decor view. That task passes
 * the backdrop view, title, synopsis view, cover reference and a search year to the details
 * activity's startTmdbMeta. With a positive TMDB id it also starts logo warmup, metadata prefetch
 * and cast fetch. Views are found by resource name and activity state is read by reflection, so a
 * failed lookup skips its step rather than throwing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Hero warmup for the movie and series details screens: cached backdrop first,
 * then deferred TMDB enrichment posted to the decor view.
 */
public final class MovieDetailsHeroPrefetchHelper
{
    private MovieDetailsHeroPrefetchHelper()
    {
    }

    public static void onMovieDetailsOpen(final Activity a, final int streamId,
        final String suggestTvgName)
    {
        // A finishing activity or a negative id stops here, so nothing is loaded or posted; an id
        // of 0 still goes ahead.
        if(a == null || a.isFinishing() || streamId < 0)
            return;
        // The TMDB id is read once and captured by the deferred task. A value of zero or less
        // skips every TMDB step in that task.
        int tmdb = SuggestStreamMetaCache.getMovieTmdbId(streamId);
        // The two-argument overload treats the id as a movie.
        applyCachedBackdrop(a, streamId);
        deferHeroEnrichment(a, streamId, suggestTvgName, tmdb, true);
    }

    public static void onSeriesDetailsOpen(final Activity a, final int seriesId,
        final String suggestTvgName)
    {
        if(a == null || a.isFinishing() || seriesId < 0)
            return;
        int tmdb = SuggestStreamMetaCache.getSeriesTmdbId(seriesId);
        applyCachedBackdrop(a, seriesId, false);
        deferHeroEnrichment(a, seriesId, suggestTvgName, tmdb, false);
    }

    private static void deferHeroEnrichment(final Activity a, final int streamId,
        final String suggestTvgName, final int tmdb, final boolean isMovie)
    {
        View decor = a.getWindow() != null
            ? a.getWindow().getDecorView() : null;
        Runnable enrich = new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again because the activity can start finishing between posting and
                // running.
                if(a.isFinishing())
                    return;
                tryStartTmdbFromCache(a, streamId, suggestTvgName, tmdb, isMovie);
                if(tmdb > 0)
                {
                    // A null name becomes empty for the meta prefetch; logo warmup and cast fetch
                    // take only the ids.
                    String nm = suggestTvgName != null ? suggestTvgName : "";
                    SuggestedPreviewLogoRunnable.warmupByTmdbId(isMovie, streamId, tmdb);
                    SuggestedPreviewMetaRunnable.prefetch(isMovie, streamId, tmdb, nm);
                    ensureCastFetch(a, tmdb, isMovie);
                }
            }
        };
        // Posting lets the cached backdrop load start before enrichment. Without a decor view the
        // task runs synchronously on the caller's thread.
        if(decor != null)
            decor.post(enrich);
        else
            enrich.run();
    }

    private static void applyCachedBackdrop(final Activity a, final int seriesId)
    {
        applyCachedBackdrop(a, seriesId, true);
    }

    private static void applyCachedBackdrop(final Activity a, final int seriesId,
        final boolean isMovie)
    {
        // Lookup order is the stream meta cache for the content type, then the poster fetcher's
        // cached backdrop. If both are empty, the current background is left as it is.
        String url = isMovie
            ? SuggestStreamMetaCache.getMovieBackdropUrl(seriesId)
            : SuggestStreamMetaCache.getSeriesBackdropUrl(seriesId);
        if(TextUtils.isEmpty(url))
            url = SuggestedPosterFetchRunnable.getCachedBackdropUrl(isMovie, seriesId);
        if(TextUtils.isEmpty(url))
            return;
        // iv_bg_wallpaper is preferred, and iv_bg is used when that id is missing or is not an
        // ImageView.
        ImageView iv = findIv(a, "iv_bg_wallpaper");
        if(iv == null)
            iv = findIv(a, "iv_bg");
        if(iv == null)
            return;
        Glide.with((Context)a).load(url).into(iv);
    }

    private static void tryStartTmdbFromCache(final Activity a, final int seriesId,
        final String suggestTvgName, final int tmdb)
    {
        // Delegates with isMovie set to true.
        tryStartTmdbFromCache(a, seriesId, suggestTvgName, tmdb, true);
    }

    private static void tryStartTmdbFromCache(final Activity a, final int contentId,
        final String suggestTvgName, final int tmdb, final boolean isMovie)
    {
        if(tmdb <= 0)
            return;
        ImageView iv = findIv(a, "iv_bg_wallpaper");
        if(iv == null)
            iv = findIv(a, "iv_bg");
        if(iv == null)
            return;
        TextView tvTitle = findTv(a, "tv_title");
        TextView tvSyn = findTv(a, "tv_synopsis");
        // Movies read the activity's currentIcon field first and series read currentCover first;
        // each falls back to the other. A missing field or a non-String value reads as empty.
        String coverRef = isMovie ? readFieldString(a, "currentIcon") : readFieldString(a, "currentCover");
        if(TextUtils.isEmpty(coverRef))
            coverRef = readFieldString(a, "currentIcon");
        if(TextUtils.isEmpty(coverRef))
            coverRef = readFieldString(a, "currentCover");
        // The suggested name wins, and the title view's current text is used only when that name
        // is null or empty.
        String title = suggestTvgName;
        if(TextUtils.isEmpty(title) && tvTitle != null)
            title = tvTitle.getText().toString();
        // The value -1 is kept if resolveSearchYear throws; the call gets an empty first argument
        // and the title.
        int year = -1;
        try
        {
            year = TmdbQueryHelper.resolveSearchYear("", title);
        }
        catch(Exception e)
        {
        }
        invokeStartTmdbMeta(a, iv, title, coverRef, tvTitle, tvSyn, year, tmdb, isMovie);
    }

    private static void invokeStartTmdbMeta(final Activity a, final ImageView iv,
        final String title, final String existingCover, final TextView tvTitle,
        final TextView tvSyn, final int year, final int tmdb)
    {
        // Delegates with isMovie set to true.
        invokeStartTmdbMeta(a, iv, title, existingCover, tvTitle, tvSyn, year, tmdb, true);
    }

    /**
     * Calls the details activity's static startTmdbMeta by exact name and parameter list
     * (FragmentActivity, ImageView, String, boolean, String, TextView, TextView, int, int). Any
     * rename or signature change makes the lookup throw, and the call then silently does nothing.
     */
    private static void invokeStartTmdbMeta(final Activity a, final ImageView iv,
        final String title, final String existingCover, final TextView tvTitle,
        final TextView tvSyn, final int year, final int tmdb, final boolean isMovie)
    {
        try
        {
            // The host class is chosen by isMovie, and FragmentActivity is loaded by name only to
            // build the exact parameter list.
            Class<?> act = Class.forName("androidx.fragment.app.FragmentActivity");
            Class<?> host = Class.forName(isMovie
                    ? "com.belbenix.unitvpro.MovieDetailsActivity"
                    : "com.belbenix.unitvpro.SeriesDetailsActivity");
            Method m = host.getDeclaredMethod("startTmdbMeta",
                new Class[]
                {
                    act, ImageView.class, String.class, boolean.class, String.class,
                    TextView.class, TextView.class, int.class, int.class
                });
            // The null receiver in invoke means a static method is expected.
            m.setAccessible(true);
            // isMovie fills the boolean slot, and the year and TMDB id fill the two int slots in
            // that order.
            m.invoke(null, a, iv, title, isMovie, existingCover, tvTitle, tvSyn, year, tmdb);
        }
        catch(Exception e)
        {
        }
    }

    private static void ensureCastFetch(final Activity a, final int tmdbId)
    {
        ensureCastFetch(a, tmdbId, true);
    }

    private static void ensureCastFetch(final Activity a, final int tmdbId,
        final boolean isMovie)
    {
        // The three-argument ensureCastFetch is tried first. Any failure, including a missing
        // method, falls back to the two-argument form without isMovie, and a second failure is
        // ignored.
        try
        {
            Class<?> credits = Class.forName(
                "com.belbenix.unitvpro.MovieDetailsCreditsHelper");
            Method m = credits.getDeclaredMethod("ensureCastFetch",
                Activity.class, int.class, boolean.class);
            m.invoke(null, a, tmdbId, isMovie);
        }
        catch(Exception e)
        {
            try
            {
                Class<?> credits = Class.forName(
                    "com.belbenix.unitvpro.MovieDetailsCreditsHelper");
                Method m = credits.getDeclaredMethod("ensureCastFetch",
                    Activity.class, int.class);
                m.invoke(null, a, tmdbId);
            }
            catch(Exception e2)
            {
            }
        }
    }

    /**
     * getDeclaredField searches only the runtime class, not its superclasses. A missing field, an
     * access failure, or a null or non-String value all yield "".
     */
    private static String readFieldString(Object host, String fieldName)
    {
        try
        {
            Field f = host.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(host);
            return v instanceof String ? (String)v : "";
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * getIdentifier gives 0 when the app package has no id of that name. That case and a view of
     * another type both return null.
     */
    private static ImageView findIv(Activity a, String name)
    {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View v = id != 0 ? a.findViewById(id) : null;
        return v instanceof ImageView ? (ImageView)v : null;
    }

    private static TextView findTv(Activity a, String name)
    {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View v = id != 0 ? a.findViewById(id) : null;
        return v instanceof TextView ? (TextView)v : null;
    }
}
