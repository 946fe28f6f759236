/*
 * Keeps a local copy of the VOD catalogue (movie and series categories, movies, series) and
 * exposes it to callers. Sync methods fetch from XtreamApi on Dispatchers.IO and upsert the
 * results through the DAO. The observe, search and lookup methods read only from the DAO, turning
 * entity rows into VodCategory, VodStream or SeriesStream. Reads therefore see only what an
 * earlier sync stored, so adultCategoryIds finds nothing until syncCategories has written
 * categories.
 */
package com.cyvevo.app.data

import android.content.Context
import com.cyvevo.app.data.db.UniTvDatabase
import com.cyvevo.app.data.db.VodCategoryEntity
import com.cyvevo.app.data.db.VodDao
import com.cyvevo.app.data.db.VodMovieEntity
import com.cyvevo.app.data.db.VodSeriesEntity
import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class VodRepository(
    context: Context,
    private val api: XtreamApi,
) {
    /**
     * The DAO is resolved once at construction; the context is used only here and is not kept.
     */
    private val dao = UniTvDatabase.get(context).vodDao()

    fun observeMovieCategories(): Flow<List<VodCategory>> =
        dao.observeMovieCategories().map { list ->
            list.map { VodCategory(category_id = it.categoryId, category_name = it.categoryName) }
        }

    fun observeSeriesCategories(): Flow<List<VodCategory>> =
        dao.observeSeriesCategories().map { list ->
            list.map { VodCategory(category_id = it.categoryId, category_name = it.categoryName) }
        }

    /**
     * An empty id list returns a one-shot flow that emits a single empty list and completes,
     * without querying the DAO.
     */
    fun observeMoviesForCategories(categoryIds: List<String>): Flow<List<VodStream>> {
        if (categoryIds.isEmpty()) return kotlinx.coroutines.flow.flowOf(emptyList())
        return dao.observeMoviesForCategories(categoryIds).map { list ->
            list.map {
                // Arguments are positional, so their order must match VodStream's constructor; the
                // backdrop slot is always EMPTY_BACKDROP.
                VodStream(it.name, it.streamId, it.streamIcon, EMPTY_BACKDROP, it.containerExtension, it.categoryId, it.added)
            }
        }
    }

    fun observeSeriesForCategories(categoryIds: List<String>): Flow<List<SeriesStream>> {
        // Same empty-list short-circuit as the movie variant.
        if (categoryIds.isEmpty()) return kotlinx.coroutines.flow.flowOf(emptyList())
        return dao.observeSeriesForCategories(categoryIds).map { list ->
            list.map {
                SeriesStream(it.name, it.seriesId, it.cover, EMPTY_BACKDROP, it.categoryId, it.lastModified)
            }
        }
    }

    fun observeRecentMovies(): Flow<List<VodStream>> =
        dao.observeRecentMovies().map { list ->
            list.map {
                VodStream(it.name, it.streamId, it.streamIcon, EMPTY_BACKDROP, it.containerExtension, it.categoryId, it.added)
            }
        }

    fun observeMoviesForCategory(categoryId: String): Flow<List<VodStream>> =
        dao.observeMoviesForCategory(categoryId).map { list ->
            list.map {
                VodStream(it.name, it.streamId, it.streamIcon, EMPTY_BACKDROP, it.containerExtension, it.categoryId, it.added)
            }
        }

    fun observeSeriesForCategory(categoryId: String): Flow<List<SeriesStream>> =
        dao.observeSeriesForCategory(categoryId).map { list ->
            list.map {
                SeriesStream(it.name, it.seriesId, it.cover, EMPTY_BACKDROP, it.categoryId, it.lastModified)
            }
        }

    suspend fun syncCategories() {
        // A failed request yields an empty list through getOrDefault, so one failing kind still
        // lets the other be stored. The two requests run one after the other.
        val movieCats = withContext(Dispatchers.IO) { api.getMovieCategories() }.getOrDefault(emptyList())
        val seriesCats = withContext(Dispatchers.IO) { api.getSeriesCategories() }.getOrDefault(emptyList())
        val entities =
            movieCats.map {
                VodCategoryEntity(
                    categoryId = it.category_id,
                    isSeries = false,
                    categoryName = it.category_name,
                )
            } +
                seriesCats.map {
                    VodCategoryEntity(
                        categoryId = it.category_id,
                        isSeries = true,
                        categoryName = it.category_name,
                    )
                }
        // When both lists are empty, for example because both calls failed, nothing is written. No
        // rows are removed here, so categories already stored stay in place.
        if (entities.isNotEmpty()) dao.upsertCategories(entities)
    }

    /**
     * Carga **todo** el catálogo VOD sin filtrar por `category_id`.
     */
    suspend fun syncFullCatalog() {
        // A null category requests the whole list. A failure becomes an empty list, which skips
        // every write below.
        val streams =
            withContext(Dispatchers.IO) { api.getVodStreams(null) }
                .getOrDefault(emptyList())
        // pageOrder is the index inside each 2000-item chunk, so it restarts at 0 for every chunk.
        // With 4500 streams, the item at position 2500 gets pageOrder 500.
        streams.chunked(2000).forEach { chunk ->
            val mapped =
                chunk.mapIndexed { idx, s ->
                    VodMovieEntity(
                        streamId = s.stream_id,
                        categoryId = s.category_id,
                        name = s.name,
                        streamIcon = s.stream_icon,
                        containerExtension = s.container_extension,
                        added = s.added,
                        pageOrder = idx,
                    )
                }
            // One upsert call per chunk, so a list of 4500 makes three calls (2000, 2000, 500).
            dao.upsertMovies(mapped)
        }

        // Series are fetched only after every movie chunk has been written.
        val series =
            withContext(Dispatchers.IO) { api.getSeries(null) }
                .getOrDefault(emptyList())
        series.chunked(2000).forEach { chunk ->
            val mapped =
                chunk.mapIndexed { idx, s ->
                    VodSeriesEntity(
                        seriesId = s.series_id,
                        categoryId = s.category_id,
                        name = s.name,
                        cover = s.cover,
                        lastModified = s.last_modified,
                        pageOrder = idx,
                    )
                }
            dao.upsertSeries(mapped)
        }
    }

    suspend fun syncMoviesForCategory(categoryId: String?) {
        // On failure the method returns without writing anything, leaving existing rows untouched.
        val streams = withContext(Dispatchers.IO) { api.getVodStreams(categoryId) }.getOrNull() ?: return
        val entities =
            streams.mapIndexed { index, s ->
                VodMovieEntity(
                    streamId = s.stream_id,
                    categoryId = categoryId,
                    name = s.name,
                    streamIcon = s.stream_icon,
                    containerExtension = s.container_extension,
                    added = s.added,
                    pageOrder = index,
                )
            }
        dao.upsertMovies(entities)
    }

    suspend fun syncSeriesForCategory(categoryId: String?) {
        // Mirrors syncMoviesForCategory: a failure returns early, and the argument's categoryId is
        // stored on each row.
        val list = withContext(Dispatchers.IO) { api.getSeries(categoryId) }.getOrNull() ?: return
        val entities =
            list.mapIndexed { index, s ->
                VodSeriesEntity(
                    seriesId = s.series_id,
                    categoryId = categoryId,
                    name = s.name,
                    cover = s.cover,
                    lastModified = s.last_modified,
                    pageOrder = index,
                )
            }
        dao.upsertSeries(entities)
    }

    /**
     * associateBy keeps the last row for a repeated categoryId, and null can appear as a key.
     */
    suspend fun topMoviesByCategory(): Map<String?, VodMovieEntity> =
        dao.topMoviesByCategory().associateBy { it.categoryId }

    suspend fun topSeriesByCategory(): Map<String?, VodSeriesEntity> =
        dao.topSeriesByCategory().associateBy { it.categoryId }

    /**
     * Results are capped at 40 unless a limit is given.
     */
    suspend fun searchMovies(query: String, limit: Int = 40): List<VodStream> =
        dao.searchMovies(query, limit).map {
            VodStream(it.name, it.streamId, it.streamIcon, EMPTY_BACKDROP, it.containerExtension, it.categoryId, it.added)
        }

    suspend fun searchSeries(query: String, limit: Int = 40): List<SeriesStream> =
        dao.searchSeries(query, limit).map {
            SeriesStream(it.name, it.seriesId, it.cover, EMPTY_BACKDROP, it.categoryId, it.lastModified)
        }

    suspend fun adultCategoryIds(): Set<String?> {
        // first() takes a single current snapshot of each flow instead of collecting updates.
        val vodCategories = dao.observeMovieCategories().first().orEmpty()
        val seriesCategories = dao.observeSeriesCategories().first().orEmpty()
        // Movie and series ids are merged into one set, so an id that matches in both kinds
        // appears once.
        return (vodCategories + seriesCategories)
            .filter { category ->
                CategoryKeywords.matches(category.categoryName, CategoryKeywords.ADULT_CATEGORY)
            }
            .map { it.categoryId }
            .toSet()
    }

    /**
     * Returns null when the movie is not in the local table.
     */
    suspend fun getMovieById(movieId: Int): VodStream? =
        dao.getMovie(movieId)?.let {
            VodStream(it.name, it.streamId, it.streamIcon, EMPTY_BACKDROP, it.containerExtension, it.categoryId, it.added)
        }

    suspend fun getMovieEntity(movieId: Int): VodMovieEntity? = dao.getMovie(movieId)

    suspend fun movieCategoryId(movieId: Int): String? {
        return dao.getMovie(movieId)?.categoryId
    }

    suspend fun recentMovieEntities(limit: Int): List<VodMovieEntity> = dao.recentMovies(limit)

    suspend fun recentSeriesEntities(limit: Int): List<VodSeriesEntity> = dao.recentSeries(limit)

    suspend fun movieEntitiesByIds(ids: Collection<Int>): List<VodMovieEntity> {
        // Ids are queried in batches of 500 and the results are concatenated in batch order. For
        // example, 1200 ids make three DAO calls (500, 500, 200).
        return ids.toList().chunked(500).flatMap { chunk -> dao.moviesByIds(chunk) }
    }

    suspend fun seriesEntitiesByIds(ids: Collection<Int>): List<VodSeriesEntity> {
        // Same 500-id batching as movieEntitiesByIds.
        return ids.toList().chunked(500).flatMap { chunk -> dao.seriesByIds(chunk) }
    }

    suspend fun searchMovieEntities(query: String, limit: Int): List<VodMovieEntity> =
        dao.searchMovies(query, limit)

    suspend fun searchSeriesEntities(query: String, limit: Int): List<VodSeriesEntity> =
        dao.searchSeries(query, limit)

    /**
     * Returns null when the series is not stored locally.
     */
    suspend fun getSeriesById(seriesId: Int): SeriesStream? =
        dao.getSeries(seriesId)?.let {
            SeriesStream(it.name, it.seriesId, it.cover, EMPTY_BACKDROP, it.categoryId, it.lastModified)
        }

    suspend fun getSeriesEntity(seriesId: Int): VodSeriesEntity? = dao.getSeries(seriesId)

    suspend fun seriesCategoryId(seriesId: Int): String? {
        return dao.getSeries(seriesId)?.categoryId
    }

    suspend fun getEpisodesForSeries(seriesId: Int) = dao.getEpisodesForSeries(seriesId)

    suspend fun syncCategoriesMatching(categoryIds: List<String>, isSeries: Boolean) {
        // Categories are synced one at a time, each awaited before the next. A category whose
        // request fails is skipped without stopping the loop.
        categoryIds.forEach { categoryId ->
            if (isSeries) syncSeriesForCategory(categoryId) else syncMoviesForCategory(categoryId)
        }
    }
}
