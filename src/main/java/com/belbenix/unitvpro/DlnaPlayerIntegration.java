package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Integração DLNA nos players: retomada da sessão de cast e envio da stream para a TV.
 */
public final class DlnaPlayerIntegration {

    /** The swipe listener, kept on the cast host for {@link #dispatchPlayerTouch}. */
    private static final int SWIPE_TAG_KEY = 0x7FFE000E;

    private DlnaPlayerIntegration() {}

    /**
     * Same wiring as wirePlayer.
     */
    public static void wireVodPlayer(Activity activity) {
        wirePlayer(activity);
    }

    /**
     * Does nothing where the phone gate turns DLNA off. Otherwise it resumes only a session that
     * is locked or already casting, and lets a swipe down open the send screen. Errors are logged
     * and never thrown.
     */
    public static void wirePlayer(Activity activity) {
        if (activity == null || !DlnaPhoneGate.isDlnaEnabled(activity)) return;
        try {
            if (CastSessionHelper.isPhoneCastLocked() || CastSessionHelper.isCastingActive()) {
                CastSessionHelper.onPlayerResume(activity);
            }
            attachSwipeDownToCast(activity, findCastHost(activity));
        } catch (Throwable e) {
            Log.w("UniTVDlna", "wirePlayer: " + e.getMessage());
        }
    }

    /**
     * The player's picture takes every touch before the content could see it, so the players pass
     * each touch here first; true only for the swipe down that opened the send screen.
     */
    public static boolean dispatchPlayerTouch(Activity activity, MotionEvent event) {
        View host = findCastHost(activity);
        Object swipe = host != null ? host.getTag(SWIPE_TAG_KEY) : null;
        return swipe instanceof View.OnTouchListener && ((View.OnTouchListener) swipe).onTouch(host, event);
    }

    /**
     * Prefers the content root. The "player_view" lookup is reached only when content is not a
     * ViewGroup.
     */
    private static ViewGroup findCastHost(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) return (ViewGroup) content;
        View player = activity.findViewById(activity.getResources()
                .getIdentifier("player_view", "id", activity.getPackageName()));
        if (player != null && player.getParent() instanceof ViewGroup) {
            return (ViewGroup) player.getParent();
        }
        return null;
    }

    /**
     * Matched by simple class name, so renaming that activity changes which wait message is shown.
     */
    private static boolean isLiveTvPlayer(Activity activity) {
        return activity != null
                && "TvPlayerActivity".equals(activity.getClass().getSimpleName());
    }

    /** Swipe para baixo iniciado na parte de cima da view abre o envio para a TV. */
    private static void attachSwipeDownToCast(Activity activity, View container) {
        if (container == null) return;
        final float[] downY = {0};
        final float[] downX = {0};
        final boolean[] startedAtTop = {false};

        container.setTag(SWIPE_TAG_KEY, (View.OnTouchListener) (v, event) -> {
            // Touches pass through untouched while casting is active.
            if (CastSessionHelper.isCastingActive()) return false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY[0] = event.getY();
                    downX[0] = event.getX();
                    float h = v.getHeight();
                    // Only gestures starting in the top 45% count, e.g. below 450px on a
                    // 1000px-tall view.
                    startedAtTop[0] = h > 0 && event.getY() < h * 0.45f;
                    return false;
                case MotionEvent.ACTION_UP:
                    if (!startedAtTop[0]) return false;
                    float dy = event.getY() - downY[0];
                    float dx = event.getX() - downX[0];
                    // Needs more than 100px of downward travel on a mostly vertical path. With dy
                    // 200, |dx| must stay under 120.
                    if (dy > 100f && Math.abs(dx) < dy * 0.6f) {
                        openDlnaPicker(activity);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        });
    }

    /**
     * Order matters. A locked phone session only resumes and shows a hint, with no URL needed. An
     * empty URL stops with a wait message. A connected home cast takes the URL directly. Only
     * otherwise does it prepare the session and open the send screen.
     */
    static void openDlnaPicker(Activity activity) {
        if (CastSessionHelper.isPhoneCastLocked()) {
            CastSessionHelper.onPlayerResume(activity);
            Toast.makeText(activity,
                    "Toque Desconectar TV para voltar a assistir no celular",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String url = PlayerCastReflection.resolveMediaUrl(activity);
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(activity,
                    isLiveTvPlayer(activity) ? "Aguarde o canal HLS carregar" : "Aguarde o video carregar",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String title = PlayerCastReflection.resolveMediaTitle(activity);
        if (CastGlobalHelper.isHomeCastConnected()
                && CastGlobalHelper.tryCastMediaUrl(activity, url, title != null ? title : "")) {
            return;
        }
        CastSessionHelper.prepareCastFrom(activity);
        Intent intent = new Intent(activity, DlnaSendActivity.class);
        intent.putExtra("DLNA_MEDIA_URL", url);
        intent.putExtra("DLNA_MEDIA_TITLE", title != null ? title : "");
        activity.startActivity(intent);
    }

    /**
     * Rounds dp to the nearest pixel, e.g. 10dp at density 2.75 gives 28.
     */
    private static int dp(Activity activity, int value) {
        float d = activity.getResources().getDisplayMetrics().density;
        return (int) (value * d + 0.5f);
    }
}
