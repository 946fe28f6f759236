/*
 * Builds URLs for the panel's tmdb_proxy action and fetches them with PanelHttp.httpGet, returning
 * the body as a string. getJson handles any resource path, the search methods build URL-encoded
 * queries with pt-BR as the default language, and fetchLegacyTmdbUrl rewrites direct TMDB API v3
 * URLs onto the proxy without api_key. getJson and the search methods catch every exception and
 * return an empty string instead.
 */
package com.belbenix.unitvpro;

import java.io.InputStream;
import java.net.URLEncoder;

public final class TmdbPanelClient {

    private TmdbPanelClient() {
    }

    /**
     * The path is appended without encoding, so it must already be URL-safe. A leading '&' in the
     * query is dropped, so "language=pt-BR" and "&language=pt-BR" both give
     * resource=movie/550/credits&language=pt-BR for path "movie/550/credits". A null or empty
     * query adds nothing.
     */
    public static String getJson(String path, String queryWithoutLeadingAmp) {
        try {
            StringBuilder url = new StringBuilder("https://panel.example/api.php");
            url.append("?action=tmdb_proxy&resource=");
            if (path != null) {
                url.append(path);
            }
            if (queryWithoutLeadingAmp != null && !queryWithoutLeadingAmp.isEmpty()) {
                String tail = queryWithoutLeadingAmp.startsWith("&")
                        ? queryWithoutLeadingAmp.substring(1)
                        : queryWithoutLeadingAmp;
                url.append('&').append(tail);
            }
            return PanelHttp.httpGet(url.toString());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Convenience overload that always searches in pt-BR.
     */
    public static String searchJson(boolean isMovie, String query, int year) {
        return searchJson(isMovie, query, year, "pt-BR");
    }

    public static String searchMultiJson(String query, String language) {
        try {
            String q = query == null ? "" : query.trim();
            // URLEncoder form-encodes the query, so spaces become "+"; a null query is sent as an
            // empty query parameter.
            String encoded = URLEncoder.encode(q, "UTF-8");
            StringBuilder url = new StringBuilder("https://panel.example/api.php");
            url.append("?action=tmdb_proxy&resource=search/multi");
            url.append("&query=").append(encoded);
            url.append("&language=")
                    .append(language == null || language.isEmpty() ? "pt-BR" : language);
            return PanelHttp.httpGet(url.toString());
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String searchJson(boolean isMovie, String query, int year, String language) {
        try {
            String kind = isMovie ? "movie" : "tv";
            String q = query == null ? "" : query.trim();
            String encoded = URLEncoder.encode(q, "UTF-8");
            StringBuilder url = new StringBuilder("https://panel.example/api.php");
            url.append("?action=tmdb_proxy&resource=search/").append(kind);
            url.append("&query=").append(encoded);
            url.append("&language=").append(language == null || language.isEmpty() ? "pt-BR" : language);
            // The year filter parameter depends on the kind: primary_release_year for movies,
            // first_air_date_year for TV. A year of 0 or below adds no filter.
            if (year > 0) {
                if (isMovie) {
                    url.append("&primary_release_year=").append(year);
                } else {
                    url.append("&first_air_date_year=").append(year);
                }
            }
            return PanelHttp.httpGet(url.toString());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Delegates to PanelHttp and lets its exceptions propagate to the caller.
     */
    public static String readHttpInputStream(InputStream stream) throws Exception {
        return PanelHttp.readHttpInputStream(stream);
    }

    /** Aceita URL legada da API do TMDB e a encaminha pelo proxy do painel, sem api_key. */
    public static String fetchLegacyTmdbUrl(String fullUrl) {
        // Example: for a URL containing themoviedb.org/3/movie/550?api_key=X&language=en-US, the
        // text after "/3/" splits at '?' into path "movie/550" and query
        // "api_key=X&language=en-US", which is reduced to "language=en-US" before getJson.
        if (fullUrl == null || fullUrl.isEmpty()) {
            return "";
        }
        if (fullUrl.contains("themoviedb.org/3/")) {
            // The contains check above guarantees "/3/" is present, so idx is never -1.
            int idx = fullUrl.indexOf("/3/");
            String rest = fullUrl.substring(idx + 3);
            String path = rest;
            String query = "";
            int q = rest.indexOf('?');
            if (q >= 0) {
                path = rest.substring(0, q);
                query = rest.substring(q + 1);
            }
            return getJson(path, stripApiKey(query));
        }
        // Any other URL is fetched directly and unchanged, outside getJson's catch.
        return PanelHttp.httpGet(fullUrl);
    }

    /**
     * Drops empty segments and every api_key parameter and keeps the rest in order, e.g.
     * "api_key=X&&page=2" gives "page=2".
     */
    private static String stripApiKey(String query) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String part : query.split("&")) {
            if (part.isEmpty() || part.startsWith("api_key=")) {
                continue;
            }
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(part);
        }
        return out.toString();
    }
}
