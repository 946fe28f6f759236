/*
 * Turns each movie-entity list from upstream into a VodStream list of the same size and order,
 * copying name, ids, icon, extension, category and added time.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodMovieEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveMoviesForCategoriesCollector<T>(
    private val downstream: FlowCollector<List<VodStream>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as List<VodMovieEntity>
        downstream.emit(list.map {
            VodStream(
                it.name,
                it.streamId,
                it.streamIcon,
                VodRepositoryKt.EMPTY_BACKDROP,
                it.containerExtension,
                it.categoryId,
                it.added
            )
        })
    }
}
