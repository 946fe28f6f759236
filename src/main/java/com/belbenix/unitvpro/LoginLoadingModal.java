/*
 * Shows, updates and hides the login loading overlay by looking up its views by resource name at
 * run time and driving the dots progress in SplashLoadingDotsHelper. Each show or update path
 * first calls canShow, which refuses when there is no activity or when SplashMacGateHelper reports
 * a splash-hosted login or a suppressed modal; hide skips that gate and clears the overlay
 * whenever it has an activity. Views that cannot be found are skipped.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.TextView;

/** Modal de carregamento no login. */
public final class LoginLoadingModal {

    private LoginLoadingModal() {}

    public static void show(LoginActivity activity, String message) {
        if (!canShow(activity)) {
            return;
        }
        ensureVisible(activity);
        String text = message != null && !message.isEmpty() ? message : "Preparando seu acesso...";
        setMessage(activity, text);
        // A fresh show sets progress to five of five, so the dots appear full until
        // updateSyncProgress supplies real numbers.
        SplashLoadingDotsHelper.setProgressLogin(5, 5);
        SplashLoadingDotsHelper.showLogin(activity);
    }

    public static void updateMessage(LoginActivity activity, String message) {
        if (!canShow(activity)) {
            return;
        }
        ensureVisible(activity);
        setMessage(activity, message != null && !message.isEmpty() ? message : "Preparando seu acesso...");
        SplashLoadingDotsHelper.showLogin(activity);
    }

    public static void updateSyncProgress(LoginActivity activity, int current, int total, String message) {
        if (activity == null) {
            return;
        }
        if (!canShow(activity)) {
            return;
        }
        // Clamps the input: a total of zero or less becomes 5, and current is held between 0 and
        // the total; for example current 7 with total 0 gives 5 of 5, and current -2 with total 4
        // gives 0 of 4.
        int safeTotal = total > 0 ? total : 5;
        int safeCurrent = Math.max(0, Math.min(current, safeTotal));
        ensureVisible(activity);
        SplashLoadingDotsHelper.setProgressLogin(safeCurrent, safeTotal);
        String text = message != null && !message.isEmpty() ? message : "Sincronizando...";
        setMessage(activity, text);
        SplashLoadingDotsHelper.showLogin(activity);
    }

    private static boolean canShow(LoginActivity activity) {
        if (activity == null) {
            return false;
        }
        if (SplashMacGateHelper.isSplashHostedLogin() || SplashMacGateHelper.isSuppressLoginModal()) {
            return false;
        }
        return true;
    }

    public static void hide(LoginActivity activity) {
        if (activity == null) {
            return;
        }
        SplashLoadingDotsHelper.hideLogin(activity);
        View modal = activity.findViewById(resourceId(activity, "modal_login_loading"));
        if (modal != null) {
            modal.setVisibility(View.GONE);
        }
    }

    private static void ensureVisible(LoginActivity activity) {
        View modal = activity.findViewById(resourceId(activity, "modal_login_loading"));
        if (modal == null) {
            return;
        }
        modal.setVisibility(View.VISIBLE);
        View title = activity.findViewById(resourceId(activity, "tv_login_loading_title"));
        if (title instanceof TextView) {
            ((TextView) title).setText("Carregando");
        }
        // The older bar and the separate progress view are hidden so only the dots show progress.
        View legacyBar = activity.findViewById(resourceId(activity, "pb_login_loading_bar"));
        if (legacyBar != null) {
            legacyBar.setVisibility(View.GONE);
        }
        View progress = activity.findViewById(resourceId(activity, "login_progress"));
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    private static void setMessage(LoginActivity activity, String message) {
        View view = activity.findViewById(resourceId(activity, "tv_login_loading_message"));
        if (view instanceof TextView) {
            ((TextView) view).setText(message);
        }
    }

    private static int resourceId(LoginActivity activity, String name) {
        // Looks the id up by name on each call; getIdentifier returns 0 when no id has that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
