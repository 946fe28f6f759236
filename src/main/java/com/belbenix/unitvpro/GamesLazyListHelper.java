package com.belbenix.unitvpro;

import org.json.JSONArray;

/**
 * Primeira carga da aba Jogos: só a primeira página de cards; GamesListBindHelper.appendMoreIfNeeded
 * cria o resto conforme o foco desce.
 */
public final class GamesLazyListHelper {

    private GamesLazyListHelper() {
    }

    public static void bindInitial(MainActivity activity, JSONArray jogos) {
        GamesListBindHelper.bind(activity, jogos, GamesListBindHelper.PAGE_SIZE);
    }

    public static int getBoundCount() {
        return GamesListBindHelper.getBoundGameCount();
    }
}
