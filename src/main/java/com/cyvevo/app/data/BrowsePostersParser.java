/*
 * Turns a JSON response body into four poster lists (kids, explore_movies, explore_series, anime),
 * each sorted by position. parse reads the root object and hands each section to parseArray.
 * parseArray builds posters with toPoster, which reads fields through intField and str. Bad or
 * non-object input never throws; it gives empty lists.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Parses the browse posters response.
 * <p>
 * Only {@code kids}, {@code explore_movies}, {@code explore_series}, {@code anime} are used;
 * unknown keys are ignored.
 */
public final class BrowsePostersParser {
    private BrowsePostersParser() {}

    public static final BrowsePostersParser INSTANCE = new BrowsePostersParser();

    /**
     * Any Throwable from parsing is caught, so callers always get a BrowsePosters with four
     * non-null lists.
     */
    public final BrowsePosters parse(String body) {
        Object parsed;
        try {
            parsed = Json.Default.parseToJsonElement(body);
        } catch (Throwable e) {
            // Malformed input yields empty sections
            parsed = null;
        }
        // Valid JSON that is not an object, such as a top-level array or number, also gives four
        // empty lists.
        JsonObject root = parsed instanceof JsonObject ? (JsonObject) parsed : null;
        if (root == null) {
            return new BrowsePosters(CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList());
        }
        // A missing or non-array key empties only its own section. The argument order must match
        // the BrowsePosters constructor.
        return new BrowsePosters(
                parseArray(root.get("kids")),
                parseArray(root.get("explore_movies")),
                parseArray(root.get("explore_series")),
                parseArray(root.get("anime")));
    }

    /**
     * Items that are not objects, and objects that toPoster rejects, are skipped without error.
     */
    private final List<BrowsePoster> parseArray(JsonElement element) {
        JsonArray arr = element instanceof JsonArray ? (JsonArray) element : null;
        if (arr == null) return CollectionsKt.emptyList();
        ArrayList<BrowsePoster> result = new ArrayList<>();
        for (JsonElement item : arr) {
            JsonObject o = item instanceof JsonObject ? (JsonObject) item : null;
            if (o != null) {
                BrowsePoster p = toPoster(o);
                if (p != null) result.add(p);
            }
        }
        // sortedWith returns a new list with a stable sort, so posters with equal positions keep
        // their input order.
        return CollectionsKt.sortedWith(result, new Comparator<BrowsePoster>() {
            @Override
            public final int compare(BrowsePoster first, BrowsePoster second) {
                return ComparisonsKt.compareValues(first.getPosition(), second.getPosition());
            }
        });
    }

    private final BrowsePoster toPoster(JsonObject o) {
        Integer rawId = intField(o, "content_id");
        int id = rawId != null ? rawId.intValue() : 0;
        // A content_id that is absent, non-numeric or not positive (for example "abc", "0" or
        // "-3") becomes 0 or less, and the item is dropped.
        if (id <= 0) return null;
        String contentType = str(o, "content_type");
        // Blank text such as "  " also falls back to "movie".
        if (contentType == null || StringsKt.isBlank(contentType)) contentType = "movie";
        String rawTitle = str(o, "title");
        if (rawTitle == null) rawTitle = "";
        String rawImage = str(o, "image_url");
        if (rawImage == null) rawImage = "";
        Integer rawPos = intField(o, "position");
        // A missing or unparsable position becomes 0, so such posters sort before any positive
        // position.
        int pos = rawPos != null ? rawPos.intValue() : 0;
        return new BrowsePoster(contentType, id, rawTitle, rawImage, pos);
    }

    /**
     * Works on the primitive's text, so 42 and "42" both give 42. Values like "4.5", true, JSON
     * null (text "null") or out-of-range "3000000000" give null.
     */
    private final Integer intField(JsonObject o, String key) {
        JsonElement el =  o.get(key);
        Object obj = el instanceof JsonPrimitive ? (JsonPrimitive) el : null;
        JsonPrimitive p = (JsonPrimitive) obj;
        String content = p != null ? p.getContent() : null;
        if (content != null) {
            return StringsKt.toIntOrNull(content);
        }
        return null;
    }

    private final String str(JsonObject obj, String key) {
        JsonPrimitive prim = obj.get(key) instanceof JsonPrimitive ? (JsonPrimitive) obj.get(key) : null;
        // Numbers and booleans are returned as their text; for example, true gives "true".
        if (prim == null || prim instanceof JsonNull) return null;
        // A primitive whose content is the text "null" and that is a JSON string is treated as
        // absent.
        if (prim.isString() && "null".equals(prim.getContent())) return null;
        return prim.getContent();
    }
}
