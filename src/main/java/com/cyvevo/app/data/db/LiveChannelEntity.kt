/*
 * Room table of live channels keyed by streamId, indexed on categoryId and epgChannelId for
 * lookups by either column; sortOrder defaults to 0.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "live_channels",
    indices = [Index("categoryId"), Index("epgChannelId")],
)
data class LiveChannelEntity(
    @PrimaryKey val streamId: Int,
    val categoryId: String,
    val name: String,
    val streamIcon: String,
    val epgChannelId: String,
    val sortOrder: Int = 0,
)
