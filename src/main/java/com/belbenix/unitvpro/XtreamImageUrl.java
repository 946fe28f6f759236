package com.belbenix.unitvpro;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Единая сборка URL для изображений Xtream. */
public final class XtreamImageUrl {

    private static final String PREFS = "XTREAM_PREFS";
    private static final String KEY_DNS = "DNS";
    private static final String TMDB_THUMB = "https://image.tmdb.org/t/p/w342";

    /**
     * Fallback for readDns, stored as the application context.
     */
    @Nullable
    private static volatile Context appContext;

    private XtreamImageUrl() {}

    /**
     * Null is ignored, so an earlier context is never cleared.
     */
    public static void setAppContext(@Nullable Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    @NonNull
    public static String resolve(@Nullable String raw) {
        if (raw == null) return "";
        String url = raw.trim();
        if (url.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // Example: "/abc.jpg" becomes TMDB_THUMB + "/abc.jpg". Any root-relative .jpg, .jpeg, .png
        // or .webp path takes this branch, even one hosted on the Xtream server.
        if (looksLikeTmdbRelativePath(url)) {
            String path = url.startsWith("/") ? url : "/" + url;
            return TMDB_THUMB + path;
        }
        // Относительный путь — дополняем адресом сервера из настроек.
        String dns = readDns();
        if (dns.isEmpty()) {
            return "";
        }
        String base = ensureHttpScheme(dns);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String path = url.startsWith("/") ? url : "/" + url;
        return base + path;
    }

    @NonNull
    private static String ensureHttpScheme(@Nullable String dns) {
        if (dns == null || dns.isEmpty()) {
            return "";
        }
        String trimmed = dns.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return "http://" + trimmed;
    }

    private static boolean looksLikeTmdbRelativePath(@NonNull String url) {
        if (url.contains("tmdb.org") || url.contains("themoviedb.org")) {
            return true;
        }
        return url.startsWith("/")
                && (url.endsWith(".jpg")
                        || url.endsWith(".jpeg")
                        || url.endsWith(".png")
                        || url.endsWith(".webp"));
    }

    @NonNull
    private static String readDns() {
        try {
            UnitVApp app = UnitVApp.Companion.getInstance();
            if (app != null) {
                String dns = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DNS, "");
                if (dns != null && !dns.trim().isEmpty()) {
                    return dns.trim();
                }
            }
        } catch (Throwable ignored) {
        }
        Context context = appContext;
        if (context == null) {
            return "";
        }
        try {
            String dns = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DNS, "");
            return dns != null ? dns.trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }
}
