/*
 * Redeems a recharge code for a device by sending the code and MAC address to the login API on a
 * new background thread, then reports success, a message and the raw response through a callback.
 * The callback runs on that worker thread, not the main thread, so callers must switch threads
 * before touching views.
 */
package com.belbenix.unitvpro;

import org.json.JSONObject;

public final class RechargeCodeFlowHelper {
    public interface Callback { void onResult(boolean ok, String message, JSONObject data); }

    private RechargeCodeFlowHelper() {}

    public static void redeem(final String code, final String mac, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("code", code);
                    payload.put("mac", mac);
                    JSONObject json = LoginAuthApi.post("redeem_recharge_code", payload);
                    // A missing success flag counts as failure, and a missing message falls back
                    // to a default picked by the outcome.
                    boolean ok = json.optBoolean("success", false);
                    String msg = json.optString("message", ok ? "Recarga ativada." : "Codigo invalido.");
                    post(cb, ok, msg, json);
                } catch (Throwable t) {
                    // Any failure, including a null response, reports false with a fixed message
                    // and null data.
                    post(cb, false, "Erro ao resgatar codigo.", null);
                }
            }
        }, "recharge-redeem").start();
    }

    /**
     * Calls the callback directly on the calling worker thread; a null callback drops the result.
     */
    private static void post(final Callback cb, final boolean ok, final String msg, final JSONObject json) {
        if (cb == null) return;
        cb.onResult(ok, msg, json);
    }
}
