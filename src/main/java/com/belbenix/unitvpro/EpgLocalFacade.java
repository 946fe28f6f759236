/*
 * Serves per-channel programme guide data from three tiers: an in-memory response cache, a local
 * SQLite store keyed by account, and the remote short-EPG API reached through a repository object.
 * Query methods resolve the lookup stream id and its EPG channel id, try memory and then SQLite,
 * and rebuild a ShortEpgResponse by reflection that is written back to memory. Miss handlers show
 * a loading text, start an API fetch, schedule a background XMLTV sync when the store is stale,
 * and post retries on the main looper that re-check the local tiers every five seconds. API
 * results are normalised, stored in SQLite and memory, and then pushed to whichever screen the
 * host activity shows. Static generation counters and target stream ids let a newer main or OSD
 * retry chain make older pending attempts give up.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Programação <b>por canal</b>: memória → SQLite → API, com retentativas e sync XMLTV em segundo plano.
 */
public final class EpgLocalFacade {

    private static final String TAG = "UniTVEpgFacade";

    /**
     * Placeholder texts: the home and player labels get the full loading message, while single
     * rows get only a short ellipsis so a list stays compact.
     */
    private static final String LOADING_TEXT_HOME = "Carregando programação...";
    private static final String LOADING_TEXT_PLAYER = "Carregando programação...";
    private static final String LOADING_TEXT_ROW = "...";

    /**
     * Row cap for the expanded panel; DEFAULT_LIMIT is used for short lookups and replaces any
     * limit of zero or less.
     */
    private static final int PANEL_LIMIT = 64;
    private static final int DEFAULT_LIMIT = 24;
    /**
     * Panel horizon of 48 * 3600 = 172800 seconds, in seconds because the stored timestamps are
     * Unix seconds (formatTimeRange multiplies them by 1000).
     */
    private static final long PANEL_HORIZON_SEC = 48 * 3600L;
    /**
     * A sync younger than 24 hours (86,400,000 ms) counts as fresh; older or missing syncs make
     * the miss handlers schedule a background XMLTV sync.
     */
    private static final long SYNC_FRESH_MS = 24 * 60 * 60 * 1000L;
    /**
     * Delay before each retry attempt; with six attempts a main or OSD chain spans about 30
     * seconds.
     */
    private static final long LOCAL_RETRY_MS = 5_000L;
    /**
     * Per-stream cooldown in requestApiShortEpg: a request within 12 s of the last callback for
     * that stream is dropped.
     */
    private static final long API_COOLDOWN_MS = 12_000L;

    /**
     * Retries are posted to the main looper, so their Runnables may touch views directly.
     */
    private static final Handler RETRY_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Incremented each time a new main chain starts; a pending attempt whose captured generation
     * differs returns without acting, so only the latest chain keeps running.
     */
    private static int sMainRetryGeneration;
    /**
     * Same role as sMainRetryGeneration for the player OSD chain, which is counted separately so
     * the two chains never cancel each other.
     */
    private static int sOsdRetryGeneration;
    /**
     * Stream targeted by the latest main retry post; -1 until the first chain starts.
     */
    private static int sMainRetryStreamId = -1;
    private static int sOsdRetryStreamId = -1;

    /**
     * Streams with an API request outstanding; add() returning false blocks a duplicate call until
     * the callback or an error removes the id.
     */
    private static final Set<Integer> sApiInFlight = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Wall-clock time of the last API callback per stream, read for the cooldown check.
     */
    private static final ConcurrentHashMap<Integer, Long> sLastApiAt = new ConcurrentHashMap<>();

    /**
     * Static-only holder; no instances are created.
     */
    private EpgLocalFacade() {
    }

    /** SQLite sincronizado para a lista atual? */
    public static boolean isLocalEpgReady(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        String accountKey = UnitvCachePaths.accountKey(context);
        // An account key without a '|' separator is treated as incomplete, so the store is not
        // consulted at all.
        if (accountKey.isEmpty() || accountKey.indexOf('|') < 0) {
            return false;
        }
        EpgSqliteStore store = EpgSqliteStore.get(context);
        if (store == null) {
            return false;
        }
        // Ready needs both a sync within 24 hours and at least one stored programme; a fresh but
        // empty sync still reports false.
        return store.isSyncFresh(accountKey, SYNC_FRESH_MS)
                && store.countPrograms(accountKey) > 0;
    }

    /**
     * Returns a ShortEpgResponse for the channel or null when no tier has rows. Memory is tried by
     * stream id and then by EPG channel id, and a cached response is accepted only if it holds
     * enough listings: a request for 24 with 10 cached falls through to SQLite, while a request
     * for 1 accepts any non-empty entry. SQLite is then queried by stream id and, if that is
     * empty, by EPG channel id; the rebuilt response is handed to the memory cache together with
     * both ids.
     */
    @Nullable
    public static Object queryShortEpg(@Nullable Context context, int streamId, int limit) {
        if (context == null || streamId < 0) {
            return null;
        }
        // Maps the incoming id to the id used for EPG lookups; every later step uses this sid
        // rather than the caller's value.
        int sid = LiveStreamsDiskCache.resolveStreamIdForEpgLookup(context, streamId);
        // A limit of zero or less becomes 24.
        int requestedLimit = limit <= 0 ? DEFAULT_LIMIT : limit;
        String epgChannelId = resolveEpgChannelId(context, sid);
        Object memResponse = ShortEpgMemoryCache.get(sid);
        if (memResponse == null && epgChannelId != null && epgChannelId.trim().length() > 0) {
            memResponse = ShortEpgMemoryCache.getByEpgChannel(epgChannelId);
        }
        if (memResponse != null) {
            int cachedCount = listingCount(memResponse);
            // && binds tighter than ||: accept when the count meets the limit, or when at most one
            // row was asked for and at least one exists.
            if (cachedCount >= requestedLimit || requestedLimit <= 1 && cachedCount >= 1) {
                return memResponse;
            }
        }
        String accountKey = UnitvCachePaths.accountKey(context);
        if (accountKey.isEmpty()) {
            return null;
        }
        EpgSqliteStore store = EpgSqliteStore.get(context);
        if (store == null) {
            return null;
        }
        List<EpgSqliteStore.ProgramRow> rows =
                store.queryForStream(accountKey, sid, requestedLimit);
        // resolveEpgChannelId falls back to the stream id as text, so this comparison skips a
        // second query that would repeat the first one.
        if (rows.isEmpty() && !String.valueOf(sid).equals(epgChannelId)) {
            rows = store.queryForEpgChannelId(accountKey, epgChannelId, requestedLimit);
        }
        if (rows.isEmpty()) {
            return null;
        }
        Object response = buildShortEpgResponse(rows);
        if (response != null) {
            ShortEpgMemoryCache.put(sid, epgChannelId, response);
        }
        return response;
    }

    /**
     * Panel variant of queryShortEpg: it skips the memory tier and asks SQLite for up to 64
     * programmes within the 48-hour horizon, falling back to the plain per-stream and per-channel
     * queries only when the horizon query is empty. Its result also refreshes the memory cache, so
     * a later short lookup whose limit fits the panel row count can be served from memory.
     */
    @Nullable
    public static Object queryPanelEpg(@Nullable Context context, int streamId) {
        if (context == null || streamId < 0) {
            return null;
        }
        int sid = LiveStreamsDiskCache.resolveStreamIdForEpgLookup(context, streamId);
        String accountKey = UnitvCachePaths.accountKey(context);
        if (accountKey.isEmpty()) {
            return null;
        }
        EpgSqliteStore store = EpgSqliteStore.get(context);
        if (store == null) {
            return null;
        }
        String epgChannelId = resolveEpgChannelId(context, sid);
        List<EpgSqliteStore.ProgramRow> rows =
                store.queryForPanelHorizon(accountKey, sid, epgChannelId, PANEL_HORIZON_SEC, PANEL_LIMIT);
        if (rows.isEmpty()) {
            rows = store.queryForStream(accountKey, sid, PANEL_LIMIT);
            if (rows.isEmpty() && !String.valueOf(sid).equals(epgChannelId)) {
                rows = store.queryForEpgChannelId(accountKey, epgChannelId, PANEL_LIMIT);
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        Object response = buildShortEpgResponse(rows);
        if (response != null) {
            ShortEpgMemoryCache.put(sid, epgChannelId, response);
        }
        return response;
    }

    /**
     * Falha de EPG na tela principal: loading + fetch explícito por {@code stream_id},
     * sync em segundo plano se o SQLite estiver desatualizado e retentativas locais.
     */
    public static void onMainEpgMissLight(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) {
            return;
        }
        EpgSqliteStore store = EpgSqliteStore.get(activity);
        String accountKey = UnitvCachePaths.accountKey(activity);
        // A missing store or account key is treated like a stale sync, so a background sync is
        // scheduled in those cases too.
        boolean needsSync = store == null || accountKey.isEmpty()
                || !store.isSyncFresh(accountKey, SYNC_FRESH_MS);
        // The loading text goes up first so that the API callback or a later retry can overwrite
        // it with real data.
        showMainEpgLoading(activity);
        fetchMainActivityEpgApi(activity, streamId);
        if (needsSync) {
            XmltvSyncWorker.scheduleBackgroundSync(activity, false);
        }
        // Starting a chain bumps the generation, so any pending attempts from a previous miss stop
        // at their next run.
        scheduleMainRetry(activity, streamId);
    }

    /**
     * Same entry point as onMainEpgMissLight, with the same guard on a null activity and negative
     * id.
     */
    public static void onLocalEpgMiss(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) {
            return;
        }
        onMainEpgMissLight(activity, streamId);
    }

    /**
     * Fills one row label. A hit from memory or SQLite returns at once; otherwise the row shows
     * the ellipsis and an API fetch starts, through the activity's own repository when the host is
     * an Activity or through requestApiShortEpg for other hosts, and a stale store schedules a
     * sync. No retry is scheduled on this path.
     */
    public static void serveRowEpgLight(@Nullable Object host, int streamId, @Nullable View programView) {
        if (programView == null || streamId < 0) {
            return;
        }
        // The host is used when it is a Context; otherwise the view supplies one. With no context
        // only the loading ellipsis is shown.
        Context context = resolveContext(host, programView);
        if (context != null && applyRowEpgFromCache(context, streamId, programView)) {
            return;
        }
        showRowEpgLoading(programView);
        if (context != null) {
            if (host instanceof Activity) {
                fetchRowEpgApi((Activity) host, streamId, programView);
            } else {
                requestApiShortEpg(context, host, streamId);
            }
            EpgSqliteStore store = EpgSqliteStore.get(context);
            String accountKey = UnitvCachePaths.accountKey(context);
            boolean needsSync = store == null || accountKey.isEmpty()
                    || !store.isSyncFresh(accountKey, SYNC_FRESH_MS);
            if (needsSync) {
                XmltvSyncWorker.scheduleBackgroundSync(context, false);
            }
        }
    }

    /**
     * Panel miss handler: unlike the row path it has no cache check. It shows the player loading
     * text, fetches through the host activity or the OSD path, may schedule a sync, and posts one
     * retry after 5 s instead of a counted chain.
     */
    public static void onChannelPanelEpgMiss(@Nullable Object host, int streamId, @Nullable View programView) {
        // Runs before any null check; the loading helper ignores null and non-TextView views.
        showTvPlayerEpgLoading(programView);
        Context context = programView != null ? programView.getContext() : null;
        if (context != null) {
            if (host instanceof Activity) {
                fetchRowEpgApi((Activity) host, streamId, programView);
            } else {
                fetchTvPlayerOsdEpgApi(host, streamId);
            }
            EpgSqliteStore store = EpgSqliteStore.get(context);
            String accountKey = UnitvCachePaths.accountKey(context);
            boolean needsSync = store == null || accountKey.isEmpty()
                    || !store.isSyncFresh(accountKey, SYNC_FRESH_MS);
            if (needsSync) {
                XmltvSyncWorker.scheduleBackgroundSync(context, false);
            }
        }
        // The retry is posted only when host, id and view are all usable, since the retry needs
        // each of them.
        if (host != null && streamId >= 0 && programView != null) {
            schedulePanelRetry(host, streamId, programView);
        }
    }

    public static void showTvPlayerEpgLoading(@Nullable View programView) {
        showExpandedEpgLoading(programView);
    }

    /**
     * Views that are not TextViews are left untouched.
     */
    public static void showRowEpgLoading(@Nullable View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(LOADING_TEXT_ROW);
        }
    }

    public static void showExpandedEpgLoading(@Nullable View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(LOADING_TEXT_PLAYER);
        }
    }

    /**
     * Updates the player's on-screen display. It refreshes the expanded panel, then, if a short
     * EPG response exists locally, hands it to TvPlayerOsdController.applyEpg and stops. When
     * nothing is local or that call fails, the OSD shows loading, an API fetch starts, a sync may
     * be scheduled, and a new OSD retry chain begins.
     */
    public static void serveTvPlayerOsdEpg(@Nullable Object osdHost, int streamId) {
        if (osdHost == null || streamId < 0) {
            return;
        }
        Context context = null;
        // Only hosts that are a Context are served; any other object returns without a UI change.
        if (osdHost instanceof Context) {
            context = (Context) osdHost;
        }
        if (context == null) {
            return;
        }
        // sid is used only for the local query; the panel refresh, the OSD apply call, the fetch
        // and the retry chain all receive the original streamId.
        int sid = LiveStreamsDiskCache.resolveStreamIdForEpgLookup(context, streamId);
        refreshTvPlayerPanel(osdHost, streamId);
        Object response = queryShortEpg(context, sid, DEFAULT_LIMIT);
        if (response != null) {
            try {
                Class<?> controller = Class.forName("com.belbenix.unitvpro.TvPlayerOsdController");
                java.lang.reflect.Method m = controller.getDeclaredMethod(
                        "applyEpg",
                        Class.forName("com.belbenix.unitvpro.TvPlayerActivity"),
                        Class.forName("com.belbenix.unitvpro.ShortEpgResponse"),
                        int.class);
                // The null receiver makes this a static call, matching how applyEpg is looked up
                // with the activity as its first parameter.
                m.invoke(null, osdHost, response, streamId);
                return;
            } catch (Throwable th) {
                Log.w(TAG, "serveTvPlayerOsdEpg: " + th.getMessage());
            }
        }
        showOsdEpgLoading(osdHost);
        fetchTvPlayerOsdEpgApi(osdHost, streamId);
        EpgSqliteStore store = EpgSqliteStore.get(context);
        String accountKey = UnitvCachePaths.accountKey(context);
        boolean needsSync = store == null || accountKey.isEmpty()
                || !store.isSyncFresh(accountKey, SYNC_FRESH_MS);
        if (needsSync) {
            XmltvSyncWorker.scheduleBackgroundSync(context, false);
        }
        scheduleOsdRetry(osdHost, streamId);
    }

    /**
     * Reads getEpgListings reflectively; a non-list result or any failure counts as 0, which
     * callers treat as an empty response.
     */
    private static int listingCount(@NonNull Object response) {
        try {
            Object listings = response.getClass().getMethod("getEpgListings").invoke(response);
            return listings instanceof List ? ((List<?>) listings).size() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Looks up the home labels by resource name at run time; labels absent from the layout are
     * skipped by the null checks and any exception is swallowed.
     */
    public static void showMainEpgLoading(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            TextView tvProgram = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_current_program", "id", activity.getPackageName()));
            TextView tvTime = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_program_time", "id", activity.getPackageName()));
            if (tvProgram != null) {
                tvProgram.setText(LOADING_TEXT_HOME);
            }
            if (tvTime != null) {
                tvTime.setText("");
            }
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    private static Context resolveContext(@Nullable Object host, @Nullable View view) {
        if (host instanceof Context) {
            return (Context) host;
        }
        return view != null ? view.getContext() : null;
    }

    /**
     * Returns true once the row shows a title, taken from the first listing in memory or from
     * SQLite's current programme for the stream, with the EPG channel id as a second key. The
     * view's tag is set to the stream id on success. Unlike queryShortEpg, it uses streamId as
     * given, without the disk-cache id mapping.
     */
    private static boolean applyRowEpgFromCache(@NonNull Context context, int streamId, @NonNull View view) {
        if (!(view instanceof TextView)) {
            return false;
        }
        TextView tv = (TextView) view;
        Object response = ShortEpgMemoryCache.get(streamId);
        if (response != null) {
            String title = firstListingTitle(response);
            // An empty decoded title counts as a miss, so the SQLite tier is still tried.
            if (!title.isEmpty()) {
                tv.setText(title);
                view.setTag(Integer.valueOf(streamId));
                return true;
            }
        }
        String accountKey = UnitvCachePaths.accountKey(context);
        if (accountKey.isEmpty()) {
            return false;
        }
        EpgSqliteStore store = EpgSqliteStore.get(context);
        if (store == null) {
            return false;
        }
        // Only the programme airing now is needed for a row, so this asks for a single current row
        // instead of a listing.
        EpgSqliteStore.ProgramRow row = store.queryCurrentProgram(accountKey, streamId);
        if (row == null) {
            String epgChannelId = resolveEpgChannelId(context, streamId);
            if (!String.valueOf(streamId).equals(epgChannelId)) {
                row = store.queryCurrentProgramForEpgChannelId(accountKey, epgChannelId);
            }
        }
        if (row == null || row.title == null || row.title.isEmpty()) {
            return false;
        }
        tv.setText(EpgTextUtil.decodeProgramText(row.title));
        view.setTag(Integer.valueOf(streamId));
        return true;
    }

    /**
     * Title of the first listing after EpgTextUtil decoding; empty when there are no listings or
     * reflection fails.
     */
    @NonNull
    private static String firstListingTitle(@NonNull Object response) {
        try {
            Object listings = response.getClass().getMethod("getEpgListings").invoke(response);
            if (listings instanceof List && !((List<?>) listings).isEmpty()) {
                Object first = ((List<?>) listings).get(0);
                String title = (String) first.getClass().getMethod("getTitle").invoke(first);
                return EpgTextUtil.decodeProgramText(title);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Starts a chain of up to six attempts under a fresh generation number.
     */
    private static void scheduleMainRetry(@NonNull final Activity activity, final int streamId) {
        scheduleMainRetry(activity, streamId, 6, ++sMainRetryGeneration);
    }

    /**
     * Each attempt waits 5 s, tries the local tiers, and on a miss fires another API fetch and
     * schedules the next attempt with one fewer left. When the count reaches 0 the label shows the
     * no-programme text. Example: started with 6, the attempt run with 1 left fails at about 30 s
     * and calls with 0, which ends the chain.
     */
    private static void scheduleMainRetry(@NonNull final Activity activity, final int streamId,
            final int attemptsLeft, final int generation) {
        if (attemptsLeft <= 0) {
            showMainEpgEmpty(activity);
            return;
        }
        // Records the chain's target so a pending attempt for another stream can tell it is
        // obsolete.
        sMainRetryStreamId = streamId;
        RETRY_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Descarta retentativas de canais ou gerações anteriores.
                if (activity.isFinishing() || generation != sMainRetryGeneration || streamId != sMainRetryStreamId) {
                    return;
                }
                if (tryServeMainActivityEpg(activity, streamId)) {
                    return;
                }
                fetchMainActivityEpgApi(activity, streamId);
                scheduleMainRetry(activity, streamId, attemptsLeft - 1, generation);
            }
        }, LOCAL_RETRY_MS);
    }

    /**
     * A single delayed attempt with no generation or finishing check; the result of
     * tryServeTvPlayerEpg is not used, so a miss here schedules nothing further.
     */
    private static void schedulePanelRetry(@NonNull final Object activity, final int streamId,
            @NonNull final View programView) {
        RETRY_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryServeTvPlayerEpg(activity, streamId, programView);
            }
        }, LOCAL_RETRY_MS);
    }

    /**
     * Starts an OSD chain of up to six attempts under a fresh OSD generation.
     */
    private static void scheduleOsdRetry(@NonNull final Object osdHost, final int streamId) {
        scheduleOsdRetry(osdHost, streamId, 6, ++sOsdRetryGeneration);
    }

    /**
     * Same shape as the main chain, except that running out of attempts simply stops without
     * writing an empty state. A local hit hands off to serveTvPlayerOsdEpg, which redraws the
     * panel and the OSD and starts a fresh chain only if that apply call fails.
     */
    private static void scheduleOsdRetry(@NonNull final Object osdHost, final int streamId,
            final int attemptsLeft, final int generation) {
        if (attemptsLeft <= 0 || osdHost == null || streamId < 0) {
            return;
        }
        sOsdRetryStreamId = streamId;
        RETRY_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Descarta retentativas de canais ou gerações anteriores.
                if (generation != sOsdRetryGeneration || streamId != sOsdRetryStreamId) {
                    return;
                }
                // Skips attempts for an activity that is finishing.
                if (osdHost instanceof Activity && ((Activity) osdHost).isFinishing()) {
                    return;
                }
                Context context = osdHost instanceof Context ? (Context) osdHost : null;
                // Without a Context the id is not mapped and queryShortEpg returns null, so such a
                // chain only counts down without fetching.
                int sid = context != null
                        ? LiveStreamsDiskCache.resolveStreamIdForEpgLookup(context, streamId) : streamId;
                if (queryShortEpg(context, sid, DEFAULT_LIMIT) != null) {
                    serveTvPlayerOsdEpg(osdHost, streamId);
                    return;
                }
                if (context != null) {
                    fetchTvPlayerOsdEpgApi(osdHost, streamId);
                }
                scheduleOsdRetry(osdHost, streamId, attemptsLeft - 1, generation);
            }
        }, LOCAL_RETRY_MS);
    }

    /**
     * Puts the loading text in the OSD title and clears its time, end and next-line labels; hosts
     * that are not Activities are ignored.
     */
    private static void showOsdEpgLoading(@Nullable Object osdHost) {
        if (!(osdHost instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) osdHost;
        try {
            TextView tvTitle = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_osd_now_title", "id", activity.getPackageName()));
            TextView tvTime = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_osd_now_time", "id", activity.getPackageName()));
            TextView tvEnd = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_osd_now_end", "id", activity.getPackageName()));
            TextView tvNext = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_osd_next_line", "id", activity.getPackageName()));
            if (tvTitle != null) {
                tvTitle.setText(LOADING_TEXT_PLAYER);
            }
            if (tvTime != null) {
                tvTime.setText("");
            }
            if (tvEnd != null) {
                tvEnd.setText("");
            }
            if (tvNext != null) {
                tvNext.setText("");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts API listings into storage rows with decoded text, dropping listings without start
     * or stop, and upserts them for the stream when a store and account key exist. Memory then
     * receives the rebuilt response, or the original one when no row survived or an exception
     * occurred; only a null or empty listing list returns without caching.
     */
    public static void storeFromApiResponse(@Nullable Context context, int streamId, @Nullable Object response) {
        if (context == null || streamId < 0 || response == null) {
            return;
        }
        String epgChannelId = resolveEpgChannelId(context, streamId);
        String accountKey = UnitvCachePaths.accountKey(context);
        try {
            List<?> listings = (List<?>) response.getClass().getMethod("getEpgListings").invoke(response);
            if (listings == null || listings.isEmpty()) {
                return;
            }
            List<EpgSqliteStore.ProgramRow> rows = new java.util.ArrayList<>();
            for (Object item : listings) {
                EpgSqliteStore.ProgramRow row = listingToRow(streamId, epgChannelId, item);
                if (row != null) {
                    rows.add(row);
                }
            }
            if (!rows.isEmpty()) {
                // Rebuilding re-encodes the text the same way as responses built from SQLite, so
                // memory holds one shape whichever tier produced it.
                Object normalized = buildShortEpgResponse(rows);
                if (normalized != null) {
                    response = normalized;
                }
                EpgSqliteStore store = EpgSqliteStore.get(context);
                if (store != null && !accountKey.isEmpty()) {
                    store.upsertProgramsForStream(accountKey, streamId, epgChannelId, rows);
                }
            }
        } catch (Throwable th) {
            Log.w(TAG, "storeFromApiResponse: " + th.getMessage());
        }
        ShortEpgMemoryCache.put(streamId, epgChannelId, response);
    }

    /**
     * Reports whether the current-programme label could be filled. For the player activity,
     * matched by simple class name, it refreshes the panel and succeeds only when the label holds
     * more than 32 characters, a test the 25-character loading text does not pass. Other
     * activities use memory first, then SQLite's current programme by stream id and EPG channel
     * id.
     */
    public static boolean tryServeMainActivityEpg(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) {
            return false;
        }
        if ("TvPlayerActivity".equals(activity.getClass().getSimpleName())) {
            refreshTvPlayerPanel(activity, streamId);
            try {
                TextView tvProgram = activity.findViewById(activity.getResources().getIdentifier(
                        "tv_current_program", "id", activity.getPackageName()));
                return tvProgram != null && tvProgram.getText().length() > 32;
            } catch (Throwable ignored) {
                return false;
            }
        }
        try {
            TextView tvProgram = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_current_program", "id", activity.getPackageName()));
            TextView tvTime = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_program_time", "id", activity.getPackageName()));
            if (tvProgram == null) {
                return false;
            }
            // Any cached response counts as served, even one with no listings, which
            // applyMainEpgUi then shows as the no-programme text.
            Object memResponse = ShortEpgMemoryCache.get(streamId);
            if (memResponse != null) {
                applyMainEpgUi(memResponse, tvProgram, tvTime);
                return true;
            }
            String accountKey = UnitvCachePaths.accountKey(activity);
            if (accountKey.isEmpty()) {
                return false;
            }
            EpgSqliteStore store = EpgSqliteStore.get(activity);
            if (store == null) {
                return false;
            }
            EpgSqliteStore.ProgramRow row = store.queryCurrentProgram(accountKey, streamId);
            if (row == null) {
                String epgChannelId = resolveEpgChannelId(activity, streamId);
                if (!String.valueOf(streamId).equals(epgChannelId)) {
                    row = store.queryCurrentProgramForEpgChannelId(accountKey, epgChannelId);
                }
            }
            if (row != null) {
                applyMainEpgUiFromRow(row, tvProgram, tvTime);
                return true;
            }
            return false;
        } catch (Throwable th) {
            Log.w(TAG, "tryServeMainActivityEpg: " + th.getMessage());
            return false;
        }
    }

    /**
     * A null row shows the no-programme text; otherwise the decoded title and an HH:mm range are
     * shown.
     */
    private static void applyMainEpgUiFromRow(@Nullable EpgSqliteStore.ProgramRow row,
            @NonNull TextView tvProgram, @Nullable TextView tvTime) {
        if (row == null) {
            tvProgram.setText("Sem programação");
            if (tvTime != null) {
                tvTime.setText("");
            }
            return;
        }
        tvProgram.setText(row.title != null ? EpgTextUtil.decodeProgramText(row.title) : "");
        if (tvTime != null) {
            tvTime.setText(formatTimeRange(row.startTs, row.stopTs));
        }
    }

    /**
     * Redraws the expanded panel on the activity's tv_current_program view from queryPanelEpg,
     * tagging the view with the stream id first; with no local data it shows the loading text.
     * Errors are logged and swallowed.
     */
    public static void refreshTvPlayerPanel(@Nullable Object activity, int streamId) {
        if (!(activity instanceof Activity) || streamId < 0) {
            return;
        }
        Activity act = (Activity) activity;
        try {
            View programView = act.findViewById(act.getResources().getIdentifier(
                    "tv_current_program", "id", act.getPackageName()));
            if (programView == null) {
                return;
            }
            programView.setTag(streamId);
            Object response = queryPanelEpg(act, streamId);
            if (response == null) {
                showExpandedEpgLoading(programView);
                return;
            }
            applyExpandedPanel(response, programView, streamId);
        } catch (Throwable th) {
            Log.w(TAG, "refreshTvPlayerPanel: " + th.getMessage());
        }
    }

    /**
     * Chooses by view identity: if programView is the layout's tv_current_program it refreshes the
     * whole panel and applies the 32-character test; any other view is served as a row label and
     * succeeds when it holds any text, including the ellipsis serveRowEpgLight writes on a miss.
     */
    public static boolean tryServeTvPlayerEpg(@Nullable Object activity, int streamId, @Nullable View programView) {
        if (activity == null || streamId < 0 || programView == null) {
            return false;
        }
        // The resolved context is used only to reject hosts that are neither Activity nor Context.
        Context hostContext = activity instanceof Activity ? (Activity) activity
                : activity instanceof Context ? (Context) activity : null;
        if (hostContext == null) {
            return false;
        }
        int sid = streamId;
        int currentExpandedId = programView.getResources().getIdentifier(
                "tv_current_program", "id", programView.getContext().getPackageName());
        if (currentExpandedId == programView.getId()) {
            refreshTvPlayerPanel(activity, sid);
            return programView instanceof TextView && ((TextView) programView).getText().length() > 32;
        }
        serveRowEpgLight(activity, sid, programView);
        return programView instanceof TextView && ((TextView) programView).getText().length() > 0;
    }

    /**
     * Refreshes the panel whenever a host is given; a passed view other than tv_current_program is
     * additionally served as a row. A null view gets -1 as its id but returns before that id is
     * compared.
     */
    public static void serveTvPlayerExpandedPanel(@Nullable Object activity, int streamId,
            @Nullable View expandedView) {
        if (streamId < 0) {
            return;
        }
        int currentExpandedId = expandedView != null
                ? expandedView.getResources().getIdentifier(
                        "tv_current_program", "id", expandedView.getContext().getPackageName()) : -1;
        if (activity != null) {
            refreshTvPlayerPanel(activity, streamId);
        }
        if (expandedView == null) {
            return;
        }
        if (expandedView.getId() == currentExpandedId) {
            return;
        }
        serveRowEpgLight(activity, streamId, expandedView);
    }

    /**
     * Delegates drawing to TvPlayerActivity.applyShortEpgPanel through a static reflective call.
     * Returns true only when the call succeeded and the view is not a TextView with 32 or fewer
     * characters, the same threshold used elsewhere to tell real content from loading text.
     */
    private static boolean applyExpandedPanel(@Nullable Object response, @Nullable View programView, int streamId) {
        if (response == null || programView == null) {
            return false;
        }
        programView.setTag(streamId);
        boolean applied = false;
        try {
            Class<?> playerClass = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
            java.lang.reflect.Method m = playerClass.getDeclaredMethod(
                    "applyShortEpgPanel",
                    Class.forName("com.belbenix.unitvpro.ShortEpgResponse"),
                    View.class,
                    Integer.class);
            // streamId is boxed to Integer here to match the Integer parameter the method is
            // looked up with.
            m.invoke(null, response, programView, streamId);
            applied = true;
        } catch (Throwable th) {
            Log.w(TAG, "applyExpandedPanel: " + th.getMessage());
        }
        return applied
                && !(programView instanceof TextView && ((TextView) programView).getText().length() <= 32);
    }

    /**
     * Shows the first listing's decoded title and its time range; a null or empty list shows the
     * no-programme text. A reflective failure leaves the labels unchanged and only logs.
     */
    private static void applyMainEpgUi(@NonNull Object response, @NonNull TextView tvProgram,
            @Nullable TextView tvTime) {
        try {
            List<?> listings = (List<?>) response.getClass().getMethod("getEpgListings").invoke(response);
            if (listings == null || listings.isEmpty()) {
                tvProgram.setText("Sem programação");
                if (tvTime != null) {
                    tvTime.setText("");
                }
                return;
            }
            Object first = listings.get(0);
            String title = (String) first.getClass().getMethod("getTitle").invoke(first);
            Long start = (Long) first.getClass().getMethod("getStartTimestamp").invoke(first);
            Long stop = (Long) first.getClass().getMethod("getStopTimestamp").invoke(first);
            tvProgram.setText(title != null ? EpgTextUtil.decodeProgramText(title) : "");
            if (tvTime != null) {
                tvTime.setText(formatTimeRange(start, stop));
            }
        } catch (Throwable th) {
            Log.w(TAG, "applyMainEpgUi: " + th.getMessage());
        }
    }

    @NonNull
    private static String formatTimeRange(@Nullable Long startTs, @Nullable Long stopTs) {
        if (startTs == null || stopTs == null) {
            return "";
        }
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return fmt.format(new Date(startTs * 1000L)) + " - " + fmt.format(new Date(stopTs * 1000L));
    }

    /**
     * Builds EpgListing objects through their eight-argument constructor, filling channel id,
     * panel-encoded title and description, start and stop, with the other string slots null, then
     * wraps them in a ShortEpgResponse. Any reflective failure returns null, which callers treat
     * as nothing to cache.
     */
    @Nullable
    private static Object buildShortEpgResponse(@NonNull List<EpgSqliteStore.ProgramRow> rows) {
        try {
            Class<?> listingCls = Class.forName("com.belbenix.unitvpro.EpgListing");
            Constructor<?> listingCtor = listingCls.getConstructor(
                    String.class, String.class, String.class, String.class, String.class, String.class,
                    Long.class, Long.class);
            java.util.ArrayList<Object> listings = new java.util.ArrayList<>();
            for (EpgSqliteStore.ProgramRow row : rows) {
                listings.add(listingCtor.newInstance(
                        null,
                        row.epgChannelId,
                        encodeForPanel(row.title),
                        null,
                        null,
                        encodeForPanel(row.description),
                        row.startTs,
                        row.stopTs));
            }
            Class<?> responseCls = Class.forName("com.belbenix.unitvpro.ShortEpgResponse");
            return responseCls.getConstructor(List.class).newInstance(listings);
        } catch (Throwable th) {
            Log.w(TAG, "buildShortEpgResponse: " + th.getMessage());
            return null;
        }
    }

    /**
     * Normalises text to Base64 of its UTF-8 bytes without line breaks: strict Base64 input is
     * decoded first so it is not encoded twice, while plain text is encoded directly. Null and
     * empty values pass through, and on any error the input is returned unchanged.
     */
    @Nullable
    private static String encodeForPanel(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            String plain = EpgTextUtil.isStrictBase64Payload(text)
                    ? EpgTextUtil.decodeProgramText(text) : text;
            return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return text;
        }
    }

    /**
     * Turns one API listing into a storage row with decoded title and description, so SQLite holds
     * plain text that buildShortEpgResponse encodes again on the way out. A missing start or stop,
     * or a reflective failure, gives null and the caller skips it.
     */
    @Nullable
    private static EpgSqliteStore.ProgramRow listingToRow(int streamId, @NonNull String epgChannelId, @NonNull Object item) {
        try {
            Class<?> cls = item.getClass();
            String title = (String) cls.getMethod("getTitle").invoke(item);
            String desc = (String) cls.getMethod("getDescription").invoke(item);
            Long start = (Long) cls.getMethod("getStartTimestamp").invoke(item);
            Long stop = (Long) cls.getMethod("getStopTimestamp").invoke(item);
            if (start == null || stop == null) {
                return null;
            }
            title = title != null ? EpgTextUtil.decodeProgramText(title) : title;
            desc = desc != null ? EpgTextUtil.decodeProgramText(desc) : desc;
            return new EpgSqliteStore.ProgramRow(streamId, epgChannelId, start, stop, title, desc);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** API via reflexão (short EPG por {@code stream_id}). */
    public static void fetchMainActivityEpgApi(@Nullable Activity activity, int streamId) {
        if (activity == null || streamId < 0) {
            return;
        }
        try {
            // Perf logging is isolated so that its failure cannot stop the fetch.
            LiveChannelPerfHelper.logFetchEpgEntered(activity, streamId, false);
        } catch (Throwable ignored) {
        }
        try {
            TextView tvProgram = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_current_program", "id", activity.getPackageName()));
            TextView tvTime = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_program_time", "id", activity.getPackageName()));
            if (tvProgram != null) {
                tvProgram.setText(LOADING_TEXT_HOME);
            }
            if (tvTime != null) {
                tvTime.setText("");
            }
            // Reads private fields declared on the activity's own class; only when a repository,
            // host and user are present is the activity's fetchEpg(int) invoked.
            Object repository = readActivityField(activity, "repository");
            String dns = readStringField(activity.getClass(), activity, "dns");
            String user = readStringField(activity.getClass(), activity, "user");
            String pass = readStringField(activity.getClass(), activity, "pass");
            if (repository != null && !dns.isEmpty() && !user.isEmpty()) {
                // The Home's fetchEpg asks the repository and fills these two views.
                java.lang.reflect.Method fetchEpg = activity.getClass().getDeclaredMethod("fetchEpg", int.class);
                fetchEpg.setAccessible(true);
                fetchEpg.invoke(activity, streamId);
            } else {
                // Otherwise, and on any reflective error below, the generic path with its cooldown
                // and in-flight guard is used instead.
                requestApiShortEpg(activity, activity, streamId);
            }
        } catch (Throwable th) {
            Log.w(TAG, "fetchMainActivityEpgApi: " + th.getMessage());
            requestApiShortEpg(activity, activity, streamId);
        }
    }

    /** EPG de uma linha/painel: API short EPG por {@code stream_id}. */
    public static void fetchRowEpgApi(@Nullable Activity activity, int streamId, @Nullable View programView) {
        if (activity == null || streamId < 0 || programView == null) {
            return;
        }
        try {
            Object repository = readActivityField(activity, "repository");
            String dns = readStringField(activity.getClass(), activity, "dns");
            String user = readStringField(activity.getClass(), activity, "user");
            String pass = readStringField(activity.getClass(), activity, "pass");
            if (repository != null && !dns.isEmpty() && !user.isEmpty()) {
                // The callback class is loaded by name and constructed with the activity, the view
                // and the boxed stream id; getShortEpg receives it as a Kotlin Function1.
                Class<?> callbackCls = Class.forName(
                        "com.belbenix.unitvpro.MainActivity$$ExternalSyntheticLambda63");
                Constructor<?> cb = callbackCls.getConstructor(
                        Class.forName("com.belbenix.unitvpro.MainActivity"),
                        View.class,
                        Integer.class);
                Object callback = cb.newInstance(activity, programView, streamId);
                Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
                java.lang.reflect.Method getShortEpg = repository.getClass().getMethod(
                        "getShortEpg", String.class, String.class, String.class, int.class, fn1);
                getShortEpg.invoke(repository, dns, user, pass, streamId, callback);
            } else {
                requestApiShortEpg(activity, activity, streamId);
            }
        } catch (Throwable th) {
            Log.w(TAG, "fetchRowEpgApi: " + th.getMessage());
            requestApiShortEpg(activity, activity, streamId);
        }
    }

    /**
     * For a player host, reads the OSD repository and credentials through its public getters and
     * calls getShortEpg with an OsdEpgCallback bound to the host and stream. Any other host, and
     * any failure, goes through requestApiShortEpg instead.
     */
    public static void fetchTvPlayerOsdEpgApi(@Nullable Object osdHost, int streamId) {
        if (osdHost == null || streamId < 0) {
            return;
        }
        try {
            Class<?> playerClass = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
            if (!playerClass.isInstance(osdHost)) {
                requestApiShortEpg(osdHost instanceof Context ? (Context) osdHost : null, osdHost, streamId);
                return;
            }
            Object repository = playerClass.getMethod("getOsdRepository").invoke(osdHost);
            String dns = (String) playerClass.getMethod("getOsdDns").invoke(osdHost);
            String user = (String) playerClass.getMethod("getOsdUser").invoke(osdHost);
            String pass = (String) playerClass.getMethod("getOsdPass").invoke(osdHost);
            Class<?> callbackCls = Class.forName("com.belbenix.unitvpro.OsdEpgCallback");
            Constructor<?> cb = callbackCls.getDeclaredConstructor(playerClass, int.class);
            Object callback = cb.newInstance(osdHost, streamId);
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            java.lang.reflect.Method getShortEpg = repository.getClass().getMethod(
                    "getShortEpg", String.class, String.class, String.class, int.class, fn1);
            getShortEpg.invoke(repository, dns, user, pass, streamId, callback);
        } catch (Throwable th) {
            Log.w(TAG, "fetchTvPlayerOsdEpgApi: " + th.getMessage());
            requestApiShortEpg(osdHost instanceof Context ? (Context) osdHost : null, osdHost, streamId);
        }
    }

    /**
     * Generic API path guarded per stream: a call is dropped when the last callback for that
     * stream came less than 12 s ago or a request is still in flight. Credentials come from the
     * host's fields or shared preferences, the repository from the host or the application
     * singleton. Example: a callback at t=0 blocks new requests for that stream until t=12000 ms.
     */
    public static void requestApiShortEpg(@Nullable Context context, @Nullable Object activity, int streamId) {
        if (context == null || streamId < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        Long lastAt = sLastApiAt.get(streamId);
        if (lastAt != null && now - lastAt < API_COOLDOWN_MS) {
            return;
        }
        // add() on the concurrent set is atomic, so only one of two racing callers proceeds.
        if (!sApiInFlight.add(streamId)) {
            return;
        }
        String[] est = resolveCredentials(context, activity);
        if (est == null) {
            // Every early exit after the add must remove the id again, or the stream would stay
            // blocked.
            sApiInFlight.remove(streamId);
            return;
        }
        Object repository = resolveRepository(activity, context);
        if (repository == null) {
            sApiInFlight.remove(streamId);
            return;
        }
        try {
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            // The callback is a dynamic proxy implementing Function1, so any Kotlin repository
            // taking a one-argument lambda can call it.
            Object callback = java.lang.reflect.Proxy.newProxyInstance(
                    fn1.getClassLoader(),
                    new Class<?>[] { fn1 },
                    new java.lang.reflect.InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                            // Runs for any method invoked on the proxy, clearing the in-flight
                            // flag and stamping the cooldown time before the response is examined.
                            sApiInFlight.remove(streamId);
                            sLastApiAt.put(streamId, System.currentTimeMillis());
                            Object response = args != null && args.length > 0 ? args[0] : null;
                            int count = response != null ? listingCount(response) : 0;
                            // Empty or missing responses still update the cooldown but are neither
                            // stored nor applied.
                            if (response != null && count > 0) {
                                handleApiShortEpgResponse(context, activity, streamId, response);
                            }
                            // Function1.invoke returns Kotlin's Unit singleton to the caller.
                            return kotlinUnit();
                        }
                    });
            java.lang.reflect.Method getShortEpg = repository.getClass().getMethod(
                    "getShortEpg", String.class, String.class, String.class, int.class, fn1);
            getShortEpg.invoke(repository, est[0], est[1], est[2], streamId, callback);
        } catch (Throwable th) {
            // Failure clears the flag without stamping a time, so a new request for this stream
            // may follow at once.
            sApiInFlight.remove(streamId);
            Log.w(TAG, "requestApiShortEpg: " + th.getMessage());
        }
    }

    /**
     * Persists the response, then for Activity hosts forwards it to perf logging and repaints the
     * main label, the panel and, for the player, the OSD. Other hosts only get storage in SQLite
     * and memory.
     */
    private static void handleApiShortEpgResponse(@Nullable Context context, @Nullable Object activity, int streamId,
            @NonNull Object response) {
        storeFromApiResponse(context, streamId, response);
        if (activity instanceof Activity) {
            Activity act = (Activity) activity;
            try {
                LiveChannelPerfHelper.onEpgApiResponse(act, response);
            } catch (Throwable ignored) {
            }
            // The main screen and panel are tried and return early when their views or host type
            // do not match. The OSD is served only for the player host.
            tryServeMainActivityEpg(act, streamId);
            refreshTvPlayerPanel(activity, streamId);
            if ("TvPlayerActivity".equals(act.getClass().getSimpleName())) {
                serveTvPlayerOsdEpg(activity, streamId);
            }
        }
    }

    /**
     * Final no-programme state written when a main retry chain runs out of attempts.
     */
    private static void showMainEpgEmpty(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            TextView tvProgram = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_current_program", "id", activity.getPackageName()));
            TextView tvTime = activity.findViewById(activity.getResources().getIdentifier(
                    "tv_program_time", "id", activity.getPackageName()));
            if (tvProgram != null) {
                tvProgram.setText("Sem programação");
            }
            if (tvTime != null) {
                tvTime.setText("");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Host fields come first. Shared preferences are read only when host or user is blank, and
     * then fill each blank value, the password included. Returns null when host or user is still
     * blank; an empty password is allowed.
     */
    @Nullable
    private static String[] resolveCredentials(@NonNull Context context, @Nullable Object activity) {
        String dns = "";
        String user = "";
        String pass = "";
        if (activity != null) {
            try {
                Class<?> cls = activity.getClass();
                dns = readStringField(cls, activity, "dns");
                user = readStringField(cls, activity, "user");
                pass = readStringField(cls, activity, "pass");
            } catch (Throwable ignored) {
            }
        }
        if (dns.isEmpty() || user.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            if (dns.isEmpty()) {
                dns = UnitvCachePaths.safe(prefs.getString("DNS", ""));
            }
            if (user.isEmpty()) {
                user = UnitvCachePaths.safe(prefs.getString("USER", ""));
            }
            if (pass.isEmpty()) {
                pass = UnitvCachePaths.safe(prefs.getString("PASS", ""));
            }
        }
        if (dns.isEmpty() || user.isEmpty()) {
            return null;
        }
        return new String[] { dns, user, pass };
    }

    /**
     * Reads a field declared directly on the instance's runtime class, bypassing access checks;
     * inherited fields and any failure give null.
     */
    @Nullable
    private static Object readActivityField(@Nullable Object instance, @Nullable String fieldName) {
        if (instance == null || fieldName == null) {
            return null;
        }
        try {
            Field field = instance.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(instance);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Non-string values, missing fields and errors all read as empty; strings pass through
     * UnitvCachePaths.safe.
     */
    @NonNull
    private static String readStringField(@NonNull Class<?> cls, @NonNull Object instance, @NonNull String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(instance);
            return value instanceof String ? UnitvCachePaths.safe((String) value) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Prefers the host's own repository field, otherwise takes the repository from the application
     * singleton reached through its Kotlin companion's getInstance.
     */
    @Nullable
    private static Object resolveRepository(@Nullable Object activity, @NonNull Context context) {
        if (activity != null) {
            Object repository = readActivityField(activity, "repository");
            if (repository != null) {
                return repository;
            }
        }
        try {
            Class<?> appCls = Class.forName("com.belbenix.unitvpro.UnitVApp");
            Object companion = appCls.getField("Companion").get(null);
            Object instance = companion.getClass().getMethod("getInstance").invoke(companion);
            return instance.getClass().getMethod("getRepository").invoke(instance);
        } catch (Throwable th) {
            Log.w(TAG, "resolveRepository: " + th.getMessage());
            return null;
        }
    }

    /**
     * Looked up reflectively; null when kotlin.Unit cannot be loaded.
     */
    @Nullable
    private static Object kotlinUnit() {
        try {
            Class<?> unitCls = Class.forName("kotlin.Unit");
            Field instance = unitCls.getField("INSTANCE");
            return instance.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * With a Context the disk cache answers directly. Without one, the in-memory live stream list
     * is scanned for the matching id and its trimmed, non-blank EPG channel id is returned. The
     * stream id as text is the fallback, which callers compare against to avoid repeating a query.
     */
    @NonNull
    private static String resolveEpgChannelId(@Nullable Context context, int streamId) {
        if (context != null) {
            return LiveStreamsDiskCache.epgChannelIdForStream(context, streamId);
        }
        try {
            Class<?> dataHolderCls = Class.forName("com.belbenix.unitvpro.DataHolder");
            Field instanceField = dataHolderCls.getField("INSTANCE");
            Object dataHolder = instanceField.get(null);
            Object liveList = dataHolder.getClass().getMethod("getLiveStreams").invoke(dataHolder);
            if (liveList instanceof List) {
                for (Object item : (List<?>) liveList) {
                    if (item == null) {
                        continue;
                    }
                    Object id = item.getClass().getMethod("getStreamId").invoke(item);
                    if (id instanceof Integer && ((Integer) id) == streamId) {
                        Object epgId = item.getClass().getMethod("getEpgChannelId").invoke(item);
                        if (epgId instanceof String && ((String) epgId).trim().length() > 0) {
                            return ((String) epgId).trim();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return String.valueOf(streamId);
    }
}
