/*
 * Room table of program-guide entries, one row per streamId and programId pair, indexed for
 * lookups by time range overall or per stream.
 */
package com.cyvevo.app.data.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "epg_programs",
    primaryKeys = ["streamId", "programId"],
    indices = [Index(value = ["startMs", "endMs"]), Index(value = ["streamId", "startMs", "endMs"])],
)
data class EpgProgramEntity(
    val streamId: Int,
    val programId: String,
    val title: String,
    val description: String,
    val startMs: Long,
    val endMs: Long,
)
