/*
 * Applies a tab's visual state in one step: the main background image, the category bar background
 * and the selected flags. Views and drawables are looked up by resource name through
 * getIdentifier, and the category container is read by reflection from a field named
 * categoryContainer. A missing resource or field makes the matching step do nothing rather than
 * fail. applyInstantChrome runs the three steps in that order, and markTabSelected can also be
 * called on its own.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/** Instant tab chrome — background and selection state. */
public final class TabInstantChromeHelper {

    private TabInstantChromeHelper() {}

    public static void applyInstantChrome(Activity activity, View tabRow, String tabId) {
        if (activity == null || tabRow == null || tabId == null) {
            return;
        }
        applyMainBackground(activity, tabId);
        applyCategoryBarBackground(activity, tabId);
        markTabSelected(activity, tabRow);
    }

    private static void applyMainBackground(Activity activity, String tabId) {
        // A zero id means the package has no such resource, so the step is skipped.
        int bgId = activity.getResources().getIdentifier("main_bg", "id", activity.getPackageName());
        if (bgId == 0) {
            return;
        }
        View view = activity.findViewById(bgId);
        if (!(view instanceof ImageView)) {
            return;
        }
        ImageView bg = (ImageView) view;
        int resId;
        // tab_games prefers its own drawable and falls back to bg_main, while other tabs use
        // bg_main. The view is made visible even when no drawable id was found.
        if ("tab_games".equals(tabId)) {
            resId = activity.getResources().getIdentifier(
                    "bg_games_brazil_flag", "drawable", activity.getPackageName());
            if (resId == 0) {
                resId = activity.getResources().getIdentifier("bg_main", "drawable", activity.getPackageName());
            }
        } else {
            resId = activity.getResources().getIdentifier("bg_main", "drawable", activity.getPackageName());
        }
        if (resId != 0) {
            bg.setImageResource(resId);
        }
        bg.setVisibility(View.VISIBLE);
    }

    private static void applyCategoryBarBackground(Activity activity, String tabId) {
        try {
            // getDeclaredField looks only at the activity's own runtime class, not its
            // superclasses. Any reflection failure is swallowed.
            Field field = activity.getClass().getDeclaredField("categoryContainer");
            field.setAccessible(true);
            Object container = field.get(activity);
            if (!(container instanceof LinearLayout)) {
                return;
            }
            LinearLayout categoryBar = (LinearLayout) container;
            if ("tab_games".equals(tabId)) {
                int resId = activity.getResources().getIdentifier(
                        "bg_glass_panel_dark", "drawable", activity.getPackageName());
                if (resId != 0) {
                    categoryBar.setBackgroundResource(resId);
                    return;
                }
            }
            // Passing 0 removes the background, both for other tabs and for tab_games when its
            // drawable is missing.
            categoryBar.setBackgroundResource(0);
        } catch (Throwable ignored) {
        }
    }

    public static void markTabSelected(Activity activity, View tabRow) {
        if (activity == null || tabRow == null) {
            return;
        }
        try {
            Field field = activity.getClass().getDeclaredField("categoryContainer");
            field.setAccessible(true);
            Object containerObj = field.get(activity);
            if (!(containerObj instanceof ViewGroup)) {
                return;
            }
            ViewGroup container = (ViewGroup) containerObj;
            // Clears selection on every child and every grandchild, covering rows nested one level
            // deep in sub-menu groups.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                child.setSelected(false);
                if (child instanceof ViewGroup) {
                    ViewGroup subMenu = (ViewGroup) child;
                    for (int j = 0; j < subMenu.getChildCount(); j++) {
                        subMenu.getChildAt(j).setSelected(false);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs even if the reflection pass failed. The row's direct parent is then deselected
        // explicitly, which matters when the row sits inside one of the child groups cleared
        // above.
        tabRow.setSelected(true);
        ViewParent parent = tabRow.getParent();
        if (parent instanceof View) {
            ((View) parent).setSelected(false);
        }
    }
}
