/*
 * Caches the last poster set and highlight list as JSON strings in one private SharedPreferences
 * file. Each save replaces the whole value under its key, and each load decodes it with the same
 * serializer. Failures are swallowed: loads return null posters or an empty highlight list, so
 * callers see a broken cache as an empty one.
 */
package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.collections.EmptyList;

import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.Json;

/**
 * Cache local de pôsteres e destaques em SharedPreferences.
 */
public final class HubCache {
    private static final String PREFS = "hub_cache_v1";
    private static final String KEY_POSTERS = "posters";
    private static final String KEY_HIGHLIGHTS = "highlights";
    public static final HubCache INSTANCE = new HubCache();

    private HubCache() {}

    private final SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public final BrowsePosters loadPosters(Context context) {
        try {
            String raw = prefs(context).getString(KEY_POSTERS, null);
            // An absent key means nothing was cached. A stored value that fails to decode also
            // ends in null through the catch.
            if (raw == null) return null;
            return Json.Default.decodeFromString(BrowsePosters.Companion.serializer(), raw);
        } catch (Throwable e) {
            return null;
        }
    }

    public final List<Highlight> loadHighlights(Context context) {
        try {
            String raw = prefs(context).getString(KEY_HIGHLIGHTS, null);
            if (raw == null) return EmptyList.INSTANCE;
            // The cast is unchecked, but the list serializer produces Highlight elements.
            return (List<Highlight>) Json.Default.decodeFromString(
                    BuiltinSerializersKt.ListSerializer(Highlight.Companion.serializer()), raw);
        } catch (Throwable e) {
            return EmptyList.INSTANCE;
        }
    }

    public final void savePosters(Context context, BrowsePosters posters) {
        try {
            String json = Json.Default.encodeToString(BrowsePosters.Companion.serializer(), posters);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs(context).edit().putString(KEY_POSTERS, json).apply();
        } catch (Throwable e) {
            // Falha ao gravar o cache é ignorada.
        }
    }

    /**
     * An empty list is stored as "[]", which loads back as an empty list, the same result as
     * having no cache.
     */
    public final void saveHighlights(Context context, List<Highlight> items) {
        try {
            String json = Json.Default.encodeToString(
                    BuiltinSerializersKt.ListSerializer(Highlight.Companion.serializer()), items);
            prefs(context).edit().putString(KEY_HIGHLIGHTS, json).apply();
        } catch (Throwable e) {
            // Falha ao gravar o cache é ignorada.
        }
    }
}
