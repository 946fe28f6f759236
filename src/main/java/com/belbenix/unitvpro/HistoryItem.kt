package com.belbenix.unitvpro

/** An entry of the watch history or the favourites, stored by HistoryManager as JSON. */
data class HistoryItem(
    val id: Int,
    val name: String?,
    val icon: String?,
    val type: ContentType,
    val container: String? = null,
    val categoryId: String? = null
)
