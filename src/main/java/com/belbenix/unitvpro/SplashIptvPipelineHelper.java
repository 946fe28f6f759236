/*
 * Trims and validates the splash credentials, then chooses one of three launch routes from cached
 * state. If the cache is complete it opens the Home directly; if any disk IPTV or metadata cache
 * exists it waits for a minimal live catalog; otherwise it starts the network preload. Blank
 * credentials send the user to the manual login screen instead.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Fluxo da splash: salva as credenciais e abre a Home pelo cache ou inicia o preload IPTV.
 */
public final class SplashIptvPipelineHelper {

    private SplashIptvPipelineHelper() {}

    public static void start(final Activity splash, String dns, String user, String pass) {
        if (splash == null || splash.isFinishing()) return;

        SplashMacGateHelper.setSplashHostForDirectLogin(splash);
        // The login modal is suppressed from this point; openManualLogin switches it back on
        // before leaving the splash.
        SplashMacGateHelper.setSuppressLoginModalForSplash(true);
        SplashLoadingDotsHelper.showStatus(splash, "Carregando canais...");

        final String safeDns = safe(dns);
        final String safeUser = safe(user);
        final String safePass = safe(pass);
        // Values are trimmed first, so a whitespace-only DNS, user or password counts as empty.
        if (safeDns.length() == 0 || safeUser.length() == 0 || safePass.length() == 0) {
            openManualLogin(splash);
            return;
        }

        saveCredentials(splash, safeDns, safeUser, safePass);

        Context app = splash.getApplicationContext();
        // Hydrating before the three checks lets them see catalog data already on disk.
        SplashCatalogHelper.hydrateFromCache(app);

        boolean mainOpenReady = SplashCatalogHelper.isMainOpenReady(app);
        boolean hasDiskIptvCache = SplashCatalogHelper.hasDiskIptvCache(app);
        boolean hasMetadataSession = SplashCatalogHelper.hasMetadataSessionCache(app);

        // Full readiness is tested before the partial caches, so a complete session never takes
        // the slower waiting route.
        if (mainOpenReady) {
            SplashPostPreload.openMainFromCachedSession(splash);
            return;
        }

        if (hasDiskIptvCache || hasMetadataSession) {
            SplashCatalogReadyWaiter.waitForLiveMinimalThenOpenMain(splash);
            return;
        }

        SplashIptvPreloadRunner.start(splash, safeDns, safeUser, safePass);
    }

    static void saveCredentials(Context context, String dns, String user, String pass) {
        if (context == null) return;
        // Credentials are written asynchronously through apply, and the login mode is always
        // stored as "MAC", whichever route follows.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", dns)
                .putString("USER", user)
                .putString("PASS", pass)
                .putString("LOGIN_MODE", "MAC")
                .apply();
    }

    private static void openManualLogin(final Activity splash) {
        SplashMacGateHelper.setSuppressLoginModalForSplash(false);
        SplashLoadingDotsHelper.hide(splash);
        SplashMacGateHelper.ensureUserLoginModeForContext(splash);
        Intent intent = new Intent(splash, LoginActivity.class);
        // The extra forces user login mode. The no-animation flag together with
        // overridePendingTransition(0, 0) removes the transition, and finish drops the splash from
        // the back stack.
        intent.putExtra("unitv_force_user_login", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        splash.startActivity(intent);
        splash.overridePendingTransition(0, 0);
        splash.finish();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
