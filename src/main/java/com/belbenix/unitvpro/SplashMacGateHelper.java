/*
 * Decides at splash time where a device goes next, then closes the splash once the home screen has
 * content. openNextScreen starts a background thread that syncs panel data and asks the panel
 * about the device MAC, trying the repository call first and plain HTTP second. resolve then walks
 * its ordered checks to fill a GateResult, and the UI thread opens renewal, the device-limit
 * screen, a silent direct login or the user login screen. Static state ties the parts together:
 * suppressLoginModal and splashHost let a login run on top of the splash. Two retry counters pace
 * tryFinishSplashForHome, which polls until streams and the catalog are ready before finishing the
 * splash.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SplashMacGateHelper {

    /**
     * Intent extra keys. In this class, openUserLoginScreen sets MAC_CHECKED, FORCE_USER_LOGIN and
     * the two device-block keys, and the renewal fallback sets MAC_CHECKED and MAC_INACTIVE.
     */
    public static final String EXTRA_MAC_CHECKED = "unitv_splash_mac_checked";
    public static final String EXTRA_MAC_INACTIVE = "unitv_mac_inactive";
    public static final String EXTRA_DEVICE_BLOCKED = "unitv_device_blocked";
    public static final String EXTRA_DEVICE_BLOCK_MSG = "unitv_device_block_msg";
    public static final String EXTRA_AUTO_USER = "unitv_splash_auto_user";
    public static final String EXTRA_AUTO_PASS = "unitv_splash_auto_pass";
    public static final String EXTRA_AUTO_DNS = "unitv_splash_auto_dns";
    /** Força o login por usuário/senha. */
    public static final String EXTRA_FORCE_USER_LOGIN = "unitv_force_user_login";
    public static final String EXTRA_HEADLESS_PIPELINE = "unitv_headless_pipeline";

    /**
     * Delay between finish polls; with 120 stream retries of 50 ms each, the stream wait lasts
     * about 6 s before the code moves on anyway.
     */
    private static final long FINISH_RETRY_DELAY_MS = 50L;
    /** Limite de tentativas para não repetir indefinidamente. */
    private static final int SPLASH_FINISH_MAX_RETRIES = 120;
    /**
     * Counted apart from the stream retries, so the catalog gets its own budget once streams
     * appear: 2400 × 50 ms ≈ 120 s.
     */
    private static final int MOVIES_FINISH_MAX_RETRIES = 2400;

    /**
     * Volatile so writes are seen across threads. It is true while a login runs hidden over the
     * splash, and it is cleared before this class shows a visible screen or finishes the splash.
     */
    private static volatile boolean suppressLoginModal;
    /**
     * Poll counters for tryFinishSplashForHome; they are reset when a new gate starts and when
     * polling ends.
     */
    private static int splashFinishRetries;
    private static int moviesFinishRetries;
    /**
     * Held weakly so a registered splash can still be collected after it finishes; get() may
     * return null.
     */
    private static WeakReference<Activity> splashHost;

    private SplashMacGateHelper() {}

    public static boolean isSuppressLoginModal() {
        return suppressLoginModal;
    }

    public static void setSuppressLoginModalForSplash(boolean suppress) {
        suppressLoginModal = suppress;
    }

    @Nullable
    public static Activity getSplashHostActivity() {
        return splashHost != null ? splashHost.get() : null;
    }

    /** Login reaberto em cima da splash (sem activity nova). */
    public static boolean isSplashHostedLogin() {
        // Needs both the flag and a live, non-finishing host; either one alone means the login is
        // shown normally.
        if (!suppressLoginModal) {
            return false;
        }
        Activity host = getSplashHostActivity();
        return host != null && !host.isFinishing();
    }

    public static void setSplashHostForDirectLogin(@Nullable Activity activity) {
        // A null argument leaves any earlier registration in place rather than clearing it.
        if (activity != null) {
            splashHost = new WeakReference<>(activity);
        }
    }

    public static void finishSplashActivityAfterMainStart(@Nullable Activity splash) {
        suppressLoginModal = false;
        // The registration is dropped only when it points at this splash or the caller passes
        // null, so finishing another activity leaves a different host registered.
        if (splashHost != null && (splashHost.get() == splash || splash == null)) {
            splashHost = null;
        }
        if (splash != null && !splash.isFinishing()) {
            // Dots are hidden before finish, and the zero transition removes the exit animation of
            // the closing splash.
            SplashLoadingDotsHelper.hide(splash);
            splash.finish();
            splash.overridePendingTransition(0, 0);
        }
    }

    /** Fecha a splash registrada como host. */
    public static void finishSplashWhenMainReady() {
        suppressLoginModal = false;
        // The registration is cleared before the call, so the inner method skips its matching step
        // and only finishes the host if it is still alive.
        Activity host = splashHost != null ? splashHost.get() : null;
        splashHost = null;
        finishSplashActivityAfterMainStart(host);
    }

    public static void finishSplashWhenMainReady(@Nullable Activity main) {
        if (main == null) {
            finishSplashWhenMainReady();
            return;
        }
        // Finishes the splash first, then fades out the overlay drawn inside the main activity.
        finishSplashWhenMainReady();
        SplashOverlayHelper.hideWithFade(main, null);
    }

    public static void tryFinishSplashForHome(@Nullable Activity main) {
        // Does nothing unless the main activity's intent asks for the splash overlay; this is
        // checked again on each poll.
        if (main == null || !SplashOverlayHelper.shouldShow(main.getIntent())) {
            return;
        }
        // Applied on every poll, so preloaded data lands as soon as it is ready, even while still
        // waiting.
        SplashMainTimingBridge.applyPreloadedWhenReady(main);
        boolean hasStreams = countLiveStreams() > 0;
        // Phase one waits for at least one live stream. Example: if the list stays empty, 120
        // retries run (about 6 s); after that the count stays at 120 and polling moves on to the
        // catalog check.
        if (!hasStreams && splashFinishRetries < SPLASH_FINISH_MAX_RETRIES) {
            splashFinishRetries++;
            scheduleFinishRetry(main);
            return;
        }
        boolean catalogReady = SplashCatalogHelper.isSplashCatalogReady();
        // Phase two runs only once streams exist or their budget is spent. Because the budgets are
        // separate, the worst case is about 6 s plus 120 s.
        if (!catalogReady && moviesFinishRetries < MOVIES_FINISH_MAX_RETRIES) {
            moviesFinishRetries++;
            scheduleFinishRetry(main);
            return;
        }
        // Both counters are reset before finishing so the next splash starts with full budgets.
        splashFinishRetries = 0;
        moviesFinishRetries = 0;
        notifyMainUiReady(main);
    }

    private static void scheduleFinishRetry(@NonNull final Activity main) {
        // Retries are posted on the main activity's decor view, so each poll runs on its UI
        // thread.
        main.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                tryFinishSplashForHome(main);
            }
        }, FINISH_RETRY_DELAY_MS);
    }

    public static void notifyMainUiReady(@Nullable final Activity main) {
        if (main == null) {
            return;
        }
        final View decor = main.getWindow().getDecorView();
        // The nested posts push the finish two passes through the main thread's queue, after any
        // work already queued when this was called, so that work runs before the splash closes.
        decor.post(new Runnable() {
            @Override
            public void run() {
                decor.post(new Runnable() {
                    @Override
                    public void run() {
                        finishSplashWhenMainReady(main);
                    }
                });
            }
        });
    }

    private static int countLiveStreams() {
        try {
            // Any failure while reading the holder counts as zero streams, which keeps the poll
            // retrying until its budget runs out.
            List<LiveStream> list = DataHolder.INSTANCE.getLiveStreams();
            return list != null ? list.size() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Cancela o login silencioso: fecha a splash e torna o login visível. */
    public static void cancelSilentLogin(@Nullable LoginActivity login) {
        suppressLoginModal = false;
        Activity host = splashHost != null ? splashHost.get() : null;
        splashHost = null;
        // The host is skipped when it is the login itself, so a login registered as host is
        // revealed instead of finished.
        if (host != null && host != login && !host.isFinishing()) {
            SplashLoadingDotsHelper.hide(host);
            host.finish();
        }
        if (login != null) {
            // Undoes the hidden state of a silent login: touches are allowed again, and the view
            // is fully opaque and visible.
            login.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            View decor = login.getWindow().getDecorView();
            decor.setAlpha(1f);
            decor.setVisibility(View.VISIBLE);
        }
    }

    public static void openNextScreen(@NonNull final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Counters and the catalog apply state are reset here so a repeated gate does not inherit
        // an earlier budget.
        splashFinishRetries = 0;
        moviesFinishRetries = 0;
        SplashMainTimingBridge.resetCatalogApplyState();
        SplashLoadingDotsHelper.showStatus(activity, "Validando acesso...");
        // Network and reflection work runs on a separate thread named splash-mac-gate; only its
        // final Runnable touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GateResult gate = new GateResult();
                Context appCtx = activity.getApplicationContext();
                // Modo rápido: pula a sincronização do painel e do DNS global.
                boolean skipNetwork = SplashCatalogHelper.isSplashGateFast(appCtx);
                // Panel sync and global DNS are best effort; a failure in either still lets
                // resolve run.
                if (!skipNetwork) {
                    try {
                        PanelBootstrapSync.startForSplash(appCtx, false);
                    } catch (Throwable ignored) {}
                }
                if (!skipNetwork) {
                    try {
                        ensureGlobalDnsFromPanel();
                    } catch (Throwable ignored) {}
                }
                try {
                    // If resolve throws, the empty GateResult keeps all flags false and the user
                    // lands on the plain login screen.
                    gate = resolve(activity);
                } catch (Throwable ignored) {
                }
                final GateResult finalGate = gate;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The splash may have been closed while the thread ran; in that case no
                        // screen is opened.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Branch order decides overlaps: renewal wins over device limit, which
                        // wins over auto-login, then device block, then plain login. A result from
                        // the device gate can carry macInactive together with credentials, and
                        // then only renewal is taken.
                        if (finalGate.macInactive) {
                            suppressLoginModal = false;
                            SplashLoadingDotsHelper.hide(activity);
                            openRenewalPlans(activity, finalGate);
                            activity.finish();
                        } else if (finalGate.deviceLimitBlocked) {
                            suppressLoginModal = false;
                            SplashLoadingDotsHelper.hide(activity);
                            // The continuation runs after the user frees a slot. It sets the
                            // silent-login flag again and starts the pipeline with the returned
                            // credentials on this activity reference, which is finished just
                            // below.
                            DeviceLimitActivity.open(activity, finalGate.dns, finalGate.user, finalGate.pass,
                                    getMacAddress(activity), "splash", finalGate.deviceAccess,
                                    new DeviceLimitActivity.Continuation() {
                                        @Override
                                        public void onDeviceFreed(String dns, String user, String pass) {
                                            setSuppressLoginModalForSplash(true);
                                            SplashLoadingDotsHelper.showStatus(activity, "Liberando aparelho...");
                                            SplashIptvPipelineHelper.start(activity, dns, user, pass);
                                        }
                                    });
                            activity.finish();
                        } else if (finalGate.autoLogin) {
                            // mac_prefs marks credentials read from prefs in MAC mode, as opposed
                            // to mac_api (panel answer) or prefs (user mode).
                            boolean macPrefs = "mac_prefs".equals(finalGate.source);
                            SplashDirectLoginHelper.start(activity, finalGate.dns, finalGate.user,
                                    finalGate.pass, macPrefs);
                        } else if (finalGate.deviceBlocked) {
                            openUserLoginScreen(activity, finalGate.blockMessage);
                        } else {
                            openUserLoginScreen(activity, null);
                        }
                    }
                });
            }
        }, "splash-mac-gate").start();
    }

    private static void openUserLoginScreen(@NonNull Activity activity, @Nullable String deviceBlockMsg) {
        // LOGIN_MODE is forced to USER before opening, so the next resolve does not treat saved
        // prefs as a MAC session.
        ensureUserLoginModeForContext(activity);
        suppressLoginModal = false;
        SplashLoadingDotsHelper.hide(activity);
        Intent i = new Intent(activity, LoginActivity.class);
        i.putExtra(EXTRA_FORCE_USER_LOGIN, true);
        i.putExtra(EXTRA_MAC_CHECKED, true);
        // Device-block extras are added only for a non-blank message; openNextScreen passes null
        // for the plain case.
        if (hasText(deviceBlockMsg)) {
            i.putExtra(EXTRA_DEVICE_BLOCKED, true);
            i.putExtra(EXTRA_DEVICE_BLOCK_MSG, deviceBlockMsg);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    private static void clearXtreamSession(@Nullable Context context) {
        if (context == null) {
            return;
        }
        // Removes the saved session keys so the prefs fallback in resolve finds nothing on the
        // next run; other keys in XTREAM_PREFS stay.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .edit()
                .remove("USER")
                .remove("PASS")
                .remove("DNS")
                .remove("LOGIN_MODE")
                .apply();
    }

    static void ensureUserLoginModeForContext(@Nullable Context context) {
        if (context == null) {
            return;
        }
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // later reads in this process see USER.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putString("LOGIN_MODE", "USER")
                .apply();
    }

    static void ensureMacLoginModeForContext(@Nullable Context context) {
        if (context == null) {
            return;
        }
        // Mirror of the USER variant; isMacLoginMode and resolveMacStoredSession read this value.
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putString("LOGIN_MODE", "MAC")
                .apply();
    }

    /** Define LOGIN_MODE=MAC. */
    private static void ensureMacLoginMode(@NonNull Context context) {
        ensureMacLoginModeForContext(context);
    }

    /**
     * Ordered checks where the first match wins: MAC blocked, MAC active with credentials and a
     * DNS, MAC reported inactive, stored MAC session, then any saved user, password and DNS. Runs
     * on the gate thread and may block on network calls.
     */
    private static GateResult resolve(@NonNull Context context) {
        GateResult g = new GateResult();
        String mac = getMacAddress(context);
        MacPayload api = null;

        // When no MAC can be read, the panel is skipped; api stays null and only the stored-prefs
        // steps apply.
        if (mac != null && mac.length() > 0) {
            api = queryMac(mac);
            if (api != null && api.blocked) {
                // A blocked device loses its saved session before the login screen opens with the
                // panel's message or the default one.
                clearXtreamSession(context);
                g.deviceBlocked = true;
                g.blockMessage = hasText(api.panelMessage)
                        ? api.panelMessage
                        : "Aparelho nao autorizado. Faca login ou fale com o suporte.";
                g.source = "device_blocked";
                return g;
            }
            if (api.active && hasText(api.username) && hasText(api.password)) {
                g.user = api.username;
                g.pass = api.password;
                // An active answer whose DNS cannot be found anywhere falls through to the later
                // steps, as does one lacking either credential.
                g.dns = resolveDnsForLogin(context, api.dns);
                if (!hasText(g.dns)) {
                    g.dns = readSavedDns(context);
                }
                g.source = "mac_api";
                if (hasText(g.dns)) {
                    // If the device check flags the account, g is returned with a blocking flag
                    // set and autoLogin false.
                    if (!applyDeviceAccessGate(context, g)) {
                        return g;
                    }
                    g.autoLogin = true;
                    return g;
                }
            }
        }

        // True for any usable inactive answer, whether or not it carries credentials. A failed
        // query (error set or no body) skips this block.
        boolean apiInactiveWithCreds = api != null && api.bodyLen > 0
                && !api.active && !hasText(api.httpErr);
        if (apiInactiveWithCreds) {
            // Renewal also needs a DNS, taken from the answer, else saved prefs, else the full DNS
            // lookup. Any field still blank is then filled from prefs.
            if (shouldOpenRenewalForInactiveMac(context, api)) {
                g.macInactive = true;
                g.source = "mac_inactive_renewal";
                g.user = api != null ? safe(api.username) : "";
                g.pass = api != null ? safe(api.password) : "";
                g.dns = api != null && hasText(api.dns) ? api.dns : readSavedDns(context);
                if (!hasText(g.dns)) {
                    g.dns = resolveDnsForLogin(context, "");
                }
                fillRenewalCredsFromPrefsIfMissing(context, g);
                return g;
            }
            // App novo / sem MAC salvo: não mandar para renovação.
            g.source = isFreshInstall(context) ? "mac_inactive_fresh_login" : "mac_not_registered_login";
            return g;
        }

        // Reached when the panel gave no usable answer, or an active answer without usable
        // credentials or DNS.
        GateResult macSession = resolveMacStoredSession(context);
        if (macSession != null) {
            return macSession;
        }

        // Last fallback: saved credentials from any login mode, used only when all three are
        // non-blank.
        SharedPreferences sp = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        String user = safe(sp.getString("USER", ""));
        String pass = safe(sp.getString("PASS", ""));
        String dns = safe(sp.getString("DNS", ""));

        if (hasText(user) && hasText(pass) && hasText(dns)) {
            g.user = user;
            g.pass = pass;
            g.dns = dns;
            g.source = isMacLoginMode(context) ? "mac_prefs" : "prefs";
            if (!applyDeviceAccessGate(context, g)) {
                return g;
            }
            g.autoLogin = true;
        }
        return g;
    }

    /** Limite/bloqueio de aparelhos — impede o auto-login no splash. */
    private static boolean applyDeviceAccessGate(@Nullable Context context, @Nullable GateResult g) {
        // Returns true to let the caller go on to auto-login. A missing context, result or
        // credential passes without any check.
        if (context == null || g == null) {
            return true;
        }
        if (!hasText(g.user) || !hasText(g.pass) || !hasText(g.dns)) {
            return true;
        }
        try {
            String mac = getMacAddress(context);
            DeviceAccessHelper.AccessResult access =
                    DeviceAccessHelper.checkAccess(context, g.dns, g.user, g.pass, mac);
            // Checked in this order: renewal-required maps to macInactive (renewal screen), device
            // limit maps to deviceLimitBlocked and keeps the access details for that screen, and a
            // device block also maps to macInactive.
            if (DeviceAccessHelper.isRenewalRequired(access)) {
                g.autoLogin = false;
                g.macInactive = true;
                return false;
            }
            if (access != null && access.deviceLimit) {
                g.autoLogin = false;
                g.deviceLimitBlocked = true;
                g.deviceAccess = access;
                return false;
            }
            if (access != null && access.deviceBlocked) {
                g.autoLogin = false;
                g.macInactive = true;
                return false;
            }
        } catch (Throwable ignored) {
            // Em caso de erro, não bloqueia.
        }
        return true;
    }

    private static boolean isMacLoginMode(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        // Only the trimmed value "MAC" counts; a missing key reads as blank and means not MAC
        // mode.
        return "MAC".equals(safe(sp.getString("LOGIN_MODE", "")));
    }

    @Nullable
    private static GateResult resolveMacStoredSession(@NonNull Context context) {
        // Returns null to let resolve fall through; a non-null result is final, even when the
        // device gate blocked it.
        if (!isMacLoginMode(context)) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        String user = safe(sp.getString("USER", ""));
        String pass = safe(sp.getString("PASS", ""));
        String dns = safe(sp.getString("DNS", ""));
        if (!hasText(user) || !hasText(pass) || !hasText(dns)) {
            return null;
        }
        GateResult g = new GateResult();
        g.user = user;
        g.pass = pass;
        g.dns = dns;
        g.source = "mac_prefs";
        if (!applyDeviceAccessGate(context, g)) {
            return g;
        }
        g.autoLogin = true;
        return g;
    }

    private static String readSavedDns(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        return safe(sp.getString("DNS", ""));
    }

    /** Sem credenciais salvas = instalação nova. */
    private static boolean isFreshInstall(@NonNull Context context) {
        return !hasStoredMacCreds(context);
    }

    private static boolean hasStoredMacCreds(@NonNull Context context) {
        // Checks only that USER, PASS and DNS are non-blank; LOGIN_MODE is not read, so user-mode
        // credentials count too.
        SharedPreferences sp = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        return hasText(safe(sp.getString("USER", "")))
                && hasText(safe(sp.getString("PASS", "")))
                && hasText(safe(sp.getString("DNS", "")));
    }

    /** MAC não cadastrado no painel → login normal, nunca tela de renovação. */
    private static boolean shouldOpenRenewalForInactiveMac(@NonNull Context context, @Nullable MacPayload api) {
        // Order decides overlaps: a not-registered message wins even when username and password
        // are present, so that device goes to the login screen.
        if (api == null) {
            return false;
        }
        if (isMacNotRegisteredMessage(api)) {
            return false;
        }
        if (hasText(api.username) && hasText(api.password)) {
            return true;
        }
        if (isMacRegisteredInactiveMessage(api)) {
            return true;
        }
        // Last resort for an inactive answer without credentials or a recognised message: renewal
        // only for a device already in MAC mode with all three keys saved.
        return !isFreshInstall(context)
                && isMacLoginMode(context)
                && hasStoredMacCreds(context);
    }

    private static boolean isMacNotRegisteredMessage(@NonNull MacPayload api) {
        // Lowercased with Locale.US so the device locale does not change matching; a phrase
        // anywhere in the message counts.
        String msg = safe(api.panelMessage).toLowerCase(Locale.US);
        return msg.contains("nao cadastrado") || msg.contains("n\u00e3o cadastrado")
                || msg.contains("n\u00e3\u00a3o cadastrado")
                || msg.contains("solicitar acesso");
    }

    private static boolean isMacRegisteredInactiveMessage(@NonNull MacPayload api) {
        // Any DNS in the answer counts as registered, whatever the message says; otherwise the
        // message is scanned for word stems.
        if (hasText(api.dns)) {
            return true;
        }
        String msg = safe(api.panelMessage).toLowerCase(Locale.US);
        return msg.contains("aguardando") || msg.contains("vencid") || msg.contains("expir")
                || msg.contains("inativ") || msg.contains("bloquead");
    }

    public static void openRenewalScreen(@NonNull final Activity activity,
                                         @Nullable String dns,
                                         @Nullable String user,
                                         @Nullable String pass) {
        // Entry point for other screens. It clears the silent-login state, launches renewal with
        // the given values, and finishes the activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        GateResult g = new GateResult();
        g.dns = safe(dns);
        g.user = safe(user);
        g.pass = safe(pass);
        suppressLoginModal = false;
        SplashLoadingDotsHelper.hide(activity);
        openRenewalPlans(activity, g);
        activity.finish();
    }

    private static void fillRenewalCredsFromPrefsIfMissing(@NonNull Context context, @NonNull GateResult g) {
        SharedPreferences sp = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        if (!hasText(g.dns)) {
            g.dns = safe(sp.getString("DNS", ""));
        }
        if (!hasText(g.user)) {
            g.user = safe(sp.getString("USER", ""));
        }
        if (!hasText(g.pass)) {
            g.pass = safe(sp.getString("PASS", ""));
        }
    }

    private static void openRenewalPlans(@NonNull Activity activity, @Nullable GateResult gate) {
        if (activity == null) {
            return;
        }
        try {
            String mac = getMacAddress(activity);
            // Loaded by name, so a class that cannot be loaded, or a failing start, drops to the
            // catch and opens the login screen flagged as MAC inactive.
            Class<?> profileClass = Class.forName("com.belbenix.unitvpro.RenewalExpiredActivity");
            Intent i = new Intent(activity, profileClass);
            i.putExtra("dns", gate != null ? gate.dns : "");
            i.putExtra("user", gate != null ? gate.user : "");
            i.putExtra("pass", gate != null ? gate.pass : "");
            i.putExtra("mac", mac != null ? mac : "");
            i.putExtra("unitv_profile_mode", "expired");
            i.putExtra("unitv_renewal_from_splash", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(i);
            activity.overridePendingTransition(0, 0);
        } catch (Throwable ignored) {
            // The fallback carries no credentials and no NO_ANIMATION flag.
            Intent fallback = new Intent(activity, LoginActivity.class);
            fallback.putExtra(EXTRA_MAC_CHECKED, true);
            fallback.putExtra(EXTRA_MAC_INACTIVE, true);
            activity.startActivity(fallback);
        }
    }

    private static MacPayload queryMac(@NonNull String mac) {
        MacPayload last = queryMacOnce(mac);
        // Repete até 2 vezes enquanto a resposta for inativa com credenciais.
        for (int i = 0; i < 2 && isAmbiguousInactiveWithCreds(last); i++) {
            // Example: the first answer is inactive with credentials, so the code waits 700 ms and
            // asks again. An active retry returns at once, a usable inactive one replaces last,
            // and an unusable one is ignored. That makes at most three queries and 1.4 s of sleep
            // in all.
            sleepQuiet(700L);
            MacPayload retry = queryMacOnce(mac);
            if (retry != null && retry.active) {
                return retry;
            }
            if (isUsableMacPayload(retry)) {
                last = retry;
            }
        }
        return last;
    }

    private static boolean isAmbiguousInactiveWithCreds(@Nullable MacPayload p) {
        // Only inactive answers that still carry credentials are retried; answers without
        // credentials are taken as they are.
        return p != null && p.bodyLen > 0 && !hasText(p.httpErr)
                && !p.active && hasText(p.username) && hasText(p.password);
    }

    private static void sleepQuiet(long ms) {
        try {
            // Restores the interrupt flag so later blocking calls on the gate thread still see the
            // interruption; the sleep just ends early.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static MacPayload queryMacOnce(@NonNull String mac) {
        // The HTTP path is tried only when the repository answer is unusable. If neither is
        // usable, the repository payload is returned with its error code.
        MacPayload fromRepo = queryMacViaRepository(mac);
        if (isUsableMacPayload(fromRepo)) {
            return fromRepo;
        }
        MacPayload fromHttp = queryMacViaHttp(mac);
        if (isUsableMacPayload(fromHttp)) {
            return fromHttp;
        }
        if (isUsableMacPayload(fromHttp)) {
            return fromHttp;
        }
        return fromRepo;
    }

    private static boolean isUsableMacPayload(@Nullable MacPayload p) {
        // Usable means a parsed body (bodyLen > 0) and no recorded error; blocked or inactive
        // answers still count as usable.
        return p != null && p.bodyLen > 0 && !hasText(p.httpErr);
    }

    private static MacPayload queryMacViaRepository(@NonNull String mac) {
        MacPayload out = new MacPayload();
        if (!hasText(mac)) {
            out.httpErr = "empty_mac";
            return out;
        }
        try {
            Object repository = getRepository();
            if (repository == null) {
                out.httpErr = "no_repository";
                return out;
            }
            // Reads the repository's private PANEL_URL and networkManager fields by reflection. A
            // missing field ends in the catch, with the exception's simple name as httpErr.
            Field panelUrlField = repository.getClass().getDeclaredField("PANEL_URL");
            panelUrlField.setAccessible(true);
            String panelUrl = safe((String) panelUrlField.get(repository));
            Field networkField = repository.getClass().getDeclaredField("networkManager");
            networkField.setAccessible(true);
            Object networkManager = networkField.get(repository);
            Object api = networkManager.getClass().getMethod("getPanelApi", String.class).invoke(networkManager, panelUrl);
            // The call is executed synchronously on this thread; the first argument names the
            // panel action and the third is passed as null.
            Object call = api.getClass().getMethod("checkMac", String.class, String.class, String.class)
                    .invoke(api, "check_mac", mac, null);
            Object response = call.getClass().getMethod("execute").invoke(call);
            Object codeValue = response.getClass().getMethod("code").invoke(response);
            int code = ((Integer) codeValue).intValue();
            Object body = response.getClass().getMethod("body").invoke(response);
            if (body == null) {
                // With no body, the status code goes into httpErr; for example, 500 gives
                // "http_500", which makes the payload unusable.
                out.httpErr = "http_" + code;
                return out;
            }
            // This path does not set blocked, so resolve's blocked branch can only be reached from
            // an HTTP answer.
            fillMacPayloadFromResponse(out, body);
        } catch (Throwable t) {
            out.httpErr = t.getClass().getSimpleName();
        }
        return out;
    }

    /**
     * Reads the response object through its getters by name, for both the repository path and
     * MacPayloadCallbackHandler. bodyLen = 1 is set last, so it marks only a payload whose getters
     * all succeeded. A failing getter leaves the earlier fields set and records httpErr as parse_
     * plus the exception name.
     */
    static void fillMacPayloadFromResponse(@Nullable MacPayload out, @Nullable Object body) {
        if (out == null || body == null) {
            return;
        }
        try {
            Class<?> c = body.getClass();
            Object activeRaw = c.getMethod("getActive").invoke(body);
            // Only a Boolean true counts as active; null or any other type reads as inactive.
            out.active = activeRaw instanceof Boolean && (Boolean) activeRaw;
            out.username = safe(stringOrEmpty(c.getMethod("getUsername").invoke(body)));
            out.password = safe(stringOrEmpty(c.getMethod("getPassword").invoke(body)));
            out.dns = safe(stringOrEmpty(c.getMethod("getDns").invoke(body)));
            out.panelMessage = safe(stringOrEmpty(c.getMethod("getMessage").invoke(body)));
            out.bodyLen = 1;
        } catch (Throwable t) {
            out.httpErr = "parse_" + t.getClass().getSimpleName();
        }
    }

    private static String stringOrEmpty(@Nullable Object value) {
        // Non-string values such as numbers become blank here, unlike jsonFieldAsString, which
        // converts them.
        return value instanceof String ? (String) value : "";
    }

    private static MacPayload queryMacViaHttp(@NonNull String mac) {
        MacPayload out = new MacPayload();
        try {
            // The MAC is URL-encoded so colons and other reserved characters are percent-encoded
            // in the query string.
            String endpoint = "https://panel.example/unitv/api.php?action=check_mac&mac="
                    + URLEncoder.encode(mac, "UTF-8");
            String body = PanelHttp.httpGet(endpoint, 10000, 10000);
            // bodyLen holds the real length here. A body that fails to parse keeps it above zero
            // but gets httpErr, so the payload is still unusable.
            out.bodyLen = body != null ? body.length() : 0;
            if (body == null || body.length() == 0) {
                out.httpErr = "empty_body";
                return out;
            }
            JSONObject json = new JSONObject(body);
            out.active = parsePanelActive(json);
            out.blocked = json.optBoolean("blocked", false);
            out.blockReason = jsonFieldAsString(json, "reason");
            out.username = jsonFieldAsString(json, "username");
            out.password = jsonFieldAsString(json, "password");
            out.dns = jsonFieldAsString(json, "dns");
            out.panelMessage = jsonFieldAsString(json, "message");
            // On this path, a blocked answer is reported inactive whatever the active field said.
            if (out.blocked) {
                out.active = false;
            }
        } catch (Throwable t) {
            out.httpErr = t.getClass().getSimpleName();
        }
        return out;
    }

    /** Converte qualquer valor JSON em texto, evitando ClassCastException. */
    private static String jsonFieldAsString(@Nullable JSONObject json, @NonNull String key) {
        // Missing keys and JSON null give a blank string. Other values go through String.valueOf
        // and are then trimmed, so 42 gives "42" and true gives "true".
        if (json == null || !json.has(key)) {
            return "";
        }
        Object v = json.opt(key);
        if (v == null || v == JSONObject.NULL) {
            return "";
        }
        return safe(String.valueOf(v));
    }

    /**
     * Walks the app singleton by reflection. A missing class, field or method yields null, which
     * queryMacViaRepository turns into no_repository.
     */
    private static Object getRepository() {
        try {
            Class<?> uniVAppClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
            Object companion = uniVAppClass.getField("Companion").get(null);
            Object app = companion.getClass().getMethod("getInstance").invoke(companion);
            if (app == null) {
                return null;
            }
            return app.getClass().getMethod("getRepository").invoke(app);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Garante uma URL DNS no DnsManager antes do login (Painel — DNS Global).
     */
    private static void ensureGlobalDnsFromPanel() {
        // Fills only an empty DnsManager; an existing current DNS is left as it is and no network
        // call is made.
        if (hasText(readDnsManagerCurrent())) {
            return;
        }
        String firstDns = fetchFirstDnsFromGetConfig();
        if (!hasText(firstDns)) {
            return;
        }
        try {
            Class<?> uniVAppClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
            Object companion = uniVAppClass.getField("Companion").get(null);
            Object app = companion.getClass().getMethod("getInstance").invoke(companion);
            if (app == null) {
                return;
            }
            Object dnsManager = app.getClass().getMethod("getDnsManager").invoke(app);
            if (dnsManager == null) {
                return;
            }
            // Replaces the DnsManager list with a one-element list holding the panel's first DNS.
            ArrayList<String> one = new ArrayList<>();
            one.add(firstDns);
            dnsManager.getClass().getMethod("setDnsList", List.class).invoke(dnsManager, one);
        } catch (Throwable ignored) {
        }
    }

    private static String fetchFirstDnsFromGetConfig() {
        try {
            String endpoint = "https://panel.example/unitv/api.php?action=get_config";
            String body = PanelHttp.httpGet(endpoint, 10000, 10000);
            if (!hasText(body)) {
                return "";
            }
            JSONObject json = new JSONObject(body);
            // The same config body is passed to AdultCategoryConfig: synced when the app instance
            // is a Context, applied without one otherwise. Errors here are ignored so the DNS is
            // still returned.
            try {
                Class<?> adultCategoryConfigClass = Class.forName("com.belbenix.unitvpro.AdultCategoryConfig");
                Context appContext = resolveAppContext();
                if (appContext != null) {
                    adultCategoryConfigClass.getMethod("syncFromGetConfigJson", Context.class, String.class)
                            .invoke(null, appContext, body);
                } else {
                    adultCategoryConfigClass.getMethod("applyFromGetConfigJson", String.class).invoke(null, body);
                }
            } catch (Throwable ignored) {
            }
            // Only the first entry of the dns array is used; a missing or empty array gives a
            // blank result.
            JSONArray dnsArray = json.optJSONArray("dns");
            if (dnsArray == null || dnsArray.length() <= 0) {
                return "";
            }
            return safe(dnsArray.optString(0, ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Priority: DNS from the MAC answer, then saved prefs, then the DnsManager's current DNS, then
     * a network fetch of the panel config as a last resort. Returns blank when all of them are
     * blank.
     */
    private static String resolveDnsForLogin(@NonNull Context context, @Nullable String dnsFromMac) {
        if (hasText(dnsFromMac)) {
            return safe(dnsFromMac);
        }
        String saved = readSavedDns(context);
        if (hasText(saved)) {
            return saved;
        }
        String dnsManager = readDnsManagerCurrent();
        if (hasText(dnsManager)) {
            return dnsManager;
        }
        return fetchFirstDnsFromGetConfig();
    }

    @Nullable
    private static Context resolveAppContext() {
        try {
            Class<?> uniVAppClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
            Object companion = uniVAppClass.getField("Companion").get(null);
            Object app = companion.getClass().getMethod("getInstance").invoke(companion);
            // Null when the singleton is absent or is not a Context, which sends the config to the
            // context-free apply path.
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readDnsManagerCurrent() {
        try {
            Class<?> uniVAppClass = Class.forName("com.belbenix.unitvpro.UnitVApp");
            Object companion = uniVAppClass.getField("Companion").get(null);
            Object app = companion.getClass().getMethod("getInstance").invoke(companion);
            if (app == null) {
                return "";
            }
            Object dnsManager = app.getClass().getMethod("getDnsManager").invoke(app);
            if (dnsManager == null) {
                return "";
            }
            Object dns = dnsManager.getClass().getMethod("getCurrentDns").invoke(dnsManager);
            // A non-string value reads as blank.
            return dns instanceof String ? safe((String) dns) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Painel: true = ativo; false/ausente = inativo.
     */
    private static boolean parsePanelActive(@Nullable JSONObject json) {
        if (json == null || !json.has("active")) {
            return false;
        }
        Object value = json.opt("active");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Examples: 1 or 2 give true and 0 gives false. Strings are trimmed and lowercased, so "
        // Ativo " gives true and "yes" gives false.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim().toLowerCase(Locale.US);
            return "true".equals(s) || "1".equals(s) || "active".equals(s) || "ativo".equals(s);
        }
        // Reached for other types such as nested objects, where optBoolean returns its default,
        // false.
        return json.optBoolean("active", false);
    }

    /**
     * The MAC comes from MainActivity's companion by reflection. Any failure gives a blank string,
     * which makes resolve skip the panel query.
     */
    private static String getMacAddress(@NonNull Context context) {
        try {
            Class<?> mainActivityClass = Class.forName("com.belbenix.unitvpro.MainActivity");
            Object companion = mainActivityClass.getField("Companion").get(null);
            Object value = companion.getClass().getMethod("getMacAddress", Context.class)
                    .invoke(companion, context);
            return value instanceof String ? safe((String) value) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean hasText(String s) {
        // Whitespace-only strings count as empty.
        return s != null && s.trim().length() > 0;
    }

    private static String safe(String s) {
        // Null becomes a blank string and text is trimmed, so callers can compare and concatenate
        // without null checks.
        return s == null ? "" : s.trim();
    }

    /**
     * Outcome of resolve, read by openNextScreen's UI handler in a fixed flag order. The string
     * fields start non-null so they can go straight into intent extras.
     */
    private static final class GateResult {
        boolean autoLogin;
        boolean macInactive;
        boolean deviceBlocked;
        boolean deviceLimitBlocked;
        DeviceAccessHelper.AccessResult deviceAccess;
        String blockMessage = "";
        String dns = "";
        String user = "";
        String pass = "";
        /**
         * Tag of the branch that produced the result, such as mac_api, mac_prefs, prefs or
         * device_blocked; only mac_prefs changes behaviour, in the auto-login call.
         */
        String source = "none";
    }

    /**
     * Result of one panel MAC query; a non-blank httpErr or a bodyLen of 0 marks a failed query.
     * blockReason and blocked are filled only by the HTTP path.
     */
    static final class MacPayload {
        boolean active;
        boolean blocked;
        int bodyLen;
        String blockReason = "";
        String username = "";
        String password = "";
        String dns = "";
        String httpErr = "";
        String panelMessage = "";

        /**
         * Private constructor: instances are created only by code inside SplashMacGateHelper.
         */
        private MacPayload() {}
    }
}
