/*
 * Loads images into ImageViews through Glide, with every Glide call made by reflection. Each
 * public method picks a default size in dp and asks resolveTargetSizePx for decode pixels, taken
 * from the view's measured size, its layout params or that default. It then hands off to one
 * private loader, which builds the request chain: load, an optional panel signature, override,
 * disk strategy, transform, placeholder and error, and into. Channel logos first ask
 * ChannelLogoDiskCache for a local file by channel id. When there is none, they load from the
 * network, start an async cache fill, and store the normalized URL on the view under a fixed tag
 * key. Reflective failures are logged, and the network loaders also fall back to the placeholder.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * Carregamento de imagens via Glide por reflexão.
 * loadMainImageFit: URL resolvida por GameImageUrl + fitCenter.
 * loadChannelLogo / loadChannelGridLogo: cache durável ({@link ChannelLogoDiskCache}) e decode em px; em erro,
 * aplica placeholder.
 * loadPoster / loadSidePoster / loadKidsIcon: disco ALL + placeholder.
 * loadMainImageCrop / loadHotMoviePoster: disco ALL + centerCrop.
 */
public final class GlideImageHelper {

    private static final String TAG = "UniTVGlide";
    /**
     * Used as a dp default when the view has no size. channelLogoLayoutPx also returns it as raw
     * pixels when there is no context.
     */
    private static final int CHANNEL_LOGO_FALLBACK_DP = 28;
    private static final float POSTER_ASPECT = 1.5f;
    /** Decodificação acima do tamanho de layout para upscale nítido (menos blur) em canais. */
    private static final int CHANNEL_LOGO_SHARPNESS_MUL = 2;
    /** Teto de decode — 256 px evita bitmaps enormes em wrap_content. */
    private static final int CHANNEL_LOGO_DECODE_CAP_PX = 256;
    /**
     * Key for View.setTag under which both channel-logo methods store the normalized URL the view
     * was last asked to show.
     */
    private static final int CHANNEL_LOGO_URL_TAG = 2147352833;

    private GlideImageHelper() { }

    /** Painel de canais: normal + durável em disco por {@code channelId} ({@code -1} = só rede). */
    public static void loadChannelLogo(Context context, ImageView view, String url) {
        // A channel id of -1 skips both the disk-cache lookup and the async cache fill, so the
        // logo comes only from Glide's own network path.
        loadChannelLogo(context, view, url, -1);
    }

    public static void loadChannelLogo(Context context, ImageView view, String url, int channelId) {
        if (context == null || view == null) {
            return;
        }
        // Null, blank or the literal text "null" become "", and the length checks further down
        // test for that.
        String normalized = normalizeUrl(url);
        // Gives a square decode size. For example, a view laid out at 60×40 px gives 120×80 after
        // the ×2 sharpness factor, which the 256 cap leaves as is, and the larger side 120 is used
        // for both dimensions.
        int sizePx = resolveChannelLogoDecodePx(context, view);
        File local = channelId >= 0
                ? ChannelLogoDiskCache.getLocalFile(context, channelId, normalized)
                : null;
        int placeholder = appPlaceholder(context);
        // A local copy decodes from the file without the network, so no cache fill is started.
        if (local != null) {
            loadChannelLogoFilePx(context, view, local, sizePx, sizePx, placeholder);
        } else {
            loadChannelLogoPx(context, view, normalized, sizePx, sizePx, placeholder);
            // The fill runs only with a real channel id and a non-empty URL, so the next bind of
            // this channel can find a local file.
            if (channelId >= 0 && normalized.length() > 0) {
                ChannelLogoDiskCache.ensureCachedAsync(context, channelId, normalized);
            }
        }
        // An empty URL stores null, which clears a URL left on the view by an earlier bind.
        if (normalized.length() > 0) {
            view.setTag(CHANNEL_LOGO_URL_TAG, normalized);
        } else {
            view.setTag(CHANNEL_LOGO_URL_TAG, null);
        }
    }

    /** Tamanho-alvo de logo de canal a partir do dimen do layout (pré-carregamento / cache fria). */
    public static int channelLogoSizePx(Context context) {
        // Sizes a logo without a view, from the layout dimen. For example, a 48 px dimen gives 96,
        // and a 200 px dimen gives 400, which is capped to 256.
        // GlidePreloadHelper.preloadChannelLogo calls this.
        return capChannelLogoDecodePx(channelLogoLayoutPx(context) * CHANNEL_LOGO_SHARPNESS_MUL);
    }

    /**
     * Tamanho em px para decodificar o logo na célula: acompanha o tamanho da view.
     */
    private static int resolveChannelLogoDecodePx(Context context, ImageView view) {
        int[] target = resolveTargetSizePx(context, view, CHANNEL_LOGO_FALLBACK_DP, CHANNEL_LOGO_FALLBACK_DP);
        int w = capChannelLogoDecodePx(target[0] * CHANNEL_LOGO_SHARPNESS_MUL);
        int h = capChannelLogoDecodePx(target[1] * CHANNEL_LOGO_SHARPNESS_MUL);
        // Taking the larger side keeps the request square, matching the single sizePx that
        // loadChannelLogo passes as both width and height.
        return Math.max(w, h);
    }

    private static int capChannelLogoDecodePx(int px) {
        // Clamps to the range 1..256, so zero or a negative product still yields a valid override
        // size of 1.
        return Math.max(1, Math.min(CHANNEL_LOGO_DECODE_CAP_PX, px));
    }

    private static int channelLogoLayoutPx(Context context) {
        if (context == null) {
            // Without a context no density can be read, so the dp constant is returned unscaled as
            // pixels.
            return CHANNEL_LOGO_FALLBACK_DP;
        }
        try {
            // The dimen is resolved by name at runtime. The id is 0 when the resource does not
            // exist, and that falls through to the density fallback.
            int id = context.getResources().getIdentifier("app_channel_logo_size", "dimen", context.getPackageName());
            if (id != 0) {
                int px = context.getResources().getDimensionPixelSize(id);
                if (px > 0) {
                    return px;
                }
            }
        } catch (Throwable ignored) {
        }
        float density = context.getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives 28 × 2 = 56 px.
        return Math.max(1, (int) (CHANNEL_LOGO_FALLBACK_DP * density));
    }

    private static String normalizeUrl(String url) {
        String trimmed = url != null ? url.trim() : "";
        // The comparison ignores case, so " NULL " trims to "NULL" and is treated as no URL.
        if (trimmed.length() == 0 || "null".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    /** Poster — padrão 200×300 dp; disco ALL. */
    public static void loadPoster(Context context, ImageView view, String url) {
        // Uses loadSizedPx, which applies disk ALL and a placeholder but no panel signature,
        // transform, error drawable or dontAnimate.
        int[] px = resolveTargetSizePx(context, view, 200, 300);
        loadSizedPx(context, view, url, px[0], px[1], appPlaceholder(context));
    }

    public static void loadSidePoster(Context context, ImageView view, String url) {
        // The low-RAM branch only shrinks the default used when the view has no usable size. A
        // measured view still decides the size.
        if (LowRamDeviceHelper.isLowRam(context)) {
            int[] px = resolveTargetSizePx(context, view, 140, 210);
            loadSizedPx(context, view, url, px[0], px[1], appPlaceholder(context));
        } else {
            int[] px = resolveTargetSizePx(context, view, 160, 240);
            loadSizedPx(context, view, url, px[0], px[1], appPlaceholder(context));
        }
    }

    /** Búnus de jogo — 64×64 dp, sem placeholder. */
    public static void loadGameShield(Context context, ImageView view, String url) {
        // With placeholder 0, an empty URL returns without touching the view, so any earlier image
        // stays, and a failed load shows nothing in its place.
        loadSized(context, view, url, 64, 64, 0);
    }

    public static void loadKidsIcon(Context context, ImageView view, String url) {
        int[] px = resolveTargetSizePx(context, view, 100, 150);
        loadSizedPx(context, view, url, px[0], px[1], appPlaceholder(context));
    }

    public static void loadPlayerPhoto(Context context, ImageView view, String url) {
        loadSized(context, view, url, 56, 56, 0);
    }

    /** Imagem principal com centerCrop — padrão 200×300 dp. */
    public static void loadMainImageCrop(Context context, ImageView view, String url) {
        int[] px = resolveTargetSizePx(context, view, 200, 300);
        loadSizedTransformPx(context, view, url, px[0], px[1], appPlaceholder(context), true, false);
    }

    /** Hot movies / destaque — tamanho mínimo do stub ~150×225 dp. */
    public static void loadHotMoviePoster(Context context, ImageView view, String url) {
        int[] px = resolveTargetSizePx(context, view, 150, 225);
        // The minimum applies even to a measured view. At density 2, a 200×300 px view requests
        // max(200, 300) × max(300, 450) = 300×450.
        int minW = (int) (150f * context.getResources().getDisplayMetrics().density);
        int minH = (int) (225f * context.getResources().getDisplayMetrics().density);
        loadSizedTransformPx(context, view, url,
                Math.max(px[0], minW), Math.max(px[1], minH),
                appPlaceholder(context), true, false);
    }

    /**
     * Logo na grelha do painel de canais — decode com mínimo de 160 dp.
     */
    public static void loadChannelGridLogo(Context context, ImageView view, String url, int channelId) {
        if (context == null || view == null) {
            return;
        }
        String normalized = normalizeUrl(url);
        int[] px = resolveTargetSizePx(context, view, 160, 160);
        float den = context.getResources().getDisplayMetrics().density;
        // At density 1.5 the floor is 240 px. Unlike loadChannelLogo, there is no 256 px cap here
        // and no ×2 factor, and width and height stay separate.
        int minPx = (int) (160f * den);
        int decodeW = Math.max(px[0], minPx);
        int decodeH = Math.max(px[1], minPx);
        int placeholder = appPlaceholder(context);
        File local = channelId >= 0
                ? ChannelLogoDiskCache.getLocalFile(context, channelId, normalized)
                : null;
        // Local file or network fallback plus an async fill, in the same order as loadChannelLogo.
        // Only the decode size differs.
        if (local != null) {
            loadChannelLogoFilePx(context, view, local, decodeW, decodeH, placeholder);
        } else {
            loadChannelLogoPx(context, view, normalized, decodeW, decodeH, placeholder);
            if (channelId >= 0 && normalized.length() > 0) {
                ChannelLogoDiskCache.ensureCachedAsync(context, channelId, normalized);
            }
        }
        if (normalized.length() > 0) {
            view.setTag(CHANNEL_LOGO_URL_TAG, normalized);
        } else {
            view.setTag(CHANNEL_LOGO_URL_TAG, null);
        }
    }

    /** Imagem de jogo — URL resolvida por GameImageUrl, fitCenter, padrão 64×64 dp. */
    public static void loadMainImageFit(Context context, ImageView view, String url) {
        // The URL is resolved before sizing, so normalization in the loader runs on the resolved
        // value.
        url = resolveGameImageUrl(url);
        int[] px = resolveTargetSizePx(context, view, 64, 64);
        loadSizedTransformPx(context, view, url, px[0], px[1], appPlaceholder(context), false, true);
    }

    /** Placeholder da app, ou ícone do sistema se o drawable não existir. */
    private static int appPlaceholder(Context context) {
        if (context != null) {
            try {
                // The drawable is looked up by name. A missing drawable (id 0) or any error falls
                // back to the platform's report-image icon, so the result is never 0 and
                // placeholders are always shown.
                int id = context.getResources().getIdentifier(
                        "bg_suggest_thumb_placeholder", "drawable", context.getPackageName());
                if (id != 0) {
                    return id;
                }
            } catch (Throwable ignored) {
            }
        }
        return android.R.drawable.ic_menu_report_image;
    }

    private static String resolveGameImageUrl(String url) {
        if (url == null) {
            url = "";
        }
        try {
            // GameImageUrl.resolve is called statically. If the class or method is missing, or the
            // result is not a String, the input comes back unchanged, with null already turned
            // into "".
            Class<?> cls = Class.forName("com.belbenix.unitvpro.GameImageUrl");
            Object o = cls.getMethod("resolve", String.class).invoke(null, url);
            return (o instanceof String) ? (String) o : url;
        } catch (Throwable ignored) {
            return url;
        }
    }

    /** Tamanho em px para decodificar o bitmap: tamanho da view ou do layout, senão o padrão em dp. */
    private static int[] resolveTargetSizePx(Context ctx, ImageView view, int defaultWdp, int defaultHdp) {
        float den = ctx.getResources().getDisplayMetrics().density;
        int defW = Math.max(1, (int) (defaultWdp * den));
        int defH = Math.max(1, (int) (defaultHdp * den));
        if (view == null) {
            return new int[] { defW, defH };
        }
        int vw = view.getWidth();
        int vh = view.getHeight();
        // A view that has not been laid out reports 0. Layout params fill in only positive sizes,
        // so MATCH_PARENT and WRAP_CONTENT (negative constants) are ignored.
        if (vw <= 0 || vh <= 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                if (vw <= 0 && lp.width > 0) {
                    vw = lp.width;
                }
                if (vh <= 0 && lp.height > 0) {
                    vh = lp.height;
                }
            }
        }
        if (vw <= 0 || vh <= 0) {
            // With only the width known, height follows the default aspect, so a 200×300 dp
            // default and 200 px wide gives 300 px high.
            // With only the height known, both defaults are used.
            if (vw > 0) {
                return new int[] { vw, Math.max(1, (int) (vw * ((float) defH / defW))) };
            }
            return new int[] { defW, defH };
        }
        // Views smaller than 8 dp on either side use the defaults. At density 2 the threshold is
        // 16 px, so a 10×300 px view decodes at the default size.
        int minPx = Math.max(8, (int) (8 * den));
        if (vw < minPx || vh < minPx) {
            return new int[] { defW, defH };
        }
        // For any positive vw, max(vw, 0.8 × vw) is vw, so the request equals the view size. For
        // example, 300×450 stays 300×450.
        int reqW = Math.max(vw, Math.max(1, (int) (vw * 0.80f)));
        int reqH = Math.max(vh, Math.max(1, (int) (vh * 0.80f)));
        return new int[] { reqW, reqH };
    }

    private static void loadSizedTransform(Context context, ImageView view, String url,
                                           int defaultWdp, int defaultHdp, int placeholderRes,
                                           boolean centerCrop, boolean fitCenterSteam) {
        int[] px = resolveTargetSizePx(context, view, defaultWdp, defaultHdp);
        loadSizedTransformPx(context, view, url, px[0], px[1], placeholderRes, centerCrop, fitCenterSteam);
    }

    private static void loadSizedTransformPx(Context context, ImageView view, String url,
            int reqW, int reqH, int placeholderRes, boolean centerCrop, boolean fitCenterSteam) {
        // A null context or view makes this a no-op, with no placeholder, because either is needed
        // to set one.
        if (context == null || view == null) {
            return;
        }
        url = normalizeUrl(url);
        if (url.length() == 0) {
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
            return;
        }
        // The URL may be rewritten by LowRamDeviceHelper before it reaches Glide, and the warning
        // below logs that rewritten URL.
        url = LowRamDeviceHelper.scaleTmdbUrl(context, url);
        try {
            // Both dimensions are clamped to at least 1 before override.
            reqW = Math.max(1, reqW);
            reqH = Math.max(1, reqH);
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class).invoke(null, context);
            Object request = requestManager.getClass().getMethod("load", String.class).invoke(requestManager, url);
            // The signature is applied before override and transforms. It returns the request
            // unchanged when PanelImageUrl is unavailable.
            request = applyPanelSignature(request, context);
            request = request.getClass().getMethod("override", int.class, int.class).invoke(request, reqW, reqH);
            Class<?> diskStrategyClass = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy");
            // ALL stores both the fetched source and the transformed result in Glide's disk cache.
            Object diskAll = diskStrategyClass.getField("ALL").get(null);
            request = request.getClass().getMethod("diskCacheStrategy", diskStrategyClass).invoke(request, diskAll);
            // centerCrop takes precedence, so fitCenter applies only when centerCrop is false.
            if (centerCrop) {
                request = request.getClass().getMethod("centerCrop").invoke(request);
            } else if (fitCenterSteam) {
                request = request.getClass().getMethod("fitCenter").invoke(request);
            }
            // Software bitmaps keep the pixels readable from the CPU, which hardware bitmaps do
            // not allow.
            request = request.getClass().getMethod("disallowHardwareConfig").invoke(request);
            request = request.getClass().getMethod("dontAnimate").invoke(request);
            // The same resource serves as error drawable, so a failed load looks the same as one
            // still pending.
            if (placeholderRes != 0) {
                request = request.getClass().getMethod("placeholder", int.class).invoke(request, placeholderRes);
                request = request.getClass().getMethod("error", int.class).invoke(request, placeholderRes);
            }
            request.getClass().getMethod("into", ImageView.class).invoke(request, view);
        } catch (Throwable t) {
            // This also catches reflection failures such as a missing Glide class or method, and
            // then shows the placeholder as a fallback.
            Log.w(TAG, "loadMain " + url + ": " + t.getMessage());
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
        }
    }

    private static void loadSized(Context context, ImageView view, String url,
                                  int defaultWdp, int defaultHdp, int placeholderRes) {
        int[] px = resolveTargetSizePx(context, view, defaultWdp, defaultHdp);
        loadSizedPx(context, view, url, px[0], px[1], placeholderRes);
    }

    /** Logo já descarregado no disco — decode direto do ficheiro (sem rede). */
    private static void loadChannelLogoFilePx(Context context, ImageView view, File file,
            int reqW, int reqH, int placeholderRes) {
        // A file deleted since the cache lookup returns silently without a placeholder, and the
        // view keeps whatever it showed before.
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            reqW = Math.max(1, reqW);
            reqH = Math.max(1, reqH);
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class).invoke(null, context);
            Object request = requestManager.getClass().getMethod("load", File.class).invoke(requestManager, file);
            request = applyPanelSignature(request, context);
            request = request.getClass().getMethod("override", int.class, int.class).invoke(request, reqW, reqH);
            Class<?> diskStrategyClass = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy");
            // RESOURCE caches only the decoded and resized result, since the source already lives
            // in ChannelLogoDiskCache's file.
            Object diskResource = diskStrategyClass.getField("RESOURCE").get(null);
            request = request.getClass().getMethod("diskCacheStrategy", diskStrategyClass).invoke(request, diskResource);
            request = request.getClass().getMethod("fitCenter").invoke(request);
            request = request.getClass().getMethod("disallowHardwareConfig").invoke(request);
            request = request.getClass().getMethod("dontAnimate").invoke(request);
            if (placeholderRes != 0) {
                request = request.getClass().getMethod("placeholder", int.class).invoke(request, placeholderRes);
                request = request.getClass().getMethod("error", int.class).invoke(request, placeholderRes);
            }
            request.getClass().getMethod("into", ImageView.class).invoke(request, view);
        } catch (Throwable t) {
            // Unlike the network loaders, a failure here only logs and sets no placeholder.
            Log.w(TAG, "loadChannelLogoFile: " + t.getMessage());
        }
    }

    private static void loadChannelLogoPx(Context context, ImageView view, String url,
            int reqW, int reqH, int placeholderRes) {
        // The URL is not normalized here. Both callers pass an already normalized, non-null
        // string, and null would throw.
        if (url.length() == 0) {
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
            return;
        }
        url = LowRamDeviceHelper.scaleTmdbUrl(context, url);
        try {
            reqW = Math.max(1, reqW);
            reqH = Math.max(1, reqH);
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class).invoke(null, context);
            Object request = requestManager.getClass().getMethod("load", String.class).invoke(requestManager, url);
            request = applyPanelSignature(request, context);
            request = request.getClass().getMethod("override", int.class, int.class).invoke(request, reqW, reqH);
            Class<?> diskStrategyClass = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy");
            // Disk RESOURCE with fitCenter.
            Object diskResource = diskStrategyClass.getField("RESOURCE").get(null);
            request = request.getClass().getMethod("diskCacheStrategy", diskStrategyClass).invoke(request, diskResource);
            request = request.getClass().getMethod("fitCenter").invoke(request);
            request = request.getClass().getMethod("disallowHardwareConfig").invoke(request);
            request = request.getClass().getMethod("dontAnimate").invoke(request);
            if (placeholderRes != 0) {
                request = request.getClass().getMethod("placeholder", int.class).invoke(request, placeholderRes);
                request = request.getClass().getMethod("error", int.class).invoke(request, placeholderRes);
            }
            request.getClass().getMethod("into", ImageView.class).invoke(request, view);
        } catch (Throwable t) {
            Log.w(TAG, "loadChannelLogo " + url + ": " + t.getMessage());
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
        }
    }

    private static Object applyPanelSignature(Object request, Context context) {
        try {
            // Calls the static PanelImageUrl.applyGlideSignature(RequestBuilder, Context). Any
            // missing class, method or thrown error keeps the request as it was.
            Class<?> psc = Class.forName("com.belbenix.unitvpro.PanelImageUrl");
            Class<?> requestBuilderClass = Class.forName("com.bumptech.glide.RequestBuilder");
            return psc.getMethod("applyGlideSignature", requestBuilderClass, Context.class)
                    .invoke(null, request, context);
        } catch (Throwable ignored) {
            return request;
        }
    }

    /**
     * Generic loader for posters, side posters, kids icons and player or shield images. Compared
     * with loadSizedTransformPx, it adds no panel signature, transform, dontAnimate or error
     * drawable.
     */
    private static void loadSizedPx(Context context, ImageView view, String url,
                                    int reqW, int reqH, int placeholderRes) {
        if (context == null || view == null) {
            return;
        }
        url = normalizeUrl(url);
        if (url.length() == 0) {
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
            return;
        }
        url = LowRamDeviceHelper.scaleTmdbUrl(context, url);
        try {
            reqW = Math.max(1, reqW);
            reqH = Math.max(1, reqH);
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class).invoke(null, context);
            Object request = requestManager.getClass().getMethod("load", String.class).invoke(requestManager, url);
            request = request.getClass().getMethod("override", int.class, int.class).invoke(request, reqW, reqH);
            Class<?> diskStrategyClass = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy");
            Object diskAll = diskStrategyClass.getField("ALL").get(null);
            request = request.getClass().getMethod("diskCacheStrategy", diskStrategyClass).invoke(request, diskAll);
            request = request.getClass().getMethod("disallowHardwareConfig").invoke(request);
            if (placeholderRes != 0) {
                // No error drawable is set, so on load failure Glide leaves the placeholder only
                // if it was already showing.
                request = request.getClass().getMethod("placeholder", int.class).invoke(request, placeholderRes);
            }
            request.getClass().getMethod("into", ImageView.class).invoke(request, view);
        } catch (Throwable t) {
            Log.w(TAG, "load " + url + ": " + t.getMessage());
            if (placeholderRes != 0) {
                view.setImageResource(placeholderRes);
            }
        }
    }

}
