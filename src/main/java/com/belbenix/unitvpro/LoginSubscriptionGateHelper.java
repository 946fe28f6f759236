/*
 * Checks device access and subscription state for a login, then sends the outcome to LoginActivity
 * on the UI thread. runBackground calls DeviceAccessHelper.checkAccess synchronously on the
 * calling thread; a device limit or block goes to DeviceLimitActivity, and any other result goes
 * to postUi. postUi chooses one of four LoginActivity continuations from the expiry flag and
 * gateMode. Any exception during the check is treated as not expired, so login carries on instead
 * of stopping.
 */
package com.belbenix.unitvpro;

import android.util.Log;

/**
 * Fluxo pos-login: limite de aparelhos e expiracao da assinatura.
 */
public final class LoginSubscriptionGateHelper {

    private static final String TAG = "LoginGate";

    private LoginSubscriptionGateHelper() {}

    public static void runBackground(
            final LoginActivity activity,
            final String dns,
            final String user,
            final String pass,
            final String mac,
            final int gateMode) {
        try {
            final DeviceAccessHelper.AccessResult access =
                    DeviceAccessHelper.checkAccess(activity, dns, user, pass, mac);
            // A device limit or block takes precedence over expiry; it is handled before any
            // subscription data is read.
            if (access.deviceLimit || access.deviceBlocked) {
                postDeviceLimit(activity, dns, user, pass, mac, access, gateMode);
                return;
            }
            boolean expired = access.expired;
            boolean tracked = access.portalOk;
            String portalUrl = access.portalUrl;
            // Values from the raw response override the parsed fields, and tracked is recomputed
            // as expired, the response flag and a non-empty portal URL together; for example
            // expired true, tracked true and portal_url "" give tracked false.
            if (access.raw != null) {
                expired = access.raw.optBoolean("expired", expired);
                portalUrl = access.raw.optString("portal_url", portalUrl);
                boolean portalTracked = access.raw.optBoolean("tracked", false);
                tracked = expired && portalTracked && portalUrl.length() > 0;
            }
            postUi(activity, dns, user, pass, expired, tracked, portalUrl, gateMode);
        } catch (Exception e) {
            // Fail open: the gate proceeds as if the subscription were valid, except that gateMode
            // 1 still forces the renewal path in postUi.
            Log.w(TAG, "subscription gate failed", e);
            postFailOpen(activity, dns, user, pass, gateMode);
        }
    }

    private static void postDeviceLimit(
            final LoginActivity activity,
            final String dns,
            final String user,
            final String pass,
            final String mac,
            final DeviceAccessHelper.AccessResult access,
            final int gateMode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                DeviceLimitActivity.open(activity, dns, user, pass, mac,
                        "login",
                        access,
                        new DeviceLimitActivity.Continuation() {
                            @Override
                            public void onDeviceFreed(String cd, String cu, String cp) {
                                // After a device is freed, the flow resumes with the credentials
                                // DeviceLimitActivity returns and the expiry from the original
                                // check, not a fresh one.
                                postUi(activity, cd, cu, cp, access.expired, false, "", gateMode);
                            }
                        });
            }
        });
    }

    private static void postUi(
            final LoginActivity activity,
            final String dns,
            final String user,
            final String pass,
            final boolean expired,
            final boolean tracked,
            final String portalUrl,
            final int gateMode) {
        // gateMode 1 forces the renewal screen. Otherwise mode 0 continues the login, mode 2 shows
        // the connection failure, and any other mode tries the next DNS.
        final boolean outExpired = gateMode == 1 || expired;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The outcome is dropped if the activity finished while the check ran on another
                // thread.
                if (activity.isFinishing()) {
                    return;
                }
                if (outExpired) {
                    Log.d(TAG, "Subscription expired -> opening renewal plans");
                    activity.openRenewalExpiredNative(dns, user, pass);
                    return;
                }
                if (gateMode == 0) {
                    activity.continueAfterSubscriptionOk(dns, user, pass);
                    return;
                }
                if (gateMode == 2) {
                    activity.showConnectionFailAfterSubscriptionCheck();
                    return;
                }
                activity.tryNextDnsOrShowConnectionFail(user, pass);
            }
        });
    }

    private static void postFailOpen(
            final LoginActivity activity,
            final String dns,
            final String user,
            final String pass,
            final int gateMode) {
        // Passes not expired and an empty portal, so only gateMode decides where the flow goes.
        postUi(activity, dns, user, pass, false, false, "", gateMode);
    }
}
