/*
 * Decides whether an image URL is fit for a suggestion card thumbnail and picks one for a movie or
 * series item. The movie and series resolvers try three sources in order: a cached backdrop from
 * SuggestStreamMetaCache, then the first usable entry in the item's backdrop list, then the icon
 * or cover. Each candidate is resolved through XtreamImageUrl and rewritten by
 * prepareSuggestDisplayUrl, which moves TMDB URLs to the image.tmdb.org host and scales wide sizes
 * down to w342 for lists. toExpandedDisplayUrl later swaps w342 for w780 for the enlarged view. A
 * missing image is reported as an empty string, and the needs...Fetch checks tell callers when a
 * TMDB lookup is required.
 */
package com.belbenix.unitvpro;

import java.util.List;

/** TMDB / panel URLs for suggestion card thumbnails — centralized Netflix/IPTV backdrop rules. */
public final class SuggestedThumbHelper {

    private SuggestedThumbHelper() {}

    /**
     * Wide TMDB sizes (w1280, original, w780, w500, w342), excluding w500_and_h282_face.
     */
    public static boolean isWideBackdropStyleUrl(String url) {
        // Null or empty input is never wide. The match is by substring anywhere in the URL, and
        // /w1280 has no trailing slash, so w1280_ variants also count as wide.
        if (url == null || url.isEmpty()) {
            return false;
        }
        boolean wideSize = url.contains("/w1280")
                || url.contains("/original/")
                || url.contains("/w780/")
                || url.contains("/w500/")
                || url.contains("/w342/");
        return wideSize && !url.contains("w500_and_h282_face");
    }

    /** HTTP(S) URL with an image extension, an image-like path or a TMDB host. */
    private static boolean isHttpImageUrl(String url) {
        // Only absolute http or https URLs pass, so relative panel paths must go through
        // XtreamImageUrl first. The extension test is on the whole lowercased URL, so a query
        // string after .jpg fails that test unless a path keyword or a TMDB host matches.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        String lower = url.toLowerCase();
        // Face crops are rejected here even though their TMDB host would otherwise pass them
        // below.
        if (lower.contains("w500_and_h282_face")) {
            return false;
        }
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp")
                || lower.endsWith(".gif") || lower.contains("/image") || lower.contains("/images/")
                || lower.contains("/poster") || lower.contains("/backdrop") || lower.contains("/thumb")
                || lower.contains("/cover") || lower.contains("stream_icon") || lower.contains("movie_image")
                || lower.contains("tmdb.org") || lower.contains("themoviedb.org");
    }

    /**
     * Passes when the URL is a wide TMDB size or a generic http image URL. Null or empty input
     * fails.
     */
    public static boolean isGoodSuggestThumbUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        return isWideBackdropStyleUrl(url) || isHttpImageUrl(url);
    }

    /** Alias of {@link #isGoodSuggestThumbUrl}. */
    public static boolean isGoodNetflixStyleThumbUrl(String url) {
        return isGoodSuggestThumbUrl(url);
    }

    /**
     * Moves media.themoviedb.org URLs to image.tmdb.org and scales wide TMDB backdrops down to w342;
     * non-wide TMDB URLs that are not image URLs yield an empty string.
     */
    public static String prepareSuggestDisplayUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        // Non-TMDB URLs are returned unchanged, without the image checks applied below.
        if (!url.contains("tmdb.org") && !url.contains("themoviedb.org")) {
            return url;
        }
        // Both schemes of the media host end up as https on image.tmdb.org.
        String out = url.replace("https://media.themoviedb.org", "https://image.tmdb.org")
                .replace("http://media.themoviedb.org", "https://image.tmdb.org");
        if (isWideBackdropStyleUrl(out)) {
            return out.replace("/w1280/", "/w342/").replace("/w780/", "/w342/").replace("/w500/", "/w342/")
                    .replace("https://image.tmdb.org/t/p/w1280/", "https://image.tmdb.org/t/p/w342/")
                    .replace("https://image.tmdb.org/t/p/w780/", "https://image.tmdb.org/t/p/w342/");
        }
        // Example: a .../t/p/w500_and_h282_face/x.jpg URL is not wide and fails the image check,
        // so it yields an empty string.
        return isHttpImageUrl(out) ? out : "";
    }

    public static String normalizeTmdbForSuggestThumb(String url) {
        return prepareSuggestDisplayUrl(url);
    }

    /** Resolves panel-relative cover paths into full image URLs. */
    public static String ensurePanelImageUrl(String url) {
        return XtreamImageUrl.resolve(url);
    }

    /**
     * True whenever the URL fails isGoodSuggestThumbUrl, including null or empty input.
     */
    public static boolean needsTmdbMovieBackdropFetch(String url) {
        return !isGoodSuggestThumbUrl(url);
    }

    /** Trimmed string form of a backdrop list entry. */
    private static String coerceBackdropEntry(Object raw) {
        if (raw == null) {
            return "";
        }
        if (raw instanceof String) {
            return ((String) raw).trim();
        }
        // Non-string entries, such as numbers parsed from a JSON array, use their string form.
        return String.valueOf(raw).trim();
    }

    /** First usable IPTV backdrop string (Xtream array items may not be String type). */
    private static String firstValidBackdrop(List<?> backdrops) {
        if (backdrops == null) {
            return "";
        }
        // Entries are tried in list order. A blank, unresolvable or rejected entry, or any thrown
        // error, moves on to the next one.
        for (Object raw : backdrops) {
            try {
                String item = coerceBackdropEntry(raw);
                if (item.isEmpty()) {
                    continue;
                }
                String resolved = XtreamImageUrl.resolve(item);
                if (resolved.isEmpty()) {
                    continue;
                }
                String prepared = prepareSuggestDisplayUrl(resolved);
                // If rewriting empties the URL but the resolved form still passes the thumbnail
                // check, the unrewritten resolved URL is kept.
                if (prepared.isEmpty() && isGoodSuggestThumbUrl(resolved)) {
                    prepared = resolved;
                }
                if (isGoodSuggestThumbUrl(prepared)) {
                    return prepared;
                }
            } catch (Throwable ignored) {
                // try next backdrop entry
            }
        }
        return "";
    }

    /**
     * Applies the same resolve, rewrite and fallback steps as one backdrop entry to a single icon
     * or cover path. Blank input yields an empty string.
     */
    private static String resolveIconUrl(String icon) {
        if (icon == null || icon.trim().isEmpty()) {
            return "";
        }
        String resolved = XtreamImageUrl.resolve(icon.trim());
        if (resolved.isEmpty()) {
            return "";
        }
        String prepared = prepareSuggestDisplayUrl(resolved);
        if (prepared.isEmpty() && isGoodSuggestThumbUrl(resolved)) {
            prepared = resolved;
        }
        return isGoodSuggestThumbUrl(prepared) ? prepared : "";
    }

    /**
     * The first non-empty result wins: the cached backdrop for the stream id, then the backdrop
     * list, then the stream icon.
     */
    public static String resolveMovieSuggestUrl(VodStream vod) {
        if (vod == null) {
            return "";
        }
        String cached = SuggestStreamMetaCache.getMovieBackdropUrl(vod.getStreamId());
        if (!cached.isEmpty()) {
            return cached;
        }
        String backdrop = firstValidBackdrop(vod.getBackdropPath());
        if (!backdrop.isEmpty()) {
            return backdrop;
        }
        return resolveIconUrl(vod.getStreamIcon());
    }

    /**
     * Reads the TMDB id only from the meta cache. A null vod gives -1.
     */
    public static int resolveMovieTmdbId(VodStream vod) {
        if (vod == null) {
            return -1;
        }
        return SuggestStreamMetaCache.getMovieTmdbId(vod.getStreamId());
    }

    /**
     * Uses the icon alone, skipping the cache and the backdrop list.
     */
    public static String resolveMoviePlaceholderUrl(VodStream vod) {
        return resolveIconUrl(vod.getStreamIcon());
    }

    /**
     * Follows the same order as the movie resolver, keyed by series id and ending with the cover.
     */
    public static String resolveSeriesSuggestUrl(SeriesStream series) {
        if (series == null) {
            return "";
        }
        String cached = SuggestStreamMetaCache.getSeriesBackdropUrl(series.getSeriesId());
        if (!cached.isEmpty()) {
            return cached;
        }
        String backdrop = firstValidBackdrop(series.getBackdropPath());
        if (!backdrop.isEmpty()) {
            return backdrop;
        }
        return resolveIconUrl(series.getCover());
    }

    public static String resolveSeriesPlaceholderUrl(SeriesStream series) {
        return resolveIconUrl(series.getCover());
    }

    /**
     * A positive id on the series itself wins, then a positive meta cache id, then whatever
     * SeriesTmdbCache returns. A null series gives -1.
     */
    public static int resolveSeriesTmdbId(SeriesStream series) {
        if (series == null) {
            return -1;
        }
        Integer direct = series.getTmdbId();
        if (direct != null && direct > 0) {
            return direct;
        }
        int cached = SuggestStreamMetaCache.getSeriesTmdbId(series.getSeriesId());
        if (cached > 0) {
            return cached;
        }
        return SeriesTmdbCache.getTmdbIdForSeries(series.getSeriesId());
    }

    public static String buildTmdbBackdropThumbUrl(String tmdbBackdropPath) {
        return buildTmdbBackdropUrl(tmdbBackdropPath, "https://image.tmdb.org/t/p/w342");
    }

    public static String buildTmdbBackdropExpandedUrl(String tmdbBackdropPath) {
        return buildTmdbBackdropUrl(tmdbBackdropPath, "https://image.tmdb.org/t/p/w780");
    }

    /**
     * Example: .../t/p/w342/abc.jpg becomes .../t/p/w780/abc.jpg. URLs without /w342/ are returned
     * as they are, and null becomes an empty string.
     */
    public static String toExpandedDisplayUrl(String listThumbUrl) {
        if (listThumbUrl == null || listThumbUrl.isEmpty()) {
            return "";
        }
        if (listThumbUrl.contains("/w342/")) {
            return listThumbUrl.replace("/w342/", "/w780/");
        }
        return listThumbUrl;
    }

    private static String buildTmdbBackdropUrl(String tmdbBackdropPath, String sizePrefix) {
        if (tmdbBackdropPath == null || tmdbBackdropPath.isEmpty()) {
            return "";
        }
        if (tmdbBackdropPath.startsWith("http")) {
            return prepareSuggestDisplayUrl(tmdbBackdropPath);
        }
        if (tmdbBackdropPath.startsWith("/")) {
            return sizePrefix + tmdbBackdropPath;
        }
        return sizePrefix + "/" + tmdbBackdropPath;
    }

    /**
     * True whenever currentUrl fails the thumbnail check.
     */
    public static boolean needsTmdbPosterFetch(String currentUrl, int tmdbId) {
        return !isGoodSuggestThumbUrl(currentUrl);
    }
}
