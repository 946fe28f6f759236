/*
 * Builds the Games tab's card list inside games_dynamic_list from a JSON array of games, one page
 * at a time. bind clears the list, stores the array and resets the shared cursor, then append
 * inflates cards from that cursor onward. appendMoreIfNeeded later continues from wherever the
 * cursor stopped. The two static fields are shared by every caller, so any new bind restarts
 * paging for the whole app. Views are found by resource name at run time through findByName.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista dinâmica da aba Jogos: um card (item_game_card) por jogo em games_dynamic_list, em páginas,
 * com a abertura da partida e os botões Calendário e Classificação da lateral.
 */
public final class GamesListBindHelper {

    /** Cards criados por vez; o resto entra quando o foco chega perto do fim da lista. */
    static final int PAGE_SIZE = 12;

    /**
     * The array the cards are built from; the same reference passed to bind, read again by every
     * later append.
     */
    private static JSONArray sGames = new JSONArray();
    /**
     * Index of the next array position to consume. It only grows until bind resets it to 0, and it
     * counts skipped null entries too.
     */
    private static int sBound = 0;

    private GamesListBindHelper() {
    }

    /**
     * Counts positions consumed, not cards shown: a null entry in the array is counted but gets no
     * card.
     */
    public static int getBoundGameCount() {
        return sBound;
    }

    /** Jogos da data de hoje (America/Sao_Paulo) e os que seguem ao vivo; sem data conta como hoje. */
    public static JSONArray filterTodayOnly(JSONArray jogos) {
        JSONArray out = new JSONArray();
        if (jogos == null) return out;
        // The date is taken in São Paulo time, so "today" follows that zone and not the device's.
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ymd.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        String today = ymd.format(new Date());
        for (int i = 0; i < jogos.length(); i++) {
            JSONObject g = jogos.optJSONObject(i);
            if (g == null) continue;
            String date = GameStatusHelper.optTrim(g, "data_jogo");
            // Kept when the date is empty, when data_jogo begins with today's yyyy-MM-dd, or when
            // GameStatusHelper reports it live, so a game from an earlier day that is still live
            // stays in.
            if (date.isEmpty() || date.startsWith(today) || GameStatusHelper.isEffectivelyLive(g)) out.put(g);
        }
        return out;
    }

    public static void bindDynamicList(MainActivity activity, JSONArray jogos) {
        // Binds every game at once; a null array gives count 0, though bind then returns early
        // anyway.
        bind(activity, jogos, jogos != null ? jogos.length() : 0);
    }

    /** Troca a lista pelos jogos dados, criando os primeiros count cards. */
    static void bind(MainActivity activity, JSONArray jogos, int count) {
        ViewGroup list = (ViewGroup) findByName(activity, "games_dynamic_list");
        // With no list view or no array nothing changes: the old cards and paging state stay.
        if (list == null || jogos == null) return;
        list.removeAllViews();
        sGames = jogos;
        sBound = 0;
        View placeholder = findByName(activity, "tv_game_home1");
        if (placeholder != null) placeholder.setVisibility(View.GONE);
        // Sidebar listeners are set again on each bind, replacing the previous ones.
        wireSidebar(activity);
        append(activity, list, count);
        // Called after the first cards exist, so GamesTabHelper sees them.
        GamesTabHelper.onBindFinished(activity);
    }

    public static void appendMoreIfNeeded(MainActivity activity) {
        ViewGroup list = (ViewGroup) findByName(activity, "games_dynamic_list");
        // Stops once every position is consumed. With 30 games, bind makes 12, then each call goes
        // to 24, then 30, and later calls return here.
        if (list == null || sBound >= sGames.length()) return;
        append(activity, list, PAGE_SIZE);
        // Focus wiring is redone so the new cards join D-pad navigation.
        GamesTabFocusHelper.wireGamesTabFocus(activity);
    }

    private static void append(Activity activity, ViewGroup list, int count) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Clamped to the array length, e.g. 30 games with sBound 24 gives end 30 and not 36.
        int end = Math.min(sGames.length(), sBound + count);
        while (sBound < end) {
            // The cursor moves before the null check, so a null entry is passed over for good.
            JSONObject game = sGames.optJSONObject(sBound++);
            if (game == null) continue;
            View card = inflater.inflate(R.layout.item_game_card, list, false);
            AllGamesScheduleBindHelper.bindCard(activity, card, game);
            // The JSON is captured at bind time, so the details screen gets the game as it was
            // then.
            String json = game.toString();
            card.setOnClickListener(v -> activity.startActivity(
                    new Intent(activity, GameMatchDetailsActivity.class).putExtra("GAME_MATCH_JSON", json)));
            list.addView(card);
        }
    }

    private static void wireSidebar(Activity activity) {
        View calendar = findByName(activity, "btn_games_calendario");
        if (calendar != null) {
            calendar.setOnClickListener(v -> activity.startActivity(new Intent(activity, AllGamesScheduleActivity.class)));
        }
        View table = findByName(activity, "btn_games_classificacao");
        if (table != null) {
            table.setOnClickListener(v -> activity.startActivity(new Intent(activity, LeagueStandingsActivity.class)));
        }
    }

    private static View findByName(Activity activity, String name) {
        // getIdentifier returns 0 when no id has that name, so a missing view gives null instead
        // of a failed lookup.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
