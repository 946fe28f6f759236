/*
 * Stores one row per movie in the Room table vod_movies, keyed by streamId.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields from sortOrder to year have defaults of empty or zero, so a row can be built from listing
 * fields alone.
 */
@Entity(tableName = "vod_movies")
data class VodMovieEntity(
    @PrimaryKey val streamId: Int,
    val categoryId: String,
    val name: String,
    val streamIcon: String,
    val containerExtension: String,
    val added: String,
    val sortOrder: Int = 0,
    val plot: String = "",
    val castNames: String = "",
    val genre: String = "",
    val rating: Float = 0f,
    val year: String = ""
)
