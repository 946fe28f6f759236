/*
 * Builds the hub's rows from the local database and saved playback progress. Continue-watching
 * rows come from progress entries keyed "vod_<id>" or "series_<seriesId>_<episodeId>", looked up
 * through the DAO and kept only if their category is allowed. Release rows come from the DAO's
 * recent lists, limited to release categories. loadCategories supplies those category lists, minus
 * adult ones, and preload runs loadCategories, build and HubRowsCache in that order on a
 * background IO scope.
 */
package com.cyvevo.app.data

import android.content.Context
import com.cyvevo.app.data.db.UniTvDatabase
import com.cyvevo.app.data.db.VodDao
import java.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Constrói as [HubRows] do hub a partir do banco local. O pré-aquecimento
 * ([preload]) roda em background e popula o [HubRowsCache].
 */
object HubRowsBuilder {

    /**
     * The SupervisorJob means one failed preload does not cancel the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Monta as linhas do Hub a partir do banco local. */
    suspend fun build(
        context: Context,
        dao: VodDao,
        movieCategories: List<VodCategory>,
        seriesCategories: List<VodCategory>,
    ): HubRows {
        // Progress as a fraction of the duration: 30000 ms of 120000 ms gives 0.25, a position
        // past the end is clamped to 1, and a zero or unknown duration gives 0.
        fun frac(entry: PlaybackProgressStore.ProgressEntry): Float =
            if (entry.durationMs > 0L) {
                (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f)
            } else 0f

        // The progress version is read before any rows are built and is returned with them as
        // progressVersion.
        val cloudMs = PlaybackProgressStore.version.get()
        val vodCatIds = movieCategories.map { it.category_id }.toSet()
        val seriesCatIds = seriesCategories.map { it.category_id }.toSet()
        // Specialty categories are dropped first, and release-named ones are preferred among the
        // rest. If no remaining category has a release name, every remaining category counts, so
        // the row still has a source.
        val novidadeCatIds = run {
            val cats = movieCategories.filterNot { isSpecialtyCategory(it.category_name) }
            val launch = cats.filter { isReleaseCategory(it.category_name) }
            launch.ifEmpty { cats }
        }.map { it.category_id }.toSet()
        val novidadeSeriesCatIds = run {
            val cats = seriesCategories.filterNot { isSpecialtyCategory(it.category_name) }
            val launch = cats.filter { isReleaseCategory(it.category_name) }
            launch.ifEmpty { cats }
        }.map { it.category_id }.toSet()
        val allProgress = PlaybackProgressStore.allEntries(context)

        // For example, "vod_42" gives id 42. A non-numeric id, a movie missing from the database
        // or a movie outside the allowed categories is skipped. At most 12 cards are kept, in the
        // order allEntries returns them.
        val continueWatching = allProgress.filter { it.key.startsWith("vod_") }
            .mapNotNull { entry ->
                val id = entry.key.removePrefix("vod_").toIntOrNull() ?: return@mapNotNull null
                val movie = dao.getMovie(id) ?: return@mapNotNull null
                // An empty category set turns this filter off instead of rejecting every movie.
                if (vodCatIds.isNotEmpty() && movie.categoryId !in vodCatIds) return@mapNotNull null
                HubCard(isSeries = false, id = id, title = cleanTitle(movie.name), imageUrl = movie.streamIcon,
                    progress = frac(entry), rating = movie.rating, year = movie.year)
            }.take(12)

        // Cada série aparece uma única vez (a primeira entrada de progresso encontrada).
        val seenSeries = HashSet<Int>()
        // For example, "series_7_1203" gives series 7 and episode "1203". A key with no
        // underscore, or one that starts with an underscore, is rejected because sep is then -1 or
        // 0.
        val continueWatchingSeries = allProgress.filter { it.key.startsWith("series_") }
            .mapNotNull { entry ->
                val rest = entry.key.removePrefix("series_")
                val sep = rest.indexOf('_')
                if (sep <= 0) return@mapNotNull null
                val seriesId = rest.substring(0, sep).toIntOrNull() ?: return@mapNotNull null
                // The series is marked as seen before the database lookup. Its first entry in
                // allEntries order decides the card's progress and episode, and any later entries
                // for it are skipped.
                if (!seenSeries.add(seriesId)) return@mapNotNull null
                val episodeId = rest.substring(sep + 1)
                val series = dao.getSeries(seriesId) ?: return@mapNotNull null
                if (seriesCatIds.isNotEmpty() && series.categoryId !in seriesCatIds) return@mapNotNull null
                // A missing episode does not drop the card; the subtitle just stays empty.
                val episode = dao.getEpisodesForSeries(seriesId).find { it.episodeId == episodeId }

                HubCard(
                    id = seriesId,
                    title = cleanTitle(series.name),
                    imageUrl = series.cover,
                    progress = frac(entry),
                    subtitle = episode?.let { "T${it.seasonNum} • Ep ${it.episodeNum}" } ?: "",
                    rating = series.rating,
                    year = series.year,
                    isSeries = true
                )
            }
            .take(12)

        // Cede a vez a outras corrotinas entre as etapas pesadas.
        yield()

        val nowYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        val recentMovies = if (novidadeCatIds.isEmpty()) emptyList() else {
            // Up to 1500 recent movies are filtered by release category and a non-animation genre.
            // Duplicates are then removed by normalized title, keeping the first one the DAO
            // returned.
            val candidates = dao.recentMovies(1500)
                .filter { it.categoryId in novidadeCatIds &&
                    !CategoryKeywords.INSTANCE.matches(it.genre, listOf("ANIMA")) }
                .distinctBy { normTitle(it.name) }
            // If fewer than 6 titles are from this year or last year, all the candidates are used
            // instead. The list is capped at 20 either way.
            val recentOnly = candidates.filter { recente(nowYear, it.year) }
            // Poucos títulos do ano: usa todos os candidatos da categoria.
            (if (recentOnly.size >= 6) recentOnly else candidates)
                .take(20)
                .map { HubCard(isSeries = false, id = it.streamId, title = cleanTitle(it.name), imageUrl = it.streamIcon, rating = it.rating, year = it.year) }
        }

        yield()

        // Series follow the same steps as movies, with the same 1500, 6 and 20 limits.
        val newSeries = if (novidadeSeriesCatIds.isEmpty()) emptyList() else {
            val candidates = dao.recentSeries(1500)
                .filter { it.categoryId in novidadeSeriesCatIds &&
                    !CategoryKeywords.INSTANCE.matches(it.genre, listOf("ANIMA")) }
                .distinctBy { normTitle(it.name) }
            val recentOnly = candidates.filter { recente(nowYear, it.year) }
            (if (recentOnly.size >= 6) recentOnly else candidates)
                .take(20)
                .map { HubCard(isSeries = true, id = it.seriesId, title = cleanTitle(it.name), imageUrl = it.cover, rating = it.rating, year = it.year) }
        }


        return HubRows(
            continueMovies = continueWatching,
            continueSeries = continueWatchingSeries,
            releasesMovies = recentMovies,
            releasesSeries = newSeries,
            progressVersion = cloudMs,
            builtAtMs = System.currentTimeMillis(),
        )
    }

    /** Carrega categorias de Filmes e Series do banco, ja filtrando as
     *  marcadas como adultas. */
    suspend fun loadCategories(
        context: Context,
        dao: VodDao,
    ): Pair<List<VodCategory>, List<VodCategory>> {
        // first() takes the current emission of each category flow instead of observing it.
        val movies = dao.observeMovieCategories().first()
            .map { VodCategory(it.categoryId, it.categoryName) }
            .filterNot { AdultCategoryConfig.INSTANCE.isAdultVodCategory(context, it.category_id, it.category_name) }
        val series = dao.observeSeriesCategories().first()
            .map { VodCategory(it.categoryId, it.categoryName) }
            .filterNot { AdultCategoryConfig.INSTANCE.isAdultSeriesCategory(context, it.category_id, it.category_name) }
        return movies to series
    }

    /**
     * A missing or non-numeric year never counts as recent. When nowYear is N, the years N-1, N
     * and anything later count.
     */
    private fun recente(nowYear: Int, year: String?): Boolean {
        val y = year?.toIntOrNull() ?: return false  // sem ano -> nao e "novo" com certeza
        return y >= nowYear - 1
    }

    private fun isReleaseCategory(s: String): Boolean = CategoryKeywords.INSTANCE.matches(s,
        listOf("LANÇAMENTO", "LANCAMENTO", "NOVIDADE"))

    fun isSpecialtyCategory(name: String): Boolean = CategoryKeywords.INSTANCE.matches(name,
        CategoryKeywords.INSTANCE.getANIME_SERIES_CATEGORY() + CategoryKeywords.INSTANCE.getKIDS_VOD_CATEGORY() +
            listOf("DORAMA", "HENTAI", "TOKUSATSU"))

    /**
     * For example, "Filme [LEG] (2014)" becomes "Filme".
     */
    fun cleanTitle(s: String): String {
        // Remove ano entre parênteses: "Interestelar (2014)" → "Interestelar"
        var clean = s.replace(Regex("\\s*\\(\\d{4}\\)"), "")
        // Remove marca curta entre colchetes (até 4 caracteres): "Filme [LEG]"
        clean = clean.replace(Regex("\\s*\\[[^\\]]{1,4}]"), "")
        // Remove espaços duplos deixados pela limpeza
        clean = clean.replace(Regex("\\s{2,}"), " ").trim()
        // If cleaning leaves nothing, as with "(2014)", the original text is returned.
        return clean.ifBlank { s }
    }

    /**
     * Builds the key used to remove duplicates. Accents are split off by NFD and removed,
     * bracketed or parenthesized text and punctuation become spaces, and each run of these
     * collapses to a single space. For example, "Ação (2014)" becomes "acao".
     */
    fun normTitle(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").replace(Regex("\\(.*?\\)|\\[.*?]"), " ")
            .replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * Pré-aquecimento: dispara a construção do Hub em background a partir das
     * categorias do banco local, populando [HubRowsCache]. Se já houver cache
     * fresco, não faz nada.
     */
    fun preload(context: Context) {
        // The application context is used because the coroutine can outlive the caller's context.
        val appContext = context.applicationContext
        scope.launch {
            try {
                // Se já temos cache fresco, não reconstrói.
                if (HubRowsCache.INSTANCE.fresh() != null) return@launch
                val dao = UniTvDatabase.get(appContext).vodDao()
                val (movieCats, seriesCats) = loadCategories(appContext, dao)
                // With no categories there is nothing to build.
                if (movieCats.isEmpty() && seriesCats.isEmpty()) return@launch
                val rows = build(appContext, dao, movieCats, seriesCats)
                // An empty result is not stored, so the cache stays as it was.
                if (!rows.isEmpty()) {
                    HubRowsCache.INSTANCE.setRows(rows)
                }
            } catch (e: Throwable) {
                // Pré-aquecimento é opcional: falhas são ignoradas.
            }
        }
    }
}
