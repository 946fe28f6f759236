/*
 * Holds one featured content item, with its images, labels and display text.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Only logoUrl is optional when decoding, and it defaults to an empty string.
 */
@Serializable
data class Highlight(
    val contentId: Int,
    val contentType: String,
    val title: String,
    val imageUrl: String,
    val backdropUrl: String,
    val logoUrl: String = "",
    val badgeLabel: String,
    val ageRating: String,
    val synopsis: String,
    val metaLine: String,
)
