package com.cyvevo.app.data

import content.CatalogSync
import android.content.Context
import kotlinx.coroutines.delay

/**
 * Sincroniza o catálogo local. Sem o XUI escondido, espera 10 s antes de começar.
 * Falhas são ignoradas.
 */
internal suspend fun warmUpCatalog(
  xuiEscondido: Boolean,
  appContext: Context,
) {
  // Only the non-hidden path waits; with the XUI hidden, the sync starts at once and its result is
  // discarded.
  if (!xuiEscondido) {
    delay(10_000L)
  }
  runCatching { CatalogSync.sync(appContext) }
}
