/*
 * Fills the caller's slider and poster deferreds one after the other, once highlights have
 * finished.
 */
package com.cyvevo.app.data

import catalog.SliderArtworkSource
import android.content.Context
import com.cyvevo.app.network.XtreamApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal suspend fun warmUpSliderAndPosters(
    highlightsDeferred: Deferred<*>,
    sliderDeferred: CompletableDeferred<SliderArtworks?>,
    postersDeferred: CompletableDeferred<Any?>,
    appContext: Context,
    api: XtreamApi
) {
    // Slider loading starts only after highlights complete.
    highlightsDeferred.await()
    // A failed load completes the slider with null, so anyone awaiting it still resumes.
    sliderDeferred.complete(
        runCatching { SliderArtworkSource.load() }.getOrNull()
    )
    postersDeferred.complete(VodPrefetchCache.fetchEnrichedPosters(appContext, api))
}
