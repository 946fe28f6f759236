package com.belbenix.unitvpro

/**
 * Classifies catalogue categories by their names (adult, kids, anime), case-insensitively.
 */
object CategoryNameUtils {

    private val ADULT_KEYWORDS = listOf("adulto", "adultos", "xxx", "onlyfans", "erotico", "erótico", "+18", "porno")
    private val KIDS_KEYWORDS = listOf("infantil", "kids", "criança", "desenho")
    private val ANIME_KEYWORDS = listOf("anime", "crunchyroll")

    fun categoryContainsAnyKeyword(name: String?, keywords: List<String>): Boolean {
        if (name.isNullOrEmpty()) return false
        return keywords.any { name.contains(it, ignoreCase = true) }
    }

    fun isAdultCategoryName(name: String?): Boolean = categoryContainsAnyKeyword(name, ADULT_KEYWORDS)

    fun isKidsVodCategoryName(name: String?): Boolean = categoryContainsAnyKeyword(name, KIDS_KEYWORDS)

    /** Ids of the series categories named as anime. */
    fun animeSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories.filter { categoryContainsAnyKeyword(it.categoryName, ANIME_KEYWORDS) }.map { it.categoryId }.toSet()

    /** Movies of the kids categories that are not also adult, and that [accept] keeps. */
    fun selectKidsVodMovies(
        movies: List<VodStream>,
        categories: List<Category>,
        accept: (VodStream) -> Boolean = { true }
    ): List<VodStream> {
        val kidsIds = categories.filter { isKidsVodCategoryName(it.categoryName) && !isAdultCategoryName(it.categoryName) }
            .map { it.categoryId }.toSet()
        return movies.filter { it.categoryId in kidsIds && accept(it) }
    }
}
