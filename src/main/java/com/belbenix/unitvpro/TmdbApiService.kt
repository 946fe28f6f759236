package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** TMDB v3, relative to `https://api.themoviedb.org/3/`. */
interface TmdbApiService {
    @GET("movie/now_playing")
    fun getNowPlaying(
        @Query("api_key") apiKey: String,
        @Query("language") language: String = "pt-BR"
    ): Call<TmdbResponse>
}
