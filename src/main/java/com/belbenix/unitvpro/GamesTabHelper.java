/*
 * Keeps the games list JSON in SharedPreferences, fetches it in the background, and moves the
 * Games tab of MainActivity between loading, empty and bound states. Every cache read goes through
 * getCachedJson, which validates the body and deletes one that is not usable, so callers see
 * either a usable body or an empty string. One FETCHING flag is shared by ensureCacheOrFetch,
 * forceRefresh, warmCacheIfEmpty and ensureCacheReadyBlocking, so only one of them fetches at a
 * time. A saved fetch queues a merge on the IO thread, and view changes are posted to the main
 * thread. sRenderedJson records which body is already on screen so focus changes skip rebinding,
 * and a 90 s main-thread loop refreshes the tab while it stays active.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Cache local JSON da API + ligação na activity.
 */
public final class GamesTabHelper {

    private static final String TAG = "UniTVGames";
    private static final String PREFS = "XTREAM_PREFS";
    private static final String KEY_JSON = "GAMES_CACHE_JSON";
    private static final String KEY_TS = "GAMES_CACHE_TS";
    /**
     * Used by isCacheStale. Suppose a save and the refresh loop start together. The tick at 90 s
     * finds the cache 90 s old, under the 120 s limit, so it only rebinds. The tick at 180 s finds
     * it stale and fetches.
     */
    private static final long CACHE_TTL_MS = 120_000L;
    private static final long REFRESH_INTERVAL_MS = 90_000L;
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    /**
     * Also used as the whole wait-and-fetch budget of the launch preload thread.
     */
    private static final int READ_TIMEOUT_MS = 25_000;
    /**
     * One-shot flag. refreshUiFromCacheSilent sets it, and the next ensureCacheOrFetch clears it
     * and skips showLoading that one time.
     */
    private static volatile boolean sSkipNextLoading = false;

    private static final String LOADING_MSG = "Carregando jogos…";
    private static final String EMPTY_MSG =
            "Jogos indisponíveis no momento.\nTente novamente em instantes.";

    /**
     * Every view change triggered from the IO thread or the preload thread is posted through this
     * handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Claimed with compareAndSet before a fetch and released in a finally block, so a fetch that
     * throws still frees it.
     */
    private static final AtomicBoolean FETCHING = new AtomicBoolean(false);
    /**
     * One daemon thread runs fetches and merges in order. A long task here delays any fetch
     * queued after it, and a merge queued by scheduleTomorrowMerge runs only after the current
     * task ends.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "games-io");
        t.setDaemon(true);
        return t;
    });
    /**
     * The pending refresh tick. It is replaced on every scheduleRefresh so only one loop is
     * queued.
     */
    private static Runnable sRefreshRunnable;
    /**
     * Weak, so a queued tick does not keep a closed activity reachable. The tick ends the loop
     * when get() returns null.
     */
    private static WeakReference<MainActivity> sRefreshActivityRef;
    /** JSON já aplicado na grade (evita rebind a cada foco). */
    private static volatile String sRenderedJson = "";

    private GamesTabHelper() {}

    /**
     * The pending 500 ms prewarm post. The runnable clears this field itself when it runs.
     */
    static Runnable sNovidadesPrewarmRunnable;
    static WeakReference<MainActivity> sNovidadesPrewarmActivityRef;

    /**
     * Same effect as invalidateRenderedState: tryInstantShow fails and bindFromCacheQuiet rebinds
     * until markRendered runs again.
     */
    public static void clearRenderedState() {
        sRenderedJson = "";
    }

    public static void invalidateRenderedState() {
        sRenderedJson = "";
    }

    /** Limpa o cache do dia e, na aba Jogos, baixa a API de novo. */
    public static void invalidateStaleDayCache(MainActivity activity) {
        // clearCache ignores a null context. Clearing first makes getCachedJson return empty until
        // forceRefresh saves a new body.
        clearCache(activity != null ? activity.getApplicationContext() : null);
        invalidateRenderedState();
        if (activity != null && !activity.isFinishing() && isGamesTab(activity)) {
            forceRefresh(activity);
        }
    }

    public static void applyInstantOnTabFocus(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        applyInstantOnTabFocusNow(activity);
    }

    /**
     * Tries the cheapest path first: a quiet bind and an exact match with what is on screen. It
     * then falls back to a cache check with a full layout, and last to a background fetch with the
     * spinner.
     */
    private static void applyInstantOnTabFocusNow(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        GamesPerfMonitor.begin("gamesTabSwitch");
        // Binds before the check so sRenderedJson already holds the cached body when
        // tryInstantShow compares them. It does nothing if that body is already bound.
        bindFromCacheQuiet(activity);
        if (tryInstantShow(activity)) {
            GamesPerfMonitor.markWithContext(activity, "instantSwitch", "bound");
            GamesPerfMonitor.summary("gamesTabSwitch");
            GamesTabFocusHelper.wireGamesTabFocus(activity);
            onTabVisible(activity);
            return;
        }
        // Returns true only when a usable cache exists. Otherwise a fetch or a settle task has
        // been queued, and its main-thread post chooses the final state.
        if (ensureCacheOrFetch(activity)) {
            bindFromCacheQuiet(activity);
            // A false result here means the quiet bind did not put cards on screen or did not
            // match, so the activity rebuilds the whole layout.
            if (!tryInstantShow(activity)) {
                GamesPerfMonitor.markWithContext(activity, "switchFullLayout", "showGamesLayout");
                activity.showGamesLayout();
            } else {
                GamesPerfMonitor.markWithContext(activity, "instantSwitch", "afterBind");
            }
            GamesPerfMonitor.summary("gamesTabSwitch");
        } else {
            // Shown again because ensureCacheOrFetch may have skipped the spinner through the
            // one-shot flag.
            showLoading(activity);
            GamesPerfMonitor.markWithContext(activity, "switchLoading", "fetch");
        }
        GamesTabFocusHelper.wireGamesTabFocus(activity);
        onTabVisible(activity);
    }

    /** Mostra direto se o cache atual já está na tela. */
    public static boolean tryInstantShow(MainActivity activity) {
        // All three checks must pass. For example, after a fetch saves a body with one more game,
        // body differs from sRenderedJson, so this returns false and the caller rebinds.
        if (activity == null || activity.isFinishing()) return false;
        String body = getCachedJson(activity);
        if (body.isEmpty()) return false;
        if (!hasBoundGamesContent(activity)) return false;
        if (!body.equals(sRenderedJson)) return false;
        hideLoading(activity);
        scheduleRefresh(activity);
        Log.i(TAG, "instant: cache já na tela");
        return true;
    }

    /** Agenda carga das Novidades no grid com delay curto (não bloqueia a grade). */
    public static void onTabVisible(MainActivity activity) {
        scheduleNovidadesPrewarm(activity);
    }

    public static void onTabHidden(MainActivity activity) {
        cancelScheduledRefresh();
        cancelNovidadesPrewarm();
        if (activity != null) {
            TabSwitchPerfHelper.onLeavingBrowseTab(activity, "tab_games");
        }
    }

    /**
     * A call within 500 ms of the last one removes the earlier post, so the prewarm runs once, 500
     * ms after the final call.
     */
    private static void scheduleNovidadesPrewarm(MainActivity activity) {
        if (activity == null || activity.isFinishing() || !isGamesTab(activity)) return;
        sNovidadesPrewarmActivityRef = new WeakReference<>(activity);
        if (sNovidadesPrewarmRunnable != null) {
            MAIN.removeCallbacks(sNovidadesPrewarmRunnable);
        }
        sNovidadesPrewarmRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later cancelNovidadesPrewarm has nothing stale to remove.
                sNovidadesPrewarmRunnable = null;
                MainActivity act = sNovidadesPrewarmActivityRef != null
                        ? sNovidadesPrewarmActivityRef.get() : null;
                // Checked again because the tab or the activity can change during the 500 ms
                // delay.
                if (act == null || act.isFinishing() || !isGamesTab(act)) return;
                try {
                    PanelHighlightsHelper.prepareCachedItemsOnly(act);
                    if (NovidadesStripHelper.getCarouselItemCount() > 0
                            && !NovidadesStripHelper.isGridBound()) {
                        NovidadesStripHelper.scheduleBindCarousel(act);
                    }
                } catch (Throwable ignored) {
                }
            }
        };
        MAIN.postDelayed(sNovidadesPrewarmRunnable, 500L);
    }

    private static void cancelNovidadesPrewarm() {
        if (sNovidadesPrewarmRunnable != null) {
            MAIN.removeCallbacks(sNovidadesPrewarmRunnable);
            sNovidadesPrewarmRunnable = null;
        }
        sNovidadesPrewarmActivityRef = null;
    }

    /**
     * Reads MainActivity's private active-tab id by reflection and compares it with the resource
     * id named tab_games. Any failure returns false, including a null activity, because invoking
     * an instance method on null throws. An id of 0 means no such resource exists.
     */
    static boolean isGamesTab(MainActivity activity) {
        try {
            Method m = MainActivity.class.getDeclaredMethod("getActiveTabId");
            m.setAccessible(true);
            int tab = (Integer) m.invoke(activity);
            int gamesId = activity.getResources().getIdentifier(
                    "tab_games", "id", activity.getPackageName());
            return gamesId != 0 && tab == gamesId;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * true se já há cache para montar; senão dispara a busca da API em background
     * e retorna false.
     */
    public static boolean ensureCacheOrFetch(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return false;
        GamesPerfMonitor.begin("gamesTab");
        GamesPerfMonitor.markWithContext(activity, "ensureCacheOrFetch", "enter");
        // The flag is cleared here even when a cache hit follows, so it only ever suppresses one
        // spinner.
        if (!consumeSkipNextLoading()) {
            showLoading(activity);
        }
        String body = getCachedJson(activity);
        // The count is only used for logs and perf marks. The empty check below decides the
        // result.
        int jogos = countJogosInJson(body);
        if (!body.isEmpty()) {
            Log.i(TAG, "cache ok — montando (" + body.length() + " bytes, jogos=" + jogos + ")");
            GamesPerfMonitor.markWithContext(activity, "cacheHit",
                    "bytes=" + body.length() + " jogos=" + jogos);
            return true;
        }
        // Only one fetch runs at a time. A caller that loses here returns false and gets a
        // settle post once that fetch ends.
        if (!FETCHING.compareAndSet(false, true)) {
            Log.i(TAG, "fetch em andamento — aguardando");
            // IO has a single thread, so when the running fetch is on IO this task starts only
            // after it ends.
            IO.execute(() -> settleAfterOtherFetch(activity));
            return false;
        }
        Log.i(TAG, "sem cache — buscando API");
        IO.execute(() -> {
            long t0 = System.currentTimeMillis();
            try {
                String fetched = fetchNetwork();
                long ms = System.currentTimeMillis() - t0;
                Log.i(TAG, "API: " + fetched.length() + " bytes em " + ms + "ms");
                GamesPerfMonitor.mark("apiFetch", "bytes=" + fetched.length() + " ms=" + ms);
                // Only bodies with today's games are saved. Anything else leaves the cache empty,
                // and the post below shows the empty state.
                if (isUsableCacheJson(fetched)) {
                    saveCache(activity.getApplicationContext(), fetched);
                    scheduleTomorrowMerge(activity.getApplicationContext());
                } else if (!fetched.isEmpty()) {
                    Log.w(TAG, "API ignorada — JSON sem jogos (" + fetched.length() + " bytes)");
                }
            } finally {
                // Released before the post so that code run from the UI post can claim a new
                // fetch.
                FETCHING.set(false);
                MAIN.post(() -> {
                    if (activity.isFinishing()) {
                        hideLoading(activity);
                        return;
                    }
                    boolean gamesTab = isGamesTab(activity);
                    // Read again through getCachedJson, so a body the merge saved in the meantime
                    // also counts.
                    int length = getCachedJson(activity).length();
                    if (!gamesTab) {
                        hideLoading(activity);
                        return;
                    }
                    if (length == 0) {
                        showEmptyState(activity);
                        Log.w(TAG, "API sem dados — estado vazio");
                        return;
                    }
                    activity.showGamesLayout();
                });
            }
        });
        // Returns false even though the fetch was started. The posted runnable above shows the
        // layout or the empty state.
        return false;
    }

    /**
     * Runs on IO. A fetch held on another thread (the launch preload) is waited for by queueing
     * again, so a fetch queued on IO meanwhile still runs first.
     */
    private static void settleAfterOtherFetch(MainActivity activity) {
        // A finishing activity stops the polling at once, and the post below then only hides the
        // spinner.
        if (FETCHING.get() && !activity.isFinishing()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            IO.execute(() -> settleAfterOtherFetch(activity));
            return;
        }
        // Ends in the same three states as the post after a fetch: spinner hidden off the tab,
        // empty message with no cache, or the full layout.
        MAIN.post(() -> {
            if (activity.isFinishing() || !isGamesTab(activity)) {
                hideLoading(activity);
                return;
            }
            if (getCachedJson(activity).isEmpty()) {
                showEmptyState(activity);
                return;
            }
            activity.showGamesLayout();
        });
    }

    /**
     * Same as ensureCacheOrFetch, including its side effects of showing the spinner and starting a
     * fetch.
     */
    public static boolean beginFullLoad(MainActivity activity) {
        return ensureCacheOrFetch(activity);
    }

    public static boolean prepareCacheOrSkip(MainActivity activity) {
        return ensureCacheOrFetch(activity);
    }

    public static void onBindComplete(MainActivity activity) {
        onBindFinished(activity);
    }

    /** Após o bind: marca o JSON na tela, esconde o loading e agenda o refresh. */
    public static void onBindFinished(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        String body = getCachedJson(activity);
        // With an empty cache sRenderedJson keeps its earlier value.
        if (!body.isEmpty()) {
            markRendered(body);
        }
        int cards = 0;
        try {
            // The card count comes from GamesListBindHelper by reflection and only feeds the perf
            // mark. It stays 0 if the call fails or does not return an Integer.
            Object count = Class.forName("com.belbenix.unitvpro.GamesListBindHelper")
                    .getMethod("getBoundGameCount")
                    .invoke(null);
            if (count instanceof Integer) {
                cards = (Integer) count;
            }
        } catch (Throwable ignored) {}
        GamesPerfMonitor.markWithContext(activity, "bindDone", "cards=" + cards);
        GamesPerfMonitor.summary("gamesTabReady");
        hideLoading(activity);
        scheduleRefresh(activity);
    }

    /** Marca o JSON como já aplicado na lista (após bind OK). */
    public static void markRendered(String body) {
        // Null is stored as empty, so equals checks against it never throw.
        sRenderedJson = body == null ? "" : body;
    }

    /** Bind em andamento: mostra o loading. */
    public static void onBindBusy(MainActivity activity) {
        showLoading(activity);
    }

    public static void leaveShowGamesLayout(MainActivity activity) {
        onBindFinished(activity);
    }

    /** Sem efeito. */
    public static void leaveShowGamesLayout() {}

    /** Sempre permite o bind. */
    public static boolean enterShowGamesLayout() { return true; }

    public static boolean shouldBindGamesNow(MainActivity activity) {
        return isGamesTab(activity);
    }

    /**
     * Resets the rendered marker without checking anything.
     */
    public static void releaseBindingIfStale() {
        sRenderedJson = "";
    }

    /** Alias de refreshWhileVisible. */
    public static void refreshInBackgroundIfStale(MainActivity activity) {
        refreshWhileVisible(activity);
    }

    /**
     * Aba Jogos visível: baixa a API se o cache expirou, senão reaplica o cache.
     */
    public static void refreshWhileVisible(MainActivity activity) {
        // The TTL decides the path. A cache saved 100 s ago is rebound from disk, while one saved
        // 130 s ago or never saved starts a network fetch.
        if (activity == null || activity.isFinishing() || !isGamesTab(activity)) return;
        if (isCacheStale(activity)) {
            forceRefresh(activity);
        } else {
            refreshUiFromCacheSilent(activity);
        }
    }

    /**
     * Reaplica bind do cache local na UI (sem spinner, sem FETCHING).
     * Diferente de forceRefresh(), que baixa a API.
     */
    public static void refreshUiFromCacheSilent(MainActivity activity) {
        if (activity == null || activity.isFinishing() || !isGamesTab(activity)) return;
        // Only re-applies over content already bound. An empty grid is left to the fetch or
        // full-load paths.
        if (getCachedJson(activity).isEmpty() || !isContentBound(activity)) return;
        // Resetting the marker makes the layout rebuild actually rebind the same body instead of
        // skipping it.
        sRenderedJson = "";
        // Keeps the spinner hidden for the next ensureCacheOrFetch call, since the data is already
        // local.
        sSkipNextLoading = true;
        activity.showGamesLayout();
    }

    /** Evita loading duplicado após refreshUiFromCacheSilent. */
    private static boolean consumeSkipNextLoading() {
        if (sSkipNextLoading) {
            sSkipNextLoading = false;
            return true;
        }
        return false;
    }

    public static void forceRefresh(MainActivity activity) {
        if (activity == null || activity.isFinishing() || !isGamesTab(activity)) return;
        // Returns quietly if any fetch is running. No spinner or settle task is queued, unlike
        // ensureCacheOrFetch.
        if (!FETCHING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                String body = fetchNetwork();
                // This return still runs the finally block, so FETCHING is released.
                if (!isUsableCacheJson(body)) return;
                Context app = activity.getApplicationContext();
                saveCache(app, body);
                scheduleTomorrowMerge(app);
                MAIN.post(() -> {
                    if (activity.isFinishing() || !isGamesTab(activity)) return;
                    if (getCachedJson(activity).isEmpty()) return;
                    // With content bound, the silent path avoids the spinner. Otherwise the marker
                    // is cleared and the full layout is built.
                    if (isContentBound(activity)) {
                        refreshUiFromCacheSilent(activity);
                    } else {
                        sRenderedJson = "";
                        activity.showGamesLayout();
                    }
                });
            } finally {
                FETCHING.set(false);
            }
        });
    }

    public static boolean hasUsableCache(Context ctx) {
        // Goes through getCachedJson, so an invalid stored body is also deleted by this check.
        return ctx != null && !getCachedJson(ctx).isEmpty();
    }

    /** Cache pré-cacheado: sem HTTP na abertura da aba. */
    public static boolean showCachedIfReady(MainActivity activity) {
        return tryInstantShow(activity);
    }

    public static void warmCacheIfEmpty(Context ctx) {
        if (ctx == null || hasUsableCache(ctx) || FETCHING.get()) return;
        // The get() above is only a fast exit. This compareAndSet is what guarantees a single
        // fetch.
        if (!FETCHING.compareAndSet(false, true)) return;
        Context app = ctx.getApplicationContext();
        IO.execute(() -> {
            try {
                String body = fetchNetwork();
                if (isUsableCacheJson(body)) {
                    saveCache(app, body);
                    prefetchSplashImages(app);
                    scheduleTomorrowMerge(app);
                    Log.i(TAG, "warmCache: " + body.length() + " bytes");
                }
            } finally {
                FETCHING.set(false);
            }
        });
    }

    /** Preload bloqueante antes de MainActivity (até timeoutMs). */
    public static void ensureReadyBeforeMainOpen(Context ctx, long timeoutMs) {
        ensureCacheReadyBlocking(ctx, timeoutMs);
    }

    /** Dispara o preload em background se ainda não há cache. */
    public static void startLaunchPreloadAsync(Context ctx) {
        if (ctx == null || hasUsableCache(ctx)) return;
        Context app = ctx.getApplicationContext();
        // This blocks its own thread for up to READ_TIMEOUT_MS (25 s) while it waits or
        // fetches.
        Thread t = new Thread(() -> ensureReadyBeforeMainOpen(app, READ_TIMEOUT_MS), "games-preload");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Preload bloqueante: espera o cache ou busca a API até o prazo (mínimo 1,5s).
     */
    public static void ensureCacheReadyBlocking(Context ctx, long timeoutMs) {
        // Blocks the calling thread until the cache is usable, the deadline passes, or waiting
        // stops. startLaunchPreloadAsync runs it on its own thread.
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        if (hasUsableCache(app)) return;

        // The deadline is at least 1.5 s away. timeoutMs 500 gives now+1500, and 25000 gives
        // now+25000.
        long deadline = System.currentTimeMillis() + Math.max(1500L, timeoutMs);
        // Lets a fetch already in progress finish first. If nothing is fetching it returns after
        // about 80 ms.
        waitForCacheOrIdleFetch(app, deadline);
        if (hasUsableCache(app)) return;

        // Another thread holds the fetch, so this thread only waits for its result and never
        // fetches.
        if (!FETCHING.compareAndSet(false, true)) {
            waitForCacheOrIdleFetch(app, deadline);
            return;
        }
        try {
            // The fetch runs on the calling thread, not on IO, which is why settleAfterOtherFetch
            // polls FETCHING instead of relying on IO order.
            String body = fetchNetworkForLaunch();
            if (isUsableCacheJson(body)) {
                saveCache(app, body);
                Log.i(TAG, "ensureCacheReady: " + body.length() + " bytes, jogos="
                        + countJogosInJson(body));
                prefetchSplashImages(app);
                scheduleTomorrowMerge(app);
            }
        } finally {
            FETCHING.set(false);
        }
        // FETCHING is free by now, so this returns at once with a cache, or after the 80 ms
        // recheck without one.
        waitForCacheOrIdleFetch(app, deadline);
    }

    /** Monta a lista a partir do cache, sem loading. */
    public static void bindFromCacheQuiet(MainActivity activity) {
        if (activity == null || activity.isFinishing() || !hasUsableCache(activity)) return;
        String body = getCachedJson(activity);
        if (body.isEmpty()) return;
        // Skips work when the same body is already on screen with cards. A focus change with an
        // unchanged cache therefore costs only the cache read.
        if (isContentBound(activity) && body.equals(sRenderedJson)) return;
        try {
            JSONArray jogos = new org.json.JSONObject(body).optJSONArray("jogos");
            if (jogos == null || jogos.length() == 0) return;
            invokeBindInitial(activity, jogos);
            markRendered(body);
            Log.i(TAG, "bindFromCacheQuiet: " + jogos.length() + " jogos (lazy)");
        } catch (Throwable t) {
            // Parse or bind failures are only logged, and sRenderedJson is not updated on that
            // path.
            Log.w(TAG, "bindFromCacheQuiet: " + t.getMessage());
        }
    }

    /**
     * Polls every 100 ms while a fetch runs. It returns when the cache becomes usable, when no
     * fetch is running at an 80 ms recheck, on interrupt (after restoring the interrupt flag), or
     * at the deadline. For example, a fetch taking 1 s returns after about ten polls, once the
     * body is saved.
     */
    private static void waitForCacheOrIdleFetch(Context app, long deadlineMs) {
        while (System.currentTimeMillis() < deadlineMs) {
            if (!getCachedJson(app).isEmpty()) return;
            if (!FETCHING.get()) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!getCachedJson(app).isEmpty() || !FETCHING.get()) return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ao retomar: busca a API só se não há cache. */
    public static void onActivityResumed(MainActivity activity) {
        // Only fills an empty cache in the background. The UI is not touched.
        warmCacheIfEmpty(activity);
    }

    /** Loop 90s apenas na aba Jogos ativa. */
    public static void scheduleRefresh(MainActivity activity) {
        // Only one loop exists at a time, because a new call removes the pending tick. Each tick
        // refreshes and then schedules the next one.
        if (activity == null || !isGamesTab(activity)) return;
        sRefreshActivityRef = new WeakReference<>(activity);
        if (sRefreshRunnable != null) {
            MAIN.removeCallbacks(sRefreshRunnable);
        }
        sRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity act = null;
                if (sRefreshActivityRef != null) {
                    act = sRefreshActivityRef.get();
                }
                // The loop ends, clearing both fields, once the activity is gone or another tab is
                // active.
                if (act == null || act.isFinishing()) {
                    sRefreshRunnable = null;
                    sRefreshActivityRef = null;
                    return;
                }
                if (!isGamesTab(act)) {
                    sRefreshRunnable = null;
                    sRefreshActivityRef = null;
                    return;
                }
                refreshWhileVisible(act);
                scheduleRefresh(act);
            }
        };
        MAIN.postDelayed(sRefreshRunnable, REFRESH_INTERVAL_MS);
    }

    public static void cancelScheduledRefresh() {
        if (sRefreshRunnable != null) {
            MAIN.removeCallbacks(sRefreshRunnable);
            sRefreshRunnable = null;
        }
        // The weak reference is cleared even when no tick is pending.
        sRefreshActivityRef = null;
    }

    // ── internos ─────────────────────────────────────────────────────────────

    private static View findView(MainActivity activity, String idName) {
        // The id is looked up by name at runtime. A missing resource gives 0, and this returns
        // null instead of calling findViewById.
        int id = activity.getResources().getIdentifier(
                idName, "id", activity.getPackageName());
        if (id == 0) return null;
        return activity.findViewById(id);
    }

    private static TextView findTextView(MainActivity activity, String idName) {
        View v = findView(activity, idName);
        return v instanceof TextView ? (TextView) v : null;
    }

    public static void showEmptyState(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        // hideLoading also makes the grid visible and wires focus before the message is set.
        hideLoading(activity);
        TextView tv = findTextView(activity, "tv_game_home1");
        if (tv != null) {
            // The message contains "indispon", so hasBoundGamesContent treats it as a placeholder
            // and later checks still see no content.
            tv.setText(EMPTY_MSG);
            tv.setVisibility(View.VISIBLE);
        }
        View grid = findView(activity, "games_grid");
        if (grid != null) grid.setVisibility(View.VISIBLE);
    }

    public static void showLoading(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            // Calls MainActivity's private scheduleTabLoading with the loading text. A failure is
            // only logged.
            Method m = MainActivity.class.getDeclaredMethod(
                    "scheduleTabLoading", String.class);
            m.setAccessible(true);
            m.invoke(activity, LOADING_MSG);
        } catch (Throwable t) {
            Log.w(TAG, "showLoading: " + t.getMessage());
        }
    }

    public static void hideLoading(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            // The pending loading schedule is cancelled before hideTabLoading, so the spinner set
            // up by showLoading is dropped as well as hidden.
            Method cancel = MainActivity.class.getDeclaredMethod("cancelTabLoadingSchedule");
            cancel.setAccessible(true);
            cancel.invoke(activity);
        } catch (Throwable ignored) {}
        try {
            Method m = MainActivity.class.getDeclaredMethod("hideTabLoading");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable e) {
            try {
                // If the direct call fails, a static method with this name that takes the activity
                // is tried. Only the first error is logged.
                Method m2 = MainActivity.class.getDeclaredMethod(
                        "access$hideTabLoading", MainActivity.class);
                m2.setAccessible(true);
                m2.invoke(null, activity);
            } catch (Throwable e2) {
                Log.w(TAG, "hideLoading: " + e.getMessage());
            }
        }
        // Whichever branch ran, the grid is made visible and sizing and focus are applied again.
        View grid = findView(activity, "games_grid");
        if (grid != null) grid.setVisibility(View.VISIBLE);
        GamesTabDisplayHelper.applyScreenSizing(activity);
        GamesTabFocusHelper.wireGamesTabFocus(activity);
    }

    public static boolean isContentBound(MainActivity activity) {
        return hasBoundGamesContent(activity);
    }

    /** Grade dinâmica com cards = jogos já na tela. */
    private static boolean hasBoundGamesContent(MainActivity activity) {
        // Content counts as bound when the dynamic list has child views, or when the first game
        // text view holds text that is not a placeholder.
        View dyn = findView(activity, "games_dynamic_list");
        if (dyn instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) dyn).getChildCount() > 0) {
            return true;
        }
        TextView tv = findTextView(activity, "tv_game_home1");
        if (tv == null) return false;
        CharSequence text = tv.getText();
        if (text == null) return false;
        return !isPlaceholder(text.toString());
    }

    private static boolean isPlaceholder(String text) {
        if (text == null) return true;
        // Compared after trimming and lowercasing in the root locale, so "  Time A " matches "time
        // a" and counts as a placeholder.
        String t = text.trim().toLowerCase(java.util.Locale.ROOT);
        return t.isEmpty()
                || "time a".equals(t)
                || "time b".equals(t)
                || "time casa".equals(t)
                || "time fora".equals(t)
                || t.contains("indispon");
    }

    private static boolean isUsableCacheJson(String body) {
        // The cheap count runs first, so the reflective today filter only runs on bodies that have
        // games.
        return countJogosInJson(body) > 0 && hasTodayRelevantGames(body);
    }

    /** Bloqueia cache sem jogos relevantes para hoje. */
    private static boolean hasTodayRelevantGames(String body) {
        if (body == null || body.isEmpty()) return false;
        try {
            // A failure to load GamesListBindHelper.filterTodayOnly, or any exception, returns
            // false. In that case no body counts as usable.
            JSONArray jogos = new org.json.JSONObject(body).optJSONArray("jogos");
            if (jogos == null || jogos.length() == 0) return false;
            Class<?> bind = Class.forName("com.belbenix.unitvpro.GamesListBindHelper");
            Method filter = bind.getMethod("filterTodayOnly", JSONArray.class);
            JSONArray today = (JSONArray) filter.invoke(null, jogos);
            return today != null && today.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private static int countJogosInJson(String body) {
        // Bodies under 64 characters count as 0 without parsing. For example, {"jogos":[]} is 12
        // characters. A missing array or a parse error also gives 0.
        if (body == null || body.length() < 64) return 0;
        try {
            JSONArray jogos = new org.json.JSONObject(body).optJSONArray("jogos");
            return jogos != null ? jogos.length() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void clearCache(Context ctx) {
        if (ctx == null) return;
        try {
            // commit writes synchronously on the calling thread, so a read right after this sees
            // the cleared keys.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_JSON)
                    .remove(KEY_TS)
                    .commit();
        } catch (Throwable ignored) {}
        sRenderedJson = "";
    }

    private static boolean isCacheStale(Context ctx) {
        long ts = getCachedTs(ctx);
        // A timestamp of 0, meaning never saved, counts as stale. A body saved 121 000 ms ago is
        // stale, and one saved 119 000 ms ago is not.
        return ts <= 0L || (System.currentTimeMillis() - ts) > CACHE_TTL_MS;
    }

    private static String getCachedJson(Context ctx) {
        try {
            String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_JSON, "");
            // Every read passes the stored string through this patch before it is validated.
            raw = GameMatchVisualDemoHelper.patchGamesListJson(raw);
            if (raw == null) return "";
            String body = raw;
            if (body.isEmpty()) return "";
            // Every read parses the body and runs the today filter again. A stored body that no
            // longer passes is removed here, and the read returns empty.
            if (!isUsableCacheJson(body)) {
                Log.w(TAG, "cache invalido descartado (" + body.length() + " bytes)");
                clearCache(ctx);
                return "";
            }
            return body;
        } catch (Throwable t) {
            return "";
        }
    }

    private static long getCachedTs(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(KEY_TS, 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static void saveCache(Context ctx, String body) {
        // Validated again here, so no path can write an unusable body.
        if (!isUsableCacheJson(body)) return;
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_JSON, body)
                    .putLong(KEY_TS, System.currentTimeMillis())
                    .commit();
            Log.i(TAG, "cache salvo: " + body.length() + " bytes, jogos="
                    + countJogosInJson(body));
            // Image prefetch runs after every successful save.
            prefetchSplashImages(ctx);
        } catch (Throwable ignored) {}
    }

    private static String fetchNetwork() {
        return fetchNetworkForLaunch();
    }

    /** Endpoint JSON dos jogos de hoje. */
    private static String fetchNetworkForLaunch() {
        String endpoint = GamesMultiDayFetchHelper.fetchTodayJson();
        // An unusable body is still returned. Only null becomes "", and each caller validates the
        // result before saving.
        if (isUsableCacheJson(endpoint)) return endpoint;
        return endpoint != null ? endpoint : "";
    }

    private static void invokeBindInitial(MainActivity activity, org.json.JSONArray jogos) {
        try {
            Class<?> lazy = Class.forName(
                    "com.belbenix.unitvpro.GamesLazyListHelper");
            // Any failure, including an exception thrown inside bindInitial, falls back to
            // GamesListBindHelper.bindDynamicList.
            lazy.getMethod("bindInitial", MainActivity.class, org.json.JSONArray.class)
                    .invoke(null, activity, jogos);
        } catch (Throwable t) {
            try {
                Class<?> bind = Class.forName(
                        "com.belbenix.unitvpro.GamesListBindHelper");
                bind.getMethod("bindDynamicList", MainActivity.class, org.json.JSONArray.class)
                        .invoke(null, activity, jogos);
            } catch (Throwable e) {
                Log.w(TAG, "bindInitial: " + e.getMessage());
            }
        }
    }

    private static void prefetchSplashImages(Context ctx) {
        try {
            Class<?> pf = Class.forName(
                    "com.belbenix.unitvpro.GamesSplashPrefetchHelper");
            // Failures to find or run the prefetch helper are ignored.
            pf.getMethod("prefetchFromCache", Context.class).invoke(null, ctx);
        } catch (Throwable ignored) {}
    }

    private static void scheduleTomorrowMerge(Context app) {
        if (app == null) return;
        // Queued on IO, so it runs after the task that queued it has finished. It does not claim
        // FETCHING.
        IO.execute(() -> {
            try {
                String merged = GamesMultiDayFetchHelper.fetchMergedJson();
                if (!isUsableCacheJson(merged)) return;
                int mergedCount = countJogosInJson(merged);
                int cacheCount = countJogosInJson(getCachedJson(app));
                // The merged body replaces the cache only if it has more games. With 12 cached and
                // 18 merged it is saved, while with 12 and 12 the cache stays as it is.
                if (mergedCount > cacheCount) {
                    saveCache(app, merged);
                    Log.i(TAG, "merge amanha: " + mergedCount + " jogos");
                }
            } catch (Throwable t) {
                Log.w(TAG, "merge amanha: " + t.getMessage());
            }
        });
    }
}
