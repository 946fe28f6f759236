/*
 * Logs in automatically from the splash screen. Stored credentials are trimmed, and an empty one
 * sends the user to manual login. Otherwise they are checked on a worker thread, either through
 * the device access check (device gate) or through the app repository's `login`, reached by
 * reflection with a proxy `Function1` callback. Both routes end on the UI thread in the same
 * order: renewal required, then device limit screen, then device blocked, else the IPTV pipeline.
 * The repository route first maps the account status to a gate mode, and any reflection failure
 * sends the user to manual login.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Login automático na Splash: valida as credenciais salvas (repositório ou gate de dispositivo)
 * e segue para o pipeline IPTV, para a tela de renovação ou para o login manual.
 */
public final class SplashDirectLoginHelper {

    private SplashDirectLoginHelper() {}

    public static void start(Activity splash, String dns, String user, String pass) {
        // Without a device gate, the repository login route is taken.
        start(splash, dns, user, pass, false);
    }

    public static void start(final Activity splash, final String dns, final String user, final String pass,
            final boolean deviceGate) {
        if (splash == null || splash.isFinishing()) {
            return;
        }
        // The splash is registered as host and the login modal suppressed before any check. Manual
        // login and the device-limit path turn suppression off again.
        SplashMacGateHelper.setSplashHostForDirectLogin(splash);
        SplashMacGateHelper.setSuppressLoginModalForSplash(true);
        SplashLoadingDotsHelper.showStatus(splash, "Entrando na sua conta...");

        // Trimmed, so a whitespace-only value such as " " counts as empty and goes to manual
        // login.
        final String safeDns = safe(dns);
        final String safeUser = safe(user);
        final String safePass = safe(pass);
        if (safeDns.length() == 0 || safeUser.length() == 0 || safePass.length() == 0) {
            openManualLogin(splash);
            return;
        }

        if (deviceGate) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // In the gate route, the MAC lookup and the access check run on this worker
                    // thread before the result is posted.
                    final String mac = DeviceAccessHelper.resolveMac(splash);
                    final DeviceAccessHelper.AccessResult access =
                            DeviceAccessHelper.checkAccess(splash, safeDns, safeUser, safePass, mac);
                    splash.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (splash.isFinishing()) {
                                return;
                            }
                            // Renewal is checked first, so an account needing renewal never
                            // reaches the device-limit screen.
                            if (DeviceAccessHelper.isRenewalRequired(access)) {
                                openRenewalPlans(splash, safeDns, safeUser, safePass);
                                return;
                            }
                            if (access != null && access.deviceLimit) {
                                SplashMacGateHelper.setSuppressLoginModalForSplash(false);
                                SplashLoadingDotsHelper.hide(splash);
                                // The continuation restarts the pipeline with the credentials
                                // handed back by the limit screen, after suppressing the modal
                                // again.
                                DeviceLimitActivity.open(splash, safeDns, safeUser, safePass, mac, "splash",
                                        access, new DeviceLimitActivity.Continuation() {
                                            @Override
                                            public void onDeviceFreed(String d, String u, String p) {
                                                SplashMacGateHelper.setSuppressLoginModalForSplash(true);
                                                SplashIptvPipelineHelper.start(splash, d, u, p);
                                            }
                                        });
                                // The splash is finished right after the limit screen opens; the
                                // continuation still holds it for the pipeline restart.
                                splash.finish();
                                return;
                            }
                            if (access != null && access.deviceBlocked) {
                                openRenewalPlans(splash, safeDns, safeUser, safePass);
                                return;
                            }
                            SplashLoadingDotsHelper.showStatus(splash, "Carregando canais...");
                            SplashIptvPipelineHelper.start(splash, safeDns, safeUser, safePass);
                        }
                    });
                }
            }, "splash-mac-device-gate").start();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object repo = getRepository();
                    if (repo == null) {
                        postFail(splash);
                        return;
                    }
                    Object callback = createLoginCallback(splash, safeDns, safeUser, safePass);
                    // Found with `getMethod` by exact parameter types, so it must be a public
                    // `login(String, String, String, Function1)`.
                    Method login = repo.getClass().getMethod(
                            "login",
                            String.class,
                            String.class,
                            String.class,
                            Class.forName("kotlin.jvm.functions.Function1")
                    );
                    // The call's return value is unused; the outcome arrives through the proxy
                    // callback. Any throwable here goes to manual login.
                    login.invoke(repo, safeDns, safeUser, safePass, callback);
                } catch (Throwable ignored) {
                    postFail(splash);
                }
            }
        }, "splash-direct-login").start();
    }

    private static Object getRepository() throws Exception {
        Class<?> appClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
        // Reaches the Kotlin companion's `getInstance` through its static `Companion` field; a
        // null app instance yields a null repository.
        Object companion = appClass.getField("Companion").get(null);
        Object app = companion.getClass().getMethod("getInstance").invoke(companion);
        if (app == null) {
            return null;
        }
        return app.getClass().getMethod("getRepository").invoke(app);
    }

    private static Object createLoginCallback(final Activity splash, final String dns, final String user,
            final String pass) throws Exception {
        Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
        return Proxy.newProxyInstance(
                fn1.getClassLoader(),
                new Class<?>[]{fn1},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, final Object[] args)
                            throws Throwable {
                        // Only a one-argument `invoke` is handled; any other call on the proxy
                        // returns null.
                        if (!"invoke".equals(method.getName()) || args == null || args.length != 1) {
                            return null;
                        }
                        final Object response = args[0];
                        // The response is handed to the UI thread because the thread the callback
                        // runs on is not known here.
                        splash.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLoginResponse(splash, dns, user, pass, response);
                            }
                        });
                        try {
                            // `Function1` must return a value, so `kotlin.Unit.INSTANCE` is
                            // returned, or null when that class cannot be loaded.
                            Class<?> unitCls = Class.forName("kotlin.Unit");
                            return unitCls.getField("INSTANCE").get(null);
                        } catch (Throwable ignored) {
                            return null;
                        }
                    }
                }
        );
    }

    private static void onLoginResponse(Activity splash, String dns, String user, String pass, Object response) {
        if (splash.isFinishing()) {
            return;
        }
        // Mode 1, a non-empty inactive status, leads to renewal. Mode 3, or any non-zero mode,
        // leads to manual login. Only 0 continues.
        int gate = resolveGateMode(response);
        if (gate == 1) {
            openRenewalPlans(splash, dns, user, pass);
            return;
        }
        if (gate != 0) {
            openManualLogin(splash);
            return;
        }
        // This check runs on the UI thread, because `onLoginResponse` is posted there.
        final String mac = DeviceAccessHelper.resolveMac(splash);
        final DeviceAccessHelper.AccessResult access =
                DeviceAccessHelper.checkAccess(splash, dns, user, pass, mac);
        if (DeviceAccessHelper.isRenewalRequired(access)) {
            openRenewalPlans(splash, dns, user, pass);
            return;
        }
        if (access != null && access.deviceLimit) {
            SplashMacGateHelper.setSuppressLoginModalForSplash(false);
            SplashLoadingDotsHelper.hide(splash);
            DeviceLimitActivity.open(splash, dns, user, pass, mac, "splash", access,
                    new DeviceLimitActivity.Continuation() {
                        @Override
                        public void onDeviceFreed(String d, String u, String p) {
                            SplashMacGateHelper.setSuppressLoginModalForSplash(true);
                            SplashIptvPipelineHelper.start(splash, d, u, p);
                        }
                    });
            splash.finish();
            return;
        }
        if (access != null && access.deviceBlocked) {
            openRenewalPlans(splash, dns, user, pass);
            return;
        }
        SplashLoadingDotsHelper.showStatus(splash, "Carregando canais...");
        SplashIptvPipelineHelper.start(splash, dns, user, pass);
    }

    private static void openRenewalPlans(Activity splash, String dns, String user, String pass) {
        SplashMacGateHelper.openRenewalScreen(splash, dns, user, pass);
    }

    private static void openManualLogin(Activity splash) {
        // Unsuppresses the modal and hides the dots before leaving, so the login screen starts in
        // user mode with no splash state left over.
        SplashMacGateHelper.setSuppressLoginModalForSplash(false);
        SplashLoadingDotsHelper.hide(splash);
        SplashMacGateHelper.ensureUserLoginModeForContext(splash);
        Intent login = new Intent(splash, LoginActivity.class);
        login.putExtra("unitv_force_user_login", true);
        login.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        splash.startActivity(login);
        // A zero-argument transition together with `FLAG_ACTIVITY_NO_ANIMATION` makes the switch
        // to login instantaneous.
        splash.overridePendingTransition(0, 0);
        splash.finish();
    }

    /**
     * Called from worker threads, so the move to manual login is posted to the UI thread.
     */
    private static void postFail(final Activity splash) {
        splash.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openManualLogin(splash);
            }
        });
    }

    /**
     * Maps the response to a gate mode. "Active" or "ativo", in any case, gives 0; another
     * non-empty status such as "Expired" gives 1. A null response, user info or status, an empty
     * status, or any reflection error gives 3.
     */
    private static int resolveGateMode(Object response) {
        if (response == null) {
            return 3;
        }
        try {
            Object userInfo = response.getClass().getMethod("getUserInfo").invoke(response);
            if (userInfo == null) {
                return 3;
            }
            Object status = userInfo.getClass().getMethod("getStatus").invoke(userInfo);
            String s = status != null ? status.toString() : null;
            if (s == null) {
                return 3;
            }
            if ("Active".equalsIgnoreCase(s) || "ATIVO".equalsIgnoreCase(s)) {
                return 0;
            }
            if (s.length() > 0) {
                return 1;
            }
        } catch (Throwable ignored) {
        }
        return 3;
    }

    private static String safe(String v) {
        // Null becomes an empty string and other values are trimmed, so callers only need to test
        // the length.
        return v == null ? "" : v.trim();
    }
}
