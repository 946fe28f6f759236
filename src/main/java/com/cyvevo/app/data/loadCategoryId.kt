package com.cyvevo.app.data

import android.content.Context

/** Categoria persistida (usada pelo prefetch dos canais). */
suspend fun loadCategoryId(appContext: Context): Int? =
    LastWatchedStore.INSTANCE.loadCategory(appContext)?.toIntOrNull()
