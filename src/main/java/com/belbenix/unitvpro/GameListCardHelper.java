/*
 * Builds the time text and live styling of a game card from its JSON, with GameStatusHelper
 * deciding whether the game is live or finished. applyCard writes formatTimeLine's text, colours
 * it, and shows a pulsing banner only while the game is live. formatTimeLine checks finished
 * before live, while applyCard and reminderStatusKey check live first.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Texto de horario e estado visual nos cards de jogo.
 */
public final class GameListCardHelper {

    private static final int ID_ITEM_TV_TIME = R.id.itemTvTime;
    private static final int ID_ITEM_TV_LIVE_BANNER = R.id.itemTvLiveBanner;

    private static final int COLOR_LIVE = 0xFFFF3D3D;
    private static final int COLOR_FINISHED = 0xFF9E9E9E;

    private GameListCardHelper() {
    }

    /**
     * Null arguments and missing views are skipped, so a layout without the time or banner view is
     * still accepted.
     */
    public static void applyCard(View root, JSONObject data) {
        if (root == null || data == null) {
            return;
        }
        TextView timeView = root.findViewById(ID_ITEM_TV_TIME);
        if (timeView != null) {
            timeView.setText(formatTimeLine(data));
            // Scheduled games get no colour call, so the time view keeps whatever colour it
            // already had.
            if (GameStatusHelper.isEffectivelyLive(data)) {
                timeView.setTextColor(COLOR_LIVE);
            } else if (GameStatusHelper.isEffectivelyFinished(data)) {
                timeView.setTextColor(COLOR_FINISHED);
            }
        }
        View liveBanner = root.findViewById(ID_ITEM_TV_LIVE_BANNER);
        if (liveBanner != null) {
            if (GameStatusHelper.isEffectivelyLive(data)) {
                liveBanner.setVisibility(View.VISIBLE);
                // Fades the banner from full to quarter opacity over 900 ms and back, repeating
                // until clearAnimation in the other branch stops it.
                AlphaAnimation pulse = new AlphaAnimation(1.0f, 0.25f);
                pulse.setDuration(900);
                pulse.setRepeatCount(Animation.INFINITE);
                pulse.setRepeatMode(Animation.REVERSE);
                liveBanner.startAnimation(pulse);
            } else {
                liveBanner.setVisibility(View.GONE);
                liveBanner.clearAnimation();
            }
        }
    }

    /** Chave do estado do jogo usada pelos lembretes. */
    public static String reminderStatusKey(JSONObject data) {
        // Live is checked first, so a game that reports both live and finished gives "ao_vivo".
        if (GameStatusHelper.isEffectivelyLive(data)) {
            return "ao_vivo";
        }
        if (GameStatusHelper.isEffectivelyFinished(data)) {
            return "encerrado";
        }
        return "agendado";
    }

    public static String formatTimeLine(JSONObject data) {
        if (GameStatusHelper.isEffectivelyFinished(data)) {
            return formatFinishedLine(data);
        }
        if (GameStatusHelper.isEffectivelyLive(data)) {
            return formatLiveLine(data);
        }
        return formatScheduledLine(data);
    }

    /**
     * Shows the score, such as "2 - 1", when both scores are found; otherwise it shows "FIM · "
     * plus the time, or just "FIM" when there is no time.
     */
    private static String formatFinishedLine(JSONObject data) {
        String placar = formatScoreLine(data);
        if (placar.length() > 0) {
            return placar;
        }
        String horario = GameStatusHelper.resolveHorario(data);
        if (horario.length() == 0) {
            return "FIM";
        }
        return "FIM · " + horario;
    }

    /**
     * The minute gets an apostrophe, and the period is added after a middle dot when it passes the
     * same check; without a valid minute the line reads "AO VIVO".
     */
    private static String formatLiveLine(JSONObject data) {
        String minute = GameStatusHelper.optTrim(data, "current_minute");
        if (GameStatusHelper.isValidScore(minute)) {
            StringBuilder sb = new StringBuilder(minute).append('\'');
            String period = GameStatusHelper.optTrim(data, "period");
            if (GameStatusHelper.isValidScore(period)) {
                sb.append(" · ").append(period);
            }
            return sb.toString();
        }
        return "AO VIVO";
    }

    /**
     * Order of fallbacks: date prefix and time, then the time alone, then date prefix and status,
     * then the status alone, then "agendado".
     */
    private static String formatScheduledLine(JSONObject data) {
        String horario = GameStatusHelper.resolveHorario(data);
        String datePrefix = futureDatePrefix(data);

        if (horario.length() > 0) {
            if (datePrefix.length() > 0) {
                return datePrefix + " · " + horario;
            }
            return horario;
        }

        String status = GameStatusHelper.optTrim(data, "status");
        if (datePrefix.length() > 0 && status.length() > 0) {
            return datePrefix + " · " + status;
        }
        return status.length() > 0 ? status : "agendado";
    }

    /** Prefixo dd/MM quando data_jogo e diferente de hoje (America/Sao_Paulo). Vazio = hoje. */
    private static String futureDatePrefix(JSONObject data) {
        String dataJogo = GameStatusHelper.optTrim(data, "data_jogo");
        // Needs at least the ten characters of a yyyy-MM-dd date; anything shorter gives no
        // prefix.
        if (dataJogo.length() < 10) {
            return "";
        }
        try {
            SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            ymd.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
            String today = ymd.format(cal.getTime());
            // Only the first ten characters are compared, so a trailing time part is ignored. Any
            // day other than today, past or future, gets a dd/MM prefix, and a parse failure gives
            // none.
            String jogo = dataJogo.substring(0, 10);
            if (jogo.equals(today)) {
                return "";
            }
            SimpleDateFormat display = new SimpleDateFormat("dd/MM", new Locale("pt", "BR"));
            display.setTimeZone(cal.getTimeZone());
            return display.format(ymd.parse(jogo));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String formatScoreLine(JSONObject data) {
        String p1 = GameStatusHelper.optTrim(data, "placar_time1");
        String p2 = GameStatusHelper.optTrim(data, "placar_time2");
        if (GameStatusHelper.isValidScore(p1) && GameStatusHelper.isValidScore(p2)) {
            return p1 + " - " + p2;
        }
        // Covers scores whose string form fails isValidScore but can still be read as integers;
        // the -1 default means a missing score on either side gives an empty line.
        int n1 = data.optInt("placar_time1", -1);
        int n2 = data.optInt("placar_time2", -1);
        if (n1 >= 0 && n2 >= 0) {
            return n1 + " - " + n2;
        }
        return "";
    }
}
