/*
 * Stores and reads video-on-demand catalogue data in four SQLite tables (categories, movies,
 * series, episodes) through Room. Writes take a whole list of entities and insert it inside one
 * transaction with replace-on-conflict, and the clear methods delete whole tables through reusable
 * prepared DELETE statements. Reads come in two forms: the observe methods return a Flow built
 * from a callable that keeps its prepared query, and the other query methods are suspend functions
 * whose callable uses its query once and then tidies it up. Every read opens a cursor, resolves
 * column positions by name, copies each row into an entity and closes the cursor in a finally
 * block. The database handle, the four insertion adapters and the four DELETE statements are
 * created once in the constructor and shared by all methods.
 */
package com.cyvevo.app.data.db;

import Y3.j_2;
import Y3.n_2;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import p3.y_2;

@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava", "cast", "SuspiciousToArrayCall"})
public final class VodDao_Impl implements VodDao {
  // Database the helpers below were built on; write methods open and close transactions on it
  // directly, and every read passes it to the cursor-opening call together with its prepared
  // statement.
  private final RoomDatabase __db;

  // Writes category rows; its query text and bind positions are fixed, so it can be shared by
  // every upsertCategories call.
  private final EntityInsertionAdapter<VodCategoryEntity> __insertionAdapterOfVodCategoryEntity;

  // Writes episode rows for upsertEpisodes, using the ten-column statement below.
  private final EntityInsertionAdapter<VodEpisodeEntity> __insertionAdapterOfVodEpisodeEntity;

  // Writes movie rows for upsertMovies, using the twelve-column statement below.
  private final EntityInsertionAdapter<VodMovieEntity> __insertionAdapterOfVodMovieEntity;

  // Writes series rows for upsertSeries, using the eleven-column statement below.
  private final EntityInsertionAdapter<VodSeriesEntity> __insertionAdapterOfVodSeriesEntity;

  // Parameterless DELETE statements like this one are held for reuse: each clear method acquires
  // its statement and hands it back afterwards.
  private final SharedSQLiteStatement __preparedStmtOfClearCategories;

  private final SharedSQLiteStatement __preparedStmtOfClearMovies;

  private final SharedSQLiteStatement __preparedStmtOfClearSeries;

  private final SharedSQLiteStatement __preparedStmtOfClearEpisodes;

  // Builds the eight helpers as anonymous subclasses whose only job is to supply SQL text and, for
  // the adapters, per-entity binding; the database handle must not be null, since every helper and
  // method depends on it.
  public VodDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVodCategoryEntity = new EntityInsertionAdapter<VodCategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing row on a unique key is removed and
        // the new row takes its place, so upserting a category twice leaves one row carrying the
        // newer name.
        return "INSERT OR REPLACE INTO `vod_categories` (`categoryId`,`isSeries`,`categoryName`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final VodCategoryEntity entity) {
        // Bind positions 1, 2 and 3 follow the column order in the INSERT text; reordering either
        // side without the other would write values into the wrong columns.
        statement.bindString(1, entity.getCategoryId());
        // The boolean is stored as 1 or 0; the category queries filter on exactly isSeries = 0 and
        // isSeries = 1, so a series category written with true appears only in
        // observeSeriesCategories.
        final int _tmp = entity.isSeries() ? 1 : 0;
        // In these e0 calls the position number is the second argument, the reverse of bindString,
        // where the position comes first.
        statement.e0(_tmp, 2);
        statement.bindString(3, entity.getCategoryName());
      }
    };
    this.__insertionAdapterOfVodEpisodeEntity = new EntityInsertionAdapter<VodEpisodeEntity>(__db) {
      @Override
      public String createQuery() {
        // Ten columns and ten placeholders; the bind method below fills positions 1 to 10 in this
        // same order.
        return "INSERT OR REPLACE INTO `series_episodes` (`seriesId`,`episodeId`,`seasonNum`,`episodeNum`,`title`,`containerExtension`,`duration`,`plot`,`movieImage`,`rating`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final VodEpisodeEntity entity) {
        // seriesId links each episode to its series row; getEpisodesForSeries selects episodes by
        // this value.
        statement.e0(entity.getSeriesId(), 1);
        statement.bindString(2, entity.getEpisodeId());
        // Season and episode numbers go in as integers, which lets getEpisodesForSeries order them
        // numerically so episode 2 comes before episode 10.
        statement.e0(entity.getSeasonNum(), 3);
        statement.e0(entity.getEpisodeNum(), 4);
        statement.bindString(5, entity.getTitle());
        statement.bindString(6, entity.getContainerExtension());
        statement.bindString(7, entity.getDuration());
        statement.bindString(8, entity.getPlot());
        statement.bindString(9, entity.getMovieImage());
        // Unlike movies and series, an episode rating is kept as text here and is read back with
        // getString.
        statement.bindString(10, entity.getRating());
      }
    };
    this.__insertionAdapterOfVodMovieEntity = new EntityInsertionAdapter<VodMovieEntity>(__db) {
      @Override
      public String createQuery() {
        // Twelve columns and twelve placeholders, filled positionally by the bind method below.
        return "INSERT OR REPLACE INTO `vod_movies` (`streamId`,`categoryId`,`name`,`streamIcon`,`containerExtension`,`added`,`sortOrder`,`plot`,`castNames`,`genre`,`rating`,`year`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final VodMovieEntity entity) {
        // streamId is the value that moviesByIds and getMovie look movies up by.
        statement.e0(entity.getStreamId(), 1);
        statement.bindString(2, entity.getCategoryId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getStreamIcon());
        statement.bindString(5, entity.getContainerExtension());
        // added is stored as a string; recentMovies and topMoviesByCategory cast it to INTEGER
        // before comparing.
        statement.bindString(6, entity.getAdded());
        // sortOrder sets the order of movies inside a category in observeMoviesForCategories and
        // observeRecentMovies.
        statement.e0(entity.getSortOrder(), 7);
        statement.bindString(8, entity.getPlot());
        statement.bindString(9, entity.getCastNames());
        statement.bindString(10, entity.getGenre());
        // Rating is the one field passed through B; the read side takes this column back with
        // getFloat.
        statement.B(entity.getRating(), 11);
        statement.bindString(12, entity.getYear());
      }
    };
    this.__insertionAdapterOfVodSeriesEntity = new EntityInsertionAdapter<VodSeriesEntity>(__db) {
      @Override
      public String createQuery() {
        // Eleven columns and eleven placeholders, filled positionally by the bind method below.
        return "INSERT OR REPLACE INTO `vod_series` (`seriesId`,`categoryId`,`name`,`cover`,`lastModified`,`sortOrder`,`plot`,`castNames`,`genre`,`rating`,`year`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final VodSeriesEntity entity) {
        // seriesId is the value that seriesByIds and getSeries look series up by.
        statement.e0(entity.getSeriesId(), 1);
        statement.bindString(2, entity.getCategoryId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getCover());
        // lastModified is a string; recentSeries and topSeriesByCategory cast it to INTEGER when
        // ranking.
        statement.bindString(5, entity.getLastModified());
        statement.e0(entity.getSortOrder(), 6);
        statement.bindString(7, entity.getPlot());
        statement.bindString(8, entity.getCastNames());
        statement.bindString(9, entity.getGenre());
        statement.B(entity.getRating(), 10);
        statement.bindString(11, entity.getYear());
      }
    };
    // A DELETE with no WHERE clause empties the whole table; since the text has no parameters, one
    // prepared statement can be reused for every clear.
    this.__preparedStmtOfClearCategories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vod_categories";
        return _query;
      }
    };
    // Empties vod_movies; clearMovies uses it.
    this.__preparedStmtOfClearMovies = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vod_movies";
        return _query;
      }
    };
    // Empties vod_series; clearSeries uses it.
    this.__preparedStmtOfClearSeries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vod_series";
        return _query;
      }
    };
    // Empties series_episodes; clearEpisodes uses it.
    this.__preparedStmtOfClearEpisodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM series_episodes";
        return _query;
      }
    };
  }

  // Returning Object and taking a Continuation is the Java shape of a Kotlin suspend function; the
  // database work is wrapped in the Callable handed over with the continuation.
  @Override
  public Object upsertCategories(final List<VodCategoryEntity> list,
      final Continuation<? super Unit> p1) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Opening the transaction before inserting makes the whole list one unit: either every
        // category in it is stored or, on an exception, none is.
        __db.beginTransaction();
        try {
          // The adapter binds and executes its INSERT OR REPLACE once per list element; an empty
          // list reaches commit with no rows written.
          __insertionAdapterOfVodCategoryEntity.insert(list);
          // Reached only after every row went in; if insert throws, this line is skipped and
          // ending the transaction rolls the partial insert back.
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin unit value, the result a suspend function declared to
          // return Unit gives its caller.
          return Unit.INSTANCE;
        } finally {
          // Ending the transaction in finally keeps the database from being left inside an open
          // transaction when an insert fails.
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Same all-or-nothing transaction pattern as upsertCategories, applied to movie rows through the
  // twelve-column adapter.
  @Override
  public Object upsertMovies(final List<VodMovieEntity> list, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Movies that clash on a unique key with stored rows replace them, so re-sending a movie
          // list updates existing entries instead of duplicating them.
          __insertionAdapterOfVodMovieEntity.insert(list);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Writes a list of series rows in one transaction, using the series adapter.
  @Override
  public Object upsertSeries(final List<VodSeriesEntity> list, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An exception here skips the success mark below, so none of this list's rows stay
          // stored.
          __insertionAdapterOfVodSeriesEntity.insert(list);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Writes a list of episode rows in one transaction, using the episode adapter.
  @Override
  public Object upsertEpisodes(final List<VodEpisodeEntity> list,
      final Continuation<? super Unit> p1) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Episodes of several series can share one list, since each row carries its own
          // seriesId.
          __insertionAdapterOfVodEpisodeEntity.insert(list);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Deletes every category row as a suspend operation; the shared DELETE statement is borrowed for
  // the duration and returned afterwards.
  @Override
  public Object clearCategories(final Continuation<? super Unit> p0) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the outer try, so the outer finally releases only a
        // statement that was actually obtained.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearCategories.acquire();
        try {
          // The transaction sits inside the statement borrow: the inner finally ends the
          // transaction before the outer finally gives the statement back.
          __db.beginTransaction();
          try {
            _stmt.C();
            // Marked successful only after the delete step returns; an exception leaves it
            // unmarked, so ending the transaction rolls the delete back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outer finally hands the statement back for reuse even when the delete
          // or the transaction throws.
          __preparedStmtOfClearCategories.release(_stmt);
        }
      }
    }, p0);
  }

  // Deletes every movie row, with the same acquire, transaction, release order as clearCategories.
  @Override
  public Object clearMovies(final Continuation<? super Unit> p0) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrowed from the shared DELETE FROM vod_movies statement; the matching release is in
        // the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearMovies.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.C();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the movie DELETE statement so the next clearMovies call can reuse it.
          __preparedStmtOfClearMovies.release(_stmt);
        }
      }
    }, p0);
  }

  // Deletes every series row; episodes in series_episodes are not touched by this method and have
  // their own clearEpisodes.
  @Override
  public Object clearSeries(final Continuation<? super Unit> p0) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrowed from the shared DELETE FROM vod_series statement; released in the outer
        // finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearSeries.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.C();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the series DELETE statement for reuse.
          __preparedStmtOfClearSeries.release(_stmt);
        }
      }
    }, p0);
  }

  // Deletes every episode row using the same borrowed-statement and transaction layering as the
  // other clear methods.
  @Override
  public Object clearEpisodes(final Continuation<? super Unit> p0) {
    return CoroutinesRoom.d(__db, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrowed from the shared DELETE FROM series_episodes statement; released in the outer
        // finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearEpisodes.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.C();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the episode DELETE statement for reuse.
          __preparedStmtOfClearEpisodes.release(_stmt);
        }
      }
    }, p0);
  }

  // Returns a Flow of movie categories, meaning rows whose isSeries column holds 0; the query and
  // its table name are handed over together with the mapping callable.
  @Override
  public Flow<List<VodCategoryEntity>> observeMovieCategories() {
    // The literal 0 matches what the category adapter writes for false, so categories stored with
    // isSeries false are the ones listed here.
    final String _sql = "SELECT * FROM vod_categories WHERE isSeries = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    // vod_categories is the one table named alongside the callable, matching the single table this
    // query reads.
    return CoroutinesRoom.a(__db, new String[] {"vod_categories"}, new Callable<List<VodCategoryEntity>>() {
      @Override
      public List<VodCategoryEntity> call() throws Exception {
        // The cursor comes from the database and this method's single prepared statement, which
        // the callable reuses across its runs.
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          // Column positions are resolved by name once per run, before the row loop, so the
          // mapping does not depend on the column order that SELECT * happens to return.
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfIsSeries = y_2.w(_cursor, "isSeries");
          final int _cursorIndexOfCategoryName = y_2.w(_cursor, "categoryName");
          // Presizing to the cursor's row count avoids regrowing the list while rows are added.
          final List<VodCategoryEntity> _result = new ArrayList<VodCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodCategoryEntity _item;
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final boolean _tmpIsSeries;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSeries);
            // Any non-zero stored value reads as true; in this query the filter admits only 0, so
            // this yields false for every row returned here.
            _tmpIsSeries = _tmp != 0;
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            _item = new VodCategoryEntity(_tmpCategoryId,_tmpIsSeries,_tmpCategoryName);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even when a row fails to map.
          _cursor.close();
        }
      }

      // Cleanup of the statement waits until the garbage collector reclaims this callable, because
      // the same statement is reused by every run of call and cannot be discarded after one run.
      @Override
      public void finalize() {
        _statement.b();
      }
    });
  }

  // Returns a Flow of series categories, the rows whose isSeries column holds 1.
  @Override
  public Flow<List<VodCategoryEntity>> observeSeriesCategories() {
    // Only categories written with isSeries true, stored as 1, match; a row holding some other
    // non-zero value would not match this filter.
    final String _sql = "SELECT * FROM vod_categories WHERE isSeries = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    return CoroutinesRoom.a(__db, new String[] {"vod_categories"}, new Callable<List<VodCategoryEntity>>() {
      @Override
      public List<VodCategoryEntity> call() throws Exception {
        // Opened from this method's own prepared statement, kept for repeated runs like in
        // observeMovieCategories.
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfIsSeries = y_2.w(_cursor, "isSeries");
          final int _cursorIndexOfCategoryName = y_2.w(_cursor, "categoryName");
          final List<VodCategoryEntity> _result = new ArrayList<VodCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodCategoryEntity _item;
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final boolean _tmpIsSeries;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSeries);
            // Non-zero reads as true, so for the rows selected here the flag comes back true.
            _tmpIsSeries = _tmp != 0;
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            _item = new VodCategoryEntity(_tmpCategoryId,_tmpIsSeries,_tmpCategoryName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Deferred to garbage collection for the same reason as in observeMovieCategories: the
      // statement outlives a single run.
      @Override
      public void finalize() {
        _statement.b();
      }
    });
  }

  // Returns a Flow of movies in any of the given categories, grouped by category and then by
  // sortOrder; the SQL text is assembled at call time because its length depends on the list.
  @Override
  public Flow<List<VodMovieEntity>> observeMoviesForCategories(final List<String> list) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // The IN list is built from the list size, so each distinct list size produces a different SQL
    // string.
    _stringBuilder.append("SELECT * FROM vod_movies WHERE categoryId IN (");
    final int _inputSize = list.size();
    // The binding loop below fills positions 1 through the list size, so the text placed between
    // the parentheses has to hold exactly that many parameters.
    n_2.p(_stringBuilder, _inputSize);
    // Results are grouped by categoryId as stored, not by input order; with text ids this compares
    // character by character, so category "10" sorts before "2".
    _stringBuilder.append(") ORDER BY categoryId, sortOrder");
    final String _sql = _stringBuilder.toString();
    // No fixed parameters precede the list, so the argument count equals the list size: three
    // category ids give three arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_argCount, _sql);
    int _argIndex = 1;
    // Binds ids in list order to positions 1, 2, 3 and so on; for ["3", "7"] position 1 gets "3"
    // and position 2 gets "7".
    for (String _item : list) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // vod_movies is the only table this query reads and the only one named here.
    return CoroutinesRoom.a(__db, new String[] {"vod_movies"}, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          // Sized to the matched row count; ids with no movies simply contribute no rows.
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item_1;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            // Constructor arguments follow the same twelve-field order as the movie adapter's
            // column list.
            _item_1 = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement with its bound category ids is reused by later runs, so its cleanup waits
      // for garbage collection of the callable.
      @Override
      public void finalize() {
        _statement.b();
      }
    });
  }

  // Suspend lookup of movies by stream id; the result holds one entry per matching row, and ids
  // with no stored movie are simply absent.
  @Override
  public Object moviesByIds(final List<Integer> list, final Continuation<? super List<VodMovieEntity>> p1) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // No ORDER BY follows the IN list, so rows come back in whatever order SQLite produces rather
    // than the order of the ids passed in.
    _stringBuilder.append("SELECT * FROM vod_movies WHERE streamId IN (");
    final int _inputSize = list.size();
    n_2.p(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Argument count equals the list size, one bound integer per id.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_argCount, _sql);
    int _argIndex = 1;
    // Each Integer is unboxed to int here, so a null element in the list throws a
    // NullPointerException before any query runs.
    for (int _item : list) {
      // Positions start at 1 and rise with the list; ids [5, 9] bind 5 at position 1 and 9 at
      // position 2.
      _statement.e0(_item, _argIndex);
      _argIndex++;
    }
    // A fresh CancellationSignal is made for each call and passed along with the callable.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          // Duplicate ids in the input do not duplicate rows: IN tests membership, so [5, 5, 9]
          // returns at most two movies.
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item_1;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item_1 = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow queries, this one-shot query tidies its statement right after its
          // single run, once the cursor is closed.
          _statement.b();
        }
      }
    }, p1);
  }

  // Suspend query for up to i movies ranked by added, highest numeric value first.
  @Override
  public Object recentMovies(final int i, final Continuation<? super List<VodMovieEntity>> p1) {
    // CAST makes the comparison numeric: as text "99" ranks above "100", but as integers 100 comes
    // first; SQLite casts text without a leading number to 0, so such rows sort last.
    final String _sql = "SELECT * FROM vod_movies ORDER BY CAST(added AS INTEGER) DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // The limit is the only parameter; SQLite treats a negative LIMIT as no limit, so i = -1
    // returns every movie.
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          // At most i entries, since LIMIT caps the row count before mapping.
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Statement cleanup follows the cursor close, as the statement is not used again after
          // this run.
          _statement.b();
        }
      }
    }, p1);
  }

  // Despite the method name, rows are taken in categoryId then sortOrder order, capped at 200,
  // with no use of the added column.
  @Override
  public Flow<List<VodMovieEntity>> observeRecentMovies() {
    // LIMIT 200 is fixed in the SQL, so a catalogue with more movies yields only the first 200 in
    // this ordering.
    final String _sql = "SELECT * FROM vod_movies ORDER BY categoryId, sortOrder LIMIT 200";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    // vod_movies is the only table this Flow's query reads.
    return CoroutinesRoom.a(__db, new String[] {"vod_movies"}, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The fixed query is reused across runs of call, so its cleanup waits for garbage
        // collection.
        _statement.b();
      }
    });
  }

  // Returns a Flow of movies in one category, ordered by added descending.
  @Override
  public Flow<List<VodMovieEntity>> observeMoviesForCategory(final String string) {
    // added is compared here as stored, without the INTEGER cast used by recentMovies and
    // topMoviesByCategory.
    final String _sql = "SELECT * FROM vod_movies WHERE categoryId = ? ORDER BY added DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // The id is bound as text and compared with =, so only exact categoryId matches are returned.
    _statement.bindString(_argIndex, string);
    return CoroutinesRoom.a(__db, new String[] {"vod_movies"}, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Cleanup is tied to garbage collection of the callable because the bound statement is
        // reused for later runs.
        _statement.b();
      }
    });
  }

  // Series counterpart of observeMoviesForCategories: a Flow of series in the given categories,
  // grouped by categoryId and then sortOrder.
  @Override
  public Flow<List<VodSeriesEntity>> observeSeriesForCategories(final List<String> list) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM vod_series WHERE categoryId IN (");
    final int _inputSize = list.size();
    // As with the movie version, the text placed here must hold one parameter per list element for
    // the binding loop below.
    n_2.p(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY categoryId, sortOrder");
    final String _sql = _stringBuilder.toString();
    // One argument per category id; an input of four ids needs four bound arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_argCount, _sql);
    int _argIndex = 1;
    // Ids are bound in list order from position 1 upward.
    for (String _item : list) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // vod_series is the only table this query reads.
    return CoroutinesRoom.a(__db, new String[] {"vod_series"}, new Callable<List<VodSeriesEntity>>() {
      @Override
      public List<VodSeriesEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodSeriesEntity> _result = new ArrayList<VodSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodSeriesEntity _item_1;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            // Constructor arguments follow the eleven-field order of the series adapter.
            _item_1 = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Reused statement, so cleanup waits for garbage collection of the callable.
        _statement.b();
      }
    });
  }

  // Suspend lookup of series rows by seriesId; missing ids are absent from the result and the
  // order is not tied to the input order.
  @Override
  public Object seriesByIds(final List<Integer> list,
      final Continuation<? super List<VodSeriesEntity>> p1) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM vod_series WHERE seriesId IN (");
    final int _inputSize = list.size();
    n_2.p(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // The argument count equals the list size, one integer per id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_argCount, _sql);
    int _argIndex = 1;
    // Unboxing each Integer means a null element throws before the query is run.
    for (int _item : list) {
      _statement.e0(_item, _argIndex);
      _argIndex++;
    }
    // A new CancellationSignal is made for each call and passed along with the callable.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodSeriesEntity>>() {
      @Override
      public List<VodSeriesEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodSeriesEntity> _result = new ArrayList<VodSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodSeriesEntity _item_1;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item_1 = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          // Single-run query, so the statement is tidied in finally right after the cursor closes.
          _statement.b();
        }
      }
    }, p1);
  }

  // Suspend query for up to i series ranked by lastModified read as an integer, highest first.
  @Override
  public Object recentSeries(final int i, final Continuation<? super List<VodSeriesEntity>> p1) {
    // Casting gives numeric order, so "1000" ranks above "999", which plain text comparison would
    // reverse; text with no leading digits casts to 0 and sorts last.
    final String _sql = "SELECT * FROM vod_series ORDER BY CAST(lastModified AS INTEGER) DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // The limit is bound as the single parameter; a negative value removes the cap in SQLite.
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodSeriesEntity>>() {
      @Override
      public List<VodSeriesEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodSeriesEntity> _result = new ArrayList<VodSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodSeriesEntity _item;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after this single run, like the other suspend queries.
          _statement.b();
        }
      }
    }, p1);
  }

  // Returns a Flow of series in one category, ordered by lastModified descending as stored,
  // without the cast used by recentSeries.
  @Override
  public Flow<List<VodSeriesEntity>> observeSeriesForCategory(final String string) {
    final String _sql = "SELECT * FROM vod_series WHERE categoryId = ? ORDER BY lastModified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // Exact text match on categoryId through a bound parameter.
    _statement.bindString(_argIndex, string);
    return CoroutinesRoom.a(__db, new String[] {"vod_series"}, new Callable<List<VodSeriesEntity>>() {
      @Override
      public List<VodSeriesEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodSeriesEntity> _result = new ArrayList<VodSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodSeriesEntity _item;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Cleanup of the reused statement is left to garbage collection of the callable.
        _statement.b();
      }
    });
  }

  // Suspend search for movies whose name contains the given text, capped at i results.
  @Override
  public Object searchMovies(final String string, final int i,
      final Continuation<? super List<VodMovieEntity>> p2) {
    // The pattern is built in SQL as '%' || text || '%', a substring match; SQLite LIKE ignores
    // case for ASCII letters, and a % or _ inside the search text acts as a wildcard because
    // nothing escapes it.
    final String _sql = "SELECT * FROM vod_movies WHERE name LIKE '%' || ? || '%' LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(2, _sql);
    int _argIndex = 1;
    // The search text fills position 1, inside the concatenation.
    _statement.bindString(_argIndex, string);
    // The limit fills position 2; the two positions follow the order of the ? marks in the SQL.
    _argIndex = 2;
    // A negative limit returns every match, since SQLite reads negative LIMIT as unlimited.
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          // No ORDER BY is given, so which matches fill the limit is not tied to any column order.
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Tidied after the single run once the cursor is closed.
          _statement.b();
        }
      }
    }, p2);
  }

  // Series version of searchMovies: substring match on name with the same wildcard and case
  // behaviour, capped at i results.
  @Override
  public Object searchSeries(final String string, final int i,
      final Continuation<? super List<VodSeriesEntity>> p2) {
    // Same pattern construction as searchMovies; the search text and limit fill positions 1 and 2.
    final String _sql = "SELECT * FROM vod_series WHERE name LIKE '%' || ? || '%' LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(2, _sql);
    int _argIndex = 1;
    _statement.bindString(_argIndex, string);
    _argIndex = 2;
    // The limit goes to position 2, after the search text at position 1.
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodSeriesEntity>>() {
      @Override
      public List<VodSeriesEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodSeriesEntity> _result = new ArrayList<VodSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodSeriesEntity _item;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Single-run query, released once the cursor closes.
          _statement.b();
        }
      }
    }, p2);
  }

  // Suspend lookup of one movie by streamId; returns null when no row matches, so the Kotlin side
  // sees a nullable result.
  @Override
  public Object getMovie(final int i, final Continuation<? super VodMovieEntity> p1) {
    // LIMIT 1 stops after the first match, so even if several rows shared a streamId only one
    // would be mapped.
    final String _sql = "SELECT * FROM vod_movies WHERE streamId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<VodMovieEntity>() {
      @Override
      public VodMovieEntity call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final VodMovieEntity _result;
          // moveToFirst returns false on an empty cursor, which routes to the null branch instead
          // of reading columns from a missing row.
          if (_cursor.moveToFirst()) {
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _result = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
          } else {
            // No stored movie has this streamId.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.b();
        }
      }
    }, p1);
  }

  // Suspend lookup of one series by seriesId, returning null when none matches.
  @Override
  public Object getSeries(final int i, final Continuation<? super VodSeriesEntity> p1) {
    final String _sql = "SELECT * FROM vod_series WHERE seriesId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<VodSeriesEntity>() {
      @Override
      public VodSeriesEntity call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final VodSeriesEntity _result;
          // An empty result sends control to the null branch rather than reading a missing row.
          if (_cursor.moveToFirst()) {
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _result = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
          } else {
            // No stored series has this seriesId.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.b();
        }
      }
    }, p1);
  }

  // Suspend query for one series' episodes, sorted by season number and then episode number.
  @Override
  public Object getEpisodesForSeries(final int i, final Continuation<? super List<VodEpisodeEntity>> p1) {
    // Both sort keys are written as integers by the episode adapter, so the order runs season 1
    // episode 2, season 1 episode 10, then season 2 episode 1.
    final String _sql = "SELECT * FROM series_episodes WHERE seriesId = ? ORDER BY seasonNum, episodeNum";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(1, _sql);
    int _argIndex = 1;
    // The series id is the only bound value; an id with no episodes yields an empty list.
    _statement.e0(i, _argIndex);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodEpisodeEntity>>() {
      @Override
      public List<VodEpisodeEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfEpisodeId = y_2.w(_cursor, "episodeId");
          final int _cursorIndexOfSeasonNum = y_2.w(_cursor, "seasonNum");
          final int _cursorIndexOfEpisodeNum = y_2.w(_cursor, "episodeNum");
          final int _cursorIndexOfTitle = y_2.w(_cursor, "title");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfDuration = y_2.w(_cursor, "duration");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfMovieImage = y_2.w(_cursor, "movieImage");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final List<VodEpisodeEntity> _result = new ArrayList<VodEpisodeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodEpisodeEntity _item;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpEpisodeId;
            _tmpEpisodeId = _cursor.getString(_cursorIndexOfEpisodeId);
            final int _tmpSeasonNum;
            _tmpSeasonNum = _cursor.getInt(_cursorIndexOfSeasonNum);
            final int _tmpEpisodeNum;
            _tmpEpisodeNum = _cursor.getInt(_cursorIndexOfEpisodeNum);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpMovieImage;
            _tmpMovieImage = _cursor.getString(_cursorIndexOfMovieImage);
            final String _tmpRating;
            // Read as text, matching how the episode adapter stores an episode rating.
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            _item = new VodEpisodeEntity(_tmpSeriesId,_tmpEpisodeId,_tmpSeasonNum,_tmpEpisodeNum,_tmpTitle,_tmpContainerExtension,_tmpDuration,_tmpPlot,_tmpMovieImage,_tmpRating);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.b();
        }
      }
    }, p1);
  }

  // Suspend query that picks, for each category, one movie that has a non-empty streamIcon and the
  // highest added value read as an integer.
  @Override
  public Object topMoviesByCategory(final Continuation<? super List<VodMovieEntity>> p0) {
    // With a single MAX aggregate, SQLite fills the other selected columns from the row holding
    // the maximum, so category "4" with usable rows added "300" and "500" returns the "500" movie;
    // a NULL streamIcon also fails the != '' test and is skipped.
    final String _sql = "SELECT *, MAX(CAST(added AS INTEGER)) AS mx FROM vod_movies WHERE streamIcon != '' GROUP BY categoryId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodMovieEntity>>() {
      @Override
      public List<VodMovieEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          // The query also returns the mx column, but no position is resolved for it, so it is
          // dropped from the entities.
          final int _cursorIndexOfStreamId = y_2.w(_cursor, "streamId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfStreamIcon = y_2.w(_cursor, "streamIcon");
          final int _cursorIndexOfContainerExtension = y_2.w(_cursor, "containerExtension");
          final int _cursorIndexOfAdded = y_2.w(_cursor, "added");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          // One entry per category that has at least one movie passing the icon filter.
          final List<VodMovieEntity> _result = new ArrayList<VodMovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMovieEntity _item;
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStreamIcon;
            _tmpStreamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
            final String _tmpContainerExtension;
            _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
            final String _tmpAdded;
            _tmpAdded = _cursor.getString(_cursorIndexOfAdded);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodMovieEntity(_tmpStreamId,_tmpCategoryId,_tmpName,_tmpStreamIcon,_tmpContainerExtension,_tmpAdded,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.b();
        }
      }
    }, p0);
  }

  // Series counterpart of topMoviesByCategory: per category, the series with a non-empty cover and
  // the highest lastModified read as an integer.
  @Override
  public Object topSeriesByCategory(final Continuation<? super List<VodSeriesEntity>> p0) {
    // The bare columns come from the row holding MAX, so each group yields the most recently
    // modified qualifying series; rows with a NULL cover fail the filter.
    final String _sql = "SELECT *, MAX(CAST(lastModified AS INTEGER)) AS mx FROM vod_series WHERE cover != '' GROUP BY categoryId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(0, _sql);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.c(__db, _cancellationSignal, new Callable<List<VodSeriesEntity>>() {
      @Override
      public List<VodSeriesEntity> call() throws Exception {
        final Cursor _cursor = j_2.M(__db, _statement);
        try {
          // Like the movie version, the extra mx column is left unread.
          final int _cursorIndexOfSeriesId = y_2.w(_cursor, "seriesId");
          final int _cursorIndexOfCategoryId = y_2.w(_cursor, "categoryId");
          final int _cursorIndexOfName = y_2.w(_cursor, "name");
          final int _cursorIndexOfCover = y_2.w(_cursor, "cover");
          final int _cursorIndexOfLastModified = y_2.w(_cursor, "lastModified");
          final int _cursorIndexOfSortOrder = y_2.w(_cursor, "sortOrder");
          final int _cursorIndexOfPlot = y_2.w(_cursor, "plot");
          final int _cursorIndexOfCastNames = y_2.w(_cursor, "castNames");
          final int _cursorIndexOfGenre = y_2.w(_cursor, "genre");
          final int _cursorIndexOfRating = y_2.w(_cursor, "rating");
          final int _cursorIndexOfYear = y_2.w(_cursor, "year");
          final List<VodSeriesEntity> _result = new ArrayList<VodSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodSeriesEntity _item;
            final int _tmpSeriesId;
            _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCover;
            _tmpCover = _cursor.getString(_cursorIndexOfCover);
            final String _tmpLastModified;
            _tmpLastModified = _cursor.getString(_cursorIndexOfLastModified);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPlot;
            _tmpPlot = _cursor.getString(_cursorIndexOfPlot);
            final String _tmpCastNames;
            _tmpCastNames = _cursor.getString(_cursorIndexOfCastNames);
            final String _tmpGenre;
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            _item = new VodSeriesEntity(_tmpSeriesId,_tmpCategoryId,_tmpName,_tmpCover,_tmpLastModified,_tmpSortOrder,_tmpPlot,_tmpCastNames,_tmpGenre,_tmpRating,_tmpYear);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Tidied after the single run, as in the other suspend queries.
          _statement.b();
        }
      }
    }, p0);
  }

  // Empty because the entities in this class are mapped with built-in string, int, float and
  // boolean handling rather than custom type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
