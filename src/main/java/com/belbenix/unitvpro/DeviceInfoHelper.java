/*
 * Builds a flat JSON object describing the device and merges it into a trial request body.
 * appendToTrialRequest calls collect, which reads the Android ID, the Build fields and the app
 * version, then calls classifyDevice, buildLabel and sha256Hex. safe turns each Build field into a
 * trimmed, non-null string. Errors are caught inside these methods, so callers get partial or
 * empty values instead of exceptions.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONObject;

public final class DeviceInfoHelper {
    private DeviceInfoHelper() {}

    /**
     * Copies every key that collect produced into body, replacing any value body already had under
     * that key. A put that throws skips only that key. A null body or context leaves body
     * untouched.
     */
    public static void appendToTrialRequest(Context context, JSONObject body, String deviceMac) {
        if (body == null || context == null) return;
        JSONObject info = collect(context, deviceMac);
        Iterator<String> it = info.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                body.put(key, info.get(key));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Never returns null. All puts share one try block, so an exception stops the remaining keys
     * and the caller gets a partial object. A null MAC is stored and hashed as an empty string.
     */
    public static JSONObject collect(Context context, String deviceMac) {
        JSONObject data = new JSONObject();
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        // getString may return null; without this step the hash input would contain the text null.
        if (androidId == null) androidId = "";
        try {
            data.put("mac", deviceMac != null ? deviceMac : "");
            data.put("android_id", androidId);
            data.put("device_brand", safe(Build.BRAND));
            data.put("device_model", safe(Build.MODEL));
            data.put("device_product", safe(Build.PRODUCT));
            data.put("device_manufacturer", safe(Build.MANUFACTURER));
            data.put("device_board", safe(Build.BOARD));
            data.put("device_hardware", safe(Build.HARDWARE));
            data.put("app_version", appVersion(context));
            data.put("user_agent", "CyveVo/" + appVersion(context)
                    + " Android/" + Build.VERSION.RELEASE
                    + " " + safe(Build.MANUFACTURER)
                    + "/" + safe(Build.MODEL));
            data.put("device_type", classifyDevice(context));
            data.put("device_label", buildLabel(context));
            // Fields are joined with "|" and the whole string is lower-cased before hashing, so
            // the same values written in a different letter case give the same device_hash.
            String raw = androidId + "|" + (deviceMac != null ? deviceMac : "") + "|"
                    + safe(Build.BRAND) + "|" + safe(Build.MODEL) + "|" + safe(Build.PRODUCT);
            data.put("device_hash", sha256Hex(raw.toLowerCase()));
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * The first match wins. With the television feature, box keywords give "tv_box" and anything
     * else gives "tv". Without it, the order is: box keywords, then the leanback feature, then
     * "phone" text or a model starting with "sm-", then a large or bigger screen without a
     * touchscreen ("tv_box"). Anything else is "unknown".
     */
    private static String classifyDevice(Context context) {
        String blob = (safe(Build.BRAND) + " " + safe(Build.MODEL) + " " + safe(Build.PRODUCT)
                + " " + safe(Build.MANUFACTURER) + " " + safe(Build.BOARD) + " " + safe(Build.HARDWARE))
                .toLowerCase();
        boolean leanback = context.getPackageManager().hasSystemFeature("android.hardware.type.television");
        if (leanback) {
            if (blob.contains("mxq") || blob.contains("h96") || blob.contains("x96") || blob.contains("amlogic")
                    || blob.contains("rk3528") || blob.contains("ott") || blob.contains("tv box") || blob.contains("tvbox")) {
                return "tv_box";
            }
            return "tv";
        }
        if (blob.contains("mxq") || blob.contains("h96") || blob.contains("x96") || blob.contains("rk3528")
                || blob.contains("amlogic")) {
            return "tv_box";
        }
        if (context.getPackageManager().hasSystemFeature("android.software.leanback")) return "tv";
        if (blob.contains("phone") || safe(Build.MODEL).toLowerCase().startsWith("sm-")) return "phone";
        // Masking keeps only the size bits, so the >= test also accepts XLARGE.
        int screenLayout = context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
                && !context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            return "tv_box";
        }
        return "unknown";
    }

    /**
     * Classifies again rather than reusing collect's value. Brand "Acme" and model "Z1" on a "tv"
     * device give "Smart TV — Acme Z1". With no brand, model or product text the result is only
     * "Smart TV".
     */
    private static String buildLabel(Context context) {
        String type = classifyDevice(context);
        String product = (safe(Build.BRAND) + " " + safe(Build.MODEL)).trim();
        if (product.isEmpty()) product = safe(Build.PRODUCT);
        String typeLabel;
        switch (type) {
            case "tv_box":
                typeLabel = "TV Box";
                break;
            case "tv":
                typeLabel = "Smart TV";
                break;
            case "phone":
                typeLabel = "Celular";
                break;
            default:
                typeLabel = "Dispositivo";
                break;
        }
        if (!product.isEmpty()) return typeLabel + " — " + product;
        return typeLabel;
    }

    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static String safe(String v) {
        return v == null ? "" : v.trim();
    }

    private static String sha256Hex(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x prints each byte as two lower-case hex digits, negative bytes included, so the
            // 32-byte digest becomes 64 characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
