/*
 * Builds the short time-slot line on a game card from the state GameStatusHelper derives. Live
 * games show the minute and period, finished ones the score or an end marker, and scheduled ones a
 * day/month prefix or the status beside the kickoff time. Each case falls back step by step when
 * fields are blank or placeholders.
 */
package com.cyvevo.app.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

/** Texto curto de horário/placar/status exibido no cartão do jogo. */
public final class GameCardFormatter {
    public static final GameCardFormatter INSTANCE = new GameCardFormatter();

    private GameCardFormatter() {}

    public final String formatTimeLine(GameEntry game) {
        switch (GameStatusHelper.INSTANCE.effectiveState(game)) {
            case LIVE: {
                String minute = game.getCurrentMinute();
                // The minute goes through the same placeholder check as the scores, so a blank,
                // "null" or "-1" minute shows "AO VIVO" instead of a bare apostrophe.
                if (!isValidScore(minute)) {
                    return "AO VIVO";
                }
                StringBuilder builder = new StringBuilder();
                builder.append(minute);
                builder.append("'");
                String period = game.getPeriod();
                // Example: minute "67" and period "2T" give "67' · 2T".
                if (period != null && !StringsKt.isBlank(period)) {
                    builder.append(" · ");
                    builder.append(game.getPeriod());
                }
                return builder.toString();
            }
            case FINISHED: {
                String home = game.getScoreHome();
                String away = game.getScoreAway();
                // Both scores must be usable, e.g. "2" and "1" give "2 - 1". Otherwise the end
                // marker is shown, with the kickoff time when there is one.
                if (isValidScore(home) && isValidScore(away)) {
                    return home + " - " + away;
                } else if (StringsKt.isBlank(game.getHorario())) {
                    return "FIM";
                } else {
                    return "FIM · " + game.getHorario();
                }
            }
            case SCHEDULED: {
                String datePrefix = futureDatePrefix(game);
                // Only games dated on another day get a prefix, and today's games drop to the
                // status-based lines.
                if (!StringsKt.isBlank(datePrefix) && !StringsKt.isBlank(game.getHorario())) {
                    return datePrefix + " · " + game.getHorario();
                }
                if (StringsKt.isBlank(game.getStatus()) || StringsKt.isBlank(game.getHorario())) {
                    if (!StringsKt.isBlank(game.getStatus())) {
                        return game.getStatus();
                    }
                    return "agendado";
                }
                return game.getStatus() + " · " + game.getHorario();
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /** "dd/MM" quando o jogo não é de hoje; vazio caso contrário ou se a data não puder ser lida. */
    private final String futureDatePrefix(GameEntry game) {
        if (StringsKt.isBlank(game.getDateIso()) || game.getDateIso().equals(GameEntryKt.todayIso())) {
            return "";
        }
        try {
            // Formatters are built on each call because SimpleDateFormat keeps mutable state. Any
            // parse failure returns an empty prefix.
            DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            DateFormat outFormat = new SimpleDateFormat("dd/MM", new Locale("pt", "BR"));
            Date date = inFormat.parse(game.getDateIso());
            return outFormat.format(date);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Treats null, blank, "null" in any case and "-1" as missing.
     */
    private final boolean isValidScore(String value) {
        return value != null
                && !StringsKt.isBlank(value)
                && !value.equalsIgnoreCase("null")
                && !value.equals("-1");
    }
}
