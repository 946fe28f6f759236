package com.cyvevo.app.data

import android.content.Context
import com.cyvevo.app.data.db.UniTvDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AccountReset {

    // Tudo o que pertence à conta ligada: progresso, favoritos, último assistido,
    // e os caches por conta (prefetch, resolvedores TMDb).
    private suspend fun wipeCaches(context: Context) {
        FavoritesStore.clear(context)
        LastWatchedStore.clear(context)
        PlaybackProgressStore.clearAll(context)
        MovieTmdbResolver.clear()
        SeriesTmdbResolver.clear()
        VodPrefetchCache.reset()
        GamesPrefetchCache.reset()
        // Limpa também todas as tabelas do Room; falhas são ignoradas.
        withContext(Dispatchers.IO) {
            // Room refuses clearAllTables on the main thread, hence the IO dispatcher.
            runCatching { UniTvDatabase.get(context).clearAllTables() }
        }
    }

    // Se a sessão salva é de outra conta, limpa os caches do utilizador anterior.
    suspend fun resetIfAccountChanged(context: Context, accountName: String?) {
        val username = SessionStore.load(context)?.username
        // With no saved session nothing is wiped; a null accountName against a saved username
        // counts as a change.
        if (username != null && username != accountName) wipeCaches(context)
    }

    /**
     * Unlike resetIfAccountChanged, this also deletes the saved session.
     */
    suspend fun wipeForRemoteUnlink(context: Context) {
        SessionStore.clear(context)
        wipeCaches(context)
    }
}
