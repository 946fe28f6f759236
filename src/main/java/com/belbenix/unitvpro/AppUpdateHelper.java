/*
 * Checks the panel config against the installed version code, downloads the offered APK on a
 * background thread into app storage, and hands it to the system installer. Control runs from
 * checkForUpdate to the offer dialog, then to startUpdate. startUpdate waits on permissions if
 * needed, and onResume retries the download later. beginDownload starts a worker that streams the
 * response through downloadToFile while throttled progress posts reach the progress dialog on the
 * main thread. Download state lives in static volatile fields shared by the worker and the main
 * thread. pendingApkUrl carries the link from the permission step to the actual download.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import kotlin.Unit;

/**
 * Download de APK via HTTP.
 * Instalacao via intent INSTALL com FileProvider.
 */
public final class AppUpdateHelper {

    private static final String TAG = "AppUpdate";
    private static final String APK_NAME = "UniTVPro_update.apk";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 120_000;
    /**
     * Used both as the read chunk and as the size of each buffered stream wrapper, so one read
     * pulls up to 256 KiB.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * Minimum gap between throttled progress posts; at 150 ms at most about seven updates per
     * second reach the UI.
     */
    private static final long PROGRESS_UI_MIN_MS = 150L;

    /**
     * Every UI update and toast goes through this main-looper handler, because the worker thread
     * must not touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by beginDownload and cleared on the main thread when the worker posts its result; while
     * true, further beginDownload calls return at once.
     */
    private static volatile boolean downloadRunning;
    /**
     * Polled by the copy loop after every read; volatile so a change made on another thread is
     * seen by the worker.
     */
    private static volatile boolean downloadCancel;
    /**
     * Bytes written so far and the Content-Length (-1 when the server sends none), read on the
     * main thread to redraw progress after resume.
     */
    private static volatile long downloadBytes;
    private static volatile long downloadTotal = -1L;
    /**
     * Time of the last throttled post; reset to 0 so the first chunk of a new download always
     * publishes.
     */
    private static volatile long lastProgressUiMs;
    /**
     * Handle to the current worker, kept so cancelDownloadThread can interrupt it.
     */
    private static Thread downloadThread;

    /** URL pendente, retomada depois que as permissoes forem concedidas. */
    private static String pendingApkUrl;

    /**
     * Oferece a atualizacao do painel (get_config): se o versionCode instalado estiver abaixo de
     * min_version_code, abre o dialogo com app_version e apk_url.
     */
    public static void checkForUpdate(final Activity activity) {
        if (activity == null) return;
        UnitVApp.getInstance().getRepository().getPanelConfig(config -> {
            Long minCode = config.getMin_version_code();
            String apkUrl = config.getApk_url();
            // The update is offered only when a minimum code exists, the URL is non-blank and the
            // minimum exceeds the installed code; min 42 against installed 41 shows the dialog, 42
            // against 42 does not.
            if (minCode != null && apkUrl != null && !apkUrl.trim().isEmpty()
                    && minCode > ApkUpdateHelper.INSTANCE.localVersionCode(activity)) {
                // The dialog is posted to MAIN so it is shown on the main thread, whatever thread
                // runs this callback.
                MAIN.post(() -> AppUpdateDialogHelper.show(activity, config.getApp_version(), apkUrl));
            }
            // The callback is a Kotlin function type returning Unit, so the Java lambda must
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    /**
     * Inicia download do link informado.
     * Primeiro valida permissoes; depois baixa em segundo plano.
     */
    public static void startUpdate(Activity activity, String apkUrl) {
        if (activity == null || apkUrl == null) return;
        String url = apkUrl.trim();
        if (url.isEmpty()) {
            toast(activity, "Link de atualizacao indisponivel.");
            return;
        }
        pendingApkUrl = normalizeApkUrl(url);

        // The dialog appears before the permission check, so the waiting state below is visible if
        // permissions are missing.
        AppUpdateProgressHelper.show(activity);
        AppUpdateProgressHelper.updateProgress(-1, "Preparando atualizacao...");

        // ensureForUpdate returns false while permissions are missing; the Runnable reads
        // pendingApkUrl when it runs, so it uses whichever URL was stored last.
        if (!AppPermissionsHelper.ensureForUpdate(activity, new Runnable() {
            @Override
            public void run() {
                beginDownload(activity, pendingApkUrl);
            }
        })) {
            AppUpdateProgressHelper.updateProgress(-1, "Aguardando permissoes...");
            Log.d(TAG, "waiting permissions before download");
            return;
        }

        beginDownload(activity, pendingApkUrl);
    }

    /**
     * Continua a atualizacao apos o usuario conceder permissoes no Android.
     */
    public static void onResume(Activity activity) {
        if (activity == null) return;
        AppPermissionsHelper.onResume(activity);
        // Copied to a local so the posted runnable keeps this URL even if a finishing download
        // clears the field first.
        final String apkUrl = pendingApkUrl;
        if (apkUrl == null || apkUrl.isEmpty()) return;
        if (AppPermissionsHelper.allGrantedForUpdate(activity)) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // If a worker is already running, only the dialog is reshown and filled from
                    // the shared counters, instead of starting a second download.
                    if (!downloadRunning) {
                        beginDownload(activity, apkUrl);
                    } else {
                        AppUpdateProgressHelper.show(activity);
                        publishProgressFromState();
                    }
                }
            });
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode) {
        AppPermissionsHelper.onRequestPermissionsResult(activity, requestCode);
    }

    private static void beginDownload(final Activity activity, final String apkUrl) {
        if (activity == null || apkUrl == null || apkUrl.trim().isEmpty()) {
            return;
        }
        // Repeat calls while a download runs are ignored, so startUpdate and onResume can both
        // reach here without duplicating work.
        if (downloadRunning) {
            return;
        }
        // This sets downloadCancel and clears downloadRunning, so the flags must be reset after
        // it; otherwise the new worker would stop on its first chunk.
        cancelDownloadThread();
        downloadRunning = true;
        downloadCancel = false;
        downloadBytes = 0L;
        downloadTotal = -1L;
        lastProgressUiMs = 0L;

        AppUpdateProgressHelper.show(activity);
        AppUpdateProgressHelper.updateProgress(0, "Iniciando download...");

        // The application context outlives the activity, so the worker and its posted callbacks
        // don't keep the activity alive.
        final Context appContext = activity.getApplicationContext();
        final String url = apkUrl.trim();

        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File outFile = resolveApkFile(appContext);
                    if (outFile == null) {
                        throw new IllegalStateException("Pasta de download indisponivel");
                    }
                    // A leftover APK from an earlier run is removed first; if the delete fails,
                    // the FileOutputStream opened later still truncates it.
                    if (outFile.exists() && !outFile.delete()) {
                        Log.w(TAG, "could not delete previous apk");
                    }

                    downloadToFile(url, outFile);

                    // Reached with the flag set only if cancel came after the last chunk, because
                    // a cancel during the loop throws into the catch; this path posts nothing.
                    if (downloadCancel) {
                        return;
                    }
                    // An empty body can still pass the 2xx check, so the file size on disk is
                    // verified before installing.
                    if (!outFile.exists() || outFile.length() <= 0) {
                        throw new IllegalStateException("Arquivo APK vazio");
                    }
                    Log.d(TAG, "download complete bytes=" + outFile.length());
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            // Shared state is cleared on the main thread, where onResume also
                            // reads it, before the installer is launched.
                            downloadRunning = false;
                            AppUpdateProgressHelper.dismiss();
                            pendingApkUrl = null;
                            Uri uri = apkUriForInstall(appContext, outFile);
                            launchInstall(appContext, uri);
                        }
                    });
                } catch (final Throwable e) {
                    Log.e(TAG, "download failed", e);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadRunning = false;
                            AppUpdateProgressHelper.dismiss();
                            toast(appContext, "Download falhou: " + e.getMessage());
                            pendingApkUrl = null;
                        }
                    });
                }
            }
        }, "AppUpdateDownload");
        downloadThread.start();
    }

    private static void downloadToFile(String apkUrl, File outFile) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(apkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
            // Identity encoding keeps Content-Length equal to the bytes written to disk, so the
            // percent figure matches the file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("User-Agent", "UniTVPro/Update");

            int code = conn.getResponseCode();
            // Any non-2xx code fails; a 404, for example, becomes the message "HTTP 404" shown in
            // the toast.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }

            // Content-Length is -1 when unknown, for example with chunked transfer; downloadTotal
            // then stays -1 and progress shows only the megabytes received.
            long contentLength = conn.getContentLengthLong();
            if (contentLength > 0) {
                downloadTotal = contentLength;
            }

            in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
            out = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE);

            byte[] buf = new byte[BUFFER_SIZE];
            long written = 0L;
            int n;
            while ((n = in.read(buf)) != -1) {
                // The flag is checked after each read, so a cancel takes effect within one chunk,
                // or after a read timeout if the server stalls.
                if (downloadCancel) {
                    throw new IllegalStateException("Download cancelado");
                }
                out.write(buf, 0, n);
                written += n;
                downloadBytes = written;
                maybePublishProgress(written, downloadTotal);
            }
            out.flush();
            downloadBytes = written;
            // This post bypasses the 150 ms throttle, so the final count, such as 100%, is always
            // shown.
            publishProgressFromStateForce();
        } finally {
            // Each close is guarded on its own so a failure in one still lets the others run and
            // the connection be released.
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    private static void maybePublishProgress(final long written, final long total) {
        long now = System.currentTimeMillis();
        // Throttled by wall-clock time: after a post at 1000 ms, a chunk at 1100 ms is skipped and
        // one at 1160 ms posts.
        if (now - lastProgressUiMs < PROGRESS_UI_MIN_MS) {
            return;
        }
        lastProgressUiMs = now;
        // written and total are captured as final values, so each post shows the numbers from when
        // it was queued.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                updateProgressUi(written, total);
            }
        });
    }

    /**
     * Updates the UI directly on the caller's thread; its only caller is the main-thread runnable
     * in onResume.
     */
    private static void publishProgressFromState() {
        updateProgressUi(downloadBytes, downloadTotal);
    }

    private static void publishProgressFromStateForce() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Reads the shared fields when the post runs, not when it is queued.
                updateProgressUi(downloadBytes, downloadTotal);
            }
        });
    }

    private static void updateProgressUi(long written, long total) {
        if (total > 0) {
            // Multiplying before dividing keeps integer precision: 7,340,032 of 20,971,520 bytes
            // gives 35% and "7.0 MB de 20.0 MB". The min caps the value at 100 if more bytes
            // arrive than announced.
            int pct = (int) Math.min(100L, (100L * written) / total);
            AppUpdateProgressHelper.updateProgress(
                    pct,
                    formatMb(written) + " MB de " + formatMb(total) + " MB"
            );
        } else if (written > 0) {
            AppUpdateProgressHelper.updateProgress(
                    -1,
                    formatMb(written) + " MB baixados"
            );
        } else {
            AppUpdateProgressHelper.updateProgress(-1, "Baixando... aguarde");
        }
    }

    private static File resolveApkFile(Context ctx) {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files dir is used then, and null means no usable folder.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        if (dir == null) {
            return null;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, APK_NAME);
    }

    private static Uri apkUriForInstall(Context ctx, File apkFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Class<?> fp = Class.forName("androidx.core.content.FileProvider");
                java.lang.reflect.Method m = fp.getMethod(
                        "getUriForFile",
                        Context.class,
                        String.class,
                        File.class
                );
                // getUriForFile is static, so it is invoked with a null target; the authority is
                // the package name plus ".fileprovider".
                Object uri = m.invoke(null, ctx, ctx.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, apkFile);
                if (uri instanceof Uri) {
                    return (Uri) uri;
                }
            } catch (Throwable t) {
                Log.e(TAG, "FileProvider uri failed", t);
            }
        }
        return Uri.fromFile(apkFile);
    }

    private static void launchInstall(Context ctx, Uri apkUri) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            Log.d(TAG, "install intent started");
        } catch (Throwable t) {
            Log.e(TAG, "install intent failed", t);
            // Falls back to a typed ACTION_VIEW intent; if that fails too, the user is told to
            // install the file by hand.
            try {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(apkUri, "application/vnd.android.package-archive");
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(view);
            } catch (Throwable t2) {
                toast(ctx, "Abra Configuracoes > Armazenamento e instale " + APK_NAME + " manualmente.");
            }
        }
    }

    /**
     * Raises the flag the copy loop polls, interrupts the worker and forgets its handle, then
     * marks no download as running.
     */
    private static void cancelDownloadThread() {
        downloadCancel = true;
        if (downloadThread != null) {
            try {
                downloadThread.interrupt();
            } catch (Throwable ignored) {}
            downloadThread = null;
        }
        downloadRunning = false;
    }

    private static String normalizeApkUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.startsWith("http://")) {
            return "https://" + u.substring("http://".length());
        }
        return u;
    }

    private static String formatMb(long bytes) {
        // Binary megabytes with one decimal in US locale, so the separator is a dot: 5,242,880
        // bytes gives "5.0".
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f", mb);
    }

    private static void toast(final Context ctx, final String msg) {
        // Posted to MAIN so the worker thread can toast; empty messages and a null context are
        // dropped.
        if (ctx == null || msg == null || msg.isEmpty()) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private AppUpdateHelper() {}
}
