/*
 * Decides whether a movie or series item shows the subtitled badge. It checks the item's category
 * id against sets of category ids whose names contain a subtitle keyword. The movie set and the
 * series set are built lazily from DataHolder categories on first lookup, using double-checked
 * locking on volatile fields. They are kept until invalidateCache clears them, so that method has
 * to be called after the categories change. applyLegendadoBadge then shows or hides the badge
 * view, which it finds by resource name.
 */
package com.belbenix.unitvpro;

import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Badge LEGENDADO apenas em categorias explicitamente de legendado (pelo nome). */
public final class SubtitleBadgeHelper {

    /**
     * Each category name is tested against this list through
     * CategoryNameUtils.categoryContainsAnyKeyword.
     */
    private static final List<String> LEGENDADO_KEYWORDS = Arrays.asList(
            "legendad", "legendado", "legendados", "leg.", "legenda", "legendas",
            "subtitul", "subtitle", "dual audio", "dual"
    );

    /**
     * Null means the set is not built yet. Volatile lets the lock-free first check see a fully
     * built set.
     */
    private static volatile Set<String> vodLegendadoCategoryIds;
    private static volatile Set<String> seriesLegendadoCategoryIds;

    private SubtitleBadgeHelper() {
    }

    public static void invalidateCache() {
        synchronized (SubtitleBadgeHelper.class) {
            // The next lookup rebuilds both sets from whatever categories DataHolder holds at that
            // moment.
            vodLegendadoCategoryIds = null;
            seriesLegendadoCategoryIds = null;
        }
    }

    public static boolean isLegendadoVod(VodStream vod) {
        if (vod == null) {
            return false;
        }
        return isLegendadoVodCategoryId(vod.getCategoryId());
    }

    public static boolean isLegendadoSeries(SeriesStream series) {
        if (series == null) {
            return false;
        }
        return isLegendadoSeriesCategoryId(series.getCategoryId());
    }

    public static boolean isLegendadoVodCategoryId(String categoryId) {
        // Null or empty ids return false without building the set.
        if (categoryId == null || categoryId.length() == 0) {
            return false;
        }
        return vodLegendadoIds().contains(categoryId);
    }

    public static boolean isLegendadoSeriesCategoryId(String categoryId) {
        if (categoryId == null || categoryId.length() == 0) {
            return false;
        }
        return seriesLegendadoIds().contains(categoryId);
    }

    public static void applyLegendadoBadge(View root, boolean showBadge) {
        if (root == null) {
            return;
        }
        // The badge id is resolved by name at runtime. A result of 0 means this package has no
        // such id, and the method does nothing.
        int badgeId = root.getResources().getIdentifier(
                "tv_subtitle_badge",
                "id",
                root.getContext().getPackageName());
        if (badgeId == 0) {
            return;
        }
        View badge = root.findViewById(badgeId);
        if (badge != null) {
            // Layouts without the badge view are left unchanged. GONE also frees the badge's space
            // in the layout.
            badge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        }
    }

    private static Set<String> vodLegendadoIds() {
        if (vodLegendadoCategoryIds == null) {
            synchronized (SubtitleBadgeHelper.class) {
                // The null check is repeated under the lock so that two threads do not both build
                // the set.
                if (vodLegendadoCategoryIds == null) {
                    vodLegendadoCategoryIds = idsFromCategories(DataHolder.INSTANCE.getVodCategories());
                }
            }
        }
        return vodLegendadoCategoryIds;
    }

    private static Set<String> seriesLegendadoIds() {
        if (seriesLegendadoCategoryIds == null) {
            synchronized (SubtitleBadgeHelper.class) {
                if (seriesLegendadoCategoryIds == null) {
                    seriesLegendadoCategoryIds = idsFromCategories(DataHolder.INSTANCE.getSeriesCategories());
                }
            }
        }
        return seriesLegendadoCategoryIds;
    }

    private static Set<String> idsFromCategories(List<Category> categories) {
        // If categories are not loaded yet, an empty set is cached and every lookup returns false
        // until invalidateCache runs.
        if (categories == null || categories.isEmpty()) {
            return Collections.emptySet();
        }
        HashSet<String> ids = new HashSet<>();
        CategoryNameUtils utils = CategoryNameUtils.INSTANCE;
        for (Category category : categories) {
            if (category == null) {
                continue;
            }
            String name = category.getCategoryName();
            if (name == null || name.length() == 0) {
                continue;
            }
            if (utils.categoryContainsAnyKeyword(name, LEGENDADO_KEYWORDS)) {
                String id = category.getCategoryId();
                // Categories that match by name but have no id are skipped, because lookups go by
                // id.
                if (id != null && id.length() > 0) {
                    ids.add(id);
                }
            }
        }
        return ids.isEmpty() ? Collections.<String>emptySet() : ids;
    }
}
