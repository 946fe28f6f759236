/*
 * Decides which live categories, live channels and VOD movies count as adult, and either removes
 * them or keeps only them. Adult category ids come from AdultCategoryConfig when it has any;
 * otherwise they are derived from categories whose names CategoryNameUtils or a keyword list
 * flags. Catalog lists are read by reflection from DataHolder.INSTANCE and items through their
 * getCategoryId, getCategoryName and getName methods, and every reflection failure falls back to
 * an empty list or "". An intent's hot-playback flag chooses between the keeping and removing
 * filters for the TV player, and the launch methods load the config, prewarm the movie cache,
 * release the current player and open the hot screen.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Contenido adulto (+18): filtros en TV en vivo y VOD.
 * Si faltan category_id en get_config, se usa category_name.
 */
public final class AdultContentHelper {

    /**
     * cachedAdultMovies holds the last getAdultMovies result; cachedCatalogSize is -1 before the
     * first run, and cachedCatalog and cachedVodIds record the list object and id set that result
     * was built from.
     */
    private static volatile List<?> cachedAdultMovies = Collections.emptyList();
    private static volatile int cachedCatalogSize = -1;
    private static List<?> cachedCatalog;
    private static Set<String> cachedVodIds;

    /**
     * Keywords are lowercase because names are lowercased before matching.
     */
    private static final String[] FALLBACK_KEYWORDS = {
            "adult", "adulto", "+18", "18+", "xxx", "hot", "erotic", "erotico", "porn",
            "onlyfan", "sex", "sensual",
    };

    private AdultContentHelper() {
    }

    /**
     * Calls CategoryNameUtils.INSTANCE.isAdultCategoryName by reflection; a false result or any
     * failure falls through to the keyword check, so a name is adult when either test says so.
     */
    public static boolean isAdultCategory(String categoryName) {
        if (categoryName == null || categoryName.isEmpty()) {
            return false;
        }
        try {
            Class<?> utilsCls = Class.forName("com.belbenix.unitvpro.CategoryNameUtils");
            Object instance = utilsCls.getField("INSTANCE").get(null);
            Object result = utilsCls.getMethod("isAdultCategoryName", String.class).invoke(instance, categoryName);
            if (result instanceof Boolean && (Boolean) result) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return matchesFallbackKeyword(categoryName);
    }

    public static boolean isAdultCategoryId(String categoryId, List<?> categories) {
        if (categoryId == null || categoryId.isEmpty()) {
            return false;
        }
        // When no ids are configured, both id sets are derived by name from the same categories
        // list, so the live and VOD checks can match the same ids.
        return resolveVodAdultIds(categories).contains(normalizeCategoryId(categoryId))
                || resolveLiveAdultIds(categories).contains(normalizeCategoryId(categoryId));
    }

    /** Categorías: con hotPlayback solo adultas; sin flag solo no adultas en TV en vivo. */
    public static List<?> filterCategoriesForTvPlayer(List<?> categories, Intent intent) {
        // Category ids are resolved against the given list itself, not against DataHolder.
        if (HotPlaybackIsolationHelper.isHotPlayback(intent)) {
            return retainAdultCategoriesOnly(categories, true);
        }
        return filterOutAdultCategories(categories);
    }

    /** Canales: con hotPlayback solo adultos; sin flag solo no adultos. */
    public static List<?> filterChannelsForTvPlayer(List<?> channels, Intent intent) {
        if (HotPlaybackIsolationHelper.isHotPlayback(intent)) {
            return retainAdultLiveStreamsOnly(channels);
        }
        return filterOutAdultLiveStreams(channels);
    }

    /** Quita categorías adultas de TV en vivo (category_id del servidor o nombre). */
    public static List<?> filterOutAdultCategories(List<?> categories) {
        if (categories == null || categories.isEmpty()) {
            // An empty list is returned as the same object, and null becomes an empty list;
            // otherwise a new list is built without null entries.
            return categories == null ? Collections.emptyList() : categories;
        }
        Set<String> adultIds = resolveLiveAdultIds(categories);
        List<Object> out = new ArrayList<>();
        for (Object o : categories) {
            if (o == null) {
                continue;
            }
            String cid = normalizeCategoryId(readCategoryId(o));
            // The name test runs even with configured ids, so a category named "XXX" is removed
            // though its id is not in the server list.
            if (!adultIds.contains(cid) && !isAdultCategory(readCategoryName(o))) {
                out.add(o);
            }
        }
        return out;
    }

    /** Quita canales de categorías adultas en TV en vivo. */
    public static List<?> filterOutAdultLiveStreams(List<?> channels) {
        if (channels == null || channels.isEmpty()) {
            return channels == null ? Collections.emptyList() : channels;
        }
        // Ids are resolved from DataHolder's live categories, not from the channels passed in.
        Set<String> adultLiveIds = resolveLiveAdultIds(readLiveCategories());
        List<Object> out = new ArrayList<>();
        for (Object o : channels) {
            if (o == null) {
                continue;
            }
            // With configured ids only the id decides; parsed ids are never empty, so a channel
            // with no category id is kept.
            if (AdultCategoryConfig.hasConfiguredLiveIds()) {
                String sid = normalizeCategoryId(readCategoryId(o));
                if (!adultLiveIds.contains(sid)) {
                    out.add(o);
                }
                continue;
            }
            // Without configured ids a channel is removed by derived id, a keyword in its own
            // name, or its category's name.
            if (!isAdultLiveStream(o, readLiveCategories(), adultLiveIds)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Quita películas VOD adultas. */
    public static List<?> filterOutAdultMovies(List<?> movies) {
        if (movies == null || movies.isEmpty()) {
            return movies == null ? Collections.emptyList() : movies;
        }
        Set<String> adultVodIds = resolveVodAdultIds(readVodCategories());
        List<Object> out = new ArrayList<>();
        for (Object o : movies) {
            if (o == null) {
                continue;
            }
            // Same rule as for live channels: with configured VOD ids only the movie's category id
            // decides.
            if (AdultCategoryConfig.hasConfiguredVodIds()) {
                String cid = normalizeCategoryId(readCategoryId(o));
                if (!adultVodIds.contains(cid)) {
                    out.add(o);
                }
                continue;
            }
            if (!isAdultVodMovie(o, readVodCategories(), adultVodIds)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Canales adultos: por IDs configurados o, sin ellos, por nombre de categoría o canal. */
    public static List<?> getAdultLiveStreams() {
        List<?> live = readLiveStreams();
        if (live.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> adultIds = resolveLiveAdultIds(readLiveCategories());
        List<Object> out = new ArrayList<>();
        // With configured ids only an id match selects a channel, and channel names are not
        // checked.
        if (AdultCategoryConfig.hasConfiguredLiveIds()) {
            for (Object o : live) {
                if (o == null) {
                    continue;
                }
                String sid = normalizeCategoryId(readCategoryId(o));
                if (adultIds.contains(sid)) {
                    out.add(o);
                }
            }
            return out;
        }
        List<?> hotCats = readLiveCategories();
        for (Object o : live) {
            if (o == null) {
                continue;
            }
            if (isAdultLiveStream(o, hotCats, adultIds)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Une los IDs recibidos con los IDs VOD configurados en el servidor. */
    public static List<?> mergeConfiguredVodRestrictedIds(List<?> fromHiddenList) {
        // Without configured VOD ids the argument comes back unchanged, even when it is null.
        if (!AdultCategoryConfig.hasConfiguredVodIds()) {
            return fromHiddenList;
        }
        // Values are turned into strings and deduplicated in order, hidden list first: ["3", 7]
        // with configured {7, 9} gives ["3", "7", "9"].
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (fromHiddenList != null) {
            for (Object o : fromHiddenList) {
                if (o != null) {
                    merged.add(String.valueOf(o));
                }
            }
        }
        merged.addAll(AdultCategoryConfig.getConfiguredVodIds());
        return new ArrayList<>(merged);
    }

    public static void prewarmHotCache() {
        // Results are not kept here; the call to getAdultMovies fills its cache so the hot screen
        // can reuse it.
        new Thread(() -> {
            try {
                getAdultLiveStreams();
                getAdultMovies();
            } catch (Throwable ignored) {
            }
        }, "UniTVHotPrewarm").start();
    }

    /**
     * synchronized, so the prewarm thread and a caller never update the cache fields at the same
     * time.
     */
    public static synchronized List<?> getAdultMovies() {
        List<?> movies = readAllMovies();
        int size = movies.size();
        if (movies.isEmpty()) {
            cachedAdultMovies = Collections.emptyList();
            cachedCatalogSize = 0;
            return cachedAdultMovies;
        }
        Set<String> adultVodIds = resolveVodAdultIds(readVodCategories());
        // Reuse depends on the same catalog, size and adult ids. An empty result is never reused, so a
        // catalog with no adult movies is scanned again on every call.
        if (cachedAdultMovies != null && cachedCatalog == movies && cachedCatalogSize == size
                && adultVodIds.equals(cachedVodIds) && !cachedAdultMovies.isEmpty()) {
            return cachedAdultMovies;
        }
        List<Object> out = new ArrayList<>();
        // Derived ids are also used when they exist: categories named "Adultos" with id 40 select
        // every movie with id 40, and movie names are not checked.
        if (AdultCategoryConfig.hasConfiguredVodIds() || !adultVodIds.isEmpty()) {
            for (Object o : movies) {
                if (o == null) {
                    continue;
                }
                String cid = normalizeCategoryId(readCategoryId(o));
                if (!cid.isEmpty() && adultVodIds.contains(cid)) {
                    out.add(o);
                }
            }
        } else {
            // Used only when no adult id exists at all; each movie is checked by its own name and
            // by its category's name.
            List<?> cats = readVodCategories();
            for (Object o : movies) {
                if (o == null) {
                    continue;
                }
                if (isAdultVodMovie(o, cats, adultVodIds)) {
                    out.add(o);
                }
            }
        }
        // Last resort over the whole catalog: a movie titled "XXX Night" is selected by its name
        // even when id matching found nothing.
        if (out.isEmpty()) {
            for (Object o : movies) {
                if (o == null) {
                    continue;
                }
                String name = readStreamName(o);
                if (matchesFallbackKeyword(name)) {
                    out.add(o);
                }
            }
        }

        // A later call reuses this list only when DataHolder returns the same list object with the
        // same size and the same id set.
        cachedAdultMovies = out;
        cachedCatalogSize = size;
        cachedCatalog = movies;
        cachedVodIds = adultVodIds;
        return out;
    }

    public static void launchHotScreen(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Config ids from prefs are loaded first so that the prewarm thread filters with them.
        AdultCategoryConfig.ensureLoaded(activity);
        prewarmHotCache();
        // Detiene el reproductor principal antes de abrir.
        releaseMainPlayer(activity);
        Intent hot = new Intent(activity, HotContentActivity.class);
        // The extra tells the hot screen that the parental check has already been passed.
        hot.putExtra("unitv_parental_unlocked", true);
        activity.startActivity(hot);
    }

    /**
     * Prewarm starts before the PIN prompt, so the cache can be filled while the user types.
     */
    public static void launchHotScreenWithParentalGate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        prewarmHotCache();
        // If ParentalLockHelper or its methods cannot be reached, the exception is swallowed and
        // no screen opens.
        try {
            Class<?> lockCls = Class.forName("com.belbenix.unitvpro.ParentalLockHelper");
            Object unlocked = lockCls.getMethod("isSessionUnlocked").invoke(null);
            if (Boolean.TRUE.equals(unlocked)) {
                launchHotScreen(activity);
            } else {
                // Both methods are called as static; the first Runnable opens the screen after a
                // correct PIN, and the cancel action is null.
                lockCls.getMethod("showPinDialog", Activity.class, Runnable.class, Runnable.class)
                        .invoke(null, activity, new Runnable() {
                            @Override
                            public void run() {
                                launchHotScreen(activity);
                            }
                        }, (Runnable) null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * getDeclaredField finds a field named "player" only on the activity's own class, not on its
     * superclasses; with no such field nothing happens.
     */
    private static void releaseMainPlayer(Activity activity) {
        try {
            Field playerField = activity.getClass().getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(activity);
            if (player == null) {
                return;
            }
            // Each step has its own try, so a player without setPlayWhenReady or clearVideoSurface
            // is still released.
            try {
                player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, false);
            } catch (Throwable ignored) {
            }
            try {
                player.getClass().getMethod("clearVideoSurface").invoke(player);
            } catch (Throwable ignored) {
            }
            try {
                player.getClass().getMethod("release").invoke(player);
            } catch (Throwable ignored) {
            }
            // The field is cleared so the activity does not hold the released player.
            playerField.set(activity, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks run in this order: id in adultIds, keyword in the stream name, then a scan of
     * liveCats for a category with the same id and an adult name.
     */
    private static boolean isAdultLiveStream(Object stream, List<?> liveCats, Set<String> adultIds) {
        String sid = normalizeCategoryId(readCategoryId(stream));
        if (!sid.isEmpty() && adultIds.contains(sid)) {
            return true;
        }
        if (matchesFallbackKeyword(readStreamName(stream))) {
            return true;
        }
        // An empty id skips the category scan, so such a stream can only match by its name.
        if (!sid.isEmpty() && liveCats != null) {
            for (Object cat : liveCats) {
                if (sid.equals(normalizeCategoryId(readCategoryId(cat)))
                        && isAdultCategory(readCategoryName(cat))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same three checks as isAdultLiveStream, against VOD categories.
     */
    private static boolean isAdultVodMovie(Object movie, List<?> vodCats, Set<String> adultIds) {
        String cid = normalizeCategoryId(readCategoryId(movie));
        if (!cid.isEmpty() && adultIds.contains(cid)) {
            return true;
        }
        if (matchesFallbackKeyword(readStreamName(movie))) {
            return true;
        }
        if (!cid.isEmpty() && vodCats != null) {
            for (Object cat : vodCats) {
                if (cid.equals(normalizeCategoryId(readCategoryId(cat)))
                        && isAdultCategory(readCategoryName(cat))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Configured ids replace name-derived ids instead of joining them: with configured {5}, a
     * category "XXX" with id 9 is not added here.
     */
    private static Set<String> resolveLiveAdultIds(List<?> liveCats) {
        LinkedHashSet<String> ids = new LinkedHashSet<>(AdultCategoryConfig.getConfiguredLiveIds());
        if (ids.isEmpty()) {
            ids.addAll(collectAdultCategoryIdsByName(liveCats));
        }
        return ids;
    }

    private static Set<String> resolveVodAdultIds(List<?> vodCats) {
        LinkedHashSet<String> ids = new LinkedHashSet<>(AdultCategoryConfig.getConfiguredVodIds());
        if (ids.isEmpty()) {
            ids.addAll(collectAdultCategoryIdsByName(vodCats));
        }
        return ids;
    }

    /**
     * live chooses which configured id set is used; when that set is empty, ids are derived by
     * name from categories themselves.
     */
    private static List<?> retainAdultCategoriesOnly(List<?> categories, boolean live) {
        if (categories == null || categories.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> adultIds = live
                ? resolveLiveAdultIds(categories)
                : resolveVodAdultIds(categories);
        List<Object> out = new ArrayList<>();
        for (Object o : categories) {
            if (o == null) {
                continue;
            }
            String cid = normalizeCategoryId(readCategoryId(o));
            if (adultIds.contains(cid) || isAdultCategory(readCategoryName(o))) {
                out.add(o);
            }
        }
        return out;
    }

    private static List<?> retainAdultLiveStreamsOnly(List<?> channels) {
        if (channels == null || channels.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> adultLiveIds = resolveLiveAdultIds(readLiveCategories());
        List<Object> out = new ArrayList<>();
        for (Object o : channels) {
            if (o == null) {
                continue;
            }
            if (AdultCategoryConfig.hasConfiguredLiveIds()) {
                if (adultLiveIds.contains(normalizeCategoryId(readCategoryId(o)))) {
                    out.add(o);
                }
                continue;
            }
            // The category list is read from DataHolder again for each channel.
            if (isAdultLiveStream(o, readLiveCategories(), adultLiveIds)) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Only categories with an adult name and a non-empty id contribute.
     */
    private static Set<String> collectAdultCategoryIdsByName(List<?> categories) {
        Set<String> ids = new HashSet<>();
        if (categories == null) {
            return ids;
        }
        for (Object cat : categories) {
            if (cat == null) {
                continue;
            }
            if (!isAdultCategory(readCategoryName(cat))) {
                continue;
            }
            String cid = normalizeCategoryId(readCategoryId(cat));
            if (!cid.isEmpty()) {
                ids.add(cid);
            }
        }
        return ids;
    }

    /**
     * " 12 " becomes "12"; null, blank text and "NULL" all become "", which never matches a parsed
     * id.
     */
    private static String normalizeCategoryId(String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) {
            return "";
        }
        return t;
    }

    /**
     * "Sexo" does not match "sex", because a letter follows it; "Cine +18" matches "+18".
     */
    private static boolean matchesFallbackKeyword(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Longer keywords match anywhere, as "porn" in "porno"; one of up to three characters only
        // as a whole word, so "Hotel" is not "hot". toLowerCase uses the default locale.
        String lower = name.toLowerCase();
        for (String keyword : FALLBACK_KEYWORDS) {
            if (keyword.length() > 3 ? lower.contains(keyword) : Pattern.compile(
                    "(?<![\\p{L}\\p{N}])" + Pattern.quote(keyword) + "(?![\\p{L}\\p{N}])").matcher(lower).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the live category list from DataHolder.INSTANCE; a non-list value or any failure gives
     * an empty list.
     */
    private static List<?> readLiveCategories() {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object value = holder.getClass().getMethod("getLiveCategories").invoke(holder);
            return value instanceof List ? (List<?>) value : Collections.emptyList();
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    private static List<?> readVodCategories() {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object value = holder.getClass().getMethod("getVodCategories").invoke(holder);
            return value instanceof List ? (List<?>) value : Collections.emptyList();
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    private static List<?> readLiveStreams() {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object value = holder.getClass().getMethod("getLiveStreams").invoke(holder);
            return value instanceof List ? (List<?>) value : Collections.emptyList();
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    private static List<?> readAllMovies() {
        try {
            Class<?> holderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = holderCls.getField("INSTANCE").get(null);
            Object value = holder.getClass().getMethod("getAllMovies").invoke(holder);
            return value instanceof List ? (List<?>) value : Collections.emptyList();
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * A missing getter or a non-String result reads as "", so an item whose id is not a String
     * matches no id set.
     */
    private static String readCategoryName(Object category) {
        try {
            Object name = category.getClass().getMethod("getCategoryName").invoke(category);
            return name instanceof String ? (String) name : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readCategoryId(Object category) {
        try {
            Object id = category.getClass().getMethod("getCategoryId").invoke(category);
            return id instanceof String ? (String) id : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readStreamName(Object item) {
        try {
            Object name = item.getClass().getMethod("getName").invoke(item);
            return name instanceof String ? (String) name : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Abre un canal en vivo en el reproductor de TV en modo hot. */
    static void openLiveChannel(Context context, Object stream) {
        // A null or non-Integer stream id throws on the cast, the exception is swallowed, and
        // nothing opens.
        if (context == null || stream == null) {
            return;
        }
        try {
            int streamId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            String name = readStreamName(stream);
            Intent intent = new Intent(context, Class.forName("com.belbenix.unitvpro.TvPlayerActivity"));
            // SINGLE_TOP with CLEAR_TOP reuses a TvPlayerActivity already in the task and removes
            // the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("STREAM_ID", streamId);
            intent.putExtra("CHANNEL_NAME", name);
            intent.putExtra("PLAYER_HANDOFF", false);
            intent.putExtra("unitv_hot_playback", true);
            try {
                Class<?> gateCls = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
                // Called before the activity starts; a failure here does not stop the launch.
                gateCls.getMethod("markFullscreenTvOpen").invoke(null);
            } catch (Throwable ignored) {
            }
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    /** Abre detalles de película. */
    static void openMovieDetails(Context context, Object movie) {
        if (context == null || movie == null) {
            return;
        }
        try {
            Class<?> gateCls = Class.forName("com.belbenix.unitvpro.IptvStreamGate");
            // Runs even when the details screen later fails to open.
            gateCls.getMethod("beforeExternalPlayback").invoke(null);
        } catch (Throwable ignored) {
        }
        try {
            int streamId = (Integer) movie.getClass().getMethod("getStreamId").invoke(movie);
            String name = readStreamName(movie);
            // Stays "" when the movie has no getStreamIcon or it returns no String.
            String icon = "";
            try {
                Object iconObj = movie.getClass().getMethod("getStreamIcon").invoke(movie);
                if (iconObj instanceof String) {
                    icon = (String) iconObj;
                }
            } catch (Throwable ignored) {
            }
            Intent detail = new Intent(context, Class.forName("com.belbenix.unitvpro.MovieDetailsActivity"));
            detail.putExtra("STREAM_ID", streamId);
            detail.putExtra("MOVIE_NAME", name);
            detail.putExtra("STREAM_ICON", icon);
            detail.putExtra("unitv_parental_unlocked", true);
            context.startActivity(detail);
        } catch (Throwable ignored) {
        }
    }
}
