/*
 * Keeps two sets of category ids, one for live TV and one for VOD, that a server config marks as
 * adult, and holds them in memory for AdultContentHelper to read. The ids arrive as raw strings in
 * a get_config JSON, go through parseIds into ordered sets, and can be stored in SharedPreferences
 * as the trimmed raw text. loadFromPrefs or ensureLoaded brings the stored text back on a later
 * start and parses it again. Each update assigns new sets to the volatile fields instead of
 * changing the current ones.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * IDs de categorías adultas informados por el servidor (get_config).
 */
public final class AdultCategoryConfig {

    /**
     * KEY_LIVE and KEY_VOD hold the trimmed raw strings, not the parsed sets, so every load runs
     * parseIds again.
     */
    private static final String PREFS = "unitv_adult_category_config";
    private static final String KEY_LIVE = "adult_live_category_ids";
    private static final String KEY_VOD = "adult_vod_category_ids";

    /**
     * An empty set means no id has been configured; hasConfigured* and ensureLoaded depend on that
     * meaning.
     */
    private static volatile Set<String> configuredLiveIds = Collections.emptySet();
    private static volatile Set<String> configuredVodIds = Collections.emptySet();

    private AdultCategoryConfig() {
    }

    /** Aplica IDs desde get_config (solo memoria). */
    public static void applyFromGetConfigJson(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            String liveRaw = root.optString("adult_live_category_ids", "");
            String vodRaw = root.optString("adult_vod_category_ids", "");
            // A missing key yields "" and so an empty set, which clears ids held before; a JSON
            // parse failure leaves both sets as they were.
            configuredLiveIds = parseIds(liveRaw);
            configuredVodIds = parseIds(vodRaw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Memory is updated first, then persist parses the same two strings again, so the in-memory
     * result matches what applyFromGetConfigJson set; with a null context or empty json nothing is
     * stored.
     */
    public static void syncFromGetConfigJson(Context context, String json) {
        applyFromGetConfigJson(json);
        if (context == null || json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            persist(
                    context,
                    root.optString("adult_live_category_ids", ""),
                    root.optString("adult_vod_category_ids", ""));
        } catch (Throwable ignored) {
        }
    }

    public static void loadFromPrefs(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            configuredLiveIds = parseIds(prefs.getString(KEY_LIVE, ""));
            configuredVodIds = parseIds(prefs.getString(KEY_VOD, ""));
        } catch (Throwable ignored) {
        }
    }

    public static void persist(Context context, String liveIds, String vodIds) {
        // The in-memory sets change even when context is null, so the ids still apply for the
        // running process without being saved.
        configuredLiveIds = parseIds(liveIds);
        configuredVodIds = parseIds(vodIds);
        if (context == null) {
            return;
        }
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LIVE, liveIds == null ? "" : liveIds.trim())
                    .putString(KEY_VOD, vodIds == null ? "" : vodIds.trim())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefs are read only when both sets are empty: with live {5} and VOD empty, nothing is loaded
     * and VOD stays empty.
     */
    public static void ensureLoaded(Context context) {
        if (configuredLiveIds.isEmpty() && configuredVodIds.isEmpty()) {
            loadFromPrefs(context);
        }
    }

    public static Set<String> getConfiguredLiveIds() {
        return configuredLiveIds;
    }

    public static Set<String> getConfiguredVodIds() {
        return configuredVodIds;
    }

    public static boolean hasConfiguredLiveIds() {
        return !configuredLiveIds.isEmpty();
    }

    public static boolean hasConfiguredVodIds() {
        return !configuredVodIds.isEmpty();
    }

    /**
     * Returns a new, possibly empty set in input order; for example " 12, 34;56  null 12" gives
     * {12, 34, 56}, because "null" in any case is dropped and the repeated 12 is kept once.
     */
    static Set<String> parseIds(String raw) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (raw == null) {
            return out;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return out;
        }
        // Any run of commas, semicolons or whitespace is one separator; an empty first part, as
        // from ",12", is dropped by the isEmpty check.
        for (String part : trimmed.split("[,;\\s]+")) {
            if (part == null) {
                continue;
            }
            String id = part.trim();
            if (!id.isEmpty() && !"null".equalsIgnoreCase(id)) {
                out.add(id);
            }
        }
        return out;
    }
}
