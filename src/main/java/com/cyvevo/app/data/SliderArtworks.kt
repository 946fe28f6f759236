package com.cyvevo.app.data

/** Images de fond du slider, par rubrique (films, séries, enfants). */
data class SliderArtworks(
    val movies: List<SliderArtwork>,
    val series: List<SliderArtwork>,
    val kids: List<SliderArtwork>
)
