package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Presença do app no painel: ping {@code app_presence_ping} com o MAC e a tela atual a cada tela
 * retomada; 5 s depois de uma pausa sem nova tela, um ping com offline=1. Sem MAC não há ping.
 */
public final class AppPresenceHelper {

    private static final String URL = "https://panel.example/api.php?action=app_presence_ping";
    private static final long OFFLINE_DELAY_MS = 5_000L;
    private static final long EXIT_WAIT_MS = 1_500L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "presence");
        t.setDaemon(true);
        return t;
    });
    private static volatile String sScreen = "home";
    private static Runnable sOfflineRunnable;

    private AppPresenceHelper() {
    }

    public static void onActivityResumed(Activity activity, String screen) {
        if (activity == null) return;
        cancelOffline();
        if (screen != null && !screen.isEmpty()) sScreen = screen;
        refreshNow(activity);
    }

    public static void onActivityPaused(Activity activity) {
        if (activity == null) return;
        Context app = activity.getApplicationContext();
        cancelOffline();
        sOfflineRunnable = () -> IO.execute(() -> ping(app, true));
        MAIN.postDelayed(sOfflineRunnable, OFFLINE_DELAY_MS);
    }

    public static void refreshNow(Activity activity) {
        if (activity == null) return;
        Context app = activity.getApplicationContext();
        IO.execute(() -> ping(app, false));
    }

    /** Saída do app: manda o offline já, esperando no máximo 1,5 s. */
    public static void sendOfflineImmediate(Context context) {
        if (context == null) return;
        cancelOffline();
        Context app = context.getApplicationContext();
        Future<?> sent = IO.submit(() -> ping(app, true));
        try {
            sent.get(EXIT_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    private static void cancelOffline() {
        if (sOfflineRunnable != null) {
            MAIN.removeCallbacks(sOfflineRunnable);
            sOfflineRunnable = null;
        }
    }

    private static void ping(Context app, boolean offline) {
        String mac = LoginAuthApi.getMac(app);
        if (mac.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("mac", mac);
            body.put("screen", sScreen);
            body.put("app_version", BuildConfig.VERSION_NAME);
            if (offline) body.put("offline", "1");
            LoginAuthApi.post(URL, body);
        } catch (Exception ignored) {
        }
    }
}
