/*
 * Makes up and down D-pad presses on the login and free-trial forms move focus along a fixed chain
 * of view ids, with one KeyListener per view holding its two neighbour ids. A key the listener
 * does not handle returns false, so the framework's default focus search and other keys still
 * apply.
 */
package com.belbenix.unitvpro;

import android.view.KeyEvent;
import android.view.View;

/** Liga D-pad ↑↓ entre campos e botões nos formulários da LoginActivity. */
public final class LoginFocusHelper {

    private LoginFocusHelper() {}

    /**
     * Views absent from the current layout are skipped, so either setup method can run whichever
     * form is inflated.
     */
    private static void attach(LoginActivity activity, int viewId, int downTargetId, int upTargetId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            return;
        }
        view.setOnKeyListener(new KeyListener(activity, downTargetId, upTargetId));
    }

    public static void setupFreeTrialModal(LoginActivity activity) {
        attach(activity, R.id.et_free_trial_input, R.id.btn_free_trial_confirm, R.id.btn_free_trial_cancel);
        // A zero target leaves that direction unhandled; here Down on the confirm button falls
        // through to default focus handling.
        attach(activity, R.id.btn_free_trial_confirm, 0, R.id.et_free_trial_input);
        attach(activity, R.id.btn_free_trial_cancel, R.id.btn_free_trial_confirm, R.id.et_free_trial_input);
    }

    public static void setupLoginForm(LoginActivity activity) {
        attach(activity, R.id.et_user, R.id.et_password, 0);
        attach(activity, R.id.et_password, R.id.btn_login, R.id.et_user);
        attach(activity, R.id.btn_login, R.id.btn_switch_mode, R.id.et_password);
        attach(activity, R.id.btn_switch_mode, 0, R.id.btn_login);
    }

    public static final class KeyListener implements View.OnKeyListener {

        private final LoginActivity activity;
        private final int downTargetId;
        private final int upTargetId;

        public KeyListener(LoginActivity activity, int downTargetId, int upTargetId) {
            this.activity = activity;
            this.downTargetId = downTargetId;
            this.upTargetId = upTargetId;
        }

        /**
         * Returns true, consuming the key, only when the target exists and actually takes focus; a
         * zero id or a missing view returns false.
         */
        private boolean moveFocus(int targetId) {
            if (targetId == 0) {
                return false;
            }
            View target = activity.findViewById(targetId);
            if (target == null) {
                return false;
            }
            return target.requestFocus();
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is acted on, so one press moves focus once instead of again on key-up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return moveFocus(downTargetId);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return moveFocus(upTargetId);
            }
            return false;
        }
    }
}
