/*
 * Runs the two-step OTP flow for linking a phone or e-mail: start asks the panel to send a code,
 * and confirm sends that code back with a session id. Each call makes one LoginAuthApi.post
 * request on a new thread and reports to the Callback on that same thread. The server's message is
 * passed on when present; otherwise a fixed default chosen by the success flag. Any exception
 * reports failure with null data.
 */
package com.belbenix.unitvpro;

import org.json.JSONObject;

/** Fluxo OTP para vincular celular ou e-mail a conta. */
public final class LinkAccountFlowHelper {

    /**
     * Invoked on the worker thread that made the request; UI code switches threads itself.
     */
    public interface Callback {
        /**
         * data is the full server answer, or null when the request threw.
         */
        void onResult(boolean ok, String message, JSONObject data);
    }

    private LinkAccountFlowHelper() {}

    /**
     * Sends the link code to the contact. A clientId of 0 links the account the panel finds for
     * this MAC; a positive one ties the contact to that client.
     */
    public static void start(final String phone, final String email, final String mac,
                             final int clientId, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // An empty or null phone or e-mail is left out; both may be absent.
                    if (phone != null && !phone.isEmpty()) body.put("phone", phone);
                    if (email != null && !email.isEmpty()) body.put("email", email);
                    // With JSONObject.put a null mac removes the key instead of sending null.
                    body.put("mac", mac);
                    if (clientId > 0) body.put("client_id", clientId);
                    JSONObject response = LoginAuthApi.post("start_link_account", body);
                    // A missing success field counts as failure.
                    boolean ok = response.optBoolean("success", false);
                    post(callback, ok, response.optString("message",
                            ok ? "Codigo de vinculo enviado." : "Falha ao enviar codigo."), response);
                } catch (Throwable ignored) {
                    post(callback, false, "Erro ao enviar codigo.", null);
                }
            }
        }, "link-account-start").start();
    }

    /**
     * Sends the code the user typed with the session id and MAC; the outcome arrives through the
     * callback the same way as in start.
     */
    public static void confirm(final int sessionId, final String otp, final String mac,
                               final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("session_id", sessionId);
                    body.put("otp", otp);
                    body.put("mac", mac);
                    JSONObject response = LoginAuthApi.post("confirm_link_account", body);
                    boolean ok = response.optBoolean("success", false);
                    post(callback, ok, response.optString("message",
                            ok ? "Conta vinculada." : "Codigo invalido."), response);
                } catch (Throwable ignored) {
                    post(callback, false, "Erro ao confirmar codigo.", null);
                }
            }
        }, "link-account-confirm").start();
    }

    /**
     * With a null callback the request still runs, but its result is dropped.
     */
    private static void post(Callback callback, boolean ok, String message, JSONObject data) {
        if (callback != null) callback.onResult(ok, message, data);
    }
}
