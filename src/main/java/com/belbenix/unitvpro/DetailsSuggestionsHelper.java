/*
 * Picks random suggestions for a details screen from the full movie or series list, always leaving
 * out the item being shown. Items from the same category are preferred. When fewer than six match,
 * every other item joins the pool. The pool is shuffled and its first count entries are returned.
 */
package com.belbenix.unitvpro;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public class DetailsSuggestionsHelper {

    public static List pickSimilarMovies(List all, String categoryId, int excludeStreamId, String selectedGenre, int count) {
        if (all == null) {
            return new ArrayList();
        }

        List filtered = new ArrayList();
        for (VodStream vo : (List<VodStream>) all) {
            if (vo.getStreamId() != excludeStreamId) {
                // A null categoryId keeps every item. Otherwise an item whose category is null
                // never matches.
                if (categoryId == null || stringsEqual(categoryId, vo.getCategoryId())) {
                    filtered.add(vo);
                }
            }
        }

        List pool;
        // For example, with 4 matches in the category the pool widens to the whole list minus the
        // shown item, so the result can mix categories.
        if (filtered.size() < 6) {
            pool = new ArrayList();
            for (VodStream vo : (List<VodStream>) all) {
                if (vo.getStreamId() != excludeStreamId) {
                    pool.add(vo);
                }
            }
        } else {
            pool = filtered;
        }

        // Kotlin's take rejects a negative count. A count larger than the pool returns the whole
        // shuffled pool.
        return CollectionsKt.take((Iterable) CollectionsKt.shuffled((Iterable) pool), count);
    }

    public static List pickSimilarSeries(List all, String categoryId, int excludeSeriesId, String selectedGenre, int count) {
        if (all == null) {
            return new ArrayList();
        }

        List filtered = new ArrayList();
        for (SeriesStream o : (List<SeriesStream>) all) {
            if (o.getSeriesId() != excludeSeriesId) {
                if (categoryId == null || stringsEqual(categoryId, o.getCategoryId())) {
                    filtered.add(o);
                }
            }
        }

        List pool;
        if (filtered.size() < 6) {
            pool = new ArrayList();
            for (SeriesStream o : (List<SeriesStream>) all) {
                if (o.getSeriesId() != excludeSeriesId) {
                    pool.add(o);
                }
            }
        } else {
            pool = filtered;
        }

        return CollectionsKt.take((Iterable) CollectionsKt.shuffled((Iterable) pool), count);
    }

    private static boolean stringsEqual(String a, String b) {
        if (a != null && b != null) {
            return a.equals(b);
        }

        return false;
    }
}
