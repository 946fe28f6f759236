/*
 * Sets D-pad focus order for a details screen's action buttons, finding each view by resource
 * name. wireSeriesActionsFocus chains fullscreen, continue, seasons, favorite and the suggestions
 * list, skipping continue and seasons when they are not both visible and focusable.
 * wireWatchActionsFocus chains fullscreen, favorite and suggestions. Both set next-focus ids and
 * install DpadDownListener key listeners that move focus explicitly. When the down target is the
 * suggestions RecyclerView, focus goes to the first focusable item among its laid-out children.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class MovieDetailsFocusHelper {

    private MovieDetailsFocusHelper() {
    }

    /**
     * Each button gets next-focus ids and a key listener whose down and up targets match the
     * chain, so focus follows the chain even when default focus search would not.
     */
    public static void wireSeriesActionsFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        String pkg = activity.getPackageName();
        View fullscreen = find(activity, "btn_full_screen", pkg);
        View continueBtn = find(activity, "btn_continue", pkg);
        View seasons = find(activity, "btn_seasons", pkg);
        View favorite = find(activity, "btn_favorite", pkg);
        View suggested = find(activity, "rv_suggested", pkg);
        // Fullscreen and favorite are required; the other views may be absent.
        if (fullscreen == null || favorite == null) {
            return;
        }

        boolean showContinue = isFocusableVisible(continueBtn);
        int favId = favorite.getId();
        // -1 marks "no suggestions list". A list whose id is View.NO_ID (also -1) is treated the
        // same way.
        int suggestedId = suggested != null ? suggested.getId() : -1;

        // Old listeners are removed first so a re-wire leaves none on buttons that are now
        // skipped. Example: once seasons is hidden, its earlier listener is dropped and not
        // reinstalled.
        clearKeyListener(fullscreen);
        clearKeyListener(continueBtn);
        clearKeyListener(seasons);
        clearKeyListener(favorite);

        View prev = fullscreen;
        if (showContinue) {
            linkVertical(fullscreen, continueBtn);
            prev = continueBtn;
        }
        if (isFocusableVisible(seasons)) {
            linkVertical(prev, seasons);
            prev = seasons;
        }
        linkVertical(prev, favorite);

        if (suggestedId != -1 && suggested != null) {
            favorite.setNextFocusDownId(suggestedId);
            favorite.setNextFocusForwardId(suggestedId);
            suggested.setNextFocusUpId(favId);
        }

        // Example: continue hidden and seasons visible gives seasons. With both hidden, the target
        // is favorite.
        View downAfterFullscreen = showContinue ? continueBtn
                : isFocusableVisible(seasons) ? seasons : favorite;
        fullscreen.setOnKeyListener(new DpadDownListener(downAfterFullscreen, null));

        if (showContinue) {
            View down = isFocusableVisible(seasons) ? seasons : favorite;
            View up = fullscreen;
            continueBtn.setOnKeyListener(new DpadDownListener(down, up));
        }
        if (isFocusableVisible(seasons)) {
            View up = showContinue ? continueBtn : fullscreen;
            seasons.setOnKeyListener(new DpadDownListener(favorite, up));
        }
        View favoriteUp = isFocusableVisible(seasons) ? seasons
                : showContinue ? continueBtn : fullscreen;
        // suggested may be null. Down on favorite then falls through to default focus handling.
        favorite.setOnKeyListener(new DpadDownListener(suggested, favoriteUp));
    }

    /**
     * Links fullscreen to favorite to suggestions unconditionally, without the visibility checks
     * the series variant uses.
     */
    public static void wireWatchActionsFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        String pkg = activity.getPackageName();
        View fullscreen = find(activity, "btn_full_screen", pkg);
        View favorite = find(activity, "btn_favorite", pkg);
        View suggested = find(activity, "rv_suggested", pkg);
        if (fullscreen == null || favorite == null) {
            return;
        }

        int favId = favorite.getId();
        int fullId = fullscreen.getId();
        int suggestedId = suggested != null ? suggested.getId() : -1;

        fullscreen.setNextFocusDownId(favId);
        fullscreen.setNextFocusForwardId(favId);
        favorite.setNextFocusUpId(fullId);
        if (suggestedId != -1) {
            favorite.setNextFocusDownId(suggestedId);
            favorite.setNextFocusForwardId(suggestedId);
            if (suggested != null) {
                suggested.setNextFocusUpId(favId);
            }
        }

        fullscreen.setOnKeyListener(new DpadDownListener(favorite, null));
        favorite.setOnKeyListener(new DpadDownListener(suggested, fullscreen));
    }

    /**
     * Sets both directions plus forward. A null view leaves the links unchanged.
     */
    private static void linkVertical(View upper, View lower) {
        if (upper == null || lower == null) {
            return;
        }
        upper.setNextFocusDownId(lower.getId());
        upper.setNextFocusForwardId(lower.getId());
        lower.setNextFocusUpId(upper.getId());
    }

    private static boolean isFocusableVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE && view.isFocusable();
    }

    private static void clearKeyListener(View view) {
        if (view != null) {
            view.setOnKeyListener(null);
        }
    }

    /**
     * Handles only ACTION_DOWN events, treating right like down and left like up. Down consumes
     * the key only when the target actually takes focus. If it does not, the key falls through and
     * returns false so default handling applies. Up returns the result of requestFocus.
     */
    private static final class DpadDownListener implements View.OnKeyListener {
        private final View downTarget;
        private final View upTarget;

        DpadDownListener(View downTarget, View upTarget) {
            this.downTarget = downTarget;
            this.upTarget = upTarget;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                View target = resolveDownTarget(downTarget);
                if (target != null && target.requestFocus()) {
                    return true;
                }
            }
            if (upTarget != null && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                return upTarget.requestFocus();
            }
            return false;
        }

        /**
         * A RecyclerView resolves to one of its items. Any other view is used only if it is
         * focusable and visible.
         */
        private static View resolveDownTarget(View target) {
            if (target == null) {
                return null;
            }
            if (target instanceof RecyclerView) {
                return firstFocusableSuggestItem((RecyclerView) target);
            }
            return target.isFocusable() && target.getVisibility() == View.VISIBLE ? target : null;
        }
    }

    /**
     * An empty list requests focus for itself and returns itself. For each child in order, it
     * tries the child itself, then its suggest_item_root view, then the first focusable
     * descendant. If no child yields a view, the list itself is returned.
     */
    private static View firstFocusableSuggestItem(RecyclerView suggested) {
        if (suggested == null) {
            return null;
        }
        if (suggested.getChildCount() == 0) {
            suggested.requestFocus();
            return suggested;
        }
        for (int i = 0; i < suggested.getChildCount(); i++) {
            View child = suggested.getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child.isFocusable()) {
                return child;
            }
            int rootId = child.getResources().getIdentifier(
                    "suggest_item_root", "id", child.getContext().getPackageName());
            View root = child.findViewById(rootId);
            if (root != null && root.isFocusable()) {
                return root;
            }
            if (child instanceof ViewGroup) {
                View nested = findFirstFocusable((ViewGroup) child);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return suggested;
    }

    /**
     * Depth-first in child order, returning the first focusable view or null.
     */
    private static View findFirstFocusable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child.isFocusable()) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View nested = findFirstFocusable((ViewGroup) child);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * getIdentifier returns 0 when no such id exists; that case yields null without calling
     * findViewById.
     */
    private static View find(Activity activity, String idName, String pkg) {
        int id = activity.getResources().getIdentifier(idName, "id", pkg);
        return id != 0 ? activity.findViewById(id) : null;
    }
}
