/*
 * Declares live-category and channel access: listing, filtering by category, bulk upsert, clearing
 * each table and counting channels. Each Continuation parameter with an Object return is how a
 * Kotlin suspend function looks from Java.
 */
package com.cyvevo.app.data.db;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface LiveDao {
  Object allCategories(Continuation $completion);

  Object allChannels(Continuation $completion);

  Object channelsForCategory(String categoryId,
      Continuation $completion);

  Object upsertCategories(List<LiveCategoryEntity> entities,
      Continuation $completion);

  Object upsertChannels(List<LiveChannelEntity> entities,
      Continuation $completion);

  Object clearChannels(Continuation $completion);

  Object clearCategories(Continuation $completion);

  Object channelCount(Continuation $completion);
}
