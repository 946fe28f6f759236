package com.belbenix.unitvpro

/** A TMDB list page; only its movies are read. */
data class TmdbResponse(
    val results: List<TmdbMovie>?
)
