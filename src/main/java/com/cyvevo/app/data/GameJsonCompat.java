/*
 * Maps one game JSON object into a GameEntry, accepting either nested team and league objects or
 * flat prefixed keys. Every field is read as primitive text, so numeric scores arrive as strings.
 * Missing values become null or "" depending on the field. The status is trimmed and lowercased
 * here because GameStatusHelper matches its tokens case-sensitively.
 */
package com.cyvevo.app.data;

import java.util.Locale;

import kotlin.Pair;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Compatibilidade com JSON em dois formatos:
 * 1) time1/time2/liga como objeto (nome, img).
 * 2) Chaves planas: &lt;chave&gt;_nome e img_&lt;chave&gt;.
 */
public final class GameJsonCompat {
    public static final GameJsonCompat INSTANCE = new GameJsonCompat();

    private GameJsonCompat() {}

    public final GameEntry parse(JsonObject obj) {
        Pair<String, String> time1 = nested(obj, "time1");
        Pair<String, String> time2 = nested(obj, "time2");
        Pair<String, String> liga = nested(obj, "liga");
        String dataJogo = str(obj, "data_jogo");
        // data_jogo wins over __date_iso. With neither, the date is empty, which the card
        // formatter treats as no date prefix.
        if (dataJogo == null) {
            dataJogo = str(obj, "__date_iso");
            if (dataJogo == null) {
                dataJogo = "";
            }
        }
        String horario = resolveHorario(obj);
        String statusValue = str(obj, "status");
        String statusRaw = statusValue != null ? StringsKt.trim(statusValue).toString().toLowerCase(Locale.ROOT) : "";
        return new GameEntry(
                obj,
                time1.getFirst(),
                time1.getSecond(),
                time2.getFirst(),
                time2.getSecond(),
                liga.getFirst(),
                liga.getSecond(),
                dataJogo,
                horario,
                statusRaw,
                str(obj, "placar_time1"),
                str(obj, "placar_time2"),
                str(obj, "current_minute"),
                str(obj, "period"),
                str(obj, "canal"));
    }

    /** Remove o rótulo "horário:" e mantém só o HH:mm quando há texto depois dele. */
    private final String resolveHorario(JsonObject obj) {
        String horario = str(obj, "horario_raw");
        if (horario == null) {
            horario = str(obj, "horario");
        }
        horario = horario != null ? StringsKt.trim(horario).toString() : "";
        // Both labels are eight characters long, so substring(8) drops exactly the label, e.g.
        // "Horário: 16:00" becomes "16:00".
        if (StringsKt.startsWith(horario, "horário:", true) || StringsKt.startsWith(horario, "horario:", true)) {
            horario = StringsKt.trim(horario.substring(8)).toString();
        }
        Regex regex = new Regex("^\\d{1,2}:\\d{2}");
        // Text that starts with a time is cut to five characters, e.g. "16:00 BRT" becomes
        // "16:00". Text that doesn't start with H:mm or HH:mm is kept whole.
        return regex.containsMatchIn(horario) && horario.length() > 5 ? StringsKt.take(horario, 5) : horario;
    }

    private final Pair<String, String> nested(JsonObject obj, String k) {
        Object el = obj.get(k);
        JsonObject inner = el instanceof JsonObject ? (JsonObject) el : null;
        String nome = inner != null ? str(inner, "nome") : null;
        String img = inner != null ? str(inner, "img") : null;
        // The nested form is used when it holds either a non-blank name or a non-blank image.
        // Otherwise the flat keys, e.g. "time1_nome" and "img_time1", are read, and absent values
        // become "".
        if (nome != null && !StringsKt.isBlank(nome) || img != null && !StringsKt.isBlank(img)) {
            return new Pair<>(nome == null ? "" : nome, img == null ? "" : img);
        }
        String flatNome = str(obj, k + "_nome");
        String flatImg = str(obj, "img_" + k);
        return new Pair<>(flatNome == null ? "" : flatNome, flatImg == null ? "" : flatImg);
    }

    private final String str(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null) {
            return null;
        }
        // JsonNull is itself a JsonPrimitive whose content is "null", so it is checked first to
        // return null rather than that text. Objects and arrays also give null.
        if (el instanceof JsonNull) {
            return null;
        }
        return el instanceof JsonPrimitive ? ((JsonPrimitive) el).getContent() : null;
    }
}
