/*
 * Builds, checks and opens the SQLite schema for six catalogue tables through Room, and hands out
 * the two DAOs that work on them. createOpenHelper puts a RoomOpenHelper.Delegate into a
 * RoomOpenHelper along with the schema's identity hash, then wraps that in a PlatformOpenHelper.
 * The delegate creates the tables on a new file, drops them when Room falls back to a destructive
 * rebuild, and compares the live layout with the expected one on open. The same six table names
 * appear in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so a table that is added or renamed must be changed in all of them. Each DAO is
 * created lazily, once, and shares this database instance.
 */
package com.cyvevo.app.data.db;

import kotlin.jvm.internal.Intrinsics;

import dbutil.MigrationSupport;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import callbacks.CallbackCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tableschema.TableColumn;
import tableschema.TableSchema;

import platformdb.PlatformOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UniTvDatabase_Impl extends UniTvDatabase {
  // Created lazily by vodDao and then reused; volatile so that a thread reading it outside the
  // lock sees a fully built object.
  private volatile VodDao _vodDao;

  // Same lazy, volatile pattern as _vodDao, filled by liveDao.
  private volatile LiveDao _liveDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate carries schema version 4, which RoomOpenHelper compares with the version stored
    // in the file to choose between creating, migrating or just opening.
    final RoomOpenHelper.Delegate _openCallback = new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // vod_categories is keyed by the pair (categoryId, isSeries), so one categoryId string can
        // be stored twice without conflict, e.g. once with isSeries 0 and once with 1. Every
        // column here and below is NOT NULL, and IF NOT EXISTS leaves existing tables untouched
        // when this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_categories` (`categoryId` TEXT NOT NULL, `isSeries` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, PRIMARY KEY(`categoryId`, `isSeries`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_movies` (`streamId` INTEGER NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `streamIcon` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `added` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `plot` TEXT NOT NULL, `castNames` TEXT NOT NULL, `genre` TEXT NOT NULL, `rating` REAL NOT NULL, `year` TEXT NOT NULL, PRIMARY KEY(`streamId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_series` (`seriesId` INTEGER NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `cover` TEXT NOT NULL, `lastModified` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `plot` TEXT NOT NULL, `castNames` TEXT NOT NULL, `genre` TEXT NOT NULL, `rating` REAL NOT NULL, `year` TEXT NOT NULL, PRIMARY KEY(`seriesId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `live_categories` (`categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `live_channels` (`streamId` INTEGER NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `streamIcon` TEXT NOT NULL, `epgChannelId` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`streamId`))");
        // Episodes are keyed by seriesId plus a TEXT episodeId, and rating is TEXT here while
        // vod_movies and vod_series store it as REAL; onValidateSchema expects exactly these
        // types.
        db.execSQL("CREATE TABLE IF NOT EXISTS `series_episodes` (`seriesId` INTEGER NOT NULL, `episodeId` TEXT NOT NULL, `seasonNum` INTEGER NOT NULL, `episodeNum` INTEGER NOT NULL, `title` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `duration` TEXT NOT NULL, `plot` TEXT NOT NULL, `movieImage` TEXT NOT NULL, `rating` TEXT NOT NULL, PRIMARY KEY(`seriesId`, `episodeId`))");
        // The id is fixed at 42 and INSERT OR REPLACE keeps a single row. The hash written below
        // is the same string passed first to RoomOpenHelper, so change both together.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a936d0c9b672f9bcba1d660c4aa1cefe')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the six data tables are dropped; room_master_table is kept, and createAllTables
        // overwrites its single row with INSERT OR REPLACE.
        db.execSQL("DROP TABLE IF EXISTS `vod_categories`");
        db.execSQL("DROP TABLE IF EXISTS `vod_movies`");
        db.execSQL("DROP TABLE IF EXISTS `vod_series`");
        db.execSQL("DROP TABLE IF EXISTS `live_categories`");
        db.execSQL("DROP TABLE IF EXISTS `live_channels`");
        db.execSQL("DROP TABLE IF EXISTS `series_episodes`");
        final List _callbacks = mCallbacks;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            CallbackCheck.check(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List _callbacks = mCallbacks;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            CallbackCheck.check(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The connection is stored and the invalidation tracker is set up on every open, before
        // the callback list is checked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List _callbacks = mCallbacks;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            CallbackCheck.check(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Runs before RoomOpenHelper applies any migration; onPostMigrate below does nothing once
        // migration is done.
        MigrationSupport.beforeMigration(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Builds the expected layout of each table, reads the actual layout with TableSchema.read
      // and compares the two with equals, one table at a time in creation order. The first
      // mismatch ends the check with a false result whose message names the table, its entity
      // class and both layouts. The result is true only when all six tables match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        final HashMap<String, TableColumn> _columnsVodCategories =
            new HashMap<String, TableColumn>(3);
        // The first argument equals the column's place in the PRIMARY KEY clause of the CREATE
        // statement (categoryId 1, isSeries 2) and is 0 for the other columns. The type string and
        // the final true match the declared type and NOT NULL, so these entries must be kept in
        // step with createAllTables.
        _columnsVodCategories.put("categoryId", new TableColumn(1, 1, "categoryId", "TEXT", null, true));
        _columnsVodCategories.put("isSeries", new TableColumn(2, 1, "isSeries", "INTEGER", null, true));
        _columnsVodCategories.put("categoryName", new TableColumn(0, 1, "categoryName", "TEXT", null, true));
        final HashSet _foreignKeysVodCategories = new HashSet(0);
        final HashSet _indicesVodCategories = new HashSet(0);
        final TableSchema _infoVodCategories = new TableSchema("vod_categories", _columnsVodCategories, _foreignKeysVodCategories, _indicesVodCategories);
        final TableSchema _existingVodCategories = TableSchema.read(db, "vod_categories");
        // Any difference reported by equals returns here, and the tables after this one are not
        // read.
        if (!_infoVodCategories.equals(_existingVodCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "vod_categories(com.cyvevo.app.data.db.VodCategoryEntity).\n"
                  + " Expected:\n" + _infoVodCategories + "\n"
                  + " Found:\n" + _existingVodCategories);
        }
        final HashMap<String, TableColumn> _columnsVodMovies =
            new HashMap<String, TableColumn>(12);
        _columnsVodMovies.put("streamId", new TableColumn(1, 1, "streamId", "INTEGER", null, true));
        _columnsVodMovies.put("categoryId", new TableColumn(0, 1, "categoryId", "TEXT", null, true));
        _columnsVodMovies.put("name", new TableColumn(0, 1, "name", "TEXT", null, true));
        _columnsVodMovies.put("streamIcon", new TableColumn(0, 1, "streamIcon", "TEXT", null, true));
        _columnsVodMovies.put("containerExtension", new TableColumn(0, 1, "containerExtension", "TEXT", null, true));
        _columnsVodMovies.put("added", new TableColumn(0, 1, "added", "TEXT", null, true));
        _columnsVodMovies.put("sortOrder", new TableColumn(0, 1, "sortOrder", "INTEGER", null, true));
        _columnsVodMovies.put("plot", new TableColumn(0, 1, "plot", "TEXT", null, true));
        _columnsVodMovies.put("castNames", new TableColumn(0, 1, "castNames", "TEXT", null, true));
        _columnsVodMovies.put("genre", new TableColumn(0, 1, "genre", "TEXT", null, true));
        _columnsVodMovies.put("rating", new TableColumn(0, 1, "rating", "REAL", null, true));
        _columnsVodMovies.put("year", new TableColumn(0, 1, "year", "TEXT", null, true));
        final HashSet _foreignKeysVodMovies = new HashSet(0);
        final HashSet _indicesVodMovies = new HashSet(0);
        final TableSchema _infoVodMovies = new TableSchema("vod_movies", _columnsVodMovies, _foreignKeysVodMovies, _indicesVodMovies);
        final TableSchema _existingVodMovies = TableSchema.read(db, "vod_movies");
        if (!_infoVodMovies.equals(_existingVodMovies)) {
          return new RoomOpenHelper.ValidationResult(false, "vod_movies(com.cyvevo.app.data.db.VodMovieEntity).\n"
                  + " Expected:\n" + _infoVodMovies + "\n"
                  + " Found:\n" + _existingVodMovies);
        }
        final HashMap<String, TableColumn> _columnsVodSeries =
            new HashMap<String, TableColumn>(11);
        _columnsVodSeries.put("seriesId", new TableColumn(1, 1, "seriesId", "INTEGER", null, true));
        _columnsVodSeries.put("categoryId", new TableColumn(0, 1, "categoryId", "TEXT", null, true));
        _columnsVodSeries.put("name", new TableColumn(0, 1, "name", "TEXT", null, true));
        _columnsVodSeries.put("cover", new TableColumn(0, 1, "cover", "TEXT", null, true));
        _columnsVodSeries.put("lastModified", new TableColumn(0, 1, "lastModified", "TEXT", null, true));
        _columnsVodSeries.put("sortOrder", new TableColumn(0, 1, "sortOrder", "INTEGER", null, true));
        _columnsVodSeries.put("plot", new TableColumn(0, 1, "plot", "TEXT", null, true));
        _columnsVodSeries.put("castNames", new TableColumn(0, 1, "castNames", "TEXT", null, true));
        _columnsVodSeries.put("genre", new TableColumn(0, 1, "genre", "TEXT", null, true));
        _columnsVodSeries.put("rating", new TableColumn(0, 1, "rating", "REAL", null, true));
        _columnsVodSeries.put("year", new TableColumn(0, 1, "year", "TEXT", null, true));
        final HashSet _foreignKeysVodSeries = new HashSet(0);
        final HashSet _indicesVodSeries = new HashSet(0);
        final TableSchema _infoVodSeries = new TableSchema("vod_series", _columnsVodSeries, _foreignKeysVodSeries, _indicesVodSeries);
        final TableSchema _existingVodSeries = TableSchema.read(db, "vod_series");
        if (!_infoVodSeries.equals(_existingVodSeries)) {
          return new RoomOpenHelper.ValidationResult(false, "vod_series(com.cyvevo.app.data.db.VodSeriesEntity).\n"
                  + " Expected:\n" + _infoVodSeries + "\n"
                  + " Found:\n" + _existingVodSeries);
        }
        final HashMap<String, TableColumn> _columnsLiveCategories =
            new HashMap<String, TableColumn>(3);
        _columnsLiveCategories.put("categoryId", new TableColumn(1, 1, "categoryId", "TEXT", null, true));
        _columnsLiveCategories.put("categoryName", new TableColumn(0, 1, "categoryName", "TEXT", null, true));
        _columnsLiveCategories.put("sortOrder", new TableColumn(0, 1, "sortOrder", "INTEGER", null, true));
        final HashSet _foreignKeysLiveCategories = new HashSet(0);
        final HashSet _indicesLiveCategories = new HashSet(0);
        final TableSchema _infoLiveCategories = new TableSchema("live_categories", _columnsLiveCategories, _foreignKeysLiveCategories, _indicesLiveCategories);
        final TableSchema _existingLiveCategories = TableSchema.read(db, "live_categories");
        if (!_infoLiveCategories.equals(_existingLiveCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "live_categories(com.cyvevo.app.data.db.LiveCategoryEntity).\n"
                  + " Expected:\n" + _infoLiveCategories + "\n"
                  + " Found:\n" + _existingLiveCategories);
        }
        final HashMap<String, TableColumn> _columnsLiveChannels =
            new HashMap<String, TableColumn>(6);
        _columnsLiveChannels.put("streamId", new TableColumn(1, 1, "streamId", "INTEGER", null, true));
        _columnsLiveChannels.put("categoryId", new TableColumn(0, 1, "categoryId", "TEXT", null, true));
        _columnsLiveChannels.put("name", new TableColumn(0, 1, "name", "TEXT", null, true));
        _columnsLiveChannels.put("streamIcon", new TableColumn(0, 1, "streamIcon", "TEXT", null, true));
        _columnsLiveChannels.put("epgChannelId", new TableColumn(0, 1, "epgChannelId", "TEXT", null, true));
        _columnsLiveChannels.put("sortOrder", new TableColumn(0, 1, "sortOrder", "INTEGER", null, true));
        final HashSet _foreignKeysLiveChannels = new HashSet(0);
        final HashSet _indicesLiveChannels = new HashSet(0);
        final TableSchema _infoLiveChannels = new TableSchema("live_channels", _columnsLiveChannels, _foreignKeysLiveChannels, _indicesLiveChannels);
        final TableSchema _existingLiveChannels = TableSchema.read(db, "live_channels");
        if (!_infoLiveChannels.equals(_existingLiveChannels)) {
          return new RoomOpenHelper.ValidationResult(false, "live_channels(com.cyvevo.app.data.db.LiveChannelEntity).\n"
                  + " Expected:\n" + _infoLiveChannels + "\n"
                  + " Found:\n" + _existingLiveChannels);
        }
        final HashMap<String, TableColumn> _columnsSeriesEpisodes =
            new HashMap<String, TableColumn>(10);
        // seriesId and episodeId take positions 1 and 2, matching PRIMARY KEY(seriesId,
        // episodeId).
        _columnsSeriesEpisodes.put("seriesId", new TableColumn(1, 1, "seriesId", "INTEGER", null, true));
        _columnsSeriesEpisodes.put("episodeId", new TableColumn(2, 1, "episodeId", "TEXT", null, true));
        _columnsSeriesEpisodes.put("seasonNum", new TableColumn(0, 1, "seasonNum", "INTEGER", null, true));
        _columnsSeriesEpisodes.put("episodeNum", new TableColumn(0, 1, "episodeNum", "INTEGER", null, true));
        _columnsSeriesEpisodes.put("title", new TableColumn(0, 1, "title", "TEXT", null, true));
        _columnsSeriesEpisodes.put("containerExtension", new TableColumn(0, 1, "containerExtension", "TEXT", null, true));
        _columnsSeriesEpisodes.put("duration", new TableColumn(0, 1, "duration", "TEXT", null, true));
        _columnsSeriesEpisodes.put("plot", new TableColumn(0, 1, "plot", "TEXT", null, true));
        _columnsSeriesEpisodes.put("movieImage", new TableColumn(0, 1, "movieImage", "TEXT", null, true));
        _columnsSeriesEpisodes.put("rating", new TableColumn(0, 1, "rating", "TEXT", null, true));
        final HashSet _foreignKeysSeriesEpisodes = new HashSet(0);
        final HashSet _indicesSeriesEpisodes = new HashSet(0);
        final TableSchema _infoSeriesEpisodes = new TableSchema("series_episodes", _columnsSeriesEpisodes, _foreignKeysSeriesEpisodes, _indicesSeriesEpisodes);
        final TableSchema _existingSeriesEpisodes = TableSchema.read(db, "series_episodes");
        if (!_infoSeriesEpisodes.equals(_existingSeriesEpisodes)) {
          return new RoomOpenHelper.ValidationResult(false, "series_episodes(com.cyvevo.app.data.db.VodEpisodeEntity).\n"
                  + " Expected:\n" + _infoSeriesEpisodes + "\n"
                  + " Found:\n" + _existingSeriesEpisodes);
        }
        // Reached only when all six tables matched their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    };
    // The first string is the identity hash that createAllTables also writes into
    // room_master_table; the second is the other hash string that RoomOpenHelper takes with it.
    final RoomOpenHelper _roomOpenHelper = new RoomOpenHelper(config, _openCallback, "a936d0c9b672f9bcba1d660c4aa1cefe", "7e2dac2467e3c23f0759b8a49d839569");
    final Context _context = config.context;
    // Throws NullPointerException through the Kotlin runtime if the configuration has no context,
    // before any helper is built.
    Intrinsics.checkNotNullParameter(_context, "context");
    // getClass() is called only for its null check: a null sqliteOpenHelperFactory throws
    // NullPointerException here.
    config.sqliteOpenHelperFactory.getClass();
    // The Room helper is wrapped in a PlatformOpenHelper, together with the context and the
    // database name from the configuration.
    return new PlatformOpenHelper(_context, config.name, _roomOpenHelper);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps stay empty. The tracker watches only the
    // six tables named, so a table left off this list would not notify observers when its rows
    // change.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "vod_categories","vod_movies","vod_series","live_categories","live_channels","series_episodes");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM below
    // block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes run in one transaction; if one throws, setTransactionSuccessful is skipped
      // and endTransaction rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `vod_categories`");
      _db.execSQL("DELETE FROM `vod_movies`");
      _db.execSQL("DELETE FROM `vod_series`");
      _db.execSQL("DELETE FROM `live_categories`");
      _db.execSQL("DELETE FROM `live_channels`");
      _db.execSQL("DELETE FROM `series_episodes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes the log back into the main file; the returned cursor is
      // closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only when no enclosing transaction
      // is still open on this connection, e.g. it is skipped if clearAllTables was itself called
      // inside another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes that its implementation reports as
    // required.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(VodDao.class, VodDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LiveDao.class, LiveDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<Object>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the set stays empty.
    final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Object> getAutoMigrations(
      final Map<Class<Object>, Object> autoMigrationSpecs) {
    // Returns an empty list because this database defines no auto migrations.
    final List<Object> _autoMigrations = new ArrayList<Object>();
    return _autoMigrations;
  }

  @Override
  public VodDao vodDao() {
    // Double-checked locking: the volatile read skips the lock once the DAO exists, and the second
    // null check inside the lock stops two threads that both saw null from creating two instances.
    if (_vodDao != null) {
      return _vodDao;
    } else {
      synchronized(this) {
        if(_vodDao == null) {
          _vodDao = new VodDao_Impl(this);
        }
        return _vodDao;
      }
    }
  }

  @Override
  public LiveDao liveDao() {
    // Same double-checked pattern as vodDao, locking on this database object.
    if (_liveDao != null) {
      return _liveDao;
    } else {
      synchronized(this) {
        if(_liveDao == null) {
          _liveDao = new LiveDao_Impl(this);
        }
        return _liveDao;
      }
    }
  }
}
