/*
 * Fetches the games catalog from the panel one date at a time and merges each day's "jogos" array
 * into a single JSON string. fetchMergedJson and fetchTodayJson compute dates in the São Paulo
 * zone and call fetchDay once per date. Yesterday's body goes through appendLiveOnly, which keeps
 * only games GameStatusHelper.isEffectivelyLive accepts; the other days go through appendDay,
 * which keeps every game. When nothing is merged they fall back to fetchLegacyUndatedJson. Each
 * failure path logs and returns an empty string instead of throwing, so callers must treat "" as
 * no data.
 */
package com.belbenix.unitvpro;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monta o catálogo de Jogos a partir de requests por data ao painel,
 * com fallback para o endpoint sem data.
 */
public final class GamesMultiDayFetchHelper {

    private static final String TAG = "UniTVGames";
    /**
     * Counts days after today: the loop runs for d = 0 through DAYS_FORWARD, so 1 means two
     * requests, today and tomorrow.
     */
    private static final int    DAYS_FORWARD = 1;
    /**
     * Millisecond timeouts shared by fetchDay and fetchLegacyUndatedJson: up to 12 s to connect,
     * then up to 25 s for each blocking read.
     */
    private static final int    CONNECT_MS = 12_000;
    private static final int    READ_MS    = 25_000;

    /**
     * The yyyy-MM-dd date is appended directly after this prefix, so the prefix must keep ending
     * in "date=".
     */
    private static final String BASE =
            "https://api.example/unitv/api.php?action=secure_proxy&resource=jogos&detalhes=1&date=";
    private static final String LEGACY_UNDATED =
            "https://api.example/unitv/api.php?action=secure_proxy&resource=jogos&detalhes=1";

    private GamesMultiDayFetchHelper() {}

    /** Ontem (só ao vivo), hoje e amanhã no mesmo array. */
    public static String fetchMergedJson() {
        JSONArray merged = new JSONArray();
        // Both the calendars and the formatter use the São Paulo zone, so the day boundary follows
        // that zone and not the device default.
        TimeZone br = TimeZone.getTimeZone("America/Sao_Paulo");
        java.util.Calendar cal = java.util.Calendar.getInstance(br, new Locale("pt", "BR"));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(br);

        java.util.Calendar yesterday = java.util.Calendar.getInstance(br, new Locale("pt", "BR"));
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        // Only live games from the previous date are kept, so games still in progress stay listed
        // while finished ones are dropped.
        appendLiveOnly(merged, fetchDay(fmt.format(yesterday.getTime())));

        for (int d = 0; d <= DAYS_FORWARD; d++) {
            // cal starts at the current instant and moves one day forward after each request, so d
            // = 0 formats today and d = 1 formats tomorrow.
            appendDay(merged, fetchDay(fmt.format(cal.getTime())));
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        // If all three day requests yield no games, today is requested once more. Any non-empty
        // body is returned raw and unwrapped, even when it holds no games. Only an empty response
        // moves on to the undated endpoint.
        if (merged.length() == 0) {
            String todayBr = fmt.format(java.util.Calendar.getInstance(br).getTime());
            String primary = fetchDay(todayBr);
            if (!primary.isEmpty()) return primary;
            return fetchLegacyUndatedJson();
        }
        try {
            // Output shape is {"jogos": [...], "total": n, "data": "multi"}, where total is always
            // the merged array length.
            JSONObject out = new JSONObject();
            out.put("jogos", merged);
            out.put("total", merged.length());
            out.put("data", "multi");
            return out.toString();
        } catch (Exception e) {
            Log.w(TAG, "merge json: " + e.getMessage());
            return "";
        }
    }

    /** Ontem (só ao vivo) e hoje; sem jogos, usa o endpoint sem data. */
    public static String fetchTodayJson() {
        TimeZone br = TimeZone.getTimeZone("America/Sao_Paulo");
        java.util.Calendar cal = java.util.Calendar.getInstance(br);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(br);
        String today = fmt.format(cal.getTime());
        // cal moves back a day only after today has been formatted, so these two steps must stay
        // in this order.
        cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
        String yesterday = fmt.format(cal.getTime());

        JSONArray merged = new JSONArray();
        appendLiveOnly(merged, fetchDay(yesterday));
        appendDay(merged, fetchDay(today));

        // Unlike fetchMergedJson, today is not retried before the undated fallback.
        if (merged.length() == 0) {
            return fetchLegacyUndatedJson();
        }
        return wrapJogos(merged);
    }

    private static String wrapJogos(JSONArray merged) {
        try {
            JSONObject out = new JSONObject();
            out.put("jogos", merged);
            out.put("total", merged.length());
            out.put("data", "multi");
            return out.toString();
        } catch (Exception e) {
            Log.w(TAG, "wrapJogos: " + e.getMessage());
            return "";
        }
    }

    /**
     * A null, empty or unparsable body, or one with no "jogos" array, adds nothing. A non-object
     * element throws and ends the copy, but elements already copied stay in merged.
     */
    private static void appendDay(JSONArray merged, String json) {
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray jogos = root.optJSONArray("jogos");
            if (jogos == null) return;
            for (int i = 0; i < jogos.length(); i++) merged.put(jogos.getJSONObject(i));
        } catch (Exception e) {
            Log.w(TAG, "appendDay: " + e.getMessage());
        }
    }

    /**
     * Returns how many games were added. Non-object elements are skipped rather than stopping the
     * loop, and a parse failure returns the count reached so far.
     */
    private static int appendLiveOnly(JSONArray merged, String json) {
        if (json == null || json.isEmpty()) return 0;
        int n = 0;
        try {
            JSONArray jogos = new JSONObject(json).optJSONArray("jogos");
            if (jogos == null) return 0;
            for (int i = 0; i < jogos.length(); i++) {
                JSONObject g = jogos.optJSONObject(i);
                if (g == null) continue;
                if (!GameStatusHelper.isEffectivelyLive(g)) continue;
                merged.put(g);
                n++;
            }
        } catch (Exception e) {
            Log.w(TAG, "appendLiveOnly: " + e.getMessage());
        }
        return n;
    }

    public static String fetchLegacyUndatedJson() {
        HttpURLConnection c = null;
        Scanner s = null;
        try {
            c = (HttpURLConnection) new URL(LEGACY_UNDATED).openConnection();
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setRequestMethod("GET");
            // Runs before connect(), while the request can still be modified.
            SecureApiAuth.apply(c);
            c.connect();
            int code = c.getResponseCode();
            // Any status outside 200–299 counts as failure; for example, 304 or 404 returns "".
            if (code < 200 || code >= 300) {
                Log.w(TAG, "legacyUndated HTTP " + code);
                return "";
            }
            // The "\A" delimiter makes the whole stream a single token. An empty stream has no
            // token, so hasNext is false and the body is "".
            s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            String body = s.hasNext() ? s.next() : "";
            if (body.isEmpty()) {
                Log.w(TAG, "legacyUndated: empty body");
                return "";
            }
            Log.i(TAG, "legacyUndated: " + body.length() + " bytes");
            return body;
        } catch (Throwable e) {
            Log.w(TAG, "legacyUndated: " + e.getMessage());
            return "";
        } finally {
            // The finally block runs on every path, including the early returns. It closes the
            // scanner first, which closes the response stream, and then disconnects.
            if (s != null) { try { s.close(); } catch (Throwable ignored) {} }
            if (c != null) c.disconnect();
        }
    }

    private static String fetchDay(String date) {
        HttpURLConnection c = null;
        Scanner s = null;
        try {
            c = (HttpURLConnection) new URL(BASE + date).openConnection();
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setRequestMethod("GET");
            SecureApiAuth.apply(c);
            c.connect();
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HTTP " + code + " date=" + date);
                return "";
            }
            s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            // Unlike the undated call, an empty body is returned here without a log line.
            return s.hasNext() ? s.next() : "";
        } catch (Throwable e) {
            Log.w(TAG, "fetchDay " + date + ": " + e.getMessage());
            return "";
        } finally {
            if (s != null) { try { s.close(); } catch (Throwable ignored) {} }
            if (c != null) c.disconnect();
        }
    }
}
