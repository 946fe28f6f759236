/*
 * Holds a content id, an image URL and a title for one slider item.
 */
package com.cyvevo.app.data

data class SliderArtwork(
    val contentId: Int,
    val imageUrl: String,
    val title: String
)
