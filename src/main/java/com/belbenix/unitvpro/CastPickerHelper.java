/*
 * Discovers Cast-capable TV routes through AndroidX MediaRouter, filters out the local device, and
 * selects or reselects the route used for casting. castSelector defines the accepted categories,
 * and isRealTvRoute and isValidCastRoute filter routes. selectRoute and resolveFreshRoute record
 * the last valid route id in lastTvRouteId. scanForRoutes runs one timed active scan at a time and
 * reports the matching routes through RoutesCallback on the main thread. reselectHomeTvRoute tries
 * the selected route, then the stored id, then a scan, and runs its completion callback unless the
 * scan declines to start or the activity is finishing when it ends.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Scan de TVs na rede + seleção da rota Cast. */
public final class CastPickerHelper {

    /**
     * Length of the discovery window before the route list is read.
     */
    private static final int SCAN_MS = 4_000;
    /**
     * Main-looper handler, so the end of each scan and its RoutesCallback run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One of the two methods is called per completed scan. routes and names are parallel lists of
     * the same length.
     */
    public interface RoutesCallback {
        void onRoutes(List<MediaRouter.RouteInfo> routes, List<String> names);
        void onEmpty();
    }

    /**
     * Prevents overlapping scans. A call made while a scan is pending returns at once, and its
     * callback is never invoked.
     */
    private static volatile boolean scanning;
    /**
     * Written by selectRoute and resolveFreshRoute only for valid cast routes, but by
     * rememberRouteId for any non-empty id.
     */
    private static volatile String lastTvRouteId = "";
    /**
     * A single listener, replaced on each call, run on the UI thread after every selectRoute.
     * Passing null disables it.
     */
    public static void setOnRouteSelectedListener(Runnable listener) {
        onRouteSelectedListener = listener;
    }

    private static Runnable onRouteSelectedListener;

    private CastPickerHelper() {}

    public static MediaRouteSelector castSelector() {
        // Accepts routes that offer live video or remote playback.
        MediaRouteSelector.Builder b = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        // If adding the Cast receiver category throws, the selector keeps only the two generic
        // categories.
        try {
            b.addControlCategory(CastMediaControlIntent.categoryForCast(
                    com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
        } catch (Throwable ignored) {
        }
        return b.build();
    }

    public static boolean isRealTvRoute(MediaRouter.RouteInfo route) {
        // Disabled routes and the router's default route are never treated as TVs.
        if (route == null || !route.isEnabled() || route.isDefault()) {
            return false;
        }
        CharSequence nameCs = route.getName();
        // A route with no name counts as a TV.
        if (nameCs == null) {
            return true;
        }
        // Lowercase substring match on Portuguese and English phrases. Example: a route named
        // "Kitchen Phone" is rejected because it contains "phone".
        String name = nameCs.toString().toLowerCase(java.util.Locale.ROOT);
        return !name.contains("telefone") && !name.contains("phone") && !name.contains("tablet")
                && !name.contains("este dispositivo") && !name.contains("this device")
                && !name.contains("this phone") && !name.contains("dispositivo local");
    }

    /** Rota válida para Cast de vídeo (suportada pelo castSelector). */
    public static boolean isValidCastRoute(MediaRouter.RouteInfo route) {
        // A new selector is built on every call.
        return isRealTvRoute(route) && route.matchesSelector(castSelector());
    }

    /** Sempre null — usar {@link #resolveFreshRoute}. */
    public static MediaRouter.RouteInfo getLastSelectedTvRoute() {
        return null;
    }

    /** Id do último TV válido visto no MediaRouter ("" se nenhum). */
    public static String getLastSelectedTvRouteId() {
        return lastTvRouteId != null ? lastTvRouteId : "";
    }

    public static void rememberRouteId(String id) {
        if (id != null && !id.isEmpty()) {
            lastTvRouteId = id;
        }
    }

    /**
     * Re-seleciona a mesma rota TV (mesmo id) para o MediaRouter entregar um {@link MediaRouter.RouteInfo} novo.
     */
    public static MediaRouter.RouteInfo resolveFreshRoute(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            MediaRouter router = MediaRouter.getInstance(activity.getApplicationContext());
            // First choice is the router's current route if it is valid, and it also refreshes
            // lastTvRouteId.
            MediaRouter.RouteInfo selected = router.getSelectedRoute();
            if (isValidCastRoute(selected)) {
                lastTvRouteId = selected.getId();
                return selected;
            }
            // Otherwise it uses the remembered id, then the home id from CastGlobalHelper. With
            // both empty it returns null without looking at any routes.
            String id = lastTvRouteId;
            if (id == null || id.isEmpty()) {
                id = CastGlobalHelper.getHomeRouteId();
            }
            if (id == null || id.isEmpty()) {
                return null;
            }
            // Selects the route with that id directly on the router, bypassing selectRoute, so the
            // listener does not fire. A matching but invalid route yields null.
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route == null || !id.equals(route.getId())) {
                    continue;
                }
                if (isValidCastRoute(route)) {
                    router.selectRoute(route);
                    return route;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static boolean selectRouteById(Activity activity, String routeId) {
        if (activity == null || routeId == null || routeId.isEmpty()) {
            return false;
        }
        try {
            MediaRouter router = MediaRouter.getInstance(activity.getApplicationContext());
            // Unlike resolveFreshRoute, this goes through selectRoute, so lastTvRouteId is updated
            // and the listener fires.
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route == null || !routeId.equals(route.getId())) {
                    continue;
                }
                if (isValidCastRoute(route)) {
                    selectRoute(activity, route);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static void scanForRoutes(final Activity activity, final RoutesCallback callback) {
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }
        if (scanning) {
            return;
        }
        // Without the Wi-Fi or location permission it only shows a toast, and the callback is
        // never called.
        if (!DlnaWifiPermissionHelper.ensure(activity)) {
            Toast.makeText(activity, "Permita localizacao/rede para achar a TV", Toast.LENGTH_LONG).show();
            return;
        }
        // Set before the callback is registered; it is cleared only when the delayed task runs.
        scanning = true;
        final MediaRouteSelector selector = castSelector();
        final MediaRouter router = MediaRouter.getInstance(activity.getApplicationContext());
        // The callback does nothing itself. Registering it with the active-scan and discovery
        // flags is what makes the router search during the window.
        final MediaRouter.Callback discovery = new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo route) {
            }
        };
        int flags = MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;
        router.addCallback(selector, discovery, flags);

        // After SCAN_MS the callback is removed and the router's whole route list is filtered, so
        // routes known before the scan are included as well.
        MAIN.postDelayed(() -> {
            scanning = false;
            try {
                router.removeCallback(discovery);
            } catch (Throwable ignored) {
            }
            // If the activity finished during the scan, neither callback method runs.
            if (activity.isFinishing()) {
                return;
            }
            List<MediaRouter.RouteInfo> routes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (!isRealTvRoute(route) || !route.matchesSelector(selector)) {
                    continue;
                }
                routes.add(route);
                names.add(route.getName().toString());
            }
            if (routes.isEmpty()) {
                callback.onEmpty();
            } else {
                callback.onRoutes(routes, names);
            }
        }, SCAN_MS);
    }

    /**
     * Records the id only for valid routes, but selects any non-null route it is given.
     */
    public static void selectRoute(Activity activity, MediaRouter.RouteInfo route) {
        if (activity == null || route == null) {
            return;
        }
        if (isValidCastRoute(route)) {
            lastTvRouteId = route.getId();
        }
        MediaRouter.getInstance(activity.getApplicationContext()).selectRoute(route);
        if (onRouteSelectedListener != null) {
            activity.runOnUiThread(onRouteSelectedListener);
        }
    }

    /**
     * Garante {@link MediaRouter#getSelectedRoute()} com a TV da home.
     */
    public static void reselectHomeTvRoute(Activity activity, String homeRouteId, String homeRouteName, Runnable onDone) {
        if (activity == null) {
            return;
        }
        // Fast path: the selected route or a remembered id resolves without a scan, and onDone is
        // posted at once.
        if (resolveFreshRoute(activity) != null) {
            if (onDone != null) {
                activity.runOnUiThread(onDone);
            }
            return;
        }
        // Selecting by id and then resolving again confirms that the home TV is now the selected
        // route.
        if (homeRouteId != null && !homeRouteId.isEmpty() && selectRouteById(activity, homeRouteId)) {
            if (resolveFreshRoute(activity) != null) {
                if (onDone != null) {
                    activity.runOnUiThread(onDone);
                }
                return;
            }
        }
        // Last resort: a scan, after which onDone runs whether or not a route was picked, so
        // callers cannot assume a TV is selected.
        scanForRoutes(activity, new RoutesCallback() {
            @Override
            public void onRoutes(List<MediaRouter.RouteInfo> routes, List<String> names) {
                MediaRouter.RouteInfo target = pickHomeRoute(routes, homeRouteId, homeRouteName);
                if (target != null) {
                    selectRoute(activity, target);
                }
                if (onDone != null) {
                    activity.runOnUiThread(onDone);
                }
            }

            @Override
            public void onEmpty() {
                if (onDone != null) {
                    activity.runOnUiThread(onDone);
                }
            }
        });
    }

    /**
     * Prefers a match by id, then by exact name, then the first route. Example: with an empty id
     * and name "Sala", a route named "Sala" wins; if no name matches, another TV may be chosen.
     */
    private static MediaRouter.RouteInfo pickHomeRoute(List<MediaRouter.RouteInfo> routes,
            String homeRouteId, String homeRouteName) {
        if (routes == null || routes.isEmpty()) {
            return null;
        }
        if (homeRouteId != null && !homeRouteId.isEmpty()) {
            for (MediaRouter.RouteInfo route : routes) {
                if (route != null && homeRouteId.equals(route.getId())) {
                    return route;
                }
            }
        }
        if (homeRouteName != null && !homeRouteName.isEmpty()) {
            for (MediaRouter.RouteInfo route : routes) {
                if (route != null && route.getName() != null
                        && homeRouteName.equals(route.getName().toString())) {
                    return route;
                }
            }
        }
        return routes.get(0);
    }

    /**
     * No list is shown to the user: after the scan the first TV found is selected, and an empty
     * scan shows a toast.
     */
    public static void showCastDevicePicker(final Activity activity) {
        scanForRoutes(activity, new RoutesCallback() {
            @Override
            public void onRoutes(List<MediaRouter.RouteInfo> routes, List<String> names) {
                if (!routes.isEmpty()) {
                    selectRoute(activity, routes.get(0));
                }
            }

            @Override
            public void onEmpty() {
                Toast.makeText(activity, "Nenhuma TV encontrada na rede", Toast.LENGTH_LONG).show();
            }
        });
    }
}
