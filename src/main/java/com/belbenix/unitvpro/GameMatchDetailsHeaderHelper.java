/*
 * Fills the match header's two TextViews from a match JSONObject and relies on GameStatusHelper
 * for trimming, score validation and status classification. formatCenter picks a score line with
 * an optional minute line, a live marker, or the kick-off time, with "VS" as the last fallback.
 * formatStatus produces a Portuguese status label. Both formatters take only the JSON, so they
 * work without an activity.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Cabeçalho: placar central, minuto e status a partir do JSON da partida. */
public final class GameMatchDetailsHeaderHelper {

    private static final int ID_TV_DATETIME = R.id.md_tv_datetime;
    private static final int ID_TV_STATUS = R.id.md_tv_status;

    private GameMatchDetailsHeaderHelper() {
    }

    /**
     * A null activity or match leaves the views untouched, and each missing view is skipped on its
     * own.
     */
    public static void apply(Activity activity, JSONObject gameMatch) {
        if (activity == null || gameMatch == null) return;
        TextView center = (TextView) activity.findViewById(ID_TV_DATETIME);
        if (center != null) center.setText(formatCenter(gameMatch));
        TextView status = (TextView) activity.findViewById(ID_TV_STATUS);
        if (status != null) status.setText(formatStatus(gameMatch));
    }

    public static String formatCenter(JSONObject gameMatch) {
        String p1 = GameStatusHelper.optTrim(gameMatch, "placar_time1");
        String p2 = GameStatusHelper.optTrim(gameMatch, "placar_time2");
        // Both scores must be valid; if one is missing, a live match drops to the later branches
        // and shows no score.
        boolean hasScores = GameStatusHelper.isValidScore(p1) && GameStatusHelper.isValidScore(p2);
        String status = GameStatusHelper.statusLower(gameMatch);
        // Example: scores 2 and 1 with a live status, current_minute 67 and period 2T give "2 -
        // 1", a newline, then "67' · 2T". A finished match gets no minute line and shows just "2 -
        // 1".
        if (hasScores && (GameStatusHelper.isLiveStatus(status) || GameStatusHelper.isFinishedStatus(status))) {
            StringBuilder sb = new StringBuilder();
            sb.append(p1).append(" - ").append(p2);
            String minute = formatMinuteLine(gameMatch, status);
            if (minute.length() > 0) {
                sb.append('\n').append(minute);
            }
            return sb.toString();
        }
        // This branch is reached without a usable score line. The minute line is still gated on
        // the raw status string, so it can come back empty and show "AO VIVO" instead.
        if (GameStatusHelper.isEffectivelyLive(gameMatch)) {
            String minute = formatMinuteLine(gameMatch, status);
            return minute.length() > 0 ? minute : "AO VIVO";
        }
        // Every remaining path shows resolveHorario's time, or "VS" when that time is empty.
        if (GameStatusHelper.isScheduledStatus(status)) {
            String horario = GameStatusHelper.resolveHorario(gameMatch);
            return horario.length() > 0 ? horario : "VS";
        }
        if (GameStatusHelper.isLiveStatus(status) || GameStatusHelper.isFinishedStatus(status)) {
            String horario = GameStatusHelper.resolveHorario(gameMatch);
            return horario.length() > 0 ? horario : "VS";
        }
        String horario = GameStatusHelper.resolveHorario(gameMatch);
        return horario.length() > 0 ? horario : "VS";
    }

    public static String formatStatus(JSONObject gameMatch) {
        String status = GameStatusHelper.statusLower(gameMatch);
        // Finished is checked before live, so a match that meets both tests reads "Encerrado".
        if (GameStatusHelper.isEffectivelyFinished(gameMatch)) return "Encerrado";
        if (GameStatusHelper.isEffectivelyLive(gameMatch)) return "Em andamento";
        if (GameStatusHelper.isScheduledStatus(status)) return "Agendado";
        // Any other raw status is capitalized with root-locale rules: "ADIADO" becomes "Adiado", a
        // single character is uppercased, and an empty status reads "Agendado".
        String raw = GameStatusHelper.optTrim(gameMatch, "status");
        if (raw.length() == 0) return "Agendado";
        if ("agendado".equalsIgnoreCase(raw)) return "Agendado";
        if (raw.length() == 1) return raw.toUpperCase(java.util.Locale.ROOT);
        return raw.substring(0, 1).toUpperCase(java.util.Locale.ROOT)
                + raw.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    private static String formatMinuteLine(JSONObject gameMatch, String status) {
        // Returns empty unless the status is live and not finished.
        if (!GameStatusHelper.isLiveStatus(status) || GameStatusHelper.isFinishedStatus(status)) return "";
        String minute = GameStatusHelper.optTrim(gameMatch, "current_minute");
        String period = GameStatusHelper.optTrim(gameMatch, "period");
        // A missing minute hides the line even at half-time, because the HT check comes after this
        // one.
        if (minute.length() == 0) return "";
        // The HT check ignores case and replaces the minute with "Intervalo".
        if ("HT".equalsIgnoreCase(period)) return "Intervalo";
        StringBuilder sb = new StringBuilder(minute).append("'");
        if (period.length() > 0) sb.append(" · ").append(period);
        return sb.toString();
    }
}
