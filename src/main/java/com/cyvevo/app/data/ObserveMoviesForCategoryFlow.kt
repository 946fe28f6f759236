/*
 * Exposes a movie-entity flow as VodStream lists, with each collect call routing upstream
 * emissions through ObserveMoviesForCategoryCollector to the caller.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodMovieEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMoviesForCategoryFlow(
    private val flow: Flow<List<VodMovieEntity>>
) : Flow<List<VodStream>> {
    override suspend fun collect(collector: FlowCollector<List<VodStream>>) {
        flow.collect(ObserveMoviesForCategoryCollector(collector))
    }
}
