package com.belbenix.unitvpro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belbenix.unitvpro.stubs.StandIns;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import retrofit2.Response;

/**
 * Loads the Xtream stand-in's catalogue into DataHolder and its cache the way a finished login leaves it: the six
 * lists of preloadAllDataSequentially through the app's own API, without that preload's 15 s of pauses between
 * requests (XtreamDataTest runs the preload itself).
 */
final class StandInCatalogue {
    private StandInCatalogue() {
    }

    static void load() throws InterruptedException {
        String dns = StandIns.xtreamUrl();
        String u = StandIns.user();
        String p = StandIns.pass();
        DataRepository repo = UnitVApp.getInstance().getRepository();
        XtreamApiService api = repo.getXtreamApi(dns);
        DataHolder data = DataHolder.INSTANCE;
        data.setLiveCategories(body((s, c) -> api.getLiveCategoriesSuspend(u, p, "get_live_categories", c)));
        data.setVodCategories(body((s, c) -> api.getVodCategoriesSuspend(u, p, "get_vod_categories", c)));
        data.setSeriesCategories(body((s, c) -> api.getSeriesCategoriesSuspend(u, p, "get_series_categories", c)));
        data.setLiveStreams(body((s, c) -> api.getLiveStreamsSuspend(u, p, "get_live_streams", c)));
        data.setAllMovies(body((s, c) -> api.getVodStreamsSuspend(u, p, "get_vod_streams", c)));
        data.setAllSeries(body((s, c) -> api.getSeriesSuspend(u, p, "get_series", c)));
        repo.saveToCache(UnitVApp.getInstance(), dns, u, p);
        data.setDataLoaded(true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T body(Function2<CoroutineScope, Continuation<Object>, Object> call) throws InterruptedException {
        return ((Response<T>) blocking(call)).body();
    }

    /** Runs the coroutine to its end on another thread, while this one, the main thread, runs the API's callbacks. */
    static Object blocking(Function2<CoroutineScope, Continuation<Object>, Object> call) throws InterruptedException {
        FutureTask<Object> task = new FutureTask<>(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, call));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw new AssertionError(e.getCause());
        }
    }
}
