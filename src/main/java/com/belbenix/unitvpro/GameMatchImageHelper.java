/*
 * Binds images on the match details screen. The stadium background comes from a drawable resource
 * and falls back to a solid color on low-RAM devices or when decoding runs out of memory. Player
 * avatars come from URLs: each goes through GameImageUrl.resolve and then Glide's with, load and
 * into, called by reflection so any failure just leaves the view unchanged.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

/**
 * Imagens da tela de detalhes da partida — Glide via reflexão para avatares; fundo via drawable.
 */
public final class GameMatchImageHelper {

    /** Cor de fundo usada quando o drawable do estádio não é carregado. */
    private static final int STADIUM_FALLBACK_COLOR = 0xFF142814;

    private GameMatchImageHelper() {
    }

    public static void bindStadiumBg(Context context, ImageView bg, int resId) {
        if (bg == null) return;
        // On low-RAM devices the decode is skipped entirely; clearing the drawable lets the
        // fallback color show instead of an older image.
        if (context != null && LowRamDeviceHelper.isLowRam(context)) {
            bg.setImageDrawable(null);
            bg.setBackgroundColor(STADIUM_FALLBACK_COLOR);
            return;
        }
        try {
            bg.setImageResource(resId);
        } catch (OutOfMemoryError oom) {
            bg.setImageDrawable(null);
            bg.setBackgroundColor(STADIUM_FALLBACK_COLOR);
        }
    }

    public static void loadPitchAvatar(Context context, ImageView view, String imageUrl) {
        // A null, blank or unresolvable URL returns early and leaves the view's previous image in
        // place.
        if (view == null || imageUrl == null || imageUrl.trim().length() == 0) return;
        String resolved = GameImageUrl.resolve(imageUrl);
        if (resolved == null || resolved.length() == 0) return;
        // Glide refuses loads for destroyed activities, so those are skipped up front. A context
        // that isn't an Activity skips this check.
        if (context instanceof android.app.Activity) {
            android.app.Activity act = (android.app.Activity) context;
            if (act.isFinishing() || act.isDestroyed()) return;
        }
        try {
            Class<?> glideCls = Class.forName("com.bumptech.glide.Glide");
            Object req = glideCls.getMethod("with", Context.class).invoke(null, context);
            Object reqLoad = req.getClass().getMethod("load", String.class).invoke(req, resolved);
            reqLoad.getClass().getMethod("into", ImageView.class).invoke(reqLoad, view);
        } catch (Throwable ignored) {
        }
    }
}
