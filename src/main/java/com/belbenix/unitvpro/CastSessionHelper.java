/*
 * Tracks whether a cast is running and whether the phone must be locked while it runs. Lock mode
 * applies when the cast comes from a player: the source activity gets a PlayerCastReflection lock
 * plus a full-screen overlay with a disconnect button. Home browse mode leaves the phone usable
 * and only pauses phone streams. State lives in volatile static flags plus a weak reference to the
 * source activity. stopCasting clears the flags, stops remote playback, returns the router to its
 * default route and removes the lock.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import java.lang.ref.WeakReference;

/** Trava o celular apos transmitir; destrava ao desconectar a TV. */
public final class CastSessionHelper {

    private static final String OVERLAY_TAG = "unitv_cast_overlay";
    /**
     * Together these flags give three states: idle, locked (active and not browsing), and home
     * browse (active and browsing).
     */
    private static volatile boolean castingActive;
    private static volatile boolean homeBrowseMode;
    /**
     * Weak, so a finished activity is not held; get() may return null and every reader checks for
     * that.
     */
    private static WeakReference<Activity> sourceRef = new WeakReference<>(null);
    private static String castingRouteName = "";

    private CastSessionHelper() {
    }

    public static boolean isHomeBrowseMode() {
        return homeBrowseMode;
    }

    public static boolean isPhoneCastLocked() {
        return castingActive && !homeBrowseMode;
    }

    /**
     * Call this before casting, so the source activity is remembered and its local streams are
     * paused.
     */
    public static void prepareCastFrom(Activity activity) {
        if (activity == null) return;
        sourceRef = new WeakReference<>(activity);
        PlayerCastReflection.pauseAllPhoneStreams(activity);
    }

    public static void onTransmitStarted(Activity activity, String routeName) {
        // A connected home cast always takes the browse path, so the phone is not locked.
        if (CastGlobalHelper.isHomeCastConnected()) {
            onTransmitStartedForHome(activity, routeName);
            return;
        }
        castingActive = true;
        homeBrowseMode = false;
        castingRouteName = routeName != null ? routeName : "TV";
        Activity src = sourceRef.get();
        // With no remembered source, the calling activity becomes the source.
        if (src == null && activity != null) {
            sourceRef = new WeakReference<>(activity);
            src = activity;
        }
        // When the cast is confirmed from a different activity than the source, that activity is
        // finished and the lock goes on the source.
        if (activity != null && activity != src) {
            activity.finish();
        }
        if (src != null) {
            applyCastLock(src);
        }
    }

    /** Cast pela Home — navegacao no celular continua liberada. */
    public static void onTransmitStartedForHome(Activity ctx, String routeName) {
        castingActive = true;
        homeBrowseMode = true;
        castingRouteName = routeName != null ? routeName : "TV";
        Activity src = sourceRef.get();
        if (src == null && ctx != null) {
            sourceRef = new WeakReference<>(ctx);
            src = ctx;
        }
        // Falls back to the remembered source, so streams are paused even when no activity is
        // passed.
        if (ctx == null) ctx = src;
        if (ctx != null) {
            PlayerCastReflection.pauseAllPhoneStreams(ctx);
        }
    }

    /** Retorna true se nao deve abrir player local apos cast na TV. */
    public static boolean shouldSkipLocalPlayback(Activity activity) {
        // Pauses phone streams whenever a cast is active; only lock mode also applies the lock.
        // Both modes report that local playback should be skipped.
        if (activity == null || !castingActive) return false;
        PlayerCastReflection.pauseAllPhoneStreams(activity);
        if (homeBrowseMode) return true;
        applyCastLock(activity);
        return true;
    }

    public static void onPlayerResume(Activity activity) {
        if (activity == null) return;
        if (castingActive && !homeBrowseMode) {
            applyCastLock(activity);
        }
    }

    public static boolean handleBackPressed(Activity activity) {
        // Back is consumed only in lock mode; the lock is re-applied and the user is told to
        // disconnect first.
        if (activity == null || !castingActive || homeBrowseMode) return false;
        applyCastLock(activity);
        PlayerCastReflection.pauseAllPhoneStreams(activity);
        Toast.makeText(activity, "Desconecte a TV para sair ou usar o celular", Toast.LENGTH_SHORT).show();
        return true;
    }

    public static void onPlayerPause(Activity activity) {
        if (activity == null || !castingActive) return;
        PlayerCastReflection.pauseAllPhoneStreams(activity);
    }

    /** Desconectar TV libera o celular. */
    public static void stopCasting(Activity activity) {
        // Flags are cleared before any teardown step. isPhoneCastLocked therefore returns false
        // from here on, even if a later step throws.
        castingActive = false;
        homeBrowseMode = false;
        castingRouteName = "";
        CastPlayHelper.releaseBoundClient();
        try {
            MediaRouter router = MediaRouter.getInstance(activity.getApplicationContext());
            MediaRouter.RouteInfo route = CastPickerHelper.resolveFreshRoute(activity);
            if (route != null) {
                // A temporary client is made only to send stop, and it is released in finally
                // whether or not stop throws.
                RemotePlaybackClient client = new RemotePlaybackClient(
                        activity.getApplicationContext(), route);
                try {
                    client.stop(null, null);
                } catch (Throwable ignored) {
                } finally {
                    client.release();
                }
            }
            // Selecting the default route moves output back to the phone.
            router.selectRoute(router.getDefaultRoute());
        } catch (Throwable ignored) {
        }
        releaseCastLock(activity);
        CastGlobalHelper.onCastSessionStopped(activity);
        Toast.makeText(activity, "TV desconectada \u2014 continuando no celular", Toast.LENGTH_SHORT).show();
    }

    public static void onCastScreenCancelled(Activity activity) {
        // Does nothing once a cast has started. Otherwise the source player resumes, unless it is
        // the activity being cancelled, and the remembered source is dropped.
        if (castingActive) return;
        Activity src = sourceRef.get();
        if (src != null && src != activity) {
            PlayerCastReflection.resumePlayer(src);
        }
        sourceRef = new WeakReference<>(null);
    }

    public static boolean isCastingActive() {
        return castingActive;
    }

    private static void applyCastLock(Activity activity) {
        // Re-points the source at the locked activity, so a later onCastScreenCancelled or
        // stopCasting acts on it.
        sourceRef = new WeakReference<>(activity);
        PlayerCastReflection.startCastLock(activity);
        showOverlay(activity);
    }

    private static void releaseCastLock(Activity activity) {
        hideOverlay(activity);
        PlayerCastReflection.stopCastLock(activity);
        PlayerCastReflection.resumePlayer(activity);
    }

    private static void showOverlay(Activity activity) {
        try {
            ViewGroup host = findOverlayHost(activity);
            if (host == null) return;
            // Any existing overlay is removed first, so repeated lock calls never stack overlays.
            hideOverlay(activity);
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setTag(OVERLAY_TAG);
            overlay.setBackgroundColor(0xCC000000);
            // A clickable, focusable, raised overlay takes touches and focus that would otherwise
            // reach the player underneath.
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setElevation(220f);

            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(32, 32, 32, 32);

            TextView title = new TextView(activity);
            title.setText("Transmitindo para TV");
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(20f);
            title.setGravity(Gravity.CENTER);
            box.addView(title);

            TextView route = new TextView(activity);
            route.setText(castingRouteName);
            route.setTextColor(0xFFCCCCCC);
            route.setTextSize(17f);
            route.setGravity(Gravity.CENTER);
            route.setPadding(0, 12, 0, 8);
            box.addView(route);

            TextView hint = new TextView(activity);
            hint.setText("Celular travado para nao abrir 2 conexoes.\nToque Desconectar TV para continuar aqui.");
            hint.setTextColor(0xFF999999);
            hint.setTextSize(15f);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, 0, 0, 20);
            box.addView(hint);

            Button disconnect = new Button(activity);
            disconnect.setText("Desconectar TV");
            disconnect.setTextSize(17f);
            disconnect.setAllCaps(false);
            disconnect.setMinHeight(dp(activity, 52));
            // This button is the only way out of lock mode offered on the overlay.
            disconnect.setOnClickListener(v -> stopCasting(activity));
            box.addView(disconnect);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            overlay.addView(box, lp);

            ViewGroup.LayoutParams covParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            host.addView(overlay, covParams);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Normally returns the activity's content root. The parent of a "player_view" view is used
     * only if that root is not a ViewGroup.
     */
    private static ViewGroup findOverlayHost(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) return (ViewGroup) content;
        int id = activity.getResources().getIdentifier("player_view", "id",
                activity.getPackageName());
        View player = activity.findViewById(id);
        if (player != null && player.getParent() instanceof ViewGroup) {
            return (ViewGroup) player.getParent();
        }
        return null;
    }

    /**
     * Both possible hosts are checked, because the overlay may be attached to either one.
     */
    private static void hideOverlay(Activity activity) {
        try {
            ViewGroup host = findOverlayHost(activity);
            removeOverlayFrom(host);
            int id = activity.getResources().getIdentifier("player_view", "id",
                    activity.getPackageName());
            View player = activity.findViewById(id);
            if (player != null && player.getParent() instanceof ViewGroup) {
                removeOverlayFrom((ViewGroup) player.getParent());
            }
        } catch (Throwable ignored) {
        }
    }

    private static void removeOverlayFrom(ViewGroup host) {
        if (host == null) return;
        View o = host.findViewWithTag(OVERLAY_TAG);
        if (o != null) {
            host.removeView(o);
        }
    }

    /**
     * Converts dp to pixels, rounded to nearest; for example, 52dp at density 2.625 gives 136.5 +
     * 0.5, which is 137 px.
     */
    private static int dp(Activity a, int d) {
        return (int) (d * a.getResources().getDisplayMetrics().density + 0.5f);
    }
}
