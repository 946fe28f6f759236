/*
 * Holds one movie or series card for a hub row.
 */
package com.cyvevo.app.data

data class HubCard(
    val isSeries: Boolean,
    val id: Int,
    val title: String,
    val imageUrl: String,
    val progress: Float = -1f,
    val tag: String = "",
    val rating: Float = 0f,
    val year: String = "",
    val seasons: Int = 0,
)
