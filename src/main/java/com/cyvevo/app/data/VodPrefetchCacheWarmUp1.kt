/*
 * Reads the hide-catalog flag, syncs VOD categories unless hidden or skipped by the guard, then
 * starts the deferred warm-up on the prefetch cache's scope without waiting for it.
 */
package com.cyvevo.app.data

import catalog.CategorySyncGuard
import android.content.Context
import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.launch

internal suspend fun warmUpCategories(
    appContext: Context,
    api: XtreamApi
) {
    // A failure reading preferences counts as not hidden.
    val hideXui = runCatching {
        appContext
            .getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE)
            .getBoolean("hide_xui_catalog", false)
    }.getOrDefault(false)

    // So sincroniza as categorias quando o catalogo XUI nao esta oculto.
    if (!hideXui && !CategorySyncGuard.shouldSkipSync(appContext)) {
        // Sync failures are swallowed, so the deferred warm-up still launches.
        runCatching { VodRepository(appContext, api).syncCategories() }
    }
    VodPrefetchCache.scope.launch { warmUpDeferred(hideXui, appContext) }
}
