/*
 * Classifies a game as live, finished or scheduled from its lowercased status text and, for live
 * statuses, how long ago kickoff was in São Paulo time. Substring tokens decide the raw status. A
 * live status 180 or more minutes past kickoff is reported as finished instead. sortRank orders
 * live first, then scheduled, then finished.
 */
package com.cyvevo.app.data;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class GameStatusHelper {
    private static final int STALE_LIVE_MINUTES = 180;
    public static final GameStatusHelper INSTANCE = new GameStatusHelper();

    private static final List<String> LIVE_TOKENS =
            CollectionsKt.listOf(new String[]{"ao_vivo", "live", "inprogress", "in_progress", "1h", "2h", "ht", "et"});
    private static final List<String> FINISHED_TOKENS =
            CollectionsKt.listOf(new String[]{"encerrado", "finalizado", "finished", "ft"});

    private GameStatusHelper() {}

    public enum EffectiveState {
        LIVE,
        FINISHED,
        SCHEDULED
    }

    public final EffectiveState effectiveState(GameEntry game) {
        // Live is tested first. The live test already excludes finished and stale games, so the
        // two checks never both hold.
        if (isEffectivelyLive(game)) return EffectiveState.LIVE;
        if (isEffectivelyFinished(game)) return EffectiveState.FINISHED;
        return EffectiveState.SCHEDULED;
    }

    public final int sortRank(GameEntry game) {
        switch (effectiveState(game)) {
            case LIVE:
                return 0;
            case SCHEDULED:
                return 1;
            case FINISHED:
                return 2;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final boolean isEffectivelyFinished(GameEntry game) {
        return isFinishedStatus(game.getStatus()) || (isLiveStatus(game.getStatus()) && isStaleLive(game));
    }

    public final boolean isEffectivelyLive(GameEntry game) {
        return isLiveStatus(game.getStatus()) && !isFinishedStatus(game.getStatus()) && !isStaleLive(game);
    }

    public final boolean isFinishedStatus(String status) {
        for (String token : FINISHED_TOKENS) {
            if (StringsKt.contains(status, token, false)) return true;
        }
        // "fim" counts alone or when followed by a space, as in "fim de jogo".
        return status.equals("fim") || StringsKt.contains(status, "fim ", false);
    }

    public final boolean isLiveStatus(String status) {
        // Matching is a case-sensitive substring search, so the status must already be lowercased;
        // "2h" matches "2h 45'".
        for (String token : LIVE_TOKENS) {
            if (StringsKt.contains(status, token, false)) return true;
        }
        return false;
    }

    /** Jogo "ao vivo" cujo horário de início (em São Paulo) passou há 180 minutos ou mais. */
    public final boolean isStaleLive(GameEntry game) {
        String hm = game.getHorario();
        // Only a bare H:mm or HH:mm time qualifies, and anything else is never stale.
        if (!new Regex("^\\d{1,2}:\\d{2}$").matches(hm)) return false;
        List parts = StringsKt.split(hm, new String[]{":"}, false, 0);
        Integer hours = StringsKt.toIntOrNull((String) parts.get(0));
        if (hours == null) return false;
        Integer minutes = StringsKt.toIntOrNull((String) parts.get(1));
        if (minutes == null) return false;
        int kickoffMinutes = hours * 60 + minutes;
        TimeZone zone = TimeZone.getTimeZone("America/Sao_Paulo");
        Calendar cal = Calendar.getInstance(zone);
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int diff = nowMinutes - kickoffMinutes;
        // A kickoff later than the current clock time is taken as the previous day. Kickoff 23:00
        // at 01:30 gives -570 + 1440 = 90 minutes, which is not stale. Kickoff 16:00 at 19:10
        // gives 190, which is stale.
        if (diff < 0) diff += 24 * 60;
        return diff >= STALE_LIVE_MINUTES;
    }
}
