package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an Xtream Codes server (the "DNS" the user types), answered from data/xtream.json:
 * player_api.php (no action = login; get_live/vod/series_categories, get_live_streams, get_vod_streams,
 * get_series with the optional category_id filter; get_vod_info, get_series_info, get_short_epg), xmltv.php,
 * and the stream paths /live|movie|series/{user}/{pass}/{id}.{ext}, which serve a second of silent MPEG-TS
 * made here (.m3u8: an HLS playlist of it; a channel whose data lists "formats" only in those). Programme times are laid out around the current hour.
 * Wrong credentials: login answers {"user_info":{"auth":0}}, the other paths 401.
 * The data file holds user_info (the login's, with expires_in_days for exp_date), the lists named after their
 * actions (live_categories, live_streams, vod_categories, vod_streams, series_categories, series), vod_info and
 * series_info ({seasons, episodes by season}) by id, and epg: per epg_channel_id, {title, description, minutes}.
 */
final class XtreamStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)");
    private final JsonObject data = StandIns.json("data/xtream.json");
    private final JsonObject account = data.getAsJsonObject("user_info");
    private final byte[] ts = silentTs();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandIns.params(ex);
        String path = ex.getRequestURI().getPath();
        Matcher m = STREAM.matcher(path);
        if (m.matches()) {
            p.put("username", m.group(2));
            p.put("password", m.group(3));
        }
        boolean auth = account.get("username").getAsString().equals(p.get("username"))
                && account.get("password").getAsString().equals(p.get("password"));
        if (path.equals("/player_api.php")) {
            StandIns.send(ex, 200, JSON, auth ? api(ex, p) : "{\"user_info\":{\"auth\":0}}");
        } else if (!auth) {
            StandIns.send(ex, 401, "text/plain", "");
        } else if (path.equals("/xmltv.php")) {
            StandIns.send(ex, 200, "application/xml; charset=utf-8", xmltv());
        } else if (m.matches() && known(m.group(1), m.group(4))
                && offered(m.group(1), m.group(4), p.containsKey("segment") ? "m3u8" : m.group(5))) {
            if (m.group(5).equals("m3u8")) {
                // The playlist is a fixed single-segment list closed by EXT-X-ENDLIST, even for
                // live channels, whose playlists on a real server keep growing.
                StandIns.send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\n" + m.group(4) + ".ts?segment=0\n#EXT-X-ENDLIST\n");
            } else {
                // Every known id, whether live channel, movie or episode, gets the same second of
                // silent audio-only MPEG-TS, where a real server sends that stream's own video.
                StandIns.send(ex, 200, "video/mp2t", ts);
            }
        } else {
            StandIns.send(ex, 404, "text/plain", "");
        }
    }

    private String api(HttpExchange ex, Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        long now = System.currentTimeMillis() / 1000;
        if (action.matches("get_(live|vod|series)_categories|get_(live|vod)_streams|get_series")) {
            JsonArray out = new JsonArray();   // the data file's list of the same name, e.g. "live_streams"
            for (JsonElement e : data.getAsJsonArray(action.substring(4))) {
                String cat = p.get("category_id");
                if (cat == null || cat.equals(e.getAsJsonObject().get("category_id").getAsString())) out.add(e);
            }
            return out.toString();
        }
        JsonObject out = new JsonObject();
        switch (action) {
            case "": {
                JsonObject user = account.deepCopy();
                user.addProperty("auth", 1);
                user.addProperty("exp_date", String.valueOf(now + data.get("expires_in_days").getAsLong() * 86400));
                JsonObject server = new JsonObject();
                server.addProperty("url", ex.getLocalAddress().getHostString());
                server.addProperty("port", String.valueOf(ex.getLocalAddress().getPort()));
                server.addProperty("https_port", "");
                server.addProperty("server_protocol", "http");
                server.addProperty("rtmp_port", "");
                server.addProperty("timezone", TimeZone.getDefault().getID());
                server.addProperty("timestamp_now", now);
                server.addProperty("time_now", time("yyyy-MM-dd HH:mm:ss", now, TimeZone.getDefault()));
                out.add("user_info", user);
                out.add("server_info", server);
                return out.toString();
            }
            case "get_vod_info": {
                JsonObject movie = find(data.getAsJsonArray("vod_streams"), "stream_id", p.get("vod_id"));
                if (movie == null) return "[]";
                JsonObject md = new JsonObject();
                for (String k : new String[]{"stream_id", "name", "added", "category_id", "container_extension",
                        "custom_sid", "direct_source"}) {
                    md.add(k, movie.get(k));
                }
                JsonElement info = data.getAsJsonObject("vod_info").get(p.get("vod_id"));
                out.add("info", info != null ? info : new JsonObject());
                out.add("movie_data", md);
                return out.toString();
            }
            case "get_series_info": {
                JsonObject series = find(data.getAsJsonArray("series"), "series_id", p.get("series_id"));
                JsonObject more = data.getAsJsonObject("series_info").getAsJsonObject(String.valueOf(p.get("series_id")));
                if (series == null || more == null) return "[]";
                out.add("seasons", more.get("seasons"));
                out.add("info", series);
                out.add("episodes", more.get("episodes"));
                return out.toString();
            }
            case "get_short_epg": {
                JsonObject ch = find(data.getAsJsonArray("live_streams"), "stream_id", p.get("stream_id"));
                String epgId = ch == null ? "" : ch.get("epg_channel_id").getAsString();
                int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 4;
                JsonArray listings = new JsonArray();
                Base64.Encoder b64 = Base64.getEncoder();
                for (JsonObject pr : programmes(epgId, now)) {
                    long start = pr.get("start").getAsLong(), stop = pr.get("stop").getAsLong();
                    if (stop <= now || listings.size() >= limit) continue;
                    JsonObject l = new JsonObject();
                    l.addProperty("id", String.valueOf(start / 60));
                    // epg_id is always "1" and lang always "pt", whatever the channel.
                    l.addProperty("epg_id", "1");
                    l.addProperty("title", b64.encodeToString(pr.get("title").getAsString().getBytes(StandardCharsets.UTF_8)));
                    l.addProperty("lang", "pt");
                    l.addProperty("start", time("yyyy-MM-dd HH:mm:ss", start, TimeZone.getDefault()));
                    l.addProperty("end", time("yyyy-MM-dd HH:mm:ss", stop, TimeZone.getDefault()));
                    l.addProperty("description",
                            b64.encodeToString(pr.get("description").getAsString().getBytes(StandardCharsets.UTF_8)));
                    l.addProperty("channel_id", epgId);
                    l.addProperty("start_timestamp", String.valueOf(start));
                    l.addProperty("stop_timestamp", String.valueOf(stop));
                    listings.add(l);
                }
                out.add("epg_listings", listings);
                return out.toString();
            }
            default:
                return "[]";
        }
    }

    /** XMLTV: a channel per EPG id of the live streams, and its programmes. */
    private String xmltv() {
        long now = System.currentTimeMillis() / 1000;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Map<String, String> channels = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            String id = e.getAsJsonObject().get("epg_channel_id").getAsString();
            if (!id.isEmpty()) channels.putIfAbsent(id, e.getAsJsonObject().get("name").getAsString());
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        for (Map.Entry<String, String> c : channels.entrySet()) {
            x.append("<channel id=\"").append(esc(c.getKey())).append("\"><display-name>").append(esc(c.getValue()))
                    .append("</display-name></channel>\n");
        }
        for (String id : channels.keySet()) {
            for (JsonObject pr : programmes(id, now)) {
                x.append("<programme start=\"").append(time("yyyyMMddHHmmss", pr.get("start").getAsLong(), utc))
                        .append(" +0000\" stop=\"").append(time("yyyyMMddHHmmss", pr.get("stop").getAsLong(), utc))
                        .append(" +0000\" channel=\"").append(esc(id)).append("\"><title lang=\"pt\">")
                        .append(esc(pr.get("title").getAsString())).append("</title><desc lang=\"pt\">")
                        .append(esc(pr.get("description").getAsString())).append("</desc></programme>\n");
            }
        }
        return x.append("</tv>\n").toString();
    }

    /** The channel's programmes of data's "epg", back to back from 2 h before the current hour to 6 h after it. */
    private List<JsonObject> programmes(String epgId, long now) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray list = data.getAsJsonObject("epg").getAsJsonArray(epgId);
        // The guide is made up on each call rather than read from a source. With entries of 60 and
        // 30 minutes and a request at 14:20, the hour is 14:00 and programmes run 12:00–13:00,
        // 13:00–13:30, 13:30–14:30 and so on, until a start reaches 20:00.
        long hour = now / 3600 * 3600;
        for (long t = hour - 7200, i = 0; list != null && t < hour + 6 * 3600; i++) {
            JsonObject pr = list.get((int) (i % list.size())).getAsJsonObject().deepCopy();
            pr.addProperty("start", t);
            t += pr.get("minutes").getAsLong() * 60;
            pr.addProperty("stop", t);
            out.add(pr);
        }
        return out;
    }

    /** A live channel whose data lists "formats" is served in those alone (its HLS segments with its playlist). */
    private boolean offered(String kind, String id, String ext) {
        JsonObject ch = kind.equals("live") ? find(data.getAsJsonArray("live_streams"), "stream_id", id) : null;
        return ch == null || !ch.has("formats") || ch.getAsJsonArray("formats").contains(new JsonPrimitive(ext));
    }

    private boolean known(String kind, String id) {
        if (!kind.equals("series")) {
            return find(data.getAsJsonArray(kind.equals("live") ? "live_streams" : "vod_streams"), "stream_id", id) != null;
        }
        for (Map.Entry<String, JsonElement> s : data.getAsJsonObject("series_info").entrySet()) {
            for (Map.Entry<String, JsonElement> season : s.getValue().getAsJsonObject().getAsJsonObject("episodes").entrySet()) {
                if (find(season.getValue().getAsJsonArray(), "id", id) != null) return true;
            }
        }
        return false;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String time(String pattern, long epochSec, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(new Date(epochSec * 1000));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * About a second of MPEG-TS: PAT, PMT (program 1, MPEG-1 audio on PID 0x100) and 28 packets that each carry
     * a PCR and one PES of a silent MPEG-1 Layer III frame (mono, 32 kHz, 32 kbit/s: 144 bytes, 36 ms).
     */
    static byte[] silentTs() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        psi(out, 0x0000, 0x00, new int[]{0x00, 0x01, 0xF0, 0x00});                               // program 1 -> PMT PID 0x1000
        psi(out, 0x1000, 0x02, new int[]{0xE1, 0x00, 0xF0, 0x00, 0x03, 0xE1, 0x00, 0xF0, 0x00}); // PCR + stream 0x03 on 0x100
        for (int i = 0; i < 28; i++) {
            long pcr = 3240L * i, pts = pcr + 9000;
            int[] head = {0x47, 0x41, 0x00, 0x30 | (i & 0x0F), 25, 0x10,                        // adaptation field: PCR
                    (int) (pcr >> 25), (int) (pcr >> 17), (int) (pcr >> 9), (int) (pcr >> 1), (int) ((pcr & 1) << 7 | 0x7E), 0};
            for (int b : head) out.write(b);
            for (int k = 0; k < 18; k++) out.write(0xFF);                                       // stuffing
            int[] pes = {0, 0, 1, 0xC0, 0, 152, 0x80, 0x80, 5,                                 // PES: audio stream, PTS
                    (int) (0x21 | (pts >> 29) & 0x0E), (int) (pts >> 22), (int) ((pts >> 14) | 1), (int) (pts >> 7), (int) ((pts << 1) | 1),
                    0xFF, 0xFB, 0x18, 0xC0};                                                     // MP3 frame header
            for (int b : pes) out.write(b);
            out.write(new byte[140], 0, 140);                                                   // zero side info and data: silence
        }
        return out.toByteArray();
    }

    private static void psi(ByteArrayOutputStream out, int pid, int tableId, int[] body) {
        int len = 5 + body.length + 4;
        int[] head = {tableId, 0xB0 | len >> 8, len & 0xFF, 0x00, 0x01, 0xC1, 0x00, 0x00};   // stream / program id 1
        ByteArrayOutputStream sec = new ByteArrayOutputStream();
        for (int b : head) sec.write(b);
        for (int b : body) sec.write(b);
        int crc = 0xFFFFFFFF;                                                                    // CRC-32/MPEG-2
        for (byte b : sec.toByteArray()) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc << 1 ^ (crc < 0 ? 0x04C11DB7 : 0);
        }
        for (int s = 24; s >= 0; s -= 8) sec.write(crc >> s);
        int[] ts = {0x47, 0x40 | pid >> 8, pid & 0xFF, 0x10, 0x00};                          // payload start, pointer 0
        for (int b : ts) out.write(b);
        out.write(sec.toByteArray(), 0, sec.size());
        for (int k = 5 + sec.size(); k < 188; k++) out.write(0xFF);
    }
}
