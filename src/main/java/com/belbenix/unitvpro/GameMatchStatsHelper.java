package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Estatísticas ao vivo da partida (live_stats, home e away): uma linha por número, casa · nome ·
 * fora, na aba Estatística e no painel X-Ray.
 */
public final class GameMatchStatsHelper {

    private static final String[][] LABELS = {
            {"ball_possession", "Posse de bola"}, {"total_shots", "Finalizações"},
            {"shots_on_target", "Chutes no gol"}, {"passes", "Passes"}, {"fouls", "Faltas"},
            {"offsides", "Impedimentos"}, {"duels", "Duelos"}, {"crosses", "Cruzamentos"},
            {"corners", "Escanteios"}, {"saves", "Defesas"}
    };
    private static final int COLOR_HOME = 0xFFFF5252;
    private static final int COLOR_AWAY = 0xFF64B5F6;
    private static final int COLOR_LABEL = 0xFFB0BEC5;

    private GameMatchStatsHelper() {
    }

    /** Refaz a lista da aba Estatística (primeiro filho de md_panel_stat). */
    public static void apply(Activity activity, JSONObject game) {
        if (activity == null || game == null) return;
        View panel = activity.findViewById(R.id.md_panel_stat);
        if (!(panel instanceof ViewGroup) || ((ViewGroup) panel).getChildCount() == 0) return;
        View host = ((ViewGroup) panel).getChildAt(0);
        if (!(host instanceof LinearLayout)) return;
        LinearLayout rows = (LinearLayout) host;
        rows.removeAllViews();
        if (!populateXRay(rows, activity, game)) {
            TextView empty = new TextView(activity);
            empty.setText("Sem estatísticas para este jogo ainda.");
            empty.setTextColor(COLOR_LABEL);
            rows.addView(empty);
        }
    }

    /** Acrescenta uma linha por estatística; false quando o jogo não traz os dois lados. */
    public static boolean populateXRay(LinearLayout host, Activity activity, JSONObject game) {
        JSONObject stats = game != null ? game.optJSONObject("live_stats") : null;
        JSONObject home = stats != null ? stats.optJSONObject("home") : null;
        JSONObject away = stats != null ? stats.optJSONObject("away") : null;
        if (host == null || activity == null || home == null || away == null) return false;
        int added = 0;
        Iterator<String> keys = home.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String h = GameStatusHelper.optTrim(home, key);
            String a = GameStatusHelper.optTrim(away, key);
            if (h.isEmpty() && a.isEmpty()) continue;
            String unit = "ball_possession".equals(key) ? "%" : "";
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(cell(activity, h.isEmpty() ? "-" : h + unit, COLOR_HOME, Gravity.START), weight(1));
            row.addView(cell(activity, label(key), COLOR_LABEL, Gravity.CENTER), weight(2));
            row.addView(cell(activity, a.isEmpty() ? "-" : a + unit, COLOR_AWAY, Gravity.END), weight(1));
            host.addView(row);
            added++;
        }
        return added > 0;
    }

    private static String label(String key) {
        for (String[] l : LABELS) {
            if (l[0].equals(key)) return l[1];
        }
        String text = key.replace('_', ' ');
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    private static TextView cell(Activity activity, String text, int color, int gravity) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(gravity);
        tv.setPadding(0, 4, 0, 4);
        return tv;
    }

    private static LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }
}
