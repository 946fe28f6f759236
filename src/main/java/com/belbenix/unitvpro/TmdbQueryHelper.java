/*
 * Turns raw IPTV stream titles and dates into TMDB search inputs, and picks an id from a TMDB
 * results array. cleanTitleForSearch removes bracket tags, quality and language tags, and a
 * trailing "(YYYY)". resolveSearchYear recovers that year from a date field first, then from the
 * title. pickResultId uses the year to choose among results, and yearLabelForSubtitle reuses the
 * same year lookup for display. All methods are static and keep no state beyond the precompiled
 * patterns.
 */
package com.belbenix.unitvpro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TMDB search string helpers: strip IPTV noise, resolve year
 * from released/air date or title suffix "(YYYY)".
 */
public final class TmdbQueryHelper {

    /**
     * Anchored to the end of the string, so "Filme (2023)" matches but "(2023) Filme" does not;
     * spaces inside the parentheses are allowed.
     */
    private static final Pattern PAREN_YEAR =
            Pattern.compile("\\(\\s*(19|20)\\d{2}\\s*\\)\\s*$");
    /**
     * Has no anchors or word boundaries, so it finds the first 19xx or 20xx digit run anywhere,
     * even inside a longer number.
     */
    private static final Pattern ANY_YEAR = Pattern.compile("(19|20)\\d{2}");
    private static final Pattern BRACKET_TAG = Pattern.compile("\\[[^\\]]*\\]");
    /**
     * Case-insensitive and bounded by \b on both sides, so "HDR" in "HDR Movie" is removed but
     * "hdrx" is kept.
     */
    private static final Pattern NOISE_WORDS =
            Pattern.compile("(?i)\\b(4k|8k|1080p|720p|2160p|hdr|web[- ]?dl|bluray|bdrip|hdtv|cam|ts|legendado|dublado|dual|nacional|pt[- ]?br|remux)\\b");

    private TmdbQueryHelper() {
    }

    /** Strips common leading articles (e.g. PT-BR "A coisa"). */
    @NonNull
    public static String stripLeadingArticle(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        String trimmed = raw.trim();
        String[] articles = {"A ", "O ", "As ", "Os ", "Um ", "Uma ", "The "};
        for (String a : articles) {
            // The length check keeps a bare article from becoming empty. Matching ignores case and
            // the first listed article that fits wins, so "the Ring" gives "Ring", and "As coisas"
            // skips "A " because its second character differs.
            if (trimmed.length() > a.length() && trimmed.regionMatches(true, 0, a, 0, a.length())) {
                return trimmed.substring(a.length()).trim();
            }
        }
        return trimmed;
    }

    /**
     * Cleans IPTV/stream titles for TMDB search or read-only display.
     * Does not strip leading articles.
     */
    @NonNull
    public static String cleanTitleForSearch(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return "";
        }
        // Example: "[PT] Matrix 1080p Dublado (1999)" becomes "Matrix 1080p Dublado (1999)", then
        // "Matrix   (1999)" after noise removal, then "Matrix (1999)" after spaces are collapsed,
        // and finally "Matrix" once the trailing year is cut.
        t = BRACKET_TAG.matcher(t).replaceAll(" ").trim();
        t = NOISE_WORDS.matcher(t).replaceAll(" ").trim();
        // Removals leave runs of spaces in the middle of the string, which trim() cannot reach.
        t = t.replaceAll("\\s{2,}", " ");
        Matcher pm = PAREN_YEAR.matcher(t);
        if (pm.find()) {
            t = t.substring(0, pm.start()).trim();
        }
        return t;
    }

    /**
     * Prefer date fields; fall back to year in title (e.g. "Filme (2023)").
     *
     * @return 4-digit year or -1
     */
    public static int resolveSearchYear(@Nullable String streamDateOrReleaseDate, @Nullable String rawTitle) {
        int fromDate = parseYearFromDate(streamDateOrReleaseDate);
        // Only a positive year counts, so a date like "0000-00-00" parses to 0 and falls through
        // to the title.
        if (fromDate > 0) {
            return fromDate;
        }
        if (rawTitle == null) {
            return -1;
        }
        String t = rawTitle.trim();
        Matcher pm = PAREN_YEAR.matcher(t);
        if (pm.find()) {
            try {
                // The match includes the parentheses and any spaces, so non-digits are stripped
                // before parsing; for example "( 2023 )" gives 2023.
                return Integer.parseInt(pm.group().replaceAll("[^0-9]", ""));
            } catch (Exception ignored) {
            }
        }
        // Fallback for a year that is not in trailing parentheses; for example "Filme 2019
        // Dublado" gives 2019.
        Matcher am = ANY_YEAR.matcher(t);
        if (am.find()) {
            try {
                return Integer.parseInt(am.group());
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    /**
     * Picks TMDB {@code results[].id}. When {@code year} > 0, prefer a result whose primary
     * date starts with that year; otherwise the first result.
     */
    public static int pickResultId(@Nullable JSONArray results, int year, boolean isMovie) {
        if (results == null || results.length() == 0) {
            return -1;
        }
        if (year <= 0) {
            return idFromResult(results.optJSONObject(0));
        }
        String ys = String.valueOf(year);
        String dateField = isMovie ? "release_date" : "first_air_date";
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String d = o.optString(dateField, "");
            // Example: for a movie with year 2020 and results [{id 5, release_date 2019-..}, {id
            // 9, release_date 2020-03-01}], this returns 9. Results without the date field read as
            // empty and are skipped.
            if (d != null && d.length() >= 4 && d.startsWith(ys)) {
                int id = o.optInt("id", -1);
                if (id > 0) {
                    return id;
                }
            }
        }
        // When no dated result has a positive id, this falls back to the first result, the same
        // answer as when the year is unknown.
        return idFromResult(results.optJSONObject(0));
    }

    /**
     * Null objects, missing ids and ids of zero or below all become -1.
     */
    private static int idFromResult(@Nullable JSONObject o) {
        if (o == null) {
            return -1;
        }
        int id = o.optInt("id", -1);
        return id > 0 ? id : -1;
    }

    private static int parseYearFromDate(@Nullable String dateField) {
        if (dateField == null || dateField.length() < 4) {
            return -1;
        }
        try {
            // Expects the date to start with the year, as in "2023-05-12". A non-numeric prefix
            // throws and yields -1, while a prefix such as "-123" parses to a negative value that
            // callers reject.
            return Integer.parseInt(dateField.substring(0, 4));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Short label for grid subtitles (year or N/A). */
    @NonNull
    public static String yearLabelForSubtitle(@Nullable String dateField, @Nullable String rawTitle) {
        int y = resolveSearchYear(dateField, rawTitle);
        // Any non-positive result, including the -1 from every failed lookup, shows as "N/A".
        return y > 0 ? String.valueOf(y) : "N/A";
    }
}
