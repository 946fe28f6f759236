/*
 * Presents a movie-entity flow as VodStream lists, where collecting runs the upstream once through
 * ObserveRecentMoviesCollector into the caller's collector.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodMovieEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveRecentMoviesFlow(
    private val flow: Flow<List<VodMovieEntity>>
) : Flow<List<VodStream>> {
    override suspend fun collect(collector: FlowCollector<List<VodStream>>) {
        flow.collect(ObserveRecentMoviesCollector(collector))
    }
}
