/*
 * Runs the three OTP login requests, start, resend and confirm, each on its own new named thread
 * that sends a JSON body through LoginAuthApi.post and reports the outcome to a Callback. The
 * callback runs on that worker thread, not the UI thread, so a caller touching views must switch
 * threads itself. Any exception, including one from a null response, is caught and reported as a
 * failure with a fixed message and a null response.
 */
package com.belbenix.unitvpro;

import org.json.JSONObject;

/** Fluxo OTP para login. */
public final class LoginOtpFlowHelper {

    public interface Callback {
        void onResult(boolean success, String message, JSONObject response);
    }

    private LoginOtpFlowHelper() {}

    public static void start(final String phone, final String email, final String mac, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // Phone and email are each added only when non-empty, so a body may carry
                    // either, both or neither; mac is put unconditionally and purpose is fixed to
                    // login.
                    if (phone != null && !phone.isEmpty()) {
                        body.put("phone", phone);
                    }
                    if (email != null && !email.isEmpty()) {
                        body.put("email", email);
                    }
                    body.put("mac", mac);
                    body.put("purpose", "login");
                    JSONObject response = LoginAuthApi.post("start_login_otp", body);
                    boolean success = response.optBoolean("success", false);
                    // A message from the server wins; the fixed text is only a fallback chosen by
                    // the success flag.
                    String message = response.optString("message", success ? "Codigo enviado." : "Falha ao enviar codigo.");
                    if (success) {
                        // Only a successful send passes the response to
                        // FreeTrialOtpUiHelper.applyChannelFromJson.
                        FreeTrialOtpUiHelper.applyChannelFromJson(response);
                    }
                    post(callback, success, message, response);
                } catch (Throwable ignored) {
                    post(callback, false, "Erro ao enviar codigo.", null);
                }
            }
        }, "login-otp-start").start();
    }

    public static void resend(final int sessionId, final String mac, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // The session id is sent as given; this class neither extracts it from the
                    // start response nor stores it.
                    body.put("session_id", sessionId);
                    body.put("mac", mac);
                    JSONObject response = LoginAuthApi.post("resend_login_otp", body);
                    boolean success = response.optBoolean("success", false);
                    String message = response.optString("message", success ? "Codigo reenviado." : "Falha ao reenviar.");
                    if (success) {
                        FreeTrialOtpUiHelper.applyChannelFromJson(response);
                    }
                    post(callback, success, message, response);
                } catch (Throwable ignored) {
                    post(callback, false, "Erro ao reenviar.", null);
                }
            }
        }, "login-otp-resend").start();
    }

    public static void confirm(final int sessionId, final String otp, final String mac, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("session_id", sessionId);
                    body.put("otp", otp);
                    body.put("mac", mac);
                    // Unlike start and resend, confirm does not call FreeTrialOtpUiHelper; the
                    // caller receives the full response.
                    JSONObject response = LoginAuthApi.post("confirm_login_otp", body);
                    boolean success = response.optBoolean("success", false);
                    String message = response.optString("message", success ? "Login confirmado." : "Codigo invalido.");
                    post(callback, success, message, response);
                } catch (Throwable ignored) {
                    post(callback, false, "Erro ao confirmar codigo.", null);
                }
            }
        }, "login-otp-confirm").start();
    }

    /**
     * A null callback drops the result; otherwise it is called directly on the current worker
     * thread.
     */
    private static void post(final Callback callback, final boolean success, final String message, final JSONObject response) {
        if (callback == null) {
            return;
        }
        callback.onResult(success, message, response);
    }
}
