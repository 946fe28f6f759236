/*
 * Reads the epg_programs table through the RoomDatabase passed to the constructor. One method
 * lists one stream's rows ordered by startMs, and the other counts every row. Each method builds
 * its statement and binds arguments in the caller, then passes the database, a new
 * CancellationSignal and a Callable to h_2.c with the continuation. The Callable does all cursor
 * work and, in a finally block, closes the cursor and then calls b() on the statement. Nothing
 * here writes, and the database is the only state.
 */
package com.cyvevo.app.data.db;

import Y3.j_2;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.h_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import p3.y_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EpgDao_Impl implements EpgDao {
  private final RoomDatabase __db;

  public EpgDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
  }

  // Returns an empty list because every column is read with plain Cursor getters, so no type
  // converters are involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object forStream(final int streamId,
      final Continuation $completion) {
    // Rows come back sorted by startMs in ascending order, so a stream's programmes arrive in time
    // order. A stream with no rows yields an empty list.
    final String _sql = "SELECT * FROM epg_programs WHERE streamId = ? ORDER BY startMs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // This binds the only placeholder in the SQL at index 1. Adding another ? would need a second
    // bind with index 2.
    _statement.e0(streamId, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h_2.c(__db, _cancellationSignal, new Callable<List<EpgProgramEntity>>() {
      @Override
      public List<EpgProgramEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          // Each column position is taken once from y_2.w by name, before the loop, and reused for
          // every row.
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfProgramId = y_2.w(_cursor, "programId");
          final int _cursorIndexOfTitle = y_2.w(_cursor, "title");
          final int _cursorIndexOfDescription = y_2.w(_cursor, "description");
          final int _cursorIndexOfStartMs = y_2.w(_cursor, "startMs");
          final int _cursorIndexOfEndMs = y_2.w(_cursor, "endMs");
          // The list is presized to the cursor's row count, so it does not grow while rows are
          // added.
          final List<EpgProgramEntity> _result = new ArrayList<EpgProgramEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgProgramEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpProgramId;
            _tmpProgramId = _cursor.getString(_cursorIndexOfProgramId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final long _tmpStartMs;
            _tmpStartMs = _cursor.getLong(_cursorIndexOfStartMs);
            final long _tmpEndMs;
            _tmpEndMs = _cursor.getLong(_cursorIndexOfEndMs);
            // Constructor arguments must stay in this order: stream id, program id, title,
            // description, start, end.
            _item = new EpgProgramEntity(_tmpStreamId,_tmpProgramId,_tmpTitle,_tmpDescription,_tmpStartMs,_tmpEndMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before b() is called on the statement. Both steps run even if
          // reading a row throws.
          _cursor.close();
          _statement.b();
        }
      }
    }, $completion);
  }

  @Override
  public Object programCount(final Continuation $completion) {
    // COUNT(*) returns exactly one row even on an empty table, so an empty epg_programs gives 0.
    final String _sql = "SELECT COUNT(*) FROM epg_programs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h_2.c(__db, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final Integer _result;
          // If no row comes back, the else branch still returns 0 rather than null.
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
}
