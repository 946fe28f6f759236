/*
 * Turns a raw image reference into an absolute URL under the media host's api-jogos images path.
 * Blank input gives an empty string, and absolute URLs on other hosts pass through unchanged.
 */
package com.cyvevo.app.data;

import kotlin.text.StringsKt;

public final class GameImageUrl {
    public static final GameImageUrl INSTANCE = new GameImageUrl();

    private GameImageUrl() {}

    public final String resolve(String raw) {
        if (raw == null || StringsKt.isBlank(raw)) {
            return "";
        }
        String path = raw;
        // A full media-host URL outside api-jogos is cut down to its path so it gets rebased
        // below.
        if (StringsKt.startsWith(path, "https://media-host.example/", false) && !StringsKt.contains(path, "/api-jogos/", false)) {
            path = StringsKt.removePrefix(path, "https://media-host.example/");
        }
        if (!StringsKt.startsWith(path, "http://", false) && !StringsKt.startsWith(path, "https://", false)) {
            if (StringsKt.startsWith(path, "/", false)) {
                path = path.substring(1);
            }
            // "images/a.png" only gets the api-jogos base in front. Any other relative path, such
            // as "teams/x.png", also gets "images/" inserted.
            if (!StringsKt.startsWith(path, "teams/", false) && !StringsKt.startsWith(path, "leagues/", false) && StringsKt.startsWith(path, "images/", false)) {
                path = "https://media-host.example/api-jogos/" + path;
            } else {
                path = "https://media-host.example/api-jogos/images/" + path;
            }
        }
        return path;
    }
}
