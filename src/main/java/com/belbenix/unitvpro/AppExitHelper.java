/*
 * Handles the back key by toggling an exit confirmation view and, once the user confirms, shuts
 * the app down. Views are looked up by resource name at runtime, so a layout without them still
 * works. tryDoubleBackExit shows or hides the view. The cancel and confirm buttons are wired on
 * first show. Confirm leads to forceExit, which runs cleanup hooks, finishes the activities and
 * kills the process.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import java.lang.reflect.Method;

public final class AppExitHelper {
  private static final String TAG = "UniTVExit";

  private AppExitHelper() {}

  public static void resetDoubleBackExit() {}

  /**
   * Returns false only for a null or finishing activity. Otherwise it returns true whether it
   * hides a visible modal or schedules showing it, so the caller treats the back press as handled.
   */
  public static boolean tryDoubleBackExit(Activity activity) {
    if (activity == null || activity.isFinishing()) {
      return false;
    }
    if (isExitModalVisible(activity)) {
      hideExitModal(activity);
      return true;
    }
    showExitModal(activity);
    return true;
  }

  public static boolean isExitModalVisible(Activity activity) {
    View modal = findExitModal(activity);
    return modal != null && modal.getVisibility() == View.VISIBLE;
  }

  public static boolean tryDismissExitModal(Activity activity) {
    if (!isExitModalVisible(activity)) {
      return false;
    }
    hideExitModal(activity);
    return true;
  }

  /**
   * Rechecks isFinishing because the activity may finish before the posted runnable runs. A layout
   * with no modal view means no confirmation is possible, so the app exits at once. Focus goes to
   * the confirm button so key input reaches it first.
   */
  private static void showExitModal(final Activity activity) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (activity.isFinishing()) {
          return;
        }
        View modal = findExitModal(activity);
        if (modal == null) {
          forceExit(activity);
          return;
        }
        wireExitModal(activity, modal);
        modal.setVisibility(View.VISIBLE);
        View confirm = findView(activity, "btn_app_exit_confirm");
        if (confirm != null && confirm.isFocusable()) {
          confirm.requestFocus();
        }
      }
    });
  }

  private static void hideExitModal(Activity activity) {
    View modal = findExitModal(activity);
    if (modal != null) {
      modal.setVisibility(View.GONE);
    }
  }

  private static void wireExitModal(final Activity activity, View modal) {
    // A Boolean.TRUE tag marks the listeners as already attached, so repeated shows do not
    // re-register them. This view's tag must not be reused for anything else.
    if (Boolean.TRUE.equals(modal.getTag())) {
      return;
    }
    modal.setTag(Boolean.TRUE);
    // Both casts throw ClassCastException if a view with that id is not a Button.
    Button cancel = (Button) findView(activity, "btn_app_exit_cancel");
    Button confirm = (Button) findView(activity, "btn_app_exit_confirm");
    if (cancel != null) {
      cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          hideExitModal(activity);
        }
      });
    }
    if (confirm != null) {
      confirm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          forceExit(activity);
        }
      });
    }
  }

  private static View findExitModal(Activity activity) {
    return findView(activity, "modal_app_exit");
  }

  private static View findView(Activity activity, String name) {
    // getIdentifier returns 0 when no id of that name exists in the package. Returning null then
    // lets callers treat the view as absent.
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    return id != 0 ? activity.findViewById(id) : null;
  }

  public static void forceExit(Activity activity) {
    if (activity == null) {
      return;
    }
    hideExitModal(activity);
    // Each hook is found by class name and invoked reflectively in its own try block. A lookup
    // failure or exception in one is only logged, and the later steps still run.
    try {
      invokeStatic("com.belbenix.unitvpro.LiveTvPreviewExpandHelper", "clearMorphOverlay", new Class<?>[] {Activity.class},
          new Object[] {activity});
    } catch (Throwable t) {
      Log.w(TAG, "clearMorphOverlay failed", t);
    }
    try {
      invokeStatic("com.belbenix.unitvpro.LiveTvSharedPlayer", "evictAllForAppExit", new Class<?>[] {Object.class},
          new Object[] {activity});
    } catch (Throwable t) {
      Log.w(TAG, "evictAllForAppExit failed", t);
    }
    try {
      invokeStatic("com.belbenix.unitvpro.IptvStreamGate", "markFullscreenTvClosed", new Class<?>[0], new Object[0]);
    } catch (Throwable t) {
      Log.w(TAG, "markFullscreenTvClosed failed", t);
    }
    try {
      invokeStatic("com.belbenix.unitvpro.AppPresenceHelper", "sendOfflineImmediate", new Class<?>[] {Context.class},
          new Object[] {activity.getApplicationContext()});
    } catch (Throwable t) {
      Log.w(TAG, "presence offline failed", t);
    }
    try {
      activity.finishAffinity();
      activity.finish();
    } catch (Throwable t) {
      Log.w(TAG, "finishAffinity failed", t);
    }
    // The process is ended outright instead of being left alive after its activities finish.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  /**
   * getMethod matches only public methods with exactly these parameter types. The null receiver
   * works only for static methods, and every failure propagates to the caller's catch.
   */
  private static Object invokeStatic(String className, String method, Class<?>[] types, Object[] args)
      throws Exception {
    Class<?> cls = Class.forName(className);
    Method m = cls.getMethod(method, types);
    return m.invoke(null, args);
  }
}
