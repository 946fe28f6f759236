/*
 * Implements the live-channel store over the live_categories and live_channels tables, using the
 * RoomDatabase given to the constructor. Writes use objects built once in the constructor and
 * reused on every call: two insertion adapters for bulk upserts and two shared DELETE statements.
 * Each write is handed to h_2.d and runs in its own transaction. Reads build a new RoomSQLiteQuery
 * per call, bind any argument, and pass it with a new CancellationSignal to h_2.c. Categories and
 * channels are written in separate calls, so no single call updates both tables atomically.
 */
package com.cyvevo.app.data.db;

import Y3.j_2;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.h_2;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import p3.y_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LiveDao_Impl implements LiveDao {
  private final RoomDatabase __db;

  // Holds the insert SQL and per-row binding for categories, created once and used by every
  // upsertCategories call.
  private final EntityInsertionAdapter<LiveCategoryEntity> __insertionAdapterOfLiveCategoryEntity;

  private final EntityInsertionAdapter<LiveChannelEntity> __insertionAdapterOfLiveChannelEntity;

  // Room's SharedSQLiteStatement compiles its DELETE once and lends it out through acquire and
  // release, so repeated clears reuse one statement.
  private final SharedSQLiteStatement __preparedStmtOfClearChannels;

  private final SharedSQLiteStatement __preparedStmtOfClearCategories;

  public LiveDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLiveCategoryEntity = new EntityInsertionAdapter<LiveCategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row that breaks a uniqueness constraint replaces the existing
        // row instead of failing. That is why these methods work as upserts.
        return "INSERT OR REPLACE INTO `live_categories` (`categoryId`,`categoryName`,`sortOrder`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final LiveCategoryEntity value) {
        // Positions 1 to 3 follow the column list in createQuery, so reordering columns means
        // renumbering here. The two calls take their arguments in different orders: u takes the
        // position first, and e0 takes it last.
        stmt.u(1, value.getCategoryId());
        stmt.u(2, value.getCategoryName());
        stmt.e0(value.getSortOrder(), 3);
      }
    };
    this.__insertionAdapterOfLiveChannelEntity = new EntityInsertionAdapter<LiveChannelEntity>(__db) {
      @Override
      public String createQuery() {
        // Like the category insert, this replaces a conflicting row rather than failing.
        return "INSERT OR REPLACE INTO `live_channels` (`streamId`,`categoryId`,`name`,`streamIcon`,`epgChannelId`,`sortOrder`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final LiveChannelEntity value) {
        // Positions 1 to 6 follow the six-column list in createQuery above.
        stmt.e0(value.getStreamId(), 1);
        stmt.u(2, value.getCategoryId());
        stmt.u(3, value.getName());
        stmt.u(4, value.getStreamIcon());
        stmt.u(5, value.getEpgChannelId());
        stmt.e0(value.getSortOrder(), 6);
      }
    };
    this.__preparedStmtOfClearChannels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The statement has no WHERE clause, so it removes every channel row.
        final String _query = "DELETE FROM live_channels";
        return _query;
      }
    };
    this.__preparedStmtOfClearCategories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM live_categories";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object upsertCategories(final List<LiveCategoryEntity> entities,
      final Continuation $completion) {
    // The whole list goes in under one transaction. If any row throws, success is never marked,
    // endTransaction rolls the batch back, and the table never keeps half a list.
    return h_2.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLiveCategoryEntity.insert(entities);
          // Success must be marked after the insert and before endTransaction, because only then
          // does endTransaction commit.
          __db.setTransactionSuccessful();
          return Unit.a;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertChannels(final List<LiveChannelEntity> entities,
      final Continuation $completion) {
    // This works like upsertCategories, but for channels. It does not touch live_categories, so
    // categories must be upserted by their own call.
    return h_2.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLiveChannelEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.a;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearCategories(final Continuation $completion) {
    return h_2.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction starts and released in the outer
        // finally. It is therefore returned even if the delete or the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearCategories.acquire();
        try {
          __db.beginTransaction();
          try {
            // C() runs inside the transaction. If it throws, success is never marked and
            // endTransaction rolls back.
            _stmt.C();
            __db.setTransactionSuccessful();
            return Unit.a;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearCategories.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object allCategories(final Continuation $completion) {
    // Rows are ordered by sortOrder. SQL leaves the order of rows with equal sortOrder
    // unspecified.
    final String _sql = "SELECT * FROM live_categories ORDER BY sortOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h_2.c(__db, _cancellationSignal, new Callable<List<LiveCategoryEntity>>() {
      @Override
      public List<LiveCategoryEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = y_2.w(_cursor, "categoryName");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          // The list is presized to the number of rows the cursor reports.
          final List<LiveCategoryEntity> _result = new ArrayList<LiveCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveCategoryEntity _item;
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            // Constructor arguments follow the order id, name, sort order.
            _item = new LiveCategoryEntity(_tmpCategoryId,_tmpCategoryName,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed first and b() is called on the query second. Both happen even
          // when mapping a row throws.
          _cursor.close();
          _statement.b();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearChannels(final Continuation $completion) {
    return h_2.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Same acquire, transaction and release nesting as clearCategories, applied to the channel
        // DELETE.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearChannels.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.C();
            __db.setTransactionSuccessful();
            return Unit.a;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearChannels.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object allChannels(final Continuation $completion) {
    // Returns every channel ordered by sortOrder across all categories. Use channelsForCategory to
    // restrict the list to one category.
    final String _sql = "SELECT * FROM live_channels ORDER BY sortOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h_2.c(__db, _cancellationSignal, new Callable<List<LiveChannelEntity>>() {
      @Override
      public List<LiveChannelEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfEpgChannelId = y_2.w(_cursor, "epgChannelId");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          // Each column position is fetched once from y_2.w by name before the loop, then reused
          // for every row.
          final List<LiveChannelEntity> _result = new ArrayList<LiveChannelEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveChannelEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpEpgChannelId;
            _tmpEpgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            // Argument order must match the LiveChannelEntity constructor: stream id, category id,
            // name, icon, EPG channel id, sort order.
            _item = new LiveChannelEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpEpgChannelId,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.b();
        }
      }
    }, $completion);
  }

  @Override
  public Object channelCount(final Continuation $completion) {
    // COUNT(*) always produces one row, so an empty live_channels table yields 0.
    final String _sql = "SELECT COUNT(*) FROM live_channels";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h_2.c(__db, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final Integer _result;
          // If no row is returned, the fallback below still gives 0 instead of null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.b();
        }
      }
    }, $completion);
  }

  @Override
  public Object channelsForCategory(final String categoryId,
      final Continuation $completion) {
    // Under SQL, rows whose categoryId is NULL never satisfy `= ?`, so they never appear in this
    // result.
    final String _sql = "SELECT * FROM live_channels WHERE categoryId = ? ORDER BY sortOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // The category id is bound as text at position 1, the only placeholder, before the query is
    // handed off.
    _statement.u(_argIndex, categoryId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h_2.c(__db, _cancellationSignal, new Callable<List<LiveChannelEntity>>() {
      @Override
      public List<LiveChannelEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfEpgChannelId = y_2.w(_cursor, "epgChannelId");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final List<LiveChannelEntity> _result = new ArrayList<LiveChannelEntity>(_cursor.getCount());
          // Mapping is identical to allChannels. The two blocks must stay in step if
          // LiveChannelEntity gains or loses a field.
          while (_cursor.moveToNext()) {
            final LiveChannelEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpEpgChannelId;
            _tmpEpgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new LiveChannelEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpEpgChannelId,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in the other reads, the cursor is closed before b() is called on the statement,
          // whether or not mapping succeeded.
          _cursor.close();
          _statement.b();
        }
      }
    }, $completion);
  }
}
