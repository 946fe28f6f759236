package com.belbenix.unitvpro;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Modal do teste gratis na LoginActivity: celular, e-mail e codigo de confirmacao. O pedido vai
 * ao painel com o MAC do aparelho; a liberacao do teste e decidida pelo painel.
 */
public final class FreeTrialFlow {

    private static final int MODE_HIDDEN = 0;
    private static final int MODE_PHONE = 1;
    /** The helpers read 2 as the code (OTP) step. */
    private static final int MODE_OTP = 2;
    private static final int MODE_EMAIL = 3;

    private static int modalMode = MODE_HIDDEN;
    private static boolean otpResumeMode;
    private static int pendingTrialId;
    /** The phone typed in the first step, sent with the e-mail of the second. */
    private static String phone = "";

    private FreeTrialFlow() {}

    public static int getModalMode() {
        return modalMode;
    }

    public static boolean getOtpResumeMode() {
        return otpResumeMode;
    }

    public static void setPendingTrialId(int trialId) {
        pendingTrialId = trialId;
    }

    public static void showPhoneStep(LoginActivity activity) {
        phone = "";
        show(activity, MODE_PHONE, FreeTrialOtpUiHelper.getPhoneStepMessage(), "DDD + celular",
                InputType.TYPE_CLASS_PHONE);
    }

    public static void showOtpDialog(LoginActivity activity) {
        otpResumeMode = false;
        showOtp(activity);
    }

    public static void showOtpResumeDialog(LoginActivity activity) {
        otpResumeMode = true;
        showOtp(activity);
    }

    public static void hideModal(LoginActivity activity) {
        modalMode = MODE_HIDDEN;
        View modal = activity.findViewById(R.id.modal_free_trial);
        if (modal != null) modal.setVisibility(View.GONE);
    }

    /** Pergunta ao painel se este MAC tem teste pendente e, se tiver, retoma o codigo. */
    public static void checkPendingOnOpen(final LoginActivity activity) {
        final String mac = LoginAuthApi.getMac(activity);
        if (mac.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = LoginAuthApi.post("check_pending_free_trial", body(mac));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FreeTrialPendingHelper.handleCheckPendingResponse(activity, json, false);
                    }
                });
            }
        }, "free-trial-pending").start();
    }

    public static void toast(LoginActivity activity, String message) {
        LoginAuthUiHelper.toast(activity, message);
    }

    private static void showOtp(LoginActivity activity) {
        show(activity, MODE_OTP, FreeTrialOtpUiHelper.getOtpPromptMessage(otpResumeMode), "Codigo",
                InputType.TYPE_CLASS_NUMBER);
        OtpResendCooldownHelper.applyUi(activity);
    }

    private static void show(final LoginActivity activity, int mode, String message, String hint,
                             int inputType) {
        modalMode = mode;
        ((TextView) activity.findViewById(R.id.tv_free_trial_message)).setText(message);
        EditText input = activity.findViewById(R.id.et_free_trial_input);
        input.setText("");
        input.setHint(hint);
        input.setInputType(inputType);
        Button confirm = activity.findViewById(R.id.btn_free_trial_confirm);
        Button cancel = activity.findViewById(R.id.btn_free_trial_cancel);
        confirm.setText(mode == MODE_OTP ? "CONFIRMAR" : "CONTINUAR");
        // In the code step the second button resends the code, as OtpResendCooldownHelper labels it.
        cancel.setText(mode == MODE_OTP ? "Reenviar codigo" : "Cancelar");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(activity);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modalMode == MODE_OTP) resend(activity);
                else hideModal(activity);
            }
        });
        LoginFocusHelper.setupFreeTrialModal(activity);
        activity.findViewById(R.id.modal_free_trial).setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    private static void onConfirm(LoginActivity activity) {
        String value = ((EditText) activity.findViewById(R.id.et_free_trial_input)).getText().toString().trim();
        if (value.isEmpty()) {
            toast(activity, modalMode == MODE_PHONE ? "Informe o celular com DDD."
                    : modalMode == MODE_EMAIL ? "Informe o e-mail." : "Informe o codigo.");
            return;
        }
        if (modalMode == MODE_PHONE) {
            phone = value;
            show(activity, MODE_EMAIL, FreeTrialOtpUiHelper.getEmailStepMessage(), "seu@email.com",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (modalMode == MODE_EMAIL) {
            start(activity, value);
        } else if (modalMode == MODE_OTP) {
            confirm(activity, value);
        }
    }

    private static void start(final LoginActivity activity, final String email) {
        final String mac = LoginAuthApi.getMac(activity);
        if (mac.isEmpty()) {
            toast(activity, "MAC do dispositivo indisponivel.");
            return;
        }
        LoginLoadingModal.show(activity, "Enviando codigo...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject req = body(mac);
                try {
                    req.put("phone", phone);
                    req.put("email", email);
                } catch (Exception ignored) {
                }
                DeviceInfoHelper.appendToTrialRequest(activity, req, mac);
                final JSONObject json = LoginAuthApi.post("start_free_trial", req);
                final boolean ok = json.optBoolean("success", false);
                FreeTrialPendingHelper.setLastStartResumed(json.optBoolean("resumed", false));
                OtpResendCooldownHelper.storeFromJson(json);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) FreeTrialPendingHelper.applyPendingFromJson(activity, json);
                        FreeTrialPendingHelper.handleStartUiResult(activity, ok,
                                json.optString("message", ok ? "Codigo enviado." : "Falha ao solicitar teste."));
                    }
                });
            }
        }, "free-trial-start").start();
    }

    private static void confirm(final LoginActivity activity, final String otp) {
        final String mac = LoginAuthApi.getMac(activity);
        LoginLoadingModal.show(activity, "Validando codigo...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject req = body(mac);
                try {
                    req.put("trial_id", pendingTrialId);
                    req.put("otp", otp);
                } catch (Exception ignored) {
                }
                final JSONObject json = LoginAuthApi.post("confirm_free_trial", req);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginLoadingModal.hide(activity);
                        if (!json.optBoolean("success", false)) {
                            toast(activity, json.optString("message", "Codigo invalido."));
                            return;
                        }
                        hideModal(activity);
                        FreeTrialPendingHelper.clearPending(activity);
                        LoginAuthFinishHelper.finishWithCredentials(activity, json);
                    }
                });
            }
        }, "free-trial-confirm").start();
    }

    private static void resend(final LoginActivity activity) {
        if (OtpResendCooldownHelper.isBlocked()) {
            OtpResendCooldownHelper.toastIfBlocked(activity);
            return;
        }
        final String mac = LoginAuthApi.getMac(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject req = body(mac);
                try {
                    req.put("trial_id", pendingTrialId);
                } catch (Exception ignored) {
                }
                final JSONObject json = LoginAuthApi.post("resend_free_trial", req);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (json.optBoolean("success", false)) {
                            FreeTrialOtpUiHelper.applyChannelFromJson(json);
                            FreeTrialOtpUiHelper.refreshOtpDialogMessage(activity);
                        }
                        OtpResendCooldownHelper.storeFromJson(json);
                        OtpResendCooldownHelper.applyUi(activity);
                        toast(activity, json.optString("message", ""));
                    }
                });
            }
        }, "free-trial-resend").start();
    }

    private static JSONObject body(String mac) {
        JSONObject body = new JSONObject();
        try {
            body.put("mac", mac);
        } catch (Exception ignored) {
        }
        return body;
    }
}
