/*
 * Drives the main screen's fullscreen player once its preview has been expanded. It manages an OSD
 * bar with channel name, number, logo, quality chips, EPG, favorite and menu buttons, and a
 * channel overlay with category and channel lists, EPG panel, clock and download speed. It keeps
 * shared state in static fields: the expanded and overlay flags, the pending stream, the overlay
 * category id and the two tickers. onExpandFullscreenReady must run first, because most public
 * entry points return early until it sets the expanded flag; hideForCollapse resets everything.
 * The host activity's fields and methods, the adapters and the Kotlin helpers are all reached by
 * reflection, and views are found by resource-id name, scoped to the expand layer when it exists.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main screen: expand preview to fullscreen player + channel overlay (categories/channels/EPG).
 */
public final class MainTvExpandOverlayHelper {

    /**
     * View-tag key set to TRUE on the OSD root once its favorite and menu click listeners are
     * attached, so wireExpandOsdActions attaches them only once per OSD root.
     */
    private static final int OSD_ACTIONS_WIRE_TAG = 2147352585;
    /**
     * View-tag key under which setupExpandOsdQualityRow stores the quality variant list on the OSD
     * root; onExpandOsdQualitySelected reads it back, and it is cleared when there are fewer than
     * two variants.
     */
    private static final int OSD_VARIANT_TAG_KEY = 2147352583;
    /**
     * View-tag key set to TRUE on the overlay root when the overlay is shown and cleared to null
     * by hideOverlay and hideForCollapse.
     */
    private static final int OVERLAY_WIRE_TAG_KEY = 2147352582;
    /**
     * SharedPreferences key in the "XTREAM_PREFS" file. persistExpandCategoryId writes it and
     * resolveOverlayCategoryId falls back to it.
     */
    private static final String PREF_EXPAND_CATEGORY = "LAST_TV_EXPAND_CATEGORY_ID";
    private static final String TAG = "MainTvExpand";
    /**
     * The current clock ticker. The runnable compares itself with this field on every tick, so
     * replacing it or setting it to null ends the old ticker's loop.
     */
    private static Runnable sClockRunnable;
    /**
     * True from onExpandFullscreenReady until hideForCollapse. Most public methods, and both
     * tickers, stop or do nothing while it is false.
     */
    private static boolean sExpandedOnMain;
    /**
     * Tracks whether the channel overlay is shown; toggleChannelOverlay, hideOverlay and
     * tryHandleBack branch on it. It is set even when the overlay views are missing.
     */
    private static boolean sOverlayVisible;
    /**
     * The stream passed at expand time or last played from the overlay or a quality chip. When it
     * is null, callers fall back to the activity's lastPlayedChannel field.
     */
    private static Object sPendingLiveStream;
    /**
     * The current download-speed ticker, stopped by identity in the same way as sClockRunnable.
     */
    private static Runnable sSpeedRunnable;
    /**
     * Parallel to OSD_QUALITY_LABELS: index i holds the view-id name of the chip for label i
     * (index 2 pairs "tv_osd_q_fhd" with "FHD"). Reordering one array requires reordering the
     * other.
     */
    private static final String[] OSD_QUALITY_NAMES = {"tv_osd_q_sd", "tv_osd_q_hd", "tv_osd_q_fhd", "tv_osd_q_uhd",
            "tv_osd_q_alt"};
    private static final String[] OSD_QUALITY_LABELS = {"SD", "HD", "FHD", "UHD", "ALT"};
    /**
     * Category id used for the overlay channel list. filterChannelsForOverlay treats "0" as all
     * channels and "-1" as favorites; it is reset to "0" on collapse.
     */
    private static String sOverlayCategoryId = "0";

    private MainTvExpandOverlayHelper() {
    }

    public static boolean isExpandedOnMain() {
        return sExpandedOnMain;
    }

    public static boolean isOverlayVisible() {
        return sOverlayVisible;
    }

    /**
     * Alias of onExpandFullscreenReady with identical behavior.
     */
    public static void showAfterExpand(@Nullable Activity activity, @Nullable Object liveStream) {
        onExpandFullscreenReady(activity, liveStream);
    }

    /**
     * A null activity returns before any static state changes. Otherwise the flags are set first
     * so that the guarded helpers called later in this method proceed. Home chrome is hidden, the
     * layer is moved and kept hidden, the fullscreen layout and surface are adjusted, and then
     * focus, the OSD and the touch handling are set up.
     */
    public static void onExpandFullscreenReady(@Nullable Activity activity, @Nullable Object liveStream) {
        if (activity == null) {
            return;
        }
        // Must come before refreshMainExpandOsd, which returns early while sExpandedOnMain is
        // false.
        sExpandedOnMain = true;
        sOverlayVisible = false;
        sPendingLiveStream = liveStream;
        // Points the home screen and the overlay at the stream's category before the home chrome
        // is hidden. This does nothing when the stream is null or has no category id.
        applyMainCategoryForChannel(activity, liveStream);
        hideHomeChrome(activity);
        // Moves the layer onto the decor view but leaves the layer, overlay and OSD hidden until
        // the overlay or OSD is requested.
        prepareExpandLayerHidden(activity);
        LiveTvPreviewExpandHelper.reinforceInPlaceFullscreenLayout(activity);
        LiveTvPreviewExpandHelper.refreshMorphHostAfterMainExpand(activity);
        LiveTvSharedPlayer.nudgeSurfaceViewAfterMorphExpand(activity);
        focusExpandedPlayer(activity);
        refreshMainExpandOsd(activity, liveStream);
        MainExpandTouchHelper.attachMainExpandTouch(activity);
        Log.d(TAG, "onExpandFullscreenReady");
    }

    /**
     * Returns false when not expanded or when activity is null; otherwise returns the result of
     * hideOverlay or showChannelOverlay, depending on the current flag.
     */
    public static boolean toggleChannelOverlay(@Nullable Activity activity) {
        if (!sExpandedOnMain || activity == null) {
            return false;
        }
        if (sOverlayVisible) {
            return hideOverlay(activity);
        }
        return showChannelOverlay(activity);
    }

    @SuppressWarnings("unchecked")
    public static boolean showChannelOverlay(@Nullable Activity activity) {
        if (activity == null || !sExpandedOnMain) {
            return false;
        }
        // Hides the OSD bar so that it and the overlay are never shown together.
        hideOsdBar(activity);
        ensureLayerOnDecor(activity);
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer != null) {
            layer.setVisibility(View.VISIBLE);
            // The layer is raised above the morphing player before lists are bound, so the overlay
            // draws on top once it becomes visible.
            bringLayerAbovePlayer(activity, layer);
        }
        // Sets sOverlayCategoryId, which syncCategoryTitle and the posted scroll below read, so it
        // must run before them.
        populateOverlayLists(activity);
        syncCategoryTitle(activity);
        // readStreamId returns -1 for a null pending stream, which makes the EPG panel refresh a
        // no-op.
        refreshOverlayEpgPanel(activity, readStreamId(sPendingLiveStream));
        wireToolbarActions(activity);
        ensureOverlayChromeVisible(activity);
        View overlay = findOverlayRoot(activity);
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            // Clearing the current focus and making the player container unfocusable keeps DPad
            // navigation inside the overlay lists.
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
            suppressPlayerFocus(activity);
            LiveTabFocusHelper.wireTvPlayerOverlayFocus(activity);
            overlay.setTag(OVERLAY_WIRE_TAG_KEY, Boolean.TRUE);
            // Captured now because sPendingLiveStream can change before the posted runnable
            // executes.
            final Object liveStream = sPendingLiveStream;
            // Posted so the scroll and focus run after the RecyclerViews have laid out their new
            // adapters; scrolling earlier would find no view holder to focus.
            overlay.post(() -> {
                scrollToCategoryId(activity, sOverlayCategoryId);
                focusCurrentChannel(activity, liveStream);
            });
        }
        // startClock and startSpeedUpdates each stop the previous ticker first, so repeated shows
        // never stack tickers.
        startClock(activity);
        startSpeedUpdates(activity);
        sOverlayVisible = true;
        Log.d(TAG, "showChannelOverlay");
        return true;
    }

    /**
     * Applies the same layer placement as showChannelOverlay without binding any overlay content.
     * Does nothing until expanded.
     */
    public static void ensureLayerForOsd(@Nullable Activity activity) {
        if (activity == null || !sExpandedOnMain) {
            return;
        }
        ensureLayerOnDecor(activity);
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer != null) {
            layer.setVisibility(View.VISIBLE);
            bringLayerAbovePlayer(activity, layer);
        }
    }

    /**
     * ensureLayerOnDecor leaves the layer VISIBLE, so the layer, overlay root and OSD bar are set
     * GONE afterwards to start the expanded state with nothing drawn over the player.
     */
    private static void prepareExpandLayerHidden(@NonNull Activity activity) {
        ensureLayerOnDecor(activity);
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer != null) {
            layer.setVisibility(View.GONE);
        }
        View overlay = findOverlayRoot(activity);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd != null) {
            osd.setVisibility(View.GONE);
        }
    }

    /**
     * With in-place expand active, the container is only made focusable and has its focus frame
     * stripped, without requesting focus. Otherwise it is made focusable and focus is requested.
     */
    private static void focusExpandedPlayer(@NonNull Activity activity) {
        View container = findByName(activity, "player_container");
        if (container == null) {
            return;
        }
        if (LiveTvPreviewExpandHelper.isInPlaceExpandActive()) {
            container.setFocusable(true);
            LiveTvPreviewExpandHelper.stripPlayerContainerFocusFrame(container);
            return;
        }
        container.setFocusable(true);
        container.requestFocus();
    }

    /**
     * Returns false when activity is null or the overlay is not visible. It hides the overlay, OSD
     * and layer, stops the speed ticker and returns focus to the player. The clock ticker keeps
     * running until hideForCollapse or the next startClock replaces it.
     */
    public static boolean hideOverlay(@Nullable Activity activity) {
        if (activity == null || !sOverlayVisible) {
            return false;
        }
        View overlay = findOverlayRoot(activity);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
            // Clears the wire marker set by showChannelOverlay.
            overlay.setTag(OVERLAY_WIRE_TAG_KEY, null);
        }
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd != null) {
            osd.setVisibility(View.GONE);
        }
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer != null) {
            layer.setVisibility(View.GONE);
        }
        sOverlayVisible = false;
        stopSpeedUpdates();
        focusExpandedPlayer(activity);
        Log.d(TAG, "hideOverlay");
        return true;
    }

    /**
     * Static state is reset before the null check, so a collapse without an activity still leaves
     * this helper in the collapsed state. When in-place expand is still active, chrome restoration
     * is skipped and the caller must later call restoreHomeChromeAfterCollapse.
     */
    public static void hideForCollapse(@Nullable Activity activity) {
        // Nulling the ticker fields ends both loops on their next tick, because each runnable
        // checks its own identity.
        stopClock();
        stopSpeedUpdates();
        sOverlayVisible = false;
        sExpandedOnMain = false;
        sPendingLiveStream = null;
        sOverlayCategoryId = "0";
        if (activity == null) {
            return;
        }
        View overlay = findOverlayRoot(activity);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
            overlay.setTag(OVERLAY_WIRE_TAG_KEY, null);
        }
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd != null) {
            osd.setVisibility(View.GONE);
        }
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer != null) {
            layer.setVisibility(View.GONE);
        }
        View container = findByName(activity, "player_container");
        if (container != null) {
            // Undoes suppressPlayerFocus, which made the container unfocusable while the overlay
            // was shown.
            container.setFocusable(true);
        }
        // Rebinds the home category adapter and refreshes the home channel list for the activity's
        // current category.
        restoreHomeLists(activity);
        boolean defer = LiveTvPreviewExpandHelper.isInPlaceExpandActive();
        if (!defer) {
            restoreHomeChrome(activity);
        }
        MainExpandTouchHelper.detachMainExpandTouch(activity);
        Log.d(TAG, "hideForCollapse deferChrome=" + defer);
    }

    /** Call after morph fullscreen has fully exited when {@link #hideForCollapse} deferred chrome restoration. */
    public static void restoreHomeChromeAfterCollapse(@Nullable Activity activity) {
        restoreHomeChrome(activity);
    }

    /**
     * Back first closes a visible OSD bar and then a visible overlay, consuming the event each
     * time. It returns false when neither is open or not expanded, leaving the event to the
     * caller.
     */
    public static boolean tryHandleBack(@Nullable Activity activity) {
        if (!sExpandedOnMain || activity == null) {
            return false;
        }
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd != null && osd.getVisibility() == View.VISIBLE) {
            hideOsdBar(activity);
            return true;
        }
        if (sOverlayVisible) {
            hideOverlay(activity);
            return true;
        }
        return false;
    }

    /**
     * Moves the expand layer from its inflated parent onto the window decor view with MATCH_PARENT
     * size, so it covers the whole window above the content. It leaves the layer VISIBLE and
     * raised; callers that need it hidden set GONE afterwards. Any exception is logged and
     * swallowed.
     */
    private static void ensureLayerOnDecor(@NonNull Activity activity) {
        try {
            View layer = findByName(activity, "main_tv_expand_layer");
            if (layer == null) {
                return;
            }
            ViewGroup decor = null;
            if (activity.getWindow() != null) {
                decor = (ViewGroup) activity.getWindow().getDecorView();
            }
            if (decor == null) {
                return;
            }
            ViewParent parent = layer.getParent();
            // A layer that is already on the decor view is not re-added. It is removed from its
            // old parent first because a view that still has a parent cannot be added to another
            // one.
            if (parent instanceof ViewGroup && parent != decor) {
                ((ViewGroup) parent).removeView(layer);
                decor.addView(layer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            layer.setVisibility(View.VISIBLE);
            bringLayerAbovePlayer(activity, layer);
        } catch (Throwable t) {
            Log.w(TAG, "ensureLayerOnDecor failed", t);
        }
    }

    private static void bringLayerAbovePlayer(@NonNull Activity activity, @NonNull View layer) {
        LiveTvPreviewExpandHelper.bringMainOverlayAboveMorph(activity, layer);
    }

    /**
     * Top bar, channel container and schedule panel are looked up inside tv_layout through
     * findInHome, because the overlay uses the same id names. The category strip and EPG bar are
     * looked up activity-wide.
     */
    private static void hideHomeChrome(@NonNull Activity activity) {
        setHomeNamedVisible(activity, "top_bar", View.GONE);
        setNamedVisible(activity, "category_strip_scroll", View.GONE);
        setHomeNamedVisible(activity, "layout_channels_container", View.GONE);
        setNamedVisible(activity, "epg_bar", View.GONE);
        setHomeNamedVisible(activity, "epg_schedule_panel", View.GONE);
    }

    /**
     * Mirror of hideHomeChrome, using the same lookups. It accepts a null activity, in which case
     * every lookup returns null and nothing changes.
     */
    private static void restoreHomeChrome(@Nullable Activity activity) {
        setHomeNamedVisible(activity, "top_bar", View.VISIBLE);
        setNamedVisible(activity, "category_strip_scroll", View.VISIBLE);
        setHomeNamedVisible(activity, "layout_channels_container", View.VISIBLE);
        setNamedVisible(activity, "epg_bar", View.VISIBLE);
        setHomeNamedVisible(activity, "epg_schedule_panel", View.VISIBLE);
    }

    private static void setHomeNamedVisible(@Nullable Activity activity, @NonNull String name, int visibility) {
        View v = findInHome(activity, name);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Uses the same id names as the home chrome, but resolves them inside the overlay root, so the
     * hidden home copies stay hidden.
     */
    private static void ensureOverlayChromeVisible(@NonNull Activity activity) {
        setOverlayNamedVisible(activity, "layout_channels_container", View.VISIBLE);
        setOverlayNamedVisible(activity, "epg_schedule_panel", View.VISIBLE);
        setOverlayNamedVisible(activity, "top_bar", View.VISIBLE);
        View channels = findInOverlay(activity, "rv_full_channels");
        if (channels != null) {
            channels.setVisibility(View.VISIBLE);
        }
    }

    private static void setOverlayNamedVisible(@Nullable Activity activity, @NonNull String name, int visibility) {
        View v = findInOverlay(activity, name);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    @SuppressWarnings("unchecked")
    private static void populateOverlayLists(@NonNull Activity activity) {
        ensureMainChannelData(activity);
        List<?> categories = readFieldList(activity, "categories");
        if (categories == null || categories.isEmpty()) {
            invokeBindCategoryRecyclerAdapter(activity);
            categories = readFieldList(activity, "categories");
        }
        View rvCategories = findInOverlay(activity, "rv_full_categories");
        View rvChannels = findInOverlay(activity, "rv_full_channels");
        findOverlayRoot(activity);
        ensureLinearLayoutManager(activity, rvCategories);
        ensureLinearLayoutManager(activity, rvChannels);
        if (rvCategories != null && categories != null && !categories.isEmpty()) {
            bindOverlayCategoryAdapter(activity, rvCategories, categories);
        }
        String categoryId = resolveOverlayCategoryId(activity);
        sOverlayCategoryId = categoryId != null ? categoryId : "0";
        updateOverlayChannelList(activity, sOverlayCategoryId);
        // The counts feed only the log line below.
        int catCount = categories != null ? categories.size() : 0;
        int chCount = adapterItemCount(invokeNoArg(rvChannels, "getAdapter"));
        findInOverlay(activity, "layout_channels_container");
        findInOverlay(activity, "epg_schedule_panel");
        Log.d(TAG, "populateOverlayLists categories=" + catCount
                + " channels=" + chCount);
    }

    /**
     * When allChannels is missing or empty, the activity is asked to rebind its categories and
     * reload channels for its current category. readCurrentCategoryId yields "0" when none is
     * stored.
     */
    private static void ensureMainChannelData(@NonNull Activity activity) {
        List<?> all = readFieldList(activity, "allChannels");
        if (all != null && !all.isEmpty()) {
            return;
        }
        invokeBindCategoryRecyclerAdapter(activity);
        String categoryId = readCurrentCategoryId(activity);
        if (categoryId != null) {
            invokeUpdateChannelList(activity, categoryId);
        }
    }

    private static int listSize(@Nullable List<?> list) {
        return list != null ? list.size() : 0;
    }

    /**
     * Constructs CategoryAdapter(List, Function1) reflectively. The selection callback is a
     * dynamic proxy implementing Kotlin's Function1: an "invoke" call with a single non-null
     * argument is forwarded to onOverlayCategorySelected, and the proxy returns Kotlin's Unit. Any
     * failure is logged and leaves the RecyclerView's previous adapter in place.
     */
    private static void bindOverlayCategoryAdapter(@NonNull Activity activity, @NonNull View rv,
                                                   @NonNull List<?> categories) {
        try {
            Class<?> adapterCls = Class.forName("com.belbenix.unitvpro.CategoryAdapter");
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            Object onSelect = Proxy.newProxyInstance(fn1.getClassLoader(), new Class[]{fn1},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if ("invoke".equals(method.getName()) && args != null && args.length == 1 && args[0] != null) {
                                onOverlayCategorySelected(activity, args[0]);
                            }
                            return kotlinUnit();
                        }
                    });
            Constructor<?> ctor = adapterCls.getConstructor(List.class, fn1);
            Object adapter = ctor.newInstance(categories, onSelect);
            invokeOneArg(rv, "setAdapter", adapter);
            rv.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            Log.w(TAG, "bindOverlayCategoryAdapter failed", t);
        }
    }

    /**
     * Updates the overlay title from the category name, stores its id ("0" when null), persists it
     * to preferences and the activity's currentCategoryId, and rebuilds the channel list. If a
     * reflective getter throws, the remaining steps are skipped and only a warning is logged.
     */
    private static void onOverlayCategorySelected(@NonNull Activity activity, @NonNull Object category) {
        if (activity == null || category == null) {
            return;
        }
        try {
            String name = (String) category.getClass().getMethod("getCategoryName").invoke(category);
            TextView title = asText(findInOverlay(activity, "tv_category_title"));
            if (title != null && name != null) {
                title.setText(name);
            }
            String categoryId = (String) category.getClass().getMethod("getCategoryId").invoke(category);
            sOverlayCategoryId = categoryId != null ? categoryId : "0";
            persistExpandCategoryId(activity, sOverlayCategoryId);
            updateOverlayChannelList(activity, sOverlayCategoryId);
        } catch (Throwable t) {
            Log.w(TAG, "onOverlayCategorySelected failed", t);
        }
    }

    /**
     * Builds a new ChannelAdapter(List, Function1, Function1) on each call, over the channels
     * filtered for categoryId. The play callback forwards a single non-null argument to
     * onOverlayChannelPlayed, and the second callback only returns Unit. The adapter's public
     * epgFetcher field is set to the overlay fetcher, which is null when Function2 cannot be
     * loaded.
     */
    private static void updateOverlayChannelList(@NonNull Activity activity, @NonNull String categoryId) {
        View rv = findInOverlay(activity, "rv_full_channels");
        if (rv == null || activity == null) {
            return;
        }
        List<?> filtered = filterChannelsForOverlay(activity, categoryId);
        try {
            Class<?> adapterCls = Class.forName("com.belbenix.unitvpro.ChannelAdapter");
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            Object onPlay = Proxy.newProxyInstance(fn1.getClassLoader(), new Class[]{fn1},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if ("invoke".equals(method.getName()) && args != null && args.length == 1 && args[0] != null) {
                                onOverlayChannelPlayed(activity, args[0]);
                            }
                            return kotlinUnit();
                        }
                    });
            Object onFav = Proxy.newProxyInstance(fn1.getClassLoader(), new Class[]{fn1},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            return kotlinUnit();
                        }
                    });
            Constructor<?> ctor = adapterCls.getConstructor(List.class, fn1, fn1);
            Object adapter = ctor.newInstance(filtered, onPlay, onFav);
            Field epgFetcher = adapterCls.getField("epgFetcher");
            epgFetcher.set(adapter, createOverlayEpgFetcher(activity));
            invokeOneArg(rv, "setAdapter", adapter);
            rv.requestLayout();
        } catch (Throwable t) {
            Log.w(TAG, "updateOverlayChannelList failed", t);
        }
    }

    /**
     * Returns a Kotlin Function2 proxy. It uses only the first argument, the stream, and passes it
     * to fetchOverlayEpg; the second argument is ignored. Returns null when the Kotlin class
     * cannot be loaded.
     */
    @Nullable
    private static Object createOverlayEpgFetcher(@NonNull Activity activity) {
        try {
            Class<?> fn2 = Class.forName("kotlin.jvm.functions.Function2");
            return Proxy.newProxyInstance(fn2.getClassLoader(), new Class[]{fn2}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (!"invoke".equals(method.getName()) || args == null || args.length != 2 || args[0] == null) {
                        return kotlinUnit();
                    }
                    fetchOverlayEpg(activity, args[0]);
                    return kotlinUnit();
                }
            });
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A stream without a readable id is ignored. Otherwise the activity's private fetchEpg(int)
     * runs synchronously on the calling thread and its failures are swallowed, then the home EPG
     * text is copied over and the overlay panel is refreshed.
     */
    private static void fetchOverlayEpg(@NonNull Activity activity, @NonNull Object liveStream) {
        int streamId = readStreamId(liveStream);
        if (streamId < 0) {
            return;
        }
        try {
            Method fetch = activity.getClass().getDeclaredMethod("fetchEpg", int.class);
            fetch.setAccessible(true);
            fetch.invoke(activity, streamId);
        } catch (Throwable ignored) {
        }
        copyEpgToOverlay(activity);
        refreshOverlayEpgPanel(activity, streamId);
    }

    /**
     * The pending stream is updated before playChannel runs, so the OSD and the favorite button
     * bind to the new channel. The overlay is hidden and the OSD rebound even when the reflective
     * playChannel call fails.
     */
    private static void onOverlayChannelPlayed(@NonNull Activity activity, @NonNull Object liveStream) {
        if (activity == null || liveStream == null) {
            return;
        }
        sPendingLiveStream = liveStream;
        applyMainCategoryForChannel(activity, liveStream);
        try {
            Method play = activity.getClass().getDeclaredMethod("playChannel",
                    Class.forName("com.belbenix.unitvpro.LiveStream"));
            play.setAccessible(true);
            play.invoke(activity, liveStream);
        } catch (Throwable t) {
            Log.w(TAG, "onOverlayChannelPlayed failed", t);
        }
        hideOverlay(activity);
        refreshMainExpandOsd(activity, liveStream);
    }

    /** Bind fullscreen OSD: channel meta, quality row with saved preference, EPG, fav/list. */
    @SuppressWarnings("unchecked")
    public static void refreshMainExpandOsd(@Nullable Activity activity, @Nullable Object liveStream) {
        if (activity == null || !sExpandedOnMain) {
            return;
        }
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd == null) {
            return;
        }
        Object stream = liveStream != null ? liveStream : sPendingLiveStream;
        if (stream == null) {
            try {
                Field last = activity.getClass().getDeclaredField("lastPlayedChannel");
                last.setAccessible(true);
                stream = last.get(activity);
            } catch (Throwable ignored) {
            }
        }
        bindExpandOsdChannelUi(activity, stream);
        setupExpandOsdQualityRow(activity, stream, osd);
        bindExpandOsdEpg(activity, stream);
        wireExpandOsdActions(activity);
        TvVisualKit.applyToOsdBar(activity, osd);
        wireExpandOsdFocus(activity);
    }

    /** Wire quality chips ↔ fav ↔ menu so DPad can reach every control. */
    public static void wireExpandOsdFocus(@Nullable Activity activity) {
        if (activity == null || !sExpandedOnMain) {
            return;
        }
        List<View> chips = collectExpandQualityChips(activity);
        View fav = findInOsd(activity, "tv_osd_btn_fav");
        View menu = findInOsd(activity, "tv_osd_btn_menu");
        prepareOsdFocusTarget(fav);
        prepareOsdFocusTarget(menu);

        if (!chips.isEmpty()) {
            // Links the chips to each other; the links below then attach the row ends to the
            // buttons.
            TvFocusKit.wireChipRow(chips);
            View firstChip = chips.get(0);
            View lastChip = chips.get(chips.size() - 1);
            if (fav != null) {
                lastChip.setNextFocusRightId(fav.getId());
                fav.setNextFocusLeftId(lastChip.getId());
            }
            if (fav != null && menu != null) {
                fav.setNextFocusRightId(menu.getId());
                menu.setNextFocusLeftId(fav.getId());
                // Pointing menu right at itself stops DPad right at the last control instead of
                // letting focus leave the OSD.
                menu.setNextFocusRightId(menu.getId());
                firstChip.setNextFocusLeftId(menu.getId());
            } else if (fav != null) {
                // Without a menu button, fav right points to itself so focus stops there.
                fav.setNextFocusRightId(fav.getId());
            }
        } else if (fav != null && menu != null) {
            fav.setNextFocusRightId(menu.getId());
            fav.setNextFocusLeftId(fav.getId());
            menu.setNextFocusLeftId(fav.getId());
            menu.setNextFocusRightId(menu.getId());
        }
    }

    @NonNull
    public static List<View> collectExpandOsdFocusRow(@Nullable Activity activity) {
        List<View> row = new ArrayList<>();
        if (activity == null) {
            return row;
        }
        row.addAll(collectExpandQualityChips(activity));
        View fav = findInOsd(activity, "tv_osd_btn_fav");
        if (fav != null && fav.getVisibility() == View.VISIBLE) {
            row.add(fav);
        }
        View menu = findInOsd(activity, "tv_osd_btn_menu");
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            row.add(menu);
        }
        return row;
    }

    /**
     * Makes the view focusable and clickable; focusability in touch mode is added only when
     * TvCompatProfile requires it.
     */
    private static void prepareOsdFocusTarget(@Nullable View v) {
        if (v == null) {
            return;
        }
        v.setFocusable(true);
        v.setClickable(true);
        if (TvCompatProfile.needsFocusableInTouchMode()) {
            v.setFocusableInTouchMode(true);
        }
    }

    @NonNull
    private static List<View> collectExpandQualityChips(@NonNull Activity activity) {
        List<View> chips = new ArrayList<>();
        for (String idName : OSD_QUALITY_NAMES) {
            View v = findInOsd(activity, idName);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                chips.add(v);
            }
        }
        return chips;
    }

    /**
     * Binds the channel name, number, clock and logo. The clock text is written once here and is
     * not updated by any ticker in this class.
     */
    private static void bindExpandOsdChannelUi(@NonNull Activity activity, @Nullable Object stream) {
        if (stream == null) {
            return;
        }
        TextView name = asText(findInOsd(activity, "tv_osd_channel_name"));
        if (name != null) {
            try {
                // getMethod matches parameter types exactly against the stream's runtime class. A
                // mismatch throws, and the catch below falls back to the stream's getName.
                Object display = Class.forName("com.belbenix.unitvpro.LiveChannelQualityHelper")
                        .getMethod("displayName", stream.getClass()).invoke(null, stream);
                if (display != null) {
                    name.setText(display.toString());
                }
            } catch (Throwable t) {
                try {
                    Object raw = stream.getClass().getMethod("getName").invoke(stream);
                    if (raw != null) {
                        name.setText(raw.toString());
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        TextView num = asText(findInOsd(activity, "tv_osd_channel_num"));
        if (num != null) {
            num.setText(String.valueOf(channelIndex(activity, stream)));
        }
        TextView clock = asText(findInOsd(activity, "tv_osd_clock"));
        if (clock != null) {
            clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        }
        loadExpandOsdLogo(activity, stream);
    }

    /**
     * Returns the 1-based position of the stream in allChannels, matched by stream id, and 0 when
     * the id or the list is missing or no channel matches. For example, a stream with id 42 stored
     * at index 3 returns 4; with duplicate ids, the first match wins.
     */
    private static int channelIndex(@NonNull Activity activity, @NonNull Object stream) {
        int streamId = readStreamId(stream);
        if (streamId < 0) {
            return 0;
        }
        List<?> all = readFieldList(activity, "allChannels");
        if (all == null) {
            return 0;
        }
        for (int i = 0; i < all.size(); i++) {
            Object ch = all.get(i);
            if (ch != null && streamId == readStreamId(ch)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * A missing or empty icon string clears the logo so the previous channel's image is not kept.
     * Otherwise the image is loaded through Glide's with(Activity).load(String).into(ImageView)
     * chain, called reflectively; failures are logged.
     */
    private static void loadExpandOsdLogo(@NonNull Activity activity, @Nullable Object stream) {
        View v = findInOsd(activity, "tv_osd_logo");
        if (!(v instanceof ImageView) || stream == null) {
            return;
        }
        ImageView logo = (ImageView) v;
        try {
            Object iconObj = stream.getClass().getMethod("getStreamIcon").invoke(stream);
            if (!(iconObj instanceof String) || ((String) iconObj).isEmpty()) {
                logo.setImageDrawable(null);
                return;
            }
            Class<?> glide = Class.forName("com.bumptech.glide.Glide");
            Object t = glide.getMethod("with", Activity.class).invoke(null, activity);
            Object b = t.getClass().getMethod("load", String.class).invoke(t, (String) iconObj);
            b.getClass().getMethod("into", ImageView.class).invoke(b, logo);
        } catch (Throwable t) {
            Log.w(TAG, "loadExpandOsdLogo failed", t);
        }
    }

    /**
     * Fills the quality chip row from the variants that LiveChannelQualityHelper.findVariants
     * returns for this stream within the channel pool. The row is hidden and the tag cleared when
     * there are fewer than two variants. Each chip is shown only when its label maps to a variant;
     * for example, variants SD and FHD leave chips 0 and 2 visible and the others GONE.
     */
    private static void setupExpandOsdQualityRow(@NonNull Activity activity, @Nullable Object stream,
                                                 @NonNull View osd) {
        View row = findInOsd(activity, "tv_osd_quality_row");
        if (row == null || stream == null) {
            return;
        }
        List<?> pool = readQualityChannelList(activity);
        try {
            Class<?> streamCls = Class.forName("com.belbenix.unitvpro.LiveStream");
            Class<?> qualityCls = Class.forName("com.belbenix.unitvpro.LiveChannelQualityHelper");
            Object variantsObj = qualityCls.getMethod("findVariants", List.class, streamCls)
                    .invoke(null, pool, stream);
            int variantCount = variantsObj instanceof List ? ((List<?>) variantsObj).size() : 0;
            if (!(variantsObj instanceof List) || variantCount <= 1) {
                row.setVisibility(View.GONE);
                osd.setTag(OSD_VARIANT_TAG_KEY, null);
                return;
            }
            // Stores the variant list so that onExpandOsdQualitySelected can resolve a chip label
            // to a stream later.
            osd.setTag(OSD_VARIANT_TAG_KEY, variantsObj);
            row.setVisibility(View.VISIBLE);
            // The saved preference for the channel's base name takes precedence over the label
            // derived from the stream's name.
            String active = activeExpandQualityLabel(activity, stream);
            for (int i = 0; i < OSD_QUALITY_NAMES.length; i++) {
                TextView chip = asText(findInOsd(activity, OSD_QUALITY_NAMES[i]));
                if (chip == null) {
                    continue;
                }
                Object match = qualityCls.getMethod("streamForQualityLabel", List.class, String.class)
                        .invoke(null, variantsObj, OSD_QUALITY_LABELS[i]);
                if (match == null) {
                    chip.setVisibility(View.GONE);
                    continue;
                }
                chip.setVisibility(View.VISIBLE);
                applyExpandChipStyle(chip, OSD_QUALITY_LABELS[i], active);
                // Copied into a final local on each iteration so every click listener captures its
                // own chip's label.
                final String label = OSD_QUALITY_LABELS[i];
                chip.setOnClickListener(v -> onExpandOsdQualitySelected(activity, label));
            }
            focusExpandChipForLabel(activity, active);
        } catch (Throwable t) {
            Log.w(TAG, "setupExpandOsdQualityRow failed", t);
            row.setVisibility(View.GONE);
        }
    }

    @NonNull
    private static String activeExpandQualityLabel(@NonNull Activity activity, @Nullable Object stream) {
        if (stream == null) {
            return "";
        }
        try {
            Class<?> qualityCls = Class.forName("com.belbenix.unitvpro.LiveChannelQualityHelper");
            String name = (String) stream.getClass().getMethod("getName").invoke(stream);
            String baseName = (String) qualityCls.getMethod("normalizeBaseName", String.class).invoke(null, name);
            String saved = (String) qualityCls.getMethod("loadQualityPreference", Context.class, String.class)
                    .invoke(null, activity, baseName);
            if (saved != null && !saved.isEmpty()) {
                return saved;
            }
            return (String) qualityCls.getMethod("qualityLabel", String.class).invoke(null, name);
        } catch (Throwable t) {
            return "";
        }
    }

    private static void applyExpandChipStyle(@NonNull TextView chip, @NonNull String label,
                                             @NonNull String activeLabel) {
        // Compared case-insensitively: an active label of "hd" marks the "HD" chip as selected and
        // sets its text to "HD ✓".
        boolean active = label.equalsIgnoreCase(activeLabel);
        chip.setSelected(active);
        chip.setText(active ? label + " ✓" : label);
    }

    /**
     * Stops at the first label that matches, even when that chip is hidden, and then focuses
     * nothing.
     */
    private static void focusExpandChipForLabel(@NonNull Activity activity, @Nullable String activeLabel) {
        if (activeLabel == null || activeLabel.isEmpty()) {
            return;
        }
        for (int i = 0; i < OSD_QUALITY_LABELS.length; i++) {
            if (OSD_QUALITY_LABELS[i].equalsIgnoreCase(activeLabel)) {
                TextView chip = asText(findInOsd(activity, OSD_QUALITY_NAMES[i]));
                if (chip != null && chip.getVisibility() == View.VISIBLE) {
                    PlayerOsdKit.focusQualityChip(activity, chip);
                }
                return;
            }
        }
    }

    /**
     * Attaches the fav and menu click listeners once per OSD root, using OSD_ACTIONS_WIRE_TAG.
     * Later calls only refresh the star icon. If the OSD root is missing, no marker is stored and
     * the listeners are set again on the next call.
     */
    private static void wireExpandOsdActions(@NonNull Activity activity) {
        if (activity == null || !sExpandedOnMain) {
            return;
        }
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd != null && Boolean.TRUE.equals(osd.getTag(OSD_ACTIONS_WIRE_TAG))) {
            refreshExpandFavButton(activity);
            return;
        }
        View fav = findInOsd(activity, "tv_osd_btn_fav");
        if (fav != null) {
            fav.setOnClickListener(v -> toggleOsdFavorite(activity));
        }
        View menu = findInOsd(activity, "tv_osd_btn_menu");
        if (menu != null) {
            menu.setOnClickListener(v -> openChannelOverlayFromOsd(activity));
        }
        if (osd != null) {
            osd.setTag(OSD_ACTIONS_WIRE_TAG, Boolean.TRUE);
        }
        wireExpandOsdFocus(activity);
        refreshExpandFavButton(activity);
    }

    /**
     * Uses the same stream fallback as refreshMainExpandOsd, minus the argument. Returns false
     * when not expanded, when no stream id is readable, or when a FavoriteManager call fails.
     * After toggling, the star is refreshed and isFavorite is read again to choose the toast text.
     */
    public static boolean toggleOsdFavorite(@Nullable Activity activity) {
        if (activity == null || !sExpandedOnMain) {
            return false;
        }
        Object stream = sPendingLiveStream;
        if (stream == null) {
            try {
                Field last = activity.getClass().getDeclaredField("lastPlayedChannel");
                last.setAccessible(true);
                stream = last.get(activity);
            } catch (Throwable ignored) {
            }
        }
        int streamId = readStreamId(stream);
        if (streamId < 0) {
            return false;
        }
        try {
            Class<?> favClass = Class.forName("com.belbenix.unitvpro.FavoriteManager");
            // FavoriteManager is reached through its static INSTANCE field, the form a Kotlin
            // object declaration compiles to.
            Object favInstance = favClass.getField("INSTANCE").get(null);
            favClass.getMethod("toggleFavorite", Context.class, int.class)
                    .invoke(favInstance, activity, streamId);
            refreshExpandFavButton(activity);
            Object fav = favClass.getMethod("isFavorite", Context.class, int.class)
                    .invoke(favInstance, activity, streamId);
            boolean isFav = fav instanceof Boolean && (Boolean) fav;
            Toast.makeText(activity, isFav ? "Adicionado aos favoritos" : "Removido dos favoritos",
                    Toast.LENGTH_SHORT).show();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "toggleOsdFavorite failed", t);
            return false;
        }
    }

    /**
     * Closes the OSD bar first, then shows the overlay, which also re-checks the expanded flag.
     */
    public static void openChannelOverlayFromOsd(@Nullable Activity activity) {
        if (activity == null || !sExpandedOnMain) {
            return;
        }
        hideOsdBar(activity);
        showChannelOverlay(activity);
    }

    /**
     * Sets the system star drawable to on or off from FavoriteManager.isFavorite for the current
     * stream. It does nothing when the view is not an ImageButton or no stream id is readable.
     */
    private static void refreshExpandFavButton(@NonNull Activity activity) {
        View v = findInOsd(activity, "tv_osd_btn_fav");
        if (!(v instanceof ImageButton)) {
            return;
        }
        Object stream = sPendingLiveStream;
        if (stream == null) {
            try {
                Field last = activity.getClass().getDeclaredField("lastPlayedChannel");
                last.setAccessible(true);
                stream = last.get(activity);
            } catch (Throwable ignored) {
            }
        }
        int streamId = readStreamId(stream);
        if (streamId < 0) {
            return;
        }
        try {
            Class<?> favClass = Class.forName("com.belbenix.unitvpro.FavoriteManager");
            Object favInstance = favClass.getField("INSTANCE").get(null);
            Object fav = favClass.getMethod("isFavorite", Context.class, int.class)
                    .invoke(favInstance, activity, streamId);
            boolean isFav = fav instanceof Boolean && (Boolean) fav;
            ((ImageButton) v).setImageResource(isFav
                    ? android.R.drawable.btn_star_big_on
                    : android.R.drawable.btn_star_big_off);
        } catch (Throwable t) {
            Log.w(TAG, "refreshExpandFavButton failed", t);
        }
    }

    /**
     * Does nothing unless setupExpandOsdQualityRow stored a variant list on the OSD root. The
     * chosen label is saved under the channel's normalized base name, the matching variant is
     * played, and the OSD is rebound, so the chips re-mark themselves from the saved preference.
     */
    private static void onExpandOsdQualitySelected(@NonNull Activity activity, @NonNull String label) {
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd == null) {
            return;
        }
        Object variants = osd.getTag(OSD_VARIANT_TAG_KEY);
        if (!(variants instanceof List)) {
            return;
        }
        try {
            Class<?> qualityCls = Class.forName("com.belbenix.unitvpro.LiveChannelQualityHelper");
            Object chosen = qualityCls.getMethod("streamForQualityLabel", List.class, String.class)
                    .invoke(null, variants, label);
            if (chosen == null) {
                return;
            }
            String name = (String) chosen.getClass().getMethod("getName").invoke(chosen);
            String baseName = (String) qualityCls.getMethod("normalizeBaseName", String.class).invoke(null, name);
            qualityCls.getMethod("saveQualityPreference", Context.class, String.class, String.class)
                    .invoke(null, activity, baseName, label);
            Method play = activity.getClass().getDeclaredMethod("playChannel",
                    Class.forName("com.belbenix.unitvpro.LiveStream"));
            play.setAccessible(true);
            play.invoke(activity, chosen);
            // Set after playChannel returns, so the favorite and overlay code that run next see
            // the variant now playing.
            sPendingLiveStream = chosen;
            refreshMainExpandOsd(activity, chosen);
        } catch (Throwable t) {
            Log.w(TAG, "onExpandOsdQualitySelected failed", t);
        }
    }

    /**
     * Shows a loading text first, then tries the local EPG cache. On a miss, it runs the
     * activity's fetchEpg synchronously and queries the cache once more. If both queries return
     * null, the loading text stays in place.
     */
    private static void bindExpandOsdEpg(@NonNull Activity activity, @Nullable Object stream) {
        int streamId = readStreamId(stream);
        if (streamId < 0) {
            return;
        }
        TextView nowTitle = asText(findInOsd(activity, "tv_osd_now_title"));
        if (nowTitle != null) {
            nowTitle.setText("Carregando programação...");
        }
        try {
            Object panel = EpgLocalFacade.queryShortEpg(activity, streamId, 8);
            if (panel != null) {
                applyExpandOsdEpgUi(activity, panel, streamId);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "bindExpandOsdEpg cache miss", t);
        }
        try {
            Method fetch = activity.getClass().getDeclaredMethod("fetchEpg", int.class);
            fetch.setAccessible(true);
            fetch.invoke(activity, streamId);
        } catch (Throwable ignored) {
        }
        try {
            Object panel = EpgLocalFacade.queryShortEpg(activity, streamId, 8);
            if (panel != null) {
                applyExpandOsdEpgUi(activity, panel, streamId);
            }
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static void applyExpandOsdEpgUi(@NonNull Activity activity, @NonNull Object panel, int streamId) {
        try {
            List<Object> lines = (List<Object>) panel.getClass().getMethod("getEpgListings").invoke(panel);
            // An empty or missing listing replaces the loading text with the no-schedule message.
            if (lines == null || lines.isEmpty()) {
                TextView nowTitle = asText(findInOsd(activity, "tv_osd_now_title"));
                if (nowTitle != null) {
                    nowTitle.setText("Sem programação");
                }
                return;
            }
            long nowSec = System.currentTimeMillis() / 1000L;
            int idx = 0;
            for (int i = 0; i < lines.size(); i++) {
                Object e = lines.get(i);
                Long start = (Long) e.getClass().getMethod("getStartTimestamp").invoke(e);
                Long stop = (Long) e.getClass().getMethod("getStopTimestamp").invoke(e);
                if (start != null && stop != null && nowSec >= start && nowSec < stop) {
                    idx = i;
                    break;
                }
            }
            Object current = lines.get(idx);
            String title = EpgTextUtil.decodeProgramText(
                    (String) current.getClass().getMethod("getTitle").invoke(current));
            TextView nowTitle = asText(findInOsd(activity, "tv_osd_now_title"));
            if (nowTitle != null) {
                // An empty or null decoded title shows the generic live-program text instead of an
                // empty label.
                nowTitle.setText(title != null && title.length() > 0
                        ? "Atual: " + title : "Programa ao vivo");
            }
            Long start = (Long) current.getClass().getMethod("getStartTimestamp").invoke(current);
            Long stop = (Long) current.getClass().getMethod("getStopTimestamp").invoke(current);
            TextView nowTime = asText(findInOsd(activity, "tv_osd_now_time"));
            TextView nowEnd = asText(findInOsd(activity, "tv_osd_now_end"));
            if (nowTime != null && start != null) {
                nowTime.setText(formatEpgClock(start));
            }
            if (nowEnd != null && stop != null) {
                nowEnd.setText(formatEpgClock(stop));
            }
            // When the current listing is the last one, the next-line text is left untouched.
            if (idx + 1 < lines.size()) {
                Object next = lines.get(idx + 1);
                String nextTitle = EpgTextUtil.decodeProgramText(
                        (String) next.getClass().getMethod("getTitle").invoke(next));
                Long nextStart = (Long) next.getClass().getMethod("getStartTimestamp").invoke(next);
                TextView nextLine = asText(findInOsd(activity, "tv_osd_next_line"));
                if (nextLine != null) {
                    // Builds "HH:mm  title", for example "21:00  News". trim removes the trailing
                    // spaces when the title is null and clears the leading ones when the start
                    // time is missing.
                    nextLine.setText(((nextStart != null ? formatEpgClock(nextStart) + "  " : "")
                            + (nextTitle != null ? nextTitle : "")).trim());
                }
            }
            View osd = findInOsd(activity, "tv_osd_root");
            if (osd != null && start != null && stop != null) {
                // The current listing's start and stop seconds are stored on the OSD root as a
                // two-element long array.
                osd.setTag(2147352584, new long[]{start, stop});
            }
        } catch (Throwable t) {
            Log.w(TAG, "applyExpandOsdEpgUi failed", t);
        }
    }

    @NonNull
    private static String formatEpgClock(long startSeconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new java.util.Date(startSeconds * 1000L));
    }

    /**
     * Queries the local panel EPG. On a miss, it shows the loading state, runs fetchEpg
     * synchronously and queries again. A found panel is rendered by TvPlayerActivity's static
     * applyShortEpgPanel; invoking it with a null receiver only works for a static method. Any
     * failure falls back to copying the home EPG text.
     */
    private static void refreshOverlayEpgPanel(@NonNull Activity activity, int streamId) {
        if (activity == null || streamId < 0) {
            return;
        }
        TextView current = asText(findInOverlay(activity, "tv_current_program"));
        if (current == null) {
            return;
        }
        try {
            Object panel = EpgLocalFacade.queryPanelEpg(activity, streamId);
            if (panel == null) {
                EpgLocalFacade.showExpandedEpgLoading(current);
                try {
                    Method fetch = activity.getClass().getDeclaredMethod("fetchEpg", int.class);
                    fetch.setAccessible(true);
                    fetch.invoke(activity, streamId);
                    panel = EpgLocalFacade.queryPanelEpg(activity, streamId);
                } catch (Throwable ignored) {
                }
            }
            if (panel != null) {
                Class<?> activityCls = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
                Method applyPanel = activityCls.getDeclaredMethod("applyShortEpgPanel",
                        Class.forName("com.belbenix.unitvpro.ShortEpgResponse"), View.class, Integer.class);
                // streamId is boxed to Integer here to match the reflected Integer parameter type.
                applyPanel.invoke(null, panel, current, streamId);
            }
        } catch (Throwable t) {
            Log.w(TAG, "refreshOverlayEpgPanel failed", t);
            copyEpgToOverlay(activity);
        }
    }

    @Nullable
    public static View findExpandView(@Nullable Activity activity, @Nullable String idName) {
        if (activity == null || idName == null) {
            return null;
        }
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer == null) {
            return findByName(activity, idName);
        }
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id != 0 ? layer.findViewById(id) : null;
    }

    @NonNull
    private static List<?> filterChannelsForOverlay(@NonNull Activity activity, @NonNull String categoryId) {
        List<?> all = readFieldList(activity, "allChannels");
        if (all == null) {
            return new ArrayList<>();
        }
        if ("-1".equals(categoryId)) {
            try {
                Class<?> fav = Class.forName("com.belbenix.unitvpro.FavoriteManager");
                Object inst = fav.getField("INSTANCE").get(null);
                Object res = fav.getMethod("getFavoriteChannels", Context.class, List.class)
                        .invoke(inst, activity, all);
                if (res instanceof List) {
                    return (List<?>) res;
                }
            } catch (Throwable ignored) {
            }
            return all;
        }
        if ("0".equals(categoryId)) {
            return all;
        }
        List<Object> out = new ArrayList<>();
        for (Object ch : all) {
            if (ch == null) {
                continue;
            }
            try {
                String cid = (String) ch.getClass().getMethod("getCategoryId").invoke(ch);
                if (categoryId.equals(cid)) {
                    out.add(ch);
                }
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    @Nullable
    public static List<?> readQualityChannelList(@Nullable Activity activity) {
        try {
            Class<?> dataHolder = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dataHolder.getField("INSTANCE").get(null);
            Object live = dataHolder.getMethod("getLiveStreams").invoke(inst);
            if (live instanceof List && !((List<?>) live).isEmpty()) {
                return (List<?>) live;
            }
        } catch (Throwable ignored) {
        }
        return readFieldList(activity, "allChannels");
    }

    @Nullable
    private static List<?> readFieldList(@Nullable Activity activity, @NonNull String fieldName) {
        if (activity == null) {
            return null;
        }
        try {
            Field f = activity.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(activity);
            return v instanceof List ? (List<?>) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static Object kotlinUnit() {
        try {
            Class<?> unitCls = Class.forName("kotlin.Unit");
            return unitCls.getField("INSTANCE").get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Removes the player container from DPad focus while the overlay is open; hideForCollapse
     * makes it focusable again.
     */
    private static void suppressPlayerFocus(@NonNull Activity activity) {
        View container = findByName(activity, "player_container");
        if (container != null) {
            container.setFocusable(false);
            container.setFocusableInTouchMode(false);
        }
    }

    private static void hideOsdBar(@NonNull Activity activity) {
        View osd = findInOsd(activity, "tv_osd_root");
        if (osd != null) {
            osd.setVisibility(View.GONE);
        }
    }

    private static void restoreHomeLists(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        invokeBindCategoryRecyclerAdapter(activity);
        String categoryId = readCurrentCategoryId(activity);
        if (categoryId != null) {
            invokeUpdateChannelList(activity, categoryId);
        }
    }

    /**
     * Installs a vertical LinearLayoutManager only when the RecyclerView has none, so an existing
     * manager is kept. Both methods are reached reflectively through the plain View reference.
     */
    private static void ensureLinearLayoutManager(@NonNull Activity activity, @Nullable View rv) {
        if (rv == null || activity == null) {
            return;
        }
        if (invokeNoArg(rv, "getLayoutManager") != null) {
            return;
        }
        try {
            Class<?> lmCls = Class.forName("androidx.recyclerview.widget.LinearLayoutManager");
            Constructor<?> ctor = lmCls.getConstructor(Context.class);
            invokeOneArg(rv, "setLayoutManager", ctor.newInstance(activity));
        } catch (Throwable t) {
            Log.w(TAG, "ensureLinearLayoutManager failed", t);
        }
    }

    /**
     * Returns 0 for a null adapter or any reflection failure, so the log count stays usable.
     */
    private static int adapterItemCount(@Nullable Object adapter) {
        if (adapter == null) {
            return 0;
        }
        try {
            return (Integer) adapter.getClass().getMethod("getItemCount").invoke(adapter);
        } catch (Throwable t) {
            return 0;
        }
    }

    @Nullable
    private static String readCurrentCategoryId(@Nullable Activity activity) {
        if (activity == null) {
            return "0";
        }
        try {
            Field f = activity.getClass().getDeclaredField("currentCategoryId");
            f.setAccessible(true);
            Object v = f.get(activity);
            return v instanceof String && !((String) v).isEmpty() ? (String) v : "0";
        } catch (Throwable t) {
            return "0";
        }
    }

    @Nullable
    private static String resolveOverlayCategoryId(@NonNull Activity activity) {
        String fromStream = readCategoryIdFromChannel(sPendingLiveStream != null
                ? sPendingLiveStream : readLastPlayedChannel(activity));
        if (fromStream != null) {
            return fromStream;
        }
        if (sOverlayCategoryId != null && !"0".equals(sOverlayCategoryId)) {
            return sOverlayCategoryId;
        }
        if (activity != null) {
            try {
                String saved = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                        .getString(PREF_EXPAND_CATEGORY, "");
                if (saved != null && !saved.isEmpty()) {
                    return saved;
                }
            } catch (Throwable ignored) {
            }
        }
        return readCurrentCategoryId(activity);
    }

    @Nullable
    private static String readCategoryIdFromChannel(@Nullable Object liveStream) {
        if (liveStream == null) {
            return null;
        }
        try {
            Object catId = liveStream.getClass().getMethod("getCategoryId").invoke(liveStream);
            return catId instanceof String && !((String) catId).isEmpty() ? (String) catId : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static Object readLastPlayedChannel(@Nullable Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            Field f = activity.getClass().getDeclaredField("lastPlayedChannel");
            f.setAccessible(true);
            return f.get(activity);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes the id asynchronously to preferences through apply and to the activity's
     * currentCategoryId field. If the preference write throws, the field write is skipped as well.
     * Null or empty ids are ignored.
     */
    static void persistExpandCategoryId(@Nullable Activity activity, @Nullable String categoryId) {
        if (activity == null || categoryId == null || categoryId.isEmpty()) {
            return;
        }
        try {
            activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_EXPAND_CATEGORY, categoryId)
                    .apply();
            Field current = activity.getClass().getDeclaredField("currentCategoryId");
            current.setAccessible(true);
            current.set(activity, categoryId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when the stream has no category id. Otherwise it moves both the overlay and the
     * home screen to that category: it sets the overlay id, persists it, reloads the home channel
     * list and updates the home title.
     */
    private static void applyMainCategoryForChannel(@NonNull Activity activity, @Nullable Object liveStream) {
        String categoryId = readCategoryIdFromChannel(liveStream);
        if (categoryId == null || activity == null) {
            return;
        }
        sOverlayCategoryId = categoryId;
        persistExpandCategoryId(activity, categoryId);
        invokeUpdateChannelList(activity, categoryId);
        updateMainCategoryTitle(activity, categoryId);
    }

    @SuppressWarnings("unchecked")
    private static void updateMainCategoryTitle(@NonNull Activity activity, @NonNull String categoryId) {
        if (activity == null || categoryId == null) {
            return;
        }
        List<?> categories = readFieldList(activity, "categories");
        if (categories == null) {
            return;
        }
        try {
            Field sel = activity.getClass().getDeclaredField("tvSelectedCategory");
            sel.setAccessible(true);
            TextView title = (TextView) sel.get(activity);
            if (title == null) {
                return;
            }
            for (Object cat : categories) {
                if (cat == null) {
                    continue;
                }
                String cid = (String) cat.getClass().getMethod("getCategoryId").invoke(cat);
                if (categoryId.equals(cid)) {
                    String name = (String) cat.getClass().getMethod("getCategoryName").invoke(cat);
                    if (name != null) {
                        title.setText(name);
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires the adapter to expose a public getItem(int). It scrolls the category list to the
     * first item with a matching id; any reflection failure silently leaves the scroll position
     * unchanged.
     */
    private static void scrollToCategoryId(@NonNull Activity activity, @Nullable String categoryId) {
        View rv = findInOverlay(activity, "rv_full_categories");
        if (rv == null || categoryId == null) {
            return;
        }
        Object adapter = invokeNoArg(rv, "getAdapter");
        if (adapter == null) {
            return;
        }
        try {
            int count = (Integer) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            for (int i = 0; i < count; i++) {
                Object cat = adapter.getClass().getMethod("getItem", int.class).invoke(adapter, i);
                if (cat == null) {
                    continue;
                }
                String cid = (String) cat.getClass().getMethod("getCategoryId").invoke(cat);
                if (categoryId.equals(cid)) {
                    rv.getClass().getMethod("scrollToPosition", int.class).invoke(rv, i);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls a method declared on the activity's runtime class, including a private one; failures
     * are logged and swallowed.
     */
    private static void invokeBindCategoryRecyclerAdapter(@NonNull Activity activity) {
        try {
            Method m = activity.getClass().getDeclaredMethod("bindCategoryRecyclerAdapter");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable t) {
            Log.w(TAG, "bindCategoryRecyclerAdapter failed", t);
        }
    }

    /**
     * Same declared-method lookup as above, for updateChannelList(String).
     */
    private static void invokeUpdateChannelList(@NonNull Activity activity, @NonNull String categoryId) {
        try {
            Method m = activity.getClass().getDeclaredMethod("updateChannelList", String.class);
            m.setAccessible(true);
            m.invoke(activity, categoryId);
        } catch (Throwable t) {
            Log.w(TAG, "updateChannelList failed", t);
        }
    }

    @SuppressWarnings("unchecked")
    private static void syncCategoryTitle(@NonNull Activity activity) {
        TextView title = asText(findInOverlay(activity, "tv_category_title"));
        if (title == null) {
            return;
        }
        List<?> categories = readFieldList(activity, "categories");
        String categoryId = sOverlayCategoryId;
        if (categories != null && categoryId != null) {
            for (Object cat : categories) {
                if (cat == null) {
                    continue;
                }
                try {
                    String cid = (String) cat.getClass().getMethod("getCategoryId").invoke(cat);
                    if (categoryId.equals(cid)) {
                        String name = (String) cat.getClass().getMethod("getCategoryName").invoke(cat);
                        if (name != null) {
                            title.setText(name);
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        TextView sel = asText(findByName(activity, "tv_selected_category"));
        if (sel != null && sel.getText() != null) {
            title.setText(sel.getText());
        }
    }

    /**
     * The second write replaces the first with "time  program" whenever the home time text exists,
     * for example "20:00  Movie"; otherwise only the program text is copied.
     */
    private static void copyEpgToOverlay(@NonNull Activity activity) {
        TextView homeNow = asText(findInHome(activity, "tv_current_program"));
        TextView ovNow = asText(findInOverlay(activity, "tv_current_program"));
        if (homeNow != null && ovNow != null && homeNow.getText() != null) {
            ovNow.setText(homeNow.getText());
        }
        TextView homeTime = asText(findInHome(activity, "tv_program_time"));
        if (homeTime != null && ovNow != null && homeNow != null) {
            CharSequence time = homeTime.getText();
            CharSequence prog = homeNow.getText();
            if (time != null && prog != null) {
                ovNow.setText(time.toString() + "  " + prog.toString());
            }
        }
    }

    @Nullable
    private static View findInHome(@Nullable Activity activity, @NonNull String idName) {
        View scoped = findByName(activity, "tv_layout");
        if (scoped != null && activity != null) {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            return id != 0 ? scoped.findViewById(id) : null;
        }
        return findByName(activity, idName);
    }

    /**
     * Overlay toolbar buttons forward to home views through performClick. The home search view is
     * resolved once when wiring, so the listener is skipped if it is missing at that time. The
     * category selector is resolved on each click.
     */
    private static void wireToolbarActions(@NonNull Activity activity) {
        View search = findInOverlay(activity, "btn_full_search");
        View fav = findInOverlay(activity, "btn_full_favorites");
        View homeSearch = findByName(activity, "iv_search");
        if (search != null && homeSearch != null) {
            search.setOnClickListener(v -> homeSearch.performClick());
        }
        if (fav != null) {
            fav.setOnClickListener(v -> {
                View btn = findByName(activity, "btn_select_category");
                if (btn != null) {
                    btn.performClick();
                }
            });
        }
    }

    /**
     * Uses the given stream's id, or the last played channel's id when the given one is
     * unreadable, and returns when neither yields an id.
     */
    private static void focusCurrentChannel(@NonNull Activity activity, @Nullable Object liveStream) {
        View rv = findInOverlay(activity, "rv_full_channels");
        if (rv == null) {
            return;
        }
        int streamId = readStreamId(liveStream);
        if (streamId < 0) {
            Object last = readLastPlayedChannel(activity);
            if (last != null) {
                streamId = readStreamId(last);
            }
        }
        if (streamId < 0) {
            return;
        }
        scrollToStreamId(rv, streamId);
    }

    /**
     * Scrolls to the first adapter item with the same stream id, then posts the focus request,
     * because the item's view holder exists only after the scroll has been laid out.
     */
    private static void scrollToStreamId(@NonNull View rv, int streamId) {
        Object adapter = invokeNoArg(rv, "getAdapter");
        if (adapter == null) {
            return;
        }
        try {
            int count = (Integer) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            for (int i = 0; i < count; i++) {
                Object ch = adapter.getClass().getMethod("getItem", int.class).invoke(adapter, i);
                if (ch == null) {
                    continue;
                }
                if (streamId == readStreamId(ch)) {
                    rv.getClass().getMethod("scrollToPosition", int.class).invoke(rv, i);
                    final int pos = i;
                    rv.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Object holder = rv.getClass()
                                        .getMethod("findViewHolderForAdapterPosition", int.class)
                                        .invoke(rv, pos);
                                if (holder != null) {
                                    Field iv = holder.getClass().getField("itemView");
                                    View itemView = (View) iv.get(holder);
                                    if (itemView != null) {
                                        itemView.requestFocus();
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void restorePlayerFocus(@NonNull Activity activity) {
        View container = findByName(activity, "player_container");
        if (container != null) {
            container.setFocusable(true);
            container.requestFocus();
        }
    }

    /**
     * Updates the overlay clock immediately and then every 30 seconds on the TextView's handler.
     * The loop ends when the player collapses, the view detaches, or the runnable is no longer the
     * stored one.
     */
    private static void startClock(@NonNull Activity activity) {
        stopClock();
        TextView tv = asText(findInOverlay(activity, "tv_full_clock"));
        if (tv == null) {
            return;
        }
        final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sClockRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops once replaced or cleared by stopClock().
                if (!sExpandedOnMain || tv.getHandler() == null || sClockRunnable != this) {
                    return;
                }
                tv.setText(fmt.format(new Date()));
                // postDelayed schedules through the view's attached handler, so a detached view
                // stops the loop together with the getHandler check above.
                tv.postDelayed(this, 30_000L);
            }
        };
        sClockRunnable.run();
    }

    private static void stopClock() {
        sClockRunnable = null;
    }

    /**
     * Shows the device-wide receive rate every 2 seconds, using TrafficStats total bytes since the
     * previous tick. For example, 512000 bytes over 2000 ms gives 256000 B/s, shown as 250KB/S.
     */
    private static void startSpeedUpdates(@NonNull Activity activity) {
        stopSpeedUpdates();
        TextView tv = asText(findInOverlay(activity, "tv_full_speed"));
        if (tv == null) {
            return;
        }
        // The array holds the previous byte count and timestamp so the anonymous runnable can
        // update them between ticks.
        final long[] last = {TrafficStats.getTotalRxBytes(), System.currentTimeMillis()};
        sSpeedRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops once replaced or cleared by stopSpeedUpdates().
                if (!sExpandedOnMain || tv.getHandler() == null || sSpeedRunnable != this) {
                    return;
                }
                long rx = TrafficStats.getTotalRxBytes();
                long now = System.currentTimeMillis();
                // A minimum of 1 ms avoids division by zero, and a falling byte counter is clamped
                // to a rate of 0.
                long dtMs = Math.max(1L, now - last[1]);
                long bps = Math.max(0L, rx - last[0]) * 1000L / dtMs;
                long kbPerSec = bps / 1024L;
                tv.setText(kbPerSec + "KB/S");
                last[0] = rx;
                last[1] = now;
                tv.postDelayed(this, 2000L);
            }
        };
        sSpeedRunnable.run();
    }

    private static void stopSpeedUpdates() {
        sSpeedRunnable = null;
    }

    /**
     * -1 is the "no id" sentinel for a null stream, a missing getter or a non-Integer value; every
     * caller checks for a negative result.
     */
    private static int readStreamId(@Nullable Object liveStream) {
        if (liveStream == null) {
            return -1;
        }
        try {
            Object id = liveStream.getClass().getMethod("getStreamId").invoke(liveStream);
            return id instanceof Integer ? (Integer) id : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    private static void setNamedVisible(@Nullable Activity activity, @NonNull String idName, int visibility) {
        View v = findByName(activity, idName);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    @Nullable
    private static Object invokeNoArg(@Nullable View target, @NonNull String method) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls the first public method with the given name and one parameter that getMethods lists. A
     * null argument skips the call, and failures are swallowed.
     */
    private static void invokeOneArg(@Nullable View target, @NonNull String method, @Nullable Object arg) {
        if (target == null || arg == null) {
            return;
        }
        try {
            for (Method m : target.getClass().getMethods()) {
                if (method.equals(m.getName()) && m.getParameterTypes().length == 1) {
                    m.invoke(target, arg);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    private static TextView asText(@Nullable View v) {
        return v instanceof TextView ? (TextView) v : null;
    }

    @Nullable
    private static View findOverlayRoot(@Nullable Activity activity) {
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer == null) {
            return findByName(activity, "overlay_layout");
        }
        int id = activity.getResources().getIdentifier("overlay_layout", "id", activity.getPackageName());
        return id != 0 ? layer.findViewById(id) : null;
    }

    @Nullable
    private static View findInOverlay(@Nullable Activity activity, @NonNull String idName) {
        View root = findOverlayRoot(activity);
        if (root == null || activity == null) {
            return null;
        }
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id != 0 ? root.findViewById(id) : null;
    }

    @Nullable
    private static View findInOsd(@Nullable Activity activity, @NonNull String idName) {
        View layer = findByName(activity, "main_tv_expand_layer");
        if (layer == null || activity == null) {
            return findByName(activity, idName);
        }
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id != 0 ? layer.findViewById(id) : null;
    }

    @Nullable
    private static View findByName(@Nullable Activity activity, @NonNull String idName) {
        if (activity == null) {
            return null;
        }
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
