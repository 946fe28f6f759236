package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a panel host's {@code api.php} (https://panel.example/: unitv/api.php, app/api.php, and
 * api.php under the Retrofit base): answers each {@code ?action=} (query or form body) with its entry in
 * a data file such as data/panel.example.json, where {@code {name}} stands for the request's parameter of
 * that name and {@code {xtream}} for the Xtream stand-in's base URL. An unknown action answers 404.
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
