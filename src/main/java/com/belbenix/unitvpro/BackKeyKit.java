/*
 * Turns Back, Escape and gamepad B presses into one onBackPressed call on the given activity, from
 * either dispatchKeyEvent or onKeyDown.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.KeyEvent;

public final class BackKeyKit {
    private BackKeyKit() {}

    public static boolean isBackKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    public static boolean interceptDispatchKeyEvent(Activity activity, KeyEvent event) {
        if (activity == null || event == null) return false;
        // Only the first down event triggers, so one press calls onBackPressed once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (!isBackKey(event.getKeyCode())) return false;
        // Auto-repeat events from a held key are consumed without another call, so holding the key
        // calls onBackPressed once.
        if (event.getRepeatCount() > 0) return true;
        activity.onBackPressed();
        return true;
    }

    /**
     * Runs the same checks as interceptDispatchKeyEvent but tests the keyCode argument. Returning
     * true tells the caller the key was handled.
     */
    public static boolean interceptOnKeyDown(Activity activity, int keyCode, KeyEvent event) {
        if (activity == null || event == null) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (!isBackKey(keyCode)) return false;
        if (event.getRepeatCount() > 0) return true;
        activity.onBackPressed();
        return true;
    }
}
