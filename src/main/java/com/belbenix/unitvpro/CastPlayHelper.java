/*
 * Sends a media URL to a MediaRouter route and tells the user how it went through toasts. castUrl
 * checks network permission and resolves a route. If no route resolves but a home cast is
 * connected, it re-selects the saved home route by id. It then reuses or rebinds a
 * RemotePlaybackClient cached in static fields, and playOnClient issues the play request. On
 * success, onCastStarted passes the route name to CastSessionHelper and refreshes the home UI. The
 * cached client and its route id are shared static state, so bindCastRoute and releaseBoundClient
 * always change them together.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.mediarouter.media.MediaItemMetadata;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;

public final class CastPlayHelper {

    private static final String TAG = "UniTVCast";

    private CastPlayHelper() {
    }

    public static void initApp(Application application) {
    }

    public static void openConnectHelp(Activity activity) {
        if (activity == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("Chromecast")
                .setMessage("1. Toque Escolher TV e selecione a TV\n2. Depois toque Transmitir")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Readiness here means only that a cast route currently resolves; no separate SDK state is
     * checked.
     */
    public static boolean isCastSdkReady(Activity activity) {
        return hasSelectedCastRoute(activity);
    }

    public static boolean isTvShareEnabled(Activity activity) {
        return activity != null && DlnaPhoneGate.isDlnaEnabled(activity);
    }

    public static boolean hasSelectedCastRoute(Activity activity) {
        return resolveCastRoute(activity) != null;
    }

    public static MediaRouter.RouteInfo resolveCastRoute(Activity activity) {
        return CastPickerHelper.resolveFreshRoute(activity);
    }

    /** Guarda rota + cliente. */
    private static RemotePlaybackClient boundClient;
    /**
     * An empty string means no client is bound, so castUrl can call isEmpty on it without a null
     * check.
     */
    private static String boundRouteId = "";

    /**
     * Prefers the route the picker resolves now over the one passed in. The old client is released
     * first, so if the constructor throws, the fields are left cleared and hasBoundClient returns
     * false.
     */
    public static void bindCastRoute(Activity activity, MediaRouter.RouteInfo route) {
        if (activity == null || route == null) return;
        MediaRouter.RouteInfo fresh = CastPickerHelper.resolveFreshRoute(activity);
        if (fresh != null) route = fresh;
        releaseBoundClient();
        try {
            boundClient = new RemotePlaybackClient(activity.getApplicationContext(), route);
            boundRouteId = route.getId();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Release failures are swallowed, and the route id is reset even when no client was bound.
     */
    public static void releaseBoundClient() {
        if (boundClient != null) {
            try {
                boundClient.release();
            } catch (Throwable ignored) {
            }
            boundClient = null;
        }
        boundRouteId = "";
    }

    public static boolean hasBoundClient() {
        return boundClient != null && boundRouteId != null && !boundRouteId.isEmpty();
    }

    /**
     * Linear search by id over the router's current routes; returns null for a null or empty id or
     * on any exception.
     */
    public static MediaRouter.RouteInfo findRouteInRouter(Activity activity, String routeId) {
        if (activity == null || routeId == null || routeId.isEmpty()) return null;
        try {
            MediaRouter router = MediaRouter.getInstance(activity.getApplicationContext());
            for (MediaRouter.RouteInfo r : router.getRoutes()) {
                if (r != null && routeId.equals(r.getId())) return r;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void castUrl(Activity activity, String url, String title) {
        // A null activity or a blank URL is ignored with no message.
        if (activity == null || url == null || url.trim().isEmpty()) return;
        if (!DlnaWifiPermissionHelper.ensure(activity)) {
            Toast.makeText(activity, "Permita localizacao/rede para transmitir", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Recovery path: when nothing resolves but the home cast reports connected, the saved
            // home route id is re-selected. If that id is empty, the id of the currently bound
            // client is used instead; for example, home id "" with boundRouteId "abc" selects
            // "abc".
            MediaRouter.RouteInfo route = resolveCastRoute(activity);
            if (route == null && CastGlobalHelper.isHomeCastConnected()) {
                String homeId = CastGlobalHelper.getHomeRouteId();
                if (homeId.isEmpty()) homeId = boundRouteId;
                if (!homeId.isEmpty()) {
                    CastPickerHelper.selectRouteById(activity, homeId);
                    route = resolveCastRoute(activity);
                    // If the selection is not yet visible through resolveCastRoute, the router's
                    // route list is searched directly for the same id.
                    if (route == null) {
                        route = findRouteInRouter(activity, homeId);
                    }
                    if (route != null) {
                        bindCastRoute(activity, route);
                    }
                }
            }
            // The two messages separate a lost home connection from a TV that was never chosen;
            // only the second case opens the device picker.
            if (route == null) {
                if (CastGlobalHelper.isHomeCastConnected()) {
                    Toast.makeText(activity, "TV desconectada. Toque Cast e conecte de novo.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "Escolha a TV primeiro (botao Escolher TV)", Toast.LENGTH_LONG).show();
                    CastPickerHelper.showCastDevicePicker(activity);
                }
                return;
            }
            // Rebinds when there is no client or the route changed, so the cached client always
            // matches the route being used.
            if (boundClient == null || !route.getId().equals(boundRouteId)) {
                bindCastRoute(activity, route);
            }
            RemotePlaybackClient useClient = boundClient;
            // bindCastRoute can fail silently; a one-shot client is then created and released in
            // the play callback.
            if (useClient == null) {
                castWithNewClient(activity, url, title, route);
                return;
            }
            playOnClient(activity, useClient, url, title, route);
        } catch (Throwable t) {
            // Any exception during routing or play is logged and shown to the user with its
            // message.
            Log.w(TAG, "castUrl: " + t.getMessage());
            Toast.makeText(activity, "Erro ao transmitir: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void castWithNewClient(Activity activity, String url, String title,
                                          MediaRouter.RouteInfo route) {
        RemotePlaybackClient client = new RemotePlaybackClient(activity.getApplicationContext(), route);
        playOnClient(activity, client, url, title, route);
    }

    private static void playOnClient(Activity activity, RemotePlaybackClient client,
                                     String url, String title, final MediaRouter.RouteInfo route) {
        android.os.Bundle opts = new android.os.Bundle();
        if (title != null && !title.isEmpty()) {
            opts.putString(MediaItemMetadata.KEY_TITLE, title);
        }
        // Compared by identity at call time: only a client other than the cached one is released
        // after the result.
        final boolean releaseAfter = client != boundClient;
        // Plays from position 0 with no extra options; the title, when given, goes in the metadata
        // bundle.
        client.play(Uri.parse(url), guessMime(url), opts, 0, null,
                new RemotePlaybackClient.ItemActionCallback() {
                    @Override
                    public void onResult(android.os.Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                            String itemId, MediaItemStatus itemStatus) {
                        if (releaseAfter) client.release();
                        // UI work inside the callback is posted to the UI thread with
                        // runOnUiThread.
                        activity.runOnUiThread(() -> onCastStarted(activity, route));
                    }

                    @Override
                    public void onError(String error, int code, android.os.Bundle data) {
                        if (releaseAfter) client.release();
                        activity.runOnUiThread(() -> {
                            String msg = CastGlobalHelper.isHomeCastConnected()
                                    ? "Canal nao tocou na TV. Verifique se o servidor IPTV esta online."
                                    : "Erro na TV. Tente desconectar e conectar de novo.";
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        });
                    }
                });
        // This toast appears right after the request is sent, before any result arrives. If the
        // route has no name, the home route name is used.
        CharSequence name = route != null ? route.getName() : null;
        if (name == null || name.length() == 0) name = CastGlobalHelper.getHomeRouteName();
        Toast.makeText(activity, "Enviando para " + name + "...", Toast.LENGTH_SHORT).show();
    }

    /**
     * The display name is the route name, else the home route name, else "TV". CastSessionHelper
     * is told first, so a lock or finish happens before the UI refresh and the toasts.
     */
    static void onCastStarted(Activity activity, MediaRouter.RouteInfo route) {
        CharSequence nameSeq = route != null ? route.getName() : null;
        String name = nameSeq != null ? nameSeq.toString() : CastGlobalHelper.getHomeRouteName();
        if (name == null || name.isEmpty()) name = "TV";
        CastSessionHelper.onTransmitStarted(activity, name);
        CastHomeIntegration.refreshHomeCastUi(activity);
        if (CastGlobalHelper.isHomeCastConnected()) {
            Toast.makeText(activity, "Na TV: " + name, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Transmitindo para " + name, Toast.LENGTH_LONG).show();
        }
        if (activity instanceof DlnaSendActivity) {
            DlnaSendActivity.onCastTransmitOk((DlnaSendActivity) activity);
        }
    }

    /**
     * Matches substrings of the lowercased URL in a fixed order, and the first match wins; for
     * example, "live.m3u8?x=.mkv" gives the HLS type. Anything unmatched is sent as "video/mp4".
     */
    private static String guessMime(String url) {
        String u = url.toLowerCase();
        if (u.contains(".m3u8")) return "application/x-mpegURL";
        if (u.contains(".mpd")) return "application/dash+xml";
        if (u.contains(".mkv")) return "video/x-matroska";
        return "video/mp4";
    }
}
