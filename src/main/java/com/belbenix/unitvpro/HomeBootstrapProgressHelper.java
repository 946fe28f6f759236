/*
 * Tracks the home bootstrap as a static active flag plus a set of tab ids that are ready, and
 * drives the progress strip shown meanwhile. begin resets the set to just tab_live, markTabReady
 * adds tabs one at a time, and finish or forceFinish end the phase; after that, isTabReady is true
 * for every id. tryEnterTab is the gate callers use: a ready tab passes, and any other opens
 * HomeBootstrapBlockedDialog, which switches later once the tab is ready. While the bootstrap is
 * active and the Live tab is selected, its layering is reasserted immediately and again at several
 * delays through MainGridLayoutHelper.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class HomeBootstrapProgressHelper {

    private static final int TOTAL_STAGES = 6;
    /**
     * Tabs that unlockAllTabs and forceFinish mark ready; tab_live is not listed because begin
     * marks it ready up front.
     */
    private static final String[] LOCKED_TABS = new String[] {
            "tab_highlights",
            "tab_movies",
            "tab_series",
            "tab_games",
            "tab_anime",
            "tab_explore",
            "tab_kids_container"
    };

    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each scheduleReanchor call posts one runnable per delay, four in all, without cancelling
     * earlier ones.
     */
    private static final long[] REANCHOR_DELAYS_MS = new long[] { 80L, 250L, 600L, 1400L };

    /**
     * Shared by every posted runnable; a later scheduleReanchor replaces it, so older runnables
     * act on the newest host.
     */
    private static WeakReference<Activity> sReanchorHost;

    private static boolean sActive;
    private static final Set<String> sReadyTabs = new HashSet<>();

    private HomeBootstrapProgressHelper() {}

    /**
     * Only the Live tab starts ready; the strip opens at stage 0 of 6.
     */
    public static void begin(Activity activity) {
        sActive = true;
        sReadyTabs.clear();
        sReadyTabs.add("tab_live");
        applyTabLocks(activity);
        setStage(activity, 0, TOTAL_STAGES, "Estamos carregando para voce\u2026");
    }

    public static void finish(Activity activity) {
        // Runs while sActive is still true, since it returns early otherwise; only its immediate
        // layering call takes effect, because the runnables it posts find sActive false after the
        // next line and return.
        anchorLiveTabIfNeeded(activity);
        sActive = false;
        restoreLiveTabAfterBootstrap(activity);
        unlockAllTabs(activity);
        View strip = findStrip(activity);
        if (strip != null) {
            strip.setVisibility(View.GONE);
        }
        HomeBootstrapBlockedDialog.dismiss(activity);
    }

    /**
     * Encerra o bootstrap e libera todas as abas sem depender de Activity.
     */
    public static void forceFinish() {
        // Touches no views, so the strip stays as it is; a showing blocked dialog dismisses itself
        // on its next poll because isActive is now false.
        sActive = false;
        for (String tabId : LOCKED_TABS) {
            sReadyTabs.add(tabId);
        }
        sReadyTabs.add("tab_live");
    }

    /**
     * Garante aba TV após bootstrap, sem reset de foco.
     */
    private static void restoreLiveTabAfterBootstrap(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String pkg = activity.getPackageName();
        int liveId = activity.getResources().getIdentifier("tab_live", "id", pkg);
        // resolveActiveTabId gives -1 on failure and an unknown name gives 0, so in both cases the
        // layout is left alone.
        if (liveId == 0 || resolveActiveTabId(activity) != liveId) return;
        if (activity instanceof MainActivity) {
            try {
                Method show = MainActivity.class.getDeclaredMethod("showTvLayout");
                show.setAccessible(true);
                show.invoke(activity);
            } catch (Throwable ignored) {
            }
        }
        // Runs for any host, even when showTvLayout was not called or failed.
        MainGridLayoutHelper.ensureLiveTabLayering(activity);
    }

    public static boolean isActive() {
        return sActive;
    }

    public static boolean isTabReady(String tabId) {
        // Once the bootstrap is inactive, every id is ready, including null or unknown ones; while
        // it is active, null is never ready.
        return !sActive || sReadyTabs.contains(tabId);
    }

    public static void markTabReady(Activity activity, String tabId) {
        // A null id adds nothing but still lets the blocked dialog re-check, and that dialog
        // treats a null awaited tab as ready.
        if (tabId != null) {
            sReadyTabs.add(tabId);
        }
        applyTabLocks(activity);
        HomeBootstrapBlockedDialog.dismissIfReady(activity);
    }

    public static void unlockAllTabs(Activity activity) {
        for (String tabId : LOCKED_TABS) {
            sReadyTabs.add(tabId);
        }
        applyTabLocks(activity);
    }

    public static void setStage(Activity activity, int stage, int total, String text) {
        if (activity == null || activity.isFinishing()) return;
        View strip = findStrip(activity);
        if (strip == null) return;

        // Outside the bootstrap the strip is hidden and the stage arguments are ignored.
        if (!sActive) {
            strip.setVisibility(View.GONE);
            return;
        }

        strip.setVisibility(View.VISIBLE);
        View pbView = findProgressBar(activity);
        if (pbView instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) pbView;
            // Clamped: total 0 and stage -2 give max 1 and progress 0.
            bar.setMax(Math.max(1, total));
            bar.setProgress(Math.max(0, stage));
        }
        TextView label = findLabelView(activity);
        if (label != null) {
            // Null or empty text falls back to the generic loading message.
            label.setText(text != null && text.length() > 0 ? text : "Estamos carregando para voce\u2026");
        }
    }

    /** Se a aba TV (Live) estiver ativa, reafirma o layer no host e agenda novas tentativas. */
    public static void anchorLiveTabIfNeeded(Activity activity) {
        if (activity == null || activity.isFinishing() || !sActive) return;
        String pkg = activity.getPackageName();
        int liveId = activity.getResources().getIdentifier("tab_live", "id", pkg);
        boolean tvActive = liveId != 0 && resolveActiveTabId(activity) == liveId;
        if (tvActive) {
            MainGridLayoutHelper.ensureLiveTabLayering(activity);
            scheduleReanchor(activity);
        }
    }

    private static void scheduleReanchor(Activity activity) {
        if (!sActive || activity == null) return;
        sReanchorHost = new WeakReference<>(activity);
        for (long delay : REANCHOR_DELAYS_MS) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each runnable checks again at run time that the bootstrap is active and that
                    // Live is still the selected tab.
                    if (!sActive) return;
                    Activity host = sReanchorHost != null ? sReanchorHost.get() : null;
                    if (host == null || host.isFinishing()) return;
                    String pkg = host.getPackageName();
                    int liveId = host.getResources().getIdentifier("tab_live", "id", pkg);
                    boolean tvActive = liveId != 0 && resolveActiveTabId(host) == liveId;
                    if (tvActive) {
                        MainGridLayoutHelper.ensureLiveTabLayering(host);
                    }
                }
            }, delay);
        }
    }

    /**
     * Reads an int field named activeTabId declared directly on the runtime class; a missing field
     * or one not readable as int yields -1.
     */
    private static int resolveActiveTabId(Activity activity) {
        try {
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("activeTabId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static boolean tryEnterTab(Activity activity, String tabId) {
        // A true result lets the caller switch now; false means it should not, and any later
        // switch comes from HomeBootstrapBlockedDialog.
        if (isTabReady(tabId)) {
            return true;
        }
        View tab = findTabView(activity, tabId);
        HomeBootstrapBlockedDialog.showForTab(activity, tabId, tab);
        return false;
    }

    private static void applyTabLocks(Activity activity) {
        // Abas VOD/Anime ficam sempre clicáveis; a troca espera o bootstrap com diálogo (HomeBootstrapBlockedDialog).
    }

    private static View findTabView(Activity activity, String tabId) {
        // These lookups return null for a null activity or a name with no id resource.
        if (activity == null || tabId == null) return null;
        int id = activity.getResources().getIdentifier(tabId, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static View findStrip(Activity activity) {
        if (activity == null) return null;
        int id = activity.getResources().getIdentifier("home_bootstrap_strip", "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static View findProgressBar(Activity activity) {
        if (activity == null) return null;
        int id = activity.getResources().getIdentifier("home_bootstrap_progress", "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    private static TextView findLabelView(Activity activity) {
        if (activity == null) return null;
        int id = activity.getResources().getIdentifier("home_bootstrap_label", "id", activity.getPackageName());
        View v = id != 0 ? activity.findViewById(id) : null;
        return v instanceof TextView ? (TextView) v : null;
    }
}
