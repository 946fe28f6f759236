/*
 * Fetches the subscription status, renewal plans and a logo URL from the API during the splash,
 * and keeps them in the XTREAM_PREFS SharedPreferences. prefetchBlocking reads the stored
 * credentials and runs a POST, then a GET, under one shared deadline, blocking the calling thread.
 * It writes a timestamp if either response was kept, then picks a logo URL from the stored JSON
 * and asks Glide to preload it. Every reader returns an empty string unless that timestamp is
 * within TTL_MS, so one timestamp governs the freshness of all three values.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Cache do perfil (subscrição, planos e logo) carregada durante o splash.
 */
public final class AccountProfileSplashCache {

    private static final String API = "https://api.example/unitv/api.php";
    private static final String TAG = "UniTVProfileCache";
    private static final String PREFS = "XTREAM_PREFS";
    private static final String KEY_SUB = "PROFILE_CACHE_SUBSCRIPTION";
    private static final String KEY_PLANS = "PROFILE_CACHE_PLANS";
    private static final String KEY_TS = "PROFILE_CACHE_TS";
    private static final String KEY_LOGO = "PROFILE_CACHE_LOGO_URL";
    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    private static final long TTL_MS = 30 * 60_000L;

    private AccountProfileSplashCache() {}

    /** Prefetch síncrono, limitado por timeoutMs. */
    public static void prefetchBlocking(Context context, long timeoutMs) {
        // A zero or negative budget skips the prefetch entirely.
        if (context == null || timeoutMs <= 0L) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String user = safe(prefs.getString("USER", ""));
        String pass = safe(prefs.getString("PASS", ""));
        String dns = safe(prefs.getString("DNS", ""));
        String mac = safe(prefs.getString("MAC", ""));
        // Only the user and DNS are required. An empty password or MAC is still sent, encoded as
        // empty fields.
        if (user.isEmpty() || dns.isEmpty()) return;

        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean stored = false;
        try {
            // The deadline is checked only before each request starts. A request can run past it,
            // because httpGet and httpPost never use a timeout under 3 seconds.
            if (System.currentTimeMillis() < deadline) {
                JSONObject sub = httpPost(
                        API + "?action=check_subscription",
                        "username=" + enc(user)
                                + "&mac=" + enc(mac)
                                + "&dns=" + enc(dns)
                                + "&password=" + enc(pass),
                        deadline);
                // Any 2xx JSON object counts as a subscription result, whereas the plans below are
                // kept only when their ok field is true.
                if (sub != null) {
                    prefs.edit().putString(KEY_SUB, sub.toString()).apply();
                    stored = true;
                }
            }
            if (System.currentTimeMillis() < deadline) {
                JSONObject plans =
                        httpGet(API + "?action=get_renewal_plans", deadline);
                if (plans != null && plans.optBoolean("ok", false)) {
                    prefs.edit().putString(KEY_PLANS, plans.toString()).apply();
                    stored = true;
                }
            }
            // The timestamp is written only when at least one response was stored.
            if (stored) {
                prefs.edit().putLong(KEY_TS, System.currentTimeMillis()).apply();
            }
            // Runs even when nothing new was stored. It then uses older stored JSON. apply updates
            // the in-memory preferences at once, so this run sees values stored just above.
            prefetchLogoImages(app, deadline);
            Log.i(TAG, "prefetch ok");
        } catch (Throwable t) {
            // A network or JSON error stops the remaining steps. Values stored before it stay, and
            // the timestamp is written only if its line was reached.
            Log.w(TAG, "prefetch: " + t.getMessage());
        }
    }

    public static String getCachedLogoUrl(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The logo URL shares the prefetch timestamp, so it expires together with the subscription
        // and plans.
        if (!isFresh(prefs)) return "";
        String u = prefs.getString(KEY_LOGO, "");
        return u != null ? u.trim() : "";
    }

    /** Descobre URL da logo dos dados já prefetched e pré-baixa no cache Glide. */
    private static void prefetchLogoImages(Context context, long deadline) {
        if (deadline <= System.currentTimeMillis()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String logo = "";
            String plansRaw = prefs.getString(KEY_PLANS, "");
            // A length above 2 skips both an empty string and an empty object "{}".
            if (plansRaw != null && plansRaw.length() > 2) {
                logo = safe(new JSONObject(plansRaw).optString("app_logo", ""));
            }
            // The plans' app_logo takes priority. Otherwise the first non-blank subscription field
            // wins, in the order avatar_url, profile_image, user_avatar, app_logo.
            if (logo.isEmpty()) {
                String subRaw = prefs.getString(KEY_SUB, "");
                if (subRaw != null && subRaw.length() > 2) {
                    JSONObject subObj = new JSONObject(subRaw);
                    logo = firstNonEmpty(
                            subObj.optString("avatar_url", ""),
                            subObj.optString("profile_image", ""),
                            subObj.optString("user_avatar", ""),
                            subObj.optString("app_logo", ""));
                }
            }
            if (!logo.isEmpty()) {
                // The URL is stored even if preloadLogoUrl rejects it as invalid.
                prefs.edit().putString(KEY_LOGO, logo).apply();
                preloadLogoUrl(context, logo);
            }
        } catch (Throwable t) {
            Log.w(TAG, "logo prefetch: " + t.getMessage());
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            String s = safe(v);
            if (!s.isEmpty()) return s;
        }
        return "";
    }

    private static void preloadLogoUrl(Context context, String url) {
        if (!isValidUrl(url)) return;
        try {
            // The preload size is 160 dp in pixels. For example, density 2.0 gives 320x320.
            int px = Math.max(1, (int) (160f * context.getResources().getDisplayMetrics().density));
            Class<?> glide = Class.forName("com.bumptech.glide.Glide");
            Object with = glide.getMethod("with", Context.class).invoke(null, context);
            Object load = with.getClass().getMethod("load", String.class).invoke(with, url.trim());
            Object sized = load.getClass().getMethod("override", int.class, int.class)
                    .invoke(load, px, px);
            sized.getClass().getMethod("fitCenter").invoke(sized);
            sized.getClass().getMethod("preload").invoke(sized);
        } catch (Throwable ignored) {}
    }

    private static boolean isValidUrl(String url) {
        if (url == null) return false;
        String t = url.trim();
        return t.length() > 8 && (t.startsWith("http://") || t.startsWith("https://"));
    }

    public static String getCachedSubscriptionJson(Context context) {
        return readIfFresh(context, KEY_SUB);
    }

    public static String getCachedPlansJson(Context context) {
        return readIfFresh(context, KEY_PLANS);
    }

    private static String readIfFresh(Context context, String key) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!isFresh(prefs)) return "";
        String raw = prefs.getString(key, "");
        return raw != null ? raw : "";
    }

    private static boolean isFresh(SharedPreferences prefs) {
        long ts = prefs.getLong(KEY_TS, 0L);
        // A timestamp of 0 means nothing was ever stored. A timestamp later than now gives a
        // negative age, which still counts as fresh.
        return ts > 0L && (System.currentTimeMillis() - ts) <= TTL_MS;
    }

    private static JSONObject httpGet(String urlStr, long deadline) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        SecureApiAuth.apply(conn);
        // The remaining time is clamped to 3000–12000 ms. For example, 500 ms left gives 3000, and
        // 20000 ms left gives 12000. The result always fits in an int.
        int remain = (int) Math.max(3000L, Math.min(12000L, deadline - System.currentTimeMillis()));
        conn.setConnectTimeout(remain);
        conn.setReadTimeout(remain);
        conn.setRequestMethod("GET");
        SecureApiAuth.apply(conn);
        try {
            int code = conn.getResponseCode();
            // A non-2xx status yields null, and prefetchBlocking then stores nothing for that
            // request.
            if (code < 200 || code >= 300) return null;
            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                return new JSONObject(response.toString());
            }
        } finally {
            conn.disconnect();
        }
    }

    private static JSONObject httpPost(String urlStr, String post, long deadline) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        SecureApiAuth.apply(conn);
        int remain = (int) Math.max(3000L, Math.min(12000L, deadline - System.currentTimeMillis()));
        conn.setConnectTimeout(remain);
        conn.setReadTimeout(remain);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        SecureApiAuth.apply(conn);
        byte[] body = post.getBytes(StandardCharsets.UTF_8);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            // Writing the body sends the request. The status is read only afterwards.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
                os.flush();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                return new JSONObject(response.toString());
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String enc(String s) {
        try {
            // Encodes each form field as UTF-8 application/x-www-form-urlencoded. Java guarantees
            // UTF-8 support, so the fallback below only returns the raw string.
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s == null ? "" : s;
        }
    }

    private static String safe(String v) {
        return v != null ? v.trim() : "";
    }
}
