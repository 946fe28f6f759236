/*
 * Holds an in-memory record of backdrop URL, TMDB id and, for movies only, a readable duration for
 * each suggested stream. Movies and series are kept in two access-ordered maps, each limited to
 * 128 entries; the least recently used entry is dropped first, and each map is locked on itself.
 * Each put normalizes the URL through SuggestedThumbHelper. When the TMDB id is positive, a put
 * also starts logo warmup and metadata prefetch. Getters return "" or -1 on a miss.
 */
package com.belbenix.unitvpro;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Cache em memória de backdrop + tmdb_id por stream para sugestões (VOD/Séries). */
public final class SuggestStreamMetaCache {

    /**
     * Limit per map, so up to 128 movies and 128 series.
     */
    private static final int MAX = 128;
    private static final Map<String, Entry> MOVIES = newLinkedMap();
    private static final Map<String, Entry> SERIES = newLinkedMap();

    private SuggestStreamMetaCache() {
    }

    private static Map<String, Entry> newLinkedMap() {
        // With access order enabled, each get moves an entry to the most recent end.
        // removeEldestEntry then drops the least recently used entry once a put pushes the size to
        // 129.
        return new LinkedHashMap<String, Entry>(MAX + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SuggestStreamMetaCache.Entry> eldest) {
                return size() > MAX;
            }
        };
    }

    private static String movieKey(int streamId) {
        // The "m:" and "s:" prefixes keep the movie and series keys apart even though they live in
        // separate maps.
        return "m:" + streamId;
    }

    private static String seriesKey(int seriesId) {
        return "s:" + seriesId;
    }

    /**
     * Duração legível: {@code duration_secs} tem prioridade; senão normaliza {@code duration} do info.
     */
    public static String formatDurationLabel(String durationRaw, int durationSecs) {
        // Whole minutes only. For example, 8400 s gives 140 min, which becomes "2h 20min", and
        // 3000 s gives "50 min". Under 60 s, totalMin is 0, so the raw text is used instead.
        if (durationSecs > 0) {
            int totalMin = durationSecs / 60;
            int h = totalMin / 60;
            int m = totalMin % 60;
            if (h > 0) {
                return h + "h " + m + "min";
            }
            if (m > 0) {
                return m + " min";
            }
        }
        if (durationRaw == null) {
            return "";
        }
        String d = durationRaw.trim();
        if (d.isEmpty()) {
            return "";
        }
        // Only H:MM:SS or HH:MM:SS is reformatted, and seconds are dropped. For example,
        // "01:05:00" becomes "1h 5min". "00:00:40" and any other text, such as "90 min", come back
        // trimmed but unchanged.
        if (d.matches("\\d{1,2}:\\d{2}:\\d{2}")) {
            String[] parts = d.split(":");
            try {
                int h = Integer.parseInt(parts[0]);
                int m = Integer.parseInt(parts[1]);
                if (h > 0) {
                    return h + "h " + m + "min";
                }
                if (m > 0) {
                    return m + " min";
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return d;
    }

    public static void putMovie(int streamId, String backdropUrl, int tmdbId) {
        // An empty raw value and -1 seconds give an empty duration label.
        putMovie(streamId, backdropUrl, tmdbId, "", -1);
    }

    /** Extrai duração do JSON de info do VOD e grava no cache da sugestão. */
    public static void putMovieFromVodInfoJson(int streamId, String backdropUrl, int tmdbId,
                                               JSONObject infoObj) {
        if (infoObj == null) {
            putMovie(streamId, backdropUrl, tmdbId);
            return;
        }
        // Missing keys become -1 seconds and an empty string, so the formatter falls back to
        // whichever value is present.
        int secs = infoObj.optInt("duration_secs", -1);
        String rawDuration = infoObj.optString("duration", "");
        putMovie(streamId, backdropUrl, tmdbId, rawDuration, secs);
    }

    public static void putMovie(int streamId, String backdropUrl, int tmdbId,
                                String durationRaw, int durationSecs) {
        // Negative ids are ignored; 0 is accepted.
        if (streamId < 0) {
            return;
        }
        String u = backdropUrl == null ? "" : backdropUrl.trim();
        String dur = formatDurationLabel(durationRaw, durationSecs);
        // Nothing is stored unless at least one of URL, a positive TMDB id or a duration is
        // present.
        if (u.isEmpty() && tmdbId <= 0 && dur.isEmpty()) {
            return;
        }
        if (!u.isEmpty()) {
            u = SuggestedThumbHelper.prepareSuggestDisplayUrl(u);
        }
        synchronized (MOVIES) {
            // Replaces the whole entry, so a later put without a duration clears an earlier
            // duration label.
            MOVIES.put(movieKey(streamId), new Entry(u, tmdbId, dur));
        }
        // The warmup calls run outside the lock, so they do not hold up other cache readers.
        if (tmdbId > 0) {
            SuggestedPreviewLogoRunnable.warmupByTmdbId(true, streamId, tmdbId);
            SuggestedPreviewMetaRunnable.prefetch(true, streamId, tmdbId, "");
        }
    }

    public static void putSeries(int seriesId, String backdropUrl, int tmdbId) {
        if (seriesId < 0) {
            return;
        }
        String u = backdropUrl == null ? "" : backdropUrl.trim();
        if (u.isEmpty() && tmdbId <= 0) {
            return;
        }
        if (!u.isEmpty()) {
            u = SuggestedThumbHelper.prepareSuggestDisplayUrl(u);
        }
        synchronized (SERIES) {
            // Series entries always carry an empty duration label.
            SERIES.put(seriesKey(seriesId), new Entry(u, tmdbId, ""));
        }
        if (tmdbId > 0) {
            SuggestedPreviewLogoRunnable.warmupByTmdbId(false, seriesId, tmdbId);
            SuggestedPreviewMetaRunnable.prefetch(false, seriesId, tmdbId, "");
        }
    }

    public static String getMovieBackdropUrl(int streamId) {
        if (streamId < 0) {
            return "";
        }
        // The lock is needed even for reads, because get on an access-ordered map reorders it.
        synchronized (MOVIES) {
            Entry e = MOVIES.get(movieKey(streamId));
            if (e == null || e.backdropUrl.isEmpty()) {
                return "";
            }
            return e.backdropUrl;
        }
    }

    public static int getMovieTmdbId(int streamId) {
        if (streamId < 0) {
            return -1;
        }
        synchronized (MOVIES) {
            Entry e = MOVIES.get(movieKey(streamId));
            // Unlike getSeriesTmdbId, a stored zero or negative id is returned unchanged here.
            return e == null ? -1 : e.tmdbId;
        }
    }

    /** Duração formatada para sugestão (ex.: {@code 2h 20min}). */
    public static String getMovieDurationLabel(int streamId) {
        if (streamId < 0) {
            return "";
        }
        synchronized (MOVIES) {
            Entry e = MOVIES.get(movieKey(streamId));
            return e == null ? "" : e.durationLabel;
        }
    }

    public static String getSeriesBackdropUrl(int seriesId) {
        if (seriesId < 0) {
            return "";
        }
        synchronized (SERIES) {
            Entry e = SERIES.get(seriesKey(seriesId));
            if (e == null || e.backdropUrl.isEmpty()) {
                return "";
            }
            return e.backdropUrl;
        }
    }

    public static int getSeriesTmdbId(int seriesId) {
        if (seriesId < 0) {
            return -1;
        }
        synchronized (SERIES) {
            Entry e = SERIES.get(seriesKey(seriesId));
            // A stored id of 0 or below is reported as -1, the same as a miss.
            return e == null || e.tmdbId <= 0 ? -1 : e.tmdbId;
        }
    }

    /**
     * Immutable value. Null strings are stored as "", which lets the getters call isEmpty without
     * a null check.
     */
    private static final class Entry {
        final String backdropUrl;
        final int tmdbId;
        final String durationLabel;

        Entry(String backdropUrl, int tmdbId, String durationLabel) {
            this.backdropUrl = backdropUrl == null ? "" : backdropUrl;
            this.tmdbId = tmdbId;
            this.durationLabel = durationLabel == null ? "" : durationLabel;
        }
    }
}
