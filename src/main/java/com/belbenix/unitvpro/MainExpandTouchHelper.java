/*
 * Turns touches on the player surface into channel-overlay and OSD actions while live TV is
 * expanded on the Home. A short tap toggles these overlays, and a short downward swipe opens the
 * OSD. attachMainExpandTouch finds the surface by trying three resource id names in turn. It marks
 * the surface with a view tag so repeated calls wire it only once; detachMainExpandTouch clears
 * the tag and the listener. Each entry point re-checks isMainExpandTouchActive, which is true when
 * the TV is expanded on the Home or when a fullscreen check, made by reflection, reports true.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Toque na área do vídeo quando a TV está expandida.
 * 1 toque → barra de canais + categorias; swipe para baixo → OSD.
 */
public final class MainExpandTouchHelper {

    private static final String TAG = "MainExpandTouch";
    /**
     * View-tag key marking a surface whose listener is already installed; detach clears it so a
     * later attach can wire the surface again.
     */
    private static final int WIRE_TAG_KEY = 0x7ffe0008;
    /**
     * A gesture counts only if it ends within 400 ms of its DOWN, and a swipe needs more than 72
     * px of travel; slower gestures are still consumed but do nothing.
     */
    private static final long TAP_MAX_MS = 400L;
    private static final float SWIPE_MIN_PX = 72f;

    private MainExpandTouchHelper() {
    }

    public static void attachMainExpandTouch(final Activity activity) {
        // Attaching needs the expanded-on-Home state itself, while the listener afterwards also
        // accepts the fullscreen state.
        if (activity == null || !MainTvExpandOverlayHelper.isExpandedOnMain()) {
            return;
        }
        if (!PlayerTouchHelper.shouldEnableTouch(activity)) {
            return;
        }
        View surface = findExpandPlayerSurface(activity);
        if (surface == null) {
            return;
        }
        if (Boolean.TRUE.equals(surface.getTag(WIRE_TAG_KEY))) {
            return;
        }
        surface.setTag(WIRE_TAG_KEY, Boolean.TRUE);
        surface.setClickable(true);
        surface.setOnTouchListener(new View.OnTouchListener() {
            // Gesture start time and position, kept per listener, so one gesture is tracked at a
            // time.
            private long downAtMs;
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null || !isMainExpandTouchActive()) {
                    // Returning false while the mode is inactive leaves the event to the view's
                    // normal handling.
                    return false;
                }
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downAtMs = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    // Consuming DOWN is what makes the view receive the following MOVE and UP
                    // events.
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    long dt = System.currentTimeMillis() - downAtMs;
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // Example: dt=250, dy=100, dx=30 gives a swipe down; dx=10, dy=-5 gives a tap;
                    // an upward or sideways drag such as dx=80, dy=10 matches neither and is
                    // ignored.
                    if (dt <= TAP_MAX_MS) {
                        // Swipe-down explícito.
                        if (dy > SWIPE_MIN_PX && Math.abs(dy) > Math.abs(dx)) {
                            handlePlayerSwipeDown(activity);
                        } else if (Math.abs(dx) < SWIPE_MIN_PX && Math.abs(dy) < SWIPE_MIN_PX) {
                            handlePlayerTap(activity);
                        }
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    // MOVE is consumed so the gesture stays with this listener until UP.
                    return true;
                }
                // Other actions, such as CANCEL, are not consumed.
                return false;
            }
        });
    }

    public static void detachMainExpandTouch(Activity activity) {
        View surface = findExpandPlayerSurface(activity);
        if (surface != null) {
            surface.setTag(WIRE_TAG_KEY, null);
            surface.setOnTouchListener(null);
        }
    }

    /**
     * Click path for the player container; returns true only when the tap was handled here.
     */
    public static boolean handlePlayerContainerClick(Activity activity) {
        if (!isMainExpandTouchActive()) {
            return false;
        }
        handlePlayerTap(activity);
        return true;
    }

    public static void handlePlayerTap(Activity activity) {
        if (activity == null || !isMainExpandTouchActive()) {
            return;
        }
        // Tap priority: hide the overlay if shown, else hide the OSD if shown, else show the
        // channel overlay.
        if (MainTvExpandOverlayHelper.isOverlayVisible()) {
            MainTvExpandOverlayHelper.hideOverlay(activity);
            return;
        }
        if (TvPlayerKeyHelper.isOsdVisibleOnMainExpand(activity)) {
            TvPlayerKeyHelper.hideMainExpandOsd(activity);
            return;
        }
        MainTvExpandOverlayHelper.showChannelOverlay(activity);
    }

    public static void handlePlayerSwipeDown(Activity activity) {
        if (activity == null || !isMainExpandTouchActive()) {
            return;
        }
        // A swipe does nothing while the overlay is visible, so the OSD never opens on top of it.
        if (MainTvExpandOverlayHelper.isOverlayVisible()) {
            // Já no menu; não empilha OSD.
            return;
        }
        TvPlayerKeyHelper.openMainExpandOsd(activity);
    }

    private static boolean isMainExpandTouchActive() {
        if (MainTvExpandOverlayHelper.isExpandedOnMain()) {
            return true;
        }
        try {
            // Looked up by reflection; a missing class or method, an exception, or a non-Boolean
            // result all yield false.
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LiveTvPreviewExpandHelper");
            Object fs = cls.getMethod("isMainLiveFullscreenActive").invoke(null);
            return fs instanceof Boolean && (Boolean) fs;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * First match wins: player_view, then player_container, then exo_player_view.
     */
    private static View findExpandPlayerSurface(Activity activity) {
        View v = findByName(activity, "player_view");
        if (v != null) {
            return v;
        }
        v = findByName(activity, "player_container");
        if (v != null) {
            return v;
        }
        return findByName(activity, "exo_player_view");
    }

    private static View findByName(Activity activity, String name) {
        if (activity == null) {
            return null;
        }
        // getIdentifier returns 0 for an unknown name, which yields null here instead of a lookup.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
