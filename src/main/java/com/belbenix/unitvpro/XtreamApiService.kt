/*
 * Declares the Retrofit GET requests to the Xtream player endpoint. Each request goes to the same
 * path with username and password as query values, and requests other than login are told apart by
 * the action parameter. Suspend methods return a Response, whose status and body the coroutine
 * caller must check; the others return a Call to be executed or enqueued. Where action has a
 * default, callers may leave it out; the category-filtered and info requests take action from the
 * caller.
 */
package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The Xtream Codes player API, relative to the server the user typed: `{dns}/player_api.php`.
 * Retrofit leaves out null query values, so a null category asks for every item.
 */
interface XtreamApiService {

    /** No action: the server answers with user_info and server_info. */
    @GET("player_api.php")
    fun login(
        @Query("username") user: String,
        @Query("password") pass: String
    ): Call<LoginResponse>

    /**
     * The default action makes this a plain two-argument call; a failed status arrives in the
     * Response rather than as an exception.
     */
    @GET("player_api.php")
    suspend fun getLiveCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getVodCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getSeriesCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getLiveStreamsSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_streams"
    ): Response<List<LiveStream>>

    /**
     * This request carries no category_id, so it returns the whole movie list in one body.
     */
    @GET("player_api.php")
    suspend fun getVodStreamsSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_streams"
    ): Response<List<VodStream>>

    @GET("player_api.php")
    suspend fun getSeriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series"
    ): Response<List<SeriesStream>>

    /**
     * Blocking or enqueued twin of the suspend category request, with the same default action.
     */
    @GET("player_api.php")
    fun getLiveCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getSeriesCategories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getLiveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_streams"
    ): Call<List<LiveStream>>

    /**
     * The caller passes the action; a null categoryId sends no filter, as the interface comment
     * describes.
     */
    @GET("player_api.php")
    fun getVodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?
    ): Call<List<VodStream>>

    @GET("player_api.php")
    fun getSeries(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?
    ): Call<List<SeriesStream>>

    /**
     * vod_id is the stream_id of a VodStream, and the body's info object becomes
     * VodInfoResponse.info, which is null when the key is absent.
     */
    @GET("player_api.php")
    fun getVodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
        @Query("vod_id") vodId: Int
    ): Call<VodInfoResponse>

    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    /**
     * action comes last so callers can pass stream_id by position and keep the default
     * get_short_epg.
     */
    @GET("player_api.php")
    fun getShortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int,
        @Query("action") action: String = "get_short_epg"
    ): Call<ShortEpgResponse>
}
