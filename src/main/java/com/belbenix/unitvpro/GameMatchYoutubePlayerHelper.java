package com.belbenix.unitvpro;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/** Player embutido do YouTube na tela da partida. */
public final class GameMatchYoutubePlayerHelper {

    private static final String EMBED = "https://www.youtube.com/embed/";

    private GameMatchYoutubePlayerHelper() {
    }

    /** Abre o embed do vídeo com autoplay; o WebView segue invisível até a página carregar. */
    public static void loadPlayer(WebView webView, String videoId) {
        if (webView == null || videoId == null || videoId.isEmpty()) return;
        webView.loadUrl(EMBED + videoId + "?autoplay=1&playsinline=1&rel=0");
    }

    /** Página pronta: mostra o WebView, tira a capa "yt_loading" ao lado dele e dá o foco a ele. */
    public static void applyOnPageReady(WebView view) {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            View loading = ((ViewGroup) parent).findViewWithTag("yt_loading");
            if (loading != null) ((ViewGroup) parent).removeView(loading);
        }
        view.requestFocus();
    }
}
