/*
 * Turns a flow of series entity lists into a flow of SeriesStream lists, mapping each upstream
 * list element by element and re-emitting it. Nothing runs until collect is called, and each
 * upstream emission yields exactly one downstream emission, in the same order, with no buffering.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodSeriesEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveSeriesForCategoryFlow(
    private val flow: Flow<List<VodSeriesEntity>>
) : Flow<List<SeriesStream>> {

    override suspend fun collect(collector: FlowCollector<List<SeriesStream>>) {
        // Collecting here makes this flow cold, so each downstream collector restarts the source.
        flow.collect(
            object : FlowCollector<List<VodSeriesEntity>> {
                override suspend fun emit(value: List<VodSeriesEntity>) {
                    collector.emit(
                        value.map {
                            // backdrop_path is never read from the entity; every item gets
                            // VodRepositoryKt.EMPTY_BACKDROP.
                            SeriesStream(
                                name = it.name,
                                series_id = it.seriesId,
                                cover = it.cover,
                                backdrop_path = VodRepositoryKt.EMPTY_BACKDROP,
                                category_id = it.categoryId,
                                last_modified = it.lastModified
                            )
                        }
                    )
                }
            }
        )
    }
}
