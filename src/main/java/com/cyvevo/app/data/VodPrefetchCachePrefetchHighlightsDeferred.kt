package com.cyvevo.app.data

import content.Highlights

/** Carrega os destaques da home; em caso de falha devolve lista vazia. */
internal suspend fun prefetchHighlightsDeferred(): List<HomeHighlight> {
  // Any thrown failure yields an empty list, so callers never see an error.
  return runCatching { Highlights.fetchHighlights() }.getOrDefault(emptyList())
}
