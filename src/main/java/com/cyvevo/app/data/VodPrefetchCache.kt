/*
 * Keeps one shared background task per catalog warm-up step, so screens can start the work early
 * and later await the same result instead of fetching again. Starter methods run under the object
 * lock, store a Deferred in a volatile field, and hand back the stored one on repeat calls. The
 * suspend await methods read those fields without the lock and fall back to empty values when a
 * step was never started. reset drops the stored tasks so the next start call launches new ones.
 * Poster enrichment fills blank titles and images from the local repository first, then from the
 * API, with at most three API lookups at once.
 */
package com.cyvevo.app.data

import android.content.Context
import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import remote.CatalogSnapshot
import remote.CatalogSync

object VodPrefetchCache {
    private const val SNAPSHOT_SYNC_DELAY_MS = 10_000L

    @Volatile
    private var categoriesSync: Deferred<Unit>? = null
    @Volatile
    private var highlights: Deferred<List<BrowsePoster>>? = null
    @Volatile
    private var posters: Deferred<BrowsePosters?>? = null
    @Volatile
    private var slider: Deferred<SliderArtworks?>? = null
    @Volatile
    private var channelPrefetch: Deferred<Unit>? = null
    @Volatile
    private var homeCatalogSync: Deferred<Unit>? = null
    /**
     * SupervisorJob keeps one failed task from cancelling the scope and the other prefetch tasks.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Clears only the stored handles and does not cancel running tasks; channelPrefetch is left as
     * is and is cleared only by consumeChannelPrefetch.
     */
    @Synchronized
    fun reset() {
        categoriesSync = null
        highlights = null
        slider = null
        posters = null
        homeCatalogSync = null
    }

    /**
     * Returns the cached task while one exists, so concurrent callers share a single highlights
     * fetch.
     */
    @Synchronized
    fun prefetchHighlights(): Deferred<List<BrowsePoster>> {
        highlights?.let { return it }
        return scope.async {
            fetchHighlightsDeferred()
        }.also { highlights = it }
    }

    /**
     * The categoriesSync field doubles as the started flag, so a second call returns at once until
     * reset.
     */
    @Synchronized
    fun warmUp(context: Context, api: XtreamApi) {
        if (categoriesSync != null) return
        val app = context.applicationContext
        categoriesSync = scope.async {
            syncCategories(app, api)
        }
        // Reuses an existing highlights task so warm-up and direct callers share one fetch.
        val catalog = highlights ?: prefetchHighlights()
        // These pending values are stored before the launch, so awaitSlider and awaitPosters find
        // something to wait on even before warmUpCatalog starts running.
        val sliderDeferred = CompletableDeferred<SliderArtworks?>()
        val posterDeferred = CompletableDeferred<BrowsePosters?>()
        slider = sliderDeferred
        posters = posterDeferred
        scope.launch {
            warmUpCatalog(catalog, sliderDeferred, posterDeferred, app, api)
        }
    }

    @Synchronized
    fun syncCatalogForHome(context: Context): Deferred<Unit> {
        homeCatalogSync?.let { return it }
        val app = context.applicationContext
        return scope.async {
            syncHome(app)
        }.also { homeCatalogSync = it }
    }

    /**
     * Credentials are captured by the task; a later call with other credentials is ignored while a
     * prefetch is stored.
     */
    @Synchronized
    fun prefetchChannels(context: Context, dns: String, username: String, password: String) {
        if (channelPrefetch != null) return
        val app = context.applicationContext
        channelPrefetch = scope.async {
            prefetchChannelData(app, dns, username, password)
        }
    }

    /**
     * Hands the task to one caller and clears it, so the next prefetchChannels call starts a new
     * one.
     */
    @Synchronized
    fun consumeChannelPrefetch(): Deferred<Unit>? =
        channelPrefetch.also { channelPrefetch = null }

    suspend fun awaitCategoriesSync() {
        categoriesSync?.await()
    }

    /**
     * Returns the empty poster set when warm-up never ran, or when its value is null.
     */
    suspend fun awaitPosters(): BrowsePosters {
        return posters?.await() ?: EMPTY_BROWSE_POSTERS
    }

    suspend fun awaitHighlights(): List<BrowsePoster> {
        return highlights?.await() ?: emptyList()
    }

    suspend fun fetchFreshHighlights(): List<BrowsePoster> =
        runCatching { CatalogSnapshot.highlights.fetch() }.getOrDefault(emptyList())

    private suspend fun fetchEnrichedPosters(context: Context, api: XtreamApi): BrowsePosters {
        // A failed or null snapshot fetch ends enrichment early with the empty poster set.
        val snapshot = runCatching { CatalogSnapshot.posters.fetch() }.getOrNull() ?: return EMPTY_BROWSE_POSTERS
        // Result and failures are ignored.
        runCatching { CatalogSync.sync(context) }
        val repository = VodRepository(context, api)
        // A failed preferences read counts as the flag being off.
        val hideXui = runCatching {
            context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
                .getBoolean("hide_xui_catalog", false)
        }.getOrDefault(false)
        return coroutineScope {
            enrichAll(snapshot.list, repository, api, hideXui)
        }
    }

    suspend fun fetchFreshPosters(context: Context, api: XtreamApi): BrowsePosters =
        fetchEnrichedPosters(context.applicationContext, api)

    suspend fun awaitSlider(): SliderArtworks? = slider?.await()

    suspend fun awaitAll() {
        categoriesSync?.await()
        highlights?.await()
        slider?.await()
        posters?.await()
    }

    data class ChannelPrefetch(
        val categories: List<LiveCategory>,
        val channels: List<LiveStream>,
        val categoryId: String?,
    )

    private suspend fun enrichPoster(
        poster: BrowsePoster,
        repository: VodRepository,
        api: XtreamApi,
        hideXui: Boolean,
    ): BrowsePoster {
        /**
         * Posters that already have both a title and an image skip all lookups.
         */
        if (poster.title.isNotBlank() && poster.imageUrl.isNotBlank()) return poster
        val repo = runCatching {
            if (poster.contentType == "series") {
                repository.getSeriesById(poster.contentId)?.let { stream ->
                    poster.copy(
                        title = poster.title.ifBlank { stream.name },
                        imageUrl = poster.imageUrl.ifBlank { stream.cover },
                    )
                }
            } else {
                repository.getMovieById(poster.contentId)?.let { stream ->
                    poster.copy(
                        title = poster.title.ifBlank { stream.name },
                        imageUrl = poster.imageUrl.ifBlank { stream.stream_icon },
                    )
                }
            }
        }.getOrNull()
        /**
         * A repository match is used only if it fills both fields; a partial match is kept as the
         * fallback.
         */
        if (repo != null && repo.title.isNotBlank() && repo.imageUrl.isNotBlank()) {
            return repo
        }
        /**
         * With the flag on, no API call is made; the partial match or the original poster is
         * returned.
         */
        if (hideXui) return repo ?: poster
        /**
         * Lets at most three API enrichments run at once. Returning from inside repeat leaves
         * enrichPoster directly, and withPermit still releases the permit.
         */
        return enrichSemaphore.withPermit {
            // Two tries against the API, pausing briefly after the first failure.
            repeat(2) { attempt ->
                val fetched = runCatching {
                    if (poster.contentType == "series") {
                        val info = api.getSeriesInfo(poster.contentId).info
                        poster.copy(
                            title = poster.title.ifBlank { info.name },
                            imageUrl = poster.imageUrl.ifBlank { info.cover },
                        )
                    } else {
                        val response = api.getVodInfo(poster.contentId)
                        poster.copy(
                            title = poster.title.ifBlank { response.movie_data.name },
                            imageUrl = poster.imageUrl.ifBlank { response.info.movie_image },
                        )
                    }
                }
                // A successful call is returned even if the API left a field blank. For example, a
                // blank title with an image set gets only its title filled.
                if (fetched.isSuccess) return fetched.getOrThrow()
                // Only the first failure waits 600 ms; after the second, control falls through to
                // the fallback.
                if (attempt == 0) delay(600L)
            }
            repo ?: poster
        }
    }

    /**
     * Shared by every enrichment call, so the limit holds across the whole object.
     */
    private val enrichSemaphore = Semaphore(3)

    private suspend fun enrichAll(
        snapshot: List<BrowsePoster>,
        repository: VodRepository,
        api: XtreamApi,
        hideXui: Boolean,
    ): BrowsePosters = coroutineScope {
        // Runs sequentially here, and each filter keeps the snapshot order within its group.
        if (hideXui) {
            val enriched = snapshot.map { enrichPoster(it, repository, api, hideXui = true) }
            return@coroutineScope BrowsePosters(
                movies = enriched.filter { it.contentType != "series" },
                shows = enriched.filter { it.contentType == "series" },
            )
        }

        val movies = mutableListOf<BrowsePoster>()
        val shows = mutableListOf<BrowsePoster>()
        // Starts one child per poster in parallel; the API concurrency is still capped by
        // enrichSemaphore.
        val deferred = snapshot.map { slot ->
            async { enrichPoster(slot, repository, api, hideXui = false) }
        }
        // Awaiting in index order keeps movies and shows in snapshot order, whatever order the
        // tasks finish in.
        deferred.forEachIndexed { index, job ->
            val poster = runCatching { job.await() }.getOrElse { snapshot[index] }
            // Any content type other than "series" is treated as a movie.
            if (poster.contentType == "series") shows.add(poster) else movies.add(poster)
        }
        BrowsePosters(movies = movies, shows = shows)
    }

}
