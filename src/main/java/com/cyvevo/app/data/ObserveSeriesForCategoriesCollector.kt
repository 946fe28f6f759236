/*
 * Converts each series-entity list from upstream into a SeriesStream list of equal order, copying
 * name, series id, cover, category and last-modified time.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodSeriesEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveSeriesForCategoriesCollector<T>(
    private val downstream: FlowCollector<List<SeriesStream>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as List<VodSeriesEntity>
        downstream.emit(list.map {
            SeriesStream(
                it.name,
                it.seriesId,
                it.cover,
                VodRepositoryKt.EMPTY_BACKDROP,
                it.categoryId,
                it.lastModified
            )
        })
    }
}
