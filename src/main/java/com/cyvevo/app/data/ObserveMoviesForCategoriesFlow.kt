/*
 * Adapts a movie-entity flow into a VodStream flow, with each collection running the upstream
 * through ObserveMoviesForCategoriesCollector for the caller.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodMovieEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMoviesForCategoriesFlow(
    private val flow: Flow<List<VodMovieEntity>>
) : Flow<List<VodStream>> {
    override suspend fun collect(collector: FlowCollector<List<VodStream>>) {
        flow.collect(ObserveMoviesForCategoriesCollector(collector))
    }
}
