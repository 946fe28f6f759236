/*
 * Keeps at most one game reminder in private SharedPreferences under fixed keys, guarded by an
 * ACTIVE flag. save writes every field and sets the flag, while clear only resets the flag. load
 * returns null while the flag is off or any required field is absent.
 */
package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class GameReminderStore {
    private static final String PREF_NAME = "ags_game_reminder";
    public static final GameReminderStore INSTANCE = new GameReminderStore();

    private GameReminderStore() {}

    public final GameReminder load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!p.getBoolean("ACTIVE", false)) return null;
        String gj = p.getString("GAME_JSON", null);
        if (gj == null) return null;
        String date = p.getString("DATE_ISO", null);
        if (date == null) return null;
        String time = p.getString("TIME_HHMM", null);
        if (time == null) return null;
        // The title is optional and defaults to "Evento" when missing.
        String title = p.getString("TITLE", "Evento");
        if (title == null) title = "Evento";
        return new GameReminder(gj, date, time, title);
    }

    public final void save(Context context, GameReminder reminder) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ACTIVE", true)
                .putString("GAME_JSON", reminder.getGameJson())
                .putString("DATE_ISO", reminder.getDateIso())
                .putString("TIME_HHMM", reminder.getTimeHHmm())
                .putString("TITLE", reminder.getTitle())
                .apply();
    }

    /**
     * The stored values remain, but load ignores them until the next save overwrites them.
     */
    public final void clear(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ACTIVE", false)
                .apply();
    }
}
