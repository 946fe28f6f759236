package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;

/** Teclas com o vídeo expandido na MainActivity. */
public final class MainExpandKeyHelper {

    private MainExpandKeyHelper() {
    }

    /** @return true se consumiu o evento */
    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        if (activity == null || event == null) {
            return false;
        }
        // Keys go to the player only while video is expanded; returning false leaves handling to
        // the activity.
        if (!MainTvExpandOverlayHelper.isExpandedOnMain()) {
            return false;
        }
        return TvPlayerKeyHelper.dispatchKeyEvent(activity, event);
    }
}
