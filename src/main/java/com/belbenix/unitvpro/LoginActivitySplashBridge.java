package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Integração com LoginActivity.
 * Fluxo silencioso (extras auto ou pipeline headless) → activity_splash + dots em vez do login.
 */
public final class LoginActivitySplashBridge {

    private LoginActivitySplashBridge() {}

    /**
     * Silent when the headless flag is set or all three auto extras are non-blank.
     */
    private static boolean isSilentFlow(Intent in) {
        if (in == null) return false;
        if (in.getBooleanExtra("unitv_headless_pipeline", false)) return true;
        return hasAutoExtras(in);
    }

    private static boolean isHeadlessPipeline(Intent in) {
        return in != null && in.getBooleanExtra("unitv_headless_pipeline", false);
    }

    /** Antes de super.onCreate — sem flash do layout de login. */
    public static void applyBeforeOnCreate(LoginActivity activity) {
        // The theme has to be set before super.onCreate builds the window. The splash theme is
        // looked up by name and skipped when not found (id 0).
        if (activity == null || !isSilentFlow(activity.getIntent())) return;
        // Raised before any login UI exists, so the login modal is held back from the start.
        SplashMacGateHelper.setSuppressLoginModalForSplash(true);
        if (isHeadlessPipeline(activity.getIntent())) {
            // Headless gets the translucent platform theme instead of the splash theme.
            activity.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            return;
        }
        int themeId = activity.getResources().getIdentifier(
                "Theme.UnitVPro.Splash", "style", activity.getPackageName());
        if (themeId != 0) {
            activity.setTheme(themeId);
        }
    }

    /** Janela transparente, invisível e sem receber toques. */
    static void applyHeadlessInvisibleWindow(LoginActivity activity) {
        Window w = activity.getWindow();
        if (w == null) return;
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Not touchable, so touches pass to whatever is behind the invisible window.
        w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        View decor = w.getDecorView();
        decor.setBackgroundColor(Color.TRANSPARENT);
        decor.setVisibility(View.INVISIBLE);
    }

    /** Após super.onCreate; true = fluxo silencioso tratado aqui. */
    public static boolean onCreateAfterSuper(LoginActivity activity) {
        if (activity == null) return false;
        if (!isSilentFlow(activity.getIntent())) return false;

        // Headless shows nothing. Returning true tells the caller the flow is already handled.
        if (isHeadlessPipeline(activity.getIntent())) {
            applyHeadlessInvisibleWindow(activity);
            return true;
        }

        int layoutRes = activity.getResources().getIdentifier(
                "activity_splash", "layout", activity.getPackageName());
        // When the layout is not found, true is still returned and the current content is kept.
        if (layoutRes != 0) {
            activity.setContentView(layoutRes);
            SplashLoadingDotsHelper.showStatus(activity, "Entrando na sua conta...");
        }
        return true;
    }

    /** Headless segue o pipeline; com extras auto faz login silencioso via performLogin. */
    public static void applyIfNeeded(LoginActivity activity) {
        if (activity == null) return;
        Intent in = activity.getIntent();
        if (in == null) return;

        if (in.getBooleanExtra("unitv_headless_pipeline", false)) {
            continueHeadlessPipeline(activity);
            return;
        }

        String dns = safe(in.getStringExtra("unitv_splash_auto_dns"));
        String user = safe(in.getStringExtra("unitv_splash_auto_user"));
        String pass = safe(in.getStringExtra("unitv_splash_auto_pass"));
        // Any blank credential stops here, with the extras left in the intent.
        if (dns.length() == 0 || user.length() == 0 || pass.length() == 0) return;

        prepareSilentLoginUi(activity);
        try {
            // Stops the saved-credential check before logging in. A failure to stop it is ignored.
            invokePrivate(activity, "stopAutoCheck");
        } catch (Throwable ignored) {}

        try {
            Method m = LoginActivity.class.getDeclaredMethod(
                    "performLogin", String.class, String.class, String.class);
            m.setAccessible(true);
            m.invoke(activity, dns, user, pass);
        } catch (Throwable ignored) {
            // If the lookup or performLogin throws, the silent login is cancelled.
            SplashMacGateHelper.cancelSilentLogin(activity);
        }

        // Removed after the attempt, so running this again on the same intent does not log in
        // twice.
        in.removeExtra("unitv_splash_auto_dns");
        in.removeExtra("unitv_splash_auto_user");
        in.removeExtra("unitv_splash_auto_pass");
    }

    /**
     * Headless: sem login visível; grava a sessão e inicia a sincronização do painel/slider.
     */
    public static void continueHeadlessPipeline(LoginActivity activity) {
        if (activity == null) return;
        Intent in = activity.getIntent();
        if (in == null) return;

        String dns = safe(in.getStringExtra("unitv_splash_auto_dns"));
        String user = safe(in.getStringExtra("unitv_splash_auto_user"));
        String pass = safe(in.getStringExtra("unitv_splash_auto_pass"));
        if (dns.length() == 0 || user.length() == 0 || pass.length() == 0) {
            SplashMacGateHelper.cancelSilentLogin(activity);
            return;
        }

        // The window is hidden only once all three credentials are present.
        applyHeadlessInvisibleWindow(activity);

        try {
            Method save = LoginActivity.class.getDeclaredMethod(
                    "saveCredentials", String.class, String.class, String.class);
            save.setAccessible(true);
            save.invoke(activity, dns, user, pass);
            // Reached only if saveCredentials did not throw.
            activity.startPostLoginPanelSliderSync(dns, user, pass);
        } catch (Throwable ignored) {
            SplashMacGateHelper.cancelSilentLogin(activity);
        }
    }

    /** True se há extras auto, pipeline headless ou login de usuário forçado. */
    public static boolean skipSavedAutoLogin(LoginActivity activity) {
        if (activity == null) return false;
        Intent in = activity.getIntent();
        return in != null && (hasAutoExtras(in)
                || in.getBooleanExtra("unitv_headless_pipeline", false)
                || in.getBooleanExtra("unitv_force_user_login", false));
    }

    public static boolean shouldSkipMacAutoCheck(LoginActivity activity) {
        return skipSavedAutoLogin(activity);
    }

    public static boolean shouldSkipPerformLoginUi() {
        return SplashMacGateHelper.isSuppressLoginModal();
    }

    /** Torna a janela visível (alpha 1) quando o modal de login está suprimido. */
    public static void prepareSilentLoginUi(LoginActivity activity) {
        if (activity == null || !SplashMacGateHelper.isSuppressLoginModal()) return;
        activity.getWindow().getDecorView().setAlpha(1f);
    }

    /** Falha no login silencioso: fecha o splash e reabre o login em modo usuário. */
    public static boolean handleSilentLoginFailure(LoginActivity activity, String message) {
        if (activity == null || !SplashMacGateHelper.isSuppressLoginModal()) return false;
        SplashMacGateHelper.setSuppressLoginModalForSplash(false);
        Activity splash = SplashMacGateHelper.getSplashHostActivity();
        // Closes only a separate splash host that is still running. When the login is itself the
        // host, it is finished below.
        if (splash != null && splash != activity && !splash.isFinishing()) {
            SplashLoadingDotsHelper.hide(splash);
            splash.finish();
            splash.overridePendingTransition(0, 0);
        }
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        // Makes the new instance skip saved auto login and switch to user mode.
        loginIntent.putExtra("unitv_force_user_login", true);
        if (message != null && message.trim().length() > 0) {
            loginIntent.putExtra("unitv_login_error_message", message);
        }
        // No animation on either side, so the swap is not visible.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(loginIntent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        return true;
    }

    /** Carrega activity_splash + dots, exceto se o auto login salvo for pulado ou o MAC estiver inativo. */
    public static void prepareSavedAutoLoginShell(LoginActivity activity) {
        if (activity == null || skipSavedAutoLogin(activity)) return;
        Intent in = activity.getIntent();
        // An inactive MAC keeps the plain login layout.
        if (in != null && in.getBooleanExtra("unitv_mac_inactive", false)) return;
        applySplashShellOnLogin(activity, "saved_autologin_shell");
    }

    /** unitv_force_user_login: força o modo de login por usuário. */
    public static void forceUserLoginIfNeeded(LoginActivity activity) {
        if (activity == null) return;
        Intent in = activity.getIntent();
        if (in == null || !in.getBooleanExtra("unitv_force_user_login", false)) return;
        SplashMacGateHelper.ensureUserLoginModeForContext(activity);
        try {
            Method m = LoginActivity.class.getDeclaredMethod("switchFromMacToUserMode");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {}
    }

    /** Após gate MAC verificado e MAC ativo: splash + dots sobre o login. */
    public static void applyMacGateSplashShell(LoginActivity activity) {
        if (activity == null) return;
        Intent in = activity.getIntent();
        // A forced user login takes precedence over the MAC gate shell.
        if (in != null && in.getBooleanExtra("unitv_force_user_login", false)) return;
        if (in == null || !in.getBooleanExtra("unitv_splash_mac_checked", false)) return;
        if (in.getBooleanExtra("unitv_mac_inactive", false)) {
            return;
        }
        applySplashShellOnLogin(activity, "mac_gate_shell");
    }

    /** Marca o login como host do splash, suprime o modal e aplica activity_splash + dots. */
    private static void applySplashShellOnLogin(LoginActivity activity, String source) {
        SplashMacGateHelper.setSplashHostForDirectLogin(activity);
        SplashMacGateHelper.setSuppressLoginModalForSplash(true);
        int layoutRes = activity.getResources().getIdentifier(
                "activity_splash", "layout", activity.getPackageName());
        if (layoutRes != 0) {
            activity.setContentView(layoutRes);
            SplashLoadingDotsHelper.showStatus(activity, "Entrando na sua conta...");
        }
    }

    /** Inicia o preload IPTV do splash após a autenticação. */
    public static void continuePreloadAfterAuth(
            LoginActivity activity, String dns, String user, String pass) {
        if (activity == null) return;
        SplashIptvPreloadRunner.start(activity, dns, user, pass);
    }

    private static boolean hasAutoExtras(Intent in) {
        return safe(in.getStringExtra("unitv_splash_auto_dns")).length() > 0
                && safe(in.getStringExtra("unitv_splash_auto_user")).length() > 0
                && safe(in.getStringExtra("unitv_splash_auto_pass")).length() > 0;
    }

    private static void invokePrivate(Object target, String name) throws Exception {
        // Finds only methods declared on the runtime class itself, not inherited ones.
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(target);
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
