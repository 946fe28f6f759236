/*
 * Wraps a category-entity flow, and each collect call collects upstream through
 * ObserveSeriesCategoriesCollector and delivers VodCategory lists to the caller.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodCategoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveSeriesCategoriesFlow(
    private val flow: Flow<List<VodCategoryEntity>>
) : Flow<List<VodCategory>> {
    override suspend fun collect(collector: FlowCollector<List<VodCategory>>) {
        flow.collect(ObserveSeriesCategoriesCollector(collector))
    }
}
