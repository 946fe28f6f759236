/*
 * Runs the login screen of a TV app. It offers two modes: contact login, where a code (OTP) is
 * sent by phone or e-mail, and recharge-code redemption, plus a flow that links a phone or e-mail
 * to an account. attach hides the MAC panel, wires every button, tab and key listener, and builds
 * the D-pad focus chain. User actions go through onAccess, onSendOtp, onConfirm or confirmRecharge
 * to the flow helpers, and each helper callback is moved onto the UI thread with runOnUiThread.
 * Mode, channel, OTP session, link state and the busy flag live in static fields, so they are
 * shared by every call and outlast any single Activity. Views are looked up by resource name, and
 * each step skips views the layout does not define.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * UI da tela de login: acesso por contato (OTP), codigo de recarga e vinculo de conta.
 */
public final class LoginAuthUiHelper {

    /**
     * Contact mode shows the contact field and sends an OTP. Recharge mode shows the code field
     * and redeems it directly, with no OTP step.
     */
    private static final int MODE_CONTACT = 0;
    private static final int MODE_RECHARGE = 1;

    /**
     * The channel decides whether the typed contact is sent as the phone argument or the e-mail
     * argument; the other argument is sent empty.
     */
    private static final int CHANNEL_PHONE = 0;
    private static final int CHANNEL_EMAIL = 1;

    /**
     * attach never resets these static fields, so opening the screen again keeps the last mode,
     * channel, link state and OTP session.
     */
    private static int loginMode = MODE_CONTACT;
    private static int channel = CHANNEL_PHONE;
    /**
     * A value of zero or less means no OTP session is open. It is set from "session_id" after a
     * successful send, read by confirm and resend, and cleared by every mode or channel switch.
     */
    static int otpSessionId = 0;
    /**
     * Client id taken from a recharge response that suggested linking, and passed to
     * LinkAccountFlowHelper.start; it is 0 when linking was started by hand.
     */
    private static int linkClientId = 0;
    /**
     * When true, send and confirm go through LinkAccountFlowHelper instead of LoginOtpFlowHelper,
     * the channel tabs are hidden, and the modal text and confirm label change.
     */
    static boolean linkFlow = false;
    /**
     * Guards against double submission. setBusy sets it before each request, and the callbacks
     * clear it, except after a successful login or redeem.
     */
    private static boolean busy = false;

    private LoginAuthUiHelper() {}

    /**
     * The order matters: applyChannelUi runs after the wiring and clears the contact field and OTP
     * session, and requestInitialFocus runs last, posted after layout. applyModeUi calls
     * setupDpadFocus again, so the focus links match the current mode and visibility.
     */
    public static void attach(final Activity activity) {
        if (activity == null) return;

        LoginInputHelper.prepareLoginWindow(activity);

        ensureUserModeUi(activity);
        populateMacFooter(activity);
        wireTabs(activity);
        wireChannelTabs(activity);
        wireActions(activity);
        wireOtpModal(activity);
        setupTouchScroll(activity);
        setupDpadFocus(activity);
        applyModeUi(activity);
        applyChannelUi(activity);
        showDeviceBlockNotice(activity);
        requestInitialFocus(activity);
    }

    /** Mostra o aviso de aparelho bloqueado recebido pela Intent. */
    private static void showDeviceBlockNotice(Activity activity) {
        // The notice appears only when the blocked flag is true and the message is non-empty; a
        // flag with no message shows nothing.
        if (activity == null || activity.getIntent() == null) return;
        if (!activity.getIntent().getBooleanExtra("unitv_device_blocked", false)) return;
        String msg = activity.getIntent().getStringExtra("unitv_device_block_msg");
        if (msg != null && !msg.isEmpty()) {
            toast(activity, msg);
        }
    }

    /**
     * The MAC panel is always hidden and the contact panel shown here; applyModeUi later decides
     * between the contact and recharge panels.
     */
    private static void ensureUserModeUi(final Activity activity) {
        View macLayout = activity.findViewById(id(activity, "layout_mac_login"));
        View userLayout = activity.findViewById(id(activity, "layout_contact_login"));
        if (macLayout != null) macLayout.setVisibility(View.GONE);
        if (userLayout != null) userLayout.setVisibility(View.VISIBLE);

        Button btnLogin = (Button) activity.findViewById(id(activity, "btn_login"));
        if (btnLogin != null) {
            btnLogin.setVisibility(View.VISIBLE);
            btnLogin.setText("ACESSAR");
        }
    }

    private static void populateMacFooter(Activity activity) {
        TextView tv = (TextView) activity.findViewById(id(activity, "tv_login_mac_footer"));
        if (tv == null) return;
        // When getMac returns an empty string, the footer shows "MAC: --" instead of a blank
        // address.
        String mac = LoginAuthApi.getMac(activity);
        if (mac.isEmpty()) {
            tv.setText("MAC: --");
        } else {
            tv.setText("MAC: " + mac);
        }
    }

    /**
     * Both the wrapper views and the inner buttons get the same handler, so either one switches
     * mode. Each switch clears linkFlow and otpSessionId, so a code sent in the other mode cannot
     * be confirmed afterwards.
     */
    private static void wireTabs(final Activity activity) {
        final View contactWrap = activity.findViewById(id(activity, "tab_mode_contact_wrap"));
        final View rechargeWrap = activity.findViewById(id(activity, "tab_mode_recharge_wrap"));

        if (contactWrap != null) {
            contactWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginMode = MODE_CONTACT;
                    linkFlow = false;
                    otpSessionId = 0;
                    applyModeUi(activity);
                }
            });
            // The wrappers get an explicit key listener, so D-pad center or Enter on a focused
            // wrapper calls performClick and reaches the listener above.
            bindDpadActivate(contactWrap);
        }
        if (rechargeWrap != null) {
            rechargeWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginMode = MODE_RECHARGE;
                    linkFlow = false;
                    otpSessionId = 0;
                    applyModeUi(activity);
                }
            });
            bindDpadActivate(rechargeWrap);
        }

        Button btnC = (Button) activity.findViewById(id(activity, "btn_mode_contact"));
        Button btnR = (Button) activity.findViewById(id(activity, "btn_mode_recharge"));
        if (btnC != null) {
            btnC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginMode = MODE_CONTACT;
                    linkFlow = false;
                    otpSessionId = 0;
                    applyModeUi(activity);
                }
            });
        }
        if (btnR != null) {
            btnR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginMode = MODE_RECHARGE;
                    linkFlow = false;
                    otpSessionId = 0;
                    applyModeUi(activity);
                }
            });
        }
    }

    /**
     * Switching channel resets the OTP session, and applyChannelUi clears the typed contact.
     * linkFlow is left as it is, so a link in progress carries on through the other channel.
     */
    private static void wireChannelTabs(final Activity activity) {
        Button btnPhone = (Button) activity.findViewById(id(activity, "btn_channel_phone"));
        Button btnEmail = (Button) activity.findViewById(id(activity, "btn_channel_email"));
        if (btnPhone != null) {
            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channel = CHANNEL_PHONE;
                    otpSessionId = 0;
                    applyChannelUi(activity);
                }
            });
        }
        if (btnEmail != null) {
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channel = CHANNEL_EMAIL;
                    otpSessionId = 0;
                    applyChannelUi(activity);
                }
            });
        }
    }

    /**
     * Both send buttons go to onAccess. applyModeUi always hides btn_send_otp, so in practice
     * btn_login is the entry point in both modes.
     */
    private static void wireActions(final Activity activity) {
        Button btnSend = (Button) activity.findViewById(id(activity, "btn_send_otp"));
        if (btnSend != null) {
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAccess(activity);
                }
            });
        }
        Button btnLogin = (Button) activity.findViewById(id(activity, "btn_login"));
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAccess(activity);
                }
            });
        }
        // Starts a link by hand: the user picks phone or e-mail in a dialog, without a prior
        // recharge.
        Button btnLink = (Button) activity.findViewById(id(activity, "btn_link_account"));
        if (btnLink != null) {
            btnLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startManualLink(activity);
                }
            });
        }
    }

    private static void wireOtpModal(final Activity activity) {
        Button confirm = (Button) activity.findViewById(id(activity, "btn_login_otp_confirm"));
        Button cancel = (Button) activity.findViewById(id(activity, "btn_login_otp_cancel"));
        Button resend = (Button) activity.findViewById(id(activity, "btn_login_otp_resend"));
        if (confirm != null) {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirm(activity);
                }
            });
        }
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOtpModal(activity);
                }
            });
        }
        if (resend != null) {
            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onResendOtp(activity);
                }
            });
        }

        // One listener serves the modal fields: BACK on key-down closes the modal and any other
        // key falls through. setupDpadFocus later calls setOnKeyListener on et_otp, which replaces
        // this listener on that field; BACK then goes through interceptBackKey instead.
        View.OnKeyListener modalKeys = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (BackKeyKit.isBackKey(keyCode)) {
                    hideOtpModal(activity);
                    return true;
                }
                return false;
            }
        };
        EditText etOtp = (EditText) activity.findViewById(id(activity, "et_otp"));
        if (etOtp != null) etOtp.setOnKeyListener(modalKeys);
        if (confirm != null) confirm.setOnKeyListener(modalKeys);
        if (cancel != null) cancel.setOnKeyListener(modalKeys);
        if (resend != null) resend.setOnKeyListener(modalKeys);

        wireOtpModalFocus(activity);
    }

    /**
     * Links focus inside the modal: the code field sits above cancel and confirm, cancel and
     * confirm point to each other, and resend sits below. linkFocus checks only the target's own
     * visibility, not its parents'.
     */
    private static void wireOtpModalFocus(Activity activity) {
        View et = activity.findViewById(id(activity, "et_otp"));
        View confirm = activity.findViewById(id(activity, "btn_login_otp_confirm"));
        View cancel = activity.findViewById(id(activity, "btn_login_otp_cancel"));
        View resend = activity.findViewById(id(activity, "btn_login_otp_resend"));
        if (et != null && confirm != null) {
            linkFocus(et, confirm, View.FOCUS_DOWN);
            linkFocus(confirm, et, View.FOCUS_UP);
            linkFocus(cancel, et, View.FOCUS_UP);
        }
        if (cancel != null && confirm != null) {
            linkFocus(cancel, confirm, View.FOCUS_RIGHT);
            linkFocus(confirm, cancel, View.FOCUS_LEFT);
        }
        if (confirm != null && resend != null) {
            linkFocus(confirm, resend, View.FOCUS_DOWN);
            linkFocus(cancel, resend, View.FOCUS_DOWN);
            linkFocus(resend, confirm, View.FOCUS_UP);
        }
    }

    /**
     * Recharge mode needs a MAC before redeeming. Contact mode hands over to onSendOtp, which
     * checks the contact and the MAC itself.
     */
    private static void onAccess(final Activity activity) {
        if (busy) return;
        if (loginMode == MODE_RECHARGE) {
            String mac = LoginAuthApi.getMac(activity);
            if (mac.isEmpty()) {
                toast(activity, "MAC do dispositivo indisponivel.");
                return;
            }
            confirmRecharge(activity, mac);
            return;
        }
        onSendOtp(activity);
    }

    /**
     * The message uses the trimmed contact the user typed, or "seu celular" / "seu e-mail" when
     * the field is empty. The link flow changes both the message prefix and the confirm label.
     */
    private static void showOtpModal(final Activity activity) {
        EditText et = (EditText) activity.findViewById(id(activity, "et_contact"));
        String contact = et != null ? safe(et.getText().toString()) : "";
        TextView msg = (TextView) activity.findViewById(id(activity, "tv_login_otp_message"));
        if (msg != null) {
            if (contact.isEmpty()) {
                contact = channel == CHANNEL_PHONE ? "seu celular" : "seu e-mail";
            }
            String prefix = linkFlow ? "Codigo de vinculo enviado para " : "Enviamos um codigo para ";
            msg.setText(prefix + contact + ".");
        }
        Button confirm = (Button) activity.findViewById(id(activity, "btn_login_otp_confirm"));
        if (confirm != null) {
            confirm.setText(linkFlow ? "VINCULAR" : "ACESSAR");
        }
        View modal = activity.findViewById(id(activity, "modal_login_otp"));
        if (modal != null) modal.setVisibility(View.VISIBLE);

        // Blocks focus in the main scroll area, so the D-pad cannot move focus from the open modal
        // to fields behind it.
        setMainContentFocusEnabled(activity, false);

        final EditText otp = (EditText) activity.findViewById(id(activity, "et_otp"));
        if (otp != null) {
            otp.setText("");
            otp.setVisibility(View.VISIBLE);
            otp.setFocusable(true);
            otp.setFocusableInTouchMode(true);
            // The keyboard request is posted, so it runs after the modal has become visible and
            // the field has been laid out.
            otp.post(new Runnable() {
                @Override
                public void run() {
                    LoginInputHelper.showKeyboardFor(activity, otp);
                }
            });
        }
    }

    /**
     * Does not clear otpSessionId, so a later resend or confirm still uses the same session. Focus
     * on btn_login is posted, so it runs after descendant focus has been restored.
     */
    static void hideOtpModal(Activity activity) {
        View modal = activity.findViewById(id(activity, "modal_login_otp"));
        if (modal != null) modal.setVisibility(View.GONE);
        setMainContentFocusEnabled(activity, true);
        final View btnLogin = activity.findViewById(id(activity, "btn_login"));
        if (btnLogin != null) {
            btnLogin.post(new Runnable() {
                @Override
                public void run() {
                    btnLogin.requestFocus();
                }
            });
        }
    }

    private static void setMainContentFocusEnabled(Activity activity, boolean enabled) {
        View scroll = activity.findViewById(id(activity, "login_scroll"));
        // FOCUS_BLOCK_DESCENDANTS stops every child of login_scroll from taking focus;
        // FOCUS_AFTER_DESCENDANTS restores normal focus search.
        if (scroll instanceof ViewGroup) {
            ((ViewGroup) scroll).setDescendantFocusability(
                    enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /** Tenta fechar modais/teclado da tela de login. Retorna true se consumiu o BACK. */
    public static boolean handleBackPress(Activity activity) {
        if (activity == null) return false;
        // Only one layer closes per BACK press, checked in this order: the on-screen TV keyboard,
        // then the OTP modal, then the free-trial modal. Returning false lets the caller handle
        // BACK in its usual way.
        if (TvLoginKeyboardHelper.isShowing()) {
            TvLoginKeyboardHelper.dismiss();
            return true;
        }
        View otpModal = activity.findViewById(id(activity, "modal_login_otp"));
        if (otpModal != null && otpModal.getVisibility() == View.VISIBLE) {
            hideOtpModal(activity);
            return true;
        }
        View trialModal = activity.findViewById(id(activity, "modal_free_trial"));
        if (trialModal != null && trialModal.getVisibility() == View.VISIBLE) {
            trialModal.setVisibility(View.GONE);
            setMainContentFocusEnabled(activity, true);
            return true;
        }
        return false;
    }

    /** Trata BACK (ACTION_DOWN) fechando teclado/modais da tela de login. */
    public static boolean interceptBackKey(Activity activity, KeyEvent event) {
        if (activity == null || event == null) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (!BackKeyKit.isBackKey(event.getKeyCode())) return false;
        // Repeats of a held BACK are consumed without action, so holding the key closes one layer
        // instead of several and does not pass through to the Activity.
        if (event.getRepeatCount() > 0) return true;
        return handleBackPress(activity);
    }

    /**
     * Only BACK is intercepted at dispatch level; every other key returns false and goes on to
     * normal dispatch.
     */
    public static boolean interceptDispatchKeyEvent(Activity activity, KeyEvent event) {
        if (interceptBackKey(activity, event)) return true;
        return false;
    }

    /**
     * Channel tabs show only in contact mode outside a link flow. The login button reads "ACESSAR"
     * in contact mode and "ATIVAR" in recharge mode. The focus chain is rebuilt at the end because
     * it depends on the mode and on which views are visible.
     */
    static void applyModeUi(Activity activity) {
        View userLayout = activity.findViewById(id(activity, "layout_contact_login"));
        View rechargeLayout = activity.findViewById(id(activity, "layout_recharge_login"));
        View channelTabs = activity.findViewById(id(activity, "login_channel_tabs"));
        Button btnSend = (Button) activity.findViewById(id(activity, "btn_send_otp"));
        Button btnLogin = (Button) activity.findViewById(id(activity, "btn_login"));

        boolean contactMode = loginMode == MODE_CONTACT;
        if (userLayout != null) {
            userLayout.setVisibility(contactMode ? View.VISIBLE : View.GONE);
        }
        if (rechargeLayout != null) {
            rechargeLayout.setVisibility(contactMode ? View.GONE : View.VISIBLE);
        }
        if (channelTabs != null) {
            channelTabs.setVisibility(contactMode && !linkFlow ? View.VISIBLE : View.GONE);
        }
        if (btnSend != null) {
            btnSend.setVisibility(View.GONE);
        }
        if (btnLogin != null) {
            if (contactMode) {
                btnLogin.setText("ACESSAR");
            } else {
                btnLogin.setText("ATIVAR");
            }
        }
        applyModeTabStyle(activity, contactMode);
        setupDpadFocus(activity);
    }

    private static void applyModeTabStyle(Activity activity, boolean contactMode) {
        TextView tabContact = (TextView) activity.findViewById(id(activity, "tab_mode_contact"));
        TextView tabRecharge = (TextView) activity.findViewById(id(activity, "tab_mode_recharge"));
        View indContact = activity.findViewById(id(activity, "view_tab_contact_indicator"));
        View indRecharge = activity.findViewById(id(activity, "view_tab_recharge_indicator"));

        if (tabContact != null) {
            // The active tab is opaque white and bold; the inactive one is white with alpha 0xCC
            // and normal weight.
            tabContact.setTextColor(contactMode ? 0xFFFFFFFF : 0xCCFFFFFF);
            tabContact.setTypeface(null, contactMode ? android.graphics.Typeface.BOLD
                    : android.graphics.Typeface.NORMAL);
        }
        if (tabRecharge != null) {
            tabRecharge.setTextColor(contactMode ? 0xCCFFFFFF : 0xFFFFFFFF);
            tabRecharge.setTypeface(null, contactMode ? android.graphics.Typeface.NORMAL
                    : android.graphics.Typeface.BOLD);
        }
        // The indicators use INVISIBLE rather than GONE, so both keep their space and the tab row
        // does not shift when the mode changes.
        if (indContact != null) indContact.setVisibility(contactMode ? View.VISIBLE : View.INVISIBLE);
        if (indRecharge != null) indRecharge.setVisibility(contactMode ? View.INVISIBLE : View.VISIBLE);
    }

    private static void applyChannelUi(Activity activity) {
        EditText et = (EditText) activity.findViewById(id(activity, "et_contact"));
        Button btnPhone = (Button) activity.findViewById(id(activity, "btn_channel_phone"));
        Button btnEmail = (Button) activity.findViewById(id(activity, "btn_channel_email"));
        boolean phone = channel == CHANNEL_PHONE;
        if (et != null) {
            et.setHint(phone ? "DDD + celular" : "seu@email.com");
            et.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            et.setText("");
        }
        styleChannelTab(btnPhone, phone);
        styleChannelTab(btnEmail, !phone);

        EditText otp = (EditText) activity.findViewById(id(activity, "et_otp"));
        if (otp != null) {
            otp.setText("");
            otp.setVisibility(View.GONE);
        }
        otpSessionId = 0;
    }

    private static void styleChannelTab(Button button, boolean active) {
        if (button == null) return;
        // Marks the active channel button as selected, so any state-based background can show it.
        button.setSelected(active);
        button.setTextColor(active ? 0xFFFFFFFF : 0xCCFFFFFF);
    }

    static void onResendOtp(final Activity activity) {
        // While busy or inside the cooldown, nothing is sent and only
        // OtpResendCooldownHelper.toastIfBlocked is called.
        if (busy || OtpResendCooldownHelper.isBlocked()) {
            OtpResendCooldownHelper.toastIfBlocked(activity);
            return;
        }
        // Without an open session, a resend becomes a fresh send, which requires a typed contact.
        if (otpSessionId <= 0) {
            onSendOtp(activity);
            return;
        }
        final String mac = LoginAuthApi.getMac(activity);
        if (mac.isEmpty()) {
            toast(activity, "MAC do dispositivo indisponivel.");
            return;
        }
        setBusy(activity, true, "Reenviando codigo...");
        LoginOtpFlowHelper.resend(otpSessionId, mac, new LoginOtpFlowHelper.Callback() {
            @Override
            public void onResult(final boolean ok, final String message, final JSONObject data) {
                // Every state and view change in the callback is wrapped in runOnUiThread, so it
                // runs on the UI thread whatever thread the helper calls back on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBusy(activity, false);
                        // Cooldown data is stored from any response that carries data, failures
                        // included.
                        if (data != null) {
                            OtpResendCooldownHelper.storeFromJson(data);
                            OtpResendCooldownHelper.applyUi(activity);
                        }
                        toast(activity, message);
                    }
                });
            }
        });
    }

    private static void onSendOtp(final Activity activity) {
        if (busy) return;
        EditText et = (EditText) activity.findViewById(id(activity, "et_contact"));
        // The contact is trimmed, and a null text counts as empty.
        String contact = et != null ? safe(et.getText().toString()) : "";
        if (contact.isEmpty()) {
            toast(activity, channel == CHANNEL_PHONE ? "Informe o celular com DDD." : "Informe o e-mail.");
            return;
        }
        String mac = LoginAuthApi.getMac(activity);
        if (mac.isEmpty()) {
            toast(activity, "MAC do dispositivo indisponivel.");
            return;
        }

        setBusy(activity, true, "Enviando codigo...");
        final String phone = channel == CHANNEL_PHONE ? contact : "";
        final String email = channel == CHANNEL_EMAIL ? contact : "";

        if (linkFlow) {
            // The link start also sends linkClientId, which is the client from a recharge offer or
            // 0 for a manual link.
            LinkAccountFlowHelper.start(phone, email, mac, linkClientId, new LinkAccountFlowHelper.Callback() {
                @Override
                public void onResult(final boolean ok, final String message, final JSONObject data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBusy(activity, false);
                            if (data != null) {
                                OtpResendCooldownHelper.storeFromJson(data);
                                OtpResendCooldownHelper.applyUi(activity);
                            }
                            if (!ok) {
                                toast(activity, message);
                                return;
                            }
                            // A missing "session_id" gives 0. The modal still opens, but onConfirm
                            // then sees otpSessionId <= 0 and asks the user to send a code.
                            otpSessionId = data != null ? data.optInt("session_id", 0) : 0;
                            showOtpModal(activity);
                            toast(activity, message);
                        }
                    });
                }
            });
        } else {
            LoginOtpFlowHelper.start(phone, email, mac, new LoginOtpFlowHelper.Callback() {
                @Override
                public void onResult(final boolean ok, final String message, final JSONObject data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBusy(activity, false);
                            if (data != null) {
                                OtpResendCooldownHelper.storeFromJson(data);
                                OtpResendCooldownHelper.applyUi(activity);
                            }
                            if (!ok) {
                                toast(activity, message);
                                return;
                            }
                            // Same handling as the link branch: a missing "session_id" gives 0,
                            // and a later confirm is refused until a new code is sent.
                            otpSessionId = data != null ? data.optInt("session_id", 0) : 0;
                            showOtpModal(activity);
                            toast(activity, message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns false when the response does not look like a device limit, and the caller then shows
     * its own toast. Returns true when it takes over: it closes the modal and lets
     * LoginDeviceLimitHelper list the devices, passing the retry OTP ("" for recharge) and the
     * current session.
     */
    private static boolean handleDeviceLimit(final Activity activity, final String mac,
            JSONObject data, final String retryOtp) {
        if (!LoginDeviceLimitHelper.looksLikeDeviceLimit(data)) {
            return false;
        }
        // Runs once a device slot has been freed. It closes the modal, clears busy, starts the
        // sync progress and finishes login with the MAC, OTP and message supplied by the helper.
        LoginDeviceLimitHelper.FreedCallback freed = new LoginDeviceLimitHelper.FreedCallback() {
            @Override
            public void onDeviceFreed(String nextMac, String otp, String successMessage) {
                hideOtpModal(activity);
                setBusy(activity, false);
                showLoginSyncStart(activity);
                LoginAuthFinishHelper.finishWithCredentials(activity, nextMac, otp, successMessage);
            }
        };
        hideOtpModal(activity);
        // busy is set again here, after the caller cleared it, so the loading modal covers the
        // device lookup.
        setBusy(activity, true, "Carregando aparelhos...");
        LoginDeviceLimitHelper.resolveAndOpen(activity, mac, data, otpSessionId, retryOtp, freed,
                new LoginDeviceLimitHelper.ResolveCallback() {
                    @Override
                    public void onResolved(boolean openedList, String message) {
                        // Both outcomes clear busy. A message is shown only when no list opened
                        // and the message is non-empty.
                        if (openedList) {
                            setBusy(activity, false);
                            return;
                        }
                        setBusy(activity, false);
                        if (message != null && message.length() > 0) {
                            toast(activity, message);
                        }
                    }
                });
        return true;
    }

    /**
     * The modal confirm button also serves recharge mode, where it redeems the code instead of
     * checking an OTP.
     */
    private static void onConfirm(final Activity activity) {
        if (busy) return;
        final String mac = LoginAuthApi.getMac(activity);
        if (mac.isEmpty()) {
            toast(activity, "MAC do dispositivo indisponivel.");
            return;
        }
        if (loginMode == MODE_RECHARGE) {
            confirmRecharge(activity, mac);
            return;
        }

        EditText etOtp = (EditText) activity.findViewById(id(activity, "et_otp"));
        final String otp = etOtp != null ? safe(etOtp.getText().toString()) : "";
        // Both an open session and a non-empty code are required before any request is made.
        if (otpSessionId <= 0 || otp.isEmpty()) {
            toast(activity, "Envie e informe o codigo OTP.");
            return;
        }

        setBusy(activity, true, "Validando acesso...");
        if (linkFlow) {
            LinkAccountFlowHelper.confirm(otpSessionId, otp, mac, new LinkAccountFlowHelper.Callback() {
                @Override
                public void onResult(final boolean ok, final String message, final JSONObject data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The link branch clears busy before checking the result, because it
                            // stays on this screen in both outcomes.
                            setBusy(activity, false);
                            if (!ok) {
                                if (handleDeviceLimit(activity, mac, data, otp)) {
                                    return;
                                }
                                toast(activity, message);
                                return;
                            }
                            // A successful link leaves the user on this screen: link state and
                            // session are cleared and the UI goes back to plain contact mode.
                            linkFlow = false;
                            linkClientId = 0;
                            otpSessionId = 0;
                            hideOtpModal(activity);
                            toast(activity, message);
                            applyModeUi(activity);
                        }
                    });
                }
            });
        } else {
            LoginOtpFlowHelper.confirm(otpSessionId, otp, mac, new LoginOtpFlowHelper.Callback() {
                @Override
                public void onResult(final boolean ok, final String message, final JSONObject data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success busy is not cleared, so the loading modal stays up and
                            // further taps are ignored while finishWithCredentials runs.
                            if (!ok) {
                                setBusy(activity, false);
                                if (handleDeviceLimit(activity, mac, data, otp)) {
                                    return;
                                }
                                toast(activity, message);
                                return;
                            }
                            LoginAuthFinishHelper.finishWithCredentials(activity, data);
                        }
                    });
                }
            });
        }
    }

    private static void confirmRecharge(final Activity activity, final String mac) {
        EditText et = (EditText) activity.findViewById(id(activity, "et_recharge_code"));
        // Every non-digit is dropped before the length check. For example, "1234-5678-9012"
        // becomes "123456789012", which has 12 digits and passes; "1234 5678" has 8 and is
        // rejected.
        String code = et != null ? digitsOnly(et.getText().toString()) : "";
        if (code.length() != 12) {
            toast(activity, "Informe o codigo de 12 digitos.");
            return;
        }

        setBusy(activity, true, "Resgatando codigo...");
        RechargeCodeFlowHelper.redeem(code, mac, new RechargeCodeFlowHelper.Callback() {
            @Override
            public void onResult(final boolean ok, final String message, final JSONObject data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            setBusy(activity, false);
                            // Recharge has no OTP to retry, so an empty string goes to the
                            // device-limit handler.
                            if (handleDeviceLimit(activity, mac, data, "")) {
                                return;
                            }
                            toast(activity, message);
                            return;
                        }
                        // On success the toast, the optional link dialog and finishWithCredentials
                        // all run in the same step, and busy stays set.
                        toast(activity, message);
                        if (data != null && data.optBoolean("suggest_link", false)) {
                            offerLinkAfterRecharge(activity, data.optInt("client_id", 0));
                        }
                        LoginAuthFinishHelper.finishWithCredentials(activity, data);
                    }
                });
            }
        });
    }

    /**
     * The positive button switches to contact mode in a link flow for the recharged client;
     * "Depois" dismisses the dialog and changes no state.
     */
    private static void offerLinkAfterRecharge(final Activity activity, final int clientId) {
        new AlertDialog.Builder(activity)
                .setTitle("Vincular conta")
                .setMessage("Vincule celular ou e-mail para entrar sem codigo de recarga na proxima vez.")
                .setPositiveButton("Vincular", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        linkClientId = clientId;
                        linkFlow = true;
                        loginMode = MODE_CONTACT;
                        applyModeUi(activity);
                        toast(activity, "Escolha celular ou e-mail e toque em Enviar codigo.");
                    }
                })
                .setNegativeButton("Depois", null)
                .show();
    }

    /**
     * Item 0 picks phone and any other item picks e-mail. applyChannelUi runs after applyModeUi,
     * so the contact field and session are reset for the chosen channel.
     */
    private static void startManualLink(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Vincular conta")
                .setItems(new CharSequence[]{"Celular", "E-mail"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        linkFlow = true;
                        linkClientId = 0;
                        loginMode = MODE_CONTACT;
                        channel = which == 0 ? CHANNEL_PHONE : CHANNEL_EMAIL;
                        applyModeUi(activity);
                        applyChannelUi(activity);
                        toast(activity, "Informe o contato e toque em Enviar codigo de vinculo.");
                    }
                })
                .show();
    }

    private static void showOtpField(final Activity activity) {
        EditText et = (EditText) activity.findViewById(id(activity, "et_otp"));
        if (et != null) {
            et.setVisibility(View.VISIBLE);
            et.requestFocus();
        }
        applyModeUi(activity);
    }

    /**
     * The scroll container itself cannot take focus, so D-pad focus goes to its children.
     */
    private static void setupTouchScroll(Activity activity) {
        View scroll = activity.findViewById(id(activity, "login_scroll"));
        if (scroll == null) return;
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
    }

    /**
     * Sets explicit next-focus ids. linkFocus ignores targets that are not VISIBLE, so only views
     * visible at call time are linked, which is why applyModeUi calls this again.
     */
    private static void setupDpadFocus(Activity activity) {
        View tabContact = activity.findViewById(id(activity, "tab_mode_contact_wrap"));
        View tabRecharge = activity.findViewById(id(activity, "tab_mode_recharge_wrap"));
        View chPhone = activity.findViewById(id(activity, "btn_channel_phone"));
        View chEmail = activity.findViewById(id(activity, "btn_channel_email"));
        View etContact = activity.findViewById(id(activity, "et_contact"));
        View etRecharge = activity.findViewById(id(activity, "et_recharge_code"));
        View btnLogin = activity.findViewById(id(activity, "btn_login"));
        View btnLink = activity.findViewById(id(activity, "btn_link_account"));
        View btnSwitch = activity.findViewById(id(activity, "btn_switch_mode"));

        linkFocus(tabContact, tabRecharge, View.FOCUS_RIGHT);
        linkFocus(tabRecharge, tabContact, View.FOCUS_LEFT);

        linkFocus(chPhone, chEmail, View.FOCUS_RIGHT);
        linkFocus(chEmail, chPhone, View.FOCUS_LEFT);

        // Contact mode chain: tabs, then channel buttons, then contact field, then login button.
        // Recharge mode chain: tabs, then code field, then login button.
        if (loginMode == MODE_CONTACT) {
            linkFocus(tabContact, chPhone, View.FOCUS_DOWN);
            linkFocus(tabRecharge, chPhone, View.FOCUS_DOWN);
            linkFocus(chPhone, tabContact, View.FOCUS_UP);
            linkFocus(chEmail, tabContact, View.FOCUS_UP);

            linkFocus(chPhone, etContact, View.FOCUS_DOWN);
            linkFocus(chEmail, etContact, View.FOCUS_DOWN);
            linkFocus(etContact, chPhone, View.FOCUS_UP);
            linkFocus(etContact, btnLogin, View.FOCUS_DOWN);
            linkFocus(btnLogin, etContact, View.FOCUS_UP);
        } else {
            linkFocus(tabContact, etRecharge, View.FOCUS_DOWN);
            linkFocus(tabRecharge, etRecharge, View.FOCUS_DOWN);
            linkFocus(etRecharge, tabRecharge, View.FOCUS_UP);
            linkFocus(etRecharge, btnLogin, View.FOCUS_DOWN);
            linkFocus(btnLogin, etRecharge, View.FOCUS_UP);
        }

        // Below the login button come the link button and the mode switch button, and the switch
        // button wraps DOWN back to the contact tab, closing the vertical loop.
        linkFocus(btnLogin, btnLink, View.FOCUS_DOWN);
        linkFocus(btnLink, btnLogin, View.FOCUS_UP);
        linkFocus(btnLink, btnSwitch, View.FOCUS_DOWN);
        linkFocus(btnSwitch, btnLink, View.FOCUS_UP);
        linkFocus(btnSwitch, tabContact, View.FOCUS_DOWN);
        linkFocus(tabContact, btnSwitch, View.FOCUS_UP);
        linkFocus(tabRecharge, btnSwitch, View.FOCUS_UP);

        // The text fields get key listeners that move focus themselves. Up and down go to the
        // views passed here, and center or Enter opens the keyboard.
        bindEditTextDpadNav(activity, etContact, chPhone, btnLogin);
        bindEditTextDpadNav(activity, etRecharge, tabRecharge, btnLogin);
        bindEditTextDpadNav(activity,
                activity.findViewById(id(activity, "et_otp")),
                activity.findViewById(id(activity, "btn_login_otp_cancel")),
                activity.findViewById(id(activity, "btn_login_otp_confirm")));
        bindEditTextDpadNav(activity,
                activity.findViewById(id(activity, "et_free_trial_input")),
                activity.findViewById(id(activity, "btn_free_trial_cancel")),
                activity.findViewById(id(activity, "btn_free_trial_confirm")));

        wireLoginInputs(activity);
    }

    /** Liga todos os campos de texto do login ao LoginInputHelper. */
    private static void wireLoginInputs(final Activity activity) {
        final View scroll = activity.findViewById(id(activity, "login_scroll"));
        EditText etContact = (EditText) activity.findViewById(id(activity, "et_contact"));
        EditText etRecharge = (EditText) activity.findViewById(id(activity, "et_recharge_code"));
        EditText etOtp = (EditText) activity.findViewById(id(activity, "et_otp"));
        EditText etTrial = (EditText) activity.findViewById(id(activity, "et_free_trial_input"));

        LoginInputHelper.wireEditText(activity, etContact, scroll);
        LoginInputHelper.wireEditText(activity, etRecharge, scroll);
        LoginInputHelper.wireEditText(activity, etOtp, scroll);
        LoginInputHelper.wireEditText(activity, etTrial, scroll);
    }

    /**
     * Up and down are consumed only when the target is VISIBLE and actually takes focus; otherwise
     * they fall through to default navigation. This listener replaces any earlier key listener on
     * the field.
     */
    private static void bindEditTextDpadNav(final Activity activity, final View edit,
            final View up, final View down) {
        if (edit == null) return;
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (BackKeyKit.isBackKey(keyCode)) {
                    return interceptBackKey(activity, event);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && down != null
                        && down.getVisibility() == View.VISIBLE) {
                    if (down.requestFocus()) return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && up != null
                        && up.getVisibility() == View.VISIBLE) {
                    if (up.requestFocus()) return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    LoginInputHelper.showKeyboardFor(activity, edit);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Uses the target's resource id. It does nothing when either view is missing or the target is
     * not VISIBLE, and any direction other than the four arrows is ignored.
     */
    private static void linkFocus(View from, View to, int direction) {
        if (from == null || to == null || to.getVisibility() != View.VISIBLE) return;
        if (direction == View.FOCUS_UP) {
            from.setNextFocusUpId(to.getId());
        } else if (direction == View.FOCUS_DOWN) {
            from.setNextFocusDownId(to.getId());
        } else if (direction == View.FOCUS_LEFT) {
            from.setNextFocusLeftId(to.getId());
        } else if (direction == View.FOCUS_RIGHT) {
            from.setNextFocusRightId(to.getId());
        }
    }

    private static void clearFocusLink(View view, int direction) {
        if (view == null) return;
        if (direction == View.FOCUS_UP) {
            view.setNextFocusUpId(View.NO_ID);
        } else if (direction == View.FOCUS_DOWN) {
            view.setNextFocusDownId(View.NO_ID);
        }
    }

    /**
     * Center and Enter key-downs are consumed and turned into a click; the matching key-ups are
     * not handled here.
     */
    private static void bindDpadActivate(View wrap) {
        wrap.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Posted on the decor view so it runs after the first layout, and skipped if the Activity is
     * already finishing. Contact mode always focuses the phone channel button, even when e-mail is
     * the active channel.
     */
    private static void requestInitialFocus(final Activity activity) {
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                View target;
                if (loginMode == MODE_RECHARGE) {
                    target = activity.findViewById(id(activity, "et_recharge_code"));
                } else {
                    target = activity.findViewById(id(activity, "btn_channel_phone"));
                }
                if (target != null && target.getVisibility() == View.VISIBLE) {
                    target.requestFocus();
                }
            }
        });
    }

    /**
     * Shows "Aguarde..." when turning busy on and passes null when turning it off.
     */
    static void setBusy(Activity activity, boolean value) {
        setBusy(activity, value, value ? "Aguarde..." : null);
    }

    /** Marca ocupado e mostra/esconde o LoginLoadingModal quando a tela e LoginActivity. */
    private static void setBusy(Activity activity, boolean value, String message) {
        busy = value;

        Class<?> loginClass = null;
        Activity loginActivity = null;
        try {
            loginClass = Class.forName("com.belbenix.unitvpro.LoginActivity");
            if (activity != null && loginClass.isInstance(activity)) {
                loginActivity = activity;
            }
        } catch (Throwable ignored) {
        }

        if (loginActivity != null) {
            try {
                Class<?> modal = Class.forName("com.belbenix.unitvpro.LoginLoadingModal");
                Class<?> loginActClass = Class.forName("com.belbenix.unitvpro.LoginActivity");
                if (value) {
                    modal.getMethod("show", loginActClass, String.class)
                            .invoke(null, loginActivity, message != null ? message : "Aguarde...");
                } else {
                    modal.getMethod("hide", loginActClass).invoke(null, loginActivity);
                }
            } catch (Throwable ignored) {
            }
        }

        if (activity == null) return;
        ProgressBar pb = (ProgressBar) activity.findViewById(id(activity, "login_progress"));
        if (pb != null) pb.setVisibility(View.GONE);

        Button btnSend = (Button) activity.findViewById(id(activity, "btn_send_otp"));
        Button btnLogin = (Button) activity.findViewById(id(activity, "btn_login"));
        if (btnSend != null) btnSend.setEnabled(!value);
        if (btnLogin != null) btnLogin.setEnabled(!value);
    }

    /**
     * Null or empty messages are dropped, so callbacks can pass server messages through without
     * checking them.
     */
    public static void toast(Activity activity, String msg) {
        if (activity == null || msg == null || msg.isEmpty()) return;
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves an id by name at runtime; getIdentifier returns 0 when no id with that name exists.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Inicia o progresso de sincronizacao no LoginLoadingModal da LoginActivity. */
    private static void showLoginSyncStart(final Activity activity) {
        if (activity == null) return;
        try {
            Class<?> loginClass = Class.forName("com.belbenix.unitvpro.LoginActivity");
            if (!loginClass.isInstance(activity)) return;
            Class<?> modal = Class.forName("com.belbenix.unitvpro.LoginLoadingModal");
            modal.getMethod("updateSyncProgress", loginClass, int.class, int.class, String.class)
                    .invoke(null, activity, 0, 7, "Entrando...");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns "" for null and trims surrounding whitespace otherwise.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Keeps only the ASCII digits 0 to 9 in their original order. For example, "ab1-2 3" gives
     * "123", and null gives "".
     */
    private static String digitsOnly(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }
}
