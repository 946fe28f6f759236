/*
 * Keyword lists for sorting category names into kids VOD, anime series, adult, and a wider adult
 * fallback, plus a matcher. The matcher tests whether a name contains any keyword after both are
 * stripped of accents and upper-cased. Normalized forms of short strings are memoized in a shared
 * concurrent map.
 */
package com.cyvevo.app.data;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CategoryKeywords {
    public static final CategoryKeywords INSTANCE = new CategoryKeywords();

    private static final List<String> KIDS_VOD_CATEGORY = CollectionsKt.listOf(new String[]{"INFANTIL", "INFANTIS", "KIDS", "KIDZ", "CHILDREN", "CHILD", "ANIMAÇÃO", "ANIMACAO", "ANIMATION", "DESENHO", "CARTOON", "CRIANÇA", "CRIANCA", "FAMILIA", "FAMÍLIA", "FAMILY", "PEQUENOS", "BABY", "BEBÊ", "BEBE"});
    public final List<String> getKIDS_VOD_CATEGORY() {
        return KIDS_VOD_CATEGORY;
    }

    private static final List<String> ANIME_SERIES_CATEGORY = CollectionsKt.listOf(new String[]{"ANIMES", "ANIME", "CRUNCHYROLL"});
    public final List<String> getANIME_SERIES_CATEGORY() {
        return ANIME_SERIES_CATEGORY;
    }

    private static final List<String> ADULT_CATEGORY = CollectionsKt.listOf(new String[]{"ADULTO", "ADULTOS", "XXX", "ONLYFANS", "EROTICO", "ERÓTICO"});
    public final List<String> getADULT_CATEGORY() {
        return ADULT_CATEGORY;
    }

    /**
     * ADULT_CATEGORY followed by extra terms. "+18" and "18+" pass through normalization
     * unchanged.
     */
    private static final List<String> ADULT_FALLBACK = CollectionsKt.plus(ADULT_CATEGORY, CollectionsKt.listOf(new String[]{"+18", "18+", "HOT", "EROTIC", "PORN", "ONLYFAN", "SEX", "SENSUAL"}));
    public final List<String> getADULT_FALLBACK() {
        return ADULT_FALLBACK;
    }

    private static final Regex MARCAS = new Regex("\\p{M}");

    private static final ConcurrentHashMap<String, String> cacheNorm = new ConcurrentHashMap<>();

    private CategoryKeywords() {}

    /**
     * The test is a substring test, not a word test. With ADULT_FALLBACK, "Photography" becomes
     * "PHOTOGRAPHY" and matches "HOT".
     */
    public final boolean matches(String text, List<String> keywords) {
        String upper;
        String normalized = normalize(text);
        // An empty keyword list always gives false, although the text has already been normalized
        // and possibly cached.
        if (keywords.isEmpty()) {
            return false;
        }
        for (String it : keywords) {
            upper = INSTANCE.normalize(it);
            // Case-sensitive compare is enough because both sides are already upper-cased.
            if (StringsKt.contains(normalized, upper, false)) {
                return true;
            }
        }
        return false;
    }

    private final String calcular(String texto) {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}
        // removes, so "Família" becomes "FAMILIA". Locale.ROOT keeps upper-casing independent of
        // the device locale.
        String normalize = Normalizer.normalize(texto, Normalizer.Form.NFD);
        return MARCAS.replace(normalize, "").toUpperCase(Locale.ROOT);
    }

    private final String normalize(String texto) {
        // Texts over 80 characters are never cached. The cache stops growing at 4000 entries and
        // has no eviction, so later new texts are recomputed on every call.
        if (texto.length() > 80) {
            return calcular(texto);
        }
        String normalized = cacheNorm.get(texto);
        if (normalized == null) {
            normalized = calcular(texto);
            if (cacheNorm.size() < 4000) {
                cacheNorm.put(texto, normalized);
            }
        }
        return normalized;
    }
}
