/*
 * Turns an image value from the games API, either a relative path or an absolute URL, into a full
 * URL. Absolute URLs under the site base but outside the api-jogos folder are cut back to a path
 * and rebased. Other absolute URLs are returned as they are.
 */
package com.belbenix.unitvpro;

/**
 * Normaliza URLs de escudos/ligas da API de jogos.
 */
public final class GameImageUrl {

    private static final String SITE_BASE = "https://games-media.example/";

    private static final String API_BASE = SITE_BASE + "api-jogos/";

    private GameImageUrl() {
    }

    /**
     * Converte valor cru do JSON (caminho relativo ou URL absoluta)
     * em URL completa.
     */
    public static String resolve(String raw) {
        // A null or empty value gives "", not a base URL.
        if (raw == null || raw.length() == 0) {
            return "";
        }

        String path = raw;
        if (path.startsWith(SITE_BASE) && !path.contains("/api-jogos/")) {
            path = path.substring(SITE_BASE.length());
        }

        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // Example: "/teams/a.png" loses its slash and becomes API_BASE + "images/teams/a.png";
        // only a path that already starts with images/ gets no extra folder.
        if (path.startsWith("teams/") || path.startsWith("leagues/")) {
            return API_BASE + "images/" + path;
        }

        if (path.startsWith("images/")) {
            return API_BASE + path;
        }

        return API_BASE + "images/" + path;
    }
}
