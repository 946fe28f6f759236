package com.belbenix.unitvpro;

import com.cyvevo.app.data.GameEntry;
import com.cyvevo.app.data.GameJsonCompat;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONObject;

/**
 * Estado do jogo (ao vivo, encerrado, agendado) a partir do JSON da API de jogos, em org.json.
 * As regras de status e de "ao vivo" vencido são as de com.cyvevo.app.data.GameStatusHelper; o JSON
 * é lido pelo GameJsonCompat da mesma versão.
 */
public final class GameStatusHelper {

    private static final com.cyvevo.app.data.GameStatusHelper RULES =
            com.cyvevo.app.data.GameStatusHelper.INSTANCE;

    private GameStatusHelper() {
    }

    public static boolean isEffectivelyLive(JSONObject game) {
        GameEntry entry = entry(game);
        return entry != null && RULES.isEffectivelyLive(entry);
    }

    public static boolean isEffectivelyFinished(JSONObject game) {
        GameEntry entry = entry(game);
        return entry != null && RULES.isEffectivelyFinished(entry);
    }

    /** O status deve vir em minúsculas, como statusLower devolve. */
    public static boolean isLiveStatus(String status) {
        return status != null && RULES.isLiveStatus(status);
    }

    public static boolean isFinishedStatus(String status) {
        return status != null && RULES.isFinishedStatus(status);
    }

    public static boolean isScheduledStatus(String status) {
        return status != null && (status.contains("agendado") || status.contains("scheduled")
                || status.contains("notstarted") || status.contains("not_started") || status.contains("timed"));
    }

    /** Placar, minuto ou período presente: não vazio, não "null" e não negativo. */
    public static boolean isValidScore(String value) {
        return value != null && value.length() > 0 && !"null".equalsIgnoreCase(value)
                && !value.startsWith("-");
    }

    /** Texto da chave sem espaços nas pontas; ausente ou null dá "". */
    public static String optTrim(JSONObject json, String key) {
        Object value = json != null ? json.opt(key) : null;
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value).trim();
    }

    /** HH:mm do jogo (horario_raw ou horario, sem o rótulo "horário:"). */
    public static String resolveHorario(JSONObject game) {
        GameEntry entry = entry(game);
        return entry != null ? entry.getHorario() : "";
    }

    public static String statusLower(JSONObject game) {
        GameEntry entry = entry(game);
        return entry != null ? entry.getStatus() : "";
    }

    private static GameEntry entry(JSONObject game) {
        if (game == null) return null;
        try {
            JsonElement parsed = Json.Default.parseToJsonElement(game.toString());
            return parsed instanceof JsonObject ? GameJsonCompat.INSTANCE.parse((JsonObject) parsed) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
