package com.belbenix.unitvpro

import com.cyvevo.app.data.CategoryKeywords

/**
 * Classifies categories by name (kids, anime, adult), ignoring case and accents.
 */
object CategoryNameUtils {

    private val keywords = CategoryKeywords.INSTANCE

    fun categoryContainsAnyKeyword(name: String?, words: List<String>): Boolean =
        !name.isNullOrEmpty() && keywords.matches(name, words)

    fun isAdultCategoryName(name: String?): Boolean =
        categoryContainsAnyKeyword(name, keywords.getADULT_CATEGORY())

    fun isKidsVodCategoryName(name: String?): Boolean =
        categoryContainsAnyKeyword(name, keywords.getKIDS_VOD_CATEGORY())

    fun animeSeriesCategoryIds(categories: List<Category>?): Set<String> =
        categories.orEmpty()
            .filter { categoryContainsAnyKeyword(it.categoryName, keywords.getANIME_SERIES_CATEGORY()) }
            .mapNotNull { it.categoryId?.takeIf(String::isNotEmpty) }
            .toSet()

    /** Movies of the kids categories that are not also adult, in catalogue order. */
    fun selectKidsVodMovies(
        movies: List<VodStream>?,
        categories: List<Category>?,
        accept: (VodStream) -> Boolean = { true }
    ): List<VodStream> {
        val kidsIds = categories.orEmpty()
            .filter { isKidsVodCategoryName(it.categoryName) && !isAdultCategoryName(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        if (kidsIds.isEmpty()) return emptyList()
        return movies.orEmpty().filter { it.categoryId in kidsIds && accept(it) }
    }
}
