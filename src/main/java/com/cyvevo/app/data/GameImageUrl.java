package com.cyvevo.app.data;

import H3.g_2;
import H3.n_2;

public final class GameImageUrl {
    public static final GameImageUrl INSTANCE = new GameImageUrl();

    private GameImageUrl() {}

    /**
     * Absolute links on other hosts are returned as given. Relative paths get the api-jogos base,
     * and images/ is added unless the path already starts there.
     */
    public final String resolve(String raw) {
        if (raw == null || g_2.k0(raw)) {
            return "";
        }
        String path = raw;
        if (n_2.U(path, "https://media-host.example/", false) && !g_2.Y(path, "/api-jogos/", false)) {
            path = g_2.r0(path, "https://media-host.example/");
        }
        if (!n_2.U(path, "http://", false) && !n_2.U(path, "https://", false)) {
            if (n_2.U(path, "/", false)) {
                path = path.substring(1);
            }
            if (!n_2.U(path, "teams/", false) && !n_2.U(path, "leagues/", false) && n_2.U(path, "images/", false)) {
                path = "https://media-host.example/api-jogos/" + path;
            } else {
                path = "https://media-host.example/api-jogos/images/" + path;
            }
        }
        return path;
    }
}
