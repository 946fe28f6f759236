package com.belbenix.unitvpro;

import org.json.JSONObject;

/**
 * Ponto de ajuste do JSON de jogos antes da UI (lista, splash e tela da partida). O app não traz
 * nenhum jogo de demonstração configurado: o JSON passa como veio da API e o polling nunca é pulado.
 */
public final class GameMatchVisualDemoHelper {

    private GameMatchVisualDemoHelper() {
    }

    public static JSONObject applyInitialPin(JSONObject gameMatch) {
        return gameMatch;
    }

    public static String patchGamesListJson(String raw) {
        return raw;
    }

    public static JSONObject prepareForUi(JSONObject fromApi) {
        return fromApi;
    }

    public static boolean shouldSkipApiPoll(int gameId) {
        return false;
    }

    /** Sem estado guardado: nada a limpar. */
    public static void resetStaticState() {
    }
}
