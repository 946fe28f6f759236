/*
 * Picks Portuguese prompt text for the free-trial phone, e-mail and OTP steps, and remembers which
 * delivery channel the last server reply named. applyChannelFromJson writes the static lastChannel
 * that getOtpPromptMessage later reads, so a reply must be applied before the prompt can name its
 * channel. refreshOtpDialogMessage rewrites the on-screen message only while the free-trial modal
 * is visible and FreeTrialFlow, reached by reflection, reports mode 2. Resend cooldown calls are
 * passed straight to OtpResendCooldownHelper.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Texto humano para OTP/telefone do teste gratis.
 */
public final class FreeTrialOtpUiHelper {
    /**
     * Holds one normalized channel for the whole process: "email", "sms", "whatsapp" or empty.
     */
    private static String lastChannel = "";

    private FreeTrialOtpUiHelper() {
    }

    public static void applyChannelFromJson(JSONObject json) {
        // A null reply keeps the previous channel, unlike a reply with no channel information,
        // which clears it.
        if (json == null) return;
        String ch = json.optString("channel", "");
        // An explicit "channel" wins; otherwise the flags are checked in the order email, sms,
        // whatsapp, so a reply with both email_ok and sms_ok true yields "email".
        if (ch == null || ch.trim().isEmpty()) {
            if (json.optBoolean("email_delivered", false) || json.optBoolean("email_ok", false)) {
                ch = "email";
            } else if (json.optBoolean("sms_delivered", false) || json.optBoolean("sms_ok", false)) {
                ch = "sms";
            } else if (json.optBoolean("whatsapp_delivered", false) || json.optBoolean("whatsapp_ok", false)) {
                ch = "whatsapp";
            }
        }
        // Any unknown value clears the channel, e.g. "Telegram" becomes "", which makes the
        // prompts fall back to generic wording.
        lastChannel = normalizeChannel(ch);
    }

    public static String getPhoneStepMessage() {
        return "Informe um celular valido com DDD e depois seu e-mail. Enviaremos o codigo de confirmacao.";
    }

    public static String getEmailStepMessage() {
        return "Informe o e-mail para concluir. Enviaremos o codigo de confirmacao.";
    }

    /**
     * resumeMode selects the "already requested" wording that also points to the resend button; an
     * empty channel gets the generic text in either mode.
     */
    public static String getOtpPromptMessage(boolean resumeMode) {
        String ch = normalizeChannel(lastChannel);
        if (resumeMode) {
            if ("email".equals(ch)) {
                return "Voce ja solicitou teste gratis. Digite o codigo recebido no seu e-mail ou toque em Reenviar codigo.";
            }
            if ("sms".equals(ch)) {
                return "Voce ja solicitou teste gratis. Digite o codigo recebido por SMS no seu celular ou toque em Reenviar codigo.";
            }
            if ("whatsapp".equals(ch)) {
                return "Voce ja solicitou teste gratis. Digite o codigo recebido no seu WhatsApp ou toque em Reenviar codigo.";
            }
            return "Voce ja solicitou teste gratis. Digite o codigo OTP recebido ou toque em Reenviar codigo.";
        }
        if ("email".equals(ch)) {
            return "Digite o codigo de confirmacao enviado para o seu e-mail.";
        }
        if ("sms".equals(ch)) {
            return "Digite o codigo de confirmacao enviado por SMS no seu celular.";
        }
        if ("whatsapp".equals(ch)) {
            return "Digite o codigo de confirmacao enviado no seu WhatsApp.";
        }
        return "Digite o codigo de confirmacao que voce recebeu.";
    }

    public static void storeResendCooldownFromJson(JSONObject json) {
        OtpResendCooldownHelper.storeFromJson(json);
    }

    public static boolean isResendBlocked() {
        return OtpResendCooldownHelper.isBlocked();
    }

    public static void applyResendCooldownUi(final Activity activity) {
        OtpResendCooldownHelper.applyUi(activity);
    }

    /**
     * Does nothing when the activity is null or the modal is absent or hidden; any reflection
     * failure is swallowed and leaves the text as it was.
     */
    public static void refreshOtpDialogMessage(Activity activity) {
        if (activity == null) return;
        View modal = activity.findViewById(resId(activity, "modal_free_trial"));
        if (modal == null || modal.getVisibility() != View.VISIBLE) {
            return;
        }
        try {
            Class<?> flow = Class.forName("com.belbenix.unitvpro.FreeTrialFlow");
            Method getMode = flow.getMethod("getModalMode");
            Object modal_mode = getMode.invoke(null);
            // Only an Integer mode equal to 2 goes on; a null or non-Integer result returns too.
            if (!(modal_mode instanceof Integer) || ((Integer) modal_mode).intValue() != 2) {
                return;
            }
            // Resume stays false when the getter returns anything but a Boolean.
            boolean resume = false;
            Method getResume = flow.getMethod("getOtpResumeMode");
            Object resumeValue = getResume.invoke(null);
            if (resumeValue instanceof Boolean) {
                resume = ((Boolean) resumeValue).booleanValue();
            }
            View tv = activity.findViewById(resId(activity, "tv_free_trial_message"));
            if (tv instanceof TextView) {
                ((TextView) tv).setText(getOtpPromptMessage(resume));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trims and lowercases before matching, so " SMS " becomes "sms"; null and unsupported values
     * become "".
     */
    private static String normalizeChannel(String channel) {
        if (channel == null) return "";
        channel = channel.trim().toLowerCase();
        if ("email".equals(channel) || "sms".equals(channel) || "whatsapp".equals(channel)) {
            return channel;
        }
        return "";
    }

    /**
     * Resolves a view id by its resource name at runtime; getIdentifier returns 0 when the name
     * does not exist.
     */
    private static int resId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
