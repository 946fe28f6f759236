/*
 * Retrofit endpoints for games and systems; a null query argument is dropped from the request URL.
 */
package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RetroGamesApiService {
    @GET("api/games.php")
    fun getGames(
        @Query("system") system: String? = null,
        @Query("q") query: String? = null
    ): Call<RetroGamesResponse>

    @GET("api/systems.php")
    fun getSystems(): Call<RetroSystemsResponse>
}
