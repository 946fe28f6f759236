package com.cyvevo.app.data

import content.CatalogSync
import android.content.Context
import kotlinx.coroutines.delay

/** Sincroniza o catálogo após 10 s de espera; em caso de falha devolve false. */
internal suspend fun syncCatalogForHomeDeferred(appContext: Context): Boolean {
  // The wait sits outside runCatching, so cancellation during it propagates instead of returning
  // false.
  delay(10_000L)
  return runCatching { CatalogSync.sync(appContext) }.getOrDefault(false)
}
