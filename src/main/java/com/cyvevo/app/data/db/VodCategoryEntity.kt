/*
 * VOD categories keyed by categoryId plus isSeries, so one id may exist for both kinds.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity

@Entity(tableName = "vod_categories", primaryKeys = ["categoryId", "isSeries"])
data class VodCategoryEntity(
    val categoryId: String,
    val isSeries: Boolean,
    val categoryName: String,
)
