package com.belbenix.unitvpro;

import android.app.Activity;
import android.widget.ImageView;

import org.json.JSONObject;

/** Escudos dos times: URL do JSON do jogo, carregada como imagem de jogo. */
public final class GameShieldLoader {

    private GameShieldLoader() {
    }

    public static void loadShield(Activity activity, ImageView view, String url) {
        if (activity == null || view == null || url == null || url.isEmpty()) return;
        GlideImageHelper.loadMainImageFit(activity, view, url);
    }

    /** A chave plana (img_time1) primeiro; sem ela, o "img" do objeto aninhado do time. */
    public static String resolveFromGame(JSONObject game, String imgKey, String teamKey) {
        if (game == null) return "";
        String img = GameStatusHelper.optTrim(game, imgKey);
        if (!img.isEmpty()) return img;
        JSONObject team = GameJsonCompat.optNested(game, teamKey);
        return team != null ? team.optString("img", "") : "";
    }
}
