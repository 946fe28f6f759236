/*
 * Prepares a day's games for the all-games schedule and fills each game card view. The day's array
 * is first cut to at most 50 games, then each game object is bound to a card, with failures logged
 * under one shared tag. The class holds no state and cannot be instantiated.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AllGamesScheduleBindHelper {
    private static final String TAG = "UniTVGamesSchedule";
    public static final int MAX_GAMES_PER_DAY = 50;

    private AllGamesScheduleBindHelper() {
    }

    /**
     * Null gives a fresh empty array, and 50 or fewer entries return the same instance, not a
     * copy. With 73 games only indexes 0 to 49 are copied; an entry that is not a JSON object is
     * logged and skipped, leaving fewer than 50.
     */
    public static JSONArray limitGames(JSONArray source) {
        if (source == null) {
            return new JSONArray();
        }
        int n = source.length();
        if (n <= MAX_GAMES_PER_DAY) {
            return source;
        }
        JSONArray limited = new JSONArray();
        for (int i = 0; i < MAX_GAMES_PER_DAY; i++) {
            try {
                limited.put(source.getJSONObject(i));
            } catch (Exception e) {
                Log.w(TAG, "limitGames: " + e.getMessage());
            }
        }
        Log.i(TAG, "limitGames: " + n + " -> " + MAX_GAMES_PER_DAY);
        return limited;
    }

    /**
     * A null throwable is logged as unknown instead of throwing.
     */
    public static void logBindError(String where, Throwable t) {
        Log.w(TAG, where + ": " + (t != null ? t.getMessage() : "unknown"));
    }

    /**
     * Fills an item_game_card with the league, both teams and their crests, then the time line and
     * live banner. The game is kept as the card's tag.
     */
    public static void bindCard(Activity activity, View card, JSONObject game) {
        // Any part may be missing; each text then falls back to an empty string.
        JSONObject liga = GameJsonCompat.optNested(game, "liga");
        JSONObject time1 = GameJsonCompat.optNested(game, "time1");
        JSONObject time2 = GameJsonCompat.optNested(game, "time2");
        ((TextView) card.findViewById(R.id.tv_game_league)).setText(liga != null ? liga.optString("nome", "") : "");
        ((TextView) card.findViewById(R.id.tv_game_home)).setText(time1 != null ? time1.optString("nome", "") : "");
        ((TextView) card.findViewById(R.id.tv_game_away)).setText(time2 != null ? time2.optString("nome", "") : "");
        // Without a team object the crest ImageView is left as it was.
        if (time1 != null) {
            GlideImageHelper.loadMainImageFit(activity, (ImageView) card.findViewById(R.id.iv_game_home), time1.optString("img", ""));
        }
        if (time2 != null) {
            GlideImageHelper.loadMainImageFit(activity, (ImageView) card.findViewById(R.id.iv_game_away), time2.optString("img", ""));
        }
        GameListCardHelper.applyCard(card, game);
        card.setTag(game);
    }
}
