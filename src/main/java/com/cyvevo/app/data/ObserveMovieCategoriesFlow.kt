/*
 * Wraps an entity flow, and each collect call collects the upstream once, sending every list
 * through ObserveMovieCategoriesCollector to the caller.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodCategoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMovieCategoriesFlow(
    private val flow: Flow<List<VodCategoryEntity>>
) : Flow<List<VodCategory>> {
    override suspend fun collect(collector: FlowCollector<List<VodCategory>>) {
        flow.collect(ObserveMovieCategoriesCollector(collector))
    }
}
