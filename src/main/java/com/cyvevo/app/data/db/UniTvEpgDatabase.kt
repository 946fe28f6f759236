/*
 * Separate Room database in unitv_epg.db holding only guide programs, cached and reset the same
 * way as the main database, so either file can be closed on its own.
 */
package com.cyvevo.app.data.db

import Y.Logger

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [EpgProgramEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class UniTvEpgDatabase : RoomDatabase() {
    abstract fun epgDao(): EpgDao

    companion object {
        @Volatile
        private var instance: UniTvEpgDatabase? = null

        fun get(context: Context): UniTvEpgDatabase =
            instance ?: synchronized(this) {
                // Uses the application context so the cached instance holds no caller context; a
                // schema version with no migration path drops and recreates the tables.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    UniTvEpgDatabase::class.java,
                    "unitv_epg.db",
                ).fallbackToDestructiveMigration(true)
                    .build()
                    .also { instance = it }
            }

        @Synchronized
        fun closeAndReset() {
            try {
                instance?.close()
            } catch (t: Throwable) {
                Logger.w(t)
            } finally {
                instance = null
            }
        }
    }
}
