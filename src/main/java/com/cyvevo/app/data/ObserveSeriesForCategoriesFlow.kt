/*
 * Adapts a series-entity flow into SeriesStream lists, and each collection runs the upstream once
 * through ObserveSeriesForCategoriesCollector into the caller's collector.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodSeriesEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveSeriesForCategoriesFlow(
    private val flow: Flow<List<VodSeriesEntity>>
) : Flow<List<SeriesStream>> {
    override suspend fun collect(collector: FlowCollector<List<SeriesStream>>) {
        flow.collect(ObserveSeriesForCategoriesCollector(collector))
    }
}
