package com.cyvevo.app.data

import api.GamesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Cache em memória pra pré-carregar a lista de jogos.
 */
object GamesPrefetchCache {
    @Volatile private var games: Deferred<List<Game>>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Devolve o prefetch guardado (ou null se não houver) e zera
     * o slot.
     */
    @Synchronized
    fun consume(): Deferred<List<Game>>? {
        val value = games
        // Clearing the slot makes the next prefetch() start a fresh request.
        games = null
        return value
    }

    /**
     * Dispara o request se ainda não houver um guardado.
     * Chamadas concorrentes recebem o mesmo Deferred; em caso de erro o
     * resultado é uma lista vazia.
     */
    @Synchronized
    fun prefetch(): Deferred<List<Game>> {
        // A stored request is reused, even once finished, until consume() or reset() clears it.
        games?.let { return it }
        val deferred = scope.async {
            // On an API error, await() yields an empty list instead of throwing.
            runCatching { GamesApi.fetchGames() }.getOrDefault(emptyList())
        }
        games = deferred
        return deferred
    }

    @Synchronized
    fun reset() { games = null }
}
