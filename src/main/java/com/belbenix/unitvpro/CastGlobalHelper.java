/*
 * Holds process-wide Cast state for a TV chosen on the home screen and sends live channels and VOD
 * items to it. onTvConnectedAtHome sets the connected flag, name and route id, binds a route
 * through CastPickerHelper and CastPlayHelper, and refreshes the home UI. disconnectHomeCast and
 * onCastSessionStopped clear the same three fields. tryCastLiveStream and tryCastVodStream read
 * stream objects by reflection, build a URL from saved preferences and pass it to tryCastMediaUrl,
 * which binds a route through ensureHomeCastRoute or a route reselection before calling
 * CastPlayHelper.castUrl. tryCastVodStream returns false until onTvConnectedAtHome has run.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouter;

/**
 * Estado global de cast iniciado na home.
 * Depois que a TV conectar na home, canais abrem direto na TV (sem telefone).
 */
public final class CastGlobalHelper {

    /**
     * Put as true by CastHomeIntegration when it opens DlnaSendActivity from the home button.
     */
    public static final String EXTRA_CONNECT_ONLY = "CAST_CONNECT_ONLY";
    public static final String EXTRA_AUTO_CAST = "CAST_AUTO_CAST";

    /**
     * Volatile so that reads on other threads see the latest write. Every method here that writes
     * it also rewrites homeRouteName and homeRouteId.
     */
    private static volatile boolean homeCastConnected;
    private static String homeRouteName = "";
    private static String homeRouteId = "";

    private CastGlobalHelper() {}

    public static boolean isHomeCastConnected() {
        return homeCastConnected;
    }

    public static String getHomeRouteName() {
        return homeRouteName != null ? homeRouteName : "";
    }

    public static String getHomeRouteId() {
        return homeRouteId != null ? homeRouteId : "";
    }

    /**
     * Overload without a route object, so the resolveFreshRoute branch below is always taken.
     */
    public static void onTvConnectedAtHome(Activity activity, String routeName) {
        onTvConnectedAtHome(activity, routeName, null);
    }

    public static void onTvConnectedAtHome(Activity activity, String routeName,
            MediaRouter.RouteInfo routeInfo) {
        homeCastConnected = true;
        // Defaults to "TV" so that the toast and the home label never show "null".
        homeRouteName = routeName != null ? routeName : "TV";
        // Cleared first, so a failed route lookup below leaves an empty id rather than the id of a
        // TV used earlier.
        homeRouteId = "";

        // A given route is used only if it is enabled, not the default route, not named like the
        // local device, and matches castSelector. It is then remembered, selected in MediaRouter
        // and bound for playback.
        if (routeInfo != null && CastPickerHelper.isValidCastRoute(routeInfo)) {
            homeRouteId = routeInfo.getId();
            CastPickerHelper.rememberRouteId(homeRouteId);
            CastPickerHelper.selectRoute(activity, routeInfo);
            CastPlayHelper.bindCastRoute(activity, routeInfo);
        } else {
            // Otherwise it falls back to the router's selected route or the remembered id. If
            // neither resolves, the flag stays true with an empty id, and later calls depend on
            // resolveCastRoute or an existing bound client.
            MediaRouter.RouteInfo fresh = CastPickerHelper.resolveFreshRoute(activity);
            if (fresh != null) {
                homeRouteId = fresh.getId();
                CastPickerHelper.rememberRouteId(homeRouteId);
                CastPlayHelper.bindCastRoute(activity, fresh);
            }
        }

        // Runs in both branches, even when no route was bound.
        PlayerCastReflection.pauseAllPhoneStreams(activity);
        CastHomeIntegration.refreshHomeCastUi(activity);

        android.widget.Toast.makeText(activity, "TV conectada: " + homeRouteName + ". Canais vao direto para a TV.",
                android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Clears state and releases the bound client before any router work, so the flag is false even
     * if stopping fails.
     */
    public static void disconnectHomeCast(Activity activity) {
        homeCastConnected = false;
        homeRouteName = "";
        homeRouteId = "";
        CastPlayHelper.releaseBoundClient();

        // When a session is active, stopCasting takes over and the method returns here, before the
        // UI refresh and toast below. Otherwise the router is moved back to its default route.
        if (CastSessionHelper.isCastingActive()) {
            CastSessionHelper.stopCasting(activity);
            return;
        } else {
            // Errors while switching to the default route are swallowed, so stopCastLock and the
            // UI update still run.
            try {
                MediaRouter router = MediaRouter.getInstance(activity.getApplicationContext());
                router.selectRoute(router.getDefaultRoute());
            } catch (Throwable ignored) {
            }
            PlayerCastReflection.stopCastLock(activity);
        }

        CastHomeIntegration.refreshHomeCastUi(activity);
        android.widget.Toast.makeText(activity, "TV desconectada",
                android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Chamado quando a sessao Cast para: limpa o estado da home. */
    public static void onCastSessionStopped(Activity activity) {
        homeCastConnected = false;
        homeRouteName = "";
        homeRouteId = "";
        // The activity may be null here; in that case only the state is cleared.
        if (activity != null) {
            CastHomeIntegration.refreshHomeCastUi(activity);
        }
    }

    /** Na home: mantem rota TV e pausa audio do celular. */
    public static void onMainResume(Activity activity) {
        // When DLNA is disabled, nothing runs, not even the UI refresh.
        if (activity == null || !DlnaPhoneGate.isDlnaEnabled(activity)) {
            return;
        }
        CastHomeIntegration.refreshHomeCastUi(activity);

        if (homeCastConnected) {
            // Only with a home TV. This makes MediaRouter select that TV again, and it can start a
            // 4 s scan when neither the selected route nor the stored id resolves.
            CastPickerHelper.reselectHomeTvRoute(activity, homeRouteId, homeRouteName, null);
        }

        // Phone streams are paused whether the TV came from the home button or from a session
        // started elsewhere.
        if (homeCastConnected || CastSessionHelper.isCastingActive()) {
            PlayerCastReflection.pauseAllPhoneStreams(activity);
        }

        if (CastSessionHelper.isPhoneCastLocked()) {
            CastSessionHelper.onPlayerResume(activity);
        }
    }

    /**
     * Returns false with no side effects unless DLNA is on and either a home TV is connected or a
     * cast route is already selected.
     */
    public static boolean tryCastLiveStream(Activity activity, Object stream) {
        if (activity == null || stream == null) {
            return false;
        }
        if (!DlnaPhoneGate.isDlnaEnabled(activity)) {
            return false;
        }
        if (!homeCastConnected && !CastPlayHelper.hasSelectedCastRoute(activity)) {
            return false;
        }
        // Without a home TV, the selected route must also resolve and bind. If it doesn't, a toast
        // asks the user to connect from the home screen.
        if (!homeCastConnected && !ensureHomeCastRoute(activity)) {
            android.widget.Toast.makeText(activity,
                    "Toque Cast na home e conecte sua TV primeiro",
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        // With a home TV the result is ignored, because tryCastMediaUrl binds again or reselects
        // before casting.
        if (homeCastConnected) {
            ensureHomeCastRoute(activity);
        }

        String url = buildLiveUrl(activity, stream);
        if (url == null || url.isEmpty()) {
            return false;
        }
        String name = readStreamName(stream);
        return tryCastMediaUrl(activity, url, name);
    }

    /** Filme VOD — so com TV conectada na home. */
    public static boolean tryCastVodStream(Activity activity, Object stream) {
        if (activity == null || stream == null) {
            return false;
        }
        // Only the home flag is checked here. The DLNA gate and the route checks are applied
        // inside tryCastMediaUrl.
        if (!homeCastConnected) {
            return false;
        }
        String url = buildVodUrl(activity, stream);
        if (url == null || url.isEmpty()) {
            return false;
        }
        String name = readVodName(stream);
        return tryCastMediaUrl(activity, url, name);
    }

    /** Streaming por URL (canal ou VOD). */
    public static boolean tryCastMediaUrl(Activity activity, String url, String itemLabel) {
        // The gates below repeat those of tryCastLiveStream because this method is public and can
        // be called directly with any URL.
        if (activity == null || url == null || url.trim().isEmpty()) {
            return false;
        }
        if (!DlnaPhoneGate.isDlnaEnabled(activity)) {
            return false;
        }
        if (!homeCastConnected && !CastPlayHelper.hasSelectedCastRoute(activity)) {
            return false;
        }
        if (!homeCastConnected && !ensureHomeCastRoute(activity)) {
            android.widget.Toast.makeText(activity,
                    "Toque Cast na home e conecte sua TV primeiro",
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }

        final String castUrl = url;
        // Example: a null or empty label is cast with the name "Video".
        final String castName = itemLabel != null && !itemLabel.isEmpty() ? itemLabel : "Video";

        // Phone playback is paused and the session prepared before any route work, so the phone
        // stops even when casting is deferred until a scan ends.
        PlayerCastReflection.pauseAllPhoneStreams(activity);
        CastSessionHelper.prepareCastFrom(activity);

        // Deferred so it can run as the onDone of reselectHomeTvRoute after a scan. It then runs
        // ensureHomeCastRoute again to bind whichever route ended up selected.
        Runnable start = () -> {
            if (homeCastConnected) {
                ensureHomeCastRoute(activity);
            }
            CastPlayHelper.castUrl(activity, castUrl, castName);
        };

        // Reselection happens only when a home TV is set but no cast route resolves; in every
        // other case casting starts synchronously.
        if (homeCastConnected && CastPlayHelper.resolveCastRoute(activity) == null) {
            CastPickerHelper.reselectHomeTvRoute(activity, homeRouteId, homeRouteName, start);
        } else {
            start.run();
        }
        // Returns true once casting has started or been scheduled. A later failure in castUrl, or
        // a scan that finds nothing, is not reported to the caller.
        return true;
    }

    /** Monta a URL do filme a partir do stream id e das credenciais salvas. */
    public static String buildVodUrl(Context context, Object movie) {
        // Reflection keeps this independent of the movie type. A missing method, a non-Integer
        // result or a null id throws, and the catch turns that into null.
        try {
            int streamId = (Integer) movie.getClass().getMethod("getStreamId").invoke(movie);
            if (streamId < 0) {
                return null;
            }
            Object extObj = movie.getClass().getMethod("getContainerExtension").invoke(movie);
            String ext = extObj != null ? extObj.toString().trim() : "";
            // Example: "mkv" becomes ".mkv", a null or blank value becomes ".mp4", and ".ts" stays
            // as it is.
            if (ext.isEmpty()) {
                ext = "mp4";
            }
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }

            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String dns = prefs.getString("DNS", "");
            String user = prefs.getString("USER", "");
            String pass = prefs.getString("PASS", "");
            // Only DNS and USER are required; an empty PASS still yields a URL with an empty
            // segment.
            if (dns.isEmpty() || user.isEmpty()) {
                return null;
            }
            // Example: DNS d, user u, pass p, id 42 and extension ".mp4" give d/movie/u/p/42.mp4.
            return dns + "/movie/" + user + "/" + pass + "/" + streamId + ext;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns "Filme" when getName is missing, throws or returns null. The result becomes the
     * label shown for the cast item.
     */
    private static String readVodName(Object movie) {
        try {
            Object n = movie.getClass().getMethod("getName").invoke(movie);
            return n != null ? n.toString() : "Filme";
        } catch (Throwable ignored) {
            return "Filme";
        }
    }

    /**
     * Same lookup as readVodName, with "Canal" as the fallback label for live channels.
     */
    private static String readStreamName(Object stream) {
        try {
            Object n = stream.getClass().getMethod("getName").invoke(stream);
            return n != null ? n.toString() : "Canal";
        } catch (Throwable ignored) {
            return "Canal";
        }
    }

    /**
     * Unlike buildVodUrl, there is no "/movie/" segment: d, u, p and id 42 give d/u/p/42 followed
     * by the live extension.
     */
    public static String buildLiveUrl(Context context, Object stream) {
        try {
            int streamId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            if (streamId < 0) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String dns = prefs.getString("DNS", "");
            String user = prefs.getString("USER", "");
            String pass = prefs.getString("PASS", "");
            if (dns.isEmpty() || user.isEmpty()) {
                return null;
            }
            // The extension comes from LiveStreamFormat.getLiveExtension(Context), looked up by
            // class name. If the class or method cannot be found, the method returns null.
            String ext = (String) Class.forName("com.belbenix.unitvpro.LiveStreamFormat")
                    .getMethod("getLiveExtension", Context.class)
                    .invoke(null, context);
            return dns + "/" + user + "/" + pass + "/" + streamId + ext;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns true when a route was bound, or when a client from an earlier bind still exists.
     */
    private static boolean ensureHomeCastRoute(Activity activity) {
        // Without a home TV, only the route that currently resolves is bound; there is no lookup
        // by id.
        if (!homeCastConnected) {
            MediaRouter.RouteInfo route = CastPlayHelper.resolveCastRoute(activity);
            if (route != null) {
                CastPlayHelper.bindCastRoute(activity, route);
                return true;
            }
            return false;
        }

        // Selecting the stored id first means resolveCastRoute below sees the home TV as the
        // selected route.
        if (homeRouteId != null && !homeRouteId.isEmpty()) {
            CastPickerHelper.selectRouteById(activity, homeRouteId);
        }

        MediaRouter.RouteInfo route = CastPlayHelper.resolveCastRoute(activity);
        // Fallback: find the id directly among the router's routes and select it.
        if (route == null && homeRouteId != null && !homeRouteId.isEmpty()) {
            route = CastPlayHelper.findRouteInRouter(activity, homeRouteId);
            if (route != null) {
                CastPickerHelper.selectRoute(activity, route);
            }
        }
        if (route != null) {
            CastPlayHelper.bindCastRoute(activity, route);
            return true;
        }
        // No route was found, but a client bound earlier still exists, and that counts as success.
        if (CastPlayHelper.hasBoundClient()) {
            return true;
        }
        // Last attempt. It returns true whenever selection by id succeeds, even if
        // resolveCastRoute still returns null and nothing is bound.
        if (homeRouteId != null && !homeRouteId.isEmpty()) {
            if (CastPickerHelper.selectRouteById(activity, homeRouteId)) {
                route = CastPlayHelper.resolveCastRoute(activity);
                if (route != null) {
                    CastPlayHelper.bindCastRoute(activity, route);
                }
                return true;
            }
        }
        return false;
    }
}
