/*
 * Builds a short, randomized list of suggested movies for the details screen. It samples up to 300
 * random movies from the loaded catalogue. It keeps only non-adult titles, or for the kids tab
 * only titles in kids categories, then takes a random 15 and asks DetailsSuggestionsHelper to rank
 * them with a limit of 24. The ranked result is filtered again with the same rules, and an empty
 * list is returned wherever data is missing.
 */
package com.belbenix.unitvpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Monta a lista curta de sugeridos do detalhe de filme, filtrando conteúdo adulto
 * ou restringindo às categorias kids.
 */
public final class MovieDetailsSuggestionsPickHelper {

    /**
     * Pool sizes: 300 movies sampled, 15 kept after filtering, and 24 passed as the ranking limit.
     */
    private static final int SAMPLE_POOL = 300;
    private static final int PRE_FILTER_LIMIT = 15;
    private static final int PICK_LIMIT = 24;

    /**
     * Matched as lower-case substrings of the title, not as whole words.
     */
    private static final String[] ADULT_NAME_KEYWORDS = {
            "adulto", "adultos", "xxx", "onlyfans", "only fans", "erotico", "erótico",
            "porn", "porno", "sexo", "sexy", "18+", "+18", "hot", "playboy", "brasileirinhas"
    };

    private MovieDetailsSuggestionsPickHelper() {}

    /**
     * @param categoryId usado no ranking de {@link DetailsSuggestionsHelper}
     * @param streamId   stream do filme aberto
     * @param kids       aba kids
     */
    public static List<VodStream> buildSuggestedList(String categoryId, int streamId, boolean kids) {
        // Nothing can be built before the catalogue is loaded or without a valid stream id.
        if (!DataHolder.INSTANCE.isDataLoaded() || streamId < 0) {
            return Collections.emptyList();
        }
        List<VodStream> allMovies = DataHolder.INSTANCE.getAllMovies();
        if (allMovies == null || allMovies.isEmpty()) {
            return Collections.emptyList();
        }

        List<VodStream> pool = shuffledHead(allMovies, SAMPLE_POOL);
        List<VodStream> pool15 = kids ? filterKidsSample(pool) : filterNonAdultSample(pool);
        if (pool15.isEmpty()) {
            return Collections.emptyList();
        }

        // A null category becomes an empty string, and the same value is passed in two argument
        // positions.
        String cat = categoryId != null ? categoryId : "";
        List<VodStream> picked = DetailsSuggestionsHelper.pickSimilarMovies(
                pool15, cat, streamId, cat, PICK_LIMIT);
        // Repeats the adult and kids checks on the ranked list and drops nulls.
        return sanitizePicked(picked, kids);
    }

    private static List<VodStream> sanitizePicked(List<VodStream> picked, boolean kids) {
        if (picked == null || picked.isEmpty()) {
            return Collections.emptyList();
        }
        // Computed once per call, and only in kids mode.
        List<String> kidsIds = kids ? kidsCategoryIds() : null;
        List<VodStream> out = new ArrayList<>();
        for (VodStream s : picked) {
            if (s == null) {
                continue;
            }
            if (kids) {
                String cid = s.getCategoryId();
                // In kids mode, a movie without a category id or with one outside the kids list is
                // dropped before the adult check.
                if (cid == null || kidsIds == null || !kidsIds.contains(cid)) {
                    continue;
                }
                if (!isAdultMovie(s)) {
                    out.add(s);
                }
            } else if (!isAdultMovie(s)) {
                out.add(s);
            }
        }
        return out;
    }

    private static List<VodStream> filterNonAdultSample(List<VodStream> pool) {
        List<VodStream> filtered = new ArrayList<>();
        for (VodStream s : pool) {
            if (s != null && !isAdultMovie(s)) {
                filtered.add(s);
            }
        }
        return shuffledHead(filtered, PRE_FILTER_LIMIT);
    }

    private static List<VodStream> filterKidsSample(List<VodStream> pool) {
        List<String> kidsIds = kidsCategoryIds();
        // With no kids categories defined, the kids tab gets no suggestions at all.
        if (kidsIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<VodStream> onlyKids = new ArrayList<>();
        for (VodStream s : pool) {
            if (s == null) {
                continue;
            }
            String cid = s.getCategoryId();
            if (cid != null && kidsIds.contains(cid)) {
                onlyKids.add(s);
            }
        }
        return shuffledHead(onlyKids, PRE_FILTER_LIMIT);
    }

    /**
     * Ids of VOD categories whose name counts as kids and not adult; null categories and empty ids
     * are skipped.
     */
    private static List<String> kidsCategoryIds() {
        List<Category> cats = DataHolder.INSTANCE.getVodCategories();
        if (cats == null || cats.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        CategoryNameUtils u = CategoryNameUtils.INSTANCE;
        for (Category c : cats) {
            if (c == null) {
                continue;
            }
            String name = c.getCategoryName();
            if (!u.isKidsVodCategoryName(name) || u.isAdultCategoryName(name)) {
                continue;
            }
            String id = c.getCategoryId();
            if (id != null && !id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Title keywords are checked first. Otherwise the first category with the same id decides
     * through its name. A movie with no category id, or whose category is not in the list, counts
     * as not adult.
     */
    static boolean isAdultMovie(VodStream stream) {
        String title = stream.getName() != null ? stream.getName() : "";
        String lower = title.toLowerCase(Locale.ROOT);
        for (String keyword : ADULT_NAME_KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        String catId = stream.getCategoryId();
        if (catId != null && !catId.isEmpty()) {
            List<Category> categories = DataHolder.INSTANCE.getVodCategories();
            if (categories == null) {
                return false;
            }
            for (Category c : categories) {
                if (c != null && catId.equals(c.getCategoryId())) {
                    return CategoryNameUtils.INSTANCE.isAdultCategoryName(c.getCategoryName());
                }
            }
        }
        return false;
    }

    /**
     * Shuffles a copy so the source keeps its order, and returns an independent list of at most
     * max items. For example, 40 items with max 15 give 15 random ones, and 8 items give all 8.
     */
    private static <T> List<T> shuffledHead(List<T> src, int max) {
        List<T> copy = new ArrayList<>(src);
        Collections.shuffle(copy);
        int n = Math.min(copy.size(), max);
        return new ArrayList<>(copy.subList(0, n));
    }
}
