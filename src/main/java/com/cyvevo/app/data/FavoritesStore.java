/*
 * Stores the set of favorite channel ids in a private SharedPreferences file as one JSON array
 * string. load parses that string back into a set, save replaces the stored array with the given
 * set, and clear empties the preferences file.
 */
package com.cyvevo.app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;

/** Persists the user's favorite channel IDs as a JSON array. */
public final class FavoritesStore {

    public static final int $stable = 0;

    private static final String KEY_FAVORITES = "favorite_channels";
    private static final String PREF_NAME = "FAVORITES_PREFS";
    public static final FavoritesStore INSTANCE = new FavoritesStore();

    private FavoritesStore() {
    }

    public final Set<Integer> load(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FAVORITES, "[]");
        // A missing key gives "[]", so a first launch loads an empty set.
        String json = raw != null ? raw : "[]";
        Object result;
        try {
            JSONArray array = new JSONArray(json);
            IntRange indices = RangesKt.until(0, array.length());
            ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));

            Iterator<Integer> iterator = indices.iterator();
            while (iterator.hasNext()) {
                // getInt throws on any element it cannot read as an int, and the whole load then
                // falls back to an empty set.
                ids.add(Integer.valueOf(array.getInt(((IntProgressionIterator) iterator).nextInt())));
            }
            // Duplicate ids in the stored array collapse into one entry.
            result = CollectionsKt.toSet(ids);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        return result instanceof Result.Failure ? EmptySet.INSTANCE : (Set<Integer>) result;
    }

    public final void save(Context context, Set<Integer> favorites) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(favorites, "favorites");

        JSONArray arr = new JSONArray();
        for (int id : favorites) {
            arr.put(id);
        }

        // The whole array is rewritten on each save. apply writes to disk in the background, but
        // the in-memory preferences are updated at once, so a load right after save sees the new
        // set.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FAVORITES, arr.toString())
                .apply();
    }

    public final void clear(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This removes every key in this preferences file, not only the favorites entry.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
