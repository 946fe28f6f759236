/*
 * Puts initial D-pad focus on the Home's live tab and keeps focus out of the top bar for a startup
 * window of GUARD_MS, counted from markActivityStarted. prepareEarly blocks the top bar's
 * descendants and installs a global focus-change guard. requestLiveTabFocus retries focusing
 * tab_live at delays from TvFocusKit, and the guard sends any top-bar focus back there. The start
 * time, the initialFocusDone flag and the current guard listener are static, so all activities in
 * the process share them. Focus settling on the live tab, the category strip or the content
 * container, or a deliberate move to the top bar, sets initialFocusDone and ends redirection. The
 * class also wires left/right links across the visible top-bar icons, UP from the category tabs,
 * and DOWN from the top bar back to the active tab.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Foco ao abrir a Home: começa em Canais/ao vivo.
 * Durante o arranque afasta o foco da barra superior (reload/Pesquisar/histórico).
 */
public final class MainHomeFocusHelper {

    /**
     * Length of the startup window, measured in uptime from activityStartMs; it is also the delay
     * after which the guard and the top-bar block are lifted.
     */
    private static final long GUARD_MS = 8000L;

    private static long activityStartMs;
    /**
     * Set once initial focus has settled; the guard, applyLiveTabFocus, shouldMoveFocus and
     * requestLiveTabFocus all stop acting once it is true.
     */
    private static boolean initialFocusDone;
    /**
     * The one installed guard listener; installing a new one first removes the previous one.
     */
    private static ViewTreeObserver.OnGlobalFocusChangeListener focusGuard;

    /**
     * Views that are blocked and cleared as a set; the same six names as TOP_BAR_CHAIN in a
     * different order.
     */
    private static final String[] TOP_BAR_FOCUS_IDS = {
            "iv_reload", "iv_search", "iv_history", "btn_messages", "iv_profile", "iv_settings"
    };

    private MainHomeFocusHelper() {
    }

    public static void wireTopBarNavigation(Activity activity) {
        wireReloadButton(activity);
        ContentUpdateNotifier.attachHost(activity);
        if (activity == null) {
            return;
        }
        View first = null;
        View prev = null;
        // Only visible icons join the chain, so hidden ones are skipped. If iv_history is hidden,
        // RIGHT from iv_search goes straight to btn_messages.
        for (String idName : TOP_BAR_CHAIN) {
            View v = findByName(activity, idName);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                if (first == null) {
                    first = v;
                }
                if (prev != null) {
                    prev.setNextFocusRightId(v.getId());
                    v.setNextFocusLeftId(prev.getId());
                }
                prev = v;
            }
        }
        if (first == null) {
            // If no icon is visible, UP from the tabs still targets iv_profile whenever that view
            // exists.
            first = findByName(activity, "iv_profile");
        }
        if (first != null) {
            // UP nas tabs de categoria leva à barra superior.
            for (String idName : CATEGORY_TAB_IDS) {
                View tab = findByName(activity, idName);
                if (tab != null) {
                    tab.setNextFocusUpId(first.getId());
                }
            }
        }
        // Restores descendant focus on the bar, undoing any earlier FOCUS_BLOCK_DESCENDANTS.
        View topBar = findByName(activity, "top_bar");
        if (topBar instanceof ViewGroup) {
            ((ViewGroup) topBar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    private static void wireReloadButton(final Activity activity) {
        View reload = findByName(activity, "iv_reload");
        if (reload == null) {
            return;
        }
        // setOnClickListener replaces any earlier listener, so wiring again does not stack reload
        // handlers.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentRefreshCoordinator.onReloadClick(activity);
            }
        });
    }

    /** Ordem de navegação esquerda/direita na barra superior. */
    private static final String[] TOP_BAR_CHAIN = {
            "iv_settings", "iv_reload", "iv_search", "iv_history", "btn_messages", "iv_profile"
    };

    private static final String[] CATEGORY_TAB_IDS = {
            "tab_live", "tab_games", "tab_highlights", "tab_movies", "tab_series",
            "tab_kids_container", "tab_anime", "tab_explore"
    };

    /** Foco na barra superior a partir das tabs; tenta primeiro o ícone de perfil. */
    public static boolean focusTopBarFromTab(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The bar may still be blocked by the startup guard; this unblocks it and marks initial
        // focus done, so the guard won't pull focus back to the live tab.
        allowTopBarFocusNow(activity);
        View profile = findByName(activity, "iv_profile");
        if (profile != null && profile.getVisibility() == View.VISIBLE) {
            if (TvFocusKit.requestFocusTv(profile)) {
                return true;
            }
        }
        // Fallback when the profile icon is hidden or refuses focus: the first visible, focusable
        // icon in chain order that accepts focus.
        for (String id : TOP_BAR_CHAIN) {
            View v = findByName(activity, id);
            if (v != null && v.getVisibility() == View.VISIBLE && v.isFocusable()) {
                if (TvFocusKit.requestFocusTv(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean handleTopBarDpad(Activity activity, View focused, int keyCode) {
        if (activity == null || focused == null) {
            return false;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        // Only DOWN pressed inside top_bar is handled; returning false lets the caller apply
        // default navigation.
        if (!isUnwantedFocus(activity, focused)) {
            return false;
        }
        View tab = resolveActiveTabView(activity);
        return tab != null && TvFocusKit.requestFocusTv(tab);
    }

    private static void allowTopBarFocusNow(Activity activity) {
        // The flag is set and the guard removed before unblocking, so the guard does not react to
        // the focus this change allows.
        initialFocusDone = true;
        removeFocusGuard(activity.getWindow().getDecorView());
        blockTopBarFocus(activity, false);
        wireTopBarNavigation(activity);
    }

    private static View resolveActiveTabView(Activity activity) {
        try {
            // The tab id comes from the activity by reflection; only a non-zero Integer other than
            // NO_ID is used, and any failure falls back to tab_live.
            Object id = activity.getClass().getMethod("getActiveTabId").invoke(activity);
            if (id instanceof Integer) {
                int resId = (Integer) id;
                if (resId != 0 && resId != View.NO_ID) {
                    View v = activity.findViewById(resId);
                    if (v != null) {
                        return v;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return findByName(activity, "tab_live");
    }

    /** Bloqueia foco na barra de topo e instala a guarda de foco. */
    public static void prepareEarly(Activity activity) {
        if (activity == null) {
            return;
        }
        TvFocusKit.logNavProfileOnce(activity);
        // The clock starts before the block and guard, so inGuardWindow is already true when the
        // guard first runs.
        markActivityStarted();
        blockTopBarFocus(activity, true);
        installFocusGuard(activity);
    }

    public static void markActivityStarted() {
        // Calling this again restarts the GUARD_MS window and re-arms initial focus.
        activityStartMs = SystemClock.uptimeMillis();
        initialFocusDone = false;
    }

    /** Após colapsar o preview ao vivo: foco na lista de canais (não no ícone de perfil). */
    public static void requestChannelsFocusAfterCollapse(final Activity activity) {
        if (activity == null) {
            return;
        }
        // The top bar is cleared and blocked first, so focus released by the collapsing preview
        // can't land there.
        clearTopBarFocus(activity);
        blockTopBarFocus(activity, true);
        LiveTabFocusHelper.wireLiveTvPanelAfterCollapse(activity);
        final View rv = findByName(activity, "rv_channels");
        if (rv != null) {
            // Posted so the channel list has laid out its rows. If no row takes focus, the
            // fallbacks are btn_select_category when it is focusable, else player_container, else
            // tab_live, and the target gets focus only if it is focusable.
            rv.post(() -> {
                if (!LiveTabFocusHelper.focusFirstChannelRow(activity)) {
                    View btn = findByName(activity, "btn_select_category");
                    if (btn == null || !btn.isFocusable()) {
                        btn = findByName(activity, "player_container");
                    }
                    if (btn == null) {
                        btn = findByName(activity, "tab_live");
                    }
                    if (btn != null && btn.isFocusable()) {
                        btn.requestFocus();
                    }
                }
                blockTopBarFocus(activity, false);
            });
            // A second, delayed unblock after focusNavMs, in addition to the one inside the posted
            // task.
            rv.postDelayed(() -> blockTopBarFocus(activity, false), TvFocusKit.focusNavMs(activity));
            return;
        }
        View btn = findByName(activity, "btn_select_category");
        if (btn == null || !btn.isFocusable()) {
            btn = findByName(activity, "player_container");
        }
        if (btn == null) {
            btn = findByName(activity, "tab_live");
        }
        // With no fallback view found, the bar is unblocked at once, so it is not left blocked.
        if (btn == null) {
            blockTopBarFocus(activity, false);
            return;
        }
        final View focusTarget = btn;
        focusTarget.post(() -> {
            if (focusTarget.isFocusable()) {
                focusTarget.requestFocus();
            }
            blockTopBarFocus(activity, false);
        });
        focusTarget.postDelayed(() -> blockTopBarFocus(activity, false), TvFocusKit.focusNavMs(activity));
    }

    /** Foco inicial na tab ao vivo. */
    public static void requestLiveTabFocus(final Activity activity) {
        // Does nothing once initial focus has settled, so later calls don't steal focus back.
        if (activity == null || initialFocusDone) {
            return;
        }
        blockTopBarFocus(activity, true);
        installFocusGuard(activity);
        final View tabLive = findByName(activity, "tab_live");
        if (tabLive == null) {
            return;
        }
        ensureTabFocusable(tabLive);
        // One post per retry delay; each run re-checks state in applyLiveTabFocus, so the runs
        // after a success do nothing.
        for (long delay : TvFocusKit.focusRetryMs(activity)) {
            tabLive.postDelayed(() -> applyLiveTabFocus(activity, tabLive), delay);
        }
        tabLive.postDelayed(() -> blockTopBarFocus(activity, false), GUARD_MS);
    }

    private static void ensureTabFocusable(View tabLive) {
        tabLive.setFocusable(true);
        tabLive.setFocusableInTouchMode(true);
        // setFocusedByDefault exists only from API 26 (O), and it is also gated on the device
        // profile.
        if (TvCompatProfile.supportsFocusedByDefault() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tabLive.setFocusedByDefault(true);
        }
    }

    private static void applyLiveTabFocus(Activity activity, View tabLive) {
        if (initialFocusDone) {
            return;
        }
        // Retries that fire after the window has closed or after focus has settled make no change.
        if (!inGuardWindow()) {
            return;
        }
        if (!shouldMoveFocus(activity)) {
            return;
        }
        clearTopBarFocus(activity);
        if (TvFocusKit.requestFocusTv(tabLive)) {
            initialFocusDone = true;
            return;
        }
        // Fallback to a plain focus request; the flag is set only when the tab really ended up
        // focused.
        tabLive.requestFocus(View.FOCUS_DOWN);
        if (tabLive.isFocused()) {
            initialFocusDone = true;
        }
    }

    private static void clearTopBarFocus(Activity activity) {
        View topBar = findByName(activity, "top_bar");
        if (topBar == null) {
            return;
        }
        View cur = activity.getCurrentFocus();
        // Clears the current focus when it sits anywhere inside top_bar, then clears any single
        // icon that still reports focus.
        if (cur != null && isDescendantOf(cur, topBar)) {
            cur.clearFocus();
        }
        for (String idName : TOP_BAR_FOCUS_IDS) {
            View v = findByName(activity, idName);
            if (v != null && v.isFocused()) {
                v.clearFocus();
            }
        }
    }

    private static void installFocusGuard(final Activity activity) {
        Window window = activity.getWindow();
        final View decor = window.getDecorView();
        // Only one guard is registered at a time; the old one is removed before the new one is
        // added.
        removeFocusGuard(decor);
        focusGuard = (oldFocus, newFocus) -> onGlobalFocusChanged(activity, newFocus);
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(focusGuard);
        final ViewTreeObserver.OnGlobalFocusChangeListener guard = focusGuard;
        decor.postDelayed(() -> {
            // The timed removal acts only if this same guard is still current, so an older timer
            // never removes a newer guard.
            if (focusGuard == guard) {
                removeFocusGuard(decor);
            }
        }, GUARD_MS);
    }

    private static void removeFocusGuard(View decor) {
        if (focusGuard == null || decor == null) {
            return;
        }
        // ViewTreeObserver throws IllegalStateException once it is no longer alive; the field is
        // reset to null either way.
        try {
            decor.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusGuard);
        } catch (Throwable ignored) {
        }
        focusGuard = null;
    }

    private static void onGlobalFocusChanged(Activity activity, View newFocus) {
        // The guard removes itself on the first focus change after the window ends.
        if (!inGuardWindow()) {
            removeFocusGuard(activity.getWindow().getDecorView());
            return;
        }
        if (newFocus == null || initialFocusDone) {
            return;
        }
        View catStrip = findByName(activity, "category_container");
        // Focus reaching the category strip or the content container counts as a settled start.
        if (catStrip != null && isDescendantOf(newFocus, catStrip)) {
            initialFocusDone = true;
            return;
        }
        View contentContainer = findByName(activity, "content_container");
        if (contentContainer != null && isDescendantOf(newFocus, contentContainer)) {
            initialFocusDone = true;
            return;
        }
        if (isUnwantedFocus(activity, newFocus)) {
            final View tabLive = findByName(activity, "tab_live");
            if (tabLive == null) {
                return;
            }
            clearTopBarFocus(activity);
            // Posted so the live-tab request runs after the current focus change has finished
            // dispatching.
            tabLive.post(() -> applyLiveTabFocus(activity, tabLive));
        }
    }

    private static boolean inGuardWindow() {
        // Example: with a start at 10000 ms, 17999 is inside the window (7999 < 8000) and 18000 is
        // outside it.
        return SystemClock.uptimeMillis() - activityStartMs < GUARD_MS;
    }

    private static void blockTopBarFocus(Activity activity, boolean block) {
        View topBar = findByName(activity, "top_bar");
        if (topBar instanceof ViewGroup) {
            // Blocking stops the bar's descendants from taking focus and makes each icon
            // unfocusable; unblocking restores both and rewires navigation, which also reattaches
            // the reload listener and ContentUpdateNotifier.
            if (block) {
                ((ViewGroup) topBar).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            } else {
                ((ViewGroup) topBar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        for (String idName : TOP_BAR_FOCUS_IDS) {
            View v = findByName(activity, idName);
            if (v == null) {
                continue;
            }
            v.setFocusable(!block);
            v.setFocusableInTouchMode(!block);
            if (!block) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
            }
        }
        if (!block) {
            wireTopBarNavigation(activity);
        }
    }

    private static boolean shouldMoveFocus(Activity activity) {
        if (initialFocusDone) {
            return false;
        }
        View cur = activity.getCurrentFocus();
        // No focus at all, or focus in the top bar, always calls for a move before settling.
        if (cur == null) {
            return true;
        }
        if (isUnwantedFocus(activity, cur)) {
            return true;
        }
        View tabLive = findByName(activity, "tab_live");
        // The live tab is matched by id; being on it, or in the strip or content, settles focus
        // without moving it.
        if (tabLive != null && cur.getId() == tabLive.getId()) {
            initialFocusDone = true;
            return false;
        }
        View catStrip = findByName(activity, "category_container");
        if (catStrip != null && isDescendantOf(cur, catStrip)) {
            initialFocusDone = true;
            return false;
        }
        View contentContainer = findByName(activity, "content_container");
        if (contentContainer != null && isDescendantOf(cur, contentContainer)) {
            initialFocusDone = true;
            return false;
        }
        // Focus elsewhere, outside those areas, is moved only while the window is still open.
        return inGuardWindow();
    }

    private static boolean isUnwantedFocus(Activity activity, View view) {
        View topBar = findByName(activity, "top_bar");
        // False when the layout has no top_bar.
        return topBar != null && isDescendantOf(view, topBar);
    }

    private static boolean isDescendantOf(View child, View parent) {
        View cur = child;
        // Walks up the parent chain; a view counts as a descendant of itself.
        while (cur != null) {
            if (cur == parent) {
                return true;
            }
            ViewParent p = cur.getParent();
            cur = p instanceof View ? (View) p : null;
        }
        return false;
    }

    private static int resId(Activity activity, String idName) {
        return activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    }

    private static View findByName(Activity activity, String idName) {
        int id = resId(activity, idName);
        return id != 0 ? activity.findViewById(id) : null;
    }
}
