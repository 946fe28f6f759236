/*
 * Turns a JSON response body into a list of ChannelCollection values taken from the array under
 * "groups". parse unwraps the outer layers and hands each object element to toCollection, which
 * reads fields through the str and int_ helpers and returns null for any entry that cannot be
 * shown. Malformed JSON, a non-object root or a missing groups array give an empty list instead of
 * an exception, and rejected entries are skipped, so the result keeps the server order of the
 * groups that survive.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/** Parses the server payload (the `groups` array inside the channels response). */
public final class ChannelCollectionParser {

    public static final int $stable = 0;
    public static final ChannelCollectionParser INSTANCE = new ChannelCollectionParser();

    private ChannelCollectionParser() {
    }

    public final List<ChannelCollection> parse(String body) {
        Intrinsics.checkNotNullParameter(body, "body");
        Object parsed;
        try {
            parsed = Json.Default.parseToJsonElement(body);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        JsonObject root = parsed instanceof JsonObject ? (JsonObject) parsed : null;
        if (root == null) return EmptyList.INSTANCE;
        Object groupsValue = root.get("groups");
        JsonArray groups = groupsValue instanceof JsonArray ? (JsonArray) groupsValue : null;
        if (groups == null) return EmptyList.INSTANCE;
        ArrayList<ChannelCollection> out = new ArrayList<>();
        for (JsonElement element : groups) {
            JsonObject object = element instanceof JsonObject ? (JsonObject) element : null;
            // Non-object elements and groups that toCollection rejects both become null here and
            // are left out.
            ChannelCollection collection = object != null ? INSTANCE.toCollection(object) : null;
            if (collection != null) out.add(collection);
        }
        return out;
    }

    private final ChannelCollection toCollection(JsonObject json) {
        Integer id = int_(json, "id");
        // The id is mandatory. It may arrive as a number or as a numeric string such as "12", but
        // "12.5" or "abc" gives null and drops the group.
        if (id == null) return null;
        String name = str(json, "name");
        if (name == null) name = "";
        String coverUrl = str(json, "cover_url");
        if (coverUrl == null) coverUrl = "";
        // Name and cover URL are required as well: a missing, JSON null or whitespace-only value
        // drops the group.
        if (StringsKt.isBlank(name) || StringsKt.isBlank(coverUrl))
            return null;

        String accent = str(json, "accent");
        // A missing or blank accent falls back to the fixed default color string.
        if (accent == null || StringsKt.isBlank(accent)) accent = "#E53935";
        Object categoryValue = json.get("category_ids");
        JsonArray categoryIds = categoryValue instanceof JsonArray ? (JsonArray) categoryValue : null;
        ArrayList<String> rawIds = null;
        if (categoryIds != null) {
            rawIds = new ArrayList<>();
            for (JsonElement element : categoryIds) {
                JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
                String content = primitive != null ? primitive.getContent() : null;
                // Each primitive id is kept as its text, so 5 and "5" both become "5"; nested
                // arrays or objects inside the list are ignored.
                if (content != null) rawIds.add(content);
            }
        }
        List<String> cats;
        if (rawIds == null) {
            cats = EmptyList.INSTANCE;
        } else {
            cats = rawIds;
        }
        // A group with no usable category id is dropped, whether the array is missing, empty or
        // holds only non-primitives.
        if (cats.isEmpty()) return null;

        return new ChannelCollection(id, name, coverUrl, accent, cats);
    }

    private final String str(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        if (primitive == null || primitive instanceof JsonNull) return null;
        // A JSON null or a quoted string "null" reads as absent. Other primitives come back as
        // their text content.
        return primitive.isString() && Intrinsics.areEqual(primitive.getContent(), "null") ? null : primitive.getContent();
    }

    private final Integer int_(JsonObject json, String key) {
        JsonPrimitive primitive = json.get(key) instanceof JsonPrimitive ? (JsonPrimitive) json.get(key) : null;
        // Only primitives are read. Content that does not parse as a whole Int, including values
        // beyond Int range, gives null.
        if (primitive == null) return null;
        String content = primitive.getContent();
        return content != null ? StringsKt.toIntOrNull(content) : null;
    }
}
