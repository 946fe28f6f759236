/*
 * Builds the live-channel prefetch from the local database when it holds at least one channel, and
 * otherwise from the Xtream API unless the hidden-catalog preference is set. Any exception inside
 * runCatching turns the result into null.
 */
package com.cyvevo.app.data

import android.content.Context
import com.cyvevo.app.data.db.UniTvDatabase
import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pré-carrega a grade de canais ao vivo (categorias + streams) do SQLite em disco.
 * Sem SQLite populado, busca pela rede, exceto com o XUI escondido.
 */
internal suspend fun prefetchChannels(
  appContext: Context,
  dns: String,
  username: String,
  password: String,
): VodPrefetchCache.ChannelPrefetch? {
  return runCatching {
    val categoryId = withContext(Dispatchers.IO) { resolveXuiInitialCategoryId(appContext) }
    val dao = UniTvDatabase.get(appContext).liveDao()
    // Even one stored channel counts as a populated database, and then the network is never
    // consulted.
    val hasDb = dao.channelCount() > 0
    val xuiEscondido = runCatching {
      appContext.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
        .getBoolean("hide_xui_catalog", false)
    }.getOrDefault(false)

    val cats: List<LiveCategory>
    val chans: List<LiveStream>
    if (hasDb) {
      cats = dao.allCategories().map { LiveCategory(it.categoryId, it.categoryName) }
      // With no initial category, every stored channel is loaded; otherwise only that category's
      // rows are loaded.
      val rows = if (categoryId != null) dao.channelsForCategory(categoryId) else dao.allChannels()
      chans = rows.map {
        LiveStream(
          num = it.sortOrder,
          name = it.name,
          streamId = it.streamId,
          streamIcon = it.streamIcon,
          categoryId = it.categoryId,
          epgChannelId = it.epgChannelId.ifBlank { null },
        )
      }
    } else {
      // If the catalog is hidden and the database is empty, there is no network fallback, so the
      // prefetch is null.
      if (xuiEscondido) return@runCatching null
      val api = XtreamApi(dns, username, password)
      // Categories are required: a failed fetch returns null, whereas a failed stream fetch below
      // just leaves an empty list.
      cats = runCatching { api.liveCategories() }.getOrNull() ?: return@runCatching null
      chans = runCatching { api.liveStreams(categoryId) }.getOrNull() ?: emptyList()
    }

    VodPrefetchCache.ChannelPrefetch(cats, chans, categoryId)
  }.getOrNull()
}
