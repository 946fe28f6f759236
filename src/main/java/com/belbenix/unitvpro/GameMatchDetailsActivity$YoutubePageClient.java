/*
 * Runs the base YouTube web client's page-finished handling first, then lets
 * GameMatchYoutubePlayerHelper adjust the loaded page.
 */
package com.belbenix.unitvpro;

import android.webkit.WebView;

class GameMatchDetailsActivity$YoutubePageClient extends YoutubeWebViewActivity$YoutubeWebClient {
    public GameMatchDetailsActivity$YoutubePageClient() {
    }

    @Override // com.belbenix.unitvpro.YoutubeWebViewActivity$YoutubeWebClient, android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        GameMatchYoutubePlayerHelper.applyOnPageReady(view);
    }
}
