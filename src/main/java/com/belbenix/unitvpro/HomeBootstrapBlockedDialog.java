/*
 * Blocks entry to a tab that the bootstrap has not yet marked ready by showing a loading overlay
 * with a per-tab message, then switches to that tab once it becomes ready. All state is static: a
 * showing flag, the awaited tab id, weak references to the activity and tab view, and one poll
 * runnable on the main looper. Readiness arrives either through dismissIfReady, called when a tab
 * is marked ready, or through the poll. Both paths end in completePendingSwitch, which clears
 * state and then calls MainCategoryTabSwitchHelper.switchOnFocus. If the bootstrap stops being
 * active or the activity goes away, the overlay is dismissed without switching.
 */
package com.belbenix.unitvpro;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Overlay exibido enquanto a aba de destino ainda não está pronta durante o bootstrap.
 */
public final class HomeBootstrapBlockedDialog {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each poll tick re-posts itself at this interval until the tab is ready, the bootstrap ends
     * or the host activity is gone.
     */
    private static final long POLL_MS = 350L;

    private static volatile boolean sShowing;
    private static volatile String sWaitingTab;
    /**
     * Weak references keep a pending request from holding the activity or tab view; if either is
     * cleared before readiness, the switch is skipped.
     */
    private static WeakReference<View> sPendingTabView;
    private static WeakReference<android.app.Activity> sPendingActivity;
    /**
     * The single live poll chain; the tick re-posts this same object, so removeCallbacks in
     * cancelPoll stops it.
     */
    private static Runnable sPollRunnable;

    private HomeBootstrapBlockedDialog() {}

    public static void showForTab(android.app.Activity activity, String tabId, View tabView) {
        if (activity == null || activity.isFinishing()) return;
        if (tabId != null && HomeBootstrapProgressHelper.isTabReady(tabId)) {
            return;
        }
        // This check matters for a null tabId, which skips the readiness test above; for a
        // non-null id an inactive bootstrap already returned there, because isTabReady is true
        // whenever the bootstrap is inactive.
        if (!HomeBootstrapProgressHelper.isActive()) return;
        // A repeat call overwrites the target, so only the most recently requested tab is switched
        // to.
        sWaitingTab = tabId;
        sPendingActivity = new WeakReference<>(activity);
        sPendingTabView = tabView != null ? new WeakReference<View>(tabView) : null;
        showOverlay(activity, messageForTab(tabId));
        schedulePoll();
    }

    public static void dismissIfReady(android.app.Activity activity) {
        // Nothing happens unless an overlay is up; a null awaited tab counts as ready.
        if (activity == null || !sShowing) return;
        if (!HomeBootstrapProgressHelper.isActive()) {
            dismiss(activity);
            return;
        }
        if (sWaitingTab == null || HomeBootstrapProgressHelper.isTabReady(sWaitingTab)) {
            completePendingSwitch(activity);
        }
    }

    /**
     * State is cleared before hiding, so a poll tick already queued sees sShowing false and stops;
     * a null activity still clears state and only the view work is skipped.
     */
    public static void dismiss(android.app.Activity activity) {
        cancelPoll();
        sShowing = false;
        sWaitingTab = null;
        sPendingActivity = null;
        sPendingTabView = null;
        hideOverlay(activity);
    }

    private static void completePendingSwitch(android.app.Activity activity) {
        android.app.Activity host = activity;
        if (host == null && sPendingActivity != null) {
            host = sPendingActivity.get();
        }
        // Tab view and id are read before dismiss, which nulls them; readiness is checked again
        // after dismiss, and the switch happens only if everything is still present.
        View tabView = sPendingTabView != null ? sPendingTabView.get() : null;
        String tabId = sWaitingTab;
        dismiss(host);
        if (host == null || host.isFinishing() || tabView == null || tabId == null) return;
        if (!HomeBootstrapProgressHelper.isTabReady(tabId)) return;
        MainCategoryTabSwitchHelper.switchOnFocus(host, tabView);
    }

    private static void showOverlay(android.app.Activity activity, String message) {
        cancelTabLoadingSchedule(activity);
        View overlay = findByName(activity, "tab_loading_overlay");
        TextView tv = findTextByName(activity, "tv_tab_loading_message");
        if (tv != null) tv.setText(message);
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
        // Set even when neither view is found, so polling and dismissal still run.
        sShowing = true;
    }

    private static void hideOverlay(android.app.Activity activity) {
        if (activity == null) return;
        cancelTabLoadingSchedule(activity);
        try {
            // A MainActivity host is hidden through its private hideTabLoading and the view
            // fallback is skipped; if that reflective call throws, the overlay view is hidden
            // directly below.
            if (activity instanceof MainActivity) {
                Method m = MainActivity.class.getDeclaredMethod("hideTabLoading");
                m.setAccessible(true);
                m.invoke(activity);
                return;
            }
        } catch (Throwable ignored) {}
        View overlay = findByName(activity, "tab_loading_overlay");
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    private static void cancelTabLoadingSchedule(android.app.Activity activity) {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses; a
            // missing method or any failure is ignored.
            Method m = activity.getClass().getDeclaredMethod("cancelTabLoadingSchedule");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {}
    }

    private static void schedulePoll() {
        // Cancelling first keeps at most one poll chain running.
        cancelPoll();
        sPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!sShowing) return;
                android.app.Activity host = sPendingActivity != null ? sPendingActivity.get() : null;
                // dismiss accepts a null host and still clears all state.
                if (host == null || host.isFinishing()) {
                    dismiss(host);
                    return;
                }
                if (!HomeBootstrapProgressHelper.isActive()) {
                    dismiss(host);
                    return;
                }
                if (sWaitingTab != null && !HomeBootstrapProgressHelper.isTabReady(sWaitingTab)) {
                    MAIN.postDelayed(this, POLL_MS);
                    return;
                }
                completePendingSwitch(host);
            }
        };
        MAIN.postDelayed(sPollRunnable, POLL_MS);
    }

    private static void cancelPoll() {
        if (sPollRunnable != null) {
            MAIN.removeCallbacks(sPollRunnable);
            sPollRunnable = null;
        }
    }

    /**
     * A null or unrecognized id, including tab_live, gets the generic message.
     */
    private static String messageForTab(String tabId) {
        if (tabId == null) {
            return "Estamos carregando para voce\u2026";
        }
        switch (tabId) {
            case "tab_highlights":
                return "Estamos carregando Novidades para voce\u2026";
            case "tab_movies":
                return "Estamos carregando Filmes para voce\u2026";
            case "tab_series":
                return "Estamos carregando Series para voce\u2026";
            case "tab_games":
                return "Estamos carregando Jogos para voce\u2026";
            case "tab_anime":
                return "Estamos carregando Anime para voce\u2026";
            case "tab_explore":
                return "Estamos carregando Explorar para voce\u2026";
            case "tab_kids_container":
                return "Estamos carregando Kids para voce\u2026";
            default:
                return "Estamos carregando para voce\u2026";
        }
    }

    private static View findByName(android.app.Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, which maps to null; a known id can still
        // yield null if the view is not in the current layout.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static TextView findTextByName(android.app.Activity activity, String name) {
        View v = findByName(activity, name);
        return v instanceof TextView ? (TextView) v : null;
    }
}
