/*
 * Asks a remote panel whether this device may use the account, and unlinks a registered device on
 * request. Both calls build a URL-encoded form with credentials, host, MAC and device label, POST
 * it, and parse the JSON reply into an AccessResult. Only a body that comes with HTTP 200 is
 * parsed; any other reply counts as no reply. A check with no reply or any error leaves access
 * allowed, while an unlink with no reply or an error reports failure with a message.
 * isRenewalRequired then reads a result's flags and message to decide whether renewal is needed.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceAccessHelper {

    private static final String API_CHECK = "https://panel.example/app/api.php?action=check_subscription";
    private static final String API_UNLINK = "https://panel.example/app/api.php?action=client_device_unlink";
    private static final String TAG = "AppDeviceGate";

    private DeviceAccessHelper() {
    }

    /**
     * A plain mutable result used by both calls. Fields missing from a reply keep these defaults,
     * such as two allowed devices and empty strings.
     */
    public static final class AccessResult {
        public boolean ok;
        public boolean expired;
        public boolean portalOk;
        public boolean deviceLimit;
        public boolean deviceBlocked;
        public String message = "";
        public String currentMac = "";
        public String portalUrl = "";
        public int maxDevices = 2;
        public JSONArray devices;
        public JSONObject raw;
    }

    /**
     * Renovação exigida: assinatura vencida, em grace ou inativa, ou dispositivo bloqueado
     * (sem limite atingido) por falha ao vincular.
     */
    public static boolean isRenewalRequired(AccessResult r) {
        if (r == null) return false;
        // The checks run from the strongest signal to the weakest: the explicit flag, then the
        // panel's renew_state, then Portuguese keywords in the message.
        if (r.expired) return true;
        if (r.raw != null) {
            String renew = safe(r.raw.optString("renew_state", ""));
            if ("expired".equalsIgnoreCase(renew) || "grace".equalsIgnoreCase(renew)) return true;
        }
        String msg = safe(r.message).toLowerCase(Locale.US);
        if (msg.contains("vencid")
                || msg.contains("expir")
                || msg.contains("inativ")
                || msg.contains("renov")
                || msg.contains("assinatura")) {
            return true;
        }
        // A blocked device counts as needing renewal only when the block is not the device limit
        // and the message is about failed linking. A block caused by the device limit never counts
        // here.
        if (r.deviceBlocked && !r.deviceLimit) {
            return msg.contains("vincular")
                    || msg.contains("conta inativ")
                    || msg.contains("nao foi possivel vincular");
        }
        return false;
    }

    /** MAC atual: MainActivity.Companion.getMacAddress quando disponível, senão SharedPreferences MAC. */
    public static String resolveMac(Context context) {
        if (context == null) {
            return "";
        }
        // Any failure in this reflective lookup, or a result that is not a String, falls through
        // to the stored preference.
        try {
            Class<?> mainCls = Class.forName("com.belbenix.unitvpro.MainActivity");
            Object companion = mainCls.getField("Companion").get(null);
            Object mac = companion.getClass().getMethod("getMacAddress", Context.class).invoke(companion, context);
            if (mac instanceof String) {
                return safe((String) mac);
            }
        } catch (Throwable ignored) {
        }
        try {
            return safe(context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("MAC", ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static AccessResult checkAccess(
            Context context,
            String host,
            String user,
            String pass,
            String mac
    ) {
        AccessResult out = new AccessResult();
        try {
            String body = buildFormBody(context, user, pass, host, mac);
            String json = postForm(API_CHECK, body);
            // No reply, which includes any status other than 200, leaves ok true with the default
            // fields.
            if (json == null || json.length() == 0) {
                out.ok = true;
                return out;
            }

            JSONObject parsed = new JSONObject(json);
            out.raw = parsed;
            out.expired = parsed.optBoolean("expired", false);
            out.deviceLimit = parsed.optBoolean("device_limit", false);
            out.deviceBlocked = parsed.optBoolean("device_blocked", false);
            out.message = safe(parsed.optString("message", ""));
            // Uses the MAC that was sent when the panel does not return one.
            out.currentMac = safe(parsed.optString("current_mac", mac));
            out.portalUrl = safe(parsed.optString("portal_url", ""));
            out.maxDevices = parsed.optInt("max_devices", 2);
            out.devices = parsed.optJSONArray("devices");
            // A portal link is offered only when the subscription is expired, the panel tracks it,
            // and a portal URL is present.
            out.portalOk = out.expired && parsed.optBoolean("tracked", false) && out.portalUrl.length() > 0;
            // ok reflects only the device limit and device blocks. An expired subscription can
            // still be ok, so callers must also check isRenewalRequired.
            out.ok = !out.deviceLimit && !out.deviceBlocked;

            Log.d(TAG, "checkAccess mac=" + mac + " ok=" + out.ok
                    + " expired=" + out.expired
                    + " deviceLimit=" + out.deviceLimit
                    + " deviceBlocked=" + out.deviceBlocked
                    + " renewal=" + isRenewalRequired(out)
                    + " msg=" + out.message);
        } catch (Throwable t) {
            Log.w(TAG, "checkAccess failed, fail-open", t);
            // Any exception, including malformed JSON or a network failure, also ends with ok
            // true.
            out.ok = true;
        }
        return out;
    }

    /**
     * The argument order differs from checkAccess: here host comes after the credentials.
     */
    public static AccessResult unlinkDevice(
            Context context,
            String user,
            String pass,
            String host,
            String currentMac,
            int idDevice
    ) {
        AccessResult out = new AccessResult();
        try {
            String body = buildUnlinkBody(context, user, pass, host, currentMac, idDevice);
            String json = postForm(API_UNLINK, body);
            // Unlike checkAccess, an empty reply here leaves ok false.
            if (json == null || json.length() == 0) {
                out.message = "Sem resposta do painel";
                return out;
            }
            JSONObject parsed = new JSONObject(json);
            out.raw = parsed;
            out.ok = parsed.optBoolean("success", false);
            out.deviceLimit = parsed.optBoolean("device_limit", false);
            out.message = safe(parsed.optString("message", ""));
            out.devices = parsed.optJSONArray("devices");
        } catch (Throwable t) {
            out.message = "Falha ao desvincular";
        }
        return out;
    }

    private static String buildFormBody(
            Context context,
            String user,
            String pass,
            String host,
            String mac
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append("username=").append(enc(user));
        sb.append("&password=").append(enc(pass));
        sb.append("&dns=").append(enc(host));
        sb.append("&mac=").append(enc(mac));
        if (context != null) {
            // The device label fields are added only when a context is available.
            DeviceLabelHelper.appendToFormBody(sb, context);
        }
        return sb.toString();
    }

    private static String buildUnlinkBody(
            Context context,
            String user,
            String pass,
            String host,
            String currentMac,
            int idDevice
    ) {
        String body = buildFormBody(context, user, pass, host, currentMac);
        // The numeric device id needs no encoding, so it is appended as is after the shared form
        // fields.
        return body + "&device_id=" + idDevice;
    }

    private static String enc(String value) {
        // Null becomes an empty value, so a missing field is sent as "key=" rather than the text
        // "null".
        return Uri.encode(value == null ? "" : value);
    }

    private static String postForm(String url, String body) throws Exception {
        URL endpoint = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
        // Authentication is applied to the connection before the method, timeouts and headers are
        // set.
        SecureApiAuth.apply(conn);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Connecting and reading can each wait up to 20 seconds, so one call can block its thread
        // for about 40 seconds. Android throws NetworkOnMainThreadException for network use on the
        // main thread, so these methods must run off it.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream os = conn.getOutputStream();
        os.write(bodyBytes);
        os.flush();
        os.close();

        int code = conn.getResponseCode();
        // For status 400 and above the error stream is read, but only a body with status 200 is
        // returned. For example, a 403 gives an empty string.
        String text = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        conn.disconnect();
        return code == 200 ? text : "";
    }

    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are joined without separators. This does no harm to JSON but removes newlines from
        // any other text.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    private static String safe(String value) {
        // Also trims the value, so padded panel values compare and test empty as expected.
        return value == null ? "" : value.trim();
    }
}
