/*
 * Sends the back action on the renewal screen to the user login screen, but only when the
 * launching intent carries EXTRA_FROM_SPLASH set to true. wireBackFromSplash attaches a click
 * handler to a view found by resource name, and onKeyBack handles the back key; both end in
 * navigateToUserLogin.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Botão Voltar da tela de renovação (gate MAC) → login IPTV. */
public final class SplashRenewalBackBridge {

    /**
     * Intent extra key whose true value marks the screen as opened from the splash.
     */
    public static final String EXTRA_FROM_SPLASH = "unitv_renewal_from_splash";

    private SplashRenewalBackBridge() {}

    /**
     * Does nothing if the extra is absent or the btnBack id or view is missing.
     */
    public static void wireBackFromSplash(final Activity act) {
        if (act == null) {
            return;
        }
        Intent intent = act.getIntent();
        if (intent == null || !intent.getBooleanExtra(EXTRA_FROM_SPLASH, false)) {
            return;
        }
        // The id is resolved by name at runtime, and getIdentifier returns 0 when no such id
        // exists.
        int backId = act.getResources().getIdentifier(
            "btnBack", "id", act.getPackageName());
        if (backId == 0) {
            return;
        }
        View btn = act.findViewById(backId);
        if (btn == null) {
            return;
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToUserLogin(act);
            }
        });
    }

    public static boolean onKeyBack(Activity act) {
        if (act == null) {
            return false;
        }
        Intent intent = act.getIntent();
        // Returns true only after navigating, which marks the back key as handled here; without
        // the extra it returns false.
        if (intent != null && intent.getBooleanExtra(EXTRA_FROM_SPLASH, false)) {
            navigateToUserLogin(act);
            return true;
        }
        return false;
    }

    private static void navigateToUserLogin(Activity act) {
        if (act == null || act.isFinishing()) {
            return;
        }
        // Login mode is switched before LoginActivity starts with the forced user-login extra, and
        // the current screen is then finished without animation.
        SplashMacGateHelper.ensureUserLoginModeForContext(act);
        Intent load = new Intent(act, LoginActivity.class);
        load.putExtra("unitv_force_user_login", true);
        load.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        act.startActivity(load);
        act.overridePendingTransition(0, 0);
        act.finish();
    }
}
