/*
 * Handles the match screen's API polling. The skip and defer decisions are passed to
 * GameMatchVisualDemoHelper and GameMatchPlayerHelper. preparePatch and normalizeGame both make
 * sure a "lineups" object exists.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import org.json.JSONObject;

/** Filtro de polling da API para a tela de partida. */
public final class GameMatchApiPollHelper {

    private GameMatchApiPollHelper() {}

    public static boolean shouldSkipApiPoll(int gameId) {
        return GameMatchVisualDemoHelper.shouldSkipApiPoll(gameId);
    }

    /**
     * Indica se a aplicacao na UI dos dados vindos da API deve ser adiada.
     */
    public static boolean shouldDeferUiRefresh(Activity activity) {
        return GameMatchPlayerHelper.shouldDeferApiUiRefresh(activity);
    }

    public static JSONObject preparePatch(JSONObject fromApi) {
        // Normalizes the object that prepareForUi returns, which need not be the one passed in; a
        // null result is tolerated.
        JSONObject prepared = GameMatchVisualDemoHelper.prepareForUi(fromApi);
        normalizeLineupsKey(prepared);
        return prepared;
    }

    public static JSONObject normalizeGame(JSONObject data) {
        normalizeLineupsKey(data);
        return data;
    }

    /**
     * An existing lineups object is kept. Otherwise lineups_bzzoiro is copied through its string
     * form, giving a separate object. Any failure leaves the data as it was.
     */
    private static void normalizeLineupsKey(JSONObject data) {
        if (data == null) return;
        try {
            if (data.optJSONObject("lineups") != null) return;
            JSONObject bz = data.optJSONObject("lineups_bzzoiro");
            if (bz != null) {
                data.put("lineups", new JSONObject(bz.toString()));
            }
        } catch (Exception ignored) {}
    }
}
