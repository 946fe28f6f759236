/*
 * Keeps the pending free-trial OTP (trial id, channel and save time) in SharedPreferences, so a
 * reopened screen can resume code entry within ten minutes. startWithPendingCheck and
 * checkPendingOnOpenSafe try this cache first, push the id into FreeTrialFlow and the channel into
 * FreeTrialOtpUiHelper, then have FreeTrialFlow or a background FreeTrialStartPendingRunnable
 * check with the server; handleCheckPendingResponse applies or clears the reply. Calls into
 * FreeTrialFlow, LoginActivity and LoginLoadingModal go through reflection and swallow every
 * failure, so a missing method does nothing.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Reutilizacao de OTP pendente do teste gratis.
 */
public final class FreeTrialPendingHelper {
    private static final String PREF = "free_trial_pending";
    private static final String KEY_TRIAL_ID = "trial_id";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_SAVED_AT = "saved_at_ms";
    /**
     * Ten minutes, 600000 ms, after which a cached trial id is treated as expired.
     */
    private static final long OTP_WINDOW_MS = 10L * 60L * 1000L;

    /**
     * Not persisted and false by default; callers set it so that handleStartUiResult can choose
     * between the resume dialog and the fresh OTP dialog.
     */
    private static boolean lastStartResumed;

    private FreeTrialPendingHelper() {
    }

    public static void setLastStartResumed(boolean resumed) {
        lastStartResumed = resumed;
    }

    public static boolean getLastStartResumed() {
        return lastStartResumed;
    }

    /**
     * Ignores a null context and non-positive ids; a null channel is stored as "", and the save
     * time is the current wall-clock time.
     */
    public static void persistPending(Context context, int trialId, String channel) {
        if (context == null || trialId <= 0) return;
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_TRIAL_ID, trialId)
                .putString(KEY_CHANNEL, channel != null ? channel : "")
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .apply();
    }

    public static void clearPending(Context context) {
        if (context == null) return;
        // Clears all three keys, then resets the pending id in FreeTrialFlow to 0 so the cache and
        // the flow agree.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply();
        invokeFlowVoid("setPendingTrialId", new Class[]{int.class}, Integer.valueOf(0));
    }

    /**
     * The modal is hidden only when it is showing in OTP mode; clearPending already ignores a null
     * activity.
     */
    public static void clearPendingAndHideModal(Activity activity) {
        clearPending(activity);
        if (isOtpModalVisible(activity)) {
            invokeFlowVoid("hideModal", loginActivityClass(), activity);
        }
    }

    public static int getCachedTrialId(Context context) {
        if (context == null) return 0;
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int trialId = prefs.getInt(KEY_TRIAL_ID, 0);
        if (trialId <= 0) return 0;
        long saved = prefs.getLong(KEY_SAVED_AT, 0L);
        // A missing save time (0) never expires; a value saved 11 minutes ago gives 660000 >
        // 600000, so the entry is cleared and 0 returned.
        if (saved > 0L && System.currentTimeMillis() - saved > OTP_WINDOW_MS) {
            clearPending(context);
            return 0;
        }
        return trialId;
    }

    /**
     * Wraps the stored channel in JSON so it goes through the same normalization as a server
     * reply; an empty stored channel leaves the current one untouched.
     */
    public static void restoreChannelFromCache(Context context) {
        if (context == null) return;
        String ch = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CHANNEL, "");
        if (ch == null || ch.trim().isEmpty()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("channel", ch);
            FreeTrialOtpUiHelper.applyChannelFromJson(json);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The channel is applied even without a trial_id; only a positive id is saved and pushed to
     * FreeTrialFlow.
     */
    public static void applyPendingFromJson(Context context, JSONObject json) {
        if (json == null) return;
        FreeTrialOtpUiHelper.applyChannelFromJson(json);
        int trialId = json.optInt("trial_id", 0);
        if (trialId > 0) {
            persistPending(context, trialId, json.optString("channel", ""));
            invokeFlowVoid("setPendingTrialId", new Class[]{int.class}, Integer.valueOf(trialId));
        }
    }

    /**
     * A reply with has_pending false or absent clears the cache and shows the phone step only when
     * showPhoneWhenEmpty is true; otherwise the pending trial is stored and the resume dialog is
     * shown.
     */
    public static void handleCheckPendingResponse(final Activity activity, final JSONObject json, final boolean showPhoneWhenEmpty) {
        if (activity == null || json == null) return;
        boolean hasPending = json.optBoolean("has_pending", false);
        if (!hasPending) {
            clearPending(activity);
            if (showPhoneWhenEmpty) {
                invokeFlowVoid("showPhoneStep", loginActivityClass(), activity);
            }
            return;
        }
        applyPendingFromJson(activity, json);
        showOtpResumeIfNeeded(activity);
    }

    /**
     * The message is shown and the loading modal hidden on both success and failure; only a
     * successful start opens a dialog.
     */
    public static void handleStartUiResult(Activity activity, boolean ok, String message) {
        invokeFlowVoid("toast", loginActivityClass(), String.class, activity, message);
        try {
            Class<?> modal = Class.forName("com.belbenix.unitvpro.LoginLoadingModal");
            modal.getMethod("hide", loginActivityClass()).invoke(null, activity);
        } catch (Throwable ignored) {
        }
        if (!ok) return;
        if (lastStartResumed) {
            showOtpResumeIfNeeded(activity);
        } else {
            invokeFlowVoid("showOtpDialog", loginActivityClass(), activity);
        }
    }

    public static void showOtpResumeIfNeeded(Activity activity) {
        // Skips when the OTP modal is already showing, so the resume dialog is not opened on top
        // of itself.
        if (activity == null || isOtpModalVisible(activity)) return;
        invokeFlowVoid("showOtpResumeDialog", loginActivityClass(), activity);
    }

    /**
     * True only when the free-trial modal is visible and FreeTrialFlow reports mode 2; any
     * exception counts as not visible.
     */
    public static boolean isOtpModalVisible(Activity activity) {
        if (activity == null) return false;
        try {
            View modal = activity.findViewById(activity.getResources().getIdentifier(
                    "modal_free_trial", "id", activity.getPackageName()));
            if (modal == null || modal.getVisibility() != View.VISIBLE) {
                return false;
            }
            Method getMode = Class.forName("com.belbenix.unitvpro.FreeTrialFlow").getMethod("getModalMode");
            Object mode = getMode.invoke(null);
            return mode instanceof Integer && ((Integer) mode).intValue() == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * With a valid cached id, the resume dialog opens at once from local data and FreeTrialFlow is
     * then asked to recheck; without one, the server is queried on a new thread that reports back
     * on the UI thread.
     */
    public static void startWithPendingCheck(final Activity activity) {
        if (activity == null || isOtpModalVisible(activity)) return;
        int cached = getCachedTrialId(activity);
        if (cached > 0) {
            invokeFlowVoid("setPendingTrialId", new Class[]{int.class}, Integer.valueOf(cached));
            restoreChannelFromCache(activity);
            showOtpResumeIfNeeded(activity);
            invokeFlowVoid("checkPendingOnOpen", loginActivityClass(), activity);
            return;
        }
        new Thread(new FreeTrialStartPendingRunnable(activity)).start();
    }

    /**
     * Unlike startWithPendingCheck, this always calls checkPendingOnOpen and never starts the
     * network thread, so an empty cache leaves everything to FreeTrialFlow.
     */
    public static void checkPendingOnOpenSafe(Activity activity) {
        if (activity == null || isOtpModalVisible(activity)) return;
        int cached = getCachedTrialId(activity);
        if (cached > 0) {
            invokeFlowVoid("setPendingTrialId", new Class[]{int.class}, Integer.valueOf(cached));
            restoreChannelFromCache(activity);
            showOtpResumeIfNeeded(activity);
        }
        invokeFlowVoid("checkPendingOnOpen", loginActivityClass(), activity);
    }

    /**
     * Falls back to Activity.class if LoginActivity cannot be loaded, so later method lookups use
     * Activity as the parameter type.
     */
    private static Class<?> loginActivityClass() {
        try {
            return Class.forName("com.belbenix.unitvpro.LoginActivity");
        } catch (Throwable ignored) {
            return Activity.class;
        }
    }

    private static void invokeFlowVoid(String name, Class<?> paramType, Object arg) {
        invokeFlowVoid(name, new Class[]{paramType}, arg);
    }

    private static void invokeFlowVoid(String name, Class<?> paramA, Class<?> paramB, Object argA, Object argB) {
        invokeFlowVoid(name, new Class[]{paramA, paramB}, argA, argB);
    }

    /**
     * getMethod finds only public methods, and the null receiver means the target must be static;
     * every exception, including one thrown by the target, is swallowed.
     */
    private static void invokeFlowVoid(String name, Class<?>[] paramTypes, Object... args) {
        try {
            Class<?> flow = Class.forName("com.belbenix.unitvpro.FreeTrialFlow");
            Method m = flow.getMethod(name, paramTypes);
            m.invoke(null, args);
        } catch (Throwable ignored) {
        }
    }
}
