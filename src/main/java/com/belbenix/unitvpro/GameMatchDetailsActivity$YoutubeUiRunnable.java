/*
 * Shows a match's YouTube video in one of two ways, depending on whether the device is in
 * television UI mode. It strips embedUrl down to a bare video id. On TV it stores a watch URL on
 * the owner activity, reveals md_btn_youtube and removes any leftover loading label. Elsewhere it
 * stops the IPTV player and stacks a loading label and a hidden WebView as siblings of md_player.
 * Overlay views are found by the tags "yt_loading" and "yt_wv", so a repeated run replaces them
 * instead of piling up copies.
 */
package com.belbenix.unitvpro;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

class GameMatchDetailsActivity$YoutubeUiRunnable implements Runnable {
   /**
    * The activity whose views and fields are changed; run does nothing while it is null.
    */
   final GameMatchDetailsActivity owner;
   /**
    * Expected in embed form; a null value makes run a no-op.
    */
   private final String embedUrl;

   GameMatchDetailsActivity$YoutubeUiRunnable(GameMatchDetailsActivity activity, String embedUrl) {
      this.owner = activity;
      this.embedUrl = embedUrl;
   }

   public void run() {
      GameMatchDetailsActivity activity = this.owner;
      if (activity != null) {
         String videoId = this.embedUrl;
         if (videoId != null) {
            // An embed URL ending in abc123?autoplay=1 yields abc123, because the regex drops
            // everything from the first question mark. A string without the embed prefix passes
            // through with only its query removed.
            videoId = videoId.replace("https://www.youtube.com/embed/", "").replaceAll("\\?.*", "");
            // Em TV (UI_MODE_TYPE_TELEVISION) abre pelo botão do YouTube; nos demais, embute um WebView.
            if (((UiModeManager)this.owner.getSystemService("uimode")).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
               // Rebuilds a watch-page URL from the bare id and keeps it on the activity; nothing
               // is loaded in this branch.
               this.owner.youtubeVideoUrl = "https://www.youtube.com/watch?v=" + videoId;
               View view = this.owner.findViewById(R.id.md_btn_youtube);
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
                  // The stale loading label is removed only when the button exists; it sits in
                  // md_player's parent, where the other branch adds it.
                  view = this.owner.findViewById(R.id.md_player);
                  if (view != null) {
                     ViewParent parent = view.getParent();
                     if (parent != null) {
                        ViewGroup group = (ViewGroup)parent;
                        view = group.findViewWithTag("yt_loading");
                        if (view != null) {
                           group.removeView(view);
                        }
                     }
                  }
               }
            } else {
               // The IPTV player is stopped before any overlay view is touched.
               this.owner.stopIptvPlayerForYoutube();
               View player = this.owner.findViewById(R.id.md_player);
               if (player != null) {
                  ViewParent parent = player.getParent();
                  if (parent != null) {
                     ViewGroup group = (ViewGroup)parent;
                     // A WebView from an earlier run is detached first and then stopped and
                     // destroyed, so only one embedded player exists at a time.
                     View old = group.findViewWithTag("yt_wv");
                     if (old != null) {
                        group.removeView(old);
                        if (old instanceof WebView) {
                           ((WebView)old).stopLoading();
                           ((WebView)old).destroy();
                        }
                     }

                     old = group.findViewWithTag("yt_loading");
                     if (old != null) {
                        group.removeView(old);
                     }

                     // The black, full-size label is added before the WebView, so it stays visible
                     // underneath while the WebView starts INVISIBLE and something else has to
                     // reveal it.
                     TextView loading = new TextView(this.owner);
                     loading.setTag("yt_loading");
                     loading.setText("Buscando transmissão ao vivo...");
                     loading.setTextColor(Color.WHITE);
                     loading.setTextSize(16.0F);
                     loading.setGravity(Gravity.CENTER);
                     loading.setBackgroundColor(Color.BLACK);
                     group.addView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                     WebView webView = new WebView(this.owner);
                     webView.setTag("yt_wv");
                     // Focusable in touch mode so key and DPAD input can reach the embedded page.
                     webView.setFocusable(true);
                     webView.setFocusableInTouchMode(true);
                     webView.setVisibility(View.INVISIBLE);
                     WebSettings s = webView.getSettings();
                     // JavaScript and DOM storage are enabled for the embedded player page, and
                     // playback may start without a user gesture.
                     s.setJavaScriptEnabled(true);
                     s.setDomStorageEnabled(true);
                     s.setUseWideViewPort(true);
                     s.setLoadWithOverviewMode(true);
                     s.setMediaPlaybackRequiresUserGesture(false);
                     s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                     // Presents a desktop browser identity instead of the device's default WebView
                     // agent.
                     s.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                     webView.setWebViewClient(new GameMatchDetailsActivity$YoutubePageClient());
                     webView.setWebChromeClient(new GameMatchDetailsActivity$YoutubeFullscreenClient(this.owner));
                     group.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                     // The player helper receives the bare id, not the original embed URL.
                     GameMatchYoutubePlayerHelper.loadPlayer(webView, videoId);
                  }
               }
            }
         }
      }
   }
}
