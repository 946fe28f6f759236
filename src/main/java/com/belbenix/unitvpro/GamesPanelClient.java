/*
 * Builds secure_proxy URLs for the panel and fetches them through PanelHttp.httpGet, with 12000
 * and READ_MS passed as the timeouts. getJson assembles the action plus either an endpoint or a
 * resource, then appends the caller's extra query. fetchLegacySecureUrl maps older secure-api URLs
 * onto getJson and passes any other URL straight to httpGet.
 */
package com.belbenix.unitvpro;

import java.net.URLEncoder;

/**
 * <b>Rede de jogos</b>: ponto único HTTP para o painel UniTV.
 * Todas as chamadas passam pelo proxy central.
 */
public final class GamesPanelClient {

    private static final int READ_MS = 20_000;

    private GamesPanelClient() {}

    /**
     * Proxy genérico ({@code resource=jogos&detalhes=1&date=…}).
     */
    public static String getJson(String resource, String queryAfterResource) {
        // Passing "api" counts as no explicit endpoint, so the resource parameter is what gets
        // appended.
        return getJson(resource, queryAfterResource, "api");
    }

    /**
     * Proxy com rota explícita ({@code endpoint=youtube_live_scrape} ou similar).
     */
    public static String getJson(String resource, String queryAfterResource, String endpoint) {
        try {
            StringBuilder url = new StringBuilder("https://api.example/unitv/api.php");
            url.append("?action=secure_proxy");
            // Only one of endpoint or resource is appended, and a real endpoint wins. For example,
            // getJson("jogos", "date=x", "youtube_live_scrape") ignores "jogos" entirely.
            if (endpoint != null && !endpoint.isEmpty() && !"api".equals(endpoint)) {
                url.append("&endpoint=").append(URLEncoder.encode(endpoint, "UTF-8"));
            } else if (resource != null && !resource.isEmpty()) {
                url.append("&resource=").append(URLEncoder.encode(resource, "UTF-8"));
            }
            if (queryAfterResource != null && !queryAfterResource.isEmpty()) {
                // The extra query is appended unencoded. A leading '&' is dropped, so "&date=x"
                // and "date=x" both produce a single separator.
                String q = queryAfterResource.startsWith("&")
                        ? queryAfterResource.substring(1)
                        : queryAfterResource;
                url.append('&').append(q);
            }
            return PanelHttp.httpGet(url.toString(),
                    12000, READ_MS);
        } catch (Exception e) {
            // Any exception, such as an encoding failure, yields "".
            return "";
        }
    }

    /**
     * Compatibilidade: URLs antigas {@code secure-api?action=…}.
     */
    public static String fetchLegacySecureUrl(String legacyUrl) {
        if (legacyUrl == null || legacyUrl.isEmpty()) return "";
        if (!legacyUrl.contains("api.example/secure-api")) {
            return PanelHttp.httpGet(legacyUrl, 12000, READ_MS);
        }
        if (legacyUrl.contains("youtube_live_scrape.php")) {
            int idx = legacyUrl.indexOf('?');
            String q = idx >= 0 ? legacyUrl.substring(idx + 1) : "";
            // Everything after '?' becomes the query. The empty resource is harmless because the
            // endpoint takes precedence.
            return getJson("", q, "youtube_live_scrape");
        }
        int idx = legacyUrl.indexOf("action=");
        if (idx < 0) return "";
        // 7 is the length of "action=". Example: "...secure-api?action=jogos&date=x" gives action
        // "jogos" and rest "date=x", which becomes getJson("jogos", "date=x").
        String action = legacyUrl.substring(idx + 7);
        String rest = "";
        int amp = action.indexOf('&');
        if (amp >= 0) {
            rest = action.substring(amp + 1);
            action = action.substring(0, amp);
        }
        return getJson(action, rest);
    }
}
