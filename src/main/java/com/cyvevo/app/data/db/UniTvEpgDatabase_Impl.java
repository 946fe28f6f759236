/*
 * Defines, creates and checks the single epg_programs table of a second Room database, and
 * supplies its one DAO. createOpenHelper gives RoomOpenHelper a delegate whose version comes from
 * UniTvEpgDatabaseKt.UNITV_EPG_SCHEMA_VERSION, along with this schema's identity hash, then wraps
 * the result in a PlatformOpenHelper. The delegate builds the table on first creation and compares
 * its live layout with the expected one on open. The table name also appears in the invalidation
 * tracker and in clearAllTables, so a schema change must reach each of these places.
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
public final class UniTvEpgDatabase_Impl extends UniTvEpgDatabase {
  // Built once by epgDao and then reused; volatile for the unlocked read there.
  private volatile EpgDao _epgDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Raising UNITV_EPG_SCHEMA_VERSION makes RoomOpenHelper treat an existing file as needing
    // migration from its stored version.
    final RoomOpenHelper.Delegate _openCallback = new RoomOpenHelper.Delegate(UniTvEpgDatabaseKt.UNITV_EPG_SCHEMA_VERSION) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Programs are keyed by (streamId, programId), so the same programId can be stored under
        // different streams. startMs and endMs are plain INTEGER columns, and no index is declared
        // on them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `epg_programs` (`streamId` INTEGER NOT NULL, `programId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`, `programId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay equal to the first string given to RoomOpenHelper below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '11fd7d83af495a8a638cf19e5502c40f')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only epg_programs is dropped; room_master_table stays and is rewritten by
        // createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `epg_programs`");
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
        // Stores the connection and starts the invalidation tracker on every open, before the
        // callback check.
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
        // Runs before RoomOpenHelper applies any migration; nothing runs afterwards, because
        // onPostMigrate is empty.
        MigrationSupport.beforeMigration(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Checks only epg_programs: the expected layout is compared with TableSchema.read using
      // equals, and any difference returns false with the entity name and both layouts in the
      // message.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        final HashMap<String, TableColumn> _columnsEpgPrograms =
            new HashMap<String, TableColumn>(6);
        // Positions 1 and 2 follow PRIMARY KEY(streamId, programId), and the other columns carry
        // 0. Every entry ends in true, matching NOT NULL in createAllTables.
        _columnsEpgPrograms.put("streamId", new TableColumn(1, 1, "streamId", "INTEGER", null, true));
        _columnsEpgPrograms.put("programId", new TableColumn(2, 1, "programId", "TEXT", null, true));
        _columnsEpgPrograms.put("title", new TableColumn(0, 1, "title", "TEXT", null, true));
        _columnsEpgPrograms.put("description", new TableColumn(0, 1, "description", "TEXT", null, true));
        _columnsEpgPrograms.put("startMs", new TableColumn(0, 1, "startMs", "INTEGER", null, true));
        _columnsEpgPrograms.put("endMs", new TableColumn(0, 1, "endMs", "INTEGER", null, true));
        final HashSet _foreignKeysEpgPrograms = new HashSet(0);
        final HashSet _indicesEpgPrograms = new HashSet(0);
        final TableSchema _infoEpgPrograms = new TableSchema("epg_programs", _columnsEpgPrograms, _foreignKeysEpgPrograms, _indicesEpgPrograms);
        final TableSchema _existingEpgPrograms = TableSchema.read(db, "epg_programs");
        if (!_infoEpgPrograms.equals(_existingEpgPrograms)) {
          return new RoomOpenHelper.ValidationResult(false, "epg_programs(com.cyvevo.app.data.db.EpgProgramEntity).\n"
                  + " Expected:\n" + _infoEpgPrograms + "\n"
                  + " Found:\n" + _existingEpgPrograms);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    };
    // The first string is the identity hash that createAllTables stores in room_master_table; the
    // second is the other hash string that RoomOpenHelper takes.
    final RoomOpenHelper _roomOpenHelper = new RoomOpenHelper(config, _openCallback, "11fd7d83af495a8a638cf19e5502c40f", "0ee2b3ddc9d07e5ab6d21428366899ab");
    final Context _context = config.context;
    Intrinsics.checkNotNullParameter(_context, "context");
    // Throws NullPointerException if the factory is null; the helper returned is still built
    // directly as a PlatformOpenHelper.
    config.sqliteOpenHelperFactory.getClass();
    return new PlatformOpenHelper(_context, config.name, _roomOpenHelper);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only epg_programs is watched; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "epg_programs");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction that endTransaction closes in the finally block, and
      // it commits only if setTransactionSuccessful was reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `epg_programs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM reclaim file space; VACUUM is skipped while an enclosing
      // transaction is still open, because SQLite rejects it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO interface to the converters that its implementation lists as required.
    _typeConvertersMap.put(EpgDao.class, EpgDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<Object>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Object> getAutoMigrations(
      final Map<Class<Object>, Object> autoMigrationSpecs) {
    // No auto migrations are defined, matching the empty spec set above.
    final List<Object> _autoMigrations = new ArrayList<Object>();
    return _autoMigrations;
  }

  @Override
  public EpgDao epgDao() {
    // Double-checked locking: the lock is taken only while the DAO is still null, and the inner
    // check stops two racing threads from each building one.
    if (_epgDao != null) {
      return _epgDao;
    } else {
      synchronized(this) {
        if(_epgDao == null) {
          _epgDao = new EpgDao_Impl(this);
        }
        return _epgDao;
      }
    }
  }
}
