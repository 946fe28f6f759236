package com.belbenix.unitvpro;

import android.content.Context;

import org.json.JSONObject;

public final class LoginAuthApi {

    /** The panel's account endpoint: a url without a scheme is an action name posted here. */
    private static final String API = "https://panel.example/api.php?action=";

    private LoginAuthApi() {}

    /**
     * Never returns null. A null body is sent as "{}". A blank reply, a non-JSON reply or any
     * failure yields {"success":false,"message":...}.
     */
    public static JSONObject post(String url, JSONObject body) {
        try {
            String target = url != null && url.startsWith("http") ? url : API + url;
            String raw = PanelHttp.httpPostJson(target, body != null ? body.toString() : "{}");
            if (raw == null || raw.trim().isEmpty()) {
                JSONObject err = new JSONObject();
                err.put("success", false);
                err.put("message", "Sem resposta do servidor.");
                return err;
            }
            return new JSONObject(raw);
        } catch (Throwable t) {
            try {
                JSONObject err = new JSONObject();
                err.put("success", false);
                err.put("message", "Erro de comunicacao.");
                return err;
            } catch (Throwable ignored) {
                // Last resort if building the error object itself throws.
                return new JSONObject();
            }
        }
    }

    /**
     * Returns "" when the lookup fails or returns anything but a String.
     */
    public static String getMac(Context ctx) {
        try {
            Class<?> mainCls = Class.forName("com.belbenix.unitvpro.MainActivity");
            Object companion = mainCls.getField("Companion").get(null);
            Object mac = companion.getClass().getMethod("getMacAddress", Context.class)
                    .invoke(companion, ctx);
            return mac instanceof String ? safe((String) mac) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
