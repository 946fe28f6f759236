/*
 * Decides whether the device behaves like a TV and, from that, whether text fields get the system
 * soft keyboard or the app's own TvLoginKeyboardHelper keyboard. wireEditText hooks click and
 * focus events so that gaining focus calls showKeyboardFor and losing it calls hideKeyboard. On TV
 * the system IME is hidden and the custom keyboard is shown from a posted run; elsewhere
 * revealKeyboard asks InputMethodManager up to three times, 150 ms apart, escalating from implicit
 * to forced requests. isTvLikeDevice is evaluated afresh on each call rather than cached.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/** Preparação e exibição segura do teclado na tela de login (mobile + TV). */
public final class LoginInputHelper {

    private LoginInputHelper() {}

    /**
     * true só em aparelhos que não parecem TV e com a janela em modo toque.
     */
    public static boolean shouldUseSoftwareKeyboard(Context context, Activity activity) {
        // The TV check runs first, so a TV-like device returns false even in touch mode; otherwise
        // the answer follows the window's touch mode, and false when there is no window.
        if (isTvLikeDevice(context, activity)) {
            return false;
        }
        if (activity == null) {
            return false;
        }
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        return decor != null && decor.isInTouchMode();
    }

    /** Em TV, mantém o IME do sistema oculto e não redimensiona a janela. */
    public static void prepareLoginWindow(final Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // Non-TV devices keep their current soft input mode here.
        if (!isTvLikeDevice(activity, activity)) {
            return;
        }
        try {
            // Always-hidden keeps the system IME from opening on focus, and adjust-nothing keeps
            // the window from resizing for an input method; any failure is ignored.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } catch (Throwable ignored) {}
    }

    public static void showKeyboardFor(final Activity activity, final View edit) {
        if (activity == null || edit == null) {
            return;
        }
        // Focus is requested before the type check, so a view that is not an EditText still gets
        // focus but no keyboard.
        edit.requestFocus();
        if (!(edit instanceof EditText)) {
            return;
        }
        final EditText et = (EditText) edit;
        et.setCursorVisible(true);

        boolean tv = isTvLikeDevice(activity, activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // TV: usa o teclado próprio (TvLoginKeyboardHelper) em vez do IME do sistema.
            et.setShowSoftInputOnFocus(!tv);
        }

        if (tv) {
            // The IME is hidden both now and inside the posted run, so one opened during the focus
            // change is closed before TvLoginKeyboardHelper.show.
            hideSystemIme(activity, edit);
            edit.post(new Runnable() {
                @Override
                public void run() {
                    hideSystemIme(activity, edit);
                    TvLoginKeyboardHelper.show(activity, et);
                }
            });
            return;
        }
        // Non-TV devices start revealKeyboard at attempt 0 after pending work on the UI thread has
        // run.
        edit.post(new Runnable() {
            @Override
            public void run() {
                revealKeyboard(activity, edit, 0);
            }
        });
    }

    /**
     * Closes both keyboards: the custom TV one and the system IME.
     */
    public static void hideKeyboard(Activity activity, View focusedView) {
        TvLoginKeyboardHelper.dismiss();
        hideSystemIme(activity, focusedView);
    }

    private static void hideSystemIme(Activity activity, View focusedView) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (focusedView != null) {
            // Both the field's window token and the decor view's token are tried; a failure on the
            // decor path is ignored.
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        try {
            View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (decor != null) {
                imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }

    private static void revealKeyboard(final Activity activity, final View edit, final int attempt) {
        // Each attempt rechecks that the activity is still running and the field still focused, so
        // no keyboard is forced onto a field the user has left.
        if (activity.isFinishing() || !edit.isFocused()) {
            return;
        }
        // Device type is checked again here, so a TV-like device gets the custom keyboard and
        // returns before any system IME request.
        if (isTvLikeDevice(activity, activity)) {
            if (edit instanceof EditText) {
                TvLoginKeyboardHelper.show(activity, (EditText) edit);
            }
            return;
        }

        try {
            // Sets always-visible plus adjust-pan on the window so the focused field is panned
            // into view above the keyboard; errors are ignored.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            activity.getWindow().setAttributes(lp);
        } catch (Throwable ignored) {}

        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            maybeTvKeyboardHint(activity);
            return;
        }
        try {
            imm.isActive(edit);
        } catch (Throwable ignored) {}

        // Escalation order: SHOW_IMPLICIT, then SHOW_FORCED, and on the first attempt only a
        // toggleSoftInput whose outcome does not change shown.
        boolean shown = imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        if (!shown) {
            shown = imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        }
        if (!shown && attempt == 0) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // Example: attempt 0 fails and schedules attempt 1 after 150 ms, which can schedule
        // attempt 2; when attempt 2 also fails no retry follows and the TV and FireTvDeviceHelper
        // fallback branches are checked instead.
        if (!shown && attempt < 2) {
            edit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    revealKeyboard(activity, edit, attempt + 1);
                }
            }, 150);
        } else if (!shown && isTvLikeDevice(activity, activity) && edit instanceof EditText) {
            TvLoginKeyboardHelper.show(activity, (EditText) edit);
            maybeTvKeyboardHint(activity);
        } else if (!shown && FireTvDeviceHelper.isFireTv(activity)) {
            maybeFireKeyboardHint(activity);
        }
    }

    /** Liga foco, clique e teclado num EditText. */
    public static void wireEditText(Activity activity, EditText edit) {
        wireEditText(activity, edit, null);
    }

    /** @param scrollTarget campo ou container que deve entrar na área visível ao focar. */
    public static void wireEditText(final Activity activity, final EditText edit, final View scrollTarget) {
        if (activity == null || edit == null) {
            return;
        }
        // Focusable in touch mode lets a tap focus the field, so a tap can reach both the focus
        // listener and the click listener below.
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.setCursorVisible(true);

        boolean tv = isTvLikeDevice(activity, activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On TV the field never opens the system IME by itself on focus; showKeyboardFor
            // decides which keyboard appears.
            edit.setShowSoftInputOnFocus(!tv);
        }

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboardFor(activity, v);
            }
        });
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Losing focus closes both keyboards before anything else runs for this view.
                if (!hasFocus) {
                    hideKeyboard(activity, v);
                    return;
                }
                if (scrollTarget != null) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            // After pending UI work, asks the field and then scrollTarget to bring
                            // a rectangle the size of the field onto the screen immediately rather
                            // than animated.
                            android.graphics.Rect r = new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight());
                            v.requestRectangleOnScreen(r, true);
                            scrollTarget.requestRectangleOnScreen(r, true);
                        }
                    });
                }
                showKeyboardFor(activity, v);
            }
        });
    }

    /**
     * Checks in order and stops at the first hit: leanback feature or television UI mode, a listed
     * manufacturer or model text, no touchscreen feature, and last a non-touch window on a large
     * display. Example: a 1920x1080 display in non-touch mode gives max 1920 and min 1080, passing
     * both 1024 and 600, while 800x480 fails both.
     */
    public static boolean isTvLikeDevice(Context context, Activity activity) {
        if (isAndroidTvDevice(context)) {
            return true;
        }
        if (isTvManufacturer()) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                return true;
            }
        } catch (Throwable ignored) {}

        if (activity != null) {
            try {
                View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
                if (decor != null && !decor.isInTouchMode()) {
                    android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    int maxDim = Math.max(dm.widthPixels, dm.heightPixels);
                    int minDim = Math.min(dm.widthPixels, dm.heightPixels);
                    if (maxDim >= 1024 && minDim >= 600) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private static boolean isTvManufacturer() {
        // Matching is by lowercased substring, so any manufacturer value containing a listed name
        // counts; a null value is treated as matching none.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";
        return manufacturer.contains("tcl")
                || manufacturer.contains("hisense")
                || manufacturer.contains("philco")
                || manufacturer.contains("philips")
                || manufacturer.contains("aoc")
                || manufacturer.contains("panasonic")
                || manufacturer.contains("sony")
                || manufacturer.contains("skyworth")
                || manufacturer.contains("changhong")
                || model.contains("smart tv")
                || model.contains("android tv");
    }

    private static void maybeFireKeyboardHint(Activity activity) {
        if (activity == null || !FireTvDeviceHelper.isFireTv(activity)) {
            return;
        }
        Toast.makeText(activity, "Use o app Fire TV no celular ou pareie um teclado Bluetooth",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The toast is skipped when the custom keyboard is already showing.
     */
    private static void maybeTvKeyboardHint(Activity activity) {
        if (activity == null || !isTvLikeDevice(activity, activity)) {
            return;
        }
        if (TvLoginKeyboardHelper.isShowing()) {
            return;
        }
        Toast.makeText(activity, "Pressione OK no campo para abrir o teclado", Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the device declares the leanback feature or the UI mode service reports television
     * mode; an exception from either check counts as false.
     */
    static boolean isAndroidTvDevice(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            android.app.UiModeManager uiMode =
                    (android.app.UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiMode != null && uiMode.getCurrentModeType()
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
