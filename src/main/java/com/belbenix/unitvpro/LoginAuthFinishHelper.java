package com.belbenix.unitvpro;

import android.app.Activity;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class LoginAuthFinishHelper {

    private LoginAuthFinishHelper() {}

    /**
     * Missing keys become "", which the overload rejects with a toast.
     */
    public static void finishWithCredentials(final Activity activity, JSONObject data) {
        if (activity == null || data == null) return;
        finishWithCredentials(
                activity,
                data.optString("dns", ""),
                data.optString("username", ""),
                data.optString("password", ""));
    }

    public static void finishWithCredentials(final Activity activity,
                                             final String dns,
                                             final String user,
                                             final String pass) {
        if (activity == null || activity.isFinishing()) return;
        final String safeDns = safe(dns);
        final String safeUser = safe(user);
        final String safePass = safe(pass);
        // Checked on the calling thread, and the toast is shown from there.
        if (safeDns.isEmpty() || safeUser.isEmpty() || safePass.isEmpty()) {
            LoginAuthUiHelper.toast(activity, "Credenciais incompletas.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since the activity may start finishing before
                // this runs.
                if (activity.isFinishing()) return;
                try {
                    // The activity's own login with these credentials; an activity without
                    // performLogin gets the error toast.
                    Method m = activity.getClass().getDeclaredMethod(
                            "performLogin",
                            String.class, String.class, String.class);
                    m.setAccessible(true);
                    m.invoke(activity, safeDns, safeUser, safePass);
                } catch (Throwable t) {
                    LoginAuthUiHelper.toast(activity, "Erro ao concluir login.");
                }
            }
        });
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
