/*
 * Reads a program guide from a JSON body and returns the programs sorted by start time; the body
 * may be a bare array or an object holding the array under one of several keys. parse picks the
 * array and keeps only object elements. parseProgram reads the title, description and start and
 * end times through stringValue, epochMillis and decodeMaybeBase64, and drops any entry without a
 * title or a valid time span. A parse failure or an unknown shape gives an empty list.
 */
package com.cyvevo.app.data;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Parses the "programmes" vs "epg_listings" payload into a unified EpgProgram list, handling
 * base64-encoded titles/descriptions.
 */
public final class EpgParser {

    public static final int $stable = 0;
    public static final EpgParser INSTANCE = new EpgParser();

    private EpgParser() {
    }

    public final List<EpgProgram> parse(String body) {
        Intrinsics.checkNotNullParameter(body, "body");
        Object parsed;
        try {
            parsed = Json.Default.parseToJsonElement(body);
        } catch (Throwable e) {
            // The failure marker is not a JsonElement, so malformed JSON yields an empty list.
            parsed = ResultKt.createFailure(e);
        }
        JsonElement root = parsed instanceof JsonElement ? (JsonElement) parsed : null;
        if (root == null) return EmptyList.INSTANCE;

        JsonArray array;
        if (root instanceof JsonArray) {
            array = (JsonArray) root;
        } else if (root instanceof JsonObject) {
            array = null;
            // Keys are tried in this order, and the first one holding an array wins even if that
            // array is empty.
            Iterator<String> it = CollectionsKt.listOf(new String[]{
                    "epg_listings", "programmes", "programs", "schedule"}).iterator();
            while (true) {
                if (it.hasNext()) {
                    String key = it.next();
                    Object value = ((JsonObject) root).get(key);
                    array = value instanceof JsonArray ? (JsonArray) value : null;
                    if (array != null) break;
                } else {
                    break;
                }
            }
            if (array == null) array = new JsonArray(EmptyList.INSTANCE);
        } else {
            array = new JsonArray(EmptyList.INSTANCE);
        }

        ArrayList<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = element instanceof JsonObject ? (JsonObject) element : null;
            if (object != null) objects.add(object);
        }
        ArrayList<EpgProgram> parsedPrograms = new ArrayList<>();
        for (JsonObject object : objects) {
            EpgProgram program = parseProgram(object);
            if (program != null) parsedPrograms.add(program);
        }
        // sortedWith is stable, so programs that share a start time keep their input order.
        return CollectionsKt.sortedWith(parsedPrograms, new EpgParser$parse$$inlined$sortedBy$1<>());
    }

    private final EpgProgram parseProgram(JsonObject json) {
        String rawTitle = stringValue(json, "title");
        // The "name" key is read only when "title" is absent or not a string; a program with
        // neither is dropped.
        String title = decodeMaybeBase64(rawTitle != null ? rawTitle : stringValue(json, "name"));
        if (title == null) return null;

        String rawDescription = stringValue(json, "description");
        String description = decodeMaybeBase64(rawDescription != null ? rawDescription : stringValue(json, "desc"));
        if (description == null) description = "";

        Long start = epochMillis(json, "start_timestamp");
        if (start == null) {
            start = epochMillis(json, "start");
            if (start == null) start = epochMillis(json, "begin");
        }
        Long end = epochMillis(json, "end_timestamp");
        if (end == null) {
            end = epochMillis(json, "end");
            if (end == null) end = epochMillis(json, "stop");
        }

        // Entries missing either time, or with a zero or negative length, are dropped.
        if (start == null || end == null || end <= start) return null;
        return new EpgProgram(title, description, start, end);
    }

    private final String stringValue(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        // Numbers, booleans and JSON null all give null here, so a numeric title does not count.
        return primitive != null && primitive.isString() ? primitive.getContent() : null;
    }

    /** Reads a timestamp; values up to 10^10 are taken as seconds and turned into milliseconds. */
    private final Long epochMillis(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        if (primitive == null) return null;
        // Numbers and numeric strings are both accepted; a fractional value such as "1700000000.5"
        // fails to parse and gives null.
        Long n = StringsKt.toLongOrNull(primitive.getContent());
        if (n == null) return null;
        // Example: 1700000000 is under the threshold and becomes 1700000000000, while
        // 1700000000000 is kept as it is.
        return n <= 10000000000L ? Long.valueOf(n * 1000) : n;
    }

    private final String decodeMaybeBase64(String value) {
        if (value == null || StringsKt.isBlank(value)) return value;
        // Only text made entirely of base64 characters and line breaks, with up to two trailing
        // '=', is tried; anything with spaces or punctuation is returned unchanged.
        if (!value.matches("[A-Za-z0-9+/\\r\\n]+={0,2}")) return value;
        Object decoded;
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
            // The strict UTF-8 decoder throws on malformed bytes, so text that passes the pattern
            // but does not decode to valid UTF-8 is kept as written.
            decoded = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Throwable e) {
            decoded = ResultKt.createFailure(e);
        }
        return decoded instanceof Result.Failure ? value : (String) decoded;
    }
}
