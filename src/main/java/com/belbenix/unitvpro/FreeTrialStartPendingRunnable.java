/*
 * Runs off the UI thread to ask the server whether this device, identified by its MAC address, has
 * a pending free-trial OTP, then hands the reply to FreeTrialPendingHelper on the UI thread. The
 * MAC address, the request authentication and the fallback phone step are all reached through
 * reflection. A network, HTTP, JSON or reflection failure ends in the phone step, unless the OTP
 * modal is already visible.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Consulta no servidor se ha OTP pendente do teste gratis e reabre o fluxo.
 */
public final class FreeTrialStartPendingRunnable implements Runnable {
    /**
     * The action is passed in the query string, while the device data goes in the JSON body.
     */
    private static final String CHECK_URL = "https://panel.example/api.php?action=check_pending_free_trial";

    private final Activity activity;

    public FreeTrialStartPendingRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            String mac = getMacAddress();
            JSONObject body = new JSONObject();
            body.put("mac", mac);
            String response = postJson(CHECK_URL, body.toString());
            final JSONObject result = parseJsonObject(response);
            // Views are touched only on the UI thread; showPhoneWhenEmpty is true, so a reply with
            // no pending trial opens the phone step.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FreeTrialPendingHelper.handleCheckPendingResponse(activity, result, true);
                }
            });
        } catch (Throwable ignored) {
            // Reached on any failure; it shows the phone step only when the OTP modal is not
            // already open.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FreeTrialPendingHelper.isOtpModalVisible(activity)) {
                        try {
                            Class.forName("com.belbenix.unitvpro.FreeTrialFlow")
                                    .getMethod("showPhoneStep", Class.forName("com.belbenix.unitvpro.LoginActivity"))
                                    .invoke(null, activity);
                        } catch (Throwable ignored2) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Calls a static accessor on LoginActivity that takes the activity; a null result is sent as
     * "".
     */
    private String getMacAddress() throws Exception {
        Class<?> login = Class.forName("com.belbenix.unitvpro.LoginActivity");
        Method m = login.getMethod("access$getMacAddress", login);
        Object mac = m.invoke(null, activity);
        return mac != null ? mac.toString() : "";
    }

    /**
     * Each timeout is 20 s; any status other than 200 throws, so run() takes its fallback path.
     */
    private static String postJson(String urlString, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            // Authentication must be applied before getOutputStream connects, since request
            // headers cannot be changed after the connection is made.
            applySecureAuth(conn);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            byte[] data = body.getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.flush();
            os.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }

            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators, which is harmless for a JSON reply.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } finally {
            // Disconnecting in finally releases the connection even when writing, reading or the
            // status check throws.
            conn.disconnect();
        }
    }

    private static void applySecureAuth(HttpURLConnection conn) throws Exception {
        Class<?> secure = Class.forName("com.belbenix.unitvpro.SecureApiAuth");
        Method apply = secure.getMethod("apply", HttpURLConnection.class);
        apply.invoke(null, conn);
    }

    /**
     * Drops any text before the first '{', e.g. "OK{\"has_pending\":true}" parses as the object;
     * an empty or null reply, or one without a brace, makes the JSONObject constructor throw
     * JSONException.
     */
    private static JSONObject parseJsonObject(String text) throws Exception {
        if (text == null) text = "";
        int start = text.indexOf('{');
        if (start > 0) text = text.substring(start);
        return new JSONObject(text);
    }
}
