/*
 * Sets up and handles D-pad focus for a TV-style games tab, finding every view by its resource
 * entry name at runtime instead of by generated constants. wireCategoryTabChain links the top tab
 * row left and right, then calls wireGamesTabFocus, which links tab_games, the sidebar buttons and
 * the first game card. handleDpadKey and handleDpadRight intercept key presses only while the
 * games tab is active. They move focus between the sidebar, the tab row and the list entries, and
 * scroll the list to follow. The active tab id and extra-list loading are reached by reflection,
 * and no state is kept in this class between calls.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class GamesTabFocusHelper {
    /**
     * Array order is the left-to-right focus order. Each name's neighbours in this array become
     * its left and right focus targets.
     */
    private static final String[] TAB_CHAIN = {
        "tab_live", "tab_games", "tab_highlights", "tab_movies", "tab_series", "tab_kids_container", "tab_anime", "tab_explore"
    };

    /**
     * All three sidebar buttons share the same up and right targets, and this array is also the
     * membership test in isGamesSidebarFocus.
     */
    private static final String[] GAMES_SIDEBAR_IDS = {
        "btn_games_todos", "btn_games_calendario", "btn_games_classificacao"
    };

    private GamesTabFocusHelper() { }

    /**
     * Resolves every tab name first, then links neighbours, so tab_games ends with left = tab_live
     * and right = tab_highlights. Safe to call again after layout changes because it only
     * overwrites links.
     */
    public static void wireCategoryTabChain(Activity activity) {
        if (activity == null) return;
        View[] tabs = new View[TAB_CHAIN.length];
        for (int i = 0; i < TAB_CHAIN.length; i++) {
            tabs[i] = findByName(activity, TAB_CHAIN[i]);
        }
        for (int i = 0; i < tabs.length; i++) {
            View cur = tabs[i];
            if (cur == null) continue;
            // When a neighbour view is missing, no link is written, so the gap is not bridged and
            // any earlier link on that side stays.
            if (i > 0 && tabs[i - 1] != null) {
                cur.setNextFocusLeftId(tabs[i - 1].getId());
            }
            if (i + 1 < tabs.length && tabs[i + 1] != null) {
                cur.setNextFocusRightId(tabs[i + 1].getId());
            }
        }
        wireGamesTabFocus(activity);
    }

    public static void wireGamesTabFocus(Activity activity) {
        if (activity == null) return;

        wireGamesSidebarUp(activity);

        View tabGames = findByName(activity, "tab_games");
        View btnTodos = findByName(activity, "btn_games_todos");
        // Resolved once and reused for every sidebar button, so all of them point at the same
        // card.
        View firstCard = findFirstGameCard(activity);

        if (tabGames != null && btnTodos != null) {
            tabGames.setNextFocusDownId(btnTodos.getId());
        }

        for (String id : GAMES_SIDEBAR_IDS) {
            View sidebar = findByName(activity, id);
            if (sidebar == null) continue;
            if (firstCard != null) {
                sidebar.setNextFocusRightId(firstCard.getId());
            } else {
                // Clears a right link left by an earlier call when the list currently has no
                // focusable card.
                sidebar.setNextFocusRightId(View.NO_ID);
            }
        }

        if (firstCard != null && btnTodos != null) {
            firstCard.setNextFocusLeftId(btnTodos.getId());
        }
    }

    private static void wireGamesSidebarUp(Activity activity) {
        View tabGames = findByName(activity, "tab_games");
        if (tabGames == null) return;
        int tabId = tabGames.getId();
        for (String id : GAMES_SIDEBAR_IDS) {
            View sidebar = findByName(activity, id);
            if (sidebar != null) {
                sidebar.setNextFocusUpId(tabId);
            }
        }
    }

    /**
     * Returns true only when the key was consumed. Key-up events and any key outside the visible
     * games grid are left to the framework's default focus search.
     */
    public static boolean handleDpadKey(Activity activity, View focused, int keyCode, KeyEvent event) {
        if (activity == null || focused == null || event == null) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (!isGamesTabActive(activity)) return false;
        if (isLiveTabActive(activity)) return false;
        // Focus on a reminder button inside a card is left to default handling, so these custom
        // moves never steal it.
        if (isReminderFocus(focused)) return false;

        View gamesGrid = findByName(activity, "games_grid");
        if (gamesGrid == null || gamesGrid.getVisibility() != View.VISIBLE) return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleGamesVertical(activity, focused, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleGamesVertical(activity, focused, 1);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isGamesListContentFocus(activity, focused)) {
                    View todos = findByName(activity, "btn_games_todos");
                    return todos != null && todos.requestFocus();
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isGamesSidebarFocus(focused)) {
                    View firstCard = findFirstGameCard(activity);
                    return firstCard != null && firstCard.requestFocus();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * direction is -1 for UP and +1 for DOWN. Moves through list entries in the flat order built
     * by collectGameFocusables, not by on-screen geometry.
     */
    private static boolean handleGamesVertical(Activity activity, View focused, int direction) {
        // From the sidebar, DOWN goes to the first card and UP goes back to tab_games.
        if (isGamesSidebarFocus(focused)) {
            if (direction > 0) {
                View firstCard = findFirstGameCard(activity);
                boolean focusOk = firstCard != null && firstCard.requestFocus();
                if (focusOk) {
                    scrollGameIntoView(activity, firstCard);
                }
                return focusOk;
            }
            if (direction < 0) {
                View tabGames = findByName(activity, "tab_games");
                return tabGames != null && tabGames.requestFocus();
            }
            return false;
        }

        if (!isGamesListContentFocus(activity, focused)) return false;

        ArrayList<View> focusables = collectGameFocusables(activity);
        // A match can be the focused view itself or any entry containing it, so focus on a nested
        // child still gets the entry's index.
        int idx = indexOfFocusable(focusables, focused);
        if (idx < 0) return false;

        // Load more entries ahead of time when nearing the end of the list
        if (direction > 0 && idx >= focusables.size() - 2) {
            appendMoreGames(activity);
            // The list is rebuilt because appending adds new entry views. For example, with 10
            // entries, focus at index 8 or 9 triggers loading before the move.
            focusables = collectGameFocusables(activity);
        }

        int targetIdx = idx + direction;
        if (targetIdx >= 0 && targetIdx < focusables.size()) {
            View target = focusables.get(targetIdx);
            boolean focusOk = target.requestFocus();
            if (focusOk) {
                scrollGameIntoView(activity, target);
            }
            return focusOk;
        }

        // Second attempt at the very end. It compares bound counts before and after appending, for
        // example 20 then 30, and only then tries index idx+1 in the rebuilt list.
        if (direction > 0 && idx >= focusables.size() - 1) {
            int beforeCount = boundGameCount();
            appendMoreGames(activity);
            if (boundGameCount() > beforeCount) {
                focusables = collectGameFocusables(activity);
                int nextIdx = idx + 1;
                if (nextIdx < focusables.size()) {
                    View target = focusables.get(nextIdx);
                    boolean focusOk = target.requestFocus();
                    if (focusOk) {
                        scrollGameIntoView(activity, target);
                    }
                    return focusOk;
                }
            }
        }

        if (direction < 0 && idx == 0) {
            View todos = findByName(activity, "btn_games_todos");
            return todos != null && todos.requestFocus();
        }

        // Swallow DOWN at the end of the list so focus does not escape
        return direction > 0;
    }

    /**
     * Returns an empty list when games_dynamic_list is missing or is not a ViewGroup, which makes
     * indexOfFocusable return -1.
     */
    private static ArrayList<View> collectGameFocusables(Activity activity) {
        ArrayList<View> out = new ArrayList<>();
        View list = findByName(activity, "games_dynamic_list");
        if (list instanceof ViewGroup) {
            collectFocusablesInOrder((ViewGroup) list, out);
        }
        return out;
    }

    /**
     * Depth-first walk in child order. Any non-visible child is skipped with its whole subtree. A
     * focusable group is added as one entry and its children are not visited.
     */
    private static void collectFocusablesInOrder(ViewGroup parent, ArrayList<View> out) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            if (child.isFocusable()) {
                out.add(child);
            } else if (child instanceof ViewGroup) {
                collectFocusablesInOrder((ViewGroup) child, out);
            }
        }
    }

    /**
     * Linear scan that returns the first entry equal to or containing focused, or -1.
     */
    private static int indexOfFocusable(ArrayList<View> list, View focused) {
        if (focused == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            View c = list.get(i);
            if (c == focused) return i;
            if (isDescendantOf(focused, c)) return i;
        }
        return -1;
    }

    /**
     * Sums getTop along the parent chain to get the target's offset inside the scroll view's
     * content. For example, a card at top 40 in a row at top 500 gives 540, then 508 after the
     * margin.
     */
    private static void scrollGameIntoView(Activity activity, View target) {
        if (target == null) return;
        View scroll = findByName(activity, "games_main_scroll");
        if (!(scroll instanceof ScrollView)) return;

        ScrollView sv = (ScrollView) scroll;
        int targetY = 0;
        View cur = target;
        while (cur != null && cur != scroll) {
            targetY += cur.getTop();
            ViewParent parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        // Keeps a 32 px gap above the target and clamps at zero: a card at y 20 gives -12, so it
        // scrolls to 0.
        targetY = Math.max(0, targetY - 32);
        sv.smoothScrollTo(0, targetY);
    }

    /**
     * Handles only RIGHT from tab_games, sending focus to tab_highlights when that view exists and
     * is focusable.
     */
    public static boolean handleDpadRight(Activity activity, View focused) {
        if (activity == null || focused == null) return false;
        if (!isGamesTabActive(activity)) return false;
        if (isLiveTabActive(activity)) return false;
        if (isReminderFocus(focused)) return false;
        if (isTabGamesFocus(focused)) {
            View highlights = findByName(activity, "tab_highlights");
            return highlights != null && highlights.isFocusable() && highlights.requestFocus();
        }
        return false;
    }

    private static boolean isLiveTabActive(Activity activity) {
        try {
            // getMethod finds only public methods. A missing method, a non-Integer result or any
            // thrown error makes this return false.
            Object activeTabObj = activity.getClass().getMethod("getActiveTabId").invoke(activity);
            if (!(activeTabObj instanceof Integer)) return false;
            int activeTabId = ((Integer) activeTabObj).intValue();
            int liveId = resId(activity, "tab_live");
            // resId returns 0 for an unknown name, and this guard stops an active id of 0 from
            // counting as a match.
            return liveId != 0 && activeTabId == liveId;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isGamesTabActive(Activity activity) {
        try {
            Object activeTabObj = activity.getClass().getMethod("getActiveTabId").invoke(activity);
            if (!(activeTabObj instanceof Integer)) return false;
            int activeTabId = ((Integer) activeTabObj).intValue();
            int gamesId = resId(activity, "tab_games");
            return gamesId != 0 && activeTabId == gamesId;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isTabGamesFocus(View focused) {
        return "tab_games".equals(viewIdName(focused));
    }

    private static boolean isGamesSidebarFocus(View focused) {
        String name = viewIdName(focused);
        if (name == null) return false;
        for (String id : GAMES_SIDEBAR_IDS) {
            if (id.equals(name)) return true;
        }
        return false;
    }

    /**
     * Sidebar buttons are excluded first. The scroll check catches focusable views inside
     * games_main_scroll that sit outside the dynamic list.
     */
    private static boolean isGamesListContentFocus(Activity activity, View focused) {
        if (focused == null || isGamesSidebarFocus(focused)) return false;
        View list = findByName(activity, "games_dynamic_list");
        if (list != null && isDescendantOf(focused, list)) return true;
        View scroll = findByName(activity, "games_main_scroll");
        return scroll != null && isDescendantOf(focused, scroll);
    }

    /**
     * Takes the first visible focusable view in the dynamic list, depth-first. If there is none,
     * it falls back to the same search over the whole scroll view, and returns null if neither
     * holds one.
     */
    private static View findFirstGameCard(Activity activity) {
        View list = findByName(activity, "games_dynamic_list");
        if (list instanceof ViewGroup) {
            View first = findFirstFocusableDescendant((ViewGroup) list);
            if (first != null) return first;
        }
        View scroll = findByName(activity, "games_main_scroll");
        if (scroll instanceof ViewGroup) {
            return findFirstFocusableDescendant((ViewGroup) scroll);
        }
        return null;
    }

    /**
     * Same visibility and focusability rules as collectFocusablesInOrder, but stops at the first
     * hit, so it matches index 0 of that list when the list holds any.
     */
    private static View findFirstFocusableDescendant(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            if (child.isFocusable()) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View nested = findFirstFocusableDescendant((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Inclusive test: a view counts as its own descendant. Walks up until a parent is not a View.
     */
    private static boolean isDescendantOf(View child, View parent) {
        View cur = child;
        while (cur != null) {
            if (cur == parent) return true;
            ViewParent p = cur.getParent();
            cur = p instanceof View ? (View) p : null;
        }
        return false;
    }

    private static boolean isReminderFocus(View focused) {
        View cur = focused;
        while (cur != null) {
            String idName = viewIdName(cur);
            if ("reminder_btn".equals(idName)) return true;
            // The upward walk stops at a card boundary, so a reminder_btn id above a card never
            // counts.
            if ("nov_grid_card".equals(idName) || "game_card".equals(idName)) return false;
            cur = parentOf(cur);
        }
        return "reminder_btn".equals(viewIdName(focused));
    }

    private static View parentOf(View v) {
        ViewParent p = v.getParent();
        return p instanceof View ? (View) p : null;
    }

    /**
     * Returns null for views without an id and for ids that have no resource entry, where the
     * lookup throws.
     */
    private static String viewIdName(View v) {
        if (v == null || v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Invoked reflectively so this helper works without a compile-time dependency on the list helpers
    private static void appendMoreGames(Activity activity) {
        // Only a MainActivity can load more entries. Any reflection failure is swallowed, so
        // appending simply does nothing.
        if (!(activity instanceof MainActivity)) return;
        try {
            Class.forName("com.belbenix.unitvpro.GamesListBindHelper")
                .getMethod("appendMoreIfNeeded", MainActivity.class)
                .invoke(null, (MainActivity) activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 on any failure. Before and after counts then both read 0, so the end-of-list retry
     * never moves focus.
     */
    private static int boundGameCount() {
        try {
            Object result = Class.forName("com.belbenix.unitvpro.GamesLazyListHelper")
                .getMethod("getBoundCount")
                .invoke(null);
            return result instanceof Integer ? ((Integer) result).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns null when no id resource has this name, without calling findViewById.
     */
    private static View findByName(Activity activity, String name) {
        int id = resId(activity, name);
        return id != 0 ? activity.findViewById(id) : null;
    }

    /**
     * getIdentifier returns 0 when the name is not an "id" resource in the activity's own package.
     */
    private static int resId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
