/*
 * Parses a highlights response body into at most 24 Highlight cards. Malformed JSON, a non-object
 * root or a missing "items" array each yield an empty list. Items that are not objects or lack a
 * positive integer id are skipped. Text fields fall back to "", the content type to "movie", and
 * the badge to a label mapped from badge_type.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class HighlightParser {
    public static final HighlightParser INSTANCE = new HighlightParser();

    private HighlightParser() {}

    public final List<Highlight> parse(String body) {
        Object root;
        try {
            root = Json.Default.parseToJsonElement(body);
        } catch (Throwable e) {
            root = null;
        }
        JsonObject rootObject = root instanceof JsonObject ? (JsonObject) root : null;
        if (rootObject == null) {
            // Returns the shared read-only empty list, so callers must not add to the result.
            return EmptyList.INSTANCE;
        }
        Object itemsElement = rootObject.get("items");
        JsonArray items = itemsElement instanceof JsonArray ? (JsonArray) itemsElement : null;
        if (items == null) {
            return EmptyList.INSTANCE;
        }
        ArrayList<Highlight> list = new ArrayList<>();
        for (JsonElement el : items) {
            JsonObject itemObject = el instanceof JsonObject ? (JsonObject) el : null;
            Highlight highlight = itemObject != null ? toHighlight(itemObject) : null;
            if (highlight != null) {
                list.add(highlight);
            }
        }
        // The cap applies after filtering, so up to 24 valid items are kept even when earlier
        // entries were skipped.
        return CollectionsKt.take(list, 24);
    }

    private final Highlight toHighlight(JsonObject obj) {
        // The id may be a JSON number or a numeric string. "12" gives 12, while "12.5" or "abc"
        // give null and the item is dropped.
        Integer contentId = int_(obj, "content_id");
        if (contentId == null) return null;
        int id = contentId;
        if (id <= 0) return null;
        String contentType = str(obj, "content_type");
        // A blank or missing content_type defaults to "movie".
        if (contentType == null || StringsKt.isBlank(contentType)) {
            contentType = "movie";
        }
        String backdrop = null;
        // The first candidate longer than 4 characters wins. A JSON null literal comes out of str
        // as null, so it is skipped as well.
        for (Object key : CollectionsKt.listOf(new String[]{"backdrop_url", "fanart_url", "background_image_url"})) {
            String candidate = str(obj, (String) key);
            if (candidate != null && candidate.length() > 4) {
                backdrop = candidate;
                break;
            }
        }
        String title = str(obj, "title");
        String posterUrl = str(obj, "image_url");
        String logoMiniUrl = str(obj, "logo_url");
        String badge = str(obj, "badge_label");
        // An explicit badge_label wins. Otherwise badge_type is mapped, so the badge is never
        // null.
        if (badge == null || StringsKt.isBlank(badge)) {
            badge = badgeLabel(str(obj, "badge_type"));
        }
        String mediaAge = str(obj, "media_age");
        String synopsis = str(obj, "synopsis");
        String metaLine = str(obj, "meta_line");
        return new Highlight(
                id,
                contentType,
                title == null ? "" : title,
                posterUrl == null ? "" : posterUrl,
                backdrop == null ? "" : backdrop,
                logoMiniUrl == null ? "" : logoMiniUrl,
                badge,
                mediaAge == null ? "" : mediaAge,
                synopsis == null ? "" : synopsis,
                metaLine == null ? "" : metaLine);
    }

    private final String str(JsonObject obj, String key) {
        Object el = obj.get(key);
        // Objects and arrays under a key are not primitives and count as absent.
        JsonPrimitive p = el instanceof JsonPrimitive ? (JsonPrimitive) el : null;
        if (p == null) return null;
        // A quoted "null" string or a JSON null literal is treated as absent here.
        if ("null".equals(p.getContent())) return null;
        return p.getContent();
    }

    private final Integer int_(JsonObject obj, String key) {
        Object el = obj.get(key);
        JsonPrimitive p = el instanceof JsonPrimitive ? (JsonPrimitive) el : null;
        if (p == null) return null;
        String content = p.getContent();
        // toIntOrNull rejects non-integers and values outside the int range alike.
        return content != null ? StringsKt.toIntOrNull(content) : null;
    }

    private final String badgeLabel(String raw) {
        if (raw != null) {
            switch (raw) {
                case "top1":
                    return "TOP 1";
                case "top2":
                    return "TOP 2";
                case "top3":
                    return "TOP 3";
                case "em_alta":
                    return "EM ALTA";
                case "destaque":
                    return "DESTAQUE";
                default:
                    break;
            }
        }
        // An unknown, missing or null type falls back to "NOVIDADES". For example, "top2" gives
        // "TOP 2", but "top4" gives "NOVIDADES".
        return "NOVIDADES";
    }
}
