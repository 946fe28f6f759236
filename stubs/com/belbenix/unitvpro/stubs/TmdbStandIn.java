package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the panels' TMDB proxy, {@code api.php?action=tmdb_proxy&resource=…} (panel.example/api.php,
 * api.example/panel/api.php, catalog.example/unitv/api.php), answered from data/tmdb.json, whose records are keyed
 * by kind (movie, tv) and TMDB id: {kind}/{id} (the record less cast and logo_path), {kind}/{id}/images (backdrops,
 * posters, logos made from its paths), {kind}/{id}/credits (cast), {kind}/{id}/external_ids (imdb_id), and
 * search/movie|tv|multi, which match the query against the titles (case and accents ignored) and filter by
 * primary_release_year / first_air_date_year. An unknown id or resource answers TMDB's 404.
 * Other actions go to the next handler (404 when there is none).
 */
final class TmdbStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private final JsonObject data = StandIns.json("data/tmdb.json");
    private final HttpHandler next;

    TmdbStandIn(HttpHandler next) {
        this.next = next;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandIns.params(ex);
        if (!"tmdb_proxy".equals(p.get("action")) || !ex.getRequestURI().getPath().endsWith("/api.php")) {
            if (next != null) next.handle(ex);
            else StandIns.send(ex, 404, JSON, "{\"error\":\"unknown action\"}");
            return;
        }
        String[] r = p.getOrDefault("resource", "").split("/");
        JsonObject out = r.length == 2 && r[0].equals("search") ? search(r[1], p) : record(r);
        if (out != null) StandIns.send(ex, 200, JSON, out.toString());
        else StandIns.send(ex, 404, JSON, "{\"success\":false,\"status_code\":34,"
                + "\"status_message\":\"The resource you requested could not be found.\"}");
    }

    /** {kind}/{id}[/images|credits|external_ids], or null. */
    private JsonObject record(String[] r) {
        JsonElement kind = r.length >= 2 && r.length <= 3 ? data.get(r[0]) : null;
        JsonElement rec = kind instanceof JsonObject ? ((JsonObject) kind).get(r[1]) : null;
        if (rec == null) return null;
        JsonObject in = rec.getAsJsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("id", Integer.parseInt(r[1]));
        switch (r.length == 3 ? r[2] : "") {
            case "":
                for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                    if (!e.getKey().equals("cast") && !e.getKey().equals("logo_path")) out.add(e.getKey(), e.getValue());
                }
                return out;
            case "images":
                // Each list holds at most one image, with fixed sizes (1920×1080, 500×750,
                // 500×200) and a fixed language, whereas TMDB lists every image it has, each with
                // its own dimensions and language.
                out.add("backdrops", image(in, "backdrop_path", 1920, 1080, null));
                out.add("posters", image(in, "poster_path", 500, 750, "pt"));
                out.add("logos", image(in, "logo_path", 500, 200, "pt"));
                return out;
            case "credits":
                // Only the cast list is returned, while TMDB's credits response also carries a
                // crew list.
                out.add("cast", in.get("cast"));
                return out;
            case "external_ids":
                // Only imdb_id is returned, while TMDB's external_ids also lists the ids of other
                // services.
                out.add("imdb_id", in.get("imdb_id"));
                return out;
            default:
                return null;
        }
    }

    private static JsonArray image(JsonObject rec, String key, int width, int height, String language) {
        JsonArray list = new JsonArray();
        String path = rec.get(key).getAsString();
        if (path.isEmpty()) return list;
        JsonObject img = new JsonObject();
        img.addProperty("file_path", path);
        img.addProperty("width", width);
        img.addProperty("height", height);
        img.addProperty("iso_639_1", language);
        list.add(img);
        return list;
    }

    private JsonObject search(String kind, Map<String, String> p) {
        String query = plain(p.getOrDefault("query", ""));
        JsonArray results = new JsonArray();
        for (String k : new String[]{"movie", "tv"}) {
            if (!kind.equals(k) && !kind.equals("multi")) continue;
            boolean movie = k.equals("movie");
            String year = p.getOrDefault(movie ? "primary_release_year" : "first_air_date_year", "");
            for (String id : data.getAsJsonObject(k).keySet()) {
                JsonObject rec = record(new String[]{k, id});
                String title = plain(rec.get(movie ? "title" : "name").getAsString());
                String original = plain(rec.get(movie ? "original_title" : "original_name").getAsString());
                if (query.isEmpty() || !(title.contains(query) || original.contains(query))
                        || !rec.get(movie ? "release_date" : "first_air_date").getAsString().startsWith(year)) continue;
                if (kind.equals("multi")) rec.addProperty("media_type", k);
                results.add(rec);
            }
        }
        JsonObject out = new JsonObject();
        // All matches come back as page 1 and any page parameter is ignored, while TMDB splits its
        // search results into pages of twenty.
        out.addProperty("page", 1);
        out.add("results", results);
        out.addProperty("total_pages", results.size() > 0 ? 1 : 0);
        out.addProperty("total_results", results.size());
        return out;
    }

    /** Lower case without accents: "Último" → "ultimo". */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
