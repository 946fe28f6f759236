/*
 * Builds a KnockoutBracket from a JSON response that lists knockout phases ("fases"); each phase
 * holds ties ("confrontos"), and each tie holds legs. parse checks the root flags, walks the
 * phases and calls toTie for every tie object, while str, int_ and bool read single fields and
 * return null when a field is absent or of the wrong kind. The result is null whenever there is
 * nothing to draw: bad JSON, an "error" key, a knockout flag that is not true, or no phase with at
 * least one tie.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/** Parses the server payload into a KnockoutBracket. */
public final class ChaveamentoParser {

    public static final int $stable = 0;
    public static final ChaveamentoParser INSTANCE = new ChaveamentoParser();

    private ChaveamentoParser() {
    }

    public final KnockoutBracket parse(String body) {
        Intrinsics.checkNotNullParameter(body, "body");
        Object parsed;
        try {
            parsed = Json.Default.parseToJsonElement(body);
        } catch (Throwable e) {
            // The caught failure is not a JsonObject, so malformed input ends as null below.
            parsed = ResultKt.createFailure(e);
        }
        JsonObject root = parsed instanceof JsonObject ? (JsonObject) parsed : null;
        if (root == null) return null;
        // Any "error" key makes the whole response count as no bracket, even when its value is
        // JSON null or false.
        if (root.get("error") != null) return null;
        // Only a flag that reads as boolean true continues; a missing or false flag ends here with
        // null.
        if (!Boolean.TRUE.equals(bool(root, "tem_mata_mata"))) return null;

        JsonArray fases = root.get("fases") instanceof JsonArray ? (JsonArray) root.get("fases") : null;
        if (fases == null) return null;

        ArrayList<KnockoutPhase> phases = new ArrayList<>();
        for (JsonElement element : fases) {
            JsonObject json = element instanceof JsonObject ? (JsonObject) element : null;
            KnockoutPhase phase = null;
            if (json != null) {
                JsonArray confrontos = json.get("confrontos") instanceof JsonArray
                        ? (JsonArray) json.get("confrontos") : null;
                // A phase without a confrontos array is treated as having no ties and is skipped
                // below.
                if (confrontos == null) confrontos = new JsonArray(EmptyList.INSTANCE);
                ArrayList<KnockoutTie> ties = new ArrayList<>();
                for (JsonElement tieElement : confrontos) {
                    JsonObject tieJson = tieElement instanceof JsonObject ? (JsonObject) tieElement : null;
                    KnockoutTie tie = tieJson != null ? INSTANCE.toTie(tieJson) : null;
                    if (tie != null) ties.add(tie);
                }
                // Phases whose ties all failed are dropped. Kept phases use 0 for a missing order
                // and empty strings for missing names.
                if (!ties.isEmpty()) {
                    Integer order = int_(json, "ordem");
                    String name = str(json, "fase");
                    String roundName = str(json, "round_name");
                    phase = new KnockoutPhase(
                            order != null ? order : 0,
                            name != null ? name : "",
                            roundName != null ? roundName : "",
                            ties);
                }
            }
            if (phase != null) phases.add(phase);
        }
        // Phases keep their array order; the ordem value is stored but is not used for sorting
        // here.
        if (phases.isEmpty()) return null;
        return new KnockoutBracket(
                str(root, "liga_nome") != null ? str(root, "liga_nome") : "",
                str(root, "liga_slug") != null ? str(root, "liga_slug") : "",
                phases);
    }

    /**
     * Never returns null: missing fields become 0, false or an empty string, except the penalty
     * counts and a leg's score, which stay null when absent, and non-object legs are skipped.
     */
    private final KnockoutTie toTie(JsonObject json) {
        JsonArray legsJson = json.get("legs") instanceof JsonArray ? (JsonArray) json.get("legs") : null;
        if (legsJson == null) legsJson = new JsonArray(EmptyList.INSTANCE);

        ArrayList<KnockoutLeg> legs = new ArrayList<>();
        for (JsonElement element : legsJson) {
            JsonObject legJson = element instanceof JsonObject ? (JsonObject) element : null;
            KnockoutLeg leg = legJson == null ? null : new KnockoutLeg(
                    str(legJson, "placar"),
                    str(legJson, "status") != null ? str(legJson, "status") : "",
                    int_(legJson, "mandante_id") != null ? int_(legJson, "mandante_id") : 0,
                    str(legJson, "data") != null ? str(legJson, "data") : "");
            if (leg != null) legs.add(leg);
        }
        return new KnockoutTie(
                str(json, "time1") != null ? str(json, "time1") : "",
                int_(json, "time1_id") != null ? int_(json, "time1_id") : 0,
                str(json, "img1") != null ? str(json, "img1") : "",
                str(json, "time2") != null ? str(json, "time2") : "",
                int_(json, "time2_id") != null ? int_(json, "time2_id") : 0,
                str(json, "img2") != null ? str(json, "img2") : "",
                int_(json, "agg1") != null ? int_(json, "agg1") : 0,
                int_(json, "agg2") != null ? int_(json, "agg2") : 0,
                int_(json, "pen1"),
                int_(json, "pen2"),
                bool(json, "ida_volta") != null ? bool(json, "ida_volta") : false,
                int_(json, "vencedor") != null ? int_(json, "vencedor") : 0,
                bool(json, "decidido") != null ? bool(json, "decidido") : false,
                str(json, "status") != null ? str(json, "status") : "",
                legs);
    }

    private final Boolean bool(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        // Null when the field is absent, not a primitive, or cannot be read as a boolean.
        return primitive != null ? JsonElementKt.getBooleanOrNull(primitive) : null;
    }

    private final Integer int_(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        // Null for absent, non-primitive or non-integer fields, so each caller chooses its own
        // default.
        return primitive != null ? JsonElementKt.getIntOrNull(primitive) : null;
    }

    private final String str(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        if (primitive == null) return null;
        // getContentOrNull also maps a JSON null to null, so both JSON null and the text "null"
        // read as absent, while a number comes back as its text.
        return primitive.isString() && Intrinsics.areEqual(primitive.getContent(), "null") ? null : JsonElementKt.getContentOrNull(primitive);
    }
}
