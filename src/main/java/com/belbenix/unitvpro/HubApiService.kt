/*
 * Retrofit interface that fetches the hub config, with a default key of "app01".
 */
package com.belbenix.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface HubApiService {
    @GET("api/config.php")
    fun getConfig(@Query("key") key: String = "app01"): Call<HubConfigResponse>
}
