/*
 * Reads the Build fields plus the http.agent system property, classifies the device purely by
 * keyword matching and formats a display label, all held in a Meta. collect feeds the trimmed
 * fields to classifyType and buildLabel. appendToFormBody runs collect and appends the non-empty
 * results as URL-encoded form pairs.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * Coleta Build.* e classifica celular/TV/TV box/tablet
 * para montar o rótulo "Celular — marca modelo".
 */
public final class DeviceLabelHelper {

    /**
     * Result holder. collect sets all four fields, so these initial values apply only to a Meta
     * built directly.
     */
    public static final class Meta {
        public String deviceType = "unknown";
        public String deviceBrand = "";
        public String deviceModel = "";
        public String deviceLabel = "";
    }

    private DeviceLabelHelper() {}

    public static Meta collect(Context context) {
        Meta meta = new Meta();
        String brand = safe(Build.BRAND);
        String model = safe(Build.MODEL);
        String product = safe(Build.PRODUCT);
        String manufacturer = safe(Build.MANUFACTURER);
        String board = safe(Build.BOARD);
        String hardware = safe(Build.HARDWARE);
        // The runtime's default user agent text joins the keyword blob, so words like "mobile"
        // there can decide the type. The value is "" when the property is unset.
        String ua = System.getProperty("http.agent", "");

        // An empty brand falls back to the manufacturer, which then drives both the label and the
        // classification.
        if ((brand == null || brand.length() == 0) && manufacturer != null && manufacturer.length() > 0) {
            brand = manufacturer;
        }

        // Only the first character is upper-cased; for example, "xiaomi" becomes "Xiaomi".
        meta.deviceBrand = capitalize(brand);
        meta.deviceModel = model;
        meta.deviceType = classifyType(brand, model, product, manufacturer, board, hardware, ua);
        meta.deviceLabel = buildLabel(meta.deviceType, meta.deviceBrand, meta.deviceModel, product);
        return meta;
    }

    /**
     * Each pair starts with '&', so the output follows pairs already in form. Empty values add
     * nothing, and a null form or context makes this a no-op.
     */
    public static void appendToFormBody(StringBuilder form, Context context) {
        if (form == null || context == null) return;
        Meta meta = collect(context);
        append(form, "device_label", meta.deviceLabel);
        append(form, "device_type", meta.deviceType);
        append(form, "device_brand", meta.deviceBrand);
        append(form, "device_model", meta.deviceModel);
    }

    private static void append(StringBuilder form, String key, String value) {
        if (value == null || value.length() == 0) return;
        form.append('&').append(key).append('=').append(UriEncode(value));
    }

    /**
     * Any Throwable from Uri.encode falls back to the raw, unencoded value.
     */
    private static String UriEncode(String value) {
        try {
            return Uri.encode(value);
        } catch (Throwable ignored) {
            return value;
        }
    }

    /**
     * model must be non-null; brand and product may be null. For example, "phone", "Samsung",
     * "SM-A505" gives "Celular — Samsung SM-A505". An empty brand and model fall back to product,
     * and with nothing at all the result is just "Celular".
     */
    static String buildLabel(String type, String brand, String model, String product) {
        String marketing = safe(brand);
        if (model.length() > 0) {
            marketing = marketing.length() > 0 ? marketing + " " + model : model;
        }
        if (marketing.length() == 0) marketing = safe(product);

        String prefix = typeLabel(type);
        if (marketing.length() > 0) {
            return prefix + " — " + marketing;
        }
        return prefix;
    }

    private static String typeLabel(String type) {
        if ("tv_box".equals(type)) return "TV Box";
        if ("tv".equals(type)) return "Smart TV";
        if ("phone".equals(type)) return "Celular";
        if ("tablet".equals(type)) return "Tablet";
        return "Dispositivo";
    }

    /**
     * Groups are tested in order and the first hit wins: phone, box, TV, then tablet. A brand
     * "samsung" with model "SM-A505" matches "sm-" and is a phone. The same brand with no phone or
     * box keyword anywhere in the blob falls through to "tv". Locale.US keeps lower-casing free of
     * locale-specific rules.
     */
    static String classifyType(String brand, String model, String product, String manufacturer,
                               String board, String hardware, String ua) {
        String blob = (brand + " " + model + " " + product + " " + manufacturer + " " + board
                + " " + hardware + " " + ua).toLowerCase(Locale.US);

        if (blob.contains("iphone")
                || blob.contains("sm-")
                || blob.contains("moto ")
                || blob.contains("redmi")
                || blob.contains("pixel")
                || blob.contains("galaxy s")
                || blob.contains("mobile")) {
            return "phone";
        }
        if (blob.contains("mxq")
                || blob.contains("h96")
                || blob.contains("x96")
                || blob.contains("t95")
                || blob.contains("t96")
                || blob.contains("hk1")
                || blob.contains("tanix")
                || blob.contains("amlogic")
                || blob.contains("rk3528")
                || blob.contains("rk3318")
                || blob.contains("ott")
                || blob.contains("tv box")
                || blob.contains("tvbox")
                || blob.contains("android tv")
                || blob.contains("aft")
                || blob.contains("chromecast")
                || blob.contains("tcl")
                || blob.contains("positivo")
                || blob.contains("multilaser")
                || blob.contains("philco")
                || blob.contains("rokudev")) {
            return "tv_box";
        }
        // " tv" and " television" need a preceding space, such as the separators the blob is
        // joined with.
        if (blob.contains("smart tv")
                || blob.contains("smarttv")
                || blob.contains(" television")
                || blob.contains(" tv")
                || blob.contains("webos")
                || blob.contains("tizen")
                || blob.contains("bravia")
                || blob.contains("samsung")) {
            return "tv";
        }
        if (blob.contains("tablet")) {
            return "tablet";
        }
        return "unknown";
    }

    private static String capitalize(String value) {
        if (value == null || value.length() == 0) return "";
        if (value.length() == 1) return value.toUpperCase(Locale.US);
        return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
    }

    private static String safe(String v) {
        return v == null ? "" : v.trim();
    }
}
