/*
 * Tracks one process-wide deadline, blockedUntilMs, before which resending an OTP code is refused,
 * and shows it on two buttons found by resource name. storeFromJson sets the deadline from an API
 * response, while isBlocked and toastIfBlocked read it. applyUi starts a once-a-second main-thread
 * tick that disables both buttons with a countdown label until the deadline passes, then enables
 * them again. All state is static, so the deadline outlives any single Activity.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Bloqueia reenvio de OTP apos envio bem-sucedido (60s) ou rate limit (campo retry_after_sec).
 */
public final class OtpResendCooldownHelper {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time in ms. It is 0 until the first store, which makes isBlocked false.
     */
    private static long blockedUntilMs;
    /**
     * The one active countdown tick, kept so that applyUi can remove the previous tick before
     * starting a new one.
     */
    private static Runnable tickRunnable;
    private static String resendButtonId = "btn_login_otp_resend";
    private static String trialCancelButtonId = "btn_free_trial_cancel";

    private OtpResendCooldownHelper() {}

    /** Atualiza cooldown a partir da resposta da API (retry_after_sec ou 60s apos sucesso). */
    public static void storeFromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        // retry_after_sec takes priority. For example, 30 sets the deadline to now + 30 000 ms
        // even when success is true. Only when that field is missing or not positive does
        // success=true give 60 s. A response with neither leaves the earlier deadline unchanged.
        int retry = json.optInt("retry_after_sec", 0);
        if (retry > 0) {
            blockedUntilMs = System.currentTimeMillis() + retry * 1000L;
            return;
        }
        if (json.optBoolean("success", false)) {
            blockedUntilMs = System.currentTimeMillis() + 60_000L;
        }
    }

    public static boolean isBlocked() {
        return System.currentTimeMillis() < blockedUntilMs;
    }

    /** Inicia contagem regressiva nos botoes de reenviar do login e teste gratuito. */
    public static void applyUi(final Activity act) {
        if (act == null) {
            return;
        }
        // Removing the old tick first keeps two loops from writing to the same buttons.
        if (tickRunnable != null) {
            HANDLER.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // The deadline is read fresh on every tick, so a storeFromJson between ticks
                // lengthens or shortens the countdown already shown.
                long left = blockedUntilMs - System.currentTimeMillis();
                if (left <= 0) {
                    enableButton(act, resendButtonId, "Reenviar codigo");
                    // When the wait is over, both buttons get the same "Reenviar codigo" label.
                    enableButton(act, trialCancelButtonId, "Reenviar codigo");
                    tickRunnable = null;
                    return;
                }
                // Rounding up avoids showing 0s while time remains: 1500 ms left reads "Aguarde
                // 2s" and 200 ms reads "Aguarde 1s".
                int sec = (int) Math.ceil(left / 1000.0);
                String label = "Aguarde " + sec + "s";
                disableButton(act, resendButtonId, label);
                disableButton(act, trialCancelButtonId, label);
                HANDLER.postDelayed(this, 1000);
            }
        };
        // The first tick is posted to the main looper instead of run directly, so the button
        // updates happen on the main thread.
        HANDLER.post(tickRunnable);
    }

    public static void toastIfBlocked(Activity act) {
        if (!isBlocked() || act == null) {
            return;
        }
        long left = blockedUntilMs - System.currentTimeMillis();
        // Uses the same rounding up as the tick, so the toast matches the countdown label.
        int sec = (int) Math.ceil(left / 1000.0);
        Toast.makeText(act, "Aguarde " + sec + "s para reenviar.", Toast.LENGTH_SHORT).show();
    }

    private static void disableButton(Activity act, String id, String label) {
        Button b = findButton(act, id);
        if (b == null) {
            return;
        }
        b.setEnabled(false);
        b.setAlpha(0.45f);
        b.setText(label);
    }

    private static void enableButton(Activity act, String id, String label) {
        Button b = findButton(act, id);
        if (b == null) {
            return;
        }
        b.setEnabled(true);
        b.setAlpha(1f);
        b.setText(label);
    }

    private static Button findButton(Activity act, String id) {
        // getIdentifier returns 0 when the package has no id of that name. The button is then
        // skipped, as it is when the view is missing or is not a Button.
        int rid = act.getResources().getIdentifier(id, "id", act.getPackageName());
        if (rid == 0) {
            return null;
        }
        View v = act.findViewById(rid);
        return v instanceof Button ? (Button) v : null;
    }
}
