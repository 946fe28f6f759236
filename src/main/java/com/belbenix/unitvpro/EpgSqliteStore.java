package com.belbenix.unitvpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Programação local por conta: linhas do XMLTV e do short EPG em SQLite, com a data da última
 * sincronização. Times are Unix seconds; text is stored decoded.
 */
public final class EpgSqliteStore {

    private static final String TAG = "UniTVEpgStore";
    private static final String DB_NAME = "unitv_epg.db";
    private static final int DB_VERSION = 1;
    /** Programmes that ended more than a day ago are purged. */
    private static final long EXPIRED_AFTER_SEC = 24 * 60 * 60L;

    private static EpgSqliteStore sInstance;

    private final Helper helper;

    /** One programme of one channel. */
    public static final class ProgramRow {
        public final int streamId;
        public final String epgChannelId;
        public final long startTs;
        public final long stopTs;
        public final String title;
        public final String description;

        public ProgramRow(int streamId, String epgChannelId, long startTs, long stopTs,
                String title, String description) {
            this.streamId = streamId;
            this.epgChannelId = epgChannelId;
            this.startTs = startTs;
            this.stopTs = stopTs;
            this.title = title;
            this.description = description;
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE programs (account_key TEXT NOT NULL, stream_id INTEGER NOT NULL,"
                    + " epg_channel_id TEXT, start_ts INTEGER NOT NULL, stop_ts INTEGER NOT NULL,"
                    + " title TEXT, description TEXT, PRIMARY KEY (account_key, stream_id, start_ts))");
            db.execSQL("CREATE INDEX programs_by_channel ON programs (account_key, epg_channel_id, start_ts)");
            db.execSQL("CREATE TABLE sync_meta (account_key TEXT PRIMARY KEY, synced_at_ms INTEGER NOT NULL,"
                    + " bytes INTEGER NOT NULL, program_count INTEGER NOT NULL, success INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private EpgSqliteStore(Context context) {
        helper = new Helper(context);
    }

    /** The process-wide store, or null when the database cannot be opened. */
    @Nullable
    public static synchronized EpgSqliteStore get(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            try {
                EpgSqliteStore store = new EpgSqliteStore(context.getApplicationContext());
                store.helper.getWritableDatabase();
                sInstance = store;
            } catch (Throwable t) {
                Log.w(TAG, "open failed: " + t.getMessage());
                return null;
            }
        }
        return sInstance;
    }

    /** A successful sync of this account within the last maxAgeMs. */
    public boolean isSyncFresh(@NonNull String accountKey, long maxAgeMs) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT synced_at_ms FROM sync_meta WHERE account_key = ? AND success = 1",
                new String[]{accountKey})) {
            return c.moveToFirst() && System.currentTimeMillis() - c.getLong(0) < maxAgeMs;
        } catch (Throwable t) {
            Log.w(TAG, "isSyncFresh: " + t.getMessage());
            return false;
        }
    }

    public int countPrograms(@NonNull String accountKey) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM programs WHERE account_key = ?", new String[]{accountKey})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable t) {
            Log.w(TAG, "countPrograms: " + t.getMessage());
            return 0;
        }
    }

    /** Programmes of the stream that have not ended yet, in start order. */
    @NonNull
    public List<ProgramRow> queryForStream(@NonNull String accountKey, int streamId, int limit) {
        return query("account_key = ? AND stream_id = ? AND stop_ts > ?",
                new String[]{accountKey, String.valueOf(streamId), String.valueOf(nowSec())}, limit);
    }

    @NonNull
    public List<ProgramRow> queryForEpgChannelId(@NonNull String accountKey, @Nullable String epgChannelId, int limit) {
        if (epgChannelId == null || epgChannelId.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return query("account_key = ? AND epg_channel_id = ? AND stop_ts > ?",
                new String[]{accountKey, epgChannelId.trim(), String.valueOf(nowSec())}, limit);
    }

    /** Programmes of the stream or its EPG channel from now until horizonSec ahead. */
    @NonNull
    public List<ProgramRow> queryForPanelHorizon(@NonNull String accountKey, int streamId,
            @Nullable String epgChannelId, long horizonSec, int limit) {
        long now = nowSec();
        return query("account_key = ? AND (stream_id = ? OR epg_channel_id = ?) AND stop_ts > ? AND start_ts < ?",
                new String[]{accountKey, String.valueOf(streamId), epgChannelId == null ? "" : epgChannelId.trim(),
                        String.valueOf(now), String.valueOf(now + horizonSec)}, limit);
    }

    /** The programme on air now, or null. */
    @Nullable
    public ProgramRow queryCurrentProgram(@NonNull String accountKey, int streamId) {
        long now = nowSec();
        List<ProgramRow> rows = query("account_key = ? AND stream_id = ? AND start_ts <= ? AND stop_ts > ?",
                new String[]{accountKey, String.valueOf(streamId), String.valueOf(now), String.valueOf(now)}, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Nullable
    public ProgramRow queryCurrentProgramForEpgChannelId(@NonNull String accountKey, @Nullable String epgChannelId) {
        if (epgChannelId == null || epgChannelId.trim().isEmpty()) {
            return null;
        }
        long now = nowSec();
        List<ProgramRow> rows = query("account_key = ? AND epg_channel_id = ? AND start_ts <= ? AND stop_ts > ?",
                new String[]{accountKey, epgChannelId.trim(), String.valueOf(now), String.valueOf(now)}, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Short EPG rows of one stream replace the stored rows with the same start. */
    public void upsertProgramsForStream(@NonNull String accountKey, int streamId, @Nullable String epgChannelId,
            @NonNull List<ProgramRow> rows) {
        List<ProgramRow> forStream = new ArrayList<>(rows.size());
        for (ProgramRow row : rows) {
            forStream.add(new ProgramRow(streamId, epgChannelId, row.startTs, row.stopTs, row.title, row.description));
        }
        insertBatch(accountKey, forStream);
    }

    public void insertBatch(@NonNull String accountKey, @NonNull List<ProgramRow> rows) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try (SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO programs"
                + " (account_key, stream_id, epg_channel_id, start_ts, stop_ts, title, description)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (ProgramRow row : rows) {
                st.clearBindings();
                st.bindString(1, accountKey);
                st.bindLong(2, row.streamId);
                bindNullable(st, 3, row.epgChannelId);
                st.bindLong(4, row.startTs);
                st.bindLong(5, row.stopTs);
                bindNullable(st, 6, row.title);
                bindNullable(st, 7, row.description);
                st.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateMeta(@NonNull String accountKey, long syncedAtMs, long bytes, int programCount, boolean success) {
        ContentValues v = new ContentValues();
        v.put("account_key", accountKey);
        v.put("synced_at_ms", syncedAtMs);
        v.put("bytes", bytes);
        v.put("program_count", programCount);
        v.put("success", success ? 1 : 0);
        helper.getWritableDatabase().insertWithOnConflict("sync_meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearProgramsForAccount(@NonNull String accountKey) {
        helper.getWritableDatabase().delete("programs", "account_key = ?", new String[]{accountKey});
    }

    public void purgeExpired(@NonNull String accountKey) {
        helper.getWritableDatabase().delete("programs", "account_key = ? AND stop_ts < ?",
                new String[]{accountKey, String.valueOf(nowSec() - EXPIRED_AFTER_SEC)});
    }

    /** Programmes and sync record of the account (logout). */
    public void clearForAccount(@NonNull String accountKey) {
        clearProgramsForAccount(accountKey);
        helper.getWritableDatabase().delete("sync_meta", "account_key = ?", new String[]{accountKey});
    }

    @NonNull
    private List<ProgramRow> query(String where, String[] args, int limit) {
        List<ProgramRow> out = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query("programs",
                new String[]{"stream_id", "epg_channel_id", "start_ts", "stop_ts", "title", "description"},
                where, args, null, null, "start_ts", limit > 0 ? String.valueOf(limit) : null)) {
            while (c.moveToNext()) {
                out.add(new ProgramRow(c.getInt(0), c.getString(1), c.getLong(2), c.getLong(3),
                        c.getString(4), c.getString(5)));
            }
        } catch (Throwable t) {
            Log.w(TAG, "query: " + t.getMessage());
        }
        return out;
    }

    private static void bindNullable(SQLiteStatement st, int index, @Nullable String value) {
        if (value == null) {
            st.bindNull(index);
        } else {
            st.bindString(index, value);
        }
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000L;
    }
}
