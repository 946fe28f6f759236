/*
 * Serializable record of one poster's content type, id, title, image URL and position.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BrowsePoster(
    val contentType: String,
    val contentId: Int,
    val title: String,
    val imageUrl: String,
    val position: Int
)
