/*
 * Puts the bundled background and logo drawables into the splash or Main ImageViews. Both view ids
 * and drawables are looked up by resource name, so a missing view or drawable just skips that
 * step.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/** Aplica fundo e logo embutidos nas telas de splash e Main. */
public final class SplashBrandingHelper {

    private SplashBrandingHelper() {}

    public static void apply(Activity activity) {
        applyBundled(activity, "splash_bg", "splash_logo", false);
    }

    public static void applyMain(Activity activity) {
        applyBundled(activity, "main_bg", "iv_logo_top", true);
    }

    private static void applyBundled(
            Activity activity, String bgName, String logoName, boolean useMainBgFallback) {
        // The logo view is required; if it is missing, the background is left untouched too.
        if (activity == null) {
            return;
        }
        int bgId = viewId(activity, bgName);
        int logoId = viewId(activity, logoName);
        if (logoId == 0) {
            return;
        }
        ImageView logo = activity.findViewById(logoId);
        if (logo == null) {
            return;
        }
        if (bgId != 0) {
            ImageView bg = activity.findViewById(bgId);
            if (bg != null) {
                // The splash background is tried first, and only Main falls back to bg_main; if
                // neither exists, the background view is hidden.
                int bgRes = drawableId(activity, "splash_supremo_bg");
                if (bgRes == 0 && useMainBgFallback) {
                    bgRes = drawableId(activity, "bg_main");
                }
                if (bgRes != 0) {
                    bg.setVisibility(View.VISIBLE);
                    bg.setImageResource(bgRes);
                } else {
                    bg.setVisibility(View.GONE);
                }
            }
        }
        // The logo is shown even when no drawable is found, keeping whatever image it already has.
        logo.setVisibility(View.VISIBLE);
        int logoRes = drawableId(activity, "splash_supremo_logo");
        if (logoRes == 0) {
            logoRes = drawableId(activity, "uni_logo");
        }
        if (logoRes != 0) {
            logo.setImageResource(logoRes);
        }
    }

    private static int viewId(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, which callers treat as "absent".
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static int drawableId(Activity activity, String name) {
        return activity.getResources()
                .getIdentifier(name, "drawable", activity.getPackageName());
    }
}
