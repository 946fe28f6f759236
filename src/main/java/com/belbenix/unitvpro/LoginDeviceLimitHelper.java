/*
 * Detects device-limit login responses and opens DeviceLimitActivity with the portal address, user
 * and password gathered from them. resolveAndOpen first tries the payload as given, then an access
 * check when credentials are already present, and otherwise a background fetch of
 * otp_device_limit_info, with confirm_login_otp as a fallback, merged into the original before
 * trying again. Payloads are normalised by enrichPayload, which flattens nested objects and key
 * aliases into one flat copy, and mergePayload lets the first payload keep every non-empty value.
 * Results reach ResolveCallback directly on synchronous exits and on the UI thread after network
 * work; FreedCallback is forwarded from DeviceLimitActivity when a device is released.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fluxo OTP/limite de aparelhos no login nativo.
 *
 * Ordem de tentativa:
 * 1) payload recebido (abre a tela de limite direto se tiver portal/user/pass)
 * 2) otp_device_limit_info quando ainda faltarem credenciais
 * 3) confirm_login_otp como fallback extra
 * 4) DeviceAccessHelper.checkAccess com portal/user/pass fornecidos ou retornados
 */
public final class LoginDeviceLimitHelper {

    private static final String TAG = "LoginDeviceGate";

    private LoginDeviceLimitHelper() {
    }

    /**
     * handled is true once the limit screen was opened or scheduled; message carries the text to
     * show otherwise and may be null.
     */
    public interface ResolveCallback {
        void onResolved(boolean handled, String message);
    }

    /**
     * Receives the values DeviceLimitActivity hands back after a device is freed.
     */
    public interface FreedCallback {
        void onDeviceFreed(String dns, String user, String pass);
    }

    /**
     * True for a device_limit or device_blocked flag, a reason of device_limit, or a message
     * containing either Portuguese phrase in any case. For example,
     * {"success":false,"message":"Limite de aparelhos atingido"} matches through the message
     * alone.
     */
    public static boolean looksLikeDeviceLimit(JSONObject data) {
        if (data == null) {
            return false;
        }
        if (data.optBoolean("device_limit", false)) {
            return true;
        }
        if (data.optBoolean("device_blocked", false)) {
            return true;
        }
        if ("device_limit".equalsIgnoreCase(data.optString("reason", ""))) {
            return true;
        }
        if (!data.optBoolean("success", true) && data.optBoolean("blocked", false)) {
            String msg = safe(data.optString("message", "")).toLowerCase(Locale.US);
            if (msg.contains("limite de aparelhos") || msg.contains("desvincule um aparelho")) {
                return true;
            }
        }
        String message = safe(data.optString("message", "")).toLowerCase(Locale.US);
        return message.contains("limite de aparelhos") || message.contains("desvincule um aparelho");
    }

    /** Alias de looksLikeDeviceLimit. */
    public static boolean isDeviceLimitResponse(JSONObject data) {
        return looksLikeDeviceLimit(data);
    }

    /**
     * Runs any synchronous exit on the caller's thread. The network branch starts its own thread
     * and reports back on the UI thread. If the activity is finishing when that result arrives, no
     * callback fires at all.
     */
    public static void resolveAndOpen(
            Activity activity,
            String mac,
            JSONObject sourceData,
            int sessionId,
            String otpCode,
            FreedCallback freedCallback,
            ResolveCallback resolveCallback
    ) {
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "resolveAndOpen: activity null or finishing");
            if (resolveCallback != null) resolveCallback.onResolved(false, null);
            return;
        }
        if (!looksLikeDeviceLimit(sourceData)) {
            Log.d(TAG, "resolveAndOpen: not device limit payload");
            if (resolveCallback != null) resolveCallback.onResolved(false, null);
            return;
        }

        // Works on an enriched copy, so sourceData itself is not modified.
        JSONObject current = enrichPayload(sourceData);
        logPayload("resolveAndOpen initial", current);

        if (tryOpen(activity, mac, current, freedCallback)) {
            if (resolveCallback != null) resolveCallback.onResolved(true, null);
            return;
        }

        // Credentials already in the payload skip the OTP endpoints and go straight to the access
        // check.
        String dns = readDns(current);
        String user = readUser(current);
        String pass = readPass(current);
        if (!dns.isEmpty() && !user.isEmpty() && !pass.isEmpty()) {
            Log.d(TAG, "resolveAndOpen: creds present, fetching check_subscription");
            fetchAccessAndOpen(activity, mac, dns, user, pass, freedCallback, resolveCallback);
            return;
        }

        // Without an OTP session there is nothing left to fetch, so the original message is
        // returned unhandled.
        if (sessionId <= 0) {
            Log.d(TAG, "resolveAndOpen: no otp session and no creds");
            if (resolveCallback != null) {
                resolveCallback.onResolved(false, safe(sourceData.optString("message", "")));
            }
            return;
        }

        Log.d(TAG, "resolveAndOpen: fetching otp_device_limit_info session=" + sessionId);
        new Thread(() -> {
            JSONObject otpInfo = fetchOtpDeviceLimitInfo(sessionId, mac);
            // An empty object from a failed request has no credentials or devices, so failures
            // also lead to the confirm_login_otp fallback, and its fields fill only the gaps.
            if (isInvalidActionResponse(otpInfo) || !hasUsefulPayload(otpInfo)) {
                Log.d(TAG, "otp_device_limit_info unusable, trying confirm_login_otp fallback");
                otpInfo = mergePayload(otpInfo, fetchConfirmFallback(sessionId, otpCode, mac));
            }
            final JSONObject fetched = otpInfo;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                // sourceData is the base, so its non-empty fields override anything fetched.
                JSONObject merged = mergePayload(sourceData, fetched);
                logPayload("resolveAndOpen merged", merged);
                if (tryOpen(activity, mac, merged, freedCallback)) {
                    if (resolveCallback != null) resolveCallback.onResolved(true, null);
                    return;
                }
                String mergedDns = readDns(merged);
                String mergedUser = readUser(merged);
                String mergedPass = readPass(merged);
                if (!mergedDns.isEmpty() && !mergedUser.isEmpty() && !mergedPass.isEmpty()) {
                    Log.d(TAG, "resolveAndOpen merged: creds found, check_subscription");
                    fetchAccessAndOpen(activity, mac, mergedDns, mergedUser, mergedPass, freedCallback, resolveCallback);
                    return;
                }
                Log.d(TAG, "resolveAndOpen: all paths failed, showing toast only");
                // Uses the merged message, then the source message, and only then the built-in
                // text.
                String fallback = safe(merged.optString("message", sourceData.optString("message", "Limite de aparelhos atingido.")));
                if (resolveCallback != null) resolveCallback.onResolved(false, fallback);
            });
        }, "otp-device-limit").start();
    }

    /**
     * Opens the limit screen only when the payload is a device-limit response with all three
     * credentials. It returns true as soon as the open is queued on the UI thread, so a later
     * finish of the activity still counts as handled.
     */
    public static boolean tryOpen(Activity activity, String mac, JSONObject data, FreedCallback freedCallback) {
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "tryOpen: activity null or finishing");
            return false;
        }
        if (data == null) {
            Log.d(TAG, "tryOpen: data null");
            return false;
        }
        if (!looksLikeDeviceLimit(data)) {
            Log.d(TAG, "tryOpen: not device limit");
            return false;
        }

        JSONObject merged = enrichPayload(data);
        String dns = readDns(merged);
        String user = readUser(merged);
        String pass = readPass(merged);
        // Any empty credential returns false, leaving the caller to fetch more data.
        if (dns.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            Log.d(TAG, "tryOpen: missing creds dns=" + dns.isEmpty() + " user=" + user.isEmpty() + " pass=" + pass.isEmpty());
            return false;
        }

        // The payload's current_mac wins. The caller's mac is used only when that key is absent or empty.
        String currentMac = firstNonEmpty(merged, "current_mac").isEmpty() ? safe(mac) : firstNonEmpty(merged, "current_mac");
        // The result is built locally without a network check: both limit flags are forced true
        // and ok is forced false.
        DeviceAccessHelper.AccessResult access = new DeviceAccessHelper.AccessResult();
        access.ok = false;
        access.deviceLimit = true;
        access.deviceBlocked = true;
        access.message = safe(merged.optString("message", ""));
        access.currentMac = currentMac;
        // A missing max_devices defaults to 2.
        access.maxDevices = merged.optInt("max_devices", 2);
        access.raw = merged;
        // devices stays unset when none of the four device-list keys holds a non-empty array.
        JSONArray devices = readDevices(merged);
        if (devices != null) {
            access.devices = devices;
        }

        Log.d(TAG, "tryOpen: opening DeviceLimitActivity devices="
                + (devices != null ? devices.length() : 0));
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            DeviceLimitActivity.open(
                    activity,
                    dns,
                    user,
                    pass,
                    currentMac,
                    "login_otp",
                    access,
                    (newDns, newUser, newPass) -> {
                        if (freedCallback != null) {
                            freedCallback.onDeviceFreed(newDns, newUser, newPass);
                        }
                    }
            );
        });
        return true;
    }

    /**
     * Queries DeviceAccessHelper.checkAccess off the UI thread and opens the limit screen only if
     * the result reports a limit or a block. This path passes the caller's mac, not a current_mac
     * from a payload.
     */
    private static void fetchAccessAndOpen(
            Activity activity,
            String mac,
            String dns,
            String user,
            String pass,
            FreedCallback freedCallback,
            ResolveCallback resolveCallback
    ) {
        new Thread(() -> {
            DeviceAccessHelper.AccessResult access = DeviceAccessHelper.checkAccess(activity, dns, user, pass, mac);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (access != null && (access.deviceLimit || access.deviceBlocked)) {
                    Log.d(TAG, "fetchAccessAndOpen: opening with check_subscription devices="
                            + (access.devices != null ? access.devices.length() : 0));
                    DeviceLimitActivity.open(
                            activity,
                            dns,
                            user,
                            pass,
                            mac,
                            "login_otp",
                            access,
                            (newDns, newUser, newPass) -> {
                                if (freedCallback != null) {
                                    freedCallback.onDeviceFreed(newDns, newUser, newPass);
                                }
                            }
                    );
                    if (resolveCallback != null) resolveCallback.onResolved(true, null);
                    return;
                }
                Log.d(TAG, "fetchAccessAndOpen: check_subscription not device limit ok="
                        + (access != null && access.ok));
                if (resolveCallback != null) {
                    // A null result from the access check falls back to the built-in limit text.
                    resolveCallback.onResolved(false, access != null ? access.message : "Limite de aparelhos atingido.");
                }
            });
        }, "device-limit-check").start();
    }

    /**
     * Any exception, including a null result, becomes an empty object, which the caller treats as
     * unusable.
     */
    private static JSONObject fetchOtpDeviceLimitInfo(int sessionId, String mac) {
        try {
            JSONObject req = new JSONObject();
            req.put("session_id", sessionId);
            req.put("mac", mac);
            JSONObject result = LoginAuthApi.post("otp_device_limit_info", req);
            Log.d(TAG, "otp_device_limit_info error=" + result.optString("error", "")
                    + " success=" + result.optBoolean("success", false)
                    + " hasCreds=" + hasCredentials(result));
            return result;
        } catch (Throwable t) {
            Log.w(TAG, "otp_device_limit_info failed", t);
            return new JSONObject();
        }
    }

    /**
     * The fallback is skipped unless there is a positive session and a non-blank OTP code.
     */
    private static JSONObject fetchConfirmFallback(int sessionId, String otpCode, String mac) {
        if (sessionId <= 0 || safe(otpCode).isEmpty()) {
            Log.d(TAG, "confirmFallback skipped: session=" + sessionId + " otpEmpty=" + safe(otpCode).isEmpty());
            return new JSONObject();
        }
        try {
            JSONObject req = new JSONObject();
            req.put("session_id", sessionId);
            req.put("otp", otpCode);
            req.put("mac", mac);
            JSONObject result = LoginAuthApi.post("confirm_login_otp", req);
            Log.d(TAG, "confirmFallback success=" + result.optBoolean("success", false)
                    + " device_limit=" + result.optBoolean("device_limit", false)
                    + " hasCreds=" + hasCredentials(result));
            return result;
        } catch (Throwable t) {
            Log.w(TAG, "confirmFallback failed", t);
            return new JSONObject();
        }
    }

    /**
     * A null result counts as invalid. An error field containing any invalid spelling, or a
     * message containing the Portuguese phrase, marks the action as rejected.
     */
    private static boolean isInvalidActionResponse(JSONObject data) {
        if (data == null) return true;
        String error = safe(data.optString("error", "")).toLowerCase(Locale.US);
        if (error.contains("invalida") || error.contains("inválida") || error.contains("invalid")) {
            return true;
        }
        String message = safe(data.optString("message", "")).toLowerCase(Locale.US);
        return message.contains("acao invalida") || message.contains("ação inválida");
    }

    /**
     * Useful means either all three credentials or a non-empty device list.
     */
    private static boolean hasUsefulPayload(JSONObject data) {
        return hasCredentials(data) || readDevices(data) != null;
    }

    private static boolean hasCredentials(JSONObject data) {
        if (data == null) return false;
        JSONObject merged = enrichPayload(data);
        return !readDns(merged).isEmpty()
                && !readUser(merged).isEmpty()
                && !readPass(merged).isEmpty();
    }

    /**
     * Copies via a toString/parse round trip so the input is never mutated. Top-level values win
     * over nested ones, and nested objects are read in the fixed order below, so the first one
     * with a non-empty value for a key supplies it. If copying fails, the original object is
     * returned, not a copy.
     */
    private static JSONObject enrichPayload(JSONObject data) {
        if (data == null) return new JSONObject();
        try {
            JSONObject out = new JSONObject(data.toString());
            flattenNested(out, "credentials");
            flattenNested(out, "creds");
            flattenNested(out, "data");
            flattenNested(out, "account");
            flattenNested(out, "client");
            flattenNested(out, "subscription");
            flattenNested(out, "row");

            // Aliases are copied only when the canonical key is absent, so an existing empty
            // username still blocks the user value.
            if (!out.has("username") && out.has("user")) {
                out.put("username", out.optString("user", ""));
            }
            if (!out.has("password") && out.has("pass")) {
                out.put("password", out.optString("pass", ""));
            }
            if (!out.has("dns") && out.has("dns_assigned")) {
                out.put("dns", out.optString("dns_assigned", ""));
            }
            // Normalises every device-limit signal into device_limit=true so later checks see a
            // single flag.
            if (!out.optBoolean("device_limit", false) && "device_limit".equalsIgnoreCase(out.optString("reason", ""))) {
                out.put("device_limit", true);
            }
            if (!out.optBoolean("device_limit", false) && out.optBoolean("device_blocked", false)) {
                out.put("device_limit", true);
            }
            if (looksLikeDeviceLimit(out) && !out.optBoolean("device_limit", false)) {
                out.put("device_limit", true);
            }

            // Stores the first non-empty list from the alias keys under devices when that key is
            // absent.
            JSONArray devices = readDevices(out);
            if (devices != null && !out.has("devices")) {
                out.put("devices", devices);
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "enrichPayload failed", t);
            return data;
        }
    }

    /**
     * Lifts selected fields from a nested JSON object into the top level without overwriting
     * non-empty values. A key whose value is not an object is ignored.
     */
    private static void flattenNested(JSONObject target, String key) {
        JSONObject nested = target.optJSONObject(key);
        if (nested == null) return;
        copyIfMissing(target, nested, "username");
        copyIfMissing(target, nested, "user");
        copyIfMissing(target, nested, "password");
        copyIfMissing(target, nested, "pass");
        copyIfMissing(target, nested, "dns");
        copyIfMissing(target, nested, "dns_assigned");
        copyIfMissing(target, nested, "server");
        copyIfMissing(target, nested, "portal_url");
        copyIfMissing(target, nested, "current_mac");
        copyIfMissing(target, nested, "message");
        copyIfMissing(target, nested, "reason");
        if (!target.has("devices") && nested.has("devices")) {
            try {
                target.put("devices", nested.optJSONArray("devices"));
            } catch (Throwable ignored) {
            }
        }
        if (!target.has("max_devices") && nested.has("max_devices")) {
            try {
                target.put("max_devices", nested.optInt("max_devices", 2));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * base wins for every field it has non-empty; extra only fills gaps. For example, a base with
     * user "a" and dns "" merged with an extra with dns "x" gives user "a" and dns "x".
     * device_limit becomes true if either side sets it.
     */
    private static JSONObject mergePayload(JSONObject base, JSONObject extra) {
        JSONObject merged = enrichPayload(base == null ? new JSONObject() : base);
        if (extra == null) return merged;
        try {
            JSONObject out = new JSONObject(merged.toString());
            JSONObject extraEnriched = enrichPayload(extra);
            copyIfMissing(out, extraEnriched, "username");
            copyIfMissing(out, extraEnriched, "user");
            copyIfMissing(out, extraEnriched, "password");
            copyIfMissing(out, extraEnriched, "pass");
            copyIfMissing(out, extraEnriched, "dns");
            copyIfMissing(out, extraEnriched, "dns_assigned");
            copyIfMissing(out, extraEnriched, "server");
            copyIfMissing(out, extraEnriched, "portal_url");
            copyIfMissing(out, extraEnriched, "current_mac");
            copyIfMissing(out, extraEnriched, "message");
            if (readDevices(out) == null && readDevices(extraEnriched) != null) {
                out.put("devices", readDevices(extraEnriched));
            }
            if (!out.has("max_devices") && extraEnriched.has("max_devices")) {
                out.put("max_devices", extraEnriched.optInt("max_devices", 2));
            }
            if (!out.optBoolean("device_limit", false) && extraEnriched.optBoolean("device_limit", false)) {
                out.put("device_limit", true);
            }
            if (!out.has("reason") && extraEnriched.has("reason")) {
                out.put("reason", extraEnriched.optString("reason", ""));
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "mergePayload failed", t);
            return merged;
        }
    }

    /**
     * Missing means absent or blank after trimming. The value is copied as a string, so a key
     * absent on both sides ends up present as "". Exceptions are swallowed.
     */
    private static void copyIfMissing(JSONObject target, JSONObject extra, String key) {
        try {
            if (safe(target.optString(key, "")).isEmpty()) {
                target.put(key, extra.optString(key, ""));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first non-empty array among the four keys, in order; empty arrays count as
     * absent.
     */
    private static JSONArray readDevices(JSONObject data) {
        if (data == null) return null;
        JSONArray arr = data.optJSONArray("devices");
        if (arr != null && arr.length() > 0) return arr;
        arr = data.optJSONArray("device_list");
        if (arr != null && arr.length() > 0) return arr;
        arr = data.optJSONArray("linked_devices");
        if (arr != null && arr.length() > 0) return arr;
        arr = data.optJSONArray("client_devices");
        if (arr != null && arr.length() > 0) return arr;
        return null;
    }

    /**
     * Keys are tried in priority order, so dns beats server_url when both are set.
     */
    private static String readDns(JSONObject data) {
        return firstNonEmpty(data, "dns", "dns_assigned", "server", "server_url", "portal", "portal_url", "xtream_dns");
    }

    private static String readUser(JSONObject data) {
        return firstNonEmpty(data, "username", "user", "login", "xtream_username", "xtream_user", "xtream_login");
    }

    private static String readPass(JSONObject data) {
        return firstNonEmpty(data, "password", "pass", "pwd", "xtream_password", "xtream_pass");
    }

    /**
     * Values are trimmed, and non-string values go through optString, so a number becomes its text
     * form.
     */
    private static String firstNonEmpty(JSONObject data, String... keys) {
        if (data == null) return "";
        for (String key : keys) {
            String value = safe(data.optString(key, ""));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Logs only whether each credential is present and the device count, never the values
     * themselves.
     */
    private static void logPayload(String label, JSONObject data) {
        if (data == null) {
            Log.d(TAG, label + ": null");
            return;
        }
        Log.d(TAG, label + " device_limit=" + data.optBoolean("device_limit", false)
                + " dns=" + !readDns(data).isEmpty()
                + " user=" + !readUser(data).isEmpty()
                + " pass=" + !readPass(data).isEmpty()
                + " devices=" + (readDevices(data) != null ? readDevices(data).length() : 0));
    }

    /**
     * Maps null to "" and trims, so whitespace-only values count as empty everywhere.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
