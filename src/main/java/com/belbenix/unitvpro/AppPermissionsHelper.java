/*
 * Requests runtime permissions and, for updates, the "install unknown apps" setting, then runs a
 * stored callback. The launch callback and the update callback are kept in static fields, and each
 * entry point clears the other's. The flow is onLaunch or ensureForUpdate, then step and the
 * system prompt. The hosting activity must forward onRequestPermissionsResult and onResume here,
 * or the flow stalls. afterRuntimePermissions opens the settings screen only for an update, and
 * finishPending runs whichever callback is pending.
 */
package com.belbenix.unitvpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

/** Permissoes de sistema pedidas na abertura e antes de atualizar o app. */
public final class AppPermissionsHelper {
  /**
   * Results arriving with any other request code are ignored by onRequestPermissionsResult.
   */
  public static final int REQUEST_RUNTIME = 9101;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static Runnable pendingContinue;
  private static Runnable pendingUpdateContinue;
  /**
   * Set just before the settings screen opens, so onResume knows a recheck is due.
   */
  private static boolean waitingUnknownSourcesSettings;
  /**
   * Makes step prompt at most once per flow, because each entry point resets it.
   */
  private static boolean runtimePermissionRequested;

  private AppPermissionsHelper() {}

  /**
   * Pede notificacoes / armazenamento na abertura.
   * Instalacao APK continua sob demanda em {@link #ensureForUpdate}.
   */
  public static boolean onLaunch(Activity activity, Runnable continueAfterPermissions) {
    // A null argument returns true without running the callback.
    if (activity == null || continueAfterPermissions == null) {
      return true;
    }
    pendingUpdateContinue = null;
    runtimePermissionRequested = false;
    // Even when everything is already granted, the launch callback runs 2500 ms later on the main
    // thread.
    Runnable launchContinue =
        () -> MAIN.postDelayed(continueAfterPermissions, 2500L);
    if (launchPermissionsGranted(activity)) {
      launchContinue.run();
      return true;
    }
    pendingContinue = launchContinue;
    step(activity);
    return false;
  }

  /**
   * Garante notificacoes, armazenamento e "instalar apps desconhecidos" antes da atualizacao.
   * @return true se tudo OK e a instalacao pode prosseguir agora.
   */
  public static boolean ensureForUpdate(Activity activity, Runnable continueAfterPermissions) {
    if (activity == null) {
      return false;
    }
    pendingContinue = null;
    pendingUpdateContinue = continueAfterPermissions;
    runtimePermissionRequested = false;
    // When everything is granted, the stored callback is dropped without running, because a true
    // result means the caller proceeds itself.
    if (allGranted(activity)) {
      pendingUpdateContinue = null;
      return true;
    }
    step(activity);
    return false;
  }

  public static boolean allGrantedForUpdate(Activity activity) {
    return allGranted(activity);
  }

  public static void onRequestPermissionsResult(Activity activity, int requestCode) {
    if (activity == null || requestCode != REQUEST_RUNTIME) {
      return;
    }
    // Posting lets the system callback return first. The flow continues whatever the user chose,
    // since grant results are not checked.
    MAIN.post(() -> afterRuntimePermissions(activity));
  }

  public static void onResume(Activity activity) {
    if (activity == null || !waitingUnknownSourcesSettings) {
      return;
    }
    waitingUnknownSourcesSettings = false;
    // After returning from settings, the flow finishes if installs are now allowed, or if a launch
    // flow is pending with its permissions granted. Otherwise only a toast is shown, and the
    // callbacks stay stored until the next attempt.
    MAIN.post(
        () -> {
          if (!needsUnknownSources(activity)) {
            finishPending(activity);
            return;
          }
          if (pendingContinue != null && launchPermissionsGranted(activity)) {
            finishPending(activity);
            return;
          }
          Toast.makeText(
                  activity,
                  "Ative \"Instalar apps desconhecidos\" para o UniTV e toque em Atualizar de novo.",
                  Toast.LENGTH_LONG)
              .show();
        });
  }

  private static void step(Activity activity) {
    String[] need = missingRuntimePermissions(activity);
    if (need.length > 0 && !runtimePermissionRequested) {
      runtimePermissionRequested = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        activity.requestPermissions(need, REQUEST_RUNTIME);
      } else {
        afterRuntimePermissions(activity);
      }
      return;
    }
    afterRuntimePermissions(activity);
  }

  private static void afterRuntimePermissions(Activity activity) {
    // Only the update flow asks for the unknown-sources setting; the launch flow goes straight to
    // its callback.
    if (pendingUpdateContinue != null && needsUnknownSources(activity)) {
      waitingUnknownSourcesSettings = true;
      openUnknownSourcesSettings(activity);
      return;
    }
    finishPending(activity);
  }

  private static void finishPending(Activity activity) {
    // Each callback is cleared before it runs, so a later call cannot run it twice.
    Runnable updateTask = pendingUpdateContinue;
    if (updateTask != null) {
      pendingUpdateContinue = null;
      updateTask.run();
      return;
    }
    Runnable task = pendingContinue;
    pendingContinue = null;
    if (task != null) {
      task.run();
    }
  }

  private static void openUnknownSourcesSettings(Activity activity) {
    try {
      // Opens this app's unknown-sources page. If that fails, it tries the app details page, and
      // failing that it shows instructions.
      Intent i =
          new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
      i.setData(Uri.parse("package:" + activity.getPackageName()));
      activity.startActivity(i);
    } catch (Throwable t) {
      try {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(i);
      } catch (Throwable ignored) {
        Toast.makeText(
                activity,
                "Abra Configuracoes > Apps > UniTV > Instalar apps desconhecidos",
                Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  private static boolean launchPermissionsGranted(Activity activity) {
    return missingRuntimePermissions(activity).length == 0;
  }

  private static boolean allGranted(Activity activity) {
    return launchPermissionsGranted(activity) && !needsUnknownSources(activity);
  }

  private static boolean needsUnknownSources(Activity activity) {
    // Below API 26 the per-app install setting does not exist, so it is never required. A failing
    // check counts as still needed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false;
    }
    try {
      return !activity.getPackageManager().canRequestPackageInstalls();
    } catch (Throwable ignored) {
      return true;
    }
  }

  /**
   * Fills up to three slots in order, using count as the next position. For example, on API 28
   * with both storage permissions denied, notifications do not apply, READ goes to p1 (count 1)
   * and WRITE to p2 (count 2), giving [READ, WRITE].
   */
  private static String[] missingRuntimePermissions(Activity activity) {
    int count = 0;
    String p1 = null;
    String p2 = null;
    String p3 = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !granted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
      p1 = Manifest.permission.POST_NOTIFICATIONS;
      count++;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
        && !granted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
      if (count == 0) {
        p1 = Manifest.permission.READ_EXTERNAL_STORAGE;
      } else if (count == 1) {
        p2 = Manifest.permission.READ_EXTERNAL_STORAGE;
      }
      count++;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
        && !granted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      if (count == 0) {
        p1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      } else if (count == 1) {
        p2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      } else if (count == 2) {
        p3 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      }
      count++;
    }
    String[] out = new String[count];
    int i = 0;
    if (p1 != null) {
      out[i++] = p1;
    }
    if (p2 != null) {
      out[i++] = p2;
    }
    if (p3 != null) {
      out[i++] = p3;
    }
    return out;
  }

  private static boolean granted(Activity activity, String permission) {
    // Before API 23, permissions are granted at install time and are treated as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
