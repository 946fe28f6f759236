/*
 * Talks to a server reached by a DNS, a username and a password. callApi builds a GET to the base
 * URL's /player_api.php, with the credentials, an action and extra pairs as query parameters, and
 * returns the body as text. The three getters each pass an action, its parameters and a serializer
 * to ApiListCall or ApiObjectCall. They run that work through withContext on the IO dispatcher.
 * The URL builders instead put the credentials in the path for direct playback. One OkHttpClient
 * is built per instance and shared by every request.
 */
package com.cyvevo.app.network;

import kotlin.jvm.internal.Intrinsics;

import builders.LazyBuilder;

import okhttp3.ResponseBody;

import kotlin.text.StringsKt;

import coroutines.Coroutines;
import coroutines.DispatcherProvider;

import okhttp3.Request;

import okhttp3.OkHttpClient;
import vendor.HttpResponse;
import okhttp3.HttpUrl;
import vendor.UrlBuilder;

import remote.ApiException;
import remote.ApiListCall;
import remote.ApiObjectCall;

import com.cyvevo.app.data.LiveCategory;
import com.cyvevo.app.data.LiveStream;
import com.cyvevo.app.data.SeriesInfoResponse;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

import kotlinx.serialization.KSerializer;

import stdlib.EmptyMapping;
import stdlib.StdlibKt;

public final class XtreamApi {
    public final OkHttpClient client;
    public final String dns;
    public final String password;
    public final String baseUrl;
    public final String username;

    public XtreamApi(String dns, String username, String password) {
        Intrinsics.checkNotNullParameter(dns, "dns");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        this.dns = dns;
        this.username = username;
        this.password = password;
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        this.client = new OkHttpClient(okHttpClientBuilder);
        this.baseUrl = StringsKt.trimEnd(dns, '/');
    }


    /**
     * Static helper that takes the instance explicitly. The extra map entries are added after
     * username, password and action. Any throwable, checked ones included, leaves unchanged
     * through rethrowUnchecked.
     */
    public static final String callApi(XtreamApi api, String action, Map<String, String> map) {
        try {
            String urlString = api.baseUrl + "/player_api.php";
            Intrinsics.checkNotNullParameter(urlString, "<this>");
            // A parse failure leaves build null, which is reported below as an ApiException naming
            // the raw dns rather than the trimmed base.
            HttpUrl build = null;
            try {
                UrlBuilder httpUrlBuilder = new UrlBuilder();
                httpUrlBuilder.parse(null, urlString);
                build = httpUrlBuilder.build();
            } catch (IllegalArgumentException unused) {
            }
            if (build != null) {
                UrlBuilder newBuilder = build.newBuilder();
                newBuilder.addQueryParameter("username", api.username);
                newBuilder.addQueryParameter("password", api.password);
                newBuilder.addQueryParameter("action", action);
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    newBuilder.addQueryParameter((String) entry.getKey(), (String) entry.getValue());
                }
                LazyBuilder requestBuilder = new LazyBuilder();
                requestBuilder.url = newBuilder.build();
                requestBuilder.method("GET", null);
                Request request = requestBuilder.build();
                HttpResponse execute = api.client.newCall(request).execute();
                String bodyText;
                // The body is read before the status check, and a null body becomes empty text. On
                // any throwable the response is closed through closeFinally with that throwable
                // and then rethrown. On success it is closed with null before the text is
                // returned.
                try {
                    ResponseBody responseBody = execute.body;
                    bodyText = responseBody != null ? responseBody.string() : null;
                    if (bodyText == null) {
                        bodyText = "";
                    }
                    // An unsuccessful status, for example 404 on get_live_streams, throws "HTTP
                    // 404 calling get_live_streams" after the body has already been consumed.
                    if (!execute.isSuccessful()) {
                        throw new ApiException("HTTP " + execute.code + " calling " + action);
                    }
                } catch (Throwable thrown) {
                    try {
                        throw thrown;
                    } finally {
                        StdlibKt.closeFinally(execute, thrown);
                    }
                }
                StdlibKt.closeFinally(execute, null);
                return bodyText;
            } else {
                throw new ApiException("DNS invalido: " + api.dns);
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Sends get_live_categories with no extra query parameters. ApiListCall decodes the result
     * with the LiveCategory serializer, and the list is delivered through the continuation.
     */
    public final Object getLiveCategories(Continuation<? super List<LiveCategory>> continuation) {
        KSerializer<LiveCategory> serializer = LiveCategory.Companion.serializer();
        EmptyMapping emptyMap = EmptyMapping.INSTANCE;
        return Coroutines.withContext(DispatcherProvider.IO, new ApiListCall(serializer, this, "get_live_categories", emptyMap, null), continuation);
    }

    /**
     * A null categoryId sends no category_id parameter at all. "12" adds category_id=12.
     */
    public final Object getLiveStreams(String categoryId, Continuation<? super List<LiveStream>> continuation) {
        Map<String, String> map;
        if (categoryId != null) {
            map = StdlibKt.mapOf(new Pair("category_id", categoryId));
        } else {
            map = EmptyMapping.INSTANCE;
        }
        KSerializer<LiveStream> serializer = LiveStream.Companion.serializer();
        return Coroutines.withContext(DispatcherProvider.IO, new ApiListCall(serializer, this, "get_live_streams", map, null), continuation);
    }

    /**
     * seriesId is sent as decimal text, so 345 becomes series_id=345. The single object result is
     * decoded by ApiObjectCall rather than as a list.
     */
    public final Object getSeriesInfo(int seriesId, Continuation<? super SeriesInfoResponse> continuation) {
        KSerializer<SeriesInfoResponse> serializer = SeriesInfoResponse.Companion.serializer();
        return Coroutines.withContext(DispatcherProvider.IO, new ApiObjectCall(serializer, this, "get_series_info", StdlibKt.mapOf(new Pair("series_id", String.valueOf(seriesId))), null), continuation);
    }

    /**
     * extension is appended with no dot inserted, so the caller must include it. Stream 7 with
     * ".ts" gives base/live/user/pass/7.ts. The credentials are concatenated as given.
     */
    public final String liveUrl(int streamId, String extension) {
        Intrinsics.checkNotNullParameter(extension, "extension");
        return this.baseUrl + "/live/" + this.username + "/" + this.password + "/" + streamId + extension;
    }

    /**
     * Unlike liveUrl, a dot is inserted, and a blank extension falls back to mp4. Stream 9 with "
     * " gives base/movie/user/pass/9.mp4.
     */
    public final String movieUrl(int streamId, String containerExtension) {
        Intrinsics.checkNotNullParameter(containerExtension, "containerExtension");
        if (StringsKt.isBlank(containerExtension)) {
            containerExtension = "mp4";
        }
        return this.baseUrl + "/movie/" + this.username + "/" + this.password + "/" + streamId + "." + containerExtension;
    }

    /**
     * Same shape as movieUrl under /series/, except that the episode id is a string inserted as
     * given. Episode "1001" with "mkv" gives base/series/user/pass/1001.mkv.
     */
    public final String episodeUrl(String episodeId, String containerExtension) {
        Intrinsics.checkNotNullParameter(episodeId, "episodeId");
        Intrinsics.checkNotNullParameter(containerExtension, "containerExtension");
        if (StringsKt.isBlank(containerExtension)) {
            containerExtension = "mp4";
        }
        return this.baseUrl + "/series/" + this.username + "/" + this.password + "/" + episodeId + "." + containerExtension;
    }

    // Lets checked exceptions from the HTTP call pass without being declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable itself is thrown, not wrapped. The
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
