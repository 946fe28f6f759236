package com.belbenix.unitvpro;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient das páginas do YouTube: a navegação http(s) fica dentro do WebView e links de
 * outros esquemas (intent:, vnd.youtube:) não são abertos por ele.
 */
public class YoutubeWebViewActivity$YoutubeWebClient extends WebViewClient {

    public YoutubeWebViewActivity$YoutubeWebClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }
}
