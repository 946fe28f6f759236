package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Escalações no X-Ray: uma coluna rolável por time, com número, nome e o que o jogador fez no jogo
 * (gols, cartões, substituição), vindo dos incidentes por GameMatchLineupEventsHelper.
 */
public final class GameMatchXRayLineupHelper {

    private static final int COLOR_HOME = 0xFFFF5252;
    private static final int COLOR_AWAY = 0xFF64B5F6;
    private static final int COLOR_TEXT = 0xFFFFFFFF;

    private static ScrollView sHomeScroll;
    private static ScrollView sAwayScroll;

    private GameMatchXRayLineupHelper() {
    }

    public static boolean hasLineups(JSONObject game) {
        JSONObject root = lineupsRoot(game);
        return root != null && (size(root.optJSONObject("home")) + size(root.optJSONObject("away"))) > 0;
    }

    /** O jogo é copiado antes de receber os eventos, para não contar os gols de novo a cada abertura. */
    public static void populatePanelColumns(LinearLayout body, Activity activity, JSONObject game) {
        if (body == null || activity == null || game == null) return;
        JSONObject copy;
        try {
            copy = new JSONObject(game.toString());
        } catch (Exception e) {
            return;
        }
        GameMatchLineupEventsHelper.enrichGameLineups(copy);
        JSONObject root = lineupsRoot(copy);
        if (root == null) return;
        sHomeScroll = column(body, activity, root.optJSONObject("home"), COLOR_HOME);
        sAwayScroll = column(body, activity, root.optJSONObject("away"), COLOR_AWAY);
    }

    public static void scrollLists(Activity activity, int step) {
        if (sHomeScroll != null) sHomeScroll.smoothScrollBy(0, step);
        if (sAwayScroll != null) sAwayScroll.smoothScrollBy(0, step);
    }

    public static void clearScrollRefs() {
        sHomeScroll = null;
        sAwayScroll = null;
    }

    private static ScrollView column(LinearLayout body, Activity activity, JSONObject side, int color) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (side == null) return scroll;
        addPlayers(list, activity, players(side, "players", "titulares"), color);
        JSONArray bench = players(side, "substitutes", "bench");
        if (bench == null) bench = side.optJSONArray("reservas");
        if (bench != null && bench.length() > 0) {
            TextView header = new TextView(activity);
            header.setText("Reservas");
            header.setTextColor(color);
            header.setPadding(0, 12, 0, 4);
            list.addView(header);
            addPlayers(list, activity, bench, color);
        }
        return scroll;
    }

    private static void addPlayers(LinearLayout list, Activity activity, JSONArray players, int color) {
        if (players == null) return;
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (p == null) continue;
            String number = first(p, "number", "jersey_number", "numero");
            TextView tv = new TextView(activity);
            tv.setText((number.isEmpty() ? "" : number + "  ") + first(p, "name", "jogador", "nome") + badges(p));
            tv.setTextColor(COLOR_TEXT);
            tv.setPadding(0, 2, 0, 2);
            list.addView(tv);
        }
    }

    /** ⚽ por gol, 🟨 ou 🟥, ▼ quem entrou no lugar dele, ▲ quem ele substituiu. */
    static String badges(JSONObject p) {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < p.optInt("goals", 0); g++) sb.append(" \u26bd");
        if (p.optBoolean("red_card", false)) sb.append(" \uD83D\uDFE5");
        else if (p.optInt("yellow_cards", 0) > 0) sb.append(" \uD83D\uDFE8");
        String out = p.optString("sub_out", "");
        if (!out.isEmpty()) sb.append("  \u25bc ").append(out);
        String in = p.optString("sub_in", "");
        if (!in.isEmpty()) sb.append("  \u25b2 ").append(in);
        return sb.toString();
    }

    private static JSONObject lineupsRoot(JSONObject game) {
        if (game == null) return null;
        JSONObject root = game.optJSONObject("lineups_bzzoiro");
        if (root == null) root = game.optJSONObject("lineups");
        if (root == null) root = game.optJSONObject("escalacao");
        return root;
    }

    private static int size(JSONObject side) {
        JSONArray players = side != null ? players(side, "players", "titulares") : null;
        return players != null ? players.length() : 0;
    }

    private static JSONArray players(JSONObject side, String key, String alt) {
        JSONArray a = side.optJSONArray(key);
        return a != null ? a : side.optJSONArray(alt);
    }

    private static String first(JSONObject p, String... keys) {
        for (String k : keys) {
            String v = p.optString(k, "");
            if (!v.isEmpty()) return v;
        }
        return "";
    }
}
