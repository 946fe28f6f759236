/*
 * Shows a WebView's full-screen video by adding the view the WebView supplies to the window's
 * decor view, with immersive system UI flags. It removes that view again when the WebView asks to
 * hide it. The shown view is kept between the two calls so that hiding knows what to remove.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

class GameMatchDetailsActivity$YoutubeFullscreenClient extends WebChromeClient {
    /**
     * Non-null only while a custom view is on screen. Hiding does nothing when it is null.
     */
    private View mFullscreenView;
    private final Activity activity;

    public GameMatchDetailsActivity$YoutubeFullscreenClient(Activity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebChromeClient
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Activity activity = this.activity;
        if (activity != null && view != null) {
            this.mFullscreenView = view;
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // Sticky immersive mode hides the status and navigation bars and lets them reappear
            // briefly after a swipe from the edge.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Match-parent layout params make the video cover the whole window, above the page
            // content.
            decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onHideCustomView() {
        Activity activity = this.activity;
        if (activity != null && this.mFullscreenView != null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.removeView(this.mFullscreenView);
            // Clears the immersive flags so the system bars come back.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            this.mFullscreenView = null;
        }
    }
}
