/*
 * Decides whether a live, VOD or series category counts as adult. It first checks the category ID
 * against a set from remote config, then falls back to a keyword match on the category name. The
 * three ID sets live in volatile static fields. They are filled lazily from SharedPreferences on
 * first read, or set directly by applyFromConfig, which also persists the raw strings. Once loaded
 * is true, later reads never go back to disk, so only applyFromConfig can change the sets
 * afterwards.
 */
package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Lista de IDs de categorias adultas vinda da configuração. Quando um ID não
 * está na lista, o matching local por palavras-chave em
 * {@link CategoryKeywords} ainda pode marcar a categoria como adulta.
 */
public final class AdultCategoryConfig {
    /**
     * One preference file holds the three raw, unparsed ID strings, one key per content type.
     */
    private static final String PREF_NAME = "unitv_adult_category_config";
    private static final String KEY_LIVE = "adult_live_category_ids";
    private static final String KEY_VOD = "adult_vod_category_ids";
    private static final String KEY_SERIES = "adult_series_category_ids";

    public static final AdultCategoryConfig INSTANCE = new AdultCategoryConfig();

    /**
     * Written after the three sets, and volatile, so a thread that reads loaded as true also sees
     * the filled sets.
     */
    private static volatile boolean loaded = false;
    private static volatile Set<String> liveIds = EmptySet.INSTANCE;
    private static volatile Set<String> vodIds = EmptySet.INSTANCE;
    private static volatile Set<String> seriesIds = EmptySet.INSTANCE;

    private AdultCategoryConfig() {}

    /**
     * Not synchronized: two threads may both load on first use, and each parses the same stored
     * strings into equal sets.
     */
    private final void ensureLoaded(Context context) {
        if (loaded) return;
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String liveRaw = p.getString(KEY_LIVE, "");
        // Falls back to an empty string so that parseIds always receives a non-null string; an
        // empty value yields an empty set.
        if (liveRaw == null) liveRaw = "";
        liveIds = parseIds(liveRaw);
        String vodRaw = p.getString(KEY_VOD, "");
        if (vodRaw == null) vodRaw = "";
        vodIds = parseIds(vodRaw);
        String seriesRaw = p.getString(KEY_SERIES, "");
        if (seriesRaw == null) seriesRaw = "";
        seriesIds = parseIds(seriesRaw);
        loaded = true;
    }

    /**
     * Persiste os IDs em SharedPreferences e atualiza o cache em memória
     * imediatamente, sem precisar de nova leitura em disco.
     */
    public final void applyFromConfig(Context context, AppConfig config) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        p.edit()
         .putString(KEY_LIVE, config.getAdult_live_category_ids())
         .putString(KEY_VOD, config.getAdult_vod_category_ids())
         .putString(KEY_SERIES, config.getAdult_series_category_ids())
         .apply();

        liveIds = parseIds(config.getAdult_live_category_ids());
        vodIds = parseIds(config.getAdult_vod_category_ids());
        seriesIds = parseIds(config.getAdult_series_category_ids());
        loaded = true;
    }

    /**
     * Either test is enough: an ID hit returns early, otherwise the name is matched against
     * ADULT_CATEGORY only, not the wider ADULT_FALLBACK list. The VOD and series variants below
     * follow the same rule with their own ID sets.
     */
    public final boolean isAdultLiveCategory(Context context, String categoryId, String categoryName) {
        if (liveIds(context).contains(categoryId)) return true;
        return CategoryKeywords.INSTANCE.matches(categoryName, CategoryKeywords.INSTANCE.getADULT_CATEGORY());
    }

    public final boolean isAdultVodCategory(Context context, String categoryId, String categoryName) {
        if (vodIds(context).contains(categoryId)) return true;
        return CategoryKeywords.INSTANCE.matches(categoryName, CategoryKeywords.INSTANCE.getADULT_CATEGORY());
    }

    public final boolean isAdultSeriesCategory(Context context, String categoryId, String categoryName) {
        if (seriesIds(context).contains(categoryId)) return true;
        return CategoryKeywords.INSTANCE.matches(categoryName, CategoryKeywords.INSTANCE.getADULT_CATEGORY());
    }

    /**
     * Triggers the lazy load and returns the cached set itself, shared by every caller.
     */
    public final Set<String> liveIds(Context context) {
        ensureLoaded(context);
        return liveIds;
    }

    public final Set<String> vodIds(Context context) {
        ensureLoaded(context);
        return vodIds;
    }

    public final Set<String> seriesIds(Context context) {
        ensureLoaded(context);
        return seriesIds;
    }

    private final Set<String> parseIds(String raw) {
        // Splits on runs of commas, semicolons and whitespace. For example "12, 34;;56 " gives
        // "12", "34", "56" and a trailing empty piece, which the filter below drops.
        Iterable parts = new Regex("[,;\\s]+").split(raw, 0);
        ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String part : (Iterable<String>) parts) {
            trimmed.add(StringsKt.trim(part).toString());
        }
        ArrayList<String> ids = new ArrayList<>();
        for (String id : trimmed) {
            // descarta entradas vazias e o texto literal "null"
            if (!StringsKt.isBlank(id) && !id.equalsIgnoreCase("null")) {
                ids.add(id);
            }
        }
        // toSet collapses duplicates, so "7,7" yields one ID; an input with no valid IDs gives an
        // empty set.
        return CollectionsKt.toSet(ids);
    }
}
