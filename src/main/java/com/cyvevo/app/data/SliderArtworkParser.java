/*
 * Turns a JSON body into three slide lists read from the "movies", "series" and "kids" keys. Any
 * parse failure or non-object root yields three empty lists. Entries are checked one by one, and
 * invalid ones are silently skipped.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class SliderArtworkParser {
    public static final int $stable = 0;

    public static final SliderArtworkParser INSTANCE = new SliderArtworkParser();

    private SliderArtworkParser() {
    }

    public final SliderArtworks parse(String body) {
        Object result;
        try {
            // The try/catch plays the role of runCatching: result ends up as the object, null or a
            // Failure, and both non-object cases map to null.
            JsonElement root = Json.Default.parseToJsonElement(body);
            result = root instanceof JsonObject ? (JsonObject) root : null;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        JsonObject rootObject = (JsonObject) (result instanceof Result.Failure ? null : result);
        if (rootObject == null) {
            return new SliderArtworks(CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList());
        }
        return new SliderArtworks(INSTANCE.parseArray(rootObject.get("movies")), INSTANCE.parseArray(rootObject.get("series")), INSTANCE.parseArray(rootObject.get("kids")));
    }

    private final List<SliderArtwork> parseArray(JsonElement element) {
        // A missing key or a non-array value gives an empty list, not an error.
        if (!(element instanceof JsonArray)) {
            return CollectionsKt.emptyList();
        }
        Iterable array = (JsonArray) element;
        Collection slides = new ArrayList();
        Iterator it = array.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            JsonElement entry = (JsonElement) item;
            JsonObject jsonObject = entry instanceof JsonObject ? (JsonObject) entry : null;
            SliderArtwork slide = jsonObject != null ? INSTANCE.toSlide(jsonObject) : null;
            if (slide != null) {
                slides.add(slide);
            }
        }
        return (List) slides;
    }

    private final SliderArtwork toSlide(JsonObject o) {
        // content_id must parse to a positive int, and a missing or unparsable id counts as 0 and
        // is rejected.
        Integer contentId = optInt(o, "content_id");
        int i = contentId != null ? contentId.intValue() : 0;
        if (i <= 0) {
            return null;
        }
        String image = optString(o, "image_url");
        if (image == null) {
            image = "";
        }
        String title = optString(o, "title");
        if (title == null) {
            title = "";
        }
        // Both image_url and title must be non-blank.
        if (StringsKt.isBlank(image) || StringsKt.isBlank(title)) {
            return null;
        }
        return new SliderArtwork(i, image, title);
    }

    private final Integer optInt(JsonObject obj, String key) {
        JsonPrimitive jsonPrimitive;
        JsonElement value = obj.get(key);
        if (value instanceof JsonPrimitive) {
            jsonPrimitive = (JsonPrimitive) value;
        } else {
            jsonPrimitive = null;
        }
        JsonPrimitive pr = jsonPrimitive;
        String content;
        if (pr == null || (content = pr.getContent()) == null) {
            return null;
        }
        // toIntOrNull accepts 12 or "12" but rejects "12.5", which drops the slide.
        return StringsKt.toIntOrNull(content);
    }

    private final String optString(JsonObject obj, String key) {
        JsonPrimitive jsonPrimitive;
        JsonElement value = obj.get(key);
        if (value instanceof JsonPrimitive) {
            jsonPrimitive = (JsonPrimitive) value;
        } else {
            jsonPrimitive = null;
        }
        JsonPrimitive pr = jsonPrimitive;
        if (pr != null) {
            // JSON null has content "null", so both a JSON null and the literal string "null"
            // count as absent.
            if (Objects.equals(pr.getContent(), "null")) {
                pr = null;
            }
            if (pr != null) {
                return pr.getContent();
            }
            return null;
        }
        return null;
    }
}
