/*
 * Process-wide static index from series id to TMDB id, rebuilt wholesale from a series list;
 * lookups return -1 when there is no id.
 */
package com.belbenix.unitvpro;

import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class SeriesTmdbCache {

    private static final HashMap<Integer, Integer> map = new HashMap<>();

    public static void rebuildIndex(List<SeriesStream> seriesList) {

        // Cleared first, so a null list leaves the index empty rather than stale.
        clear();

        if (seriesList == null) return;

        int count = 0;

        for (SeriesStream s : seriesList) {

            int seriesId = s.getSeriesId();
            Integer tmdbId = s.getTmdbId();

            // Null and non-positive ids are skipped; with duplicate series ids the later entry
            // wins.
            if (tmdbId != null && tmdbId > 0) {
                map.put(seriesId, tmdbId);
                count++;
            }
        }

        Log.d("TmdbLogoSeries", "catalog tmdb cache: " + count + " series with tmdb id");
    }

    public static int getTmdbIdForSeries(int seriesId) {
        // Ids of zero or below return -1 without touching the map.
        if (seriesId <= 0) return -1;
        Integer id = map.get(seriesId);
        return id != null ? id : -1;
    }

    public static void clear() {
        map.clear();
    }
}
