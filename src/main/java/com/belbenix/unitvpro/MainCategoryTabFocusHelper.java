/*
 * Wires the main screen's category tabs, looked up by resource entry name, so that focusing a tab
 * only scrolls it into view and pressing OK goes through confirmTabSwitch. confirmTabSwitch blocks
 * tabs that HomeBootstrapProgressHelper does not report ready, by showing a dialog. Otherwise it
 * hands off to MainCategoryTabSwitchHelper.switchOnFocus when the tab differs from the active one.
 * enterTabContent moves focus into the content of a tab that is already active. The active tab is
 * read from the activity's public getActiveTabId method through reflection, and View.NO_ID stands
 * for "unknown".
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Method;

/** Integração de foco/troca de abas no MainActivity (TV leve). */
public final class MainCategoryTabFocusHelper {

    /**
     * Main-thread handler that any posted tab-switch runnable goes through; cancelPendingTabSwitch
     * removes that runnable from it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Runnable sPendingTabSwitch;

    /**
     * Entry names resolved at attach time; a name with no id in the package, or no matching view
     * in the current layout, is skipped.
     */
    private static final String[] TAB_IDS = new String[] {
            "tab_live",
            "tab_games",
            "tab_highlights",
            "tab_movies",
            "tab_series",
            "tab_kids_container",
            "tab_anime",
            "tab_explore"
    };

    private MainCategoryTabFocusHelper() {
    }

    /**
     * First attach: home focus is prepared before the listeners are set, and focus is requested on
     * the live tab after they are set.
     */
    public static void attach(final Activity activity) {
        attach(activity, true);
    }

    /**
     * Only rewires the listeners; the home preparation and the live-tab focus request are skipped.
     */
    public static void reattachAfterProfile(final Activity activity) {
        attach(activity, false);
    }

    private static void attach(final Activity activity, boolean prepareHome) {
        if (activity == null) {
            return;
        }
        if (prepareHome) {
            MainHomeFocusHelper.prepareEarly(activity);
        }
        for (final String tabName : TAB_IDS) {
            View tab = findByName(activity, tabName);
            if (tab == null) {
                continue;
            }
            // Both listeners capture this id; confirmTabSwitch and enterTabContent map it back to
            // an entry name before acting.
            final int tabId = tab.getId();
            tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onTabFocused(activity, v, tabId, hasFocus);
                }
            });
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmTabSwitch(activity, v, tabId);
                }
            });
        }
        if (prepareHome) {
            MainHomeFocusHelper.requestLiveTabFocus(activity);
        }
    }

    /**
     * Losing focus does nothing; gaining focus drops any pending switch and scrolls the strip so
     * the tab is visible.
     */
    private static void onTabFocused(Activity activity, View tab, int tabId, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        cancelPendingTabSwitch();
        MainCategoryStripHelper.scrollTabIntoView(tab);
        // Ao focar só traz a aba para a vista; a troca fica para o OK.
    }

    /** OK/Enter — troca de categoria. */
    public static void confirmTabSwitch(final Activity activity, View tab, final int tabId) {
        if (activity == null || tab == null || tabId == View.NO_ID) {
            return;
        }
        cancelPendingTabSwitch();
        final String tabName = nameForTabId(activity, tabId);
        if (tabName == null) {
            return;
        }
        // A tab whose bootstrap data is not ready gets a dialog anchored to the tab view instead
        // of a switch.
        if (!HomeBootstrapProgressHelper.isTabReady(tabName)) {
            HomeBootstrapBlockedDialog.showForTab(activity, tabName, tab);
            return;
        }
        // OK on the already active tab does nothing here. If getActiveTabId yields NO_ID, every
        // valid id differs, so the switch helper runs and applies its own checks.
        if (getActiveTabId(activity) != tabId) {
            MainCategoryTabSwitchHelper.switchOnFocus(activity, tab);
        }
    }

    /** OK pendente descartado — re-confirma a aba pelo id. */
    public static void handleTabOkIgnored(Activity activity, int tabId) {
        if (activity == null || tabId == View.NO_ID) {
            return;
        }
        // findViewById may return null; confirmTabSwitch then returns at its guard.
        View tab = activity.findViewById(tabId);
        confirmTabSwitch(activity, tab, tabId);
    }

    /** Move o foco do menu para o primeiro cartão da categoria já ativa. */
    public static void enterTabContent(final Activity activity, View tab, final int tabId) {
        if (activity == null || tab == null || tabId == View.NO_ID) {
            return;
        }
        final String tabName = nameForTabId(activity, tabId);
        if (tabName == null) {
            return;
        }
        if (!HomeBootstrapProgressHelper.isTabReady(tabName)) {
            HomeBootstrapBlockedDialog.showForTab(activity, tabName, tab);
            return;
        }
        // Only the active tab's content can be entered, so OK must switch first.
        if (getActiveTabId(activity) != tabId) {
            return;
        }
        // Posted to the tab's queue so the focus move happens after the current key dispatch; the
        // activity may be finishing by then.
        tab.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                LiveTabFocusHelper.focusFirstInTabContent(activity, tabName);
            }
        });
    }

    public static void handleTabOk(Activity activity, View tab, int tabId) {
        confirmTabSwitch(activity, tab, tabId);
    }

    private static void cancelPendingTabSwitch() {
        if (sPendingTabSwitch != null) {
            MAIN.removeCallbacks(sPendingTabSwitch);
            sPendingTabSwitch = null;
        }
    }

    /**
     * getMethod finds only a public no-arg method (inherited ones included); a missing method, a
     * failure or a non-Integer result gives NO_ID.
     */
    private static int getActiveTabId(Activity activity) {
        try {
            Method m = activity.getClass().getMethod("getActiveTabId");
            Object id = m.invoke(activity);
            return id instanceof Integer ? (Integer) id : View.NO_ID;
        } catch (Throwable ignored) {
            return View.NO_ID;
        }
    }

    /**
     * Yields the bare entry name, for example "tab_live"; an unknown id throws and is turned into
     * null.
     */
    private static String nameForTabId(Activity activity, int tabId) {
        if (tabId == View.NO_ID) {
            return null;
        }
        try {
            return activity.getResources().getResourceEntryName(tabId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getIdentifier returns 0 when the package defines no id with this name.
     */
    private static View findByName(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return activity.findViewById(id);
    }
}
