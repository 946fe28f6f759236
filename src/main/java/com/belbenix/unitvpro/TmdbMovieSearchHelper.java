/*
 * Finds a TMDB id for a title by running a cascade of searches through the panel proxy. It tries
 * the cleaned title and then an article-stripped variant; for each, a year-filtered search and
 * then an unfiltered one; for each of those, pt-BR and then en-US; and for movies with no results,
 * a multi search filtered to movie rows. The whole cascade runs twice with a 450 ms pause between,
 * and the first positive id wins, otherwise -1. With a year hint and a distinct variant, that is
 * up to 16 searches plus fallbacks. It sleeps and calls the network, so it blocks its caller.
 */
package com.belbenix.unitvpro;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TmdbMovieSearchHelper {

    private TmdbMovieSearchHelper() {
    }

    public static int searchTmdbId(boolean isMovie, String rawTitle, int releaseYearHint) {
        // If nothing is left after cleaning, -1 is returned without any request.
        String query = TmdbQueryHelper.cleanTitleForSearch(rawTitle);
        if (query.isEmpty()) {
            return -1;
        }
        String altQuery = TmdbQueryHelper.stripLeadingArticle(query);
        int id = searchWithQueries(isMovie, query, altQuery, releaseYearHint);
        if (id > 0) {
            return id;
        }
        try {
            // Restores the interrupt flag; the second pass still runs even if the sleep was cut
            // short.
            Thread.sleep(450L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return searchWithQueries(isMovie, query, altQuery, releaseYearHint);
    }

    private static int searchWithQueries(boolean isMovie, String query, String altQuery, int releaseYearHint) {
        int id = searchOneQuery(isMovie, query, releaseYearHint);
        if (id > 0) {
            return id;
        }
        // When stripping the article changed nothing, ignoring case, the same search is not
        // repeated.
        if (!altQuery.isEmpty() && !altQuery.equalsIgnoreCase(query)) {
            id = searchOneQuery(isMovie, altQuery, releaseYearHint);
        }
        return id;
    }

    private static int searchOneQuery(boolean isMovie, String query, int releaseYearHint) {
        int id = -1;
        // The year-filtered search runs first, and an unfiltered search is used when it finds
        // nothing or no hint was given.
        if (releaseYearHint > 0) {
            id = pickFromApi(isMovie, query, releaseYearHint);
        }
        if (id <= 0) {
            id = pickFromApi(isMovie, query, 0);
        }
        return id;
    }

    private static int pickFromApi(boolean isMovie, String query, int yearHint) {
        int id = pickFromApiLang(isMovie, query, yearHint, "pt-BR");
        if (id <= 0) {
            id = pickFromApiLang(isMovie, query, yearHint, "en-US");
        }
        return id;
    }

    private static int pickFromApiLang(boolean isMovie, String query, int yearHint, String language) {
        try {
            String json = TmdbPanelClient.searchJson(isMovie, query, yearHint, language);
            // An empty body or one that is not a JSON object counts as no match.
            if (json == null || json.isEmpty() || !json.trim().startsWith("{")) {
                return -1;
            }
            JSONObject root = new JSONObject(json);
            JSONArray results = root.optJSONArray("results");
            if (results == null || results.length() == 0) {
                // searchMultiJson takes no year, so the hint only reaches pickResultId on the
                // filtered rows.
                int fb = pickFromMultiSearch(isMovie, query, yearHint, language);
                return fb > 0 ? fb : -1;
            }
            // Whatever pickResultId chooses is returned as is, so a non-positive value lets the
            // caller move on to en-US.
            return TmdbQueryHelper.pickResultId(results, yearHint, isMovie);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Fallback: /search/multi quando /search/movie vem sem resultados. */
    private static int pickFromMultiSearch(boolean isMovie, String query, int yearHint, String language) {
        // TV searches never use the multi-search fallback.
        if (!isMovie || query == null || query.isEmpty()) {
            return -1;
        }
        try {
            String json = TmdbPanelClient.searchMultiJson(query, language);
            if (json == null || json.isEmpty() || !json.trim().startsWith("{")) {
                return -1;
            }
            JSONObject root = new JSONObject(json);
            JSONArray results = root.optJSONArray("results");
            if (results == null || results.length() == 0) {
                return -1;
            }
            // Only rows whose media_type is "movie" are kept; other rows are dropped before
            // pickResultId is called with isMovie true.
            JSONArray movies = new JSONArray();
            for (int i = 0; i < results.length(); i++) {
                JSONObject row = results.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                String mediaType = row.optString("media_type", "");
                if ("movie".equalsIgnoreCase(mediaType)) {
                    movies.put(row);
                }
            }
            if (movies.length() == 0) {
                return -1;
            }
            return TmdbQueryHelper.pickResultId(movies, yearHint, true);
        } catch (Exception ignored) {
            return -1;
        }
    }
}
