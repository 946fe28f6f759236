package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a panel host's {@code api.php} (https://panel.example/: unitv/api.php, app/api.php, and
 * api.php under the Retrofit base): answers each {@code ?action=} (query or form body) with its entry in
 * a data file such as data/panel.example.json, where {@code {name}} stands for the request's parameter of
 * that name and {@code {xtream}} for the Xtream stand-in's base URL. An unknown action answers 404. The path of
 * get_config's {@code apk_url} (the app-update offer) answers a download made from that URL.
 */
final class PanelStandIn implements HttpHandler {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
    private final JsonObject answers;

    PanelStandIn(String dataFile) {
        answers = StandIns.json(dataFile);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandIns.params(ex);
        JsonElement offer = answers.has("get_config") ? answers.getAsJsonObject("get_config").get("apk_url") : null;
        if (offer != null && offer.getAsString().endsWith(ex.getRequestURI().getPath())) {
            // the update offer's APK: 64 KiB made from its name
            StandIns.send(ex, 200, "application/vnd.android.package-archive",
                    Arrays.copyOf(offer.getAsString().getBytes(StandardCharsets.UTF_8), 64 * 1024));
            return;
        }
        JsonElement answer = answers.get(p.getOrDefault("action", ""));
        if (answer == null || !ex.getRequestURI().getPath().endsWith("/api.php")) {
            StandIns.send(ex, 404, "application/json", "{\"error\":\"unknown action\"}");
            return;
        }
        p.put("xtream", StandIns.xtreamUrl());
        Matcher m = PLACEHOLDER.matcher(answer.toString());
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String json = new JsonPrimitive(p.getOrDefault(m.group(1), "")).toString();   // quoted and escaped
            m.appendReplacement(out, Matcher.quoteReplacement(json.substring(1, json.length() - 1)));
        }
        m.appendTail(out);
        StandIns.send(ex, 200, "application/json; charset=utf-8", out.toString());
    }
}
