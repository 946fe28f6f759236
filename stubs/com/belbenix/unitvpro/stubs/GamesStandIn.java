/*
 * Serves the games API, the sports feed and the match images from the fixed contents of
 * data/games.json, recomputed against the current clock on each request. handle routes by path:
 * the feed path needs only a non-empty token, any .png under the image folder is drawn by png, and
 * the secure_proxy action goes to proxy, which picks its branch by endpoint or resource. game puts
 * a fixture into the API's shape and is shared by the jogos, jogo and feed answers, while start
 * places each fixture in time relative to now. Query parameters are read only for GET, so any
 * other method sees none.
 */
package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for the games servers, answered from data/games.json:
 * the games proxy {@code unitv/api.php?action=secure_proxy} (api.example, api.unitv.example, api.matchcenter.example,
 * standings.example): {@code resource=jogos} (the games of {@code date=yyyy-MM-dd}, default today; {@code detalhes=1}
 * adds incidents, line-ups, stats, venue and referee), {@code resource=jogo&id=} (one game with its details),
 * {@code resource=ligas}, {@code resource=tabela&liga=} (the table, ranked from each team's v/e/d/gp/gc; a league
 * without one answers an error), {@code endpoint=youtube_live_scrape&time1=&time2=} (the game's video_id, if any);
 * the sports feed https://sports-feed.example/user/ver_json.php?token=…&modalidade=futbolhoje|futbolamanha|ufc (a bare
 * list of today's or tomorrow's games, or the UFC cards); and the crests and photos under
 * https://games-media.example/api-jogos/images/ (a small PNG drawn here).
 * Each fixture has a status (agendado, ao_vivo, encerrado), falls on the date {@code day} days from today and starts
 * {@code start} minutes from now, kept within that date (São Paulo time). A live game's minute (half-time from the
 * 45th to the 60th minute of play) and its incidents so far follow the clock; the score is counted from the goals.
 * Other requests go on to the host's other handler, if there is one.
 */
final class GamesStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String MEDIA = "https://games-media.example/api-jogos/images/";
    private static final TimeZone BR = TimeZone.getTimeZone("America/Sao_Paulo");
    private final JsonObject data = StandIns.json("data/games.json");
    private final HttpHandler other;

    GamesStandIn(HttpHandler other) {
        this.other = other;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = "GET".equals(ex.getRequestMethod()) ? StandIns.params(ex) : Map.of();
        if (path.equals("/user/ver_json.php")) {
            if (p.getOrDefault("token", "").isEmpty()) StandIns.send(ex, 401, JSON, "{\"ok\":false}");
            else StandIns.send(ex, 200, JSON, feed(p.getOrDefault("modalidade", "")).toString());
        } else if (path.startsWith("/api-jogos/images/") && path.endsWith(".png")) {
            StandIns.send(ex, 200, "image/png", png(path));
        } else if (path.endsWith("/unitv/api.php") && "secure_proxy".equals(p.get("action"))) {
            proxy(ex, p);
        } else if (other != null) {
            other.handle(ex);
        } else {
            StandIns.send(ex, 404, "text/plain", "");
        }
    }

    private void proxy(HttpExchange ex, Map<String, String> p) throws IOException {
        long now = System.currentTimeMillis();
        String resource = p.getOrDefault("resource", "");
        JsonObject out = new JsonObject();
        int code = 200;
        if ("youtube_live_scrape".equals(p.get("endpoint"))) {
            JsonObject f = null;
            for (JsonElement e : data.getAsJsonArray("games")) {
                JsonObject g = e.getAsJsonObject();
                if (g.has("video_id") && str(g, "time1").equalsIgnoreCase(p.get("time1"))
                        && str(g, "time2").equalsIgnoreCase(p.get("time2"))) f = g;
            }
            out.addProperty("status", f == null ? "not_found" : "ok");
            if (f != null) {
                out.addProperty("video_id", str(f, "video_id"));
                out.addProperty("titulo", str(f, "time1") + " x " + str(f, "time2") + " ao vivo");
            }
        } else if (resource.equals("jogos")) {
            String day = p.getOrDefault("date", format("yyyy-MM-dd", now));
            JsonArray jogos = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("games")) {
                JsonObject g = game(e.getAsJsonObject(), now, "1".equals(p.get("detalhes")));
                if (str(g, "data_jogo").equals(day)) jogos.add(g);
            }
            out.add("jogos", jogos);
            out.addProperty("total", jogos.size());
            out.addProperty("data", day);
        } else if (resource.equals("jogo")) {
            code = 404;
            out.addProperty("error", "jogo não encontrado");
            for (JsonElement e : data.getAsJsonArray("games")) {
                if (str(e.getAsJsonObject(), "id").equals(p.get("id"))) {
                    out = game(e.getAsJsonObject(), now, true);
                    code = 200;
                }
            }
        } else if (resource.equals("ligas")) {
            JsonArray ligas = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("leagues")) {
                JsonObject l = new JsonObject();
                l.addProperty("nome", str(e.getAsJsonObject(), "nome"));
                l.addProperty("slug", str(e.getAsJsonObject(), "slug"));
                l.addProperty("img_liga", MEDIA + "leagues/" + str(e.getAsJsonObject(), "slug") + ".png");
                ligas.add(l);
            }
            out.add("ligas", ligas);
        } else if (resource.equals("tabela")) {
            out = table(p.getOrDefault("liga", ""));
        } else {
            code = 400;
            out.addProperty("error", "resource desconhecido");
        }
        StandIns.send(ex, code, JSON, out.toString());
    }

    /** A fixture as the games API gives it, at the time {@code now}. */
    private JsonObject game(JsonObject f, long now, boolean details) {
        long start = start(f, now);
        int elapsed = (int) Math.max(0, (now - start) / 60_000);
        int minute = elapsed <= 45 ? elapsed : elapsed < 60 ? 45 : Math.min(elapsed - 15, 90);
        String status = str(f, "status");
        boolean started = !status.equals("agendado");
        JsonArray incidents = new JsonArray();
        int[] score = new int[2];
        for (JsonElement e : f.has("incidents") && started ? f.getAsJsonArray("incidents") : new JsonArray()) {
            JsonObject i = e.getAsJsonObject();
            if (status.equals("ao_vivo") && i.get("minute").getAsInt() > minute) continue;
            incidents.add(i);
            if (str(i, "type").equals("goal")) score[i.get("is_home").getAsBoolean() ? 0 : 1]++;
        }
        JsonObject league = league(str(f, "liga"));
        JsonObject g = new JsonObject();
        g.addProperty("id", f.get("id").getAsInt());
        g.addProperty("liga_nome", str(league, "nome"));
        g.addProperty("liga_slug", str(league, "slug"));
        g.addProperty("img_liga", MEDIA + "leagues/" + str(league, "slug") + ".png");
        for (String side : new String[] {"time1", "time2"}) {
            g.addProperty(side + "_nome", str(f, side));
            g.addProperty("img_" + side, crest(str(f, side)));
        }
        g.addProperty("data_jogo", format("yyyy-MM-dd", start));
        g.addProperty("horario", format("HH:mm", start));
        g.addProperty("status", status);
        g.addProperty("canal", str(f, "canal"));
        if (started) {
            g.addProperty("placar_time1", score[0]);
            g.addProperty("placar_time2", score[1]);
        }
        if (status.equals("ao_vivo")) {
            g.addProperty("current_minute", String.valueOf(minute));
            g.addProperty("period", elapsed <= 45 ? "1T" : elapsed < 60 ? "HT" : "2T");
        }
        if (details) {
            for (String key : new String[] {"venue", "referee"}) if (f.has(key)) g.add(key, f.get(key));
            g.add("incidents", incidents);
            if (started && f.has("live_stats")) g.add("live_stats", f.get("live_stats"));
            JsonObject squads = data.getAsJsonObject("squads");
            if (squads.has(str(f, "time1")) && squads.has(str(f, "time2"))) {
                JsonObject lineups = new JsonObject();
                lineups.add("home", lineup(squads.getAsJsonObject(str(f, "time1"))));
                lineups.add("away", lineup(squads.getAsJsonObject(str(f, "time2"))));
                g.add("lineups", lineups);
            }
        }
        return g;
    }

    /** A squad's line-up: each player "number position name" of the data file, with an id of team id × 100 + number. */
    private static JsonObject lineup(JsonObject squad) {
        JsonObject side = new JsonObject();
        side.add("formation", squad.get("formation"));
        for (String list : new String[] {"players", "bench"}) {
            JsonArray players = new JsonArray();
            for (JsonElement e : squad.getAsJsonArray(list)) {
                String[] s = e.getAsString().split(" ", 3);
                int id = squad.get("id").getAsInt() * 100 + Integer.parseInt(s[0]);
                JsonObject pl = new JsonObject();
                pl.addProperty("player_id", id);
                pl.addProperty("number", s[0]);
                pl.addProperty("position", s[1]);
                pl.addProperty("name", s[2]);
                pl.addProperty("img_url", MEDIA + "players/" + id + ".png");
                players.add(pl);
            }
            side.add(list, players);
        }
        return side;
    }

    /** The fixture's start: {@code start} minutes from now, kept within the date {@code day} days from today. */
    private static long start(JsonObject f, long now) {
        Calendar day = Calendar.getInstance(BR);
        day.setTimeInMillis(now);
        day.add(Calendar.DAY_OF_MONTH, f.get("day").getAsInt());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = (now / 60_000 + f.get("start").getAsLong()) * 60_000;
        return Math.min(Math.max(start, day.getTimeInMillis()), day.getTimeInMillis() + 1439 * 60_000L);
    }

    /** The sports feed: today's or tomorrow's games in its own fields, or the UFC cards. */
    private JsonArray feed(String modalidade) {
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        if (modalidade.equals("ufc")) {
            for (JsonElement e : data.getAsJsonArray("ufc")) {
                JsonObject f = e.getAsJsonObject();
                long start = start(f, now);
                JsonObject o = new JsonObject();
                o.addProperty("titulo", str(f, "titulo"));
                o.addProperty("competicao", "UFC");
                o.addProperty("horario", format("HH:mm", start));
                o.addProperty("data_jogo", format("dd/MM/yyyy", start));
                o.addProperty("status", feedStatus(str(f, "status")));
                o.addProperty("canal_transmissao", str(f, "canal"));
                out.add(o);
            }
            return out;
        }
        int day = modalidade.equals("futbolhoje") ? 0 : modalidade.equals("futbolamanha") ? 1 : Integer.MIN_VALUE;
        for (JsonElement e : data.getAsJsonArray("games")) {
            if (e.getAsJsonObject().get("day").getAsInt() != day) continue;
            JsonObject g = game(e.getAsJsonObject(), now, false);
            String date = str(g, "data_jogo");
            JsonObject o = new JsonObject();
            o.addProperty("titulo", str(g, "time1_nome") + " x " + str(g, "time2_nome"));
            o.addProperty("competicao", str(g, "liga_nome"));
            o.addProperty("img_competicao_url", str(g, "img_liga"));
            o.addProperty("horario", str(g, "horario"));
            o.addProperty("data_jogo", date.substring(8) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4));
            for (String side : new String[] {"time1", "time2"}) {
                o.addProperty(side, str(g, side + "_nome"));
                o.addProperty("img_" + side + "_url", str(g, "img_" + side));
                if (g.has("placar_" + side)) o.addProperty("placar_" + side, str(g, "placar_" + side));
            }
            o.addProperty("status", feedStatus(str(g, "status")));
            if (g.has("current_minute")) {
                o.addProperty("minuto", str(g, "period").equals("HT") ? "Intervalo" : str(g, "current_minute") + "'");
            }
            JsonArray canais = new JsonArray();
            for (String name : str(g, "canal").split(",")) {
                JsonObject c = new JsonObject();
                c.addProperty("nome", name.trim());
                canais.add(c);
            }
            o.add("canais", canais);
            out.add(o);
        }
        return out;
    }

    private static String feedStatus(String status) {
        return status.equals("ao_vivo") ? "Ao Vivo" : status.equals("encerrado") ? "Encerrado" : "Agendado";
    }

    /** A league's table, ranked within each group by points, goal difference and goals scored. */
    private JsonObject table(String slug) {
        JsonObject league = league(slug);
        JsonObject out = new JsonObject();
        if (league == null || !league.has("tabela")) {
            out.addProperty("error", league == null ? "liga não encontrada" : "competição sem tabela");
            return out;
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : league.getAsJsonArray("tabela")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            int won = t.get("v").getAsInt(), drawn = t.get("e").getAsInt(), lost = t.get("d").getAsInt();
            t.addProperty("j", won + drawn + lost);
            t.addProperty("sg", t.get("gp").getAsInt() - t.get("gc").getAsInt());
            t.addProperty("pts", 3 * won + drawn);
            t.addProperty("img_team", crest(str(t, "team")));
            rows.add(t);
        }
        rows.sort(Comparator.comparing((JsonObject t) -> str(t, "grupo"))
                .thenComparing(t -> -t.get("pts").getAsInt())
                .thenComparing(t -> -t.get("sg").getAsInt())
                .thenComparing(t -> -t.get("gp").getAsInt()));
        JsonArray tabela = new JsonArray();
        String group = null;
        int pos = 0;
        for (JsonObject t : rows) {
            if (!str(t, "grupo").equals(group)) {
                group = str(t, "grupo");
                pos = 0;
            }
            t.addProperty("pos", ++pos);
            tabela.add(t);
        }
        out.addProperty("liga", slug);
        out.add("tabela", tabela);
        return out;
    }

    private JsonObject league(String slug) {
        for (JsonElement e : data.getAsJsonArray("leagues")) {
            if (str(e.getAsJsonObject(), "slug").equals(slug)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String crest(String team) {
        String slug = Normalizer.normalize(team, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return MEDIA + "teams/" + slug + ".png";
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(BR);
        return f.format(new Date(millis));
    }

    /** A 16×16 PNG of one colour, taken from the seed (an image's path). */
    static byte[] png(String seed) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the low 24 bits of the path's hash, so each image is one flat colour,
        // and the same path always gives the same colour.
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, seed.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
