/*
 * Room table of live categories keyed by categoryId, with a sortOrder that defaults to 0.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_categories")
data class LiveCategoryEntity(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val sortOrder: Int = 0,
)
