package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Banner principal de Filmes, Series e Infantil a partir do slider do painel
 * (PANEL_*_BANNER_* no XTREAM_PREFS).
 */
public final class PanelMainBannerHelper {

    private static final String PREFS = "XTREAM_PREFS";
    private static final String MOVIES = "PANEL_MOVIE_BANNER_";
    private static final String SERIES = "PANEL_SERIES_BANNER_";
    private static final String KIDS = "PANEL_KIDS_BANNER_";
    /** Background slider downloads allowed between two resetSliderRetryState calls. */
    private static final int MAX_SLIDER_RETRIES = 3;

    private static volatile int sSliderRetries;

    private PanelMainBannerHelper() {
    }

    public static void resetSliderRetryState() {
        sSliderRetries = 0;
    }

    public static void ensureMoviesMainBanner(MainActivity activity) {
        ensure(activity, MOVIES);
    }

    public static void ensureSeriesMainBanner(MainActivity activity) {
        ensure(activity, SERIES);
    }

    public static void ensureKidsMainBanner(MainActivity activity) {
        ensure(activity, KIDS);
    }

    public static void refreshMoviesBannerOnTabShow(MainActivity activity) {
        bind(activity, MOVIES, "iv_banner", "tv_banner_title", "card_banner");
    }

    public static void refreshSeriesBannerOnTabShow(MainActivity activity) {
        bind(activity, SERIES, "iv_series_banner", "tv_series_banner_title", "card_series_banner");
    }

    public static void refreshKidsBannerOnTabShow(MainActivity activity) {
        bind(activity, KIDS, "iv_kids_main", "tv_kids_main_title", "card_kids_main");
    }

    /**
     * Without slider data for this banner, the disk copy is read; if that has none either, a
     * background download starts, at most MAX_SLIDER_RETRIES times until the next reset.
     */
    private static void ensure(MainActivity activity, String prefix) {
        if (activity == null || firstSlot(activity, prefix) >= 0) return;
        PanelSliderSyncHelper.hydrateFromDisk(activity);
        if (firstSlot(activity, prefix) >= 0 || sSliderRetries >= MAX_SLIDER_RETRIES) return;
        sSliderRetries++;
        PanelSliderSyncHelper.syncInBackgroundIfStale(activity);
    }

    /** Index of the first slot with a content id, or -1. */
    private static int firstSlot(Context context, String prefix) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = p.getInt(prefix + "COUNT", 0);
        for (int i = 0; i < count; i++) {
            if (p.getInt(prefix + "ID_" + i, 0) > 0) return i;
        }
        return -1;
    }

    /** Shows the first slider entry of the banner; without one the banner keeps its content. */
    private static void bind(final MainActivity activity, String prefix, String imageId,
            String titleId, String cardId) {
        if (activity == null || activity.isFinishing()) return;
        int slot = firstSlot(activity, prefix);
        if (slot < 0) return;
        SharedPreferences p = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final int id = p.getInt(prefix + "ID_" + slot, 0);
        final String title = p.getString(prefix + "TITLE_" + slot, "");
        final String image = p.getString(prefix + "IMG_" + slot, "");
        final boolean series = SERIES.equals(prefix);

        View iv = find(activity, imageId);
        if (iv instanceof ImageView && image != null && image.length() > 4) {
            Glide.with((Context) activity).load(image).centerCrop().into((ImageView) iv);
        }
        View tv = find(activity, titleId);
        if (tv instanceof TextView) {
            ((TextView) tv).setText(title);
        }
        View card = find(activity, cardId);
        if (card != null) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelHighlightsHelper.openContent(activity, series, id, title, image);
                }
            });
        }
    }

    private static View find(MainActivity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
