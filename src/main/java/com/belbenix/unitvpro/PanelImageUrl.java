package com.belbenix.unitvpro;

import android.content.Context;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Assinatura Glide das imagens do painel: a hora da ultima sincronizacao das artes do painel
 * (PanelSliderSyncHelper) entra na chave do cache, para a mesma URL recarregar depois de uma nova
 * sincronizacao.
 */
public final class PanelImageUrl {

    private PanelImageUrl() {
    }

    public static RequestBuilder<?> applyGlideSignature(RequestBuilder<?> request, Context context) {
        long lastSync = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .getLong("PANEL_SLIDER_LAST_SYNC_MS", 0L);
        return request.signature(new ObjectKey("panel:" + lastSync));
    }
}
