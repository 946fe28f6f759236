/*
 * Stores one row per series in the Room table vod_series, keyed by seriesId.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields from sortOrder to year default to empty or zero, so only the listing fields are needed to
 * build a row.
 */
@Entity(tableName = "vod_series")
data class VodSeriesEntity(
    @PrimaryKey val seriesId: Int,
    val categoryId: String,
    val name: String,
    val cover: String,
    val lastModified: String,
    val sortOrder: Int = 0,
    val plot: String = "",
    val castNames: String = "",
    val genre: String = "",
    val rating: Float = 0f,
    val year: String = ""
)
