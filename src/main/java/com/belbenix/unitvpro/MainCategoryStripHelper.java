/*
 * Lays out the horizontal category tab strip once MainActivity has created it. tuneAfterCreate
 * makes the explore tab visible, then after layout measures the scroll viewport and the tab
 * container. On the adaptive display profile, an overflowing container gets smaller text and
 * tighter padding on its tabs; a container that fits is centered with padding; and an explore tab
 * clipped on the right is scrolled into view. scrollTabIntoView centers any tab within its
 * enclosing HorizontalScrollView. Views are found by resource name, so names missing from the
 * layout are skipped.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * Fita de categorias: Live, Games, Destaques, Filmes, Series, Infantil, Anime, Explorar.
 */
public final class MainCategoryStripHelper {

    /**
     * Used only for overflow styling; names missing from the layout are skipped one by one.
     */
    private static final String[] TAB_IDS = {
            "tab_live",
            "tab_games",
            "tab_highlights",
            "tab_movies",
            "tab_series",
            "tab_kids_container",
            "tab_anime",
            "tab_explore"
    };

    private MainCategoryStripHelper() {}

    public static void tuneAfterCreate(Activity activity) {
        if (activity == null) {
            return;
        }
        ensureExploreVisible(activity);
    }

    public static void scrollTabIntoView(final View tab) {
        if (tab == null) {
            return;
        }
        final HorizontalScrollView scroll = findCategoryScroll(tab);
        if (scroll == null) {
            return;
        }
        // Posted so that widths are measured. Example: tab left 900 px, tab width 200 and viewport
        // 1000 give 900 - 400 = 500; with content 1200 px wide the maximum is 200, so the strip
        // scrolls to 200.
        scroll.post(() -> {
            int targetLeft = tab.getLeft() - Math.max(0,
                    (scroll.getWidth() - tab.getWidth()) / 2);
            if (targetLeft < 0) {
                targetLeft = 0;
            }
            int maxScroll = Math.max(0,
                    scroll.getChildAt(0).getWidth() - scroll.getWidth());
            if (targetLeft > maxScroll) {
                targetLeft = maxScroll;
            }
            scroll.scrollTo(targetLeft, 0);
        });
    }

    private static void applyOverflowTabStyle(Activity activity, int stripWidth, int containerWidth) {
        // Both widths are measured in the same posted pass before centerStripIfFits changes the
        // container padding; if stripWidth is zero the styling is skipped.
        boolean overflow = FixedTvDisplay.isAdaptiveProfile()
                && stripWidth > 0 && containerWidth > stripWidth;
        if (!overflow) {
            return;
        }
        int padH = dp(activity, 6);
        int padV = dp(activity, 4);
        for (String id : TAB_IDS) {
            View tab = findByName(activity, id);
            if (tab == null) {
                continue;
            }
            if (tab instanceof TextView) {
                // Explore gets 12.5 sp and every other tab gets 12 sp; non-TextView tabs only get
                // the padding.
                float sizeSp = "tab_explore".equals(id) ? 12.5f : 12f;
                ((TextView) tab).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            }
            tab.setPadding(padH, padV, padH, padV);
        }
    }

    private static int dp(Activity activity, int dp) {
        // Rounds to the nearest pixel, so 6 dp at density 1.5 becomes 9 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static void ensureExploreVisible(Activity activity) {
        View explore = findByName(activity, "tab_explore");
        if (explore != null) {
            explore.setVisibility(View.VISIBLE);
        }
        final View container = findByName(activity, "category_container");
        if (container == null) {
            return;
        }
        // Runs after layout so that getWidth and getRight return real values, not 0.
        container.post(() -> {
            View exploreTab = findByName(activity, "tab_explore");
            HorizontalScrollView scroll = findCategoryScroll(activity);
            int stripW = scroll != null ? scroll.getWidth() : 0;
            int containerW = container.getWidth();
            applyOverflowTabStyle(activity, stripW, containerW);
            centerStripIfFits(activity, container, scroll);
            if (exploreTab != null && scroll != null && stripW > 0) {
                // Compares the explore tab's right edge with the viewport less an 8 dp margin; at
                // density 2 and stripW 1000 the limit is 984, so a right edge of 1000 overflows by
                // 16 and gets scrolled in.
                int overflow = exploreTab.getRight() - (stripW - dp(activity, 8));
                if (overflow > 0) {
                    scrollTabIntoView(exploreTab);
                }
            }
        });
    }

    private static void centerStripIfFits(Activity activity, View container,
                                          HorizontalScrollView scroll) {
        if (activity == null || container == null || scroll == null) {
            return;
        }
        int stripWidth = scroll.getWidth();
        int containerWidth = container.getWidth();
        if (stripWidth <= 0 || containerWidth <= 0) {
            return;
        }
        int minPad = dp(activity, 6);
        // The container width includes its own padding, so the padding is subtracted to get the
        // tabs' width. Example: strip 1000, container 800 and padding 9 + 9 give tabs 782 and pad
        // max(9, 109) = 109 on each side.
        if (containerWidth <= stripWidth) {
            int tabsWidth = containerWidth
                    - container.getPaddingLeft()
                    - container.getPaddingRight();
            int pad = Math.max(minPad, (stripWidth - tabsWidth) / 2);
            container.setPadding(pad, container.getPaddingTop(),
                    pad, container.getPaddingBottom());
            scroll.scrollTo(0, 0);
        } else {
            // When the tabs overflow, the padding is reset to the minimum, so centering padding
            // from an earlier pass does not linger.
            container.setPadding(minPad, container.getPaddingTop(),
                    minPad, container.getPaddingBottom());
        }
    }

    /**
     * Returns the nearest HorizontalScrollView ancestor, or null if there is none, which makes
     * scrollTabIntoView do nothing.
     */
    private static HorizontalScrollView findCategoryScroll(View tab) {
        ViewParent p = tab != null ? tab.getParent() : null;
        while (p != null) {
            if (p instanceof HorizontalScrollView) {
                return (HorizontalScrollView) p;
            }
            p = p.getParent();
        }
        return null;
    }

    private static HorizontalScrollView findCategoryScroll(Activity activity) {
        View scroll = findByName(activity, "category_strip_scroll");
        if (scroll instanceof HorizontalScrollView) {
            return (HorizontalScrollView) scroll;
        }
        return null;
    }

    private static View findByName(Activity activity, String name) {
        if (activity == null || name == null) {
            return null;
        }
        int id = activity.getResources().getIdentifier(
                name, "id", activity.getPackageName());
        // An unknown name resolves to 0 and returns null without calling findViewById.
        return id != 0 ? activity.findViewById(id) : null;
    }
}
