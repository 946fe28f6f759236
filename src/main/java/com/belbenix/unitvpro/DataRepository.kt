/*
 * Fetches an account's live, movie and series categories and stream lists, keeps them in
 * DataHolder, and saves them to SharedPreferences under an account fingerprint so a later start
 * can load them from disk. preloadAllDataSequentially is the entry point. It tries loadFromCache
 * first. On a hit it reports full progress and schedules refreshCacheSilently 10 s later;
 * otherwise it runs the six suspend loaders in a fixed order with pauses, then calls saveToCache.
 * The callback-style load* methods answer from DataHolder when it already holds data and fall back
 * to one Retrofit call otherwise. The panel, login and EPG calls always go to the network.
 * refreshJob is the only mutable field, replaced or cancelled whenever a refresh is scheduled or
 * the cache is cleared.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps no lists itself: every loader reads and writes DataHolder, so all instances share the same
 * data.
 */
class DataRepository(
    private val networkManager: NetworkManager,
    val dnsManager: DnsManager
) {

    private val PANEL_URL = "https://panel.example/"
    private val gson = Gson()
    private val TAG = "DataRepository"

    // ── Cache ────────────────────────────────────────────────────────────────
    private val CACHE_PREFS = "app_cache_unitv"
    /** Chave do cache que identifica a conta (DNS, usuário e senha) dos dados salvos. */
    private val KEY_CACHE_ACCOUNT = "cache_account_key"

    /**
     * Volatile so a write from one thread is seen by another. It holds the pending background
     * refresh, which a new preload or a cache clear cancels before that refresh can write over the
     * data.
     */
    @Volatile
    private var refreshJob: Job? = null

    private fun cacheAccountKey(dns: String, user: String, pass: String): String =
        dns.trimEnd('/') + "|" + user + "|" + pass

    /** Remove os dados persistidos no cache local e os dados em memória. */
    fun clearLocalSessionCache(context: Context) {
        // Cancelled first so a queued refresh cannot save the cache again right after it is wiped.
        refreshJob?.cancel()
        refreshJob = null
        try {
            // commit() writes synchronously, so the prefs are empty once this returns, unlike the
            // apply() used in saveToCache.
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao limpar prefs de cache: ${e.message}")
        }
        DataHolder.clearStreamingData()
    }

    /**
     * Gives callers outside this class the same Xtream client that the loaders build for a DNS.
     */
    fun getXtreamApi(dns: String): XtreamApiService = networkManager.getXtreamApi(dns)

    /**
     * Returns at once on a cache hit. Otherwise it suspends through all six network steps plus 15
     * s of fixed delays. On the network path onProgress is invoked on the IO dispatcher, not the
     * caller's thread.
     */
    suspend fun preloadAllDataSequentially(
        dns: String,
        user: String,
        pass: String,
        onProgress: (completed: Int, total: Int) -> Unit
    ) {
        // The application context lets the prefs be read and written without tying them to any
        // Activity.
        val context = UnitVApp.instance.applicationContext

        // A hit needs the same account fingerprint and a non-empty live stream list; anything else
        // falls through to the full network load.
        if (loadFromCache(context, dns, user, pass)) {
            Log.d(TAG, "Dados carregados do cache local.")
            // Reports 6 of 6 straight away, so a progress display completes immediately on a cache
            // hit.
            onProgress(6, 6)
            DataHolder.dataLoaded = true
            // Only one silent refresh is kept pending. The new one runs in its own IO scope rather
            // than the caller's, so it outlives this call.
            refreshJob?.cancel()
            refreshJob = CoroutineScope(Dispatchers.IO).launch {
                // The refresh starts only 10 s after the cached data has been put in place.
                delay(10_000)
                refreshCacheSilently(dns, user, pass)
            }
            return
        }

        // Each step reports ++completed, so callers see 1/6 through 6/6 in order.
        val total = 6
        var completed = 0

        // Each loader swallows its own errors. A failed step leaves its DataHolder list as it was,
        // and the sequence still continues and still saves.
        withContext(Dispatchers.IO) {
            loadLiveCategoriesSuspend(dns, user, pass); onProgress(++completed, total)
            // The pauses add up to 15 s (1.5 + 1.5 + 2 + 5 + 5), with the longest around the large
            // stream lists.
            delay(1500)

            loadVodCategoriesSuspend(dns, user, pass); onProgress(++completed, total)
            delay(1500)

            loadSeriesCategoriesSuspend(dns, user, pass); onProgress(++completed, total)
            delay(2000)

            loadLiveStreamsSuspend(dns, user, pass); onProgress(++completed, total)
            delay(5000)

            loadVodStreamsSuspend(dns, user, pass); onProgress(++completed, total)
            delay(5000)

            loadSeriesSuspend(dns, user, pass); onProgress(++completed, total)

            // Saved even when some steps failed, so the cache can hold an empty or older list for
            // that step. loadFromCache rejects it only when live streams are empty.
            saveToCache(context, dns, user, pass)
            // Set only after the save has been queued, still inside the IO block.
            DataHolder.dataLoaded = true
        }
    }

    /**
     * Re-fetches the same six lists with longer pauses (5 + 5 + 8 + 8 + 8 = 34 s) and replaces a
     * list only on a successful response. A thrown exception stops the remaining steps and skips
     * the save, leaving the earlier data in memory and on disk.
     */
    suspend fun refreshCacheSilently(dns: String, user: String, pass: String) {
        try {
            val api = networkManager.getXtreamApi(dns)
            // A successful response with no body replaces the list with an empty one.
            val lCat = api.getLiveCategoriesSuspend(user, pass); if (lCat.isSuccessful) DataHolder.liveCategories = lCat.body() ?: emptyList()
            delay(5000)
            val vCat = api.getVodCategoriesSuspend(user, pass); if (vCat.isSuccessful) DataHolder.vodCategories = vCat.body() ?: emptyList()
            delay(5000)
            val sCat = api.getSeriesCategoriesSuspend(user, pass); if (sCat.isSuccessful) DataHolder.seriesCategories = sCat.body() ?: emptyList()
            delay(8000)
            val lStr = api.getLiveStreamsSuspend(user, pass); if (lStr.isSuccessful) DataHolder.liveStreams = lStr.body() ?: emptyList()
            delay(8000)
            val vStr = api.getVodStreamsSuspend(user, pass); if (vStr.isSuccessful) DataHolder.allMovies = vStr.body() ?: emptyList()
            delay(8000)
            val sStr = api.getSeriesSuspend(user, pass); if (sStr.isSuccessful) DataHolder.allSeries = sStr.body() ?: emptyList()

            // Written back under the same account fingerprint, which also refreshes last_update.
            val context = UnitVApp.instance.applicationContext
            saveToCache(context, dns, user, pass)
            Log.d(TAG, "Cache atualizado em background silencioso.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro na atualização silenciosa: ${e.message}")
        }
    }

    /**
     * Serialises all six DataHolder lists to JSON beside the fingerprint. apply() writes
     * asynchronously, so the data may not be on disk yet when this returns. Errors are logged and
     * not rethrown.
     */
    fun saveToCache(context: Context, dns: String, user: String, pass: String) {
        try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString(KEY_CACHE_ACCOUNT, cacheAccountKey(dns, user, pass))
                putString("live_cat", gson.toJson(DataHolder.liveCategories))
                putString("vod_cat", gson.toJson(DataHolder.vodCategories))
                putString("series_cat", gson.toJson(DataHolder.seriesCategories))
                putString("live_streams", gson.toJson(DataHolder.liveStreams))
                putString("vod_streams", gson.toJson(DataHolder.allMovies))
                putString("series_streams", gson.toJson(DataHolder.allSeries))
                putLong("last_update", System.currentTimeMillis())
                apply()
            }
            Log.i(TAG, "Dados salvos no cache local.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar cache: ${e.message}")
        }
    }

    /**
     * Fills DataHolder from the prefs and returns true only when the stored fingerprint matches
     * this account and the restored live stream list is non-empty.
     */
    private fun loadFromCache(
        context: Context,
        dns: String,
        user: String,
        pass: String
    ): Boolean {
        return try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            // The live_streams key serves as the marker that a save happened at all.
            if (!prefs.contains("live_streams")) return false
            val expected = cacheAccountKey(dns, user, pass)
            val stored = prefs.getString(KEY_CACHE_ACCOUNT, null)
            // A missing fingerprint counts as a mismatch, so data saved for another account or DNS
            // is not loaded.
            if (stored == null || stored != expected) {
                Log.d(TAG, "Cache ignorado: conta diferente da sessão atual.")
                return false
            }

            // A missing key falls back to "[]", an empty list, and the TypeToken tells Gson which
            // element type to build. These assignments happen before the final emptiness check, so
            // a false result can still leave these values in DataHolder.
            DataHolder.liveCategories =
                gson.fromJson(prefs.getString("live_cat", "[]"), object : TypeToken<List<Category>>() {}.type)
            DataHolder.vodCategories =
                gson.fromJson(prefs.getString("vod_cat", "[]"), object : TypeToken<List<Category>>() {}.type)
            DataHolder.seriesCategories =
                gson.fromJson(prefs.getString("series_cat", "[]"), object : TypeToken<List<Category>>() {}.type)
            DataHolder.liveStreams =
                gson.fromJson(prefs.getString("live_streams", "[]"), object : TypeToken<List<LiveStream>>() {}.type)
            DataHolder.allMovies =
                gson.fromJson(prefs.getString("vod_streams", "[]"), object : TypeToken<List<VodStream>>() {}.type)
            DataHolder.allSeries =
                gson.fromJson(prefs.getString("series_streams", "[]"), object : TypeToken<List<SeriesStream>>() {}.type)

            // An empty live stream list turns the cache into a miss and forces the full network
            // load.
            DataHolder.liveStreams.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao carregar cache: ${e.message}")
            false
        }
    }

    /**
     * Each suspend loader makes one request and replaces its DataHolder list only on a successful
     * status. Errors are printed and swallowed so the preload sequence keeps going.
     */
    private suspend fun loadLiveCategoriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getLiveCategoriesSuspend(user, pass); if (r.isSuccessful) DataHolder.liveCategories = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodCategoriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getVodCategoriesSuspend(user, pass); if (r.isSuccessful) DataHolder.vodCategories = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesCategoriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getSeriesCategoriesSuspend(user, pass); if (r.isSuccessful) DataHolder.seriesCategories = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadLiveStreamsSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getLiveStreamsSuspend(user, pass); if (r.isSuccessful) DataHolder.liveStreams = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodStreamsSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getVodStreamsSuspend(user, pass); if (r.isSuccessful) DataHolder.allMovies = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesSuspend(dns: String, user: String, pass: String) {
        try { val r = networkManager.getXtreamApi(dns).getSeriesSuspend(user, pass); if (r.isSuccessful) DataHolder.allSeries = r.body() ?: emptyList() } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Any non-empty in-memory list is returned without a request, calling back synchronously on
     * the caller's thread. Otherwise one asynchronous call is made, and its callback runs on
     * Retrofit's callback executor, the main thread by default on Android. An error status or a
     * network failure reaches the callback as an empty list, and a fetched result is not stored in
     * DataHolder.
     */
    fun loadLiveCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        if (DataHolder.liveCategories.isNotEmpty()) { callback(DataHolder.liveCategories); return }
        networkManager.getXtreamApi(dns).getLiveCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                callback(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    fun loadLiveStreams(dns: String, user: String, pass: String, callback: (List<LiveStream>) -> Unit) {
        if (DataHolder.liveStreams.isNotEmpty()) { callback(DataHolder.liveStreams); return }
        networkManager.getXtreamApi(dns).getLiveStreams(user, pass).enqueue(object : Callback<List<LiveStream>> {
            override fun onResponse(call: Call<List<LiveStream>>, response: Response<List<LiveStream>>) {
                callback(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<LiveStream>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    fun loadVodStreams(dns: String, user: String, pass: String, categoryId: String, callback: (List<VodStream>) -> Unit) {
        if (DataHolder.allMovies.isNotEmpty()) {
            // Category "0" means all: the whole list is returned unfiltered, and over the network
            // the category is sent as null. Any other value, such as "12", keeps only movies whose
            // categoryId is exactly "12".
            val filtered = if (categoryId == "0") DataHolder.allMovies else DataHolder.allMovies.filter { it.categoryId == categoryId }
            callback(filtered); return
        }
        networkManager.getXtreamApi(dns).getVodStreams(user, pass, "get_vod_streams", if (categoryId == "0") null else categoryId).enqueue(object : Callback<List<VodStream>> {
            override fun onResponse(call: Call<List<VodStream>>, response: Response<List<VodStream>>) {
                callback(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<VodStream>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    /**
     * Same category rule and cache-first path as loadVodStreams, applied to DataHolder.allSeries
     * and the get_series action.
     */
    fun loadSeries(dns: String, user: String, pass: String, categoryId: String, callback: (List<SeriesStream>) -> Unit) {
        if (DataHolder.allSeries.isNotEmpty()) {
            val filtered = if (categoryId == "0") DataHolder.allSeries else DataHolder.allSeries.filter { it.categoryId == categoryId }
            callback(filtered); return
        }
        networkManager.getXtreamApi(dns).getSeries(user, pass, "get_series", if (categoryId == "0") null else categoryId).enqueue(object : Callback<List<SeriesStream>> {
            override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                callback(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    /**
     * Same cache-first pattern as loadLiveCategories, for series categories.
     */
    fun loadSeriesCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        if (DataHolder.seriesCategories.isNotEmpty()) { callback(DataHolder.seriesCategories); return }
        networkManager.getXtreamApi(dns).getSeriesCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                callback(response.body() ?: emptyList())
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                callback(emptyList())
            }
        })
    }

    /**
     * The callback runs only when a body is present. A non-successful response (body is null) or a
     * network failure never invokes it and only logs.
     */
    fun getPanelConfig(callback: (ConfigResponse) -> Unit) {
        networkManager.getPanelApi(PANEL_URL).getConfig().enqueue(object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                response.body()?.let(callback)
            }

            override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                Log.e(TAG, "Erro ao obter configuração do painel: ${t.message}")
            }
        })
    }

    /**
     * Like getPanelConfig, the callback fires only with a parsed body. Failures are printed and
     * the caller gets no notice.
     */
    fun checkMac(mac: String, callback: (MacResponse) -> Unit) {
        networkManager.getPanelApi(PANEL_URL).checkMac(macAddress = mac).enqueue(object : Callback<MacResponse> {
            override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
                response.body()?.let(callback)
            }

            override fun onFailure(call: Call<MacResponse>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    fun login(dns: String, user: String, pass: String, callback: (LoginResponse?) -> Unit) {
        // A network error or a missing body gives null, so the caller can try the next server.
        networkManager.getXtreamApi(dns).login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                callback(response.body())
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                t.printStackTrace()
                callback(null)
            }
        })
    }

    /**
     * Requests the short EPG for one stream id. As with the panel calls, the callback runs only
     * when a body arrives, and a failure leaves the caller without a reply.
     */
    fun getShortEpg(dns: String, user: String, pass: String, streamId: Int, callback: (ShortEpgResponse) -> Unit) {
        networkManager.getXtreamApi(dns).getShortEpg(user, pass, streamId).enqueue(object : Callback<ShortEpgResponse> {
            override fun onResponse(call: Call<ShortEpgResponse>, response: Response<ShortEpgResponse>) {
                response.body()?.let(callback)
            }

            override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }
}
