/*
 * Room database for the live and VOD tables in unitv.db, reached through one cached instance; get
 * builds it lazily, and closeAndReset closes and clears it so the next get reopens the file.
 */
package com.cyvevo.app.data.db

import Y.Logger

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        LiveCategoryEntity::class,
        LiveChannelEntity::class,
        VodCategoryEntity::class,
        VodCategoryItemEntity::class,
        VodDetailEntity::class,
        VodEpisodeEntity::class,
    ],
    version = 5,
    exportSchema = false,
)
abstract class UniTvDatabase : RoomDatabase() {
    abstract fun liveDao(): LiveDao
    abstract fun vodDao(): VodDao

    companion object {
        @Volatile private var instance: UniTvDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is built, and
         * the recheck inside stops two threads from both building one.
         */
        fun get(context: Context): UniTvDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    UniTvDatabase::class.java,
                    "unitv.db",
                ).fallbackToDestructiveMigration(true)
                    .build()
                    .also { instance = it }
            }

        /**
         * Takes the same companion lock as get, so a reset never interleaves with a build;
         * instance is cleared even when close throws.
         */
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
