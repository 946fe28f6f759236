package com.belbenix.unitvpro;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * HTTP clients and Retrofit services. The Xtream and panel services are built once per base URL.
 * Streams use their own client (own dispatcher and pool), so shutdownStreamingTransfers stops
 * playback downloads without touching API calls. Both resolve hosts through AntiBlockDns. The
 * services' callbacks run on the main thread.
 */
public final class NetworkManager {

    /** The hub config (api/config.php) is served by the panel. */
    private static final String HUB_URL = "https://panel.example/";

    private final OkHttpClient okHttpClient;
    private final OkHttpClient streamingOkHttpClient;
    private final Executor mainExecutor;
    private final Map<String, XtreamApiService> xtreamApis = new ConcurrentHashMap<>();
    private final Map<String, PanelApiService> panelApis = new ConcurrentHashMap<>();
    private volatile HubApiService hubApi;

    public NetworkManager(Context context) {
        AntiBlockDns dns = new AntiBlockDns(context);
        mainExecutor = ContextCompat.getMainExecutor(context);
        okHttpClient = new OkHttpClient.Builder()
                .dns(dns)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        streamingOkHttpClient = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher())
                .connectionPool(new ConnectionPool())
                .dns(dns)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public OkHttpClient getStreamingOkHttpClient() {
        return streamingOkHttpClient;
    }

    /** {@code dns} is the server the user typed, e.g. {@code http://host:8080}. */
    public XtreamApiService getXtreamApi(String dns) {
        return xtreamApis.computeIfAbsent(baseUrl(dns),
                url -> retrofit(url).create(XtreamApiService.class));
    }

    public PanelApiService getPanelApi(String url) {
        return panelApis.computeIfAbsent(baseUrl(url),
                base -> retrofit(base).create(PanelApiService.class));
    }

    public HubApiService getHubApi() {
        if (hubApi == null) {
            hubApi = retrofit(HUB_URL).create(HubApiService.class);
        }
        return hubApi;
    }

    /** Cancels every stream download in flight and drops the idle stream connections. */
    public void shutdownStreamingTransfers() {
        streamingOkHttpClient.dispatcher().cancelAll();
        streamingOkHttpClient.connectionPool().evictAll();
    }

    private Retrofit retrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .callbackExecutor(mainExecutor)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static String baseUrl(String url) {
        String u = url == null ? "" : url.trim();
        return u.endsWith("/") ? u : u + "/";
    }
}
