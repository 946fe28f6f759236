/*
 * Keeps the last played channel stream id and category id in one private SharedPreferences file,
 * each saved and read on its own, with "nothing saved" read back as null. Writes use apply(), so
 * later reads in the same process see them at once while the disk write happens in the background.
 */
package com.cyvevo.app.data;

import android.content.Context;

// Persiste o último canal e a última categoria assistidos.
public final class LastWatchedStore {
  private LastWatchedStore() {}

  public static final LastWatchedStore INSTANCE = new LastWatchedStore();
  /**
   * The methods pass these same strings as literals, so a key change has to be made in both
   * places.
   */
  private static final String PREF_NAME = "LAST_WATCHED_PREFS";
  private static final String KEY_CHANNEL_ID = "last_channel_stream_id";
  private static final String KEY_CATEGORY_ID = "last_category_id";

  public void saveChannel(Context context, int streamId) {
    context.getSharedPreferences("LAST_WATCHED_PREFS", Context.MODE_PRIVATE)
        .edit().putInt("last_channel_stream_id", streamId).apply();
  }

  /**
   * A missing value reads as the -1 default, and any id of 0 or below maps to null too, e.g.
   * saveChannel(ctx, 0) then loadChannelId returns null.
   */
  public Integer loadChannelId(Context context) {
    int id = context.getSharedPreferences("LAST_WATCHED_PREFS", Context.MODE_PRIVATE)
        .getInt("last_channel_stream_id", -1);
    return id <= 0 ? null : id;
  }

  /**
   * Passing null to putString removes the key, so loadCategory then returns null.
   */
  public void saveCategory(Context context, String categoryId) {
    context.getSharedPreferences("LAST_WATCHED_PREFS", Context.MODE_PRIVATE)
        .edit().putString("last_category_id", categoryId).apply();
  }

  public String loadCategory(Context context) {
    return context.getSharedPreferences("LAST_WATCHED_PREFS", Context.MODE_PRIVATE)
        .getString("last_category_id", null);
  }

  /**
   * Empties the whole file, so both keys go together.
   */
  public void clear(Context context) {
    context.getSharedPreferences("LAST_WATCHED_PREFS", Context.MODE_PRIVATE)
        .edit().clear().apply();
  }
}
