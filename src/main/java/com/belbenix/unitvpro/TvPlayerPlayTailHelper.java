/*
 * Debounces EPG loads for the TV player's options panel and applies the short EPG panel after a
 * channel bind. scheduleEpgFetch tags the panel view with the stream id and posts one delayed task
 * on the main looper. A newer call cancels the older task, so only the last channel chosen within
 * the delay is fetched. Every deferred step checks the view's tag against its stream id before it
 * touches the panel, so work for a channel the user has left is dropped.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

/** EPG com debounce e applyShortEpgPanel adiado para o player de TV. */
public final class TvPlayerPlayTailHelper {

    private static final String TAG = "TvPlayerPlay";

    private TvPlayerPlayTailHelper() {}

    /**
     * Delay before the fetch. For example, if the user zaps to stream 5 and then to 7 one second
     * later, the task for 5 is removed and 7 is fetched two seconds after its own call.
     */
    private static final long EPG_DEBOUNCE_MS = 2000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Runnable sPendingEpg;
    /**
     * Weak, so a pending task does not keep the activity or view alive. The task reads these
     * fields when it runs. They always belong to that task, because each schedule cancels the old
     * task before it overwrites them.
     */
    private static WeakReference<Object> sPendingActivity;
    private static WeakReference<View> sPendingView;
    private static Integer sPendingStreamId;

    public static void scheduleEpgFetch(final Object activity, final Integer streamId, final View optionsRoot) {
        if (activity == null || optionsRoot == null || streamId == null) return;
        final int sid = streamId.intValue();
        // Tagging the view here lets the delayed task and applyShortEpgPanelDeferred tell later
        // whether the panel still shows this stream.
        optionsRoot.setTag(Integer.valueOf(sid));
        cancelPendingEpg();
        sPendingActivity = new WeakReference<Object>(activity);
        sPendingView = new WeakReference<View>(optionsRoot);
        sPendingStreamId = streamId;
        sPendingEpg = new Runnable() {
            @Override
            public void run() {
                Object act = sPendingActivity != null ? sPendingActivity.get() : null;
                View root = sPendingView != null ? sPendingView.get() : null;
                // Cleared first, so a later cancelPendingEpg does nothing even when the task
                // returns early below.
                sPendingEpg = null;
                if (act == null || root == null) return;
                Object tag = root.getTag();
                // A different or non-Integer tag means the panel moved to another stream during
                // the delay, so nothing is loaded.
                if (!(tag instanceof Integer) || ((Integer) tag).intValue() != sid) return;
                showLoading(root);
                invokeEpgFetch(act, sid, root);
            }
        };
        MAIN.postDelayed(sPendingEpg, EPG_DEBOUNCE_MS);
    }

    public static void cancelPendingEpg() {
        if (sPendingEpg != null) {
            MAIN.removeCallbacks(sPendingEpg);
            sPendingEpg = null;
        }
    }

    private static void showLoading(View root) {
        EpgLocalFacade.showExpandedEpgLoading(root);
    }

    private static void invokeEpgFetch(final Object activity, final int sid, final View root) {
        // A true result means the facade served the EPG itself. Only otherwise is the miss handler
        // called.
        if (EpgLocalFacade.tryServeTvPlayerEpg(activity, sid, root)) return;
        EpgLocalFacade.onChannelPanelEpgMiss(activity, sid, root);
    }

    /** Pós-swap / deferred: atualiza texto EPG sem barrar o bind do canal. */
    public static void applyShortEpgPanelDeferred(
            final Object activity,
            final View optionsRoot,
            final Integer streamId) {
        if (optionsRoot == null || streamId == null) return;
        // Posted to the view's queue so the current channel bind finishes first. The tag is
        // compared when the task runs, not at posting time.
        optionsRoot.post(new Runnable() {
            @Override
            public void run() {
                if (!streamId.equals(optionsRoot.getTag())) {
                    logEpgPanelApply(activity, optionsRoot, streamId, false);
                    return;
                }
                try {
                    // The static method is found by name through reflection. Any Throwable from
                    // the lookup or the call is caught below, logged, and reported as not applied.
                    Class<?> main = Class.forName("com.belbenix.unitvpro.TvPlayerActivity");
                    java.lang.reflect.Method apply = main.getDeclaredMethod(
                            "applyShortEpgPanel",
                            Class.forName("com.belbenix.unitvpro.ShortEpgResponse"),
                            View.class,
                            Integer.class);
                    apply.invoke(null, activity, optionsRoot, streamId);
                    // The store step runs only after the reflective apply call returned without
                    // throwing.
                    Context ctx = optionsRoot.getContext();
                    if (ctx != null) {
                        EpgLocalFacade.storeFromApiResponse(ctx, streamId, activity);
                    }
                    logEpgPanelApply(activity, optionsRoot, streamId, true);
                } catch (Throwable t) {
                    Log.w(TAG, "applyShortEpgPanelDeferred failed", t);
                    logEpgPanelApply(activity, optionsRoot, streamId, false);
                }
            }
        });
    }

    public static void logEpgPanelApply(Object activity, View optionsRoot, Integer streamId, boolean applied) {
        Object tag = optionsRoot != null ? optionsRoot.getTag() : null;
        // Integer.equals compares by value, so this matches the Integer tag set by
        // scheduleEpgFetch.
        boolean tagMatch = streamId != null && streamId.equals(tag);
        if (applied && optionsRoot != null && tagMatch) {
            // The only effect is a posted redraw, and only when the panel was applied and the tags
            // match. The tag is checked again when the task runs, because the panel may switch
            // stream in between.
            optionsRoot.post(new Runnable() {
                @Override
                public void run() {
                    if (streamId.equals(optionsRoot.getTag())) {
                        optionsRoot.invalidate();
                    }
                }
            });
        }
    }
}
