/*
 * Answers the hub config, the retro-games portal and the karaoke pages from the fixed
 * data/modules.json, choosing by path suffix and, for index pages, by whether the Host starts with
 * "games."; cover and ROM URLs are built from the request's own host and path, so they point back
 * here.
 */
package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the module servers, answered from data/modules.json: the hub's {@code api/config.php?key=} on
 * https://panel.example/, where NetworkManager points the hub (the key's entry under "hub"; an unknown key answers ok false); the retro-games portal https://games.portal.example/retrogamesv2/
 * (a page listing the games, {@code api/systems.php}, {@code api/games.php} filtered by {@code system} and by {@code q}
 * in the title, {@code covers/{id}.png} and the ROMs {@code roms/{file}}, a kilobyte made from the name); and the
 * karaoke pages https://karaoke.portal.example/karaokeapp/ and https://songs.example/app/ (a page listing the songs).
 */
final class ModulesStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private final JsonObject data = StandIns.json("data/modules.json");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandIns.params(ex);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/api/config.php")) {
            JsonElement cfg = data.getAsJsonObject("hub").get(p.getOrDefault("key", ""));
            StandIns.send(ex, 200, JSON, cfg != null ? cfg.toString() : "{\"ok\":false,\"success\":false,\"status\":\"invalid_key\"}");
        } else if (path.endsWith("/api/systems.php")) {
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("systems", data.get("systems"));
            StandIns.send(ex, 200, JSON, out.toString());
        } else if (path.endsWith("/api/games.php")) {
            String base = "https://" + host + path.substring(0, path.length() - "api/games.php".length());
            String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            JsonArray games = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("games")) {
                JsonObject g = e.getAsJsonObject();
                if (!p.getOrDefault("system", "").isEmpty() && !g.get("system").getAsString().equals(p.get("system"))) continue;
                if (!g.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q)) continue;
                JsonObject o = new JsonObject();
                o.add("id", g.get("id"));
                o.add("title", g.get("title"));
                o.add("system", g.get("system"));
                o.addProperty("cover_url", base + "covers/" + g.get("id").getAsString() + ".png");
                o.addProperty("rom_url", base + "roms/" + g.get("file").getAsString());
                games.add(o);
            }
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.addProperty("count", games.size());
            out.add("games", games);
            StandIns.send(ex, 200, JSON, out.toString());
        } else if (path.contains("/covers/") && path.endsWith(".png")) {
            StandIns.send(ex, 200, "image/png", GamesStandIn.png(path));
        } else if (path.contains("/roms/") && game(path.substring(path.lastIndexOf('/') + 1)) != null) {
            // A ROM is answered only for a file named in the games list, and its body is the
            // request path's UTF-8 bytes, zero-padded or cut to exactly 1024.
            byte[] rom = Arrays.copyOf(path.getBytes(StandardCharsets.UTF_8), 1024);
            StandIns.send(ex, 200, "application/octet-stream", rom);
        } else if (path.endsWith("/")) {
            StringBuilder html = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>");
            boolean retro = host.startsWith("games.");
            html.append(retro ? "Retro Games" : "Karaokê").append("</title></head><body><ul>");
            for (JsonElement e : data.getAsJsonArray(retro ? "games" : "songs")) {
                JsonObject o = e.getAsJsonObject();
                html.append("<li class=\"").append(retro ? "item" : "song").append("\"><a href=\"#\">")
                        .append(o.get("title").getAsString()).append(" — ")
                        .append(o.get(retro ? "system" : "artist").getAsString()).append("</a></li>");
            }
            StandIns.send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
        } else {
            StandIns.send(ex, 404, "text/plain", "");
        }
    }

    private JsonObject game(String file) {
        for (JsonElement e : data.getAsJsonArray("games")) {
            if (e.getAsJsonObject().get("file").getAsString().equals(file)) return e.getAsJsonObject();
        }
        return null;
    }
}
