package com.belbenix.unitvpro

/** A TMDB movie; the names are TMDB's JSON keys. */
data class TmdbMovie(
    val title: String?,
    val overview: String?,
    val poster_path: String?,
    val backdrop_path: String?
)
