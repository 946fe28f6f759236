/*
 * Chooses which view gets DPAD focus on the match details screen and never targets md_player. Each
 * attempt looks a view up by id and asks for focus only when that view is VISIBLE. Tab 0, or a tab
 * whose header can't take focus, falls back through md_btn_full, then md_btn_change, then
 * md_tab_det. restoreTopFocus runs the same fallback chain later on the main looper and skips it
 * once the activity is finishing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Foco DPAD por aba com fallback seguro — sem foco no player. */
public final class GameMatchDetailsFocusHelper {

    /** IDs da tabbar (md_tab_*) e botões primários — nunca md_player. */
    private static final int ID_BTN_FULL = R.id.md_btn_full;
    private static final int ID_BTN_CHANGE = R.id.md_btn_change;
    private static final int ID_TAB_DET = R.id.md_tab_det;
    private static final int ID_TAB_ESC = R.id.md_tab_esc;
    private static final int ID_TAB_STAT = R.id.md_tab_stat;
    private static final int ID_TAB_CLASS = R.id.md_tab_class;

    private GameMatchDetailsFocusHelper() {
    }

    /** Após showTab(n): aba 0 foca a entrada primária, as demais o cabeçalho da aba. */
    public static void focusAfterTabShown(final Activity activity, final int index) {
        if (activity == null) return;
        if (index == 0) {
            focusPrimaryEntry(activity);
        } else {
            focusTabHeader(activity, index);
        }
    }

    /** Reposiciona o foco na entrada primária no próximo ciclo do looper principal. */
    public static void restoreTopFocus(final Activity activity) {
        if (activity == null) return;
        // The handler is bound to the main looper, so this can be called from any thread, and the
        // focus change waits behind work already queued there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                focusPrimaryEntry(activity);
            }
        });
    }

    public static void focusPrimaryEntry(Activity activity) {
        // The first VISIBLE view that accepts focus wins. If all three fail, focus is left where
        // it was.
        if (tryFocus(activity, ID_BTN_FULL)) return;
        if (tryFocus(activity, ID_BTN_CHANGE)) return;
        tryFocus(activity, ID_TAB_DET);
    }

    private static void focusTabHeader(Activity activity, int index) {
        int tabId;
        // Index 1 maps to md_tab_esc, 2 to md_tab_stat and 3 to md_tab_class. Any other value,
        // including a negative one, maps to md_tab_det.
        switch (index) {
            case 1:
                tabId = ID_TAB_ESC;
                break;
            case 2:
                tabId = ID_TAB_STAT;
                break;
            case 3:
                tabId = ID_TAB_CLASS;
                break;
            default:
                tabId = ID_TAB_DET;
                break;
        }
        // For example, index 2 with md_tab_stat GONE falls back to the primary-entry chain.
        if (!tryFocus(activity, tabId)) {
            focusPrimaryEntry(activity);
        }
    }

    private static boolean tryFocus(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        // A GONE or INVISIBLE view counts as a failure so the chain moves on; requestFocus itself
        // can also return false.
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        return v.requestFocus();
    }
}
