package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/** The panel API, relative to the panel base URL (`https://panel.example/`). */
interface PanelApiService {

    @GET("unitv/api.php")
    fun getConfig(@Query("action") action: String = "get_config"): Call<ConfigResponse>

    /** Retrofit leaves out the device label when it is null. */
    @GET("unitv/api.php")
    fun checkMac(
        @Query("action") action: String = "check_mac",
        @Query("mac") macAddress: String,
        @Query("device_label") deviceLabel: String? = null
    ): Call<MacResponse>

    @GET("user/ver_json.php")
    fun getSportsFeed(@Query("modalidade") modalidade: String): Call<SportsFeedResponse>

    /** A full feed URL that answers with a bare list of games. */
    @GET
    fun getSportsFeedListByUrl(@Url url: String): Call<List<SportsGame>>
}
