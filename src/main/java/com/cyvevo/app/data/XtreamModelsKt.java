/*
 * Pulls the first usable backdrop URL out of a JSON element that may be an array, null or anything
 * else.
 */
package com.cyvevo.app.data;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;

public final class XtreamModelsKt {
    // Content of the first array entry, or null when missing, JSON null or blank.
    public static final String firstBackdropUrl(JsonElement element) {
        // A non-array element, including JSON null, gives null.
        JsonArray jsonArray = element instanceof JsonArray ? (JsonArray) element : null;
        if (jsonArray != null) {
            JsonElement first = CollectionsKt.firstOrNull(jsonArray);
            if (first instanceof JsonNull) {
                first = null;
            }
            if (first != null) {
                // If the first entry is an object or array, getJsonPrimitive throws instead of
                // returning null.
                String content = JsonElementKt.getJsonPrimitive(first).getContent();
                if (content != null && !StringsKt.isBlank(content)) {
                    return content;
                }
            }
        }
        return null;
    }
}
