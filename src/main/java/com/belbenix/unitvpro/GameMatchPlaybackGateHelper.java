/*
 * Decides whether a game's IPTV stream may play, from the match JSON's status text and its kickoff
 * time of day, and can stop playback by reflection. Status is tested in order: finished refuses,
 * live allows until 12,600 s after kickoff, and scheduled or unrecognised allows only from 600 s
 * before kickoff up to kickoff. Kickoff is an HH:mm string compared with the device's local clock,
 * with adjustments for games that cross midnight.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/** Pré-jogo: 10 min antes. Ao vivo encerrado: tolerância até 3h30 após o início, depois para. */
public final class GameMatchPlaybackGateHelper {

    /**
     * 600 s, ten minutes before kickoff.
     */
    private static final int PRE_KICKOFF_WINDOW_SEC = 600;
    /** 3h30 após o início. */
    private static final int STALE_LIVE_AFTER_KICKOFF_SEC = 12_600;

    private GameMatchPlaybackGateHelper() {}

    /**
     * Example for a scheduled game at 20:00: at 19:52 left is 480, allowed; at 19:45 left is 900,
     * refused; at 20:01 left is -60, refused.
     */
    public static boolean shouldAllowIptvPlayback(JSONObject match) {
        if (match == null) return false;
        String status = match.optString("status", "").trim().toLowerCase(Locale.ROOT);
        if (isFinishedStatus(status)) return false;
        if (isLiveStatus(status)) return !isStaleLive(match);
        if (isScheduledStatus(status)) {
            int left = secondsUntilKickoff(match);
            if (left < 0) return false;
            return left <= PRE_KICKOFF_WINDOW_SEC;
        }
        // Unrecognised statuses, including an empty one, get the same pre-kickoff window as
        // scheduled games.
        int left = secondsUntilKickoff(match);
        if (left < 0) return false;
        return left <= PRE_KICKOFF_WINDOW_SEC;
    }

    /** Encerra o IPTV e pausa o player. */
    public static void stopPlayback(Activity act) {
        if (act == null) return;
        // The two steps are in separate try blocks, so a missing stopIptvPlayerForYoutube method
        // does not prevent pausing through setPlayWhenReady(false).
        try {
            act.getClass().getMethod("stopIptvPlayerForYoutube").invoke(act);
        } catch (Throwable ignored) {}
        try {
            Field fPlayer = act.getClass().getDeclaredField("player");
            fPlayer.setAccessible(true);
            Object player = fPlayer.get(act);
            if (player != null) {
                player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Substring checks on the lowercased status; "fim" counts only as the whole status or followed
     * by a space.
     */
    private static boolean isFinishedStatus(String status) {
        return status.contains("encerrado")
                || status.contains("finalizado")
                || status.contains("finished")
                || (status.contains("ft") && !status.contains("halftime"))
                || status.contains("ended")
                || status.contains("aet")
                || status.equals("fim")
                || status.contains("fim ");
    }

    private static boolean isScheduledStatus(String status) {
        return status.contains("agendado")
                || status.contains("scheduled")
                || status.contains("notstarted")
                || status.contains("not_started")
                || status.contains("timed");
    }

    /**
     * Reached only when isFinishedStatus was false, so a status matching both lists is treated as
     * finished.
     */
    private static boolean isLiveStatus(String status) {
        return status.contains("ao_vivo")
                || status.contains("live")
                || status.contains("inprogress")
                || status.contains("in_progress")
                || status.contains("1h")
                || status.contains("2h")
                || status.contains("ht")
                || status.contains("halftime")
                || status.contains("et");
    }

    /**
     * Kickoff 18:00 at 21:45 gives delta -13,500, beyond -12,600, so stale; kickoff 23:00 at 01:00
     * gives 79,200, above six hours, shifted to -7,200, not stale. An unreadable kickoff is never
     * stale, so live play stays allowed.
     */
    private static boolean isStaleLive(JSONObject match) {
        String kickoff = resolveKickoffTime(match);
        if (kickoff.length() < 5 || !kickoff.matches("^\\d{1,2}:\\d{2}$")) return false;
        try {
            String[] parts = kickoff.split(":");
            int startSec = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
            Calendar now = Calendar.getInstance();
            int nowSec = now.get(Calendar.HOUR_OF_DAY) * 3600
                    + now.get(Calendar.MINUTE) * 60
                    + now.get(Calendar.SECOND);
            int delta = startSec - nowSec;
            // Início mais de 6h à frente conta como o horário do dia anterior.
            if (delta > 6 * 3600) delta -= 24 * 3600;
            return delta < -STALE_LIVE_AFTER_KICKOFF_SEC;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns -1 when the kickoff cannot be read, which callers treat as refused. Kickoff 00:05 at
     * 23:55 gives -85,800, at or below minus six hours, so a day is added and it returns 600.
     */
    private static int secondsUntilKickoff(JSONObject match) {
        String kickoff = resolveKickoffTime(match);
        if (kickoff.length() < 5 || !kickoff.matches("^\\d{1,2}:\\d{2}$")) return -1;
        try {
            String[] parts = kickoff.split(":");
            int startSec = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
            Calendar now = Calendar.getInstance();
            int nowSec = now.get(Calendar.HOUR_OF_DAY) * 3600
                    + now.get(Calendar.MINUTE) * 60
                    + now.get(Calendar.SECOND);
            int delta = startSec - nowSec;
            if (delta <= -6 * 3600) delta += 24 * 3600;
            return delta;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Prefers horario_raw over horario and keeps the first five characters, e.g. "20:30:00"
     * becomes "20:30"; shorter values such as "9:30" return an empty string.
     */
    private static String resolveKickoffTime(JSONObject match) {
        String kickoff = match.optString("horario_raw", "").trim();
        if (kickoff.length() == 0) kickoff = match.optString("horario", "").trim();
        if (kickoff.length() >= 5 && kickoff.contains(":")) {
            kickoff = kickoff.substring(0, 5);
            if (kickoff.matches("^\\d{1,2}:\\d{2}$")) return kickoff;
        }
        return "";
    }
}
