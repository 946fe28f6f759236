/*
 * Keeps favorite movie and series ids as JSON int arrays in "VOD_FAVORITES_PREFS". The keys are
 * "series" and "movies". isFavorite and toggle both reload the whole set through load. toggle
 * rewrites the whole array each time.
 */
package com.cyvevo.app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;

public final class VodFavoritesStore {
    public static final int $stable = 0;

    public static final VodFavoritesStore INSTANCE = new VodFavoritesStore();

    private static final String PREF_NAME = "VOD_FAVORITES_PREFS";

    private VodFavoritesStore() {
    }

    private final String key(boolean series) {
        return series ? "series" : "movies";
    }

    public final Set<Integer> load(Context context, boolean series) {
        Object result;
        // A missing key reads as an empty array.
        String jsonString = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(INSTANCE.key(series), "[]");
        if (jsonString == null) {
            jsonString = "[]";
        }
        try {
            JSONArray arr = new JSONArray(jsonString);
            Iterable indexRange = RangesKt.until(0, arr.length());
            Collection values = new ArrayList(CollectionsKt.collectionSizeOrDefault(indexRange, 10));
            Iterator it = indexRange.iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                Integer value = Integer.valueOf(arr.getInt(index));
                values.add(value);
            }
            result = CollectionsKt.toSet(values);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        return (Set) (result instanceof Result.Failure ? SetsKt.emptySet() : result);
    }

    public final boolean isFavorite(Context context, boolean series, int streamId) {
        Set<Integer> favorites = load(context, series);
        return favorites.contains(streamId);
    }

    /**
     * Returns true when the id was added and false when removed. Calling it twice with one id
     * restores the original set.
     */
    public final boolean toggle(Context context, boolean series, int streamId) {
        Set<Integer> favorites = load(context, series);
        boolean added = !favorites.contains(streamId);
        Integer id = streamId;
        Set<Integer> updated = added ? SetsKt.plus(favorites, id) : SetsKt.minus(favorites, id);
        JSONArray arr = new JSONArray();
        Iterator it = updated.iterator();
        while (it.hasNext()) {
            int intValue = ((Number) it.next()).intValue();
            arr.put(intValue);
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(INSTANCE.key(series), arr.toString()).apply();
        return added;
    }
}
