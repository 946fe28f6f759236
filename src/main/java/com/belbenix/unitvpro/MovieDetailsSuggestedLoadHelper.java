/*
 * Starts the suggested-titles row for a movie details screen and fills it from whichever source is
 * ready first. scheduleLoad registers a Pending entry keyed by stream id. It then either completes
 * the entry at once from the prefetch cache, waits for deliverPrefetchReady, or, after
 * FALLBACK_MS, checks the cache again and computes the list on the pick executor. Each of these
 * paths ends in finishPending on the main thread, which removes the entry, cancels the timer and
 * sets the adapter through reflection. The three static maps are shared between the main thread
 * and executor threads.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reinicia lista sugerida ao abrir/navegar títulos — usa cache de prefetch
 * ou monta seleção em segundo plano sem travar a UI.
 */
public final class MovieDetailsSuggestedLoadHelper {

    /**
     * Delay after scheduleLoad before the fallback stops waiting for the prefetch and rechecks the
     * cache, e.g. 180 ms.
     */
    private static final long FALLBACK_MS = 180L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most one waiting request per stream id; a later scheduleLoad for the same id replaces the
     * earlier entry.
     */
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * Delayed fallback runnable per stream id, kept so the deliver and finish paths can remove it
     * from MAIN before it fires.
     */
    private static final Map<Integer, Runnable> FALLBACK_RUNNABLE = new ConcurrentHashMap<>();
    /**
     * Stream ids whose adapter was already set since their last scheduleLoad; stops a second
     * completion path from replacing the list.
     */
    private static final Set<Integer> APPLIED_STREAM = ConcurrentHashMap.newKeySet();

    private MovieDetailsSuggestedLoadHelper() {}

    public static void scheduleLoad(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final Object rv = findSuggestedRecyclerView(activity);
        // The layout manager is reset even when no stream id can be read below.
        prepareLayoutManager(activity, rv);

        final int streamId = readStreamId(activity);
        final String categoryId = readStringField(activity, "currentCategoryId");
        final boolean kids = readBoolField(activity, "isKidsContent");

        // A negative id (no usable extra and no readable field) ends here, so nothing is
        // registered or scheduled.
        if (streamId < 0) {
            return;
        }

        // Clears the applied mark so this new request can set the adapter again when the same
        // title is reopened.
        APPLIED_STREAM.remove(streamId);
        Pending pending = new Pending(activity, rv, streamId, categoryId, kids);
        PENDING.put(streamId, pending);

        List<VodStream> cached = SuggestedPrefetchHelper.getLastPickedMoviesForStream(streamId);
        if (cached != null && !cached.isEmpty()) {
            // A cache hit completes synchronously, with no delay.
            finishPending(streamId, cached, "instant");
            return;
        }

        final int key = streamId;
        Runnable fallback = new Runnable() {
            @Override
            public void run() {
                // Null means another path already finished this stream, so the fallback does
                // nothing.
                Pending p = PENDING.get(key);
                if (p == null) {
                    return;
                }
                // Rechecks the cache, since the prefetch may have filled it during the 180 ms
                // wait.
                List<VodStream> late = SuggestedPrefetchHelper.getLastPickedMoviesForStream(key);
                if (late != null && !late.isEmpty()) {
                    finishPending(key, late, "fallback_cache");
                    return;
                }
                // Still nothing cached, so the list is computed off the main thread.
                startAsyncPick(p);
            }
        };
        FALLBACK_RUNNABLE.put(streamId, fallback);
        MAIN.postDelayed(fallback, FALLBACK_MS);
    }

    /** Chamado pelo prefetch quando a lista ficou pronta. */
    public static void deliverPrefetchReady(final int streamId, List<VodStream> picked) {
        // Invalid or empty deliveries are dropped, which leaves the fallback timer to run.
        if (streamId < 0 || picked == null || picked.isEmpty()) {
            return;
        }
        // Acts only for a stream that is still waiting, so deliveries that arrive after completion
        // are ignored.
        if (!PENDING.containsKey(streamId)) {
            return;
        }
        // Cancelled before posting, so the delayed fallback cannot start an async pick for a list
        // already on its way.
        cancelFallback(streamId);
        // Copied so later changes to the caller's list do not reach the adapter.
        final List<VodStream> copy = new ArrayList<>(picked);
        // Front of queue makes this run ahead of other queued main-thread messages.
        MAIN.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                finishPending(streamId, copy, "deliver");
            }
        });
    }

    private static void cancelFallback(int streamId) {
        Runnable r = FALLBACK_RUNNABLE.remove(streamId);
        if (r != null) {
            MAIN.removeCallbacks(r);
        }
    }

    private static void finishPending(int streamId, List<VodStream> picked, String source) {
        // Removed first, so any other completion for this id finds no entry and stops. The removal
        // also happens when the activity is already gone.
        Pending pending = PENDING.remove(streamId);
        cancelFallback(streamId);
        if (pending == null) {
            return;
        }
        Activity activity = pending.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // isDestroyed needs API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return;
        }
        // add returns false when this id was already applied, so at most one list is set per
        // schedule.
        if (!APPLIED_STREAM.add(streamId)) {
            return;
        }
        applyAdapter(activity, pending.rv, picked, streamId);
    }

    private static void startAsyncPick(final Pending pending) {
        final int streamId = pending.streamId;
        SuggestedPrefetchHelper.getPickExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // If the pick throws, the list stays empty, and the request is then dropped
                // without touching the UI.
                List<VodStream> picked = Collections.emptyList();
                try {
                    picked = SuggestedPrefetchHelper.pickMoviesForDetails(
                            pending.categoryId, streamId, pending.kids);
                } catch (Throwable ignored) {
                    // mantém vazio
                }
                if (picked.isEmpty()) {
                    // The row keeps whatever it showed; no later path completes this request.
                    PENDING.remove(streamId);
                    return;
                }
                final List<VodStream> done = picked;
                // Front of queue so the result is applied before other queued main-thread work.
                MAIN.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        finishPending(streamId, done, "async_pick");
                    }
                });
            }
        });
    }

    /**
     * The STREAM_ID extra wins when it is zero or more. Otherwise the private currentStreamId
     * field is read, and any reflection failure gives -1.
     */
    private static int readStreamId(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            int id = intent.getIntExtra("STREAM_ID", -1);
            if (id >= 0) {
                return id;
            }
        }
        try {
            Field f = activity.getClass().getDeclaredField("currentStreamId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static Object findSuggestedRecyclerView(Activity activity) {
        // getIdentifier returns 0 when no such id resource exists; findViewById may still return
        // null if the view is not in the layout.
        int id = activity.getResources().getIdentifier("rv_suggested", "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return activity.findViewById(id);
    }

    private static void prepareLayoutManager(Activity activity, Object rv) {
        if (rv == null) {
            return;
        }
        try {
            // Builds LinearLayoutManager(activity, 0, false), which is horizontal and not
            // reversed, and installs it through reflection. On any failure the current manager
            // stays.
            Class<?> layoutMgrCls = Class.forName("androidx.recyclerview.widget.LinearLayoutManager");
            Object layout = layoutMgrCls
                    .getConstructor(Context.class, int.class, boolean.class)
                    .newInstance(activity, 0, false);
            Method setLayout = rv.getClass().getMethod(
                    "setLayoutManager",
                    Class.forName("androidx.recyclerview.widget.RecyclerView$LayoutManager"));
            setLayout.invoke(rv, layout);
        } catch (Throwable ignored) {
        }
    }

    private static void applyAdapter(Activity activity, Object rv, List<VodStream> picked, int streamId) {
        if (rv == null || picked == null || picked.isEmpty()) {
            return;
        }
        try {
            Class<?> mainCls = Class.forName("com.belbenix.unitvpro.MovieDetailsActivity");
            // SuggestedAdapter is an inner class, so its constructor takes the enclosing
            // MovieDetailsActivity first, followed by the list.
            Class<?> adapterCls = Class.forName("com.belbenix.unitvpro.MovieDetailsActivity$SuggestedAdapter");
            Object adapter = adapterCls
                    .getConstructor(mainCls, List.class)
                    .newInstance(activity, picked);
            Method setAdapter = rv.getClass().getMethod(
                    "setAdapter",
                    Class.forName("androidx.recyclerview.widget.RecyclerView$Adapter"));
            setAdapter.invoke(rv, adapter);
        } catch (Throwable ignored) {
            // Undoes the applied mark so a later completion can try again, then falls back to the
            // activity's own fetchSuggestedMovies.
            APPLIED_STREAM.remove(streamId);
            fallbackFetchSuggested(activity);
        }
    }

    private static void fallbackFetchSuggested(Activity activity) {
        try {
            // Private no-argument method on the concrete activity class; if it is absent or
            // throws, nothing happens.
            Method m = activity.getClass().getDeclaredMethod("fetchSuggestedMovies");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Missing field or any failure reads as false.
     */
    private static boolean readBoolField(Activity activity, String name) {
        try {
            Field f = activity.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(activity);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null field value or any failure yields an empty string, never null.
     */
    private static String readStringField(Activity activity, String name) {
        try {
            Field f = activity.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(activity);
            return v != null ? v.toString() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Snapshot of what one request needs: the activity and row view to update, plus the inputs for
     * an async pick.
     */
    private static final class Pending {
        final Activity activity;
        final Object rv;
        final int streamId;
        final String categoryId;
        final boolean kids;

        Pending(Activity activity, Object rv, int streamId, String categoryId, boolean kids) {
            this.activity = activity;
            this.rv = rv;
            this.streamId = streamId;
            this.categoryId = categoryId;
            this.kids = kids;
        }
    }
}
