/*
 * Routes remote-control key presses (arrows, OK, BACK) for the home screen's Live TV panel and its
 * fullscreen player overlay, and sets next-focus ids so focus moves predictably between tabs, the
 * category selector, category rows, channel rows, the player and the EPG. Keys arrive through
 * interceptMainDispatchKey or handleTvPlayerOverlayDpad, while wireHomeFocus,
 * scheduleWireWhenReady and wireTvPlayerOverlayFocus install wiring and listeners. Views are
 * looked up by resource entry name, and RecyclerView calls go through reflection, so a failed
 * lookup yields null, -1 or false instead of an exception. Per-view tags keep listeners, pending
 * debounce tasks and item-count snapshots so repeated wiring calls stay idempotent. One static
 * field remembers the last focused channel position for both channel lists.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

/**
 * Aba TV (Live): foco na lista de categorias, canais, player — entrada por DOWN do topo.
 */
public final class LiveTabFocusHelper {

    /** Chaves de View.setTag usadas para guardar listeners e estado das listas. */
    private static final int RV_CAT_ATTACH_TAG_KEY = 0x7FFE0008;
    private static final int RV_CAT_LAYOUT_LISTENER_TAG_KEY = 0x7FFE0004;
    private static final int RV_CAT_OVERLAY_ATTACH_TAG_KEY = 0x7FFE0007;
    private static final int RV_DEBOUNCE_RUNNABLE_TAG_KEY = 0x7FFE0002;
    private static final int RV_LAYOUT_LISTENER_TAG_KEY = 0x7FFE0001;
    private static final int RV_ROW_KEY_WIRED_TAG_KEY = 0x7FFE000B;
    /**
     * The value stored under this key is Boolean.TRUE while the channel list reports a non-idle
     * scroll state and is removed at idle; scheduleDebouncedChannelWire reads it to skip rewiring
     * during scrolls.
     */
    private static final int RV_SCROLL_GATE_TAG_KEY = 0x7FFE000C;
    private static final int RV_SCROLL_LISTENER_TAG_KEY = 0x7FFE000D;
    private static final int RV_TV_OVERLAY_WIRE_TAG_KEY = 0x7FFE0006;
    /**
     * The value under this key is an int array whose first element is the adapter item count seen
     * at the last channel wiring, compared by shouldRewireChannelList.
     */
    private static final int RV_WIRE_SNAPSHOT_TAG_KEY = 0x7FFE0003;

    /** Última posição (adapter) de canal que recebeu foco. */
    private static int sLastChannelFocusPos = -1;

    /**
     * The order of this array is the left-to-right order of the category tabs, and indices into it
     * drive LEFT/RIGHT moves. For example RIGHT from tab_movies (index 3) targets tab_series
     * (index 4), while LEFT from tab_live (index 0) gives -1 and is refused. The strings are
     * resource entry names, matched against getResourceEntryName and getIdentifier results.
     */
    private static final String[] CATEGORY_TAB_CHAIN = {
            "tab_live",
            "tab_games",
            "tab_highlights",
            "tab_movies",
            "tab_series",
            "tab_kids_container",
            "tab_anime",
            "tab_explore"
    };

    private LiveTabFocusHelper() {
    }

    /**
     * Wires the tab chain first and then the Live panel; wireLiveTvPanel returns without doing
     * anything unless tv_layout exists and is visible, so calling this from any tab is harmless.
     */
    public static void wireHomeFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        GamesTabFocusHelper.wireCategoryTabChain(activity);
        wireLiveTvPanel(activity);
    }

    public static void scheduleWireWhenReady(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a window or decor view there is nothing to post on, so the wiring runs
        // synchronously once instead of on the retry schedule.
        View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (root == null) {
            wireHomeFocus(activity);
            return;
        }
        // One delayed check is posted per delay from TvFocusKit.focusRetryMs. Each check re-reads
        // tv_layout visibility when it runs, so wiring happens only on retries that find the panel
        // shown; repeated runs are cheap because listener attachment is guarded by view tags.
        for (long delay : TvFocusKit.focusRetryMs(activity)) {
            root.postDelayed(() -> {
                View tvLayout = findByName(activity, "tv_layout");
                if (tvLayout != null && tvLayout.getVisibility() == View.VISIBLE) {
                    wireLiveTvPanel(activity);
                }
            }, delay);
        }
    }

    /** Roteia BACK e D-pad da Activity principal; com preview expandido, só listas da aba Live ou teclas de qualidade. */
    public static boolean interceptMainDispatchKey(Activity activity, KeyEvent event) {
        if (activity == null || event == null) {
            return false;
        }
        // Only the press is routed; returning false for ACTION_UP and other actions lets the
        // release continue through normal dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int code = event.getKeyCode();
        // BACK is handled before any focus checks, so the back chain runs no matter where focus
        // is.
        if (BackKeyKit.isBackKey(code)) {
            return tryHandleBackChain(activity);
        }
        // While the preview is expanded (or the expand transition is running), D-pad keys whose
        // focus is outside both Live lists are either left alone or sent to the quality-key
        // helper; keys inside either list still go through handleDpadKey.
        boolean expandedPreview = isExpandedPreviewBlockingDpad();

        View focus = activity.getCurrentFocus();
        View channels = findByName(activity, "rv_channels");
        boolean onChannels = focus != null && channels != null && isDescendantOf(focus, channels);
        if (expandedPreview) {
            View categories = findByName(activity, "rv_categories");
            boolean onCategories = focus != null && categories != null && isDescendantOf(focus, categories);
            if (!onChannels && !onCategories) {
                // When the main fullscreen routing reports active, the key is left unconsumed so
                // whatever handles fullscreen keys sees it.
                if (isMainExpandKeyRoutingActive()) {
                    return false;
                }
                // Only DOWN, LEFT and RIGHT reach the quality helper here; UP and OK return false
                // outside the lists.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN
                        || code == KeyEvent.KEYCODE_DPAD_LEFT
                        || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return LiveExpandQualityKeyHelper.handleKey(activity, code);
                }
                return false;
            }
            return handleDpadKey(activity, focus, code, event);
        }
        return handleDpadKey(activity, focus, code, event);
    }

    /** Cadeia global: novidades → expand → duplo BACK para sair. */
    public static boolean tryHandleBackChain(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The order is significant: the novidades showcase gets BACK first, then the expanded Live
        // preview, and only when neither consumes it does the double-BACK exit logic run.
        if (NovidadesShowcaseHelper.tryHandleBack(activity)) {
            return true;
        }
        if (tryLiveExpandHandleBack(activity)) {
            return true;
        }
        return AppExitHelper.tryDoubleBackExit(activity);
    }

    /**
     * LiveTvPreviewExpandHelper is reached by class name and reflection; a missing class or
     * method, an exception, or a non-Boolean result all count as not handled.
     */
    private static boolean tryLiveExpandHandleBack(Activity activity) {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object result = helper.getMethod("tryHandleBack", Activity.class).invoke(null, activity);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A running expand transition already blocks the D-pad, before the overlay flag is asked, so
     * keys during the animation are treated as if the preview were fully expanded.
     */
    private static boolean isExpandedPreviewBlockingDpad() {
        if (isExpandTransitionActive()) {
            return true;
        }
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object result = helper.getMethod("isExpandedPreviewOverlay").invoke(null);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reports whether the expand helper's main fullscreen mode is on; any reflection failure or
     * non-Boolean result yields false.
     */
    private static boolean isMainExpandKeyRoutingActive() {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object result = helper.getMethod("isMainLiveFullscreenActive").invoke(null);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Consumes arrow and OK presses in a fixed priority order: top bar, expanded-preview gate,
     * category tab strip, games tab helper, UP-from-browse-content, then Live panel rules. Returns
     * true only when it decided the key; false lets the framework's default focus search or a
     * view's own key listener act.
     */
    public static boolean handleDpadKey(Activity activity, View focus, int keyCode, KeyEvent event) {
        if (activity == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Only the four arrows and OK go on. Every other key returns false here.
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                && keyCode != KeyEvent.KEYCODE_DPAD_UP
                && keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
                && keyCode != KeyEvent.KEYCODE_BUTTON_A) {
            return false;
        }

        // Callers from interceptMainDispatchKey pass the activity's current focus, but a null
        // focus argument still falls back to it here.
        View current = focus != null ? focus : activity.getCurrentFocus();
        if (MainHomeFocusHelper.handleTopBarDpad(activity, current, keyCode)) {
            return true;
        }
        // With the preview expanded, only focus inside tv_layout and inside rv_categories or
        // rv_channels continues; everything else is left to other handlers by returning false.
        if (isExpandedPreviewBlockingDpad()) {
            View tvLayout = findByName(activity, "tv_layout");
            View rvCategories = findByName(activity, "rv_categories");
            View rvChannels = findByName(activity, "rv_channels");
            boolean onPanel = current != null && tvLayout != null && isDescendantOf(current, tvLayout);
            boolean onCategories = onPanel && rvCategories != null && isDescendantOf(current, rvCategories);
            boolean onChannels = onPanel && rvChannels != null && isDescendantOf(current, rvChannels);
            if (!onCategories && !onChannels) {
                return false;
            }
        }

        View categoryContainer = findByName(activity, "category_container");
        // Focus on the tab strip: RIGHT/LEFT walk the chain, DOWN enters the tab, OK confirms a
        // tab switch, UP goes to the top bar; any other key returns false.
        if (current != null && categoryContainer != null && isDescendantOf(current, categoryContainer)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return focusAdjacentCategoryTab(activity, current, 1);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return focusAdjacentCategoryTab(activity, current, -1);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                String tabName = tabNameForFocus(activity, current);
                if (tabName != null) {
                    // When the bootstrap helper refuses entry the key is still consumed, which
                    // keeps focus on the tab instead of letting the default search move it down.
                    if (!HomeBootstrapProgressHelper.tryEnterTab(activity, tabName)) {
                        return true;
                    }
                    MainCategoryTabFocusHelper.enterTabContent(activity, current, current.getId());
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                MainCategoryTabFocusHelper.confirmTabSwitch(activity, current, current.getId());
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return MainHomeFocusHelper.focusTopBarFromTab(activity);
            }
            return false;
        }

        if (GamesTabFocusHelper.handleDpadKey(activity, current, keyCode, event)) {
            return true;
        }
        if (handleUpFromBrowseContent(activity, current, keyCode)) {
            return true;
        }
        // Everything below applies only when the Live tab is active; on other tabs the key is left
        // to default handling.
        if (!isLiveTabActive(activity)) {
            return false;
        }
        // Hides a still-visible novidades strip before the Live targets are looked up, so focus is
        // not computed against stray overlay views.
        sanitizeOverlaysIfNeeded(activity);

        View tabLive = findByName(activity, "tab_live");
        View selectCategory = findByName(activity, "btn_select_category");
        View channels = findByName(activity, "rv_channels");
        View categories = findByName(activity, "rv_categories");
        View playerContainer = findByName(activity, "player_container");
        View tvLayout = findByName(activity, "tv_layout");

        // Focus outside tv_layout, or no focus at all, is not handled by the Live rules.
        if (tvLayout == null || current == null || !isDescendantOf(current, tvLayout)) {
            return false;
        }

        // Inside the visible category list: UP goes to the previous row or back to the selector,
        // DOWN to the next row, OK clicks the focusable row; LEFT and RIGHT return false so
        // default search handles them.
        if (categories != null && categories.getVisibility() == View.VISIBLE
                && isDescendantOf(current, categories)) {
            View row = resolveCategoryRowFocus(current, categories);
            if (row == null) {
                row = current;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return handleMainCategoryListDpadUp(categories, row, selectCategory);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return focusNextCategoryRow(categories, row);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                View target = resolveCategoryRowFocus(current, categories);
                if (target != null) {
                    target.performClick();
                    return true;
                }
            }
            return false;
        }
        // UP and DOWN inside the visible channel list are not consumed here; returning false lets
        // the event reach the rows, whose key listener from applyChannelRowKeyListener moves one
        // row at a time.
        if (channels != null && channels.getVisibility() == View.VISIBLE
                && isDescendantOf(current, channels)
                && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN from the category selector prefers the first category row when the category
                // list is visible and falls back to channel 0.
                if (isSameOrDescendant(current, selectCategory)) {
                    if (categories != null && categories.getVisibility() == View.VISIBLE) {
                        return focusFirstCategoryRow(activity);
                    }
                    return focusChannelAt(channels, 0);
                }
                if (channels != null && channels.getVisibility() == View.VISIBLE
                        && isDescendantOf(current, channels)) {
                    View row = resolveChannelRowFocus(current, channels);
                    return focusNextChannelRow(channels, row != null ? row : current, "handleDpadKey");
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (channels != null && channels.getVisibility() == View.VISIBLE
                        && isDescendantOf(current, channels)) {
                    View row = resolveChannelRowFocus(current, channels);
                    View from = row != null ? row : current;
                    return handleChannelListDpadUp(channels, from, selectCategory, "handleDpadKey");
                }
                // UP from the selector goes to tab_live, and to the tab strip container when
                // tab_live cannot take focus.
                if (isSameOrDescendant(current, selectCategory)) {
                    if (requestFocusSafe(tabLive)) {
                        return true;
                    }
                    if (categoryContainer != null) {
                        return requestFocusSafe(categoryContainer);
                    }
                    return false;
                }
                // UP from the player or any other view in the panel returns to the selector, or to
                // tab_live when the selector cannot take focus.
                if (isSameOrDescendant(current, playerContainer)) {
                    return focusCategorySelector(selectCategory)
                            || requestFocusSafe(tabLive);
                }
                if (isDescendantOf(current, tvLayout)) {
                    return focusCategorySelector(selectCategory)
                            || requestFocusSafe(tabLive);
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT from a channel row or the selector tries the first focusable category
                // descendant, then the tab strip container, then tab_live; LEFT from the player
                // returns to the channel row that holds focus, or channel 0 when none does.
                if (!isSameOrDescendant(current, playerContainer)
                        && (isChannelRowFocus(current, channels) || isSameOrDescendant(current, selectCategory))) {
                    if (categories != null && categories.getVisibility() == View.VISIBLE
                            && requestFocusSafe(findFirstFocusableDescendant(categories))) {
                        return true;
                    }
                    if (categoryContainer != null && requestFocusSafe(categoryContainer)) {
                        return true;
                    }
                    return requestFocusSafe(tabLive);
                }
                if (isSameOrDescendant(current, playerContainer)) {
                    View row = findFocusedChannelRow(channels);
                    if (row != null) {
                        return requestFocusSafe(row);
                    }
                    return focusChannelAt(channels, 0);
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // When focus sits inside a channel row rather than on the row itself, the row is
                // focused first so the player is reached from the row, then focus moves to the
                // player container.
                if (isChannelRowFocus(current, channels)) {
                    View row = resolveChannelRowFocus(current, channels);
                    if (row != null && row != current) {
                        row.requestFocus();
                    }
                    return requestFocusSafe(playerContainer);
                }
                return false;
            default:
                return false;
        }
    }

    public static boolean focusCategoryTab(Activity activity, String tabName) {
        if (activity == null || tabName == null) {
            return false;
        }
        return requestFocusSafe(findByName(activity, tabName));
    }

    /** Foca a aba ativa (ou destaques); com direção diferente de 0, passa para a aba vizinha. */
    public static boolean escapeBrowseToAdjacentTab(Activity activity, int direction) {
        if (activity == null) {
            return false;
        }
        // With no readable active tab, tab_highlights is used as the starting tab.
        String active = resolveActiveTabName(activity);
        if (active == null) {
            active = "tab_highlights";
        }
        View activeTab = findByName(activity, active);
        if (activeTab == null) {
            return false;
        }
        if (direction == 0) {
            return requestFocusSafe(activeTab);
        }
        // The active tab must take focus before stepping, because focusAdjacentCategoryTab finds
        // the starting index from that view's entry name.
        if (!requestFocusSafe(activeTab)) {
            return false;
        }
        return focusAdjacentCategoryTab(activity, activeTab, direction);
    }

    /**
     * Calls getActiveTabId on the activity by reflection and maps the returned resource id back to
     * a chain name; a missing method, a non-Integer result or an id matching no chain entry gives
     * null.
     */
    private static String resolveActiveTabName(Activity activity) {
        try {
            Object result = activity.getClass().getMethod("getActiveTabId").invoke(activity);
            if (!(result instanceof Integer)) {
                return null;
            }
            int tabId = (Integer) result;
            for (String name : CATEGORY_TAB_CHAIN) {
                if (resId(activity, name) == tabId) {
                    return name;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Moves along CATEGORY_TAB_CHAIN by step. Out-of-range targets return false, for example
     * tab_explore (index 7) with step 1 gives 8, which is not below the chain length of 8. A
     * missing neighbour view still returns true, so the key is consumed without moving.
     */
    private static boolean focusAdjacentCategoryTab(Activity activity, View fromTab, int step) {
        int index = indexOfTabInChain(activity, fromTab);
        if (index < 0) {
            return false;
        }
        int next = index + step;
        if (next < 0 || next >= CATEGORY_TAB_CHAIN.length) {
            return false;
        }
        View next_ = findByName(activity, CATEGORY_TAB_CHAIN[next]);
        if (next_ == null) {
            return true;
        }
        next_.requestFocus();
        return true;
    }

    private static void ensureTabActiveForEntry(Activity activity, String tabName) {
    }

    /** Entrada na aba: primeiro item focável da lista/grade daquela aba. */
    public static boolean focusFirstInTabContent(Activity activity, String tabName) {
        // Live entry hides the novidades strip, restores Live layering, rewires the panel and
        // focuses the category selector; only if that fails does it continue to the generic path.
        // Highlights entry binds the carousel when items exist but the grid is unbound and returns
        // the strip's own result. Other tabs try the preferred view and then the first focusable
        // view under the tab's content root.
        if (activity == null || tabName == null) {
            return false;
        }
        ensureTabActiveForEntry(activity, tabName);
        if ("tab_live".equals(tabName)) {
            sanitizeOverlaysIfNeeded(activity);
            MainGridLayoutHelper.ensureLiveTabLayering(activity);
            wireHomeFocus(activity);
            if (requestFocusSafe(findByName(activity, "btn_select_category"))) {
                return true;
            }
        } else {
            MainGridLayoutHelper.ensureBrowseTabLayeringInstant(activity, tabName);
        }
        if ("tab_highlights".equals(tabName)) {
            if (!NovidadesStripHelper.isGridBound() && NovidadesStripHelper.getCarouselItemCount() > 0) {
                NovidadesStripHelper.scheduleBindCarousel(activity);
            }
            return NovidadesStripHelper.enableStripContentFocus(activity);
        }
        View preferred = preferredFocusForTab(activity, tabName);
        if (requestFocusSafe(preferred)) {
            return true;
        }
        String rootName = MainGridLayoutHelper.contentRootForTab(tabName);
        if (rootName == null) {
            return false;
        }
        return requestFocusSafe(findFirstFocusableDescendant(findByName(activity, rootName)));
    }

    /**
     * Handles UP from content below the tab strip. The novidades strip may first move focus up a
     * row itself; when the grid still has a focusable item above, false lets default search move
     * within the grid. Focus in the tab strip, in the Live panel or in games content is left
     * alone; otherwise the tab owning the focused content root takes focus.
     */
    private static boolean handleUpFromBrowseContent(Activity activity, View current, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP || current == null) {
            return false;
        }
        if (NovidadesStripHelper.moveVerticalFromFocus(activity, current, -1)) {
            return true;
        }
        if (NovidadesStripHelper.hasFocusableAboveInGrid(activity, current)) {
            return false;
        }
        View categoryContainer = findByName(activity, "category_container");
        if (categoryContainer != null && isDescendantOf(current, categoryContainer)) {
            return false;
        }
        if (isLiveTabActive(activity)) {
            View tvLayout = findByName(activity, "tv_layout");
            if (tvLayout != null && isDescendantOf(current, tvLayout)) {
                return false;
            }
        }
        String tabName = tabNameForContentFocus(activity, current);
        if (tabName == null) {
            return false;
        }
        if ("tab_games".equals(tabName)) {
            return false;
        }
        return requestFocusSafe(findByName(activity, tabName));
    }

    /**
     * Returns the chain name of the tab containing the view, or null when the view is not under a
     * tab in category_container.
     */
    private static String tabNameForFocus(Activity activity, View view) {
        int index = indexOfTabInChain(activity, view);
        if (index < 0 || index >= CATEGORY_TAB_CHAIN.length) {
            return null;
        }
        return CATEGORY_TAB_CHAIN[index];
    }

    /**
     * Checks content roots in chain order and returns the first tab whose root contains the view,
     * so chain order settles any overlap between roots.
     */
    private static String tabNameForContentFocus(Activity activity, View current) {
        if (current == null) {
            return null;
        }
        for (String tabName : CATEGORY_TAB_CHAIN) {
            String rootName = MainGridLayoutHelper.contentRootForTab(tabName);
            if (rootName == null) {
                continue;
            }
            View root = findByName(activity, rootName);
            if (root != null && isDescendantOf(current, root)) {
                return tabName;
            }
        }
        return null;
    }

    /**
     * Picks a per-tab preferred entry view; the games tab also wires its own focus before the
     * lookup. Highlights returns the tab itself while strip content focus is off. Tabs not listed,
     * such as tab_live, give null and fall back to the content root.
     */
    private static View preferredFocusForTab(Activity activity, String tabName) {
        if ("tab_movies".equals(tabName)) {
            return findByName(activity, "card_banner");
        }
        if ("tab_explore".equals(tabName)) {
            return findByName(activity, "card1");
        }
        if ("tab_games".equals(tabName)) {
            GamesTabFocusHelper.wireGamesTabFocus(activity);
            return findByName(activity, "btn_games_todos");
        }
        if ("tab_highlights".equals(tabName)) {
            if (!NovidadesStripHelper.isStripContentFocusEnabled()) {
                return findByName(activity, "tab_highlights");
            }
            return NovidadesStripHelper.findFirstStripCard(activity);
        }
        if ("tab_series".equals(tabName) || "tab_anime".equals(tabName) || "tab_kids_container".equals(tabName)) {
            return findFirstFocusableDescendant(
                    findByName(activity, MainGridLayoutHelper.contentRootForTab(tabName)));
        }
        return null;
    }

    /**
     * Depth-first, in child order, returning the first view that is focusable and visible itself;
     * only the returned view's own visibility is checked, not its ancestors'.
     */
    private static View findFirstFocusableDescendant(View root) {
        if (root == null) {
            return null;
        }
        if (root.isFocusable() && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findFirstFocusableDescendant(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Walks from the view up through its parents, stopping before category_container, and returns
     * the chain index of the first ancestor whose entry name is in the chain. Views outside the
     * container walk up to the root and give -1.
     */
    private static int indexOfTabInChain(Activity activity, View view) {
        View container = findByName(activity, "category_container");
        if (container == null || view == null) {
            return -1;
        }
        View current = view;
        while (current != null && current != container) {
            String name = viewIdName(activity, current);
            if (name != null) {
                for (int i = 0; i < CATEGORY_TAB_CHAIN.length; i++) {
                    if (CATEGORY_TAB_CHAIN[i].equals(name)) {
                        return i;
                    }
                }
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return -1;
    }

    /**
     * getResourceEntryName throws for views without a resource id; that and any other failure give
     * null, which the callers skip.
     */
    private static String viewIdName(Activity activity, View view) {
        if (view == null) {
            return null;
        }
        try {
            return activity.getResources().getResourceEntryName(view.getId());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Na aba Live, esconde a faixa de novidades se ainda estiver visível. */
    private static void sanitizeOverlaysIfNeeded(Activity activity) {
        // Runs only on the Live tab; when the novidades strip is still visible it is hidden and
        // Live layering is applied again.
        if (activity == null || !isLiveTabActive(activity)) {
            return;
        }
        View strip = findByName(activity, "novidades_strip_scroll");
        if (strip != null && strip.getVisibility() == View.VISIBLE) {
            MainGridLayoutHelper.hideNovidadesUi(activity);
            MainGridLayoutHelper.ensureLiveTabLayering(activity);
        }
    }

    /**
     * Sets up the Live panel in order: fix focus blocking on grids, make tab, selector and player
     * focusable, let the lists pass focus to rows, attach one-time watchers and row key listeners,
     * set static next-focus links, and finally post per-row wiring, since rows may not be laid out
     * when this runs.
     */
    private static void wireLiveTvPanel(Activity activity) {
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout == null || tvLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        blockHiddenGridFocus(activity);

        View tabLive = findByName(activity, "tab_live");
        View selectCategory = findByName(activity, "btn_select_category");
        View channels = findByName(activity, "rv_channels");
        View categories = findByName(activity, "rv_categories");
        View playerContainer = findByName(activity, "player_container");

        if (tabLive != null) {
            tabLive.setFocusable(true);
            tabLive.setFocusableInTouchMode(true);
        }
        if (selectCategory != null) {
            selectCategory.setFocusable(true);
            selectCategory.setFocusableInTouchMode(true);
        }
        if (categories != null) {
            // The lists themselves are made non-focusable and FOCUS_AFTER_DESCENDANTS lets their
            // rows take focus, so focus lands on a row instead of the list container.
            categories.setFocusable(false);
            categories.setFocusableInTouchMode(false);
            if (categories instanceof ViewGroup) {
                ((ViewGroup) categories).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            attachCategoryListLayoutWatcher(activity, categories, selectCategory);
            attachMainCategoryRowKeyOnChildAttach(categories, selectCategory);
        }
        if (channels != null) {
            channels.setFocusable(false);
            channels.setFocusableInTouchMode(false);
            if (channels instanceof ViewGroup) {
                ((ViewGroup) channels).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            attachChannelListLayoutWatcher(activity, channels, selectCategory, playerContainer, tabLive);
            attachChannelScrollGate(channels);
            attachChannelRowKeyOnChildAttach(channels, selectCategory);
        }
        if (playerContainer != null) {
            playerContainer.setFocusable(true);
            playerContainer.setFocusableInTouchMode(true);
        }

        // Links DOWN from tab_live to the selector and UP back, so plain focus search moves
        // between the two.
        if (tabLive != null && selectCategory != null) {
            tabLive.setNextFocusDownId(selectCategory.getId());
            selectCategory.setNextFocusUpId(tabLive.getId());
        }
        wireCategoryNavIds(activity, selectCategory, categories, channels);
        wireChannelNavIds(activity, selectCategory, channels, playerContainer, tabLive);
        if (categories != null) {
            categories.post(() -> wireCategoryListFocus(categories, selectCategory));
        }
        if (channels != null) {
            // The snapshot is taken right after wiring, so a later debounced layout pass with the
            // same item count skips redundant rewiring.
            channels.post(() -> {
                wireChannelListFocus(activity, channels, selectCategory, playerContainer, tabLive);
                updateWireSnapshot(channels);
            });
        }
    }

    /**
     * Rewires the selector's DOWN target and the category rows; it does nothing while the category
     * list is missing or hidden.
     */
    public static void wireCategoryPickerFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        View categories = findByName(activity, "rv_categories");
        View selectCategory = findByName(activity, "btn_select_category");
        if (categories == null || categories.getVisibility() != View.VISIBLE) {
            return;
        }
        wireCategoryNavIds(activity, selectCategory, categories, findByName(activity, "rv_channels"));
        categories.post(() -> wireCategoryListFocus(categories, selectCategory));
    }

    /**
     * Every grid in this list gets focus unblocked when visible and blocked when hidden, including
     * tv_layout, so the Live panel itself is blocked whenever it is hidden.
     */
    private static void blockHiddenGridFocus(Activity activity) {
        String[] gridIds = {
                "main_grid",
                "novidades_strip_scroll",
                "movies_grid",
                "series_grid",
                "games_grid",
                "anime_grid",
                "kids_grid",
                "tv_layout"
        };
        for (String gridId : gridIds) {
            View grid = findByName(activity, gridId);
            if (grid == null) {
                continue;
            }
            if (grid.getVisibility() == View.VISIBLE) {
                MainGridLayoutHelper.unblockGridFocus(grid);
            } else {
                MainGridLayoutHelper.blockGridFocus(grid);
            }
        }
    }

    /**
     * Installs at most one layout listener per category list, keeping it in a tag as the marker.
     * Each global layout pass while the list is visible posts a fresh row wiring; unlike the
     * channel list there is no debounce here.
     */
    private static void attachCategoryListLayoutWatcher(Activity activity, View categories,
                                                        View selectCategory) {
        if (categories.getTag(RV_CAT_LAYOUT_LISTENER_TAG_KEY) != null) {
            return;
        }
        ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
            if (categories.getVisibility() != View.VISIBLE) {
                return;
            }
            categories.post(() -> wireCategoryListFocus(categories, selectCategory));
        };
        categories.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        categories.setTag(RV_CAT_LAYOUT_LISTENER_TAG_KEY, listener);
    }

    /**
     * Installs at most one layout listener per channel list; layout passes are funneled into the
     * debounced rewire instead of rewiring directly.
     */
    private static void attachChannelListLayoutWatcher(Activity activity, View channels, View selectCategory,
                                                       View playerContainer, View tabLive) {
        if (channels.getTag(RV_LAYOUT_LISTENER_TAG_KEY) != null) {
            return;
        }
        ViewTreeObserver.OnGlobalLayoutListener listener = () ->
                scheduleDebouncedChannelWire(activity, channels, selectCategory, playerContainer, tabLive);
        channels.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        channels.setTag(RV_LAYOUT_LISTENER_TAG_KEY, listener);
    }

    /**
     * Tries to attach a reflective scroll listener; any failure in the setup is swallowed, which
     * leaves the tag unset and the gate flag never set, so isChannelListScrolling then reports
     * false.
     */
    private static void attachChannelScrollGate(View channels) {
        if (channels == null || channels.getTag(RV_SCROLL_LISTENER_TAG_KEY) != null) {
            return;
        }
        try {
            Class<?> onScrollClass = Class.forName("androidx.recyclerview.widget.RecyclerView$OnScrollListener");
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(
                    onScrollClass.getClassLoader(),
                    new Class[]{onScrollClass},
                    (p, method, args) -> {
                        if ("onScrollStateChanged".equals(method.getName())
                                && args != null && args.length == 2 && args[0] instanceof View) {
                            // A non-zero scroll state sets the gate flag on the list passed to the
                            // callback; state 0 removes it, so a missing or non-Integer state
                            // counts as idle.
                            int state = args[1] instanceof Integer ? (Integer) args[1] : 0;
                            ((View) args[0]).setTag(RV_SCROLL_GATE_TAG_KEY,
                                    state != 0 ? Boolean.TRUE : null);
                        }
                        return null;
                    });
            channels.getClass()
                    .getMethod("addOnScrollListener", onScrollClass)
                    .invoke(channels, proxy);
            channels.setTag(RV_SCROLL_LISTENER_TAG_KEY, proxy);
        } catch (Throwable ignored) {
        }
    }

    private static boolean isChannelListScrolling(View channels) {
        return channels != null && Boolean.TRUE.equals(channels.getTag(RV_SCROLL_GATE_TAG_KEY));
    }

    /**
     * Collapses bursts of layout passes into one wiring: each call cancels the pending task kept
     * in the tag and posts a new one after TvFocusKit.wireDebounceMs. For example layouts at 0, 10
     * and 20 ms with debounce D give one run at 20 + D. Calls made while the scroll gate is set
     * are dropped entirely.
     */
    private static void scheduleDebouncedChannelWire(Activity activity, View channels, View selectCategory,
                                                     View playerContainer, View tabLive) {
        if (isChannelListScrolling(channels)) {
            return;
        }
        Object pending = channels.getTag(RV_DEBOUNCE_RUNNABLE_TAG_KEY);
        if (pending instanceof Runnable) {
            channels.removeCallbacks((Runnable) pending);
        }
        Runnable task = () -> {
            if (!shouldRewireChannelList(channels)) {
                return;
            }
            wireChannelListFocus(activity, channels, selectCategory, playerContainer, tabLive);
            updateWireSnapshot(channels);
        };
        channels.setTag(RV_DEBOUNCE_RUNNABLE_TAG_KEY, task);
        channels.postDelayed(task, TvFocusKit.wireDebounceMs(activity));
    }

    /**
     * Rewires when no snapshot exists or the adapter count differs from the stored one. For
     * example a snapshot of {40} with 40 items skips, 41 items rewires; changes that keep the
     * count equal do not trigger a rewire here.
     */
    private static boolean shouldRewireChannelList(View channels) {
        int itemCount = getAdapterItemCount(channels);
        Object snapshot = channels.getTag(RV_WIRE_SNAPSHOT_TAG_KEY);
        if (!(snapshot instanceof int[])) {
            return true;
        }
        int[] meta = (int[]) snapshot;
        return meta.length < 1 || meta[0] != itemCount;
    }

    private static void updateWireSnapshot(View channels) {
        int itemCount = getAdapterItemCount(channels);
        channels.setTag(RV_WIRE_SNAPSHOT_TAG_KEY, new int[]{itemCount});
    }

    /**
     * Reads getAdapter().getItemCount() by reflection; no adapter or any failure gives -1, and
     * that -1 can also be stored in the snapshot and compared.
     */
    private static int getAdapterItemCount(View list) {
        try {
            Object adapter = list.getClass().getMethod("getAdapter").invoke(list);
            if (adapter == null) {
                return -1;
            }
            Object count = adapter.getClass().getMethod("getItemCount").invoke(adapter);
            if (count instanceof Integer) {
                return (Integer) count;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static final int RV_CHANNEL_ATTACH_TAG_KEY = 0x7FFE0005;

    private static int getFirstVisibleAdapterPosition(View list) {
        if (!(list instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || !child.isFocusable()) {
                continue;
            }
            int position = channelPosition(list, child);
            if (position >= 0) {
                return position;
            }
        }
        return -1;
    }

    /**
     * firstChannel is the first focusable child in child order, which is the first laid-out row
     * rather than necessarily adapter position 0. Links selector DOWN to it unless the Live
     * category list should come first, links that row's UP back to the selector, and points the
     * player's UP at the selector.
     */
    private static void wireChannelNavIds(Activity activity, View selectCategory, View channels,
                                          View playerContainer, View tabLive) {
        View firstChannel = findFirstFocusableChannel(channels);
        int firstChannelId = firstChannel != null ? firstChannel.getId()
                : (selectCategory != null ? selectCategory.getId() : -1);
        // While the Live panel's category list shows a focusable row, the selector's DOWN stays
        // on that list (see wireCategoryNavIds).
        View categories = activity != null && selectCategory != null
                && selectCategory == findByName(activity, "btn_select_category")
                ? findByName(activity, "rv_categories") : null;
        // categoriesFirst applies only when the passed selector is the Live panel's
        // btn_select_category; the overlay passes menu_channel_list, so there categories stays
        // null and DOWN always targets the first channel.
        boolean categoriesFirst = categories != null && categories.getVisibility() == View.VISIBLE
                && findFirstFocusableDescendant(categories) != null;
        if (selectCategory != null && firstChannelId != -1 && !categoriesFirst) {
            selectCategory.setNextFocusDownId(firstChannelId);
        }
        if (firstChannel != null && selectCategory != null) {
            firstChannel.setNextFocusUpId(selectCategory.getId());
        }
        int selectId = selectCategory != null ? selectCategory.getId() : -1;
        if (playerContainer != null && selectId != -1) {
            playerContainer.setNextFocusUpId(selectId);
        }
    }

    /**
     * For each laid-out focusable row: a row at position 0 with the list scrolled to its top gets
     * UP to the selector, other rows get UP and DOWN to the neighbouring rows that already have a
     * bound view holder; neighbours that are off screen are left unset and are handled by the row
     * key listener instead.
     */
    private static void wireChannelListFocus(Activity activity, View channels, View selectCategory,
                                             View playerContainer, View tabLive) {
        if (channels == null) {
            return;
        }
        wireChannelNavIds(activity, selectCategory, channels, playerContainer, tabLive);
        int topRowId = selectCategory != null ? selectCategory.getId() : -1;
        // Without a selector id there is nothing to exit to, so per-row wiring and key listeners
        // are skipped.
        if (!(channels instanceof ViewGroup) || topRowId == -1) {
            return;
        }
        SparseArray<View> rowCache = new SparseArray<>();
        ViewGroup group = (ViewGroup) channels;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || !child.isFocusable()) {
                continue;
            }
            int position = channelPosition(channels, child);
            if (shouldExitChannelListToCategory(channels, child)) {
                child.setNextFocusUpId(topRowId);
            } else if (position > 0) {
                View above = findChannelRowCached(channels, position - 1, rowCache);
                if (above != null) {
                    child.setNextFocusUpId(above.getId());
                }
            }
            if (position >= 0) {
                View below = findChannelRowCached(channels, position + 1, rowCache);
                if (below != null) {
                    child.setNextFocusDownId(below.getId());
                }
            }
            clearChannelRowSpatialFocusIds(child);
            applyChannelRowKeyListener(channels, selectCategory, child);
        }
    }

    /** Remove os destinos fixos esquerda/direita da linha de canal. */
    private static void clearChannelRowSpatialFocusIds(View row) {
        // -1 is View.NO_ID, meaning no explicit target, so LEFT and RIGHT fall back to spatial
        // search or the row key listener.
        if (row == null) {
            return;
        }
        row.setNextFocusLeftId(-1);
        row.setNextFocusRightId(-1);
    }

    /**
     * The cache lives for one wiring pass and is keyed by adapter position, so each neighbour is
     * looked up once even though it is both one row's DOWN and the next row's UP.
     */
    private static View findChannelRowCached(View list, int position, SparseArray<View> cache) {
        if (cache != null) {
            View cached = cache.get(position);
            if (cached != null) {
                return cached;
            }
        }
        View row = findChannelRowAtPosition(list, position);
        if (row != null && cache != null) {
            cache.put(position, row);
        }
        return row;
    }

    /**
     * Attaches a child-attach listener, built as a dynamic proxy of RecyclerView's listener
     * interface, so every row that becomes attached gets the key listener. Rows already attached
     * never fire that callback, so they are wired directly at the end. A reflection failure leaves
     * the tag unset, so a later call tries again.
     */
    private static void attachChannelRowKeyOnChildAttach(View channels, View selectCategory) {
        if (channels == null || channels.getTag(RV_CHANNEL_ATTACH_TAG_KEY) != null) {
            return;
        }
        try {
            Class<?> listenerClass = Class.forName(
                    "androidx.recyclerview.widget.RecyclerView$OnChildAttachStateChangeListener");
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        if ("onChildViewAttachedToWindow".equals(method.getName())
                                && args != null && args.length == 1 && args[0] instanceof View) {
                            applyChannelRowKeyListener(channels, selectCategory, (View) args[0]);
                        }
                        return null;
                    });
            channels.getClass()
                    .getMethod("addOnChildAttachStateChangeListener", listenerClass)
                    .invoke(channels, listener);
            channels.setTag(RV_CHANNEL_ATTACH_TAG_KEY, listener);
        } catch (Throwable ignored) {
        }
        applyChannelRowKeyListenersOnChildren(channels, selectCategory);
    }

    private static void applyChannelRowKeyListenersOnChildren(View channels, View selectCategory) {
        if (!(channels instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) channels;
        for (int i = 0; i < group.getChildCount(); i++) {
            applyChannelRowKeyListener(channels, selectCategory, group.getChildAt(i));
        }
    }

    /**
     * The listener goes on the row's nearest focusable view. The wired tag stays on the row
     * through recycling, so each row view is wired once and keeps the channels and selector
     * captured the first time. UP and DOWN are always consumed, even when no move happens, so the
     * default search never leaves the list sideways on those keys; LEFT and RIGHT are consumed
     * too. Other presses go to the favorite key first, and every remaining event, releases
     * included, goes to the confirm-key helper.
     */
    private static void applyChannelRowKeyListener(View channels, View selectCategory, View child) {
        if (child == null) {
            return;
        }
        View row = child;
        if (!row.isFocusable()) {
            row = resolveChannelRowFocus(row, channels);
        }
        if (row == null || !row.isFocusable()) {
            return;
        }
        if (Boolean.TRUE.equals(row.getTag(RV_ROW_KEY_WIRED_TAG_KEY))) {
            return;
        }
        row.setTag(RV_ROW_KEY_WIRED_TAG_KEY, Boolean.TRUE);
        row.setOnKeyListener((rowView, keyCode, keyEvent) -> {
            if (keyEvent == null) {
                return false;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusNextChannelRow(channels, rowView, "rowKeyDown");
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    handleChannelListDpadUp(channels, rowView, selectCategory, "rowKeyUp");
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    Activity act = findActivityFromView(rowView);
                    if (act != null) {
                        handleChannelRowHorizontalDpad(act, channels, rowView, keyCode);
                    }
                    return true;
                }
                if (LiveChannelFavoriteHelper.handleFavoriteKey(rowView, keyCode, keyEvent)) {
                    return true;
                }
            }
            return LiveChannelFavoriteHelper.handleChannelRowConfirmKey(rowView, keyCode, keyEvent);
        });
    }

    /**
     * When overlay_layout is visible, LEFT goes to the full-category row at the same adapter
     * position (or menu_channel_list when that list is hidden) and RIGHT to the EPG. For example
     * channel 5 with three categories is clamped by focusCategoryAt to category 2. Otherwise RIGHT
     * goes to the player and LEFT tries the first category row, the tab strip container, then
     * tab_live.
     */
    private static boolean handleChannelRowHorizontalDpad(Activity activity, View channels, View row, int keyCode) {
        if (activity == null || channels == null || row == null) {
            return false;
        }
        View overlayLayout = findByName(activity, "overlay_layout");
        boolean playerFullscreen = overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE;
        if (playerFullscreen) {
            View catList = findByName(activity, "rv_full_categories");
            View epgScroll = findByName(activity, "epg_scroll");
            View channelListBtn = findByName(activity, "menu_channel_list");
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                int position = channelPosition(channels, row);
                if (catList != null && catList.getVisibility() == View.VISIBLE) {
                    return focusCategoryAt(catList, position >= 0 ? position : 0);
                }
                return requestFocusSafe(channelListBtn);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return requestFocusSafe(epgScroll);
            }
            return false;
        }

        View playerContainer = findByName(activity, "player_container");
        View categories = findByName(activity, "rv_categories");
        View categoryContainer = findByName(activity, "category_container");
        View tabLive = findByName(activity, "tab_live");

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return requestFocusSafe(playerContainer);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (categories != null && categories.getVisibility() == View.VISIBLE) {
                if (requestFocusSafe(findFirstFocusableDescendant(categories))) {
                    return true;
                }
            }
            if (categoryContainer != null && requestFocusSafe(categoryContainer)) {
                return true;
            }
            return requestFocusSafe(tabLive);
        }
        return false;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; a chain ending in a non-Activity
     * context gives null.
     */
    private static Activity findActivityFromView(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Returns a row only for a position whose view holder is currently bound and whose itemView is
     * focusable; off-screen positions give null.
     */
    private static View findChannelRowAtPosition(View list, int position) {
        if (list == null || position < 0) {
            return null;
        }
        try {
            Object holder = list.getClass()
                    .getMethod("findViewHolderForAdapterPosition", int.class)
                    .invoke(list, position);
            if (holder != null) {
                Object itemView = holder.getClass().getField("itemView").get(holder);
                if (itemView instanceof View && ((View) itemView).isFocusable()) {
                    return (View) itemView;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Asks the layout manager for its first or last visible position by method name; a missing
     * layout manager or method, a non-Integer result or a negative position all give -1.
     */
    private static int getLayoutManagerEdgePosition(View list, boolean first) {
        try {
            Object layoutManager = list.getClass().getMethod("getLayoutManager").invoke(list);
            if (layoutManager == null) {
                return -1;
            }
            String method = first ? "findFirstVisibleItemPosition" : "findLastVisibleItemPosition";
            Object position = layoutManager.getClass().getMethod(method).invoke(layoutManager);
            if (position instanceof Integer) {
                int value = (Integer) position;
                return value >= 0 ? value : -1;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Both ends are inclusive: with first 4 and last 12, position 12 is on screen and 13 is not.
     * Unknown ends make every position count as off screen.
     */
    private static boolean isChannelAdapterPositionOnScreen(View list, int targetPosition) {
        if (targetPosition < 0) {
            return false;
        }
        int first = getLayoutManagerEdgePosition(list, true);
        int last = getLayoutManagerEdgePosition(list, false);
        if (first < 0 || last < 0) {
            return false;
        }
        return targetPosition >= first && targetPosition <= last;
    }

    /**
     * An unknown first position counts as needing a scroll, so callers take the scrolling path.
     */
    private static boolean needsScrollUpToShowPosition(View list, int targetPosition) {
        int first = getLayoutManagerEdgePosition(list, true);
        return first < 0 || targetPosition < first;
    }

    private static boolean needsScrollDownToShowPosition(View list, int targetPosition) {
        int last = getLayoutManagerEdgePosition(list, false);
        return last < 0 || targetPosition > last;
    }

    /**
     * Only position 0 exits, and only when the first visible position is 0 or unknown, so a partly
     * scrolled list moves to its real top first.
     */
    private static boolean shouldExitChannelListToCategory(View list, View row) {
        if (list == null || row == null) {
            return false;
        }
        if (channelPosition(list, row) != 0) {
            return false;
        }
        return getLayoutManagerEdgePosition(list, true) <= 0;
    }

    /**
     * A row at position 0 or of unknown position (-1) exits to the selector when the list is at
     * its top; if the list is scrolled (first visible above 0) it focuses row 0 first. For example
     * an unknown row with first visible 3 goes to row 0, while the same row with first visible 0
     * goes to the selector. Other rows move one up.
     */
    private static boolean handleChannelListDpadUp(View list, View from, View selectCategory, String tag) {
        if (list == null || from == null) {
            return false;
        }
        int position = channelPosition(list, from);
        int firstVisible = getLayoutManagerEdgePosition(list, true);
        if (position <= 0) {
            if (firstVisible > 0) {
                return focusChannelAt(list, 0, false);
            }
            return focusCategorySelector(selectCategory);
        }
        return focusPrevChannelRow(list, from, tag);
    }

    private static void scrollChannelListToPosition(View list, int position) {
        scrollChannelListToPosition(list, position, false);
    }

    /**
     * alignTop uses scrollToPositionWithOffset(position, 0) to put the row at the top; otherwise,
     * or when that fails, scrollToPosition is used. smoothScrollToPosition is tried only when
     * scrollToPosition itself fails.
     */
    private static void scrollChannelListToPosition(View list, int position, boolean alignTop) {
        if (list == null || position < 0) {
            return;
        }
        try {
            Object layoutManager = list.getClass().getMethod("getLayoutManager").invoke(list);
            if (alignTop && layoutManager != null) {
                try {
                    layoutManager.getClass()
                            .getMethod("scrollToPositionWithOffset", int.class, int.class)
                            .invoke(layoutManager, position, 0);
                    return;
                } catch (Throwable ignored) {
                }
            }
            list.getClass().getMethod("scrollToPosition", int.class).invoke(list, position);
        } catch (Throwable ignored) {
            try {
                list.getClass().getMethod("smoothScrollToPosition", int.class).invoke(list, position);
            } catch (Throwable ignored2) {
            }
        }
    }

    /** Foca a linha seguinte; se não estiver na tela, rola a lista até ela. */
    private static boolean focusNextChannelRow(View list, View from, String tag) {
        if (list == null || from == null) {
            return false;
        }
        int position = channelPosition(list, from);
        if (position < 0) {
            return false;
        }
        try {
            Object adapter = list.getClass().getMethod("getAdapter").invoke(list);
            if (adapter == null) {
                return false;
            }
            // The reflective count is unboxed by the cast; anything other than an Integer throws
            // and lands in the catch, which falls back to focusChannelAt for the next position.
            int total = (int) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            if (position + 1 >= total) {
                return true;
            }
            int nextPosition = position + 1;
            // Fast path: when stepping one past the last tracked position, the already bound row
            // is focused directly without checking scroll bounds.
            if (nextPosition == sLastChannelFocusPos + 1) {
                View tracked = findChannelRowAtPosition(list, nextPosition);
                if (tracked != null && focusChannelRow(list, tracked)) {
                    sLastChannelFocusPos = nextPosition;
                    return true;
                }
            }
            // A target outside the visible range goes through focusChannelAt, which scrolls before
            // focusing.
            if (needsScrollDownToShowPosition(list, nextPosition)
                    || !isChannelAdapterPositionOnScreen(list, nextPosition)) {
                boolean ok = focusChannelAt(list, nextPosition, false);
                if (ok) {
                    sLastChannelFocusPos = nextPosition;
                }
                return ok;
            }
            View target = findChannelRowAtPosition(list, nextPosition);
            if (target != null && focusChannelRow(list, target)) {
                sLastChannelFocusPos = nextPosition;
                return true;
            }
            boolean ok = focusChannelAt(list, nextPosition, false);
            if (ok) {
                sLastChannelFocusPos = nextPosition;
            }
            return ok;
        } catch (Throwable ignored) {
            return focusChannelAt(list, position + 1, false);
        }
    }

    /**
     * Mirrors focusNextChannelRow one row up; position 0 or unknown returns false, which is why
     * handleChannelListDpadUp checks the top before calling this.
     */
    private static boolean focusPrevChannelRow(View list, View from, String tag) {
        if (list == null || from == null) {
            return false;
        }
        int position = channelPosition(list, from);
        if (position <= 0) {
            return false;
        }
        int prevPosition = position - 1;
        try {
            if (prevPosition == sLastChannelFocusPos - 1) {
                View tracked = findChannelRowAtPosition(list, prevPosition);
                if (tracked != null && focusChannelRow(list, tracked)) {
                    sLastChannelFocusPos = prevPosition;
                    return true;
                }
            }
            if (needsScrollUpToShowPosition(list, prevPosition)
                    || !isChannelAdapterPositionOnScreen(list, prevPosition)) {
                boolean ok = focusChannelAt(list, prevPosition, false);
                if (ok) {
                    sLastChannelFocusPos = prevPosition;
                }
                return ok;
            }
            View target = findChannelRowAtPosition(list, prevPosition);
            if (target != null && focusChannelRow(list, target)) {
                sLastChannelFocusPos = prevPosition;
                return true;
            }
            boolean ok = focusChannelAt(list, prevPosition, false);
            if (ok) {
                sLastChannelFocusPos = prevPosition;
            }
            return ok;
        } catch (Throwable ignored) {
            return focusChannelAt(list, prevPosition, false);
        }
    }

    private static boolean focusChannelAt(View list, int position) {
        return focusChannelAt(list, position, false);
    }

    /**
     * Clamps the target into the adapter range: with 25 items, 30 becomes 24 and -3 becomes 0. A
     * visible bound row is focused directly. Otherwise the list is scrolled and focus is tried
     * once immediately and once more in a posted task; true is returned after posting even though
     * that posted attempt may still fail. An empty or missing adapter gives false.
     */
    private static boolean focusChannelAt(View list, int position, boolean alignTop) {
        if (list == null) {
            return false;
        }
        try {
            Object adapter = list.getClass().getMethod("getAdapter").invoke(list);
            if (adapter == null) {
                return false;
            }
            int total = (int) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            if (total <= 0) {
                return false;
            }
            int target = Math.max(0, Math.min(position, total - 1));
            if (isChannelAdapterPositionOnScreen(list, target)) {
                View row = findChannelRowAtPosition(list, target);
                if (row != null && focusChannelRow(list, row)) {
                    sLastChannelFocusPos = target;
                    return true;
                }
            }
            scrollChannelListToPosition(list, target, alignTop);
            View row = findChannelRowAtPosition(list, target);
            if (row != null && focusChannelRow(list, row)) {
                sLastChannelFocusPos = target;
                return true;
            }
            // The posted retry runs after the scroll has had a chance to lay out the target row,
            // which an immediate lookup may not yet find.
            list.post(() -> {
                try {
                    View again = findChannelRowAtPosition(list, target);
                    if (again != null && focusChannelRow(list, again)) {
                        sLastChannelFocusPos = target;
                    }
                } catch (Throwable ignored) {
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans direct children only and returns the focusable row that is focused or holds focus, or
     * null when focus is not in the list.
     */
    private static View findFocusedChannelRow(View channels) {
        if (!(channels instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) channels;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child.isFocused()) {
                return resolveChannelRowFocus(child, channels);
            }
            if (hasFocusedDescendant(child)) {
                View row = resolveChannelRowFocus(child, channels);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    private static boolean hasFocusedDescendant(View view) {
        if (view == null) {
            return false;
        }
        if (view.isFocused()) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (hasFocusedDescendant(group.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the adapter position in stages: first the nearest focusable ancestor as a direct
     * child, then the view itself, then the containing view holder's binding position and finally
     * its adapter position. Child-position calls fail for views that are not direct children,
     * which is why the holder lookup comes last. Every failure gives -1.
     */
    private static int channelPosition(View list, View row) {
        if (list == null || row == null) {
            return -1;
        }
        try {
            View target = resolveChannelRowFocus(row, list);
            if (target == null) {
                target = row;
            }
            int viaChild = rvChildPosition(list, target);
            if (viaChild >= 0) {
                return viaChild;
            }
            if (target != row) {
                int direct = rvChildPosition(list, row);
                if (direct >= 0) {
                    return direct;
                }
            }
            Object holder = list.getClass()
                    .getMethod("findContainingViewHolder", View.class)
                    .invoke(list, row);
            if (holder != null) {
                Object bindingPosition = holder.getClass().getMethod("getBindingAdapterPosition").invoke(holder);
                if (bindingPosition instanceof Integer) {
                    int value = (Integer) bindingPosition;
                    if (value >= 0) {
                        return value;
                    }
                }
                Object adapterPosition = holder.getClass().getMethod("getAdapterPosition").invoke(holder);
                if (adapterPosition instanceof Integer) {
                    int value = (Integer) adapterPosition;
                    if (value >= 0) {
                        return value;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Tries the adapter position first and the layout position only when the adapter position is
     * unavailable or negative; failures of either call are swallowed.
     */
    private static int rvChildPosition(View list, View child) {
        if (list == null || child == null) {
            return -1;
        }
        String[] methods = {"getChildAdapterPosition", "getChildLayoutPosition"};
        for (String name : methods) {
            try {
                Object result = list.getClass().getMethod(name, View.class).invoke(list, child);
                if (result instanceof Integer) {
                    int position = (Integer) result;
                    if (position >= 0) {
                        return position;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    private static boolean isTopChannelRow(View list, View row) {
        if (list == null || row == null) {
            return false;
        }
        int position = channelPosition(list, row);
        if (position == 0) {
            return true;
        }
        if (position < 0) {
            View firstChannel = findFirstFocusableChannel(list);
            return firstChannel != null && firstChannel == row;
        }
        int topVisible = getTopVisibleAdapterPosition(list);
        return topVisible >= 0 && position == topVisible;
    }

    /**
     * Makes the selector focusable, turns off focus in touch mode and clears focus elsewhere
     * before requesting focus. When the immediate request fails, a posted retry also tries
     * requestFocusFromTouch; true is returned in that case too, so any non-null selector reports
     * success.
     */
    private static boolean focusCategorySelector(View selectCategory) {
        if (selectCategory == null) {
            return false;
        }
        selectCategory.setFocusable(true);
        selectCategory.setFocusableInTouchMode(false);
        View current = selectCategory.getRootView() != null
                ? selectCategory.getRootView().findFocus()
                : null;
        if (current != null && current != selectCategory) {
            current.clearFocus();
        }
        if (requestFocusSafe(selectCategory)) {
            return true;
        }
        selectCategory.post(() -> {
            requestFocusSafe(selectCategory);
            selectCategory.requestFocusFromTouch();
        });
        return true;
    }

    private static int getTopVisibleAdapterPosition(View list) {
        if (!(list instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup group = (ViewGroup) list;
        int minPosition = Integer.MAX_VALUE;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) {
                continue;
            }
            View row = child.isFocusable() ? child : resolveChannelRowFocus(child, list);
            if (row == null) {
                continue;
            }
            int position = channelPosition(list, row);
            if (position >= 0 && position < minPosition) {
                minPosition = position;
            }
        }
        return minPosition != Integer.MAX_VALUE ? minPosition : -1;
    }

    /**
     * True when focus is inside the list and it or an ancestor below the list is focusable,
     * meaning focus is on or inside a row.
     */
    private static boolean isChannelRowFocus(View focus, View channels) {
        if (focus == null || channels == null || !isDescendantOf(focus, channels)) {
            return false;
        }
        View current = focus;
        while (current != null && current != channels) {
            if (current.isFocusable()) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Returns the nearest focusable view from focus up to, but not including, the list; focus
     * outside the list walks off the root and gives null.
     */
    private static View resolveChannelRowFocus(View focus, View channels) {
        if (focus == null || channels == null) {
            return null;
        }
        View current = focus;
        while (current != null && current != channels) {
            if (current.isFocusable()) {
                return current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Asks the activity's getActiveTabId first. If that is unavailable or names another tab, the
     * Live tab still counts as active when tv_layout is visible and focus is on tab_live or inside
     * tv_layout. A missing tab_live id always gives false.
     */
    private static boolean isLiveTabActive(Activity activity) {
        if (activity == null) {
            return false;
        }
        int liveId = resId(activity, "tab_live");
        if (liveId == 0) {
            return false;
        }
        try {
            Object result = activity.getClass().getMethod("getActiveTabId").invoke(activity);
            if (result instanceof Integer && ((Integer) result) == liveId) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        View tvLayout = findByName(activity, "tv_layout");
        if (tvLayout == null || tvLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            return false;
        }
        if (focus.getId() == liveId) {
            return true;
        }
        return isDescendantOf(focus, tvLayout);
    }

    private static boolean isExpandTransitionActive() {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object result = helper.getMethod("isExpandTransitionActive").invoke(null);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean requestFocusSafe(View view) {
        return TvFocusKit.requestFocusSafe(view);
    }

    /**
     * Requires the view to be shown, meaning it and its ancestors are visible and attached. It
     * forces focusability, tries requestFocus and then requestFocusFromTouch, and reports the
     * final isFocused state.
     */
    private static boolean requestFocusImmediate(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        view.setFocusable(true);
        if (view.requestFocus()) {
            return true;
        }
        try {
            view.requestFocusFromTouch();
        } catch (Throwable ignored) {
        }
        return view.isFocused();
    }

    private static boolean focusChannelRow(View list, View target) {
        if (target == null) {
            return false;
        }
        View row = resolveChannelRowFocus(target, list);
        return requestFocusImmediate(row != null ? row : target);
    }

    private static boolean isSameOrDescendant(View current, View candidate) {
        if (current == null || candidate == null) {
            return false;
        }
        return current == candidate || isDescendantOf(current, candidate);
    }

    /**
     * The first focusable direct child in child order, which is the first laid-out row rather than
     * necessarily adapter position 0.
     */
    private static View findFirstFocusableChannel(View channels) {
        ViewGroup group = (ViewGroup) (channels instanceof ViewGroup ? channels : null);
        if (group == null) {
            return null;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child != null && child.isFocusable()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Strict ancestry: a view is not its own descendant, and the view must be non-null since
     * getParent is called at once.
     */
    private static boolean isDescendantOf(View view, View ancestor) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * getIdentifier returns 0 when no id resource has that name, and findByName then returns null
     * without searching.
     */
    private static int resId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static View findByName(Activity activity, String name) {
        int id = resId(activity, name);
        return id != 0 ? activity.findViewById(id) : null;
    }

    public static boolean focusFirstChannelRow(Activity activity) {
        if (activity == null) {
            return false;
        }
        View channels = findByName(activity, "rv_channels");
        return focusChannelAt(channels, 0);
    }

    /**
     * After focusing row 0, the category rows are rewired in a posted task so links include rows
     * laid out by any scroll that focusing caused.
     */
    public static boolean focusFirstCategoryRow(Activity activity) {
        if (activity == null) {
            return false;
        }
        View categories = findByName(activity, "rv_categories");
        View selectCategory = findByName(activity, "btn_select_category");
        if (categories == null || categories.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean ok = focusCategoryAt(categories, 0);
        if (ok) {
            categories.post(() -> wireCategoryListFocus(categories, selectCategory));
        }
        return ok;
    }

    /**
     * Selector DOWN goes to the first category row when the category list is visible and has one,
     * otherwise to the first channel row; with neither, the existing link is left unchanged.
     */
    private static void wireCategoryNavIds(Activity activity, View selectCategory,
                                           View categories, View channels) {
        if (selectCategory == null) {
            return;
        }
        View firstCategory = findFirstFocusableDescendant(categories);
        View firstChannel = findFirstFocusableChannel(channels);
        if (categories != null && categories.getVisibility() == View.VISIBLE && firstCategory != null) {
            selectCategory.setNextFocusDownId(firstCategory.getId());
        } else if (firstChannel != null) {
            selectCategory.setNextFocusDownId(firstChannel.getId());
        }
    }

    /**
     * Works like focusChannelAt with the same clamping, but has no immediate retry after
     * scrolling, only the posted one, and returns true once that is posted. A reflection failure
     * falls back to the first focusable descendant of the list.
     */
    private static boolean focusCategoryAt(View categories, int position) {
        if (categories == null) {
            return false;
        }
        try {
            Object adapter = categories.getClass().getMethod("getAdapter").invoke(categories);
            if (adapter == null) {
                return false;
            }
            int total = (int) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            if (total <= 0) {
                return false;
            }
            int target = Math.max(0, Math.min(position, total - 1));
            if (isCategoryAdapterPositionOnScreen(categories, target)) {
                View row = findCategoryRowAtPosition(categories, target);
                if (row != null) {
                    View focusable = resolveCategoryRowFocus(row, categories);
                    if (requestFocusSafe(focusable != null ? focusable : row)) {
                        return true;
                    }
                }
            }
            categories.getClass().getMethod("scrollToPosition", int.class).invoke(categories, target);
            categories.post(() -> {
                try {
                    View row = findCategoryRowAtPosition(categories, target);
                    if (row != null) {
                        View focusable = resolveCategoryRowFocus(row, categories);
                        requestFocusSafe(focusable != null ? focusable : row);
                    }
                } catch (Throwable ignored) {
                }
            });
            return true;
        } catch (Throwable ignored) {
            return requestFocusSafe(findFirstFocusableDescendant(categories));
        }
    }

    private static View resolveCategoryRowFocus(View focus, View categories) {
        if (focus == null || categories == null) {
            return null;
        }
        View current = focus;
        while (current != null && current != categories) {
            if (current.isFocusable()) {
                return current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Rows with unknown positions are skipped. The top row of a list at its top gets UP to the
     * selector, other rows get UP to the bound row above, and every row gets DOWN to the bound row
     * below when one exists, so the last row keeps its earlier DOWN link.
     */
    private static void wireCategoryListFocus(View categories, View selectCategory) {
        if (categories == null || selectCategory == null) {
            return;
        }
        int topRowId = selectCategory.getId();
        if (!(categories instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) categories;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || !child.isFocusable()) {
                continue;
            }
            int position = categoryPosition(categories, child);
            if (position < 0) {
                continue;
            }
            if (shouldExitCategoryListToSelector(categories, child)) {
                child.setNextFocusUpId(topRowId);
            } else if (position > 0) {
                View above = findCategoryRowAtPosition(categories, position - 1);
                if (above != null) {
                    child.setNextFocusUpId(above.getId());
                }
            }
            View below = findCategoryRowAtPosition(categories, position + 1);
            if (below != null) {
                child.setNextFocusDownId(below.getId());
            }
        }
    }

    private static View findCategoryRowAtPosition(View categories, int position) {
        if (categories == null || position < 0) {
            return null;
        }
        try {
            Object holder = categories.getClass()
                    .getMethod("findViewHolderForAdapterPosition", int.class)
                    .invoke(categories, position);
            if (holder != null) {
                Object itemView = holder.getClass().getField("itemView").get(holder);
                if (itemView instanceof View && ((View) itemView).isFocusable()) {
                    return (View) itemView;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries getChildAdapterPosition on the row, then on its nearest focusable ancestor, then the
     * containing view holder's binding position; unlike channelPosition there is no
     * getAdapterPosition fallback.
     */
    private static int categoryPosition(View list, View row) {
        if (list == null || row == null) {
            return -1;
        }
        try {
            Object childPosition = list.getClass()
                    .getMethod("getChildAdapterPosition", View.class)
                    .invoke(list, row);
            if (childPosition instanceof Integer) {
                int value = (Integer) childPosition;
                if (value >= 0) {
                    return value;
                }
            }
            View focusable = resolveCategoryRowFocus(row, list);
            if (focusable != null && focusable != row) {
                Object focusablePosition = list.getClass()
                        .getMethod("getChildAdapterPosition", View.class)
                        .invoke(list, focusable);
                if (focusablePosition instanceof Integer) {
                    int value = (Integer) focusablePosition;
                    if (value >= 0) {
                        return value;
                    }
                }
            }
            Object holder = list.getClass()
                    .getMethod("findContainingViewHolder", View.class)
                    .invoke(list, row);
            if (holder != null) {
                Object bindingPosition = holder.getClass().getMethod("getBindingAdapterPosition").invoke(holder);
                if (bindingPosition instanceof Integer) {
                    int value = (Integer) bindingPosition;
                    if (value >= 0) {
                        return value;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Same rule as the channel list: position 0 exits only when the first visible position is 0 or
     * unknown.
     */
    private static boolean shouldExitCategoryListToSelector(View categories, View row) {
        if (categories == null || row == null) {
            return false;
        }
        if (categoryPosition(categories, row) != 0) {
            return false;
        }
        return getLayoutManagerEdgePosition(categories, true) <= 0;
    }

    private static boolean isTopCategoryRow(View categories, View row) {
        return categoryPosition(categories, row) == 0;
    }

    /**
     * Focuses the row above directly when it is visible and bound, otherwise scrolls to it through
     * focusCategoryAt; position 0 or unknown gives false.
     */
    private static boolean focusPrevCategoryRow(View categories, View from) {
        if (categories == null || from == null) {
            return false;
        }
        int position = categoryPosition(categories, from);
        if (position <= 0) {
            return false;
        }
        int prev = position - 1;
        if (!needsScrollUpToShowPosition(categories, prev) && isCategoryAdapterPositionOnScreen(categories, prev)) {
            View row = findCategoryRowAtPosition(categories, prev);
            if (row != null) {
                View focusable = resolveCategoryRowFocus(row, categories);
                if (requestFocusSafe(focusable != null ? focusable : row)) {
                    return true;
                }
            }
        }
        return focusCategoryAt(categories, prev);
    }

    private static boolean isCategoryAdapterPositionOnScreen(View categories, int targetPosition) {
        if (targetPosition < 0) {
            return false;
        }
        int first = getLayoutManagerEdgePosition(categories, true);
        int last = getLayoutManagerEdgePosition(categories, false);
        if (first < 0 || last < 0) {
            return false;
        }
        return targetPosition >= first && targetPosition <= last;
    }

    private static int getTopVisibleCategoryPosition(View categories) {
        if (!(categories instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup group = (ViewGroup) categories;
        int minPosition = Integer.MAX_VALUE;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) {
                continue;
            }
            View row = child.isFocusable() ? child : resolveCategoryRowFocus(child, categories);
            if (row == null) {
                continue;
            }
            int position = categoryPosition(categories, row);
            if (position >= 0 && position < minPosition) {
                minPosition = position;
            }
        }
        return minPosition != Integer.MAX_VALUE ? minPosition : -1;
    }

    /** Religa o foco do painel Live (mesmo agendamento de scheduleWireWhenReady). */
    public static void wireLiveTvPanelAfterCollapse(Activity activity) {
        scheduleWireWhenReady(activity);
    }

    /**
     * Wires the fullscreen overlay once per overlay view, with menu_channel_list in the selector
     * role. The full channel list gets the same watchers and row key listeners as the Live panel;
     * toolbar DOWN links go to the first category row or, failing that, the first channel. Row
     * wiring and left/right links are posted so they run after layout.
     */
    public static void wireTvPlayerOverlayFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        View overlay = findOverlayLayout(activity);
        if (overlay == null || overlay.getTag(RV_TV_OVERLAY_WIRE_TAG_KEY) != null) {
            return;
        }
        View fullChannels = findInOverlayLayout(overlay, activity, "rv_full_channels");
        View fullCategories = findInOverlayLayout(overlay, activity, "rv_full_categories");
        View menuChannelList = findInOverlayLayout(overlay, activity, "menu_channel_list");
        if (fullChannels == null) {
            return;
        }
        // The marker is set only after rv_full_channels is found, so a call made before that list
        // exists returns early and can be repeated later.
        overlay.setTag(RV_TV_OVERLAY_WIRE_TAG_KEY, Boolean.TRUE);

        fullChannels.setFocusable(false);
        fullChannels.setFocusableInTouchMode(false);
        if (fullChannels instanceof ViewGroup) {
            ((ViewGroup) fullChannels).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        if (fullCategories != null) {
            fullCategories.setFocusable(false);
            fullCategories.setFocusableInTouchMode(false);
            if (fullCategories instanceof ViewGroup) {
                ((ViewGroup) fullCategories).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        attachChannelListLayoutWatcher(activity, fullChannels, menuChannelList, null, null);
        attachChannelScrollGate(fullChannels);
        attachChannelRowKeyOnChildAttach(fullChannels, menuChannelList);

        View firstCategory = findFirstFocusableDescendant(fullCategories);
        View firstChannel = findFirstFocusableChannel(fullChannels);
        // -1 means neither list has a laid-out focusable row; wireToolbarDown and the menu link
        // then leave their targets unchanged.
        int channelsDownId = firstCategory != null ? firstCategory.getId()
                : (firstChannel != null ? firstChannel.getId() : -1);
        wireToolbarDown(activity, "btn_full_search", channelsDownId);
        wireToolbarDown(activity, "btn_full_favorites", channelsDownId);

        if (menuChannelList != null && channelsDownId != -1) {
            menuChannelList.setNextFocusDownId(channelsDownId);
        }
        wireCategoryNavIds(activity, menuChannelList, fullCategories, fullChannels);
        wireTvOverlayToolbarUp(activity, menuChannelList);
        if (fullCategories != null) {
            attachCategoryListLayoutWatcher(activity, fullCategories, menuChannelList);
            attachCategoryRowKeyOnChildAttach(fullCategories, menuChannelList);
        }
        View epgScroll = findInOverlayLayout(overlay, activity, "epg_scroll");
        fullChannels.post(() -> {
            wireChannelListFocus(activity, fullChannels, menuChannelList, null, null);
            wireTvPlayerOverlayHorizontalNav(fullCategories, fullChannels, epgScroll, menuChannelList);
            updateWireSnapshot(fullChannels);
        });
        if (fullCategories != null) {
            fullCategories.post(() -> wireCategoryListFocus(fullCategories, menuChannelList));
        }
        LiveChannelLogoHelper.refreshWhenLiveTabVisible(activity);
    }

    /**
     * An overlay_layout found inside main_tv_expand_layer is used first; otherwise the
     * activity-wide lookup result is returned.
     */
    private static View findOverlayLayout(Activity activity) {
        View expandLayer = findByName(activity, "main_tv_expand_layer");
        if (expandLayer != null) {
            int overlayId = resId(activity, "overlay_layout");
            if (overlayId != 0) {
                View inExpand = expandLayer.findViewById(overlayId);
                if (inExpand != null) {
                    return inExpand;
                }
            }
        }
        return findByName(activity, "overlay_layout");
    }

    private static View findInOverlayLayout(View overlay, Activity activity, String idName) {
        if (overlay == null || activity == null || idName == null) {
            return null;
        }
        int id = resId(activity, idName);
        return id != 0 ? overlay.findViewById(id) : null;
    }

    private static final int RV_TV_OVERLAY_HORIZ_TAG_KEY = 0x7FFE0009;
    private static final int RV_TV_OVERLAY_HORIZ_DEBOUNCE_TAG_KEY = 0x7FFE000A;

    private static void attachTvOverlayHorizontalWatcher(View categories, View channels, View epgScroll,
                                                         View menuChannelList) {
        if (channels == null || channels.getTag(RV_TV_OVERLAY_HORIZ_TAG_KEY) != null) {
            return;
        }
        channels.setTag(RV_TV_OVERLAY_HORIZ_TAG_KEY, Boolean.TRUE);
        ViewTreeObserver.OnGlobalLayoutListener listener = () ->
                scheduleDebouncedTvOverlayHorizontalWire(categories, channels, epgScroll, menuChannelList);
        channels.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        if (categories != null) {
            categories.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    private static void scheduleDebouncedTvOverlayHorizontalWire(View categories, View channels, View epgScroll,
                                                                  View menuChannelList) {
        if (channels == null) {
            return;
        }
        Object pending = channels.getTag(RV_TV_OVERLAY_HORIZ_DEBOUNCE_TAG_KEY);
        if (pending instanceof Runnable) {
            channels.removeCallbacks((Runnable) pending);
        }
        Runnable task = () -> wireTvPlayerOverlayHorizontalNav(categories, channels, epgScroll, menuChannelList);
        channels.setTag(RV_TV_OVERLAY_HORIZ_DEBOUNCE_TAG_KEY, task);
        channels.postDelayed(task, TvFocusKit.wireDebounceMs(channels.getContext()));
    }

    /**
     * Each visible focusable category row gets RIGHT to the channel row at the same adapter
     * position when that row is bound, otherwise to the first laid-out channel. For example
     * category 2 links to channel position 2 if it is on screen. The EPG's LEFT goes to the
     * channel row holding focus, else the first channel, else the channel list itself.
     */
    private static void wireTvPlayerOverlayHorizontalNav(View categories, View channels, View epgScroll,
                                                          View menuChannelList) {
        if (channels == null) {
            return;
        }
        int epgId = epgScroll != null ? epgScroll.getId() : -1;
        int toolbarId = menuChannelList != null ? menuChannelList.getId() : -1;
        View firstChannel = findFirstFocusableChannel(channels);
        int firstChannelId = firstChannel != null ? firstChannel.getId() : -1;

        if (categories != null && categories.getVisibility() == View.VISIBLE && categories instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) categories;
            for (int i = 0; i < group.getChildCount(); i++) {
                View catRow = group.getChildAt(i);
                if (catRow == null || !catRow.isFocusable()) {
                    continue;
                }
                int catPosition = categoryPosition(categories, catRow);
                View rightTarget = catPosition >= 0
                        ? findChannelRowAtPosition(channels, catPosition)
                        : null;
                if (rightTarget == null) {
                    rightTarget = firstChannel;
                }
                if (rightTarget != null) {
                    catRow.setNextFocusRightId(rightTarget.getId());
                } else if (firstChannelId != -1) {
                    catRow.setNextFocusRightId(firstChannelId);
                }
            }
        }

        if (channels instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) channels;
            for (int i = 0; i < group.getChildCount(); i++) {
                View channelRow = group.getChildAt(i);
                if (channelRow == null || !channelRow.isFocusable()) {
                    continue;
                }
                int chPosition = channelPosition(channels, channelRow);
                View leftTarget = (categories != null && categories.getVisibility() == View.VISIBLE && chPosition >= 0)
                        ? findCategoryRowAtPosition(categories, chPosition)
                        : null;
                if (leftTarget != null) {
                    channelRow.setNextFocusLeftId(leftTarget.getId());
                } else if (toolbarId != -1) {
                    channelRow.setNextFocusLeftId(toolbarId);
                }
                clearChannelRowSpatialFocusIds(channelRow);
            }
        }
        if (epgScroll != null) {
            View current = findFocusedChannelRow(channels);
            if (current == null) {
                current = firstChannel;
            }
            if (current != null) {
                epgScroll.setNextFocusLeftId(current.getId());
            } else {
                epgScroll.setNextFocusLeftId(channels.getId());
            }
        }
        wireTvOverlayToolbarRight(categories, channels, menuChannelList);
    }

    /**
     * The toolbar's RIGHT link uses the same preference as its DOWN links: first category row,
     * then first channel; nothing changes when neither exists.
     */
    private static void wireTvOverlayToolbarRight(View categories, View channels, View menuChannelList) {
        View firstCategory = findFirstFocusableDescendant(categories);
        View firstChannel = findFirstFocusableChannel(channels);
        int downId = firstCategory != null ? firstCategory.getId()
                : (firstChannel != null ? firstChannel.getId() : -1);
        if (downId == -1) {
            return;
        }
        if (menuChannelList != null) {
            menuChannelList.setNextFocusRightId(downId);
        }
    }

    /**
     * Acts only while overlay_layout is visible. Focus is checked in order: toolbar buttons, full
     * category list, EPG, full channel list, and a last DOWN from menu_channel_list. Returns false
     * for keys not matched so default focus search or the player can act.
     */
    public static boolean handleTvPlayerOverlayDpad(Activity activity, View focus, int keyCode, KeyEvent event) {
        if (activity == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        View overlay = findByName(activity, "overlay_layout");
        boolean overlayVisible = overlay != null && overlay.getVisibility() == View.VISIBLE;
        if (!overlayVisible) {
            return false;
        }
        View current = focus != null ? focus : activity.getCurrentFocus();
        View fullChannels = findByName(activity, "rv_full_channels");
        View fullCategories = findByName(activity, "rv_full_categories");
        View toolbarChannelList = findByName(activity, "menu_channel_list");
        View epgScroll = findByName(activity, "epg_scroll");

        if (isTvOverlayToolbarFocus(activity, current)) {
            // From any toolbar button DOWN and RIGHT both go to category 0 when the full category
            // list is visible, otherwise to channel 0; OK clicks the button, and other keys fall
            // through to the checks below.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (fullCategories != null && fullCategories.getVisibility() == View.VISIBLE) {
                    return focusCategoryAt(fullCategories, 0);
                }
                return focusChannelAt(fullChannels, 0);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (fullCategories != null && fullCategories.getVisibility() == View.VISIBLE) {
                    return focusCategoryAt(fullCategories, 0);
                }
                return focusChannelAt(fullChannels, 0);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (current != null) {
                    current.performClick();
                    return true;
                }
            }
        }

        if (fullCategories != null && fullCategories.getVisibility() == View.VISIBLE
                && current != null && isDescendantOf(current, fullCategories)) {
            // Focus is normalised to the row so positions come from the row view. UP moves up or
            // exits to the toolbar, DOWN moves down, RIGHT jumps to the channel at the same index,
            // LEFT returns to menu_channel_list and OK clicks the row.
            View row = resolveCategoryRowFocus(current, fullCategories);
            if (row != null) {
                current = row;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                handleCategoryListDpadUp(fullCategories, current, toolbarChannelList);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusNextCategoryRow(fullCategories, current);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int position = categoryPosition(fullCategories, current);
                return focusChannelAt(fullChannels, position >= 0 ? position : 0);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return requestFocusSafe(toolbarChannelList);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (current != null) {
                    current.performClick();
                    return true;
                }
            }
            return false;
        }

        if (epgScroll != null && current != null && isDescendantOf(current, epgScroll)) {
            // LEFT from the EPG returns to the channel row that holds focus, or channel 0; other
            // keys stay with the EPG's default handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                View channelRow = findFocusedChannelRow(fullChannels);
                if (channelRow != null) {
                    return requestFocusSafe(channelRow);
                }
                return focusChannelAt(fullChannels, 0);
            }
            return false;
        }

        if (fullChannels != null && fullChannels.getVisibility() == View.VISIBLE
                && current != null && isDescendantOf(current, fullChannels)) {
            View row = resolveChannelRowFocus(current, fullChannels);
            if (row != null) {
                current = row;
            }
            // UP and DOWN are consumed whether or not focus moved. OSD confirm keys return false
            // so the player receives them; LEFT goes to the category at the same index or to the
            // toolbar when categories are hidden; RIGHT goes to the EPG.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusNextChannelRow(fullChannels, current, "tvOverlayDpad");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                handleChannelListDpadUp(fullChannels, current, toolbarChannelList, "tvOverlayDpad");
                return true;
            }
            if (PlayerOsdKit.isOsdConfirmKey(keyCode)) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                int position = channelPosition(fullChannels, current);
                if (fullCategories != null && fullCategories.getVisibility() == View.VISIBLE) {
                    return focusCategoryAt(fullCategories, position >= 0 ? position : 0);
                }
                return requestFocusSafe(toolbarChannelList);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return requestFocusSafe(epgScroll);
            }
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && toolbarChannelList != null
                && isSameOrDescendant(current, toolbarChannelList)) {
            if (fullCategories != null && fullCategories.getVisibility() == View.VISIBLE) {
                return focusCategoryAt(fullCategories, 0);
            }
            return focusChannelAt(fullChannels, 0);
        }
        return false;
    }

    /**
     * A -1 target means no row was available, and the button's existing link is left unchanged.
     */
    private static void wireToolbarDown(Activity activity, String idName, int targetId) {
        if (targetId == -1) {
            return;
        }
        View toolbarBtn = findByName(activity, idName);
        if (toolbarBtn != null) {
            toolbarBtn.setNextFocusDownId(targetId);
        }
    }

    /**
     * Builds the UP chain menu_channel_list to favorites to search, each link set only when both
     * views exist.
     */
    private static void wireTvOverlayToolbarUp(Activity activity, View menuChannelList) {
        View searchBtn = findByName(activity, "btn_full_search");
        View favBtn = findByName(activity, "btn_full_favorites");
        if (menuChannelList != null && favBtn != null) {
            menuChannelList.setNextFocusUpId(favBtn.getId());
        }
        if (favBtn != null && searchBtn != null) {
            favBtn.setNextFocusUpId(searchBtn.getId());
        }
    }

    /**
     * Tries menu_channel_list, then favorites, then search. A null activity is recovered from the
     * menu view's context, and false is returned when none is found.
     */
    private static boolean focusTvOverlayToolbarUp(View menuChannelList, Activity activity) {
        if (activity == null) {
            activity = findActivityFromView(menuChannelList != null ? menuChannelList : null);
        }
        if (activity == null) {
            return false;
        }
        if (menuChannelList != null && requestFocusSafe(menuChannelList)) {
            return true;
        }
        View favBtn = findByName(activity, "btn_full_favorites");
        if (favBtn != null && requestFocusSafe(favBtn)) {
            return true;
        }
        return requestFocusSafe(findByName(activity, "btn_full_search"));
    }

    /**
     * Same exit rule as the channel list: an unknown or first row goes to category 0 when the list
     * is scrolled, otherwise to the selector; other rows move one up. For example position 0 with
     * first visible 0 focuses the selector.
     */
    private static boolean handleMainCategoryListDpadUp(View categories, View from, View selectCategory) {
        if (categories == null || from == null) {
            return false;
        }
        int position = categoryPosition(categories, from);
        int firstVisible = getLayoutManagerEdgePosition(categories, true);
        if (position <= 0) {
            if (firstVisible > 0) {
                return focusCategoryAt(categories, 0);
            }
            return focusCategorySelector(selectCategory);
        }
        return focusPrevCategoryRow(categories, from);
    }

    /**
     * The overlay variant of the UP rule exits to the toolbar chain instead of the Live selector.
     */
    private static boolean handleCategoryListDpadUp(View categories, View from, View toolbarChannelList) {
        if (categories == null || from == null) {
            return false;
        }
        Activity activity = findActivityFromView(categories);
        int position = categoryPosition(categories, from);
        int firstVisible = getLayoutManagerEdgePosition(categories, true);
        if (position <= 0) {
            if (firstVisible > 0) {
                return focusCategoryAt(categories, 0);
            }
            return focusTvOverlayToolbarUp(toolbarChannelList, activity);
        }
        return focusPrevCategoryRow(categories, from);
    }

    /**
     * The last row returns true without moving. For example with 8 items, position 7 stops there;
     * when the count cannot be read it is -1, so this check also returns true and nothing moves.
     */
    private static boolean focusNextCategoryRow(View categories, View from) {
        if (categories == null || from == null) {
            return false;
        }
        int position = categoryPosition(categories, from);
        if (position < 0) {
            return false;
        }
        int total = getAdapterItemCount(categories);
        if (position + 1 >= total) {
            return true;
        }
        int next = position + 1;
        View nextRow = findCategoryRowAtPosition(categories, next);
        if (nextRow != null && requestFocusSafe(nextRow)) {
            return true;
        }
        return focusCategoryAt(categories, next);
    }

    /**
     * Main and overlay category lists use separate marker keys; the flag chooses the UP exit and
     * whether LEFT/RIGHT are handled by the row.
     */
    private static void attachMainCategoryRowKeyOnChildAttach(View categories, View selectCategory) {
        attachCategoryRowKeyOnChildAttach(categories, selectCategory,
                RV_CAT_ATTACH_TAG_KEY, false);
    }

    private static void attachCategoryRowKeyOnChildAttach(View categories, View selectCategory) {
        attachCategoryRowKeyOnChildAttach(categories, selectCategory,
                RV_CAT_OVERLAY_ATTACH_TAG_KEY, true);
    }

    /**
     * Uses the same dynamic-proxy attach listener as the channel list, then wires the rows already
     * attached, which never fire the attach callback.
     */
    private static void attachCategoryRowKeyOnChildAttach(View categories, View selectCategory,
                                                          int tagKey, boolean tvOverlayNav) {
        if (categories == null || categories.getTag(tagKey) != null) {
            return;
        }
        try {
            Class<?> listenerClass = Class.forName(
                    "androidx.recyclerview.widget.RecyclerView$OnChildAttachStateChangeListener");
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        if ("onChildViewAttachedToWindow".equals(method.getName())
                                && args != null && args.length == 1 && args[0] instanceof View) {
                            applyCategoryRowKeyListener(categories, selectCategory, (View) args[0], tvOverlayNav);
                        }
                        return null;
                    });
            categories.getClass()
                    .getMethod("addOnChildAttachStateChangeListener", listenerClass)
                    .invoke(categories, listener);
            categories.setTag(tagKey, listener);
        } catch (Throwable ignored) {
        }
        applyCategoryRowKeyListenersOnChildren(categories, selectCategory, tvOverlayNav);
    }

    private static void applyCategoryRowKeyListenersOnChildren(View categories, View selectCategory,
                                                                boolean tvOverlayNav) {
        if (!(categories instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) categories;
        for (int i = 0; i < group.getChildCount(); i++) {
            applyCategoryRowKeyListener(categories, selectCategory, group.getChildAt(i), tvOverlayNav);
        }
    }

    /**
     * Unlike channel rows there is no wired marker, so the listener is replaced on each attach
     * with the current lists and selector. DOWN and UP are always consumed; LEFT and RIGHT are
     * consumed only in the overlay; everything else returns false.
     */
    private static void applyCategoryRowKeyListener(View categories, View selectCategory, View child,
                                                   boolean tvOverlayNav) {
        if (child == null) {
            return;
        }
        View row = child.isFocusable() ? child : resolveCategoryRowFocus(child, categories);
        if (row == null || !row.isFocusable()) {
            return;
        }
        View rowRef = row;
        rowRef.setOnKeyListener((rowView, keyCode, keyEvent) -> {
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusNextCategoryRow(categories, rowView);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (tvOverlayNav) {
                    handleCategoryListDpadUp(categories, rowView, selectCategory);
                } else {
                    handleMainCategoryListDpadUp(categories, rowView, selectCategory);
                }
                return true;
            }
            if (tvOverlayNav && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                Activity act = findActivityFromView(rowView);
                if (act != null) {
                    handleCategoryRowHorizontalDpad(act, categories, rowView, keyCode);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * LEFT returns to menu_channel_list and RIGHT focuses the full channel at the same adapter
     * position, clamped by focusCategoryAt's sibling focusChannelAt: for example category 4 with
     * three channels goes to channel 2.
     */
    private static boolean handleCategoryRowHorizontalDpad(Activity activity, View categories, View row, int keyCode) {
        if (activity == null || categories == null || row == null) {
            return false;
        }
        View fullChannels = findByName(activity, "rv_full_channels");
        View toolbarChannelList = findByName(activity, "menu_channel_list");
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return requestFocusSafe(toolbarChannelList);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int position = categoryPosition(categories, row);
            return focusChannelAt(fullChannels, position >= 0 ? position : 0);
        }
        return false;
    }

    /**
     * True when focus is on, or inside, any of the three overlay toolbar views looked up by name.
     */
    private static boolean isTvOverlayToolbarFocus(Activity activity, View current) {
        if (current == null || activity == null) {
            return false;
        }
        String[] toolbarIds = {"btn_full_search", "btn_full_favorites", "menu_channel_list"};
        for (String name : toolbarIds) {
            View toolbar = findByName(activity, name);
            if (toolbar != null && (current == toolbar || isDescendantOf(current, toolbar))) {
                return true;
            }
        }
        return false;
    }
}
