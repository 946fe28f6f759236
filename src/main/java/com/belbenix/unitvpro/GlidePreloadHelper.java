/*
 * Starts background Glide loads with preload() instead of into(), so images reach Glide's caches
 * before any view asks for them. Each path trims the URL, rejects short or "null" values, passes
 * it through LowRamDeviceHelper.scaleTmdbUrl, and builds a reflective request. The request runs on
 * the application context, takes a PanelImageUrl signature when available, an override size from
 * dp or a given pixel size, a disk strategy and an optional transform. A later GlideImageHelper
 * load reuses a preloaded entry only when URL, signature, size and transformation agree. Every
 * failure is swallowed silently.
 */
package com.belbenix.unitvpro;

import android.content.Context;

/**
 * Pré-carrega imagens no cache do Glide (fundo, URL já final).
 */
public final class GlidePreloadHelper {

    private GlidePreloadHelper() { }

    /** Poster com centerCrop, 200×300 dp, disco ALL. */
    public static void preloadPosterCrop(Context context, String url) {
        // Crop with disk ALL, sized 200×300 dp without any view.
        preloadTransform(context, url, 200, 300, true, false, true);
    }

    /** Búnus de jogo — fitCenter, 64×64 dp. */
    public static void preloadGameShield(Context context, String url) {
        url = resolveGameImageUrl(url);
        // Fit with disk RESOURCE (diskAll false).
        preloadTransform(context, url, 64, 64, false, true, false);
    }

    public static void preloadChannelLogo(Context context, String url) {
        if (context == null) {
            return;
        }
        // The size comes from the layout dimen through channelLogoSizePx, capped at 256 px, rather
        // than from a view.
        preloadChannelLogoPx(context, url, GlideImageHelper.channelLogoSizePx(context));
    }

    /** Mesmas flags de loadChannelLogoPx — disco RESOURCE, fitCenter. */
    private static void preloadChannelLogoPx(Context context, String url, int sizePx) {
        if (context == null || sizePx <= 0) {
            return;
        }
        String trimmed = url != null ? url.trim() : "";
        // Any URL under 8 characters is skipped, which is stricter than
        // GlideImageHelper.normalizeUrl, which accepts any non-empty string.
        if (trimmed.length() < 8 || "null".equalsIgnoreCase(trimmed)) {
            return;
        }
        trimmed = LowRamDeviceHelper.scaleTmdbUrl(context, trimmed);
        try {
            sizePx = Math.max(1, sizePx);
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            // The application context keeps the preload from being tied to, or cancelled with, an
            // activity's lifecycle.
            Object requestManager = glideClass.getMethod("with", Context.class)
                    .invoke(null, context.getApplicationContext());
            Object request = requestManager.getClass().getMethod("load", String.class).invoke(requestManager, trimmed);
            // The signature step is optional. Its failure is ignored and the unsigned request
            // continues.
            try {
                Class<?> psc = Class.forName("com.belbenix.unitvpro.PanelImageUrl");
                Class<?> requestBuilderClass = Class.forName("com.bumptech.glide.RequestBuilder");
                request = psc.getMethod("applyGlideSignature", requestBuilderClass, Context.class)
                        .invoke(null, request, context);
            } catch (Throwable ignored) {
            }
            request = request.getClass().getMethod("override", int.class, int.class)
                    .invoke(request, sizePx, sizePx);
            Class<?> dcs = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy");
            Object disk = dcs.getField("RESOURCE").get(null);
            request = request.getClass().getMethod("diskCacheStrategy", dcs).invoke(request, disk);
            request = request.getClass().getMethod("fitCenter").invoke(request);
            request = request.getClass().getMethod("disallowHardwareConfig").invoke(request);
            request = request.getClass().getMethod("dontAnimate").invoke(request);
            // preload() fetches and caches at the override size without a target view.
            request.getClass().getMethod("preload").invoke(request);
        } catch (Throwable ignored) {
        }
    }

    /** Poster dos cards de Novidades. */
    public static void preloadNovidadesPoster(Context context, String url) {
        // 220×330 dp, with no crop or fit, and disk ALL.
        preloadSized(context, url, 220, 330, true);
    }

    private static String resolveGameImageUrl(String url) {
        if (url == null) {
            url = "";
        }
        try {
            Class<?> cls = Class.forName("com.belbenix.unitvpro.GameImageUrl");
            Object o = cls.getMethod("resolve", String.class).invoke(null, url);
            return (o instanceof String) ? (String) o : url;
        } catch (Throwable ignored) {
            return url;
        }
    }

    /**
     * Neither crop nor fit, so only the size and disk strategy are set.
     */
    private static void preloadSized(Context context, String url, int wdp, int hdp, boolean diskAll) {
        preloadTransform(context, url, wdp, hdp, false, false, diskAll);
    }

    private static void preloadTransform(Context context, String url, int wdp, int hdp,
                                         boolean crop, boolean fit, boolean diskAll) {
        if (context == null) {
            return;
        }
        String trimmed = url != null ? url.trim() : "";
        if (trimmed.length() < 8 || "null".equalsIgnoreCase(trimmed)) {
            return;
        }
        trimmed = LowRamDeviceHelper.scaleTmdbUrl(context, trimmed);
        try {
            float den = context.getResources().getDisplayMetrics().density;
            // dp becomes pixels, for example 200×300 dp at density 2 gives 400×600 px, never below
            // 1.
            int reqW = Math.max(1, (int) (wdp * den));
            int reqH = Math.max(1, (int) (hdp * den));
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class)
                    .invoke(null, context.getApplicationContext());
            Object request = requestManager.getClass().getMethod("load", String.class).invoke(requestManager, trimmed);
            try {
                Class<?> psc = Class.forName("com.belbenix.unitvpro.PanelImageUrl");
                Class<?> requestBuilderClass = Class.forName("com.bumptech.glide.RequestBuilder");
                request = psc.getMethod("applyGlideSignature", requestBuilderClass, Context.class)
                        .invoke(null, request, context);
            } catch (Throwable ignored) {
            }
            request = request.getClass().getMethod("override", int.class, int.class).invoke(request, reqW, reqH);
            Class<?> dcs = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy");
            // diskAll picks ALL, which stores source and result. Otherwise RESOURCE stores only
            // the transformed result.
            Object disk = diskAll ? dcs.getField("ALL").get(null) : dcs.getField("RESOURCE").get(null);
            request = request.getClass().getMethod("diskCacheStrategy", dcs).invoke(request, disk);
            if (crop) {
                request = request.getClass().getMethod("centerCrop").invoke(request);
            } else if (fit) {
                request = request.getClass().getMethod("fitCenter").invoke(request);
            }
            request = request.getClass().getMethod("disallowHardwareConfig").invoke(request);
            request = request.getClass().getMethod("dontAnimate").invoke(request);
            request.getClass().getMethod("preload").invoke(request);
        } catch (Throwable ignored) {
        }
    }
}
