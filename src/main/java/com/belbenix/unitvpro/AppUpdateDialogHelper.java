/*
 * Shows a full-screen, dimmed update prompt over an Activity and switches it to a download
 * progress view once the user confirms. Static methods on the outer class reach the current dialog
 * through one weak reference. Callers can use them to push progress, close the dialog, or forward
 * key and touch events from the host Activity without holding the dialog themselves. Input is
 * reduced to two logical buttons tracked in focusedButton and drawn with separate ring views
 * rather than Android focus. The layout and views are looked up by resource name at run time, and
 * any that are missing are skipped.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Diálogo de atualização exibido sobre a Activity (TYPE_APPLICATION_ATTACHED_DIALOG).
 * <p>
 * D-pad navigable: Atualizar / Depois.
 */
public final class AppUpdateDialogHelper {

    private static final String PKG = "com.belbenix.unitvpro";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Shared by the static methods and by UpdateDialog.dismissLater. It is weak, so a dialog no
     * longer referenced elsewhere reads as absent, and every static call then does nothing or
     * returns false.
     */
    private static WeakReference<UpdateDialog> activeDialog;

    private AppUpdateDialogHelper() {
    }

    /**
     * A null context or a finishing Activity shows nothing. Version and url pass through safe
     * first, and the new dialog replaces whatever the weak reference held.
     */
    public static void show(Context ctx, String version, String url) {
        if (ctx == null) return;
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) return;
        UpdateDialog dialog = new UpdateDialog(ctx, safe(version), safe(url));
        activeDialog = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Returns true only when the current dialog is showing and was created for this same Activity
     * instance; otherwise nothing changes.
     */
    public static boolean enterProgressMode(Activity activity) {
        UpdateDialog dialog = getActiveDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        if (!dialog.isHostedBy(activity)) return false;
        dialog.enterProgressMode();
        return true;
    }

    /**
     * A negative percent switches the bar to indeterminate; applyProgress handles clamping.
     */
    public static void updateProgress(int percent, String text) {
        UpdateDialog dialog = getActiveDialog();
        if (dialog == null || !dialog.isShowing()) return;
        dialog.applyProgress(percent, text);
    }

    /**
     * Any Throwable from dismissing is swallowed. The reference is cleared even when no dialog was
     * found, so isShowing reports false afterwards.
     */
    public static void dismiss() {
        UpdateDialog dialog = getActiveDialog();
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
        }
        activeDialog = null;
    }

    public static boolean isShowing() {
        UpdateDialog dialog = getActiveDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Fallback: Activity chama no dispatchKeyEvent.
     */
    public static boolean interceptDispatchKeyEvent(Activity activity, KeyEvent event) {
        UpdateDialog dialog = getActiveDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        if (!dialog.isHostedBy(activity)) return false;
        // A true result means the dialog consumed the key; false leaves it to the Activity's
        // normal handling.
        return dialog.handleExternalKey(event.getKeyCode(), event);
    }

    /**
     * Fallback: Activity chama no onKeyDown para teclas do diálogo.
     */
    public static boolean interceptOnKeyDown(Activity activity, int keyCode, KeyEvent event) {
        UpdateDialog dialog = getActiveDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        if (!dialog.isHostedBy(activity)) return false;
        return dialog.handleExternalKey(keyCode, event);
    }

    /**
     * Replays the Activity's touch event into the dialog's decor view and returns its result.
     * Returns false when there is no dialog, the host differs, or the window is missing.
     */
    public static boolean interceptDispatchTouchEvent(Activity activity, MotionEvent event) {
        UpdateDialog dialog = getActiveDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        if (!dialog.isHostedBy(activity)) return false;
        Window w = dialog.getWindow();
        if (w == null) return false;
        View decor = w.getDecorView();
        if (decor == null) return false;
        return decor.dispatchTouchEvent(event);
    }

    private static UpdateDialog getActiveDialog() {
        return activeDialog != null ? activeDialog.get() : null;
    }

    /**
     * Walks the wrapper chain through getBaseContext until it finds an Activity. Activity is
     * itself a ContextWrapper, so the check inside the loop catches it. Returns null for a context
     * wrapping no Activity, and the dialog then has no host.
     */
    private static Activity resolveActivity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return (ctx instanceof Activity) ? (Activity) ctx : null;
    }

    /**
     * Null becomes an empty string and other values are trimmed, so "  2.1 " displays as "2.1".
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /* ---------- Diálogo de atualização ---------- */
    static final class UpdateDialog extends Dialog {

        private final String version;
        private final String apkUrl;
        /**
         * Null when the context wraps no Activity. In that case isHostedBy is always false, the
         * host key listener is never attached, and the update button only closes the dialog.
         */
        private final Activity hostActivity;
        private TextView statusView;
        private LinearLayout promptPanel;
        private LinearLayout progressPanel;
        private TextView btnUpdate;
        private TextView btnLater;
        private View ringUpdate;
        private View ringLater;
        private TextView focusedButton;
        /**
         * Nothing in the class sets it back to false. Once set, keys other than back keys pass
         * through and onUpdateClicked returns at once.
         */
        private boolean progressMode;

        UpdateDialog(Context context, String version, String apkUrl) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            hostActivity = resolveActivity(context);
            this.version = version;
            this.apkUrl = apkUrl;
        }

        boolean isHostedBy(Activity activity) {
            // Compares by identity, so a different instance of the same Activity class does not
            // match.
            return hostActivity != null && hostActivity == activity;
        }

        /**
         * Non-null exactly while this dialog has a listener installed on the host Activity's decor
         * view; it also blocks a second attach.
         */
        private View.OnKeyListener hostKeyListener;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Resolved by name in PKG; 0 means the layout does not exist. The dialog then closes
            // itself before bindUi runs, leaving every view field null.
            int layoutId = resId("dialog_update_tv", "layout");
            if (layoutId == 0) {
                dismiss();
                return;
            }
            setContentView(layoutId);
            // Keys for which BackKeyKit.isBackKey is true are consumed by handleExternalKey before
            // the default cancel path is reached.
            setCancelable(true);
            setCanceledOnTouchOutside(false);

            Window w = getWindow();
            if (w != null) {
                // The attached-dialog type ties this window to the host Activity's window.
                // MATCH_PARENT with a 0.72 dim turns it into a full-screen overlay.
                w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0.72f);
            }
            bindUi();
        }

        @Override
        public void show() {
            // super.show runs onCreate on first show, so the views are bound before the listeners
            // below are installed.
            super.show();
            attachHostKeyListener();
            Window w = getWindow();
            if (w != null) {
                w.getDecorView().setFocusableInTouchMode(true);
                // Gives the dialog's own decor view a route into handleExternalKey in addition to
                // dispatchKeyEvent and onKeyDown.
                w.getDecorView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return handleExternalKey(keyCode, event);
                    }
                });
                // Posted so focus is requested after the decor view is laid out. The Runnable can
                // read w because w is effectively final.
                w.getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        w.getDecorView().requestFocus();
                        requestInitialFocus();
                    }
                });
            }
        }

        @Override
        public void dismiss() {
            // Removes the listener from the host Activity before closing. Unlike dismissLater,
            // this does not clear activeDialog.
            detachHostKeyListener();
            super.dismiss();
        }

        /**
         * Encaminha as teclas da Activity para o diálogo enquanto não está em modo de progresso.
         */
        private void attachHostKeyListener() {
            if (hostActivity == null || hostKeyListener != null) return;
            View decor = hostActivity.getWindow().getDecorView();
            hostKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returns false while the dialog is hidden or downloading, so the Activity
                    // keeps its own key handling in those states.
                    if (!isShowing() || progressMode) return false;
                    return handleExternalKey(keyCode, event);
                }
            };
            // A View holds one OnKeyListener at a time, and detachHostKeyListener later sets that
            // slot to null.
            decor.setOnKeyListener(hostKeyListener);
            decor.setFocusableInTouchMode(true);
        }

        private void detachHostKeyListener() {
            if (hostActivity == null) return;
            View decor = hostActivity.getWindow().getDecorView();
            // Clears the Activity's listener only if this dialog installed one.
            if (hostKeyListener != null && decor != null) {
                decor.setOnKeyListener(null);
            }
            hostKeyListener = null;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Resets the logical focus to the update button each time the window is attached.
            requestInitialFocus();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // A handled key stops here, so super.dispatchKeyEvent, onKeyDown and the decor
            // listener do not see it.
            if (handleExternalKey(event.getKeyCode(), event)) return true;
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (handleExternalKey(keyCode, event)) return true;
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Decides consumption for every key route. During progress only back keys are consumed,
         * with no action, so back cannot close the dialog. Otherwise, key-up events and
         * auto-repeats of navigation keys are consumed but ignored, so a press acts once on its
         * first ACTION_DOWN; a null event counts as such a press. For example, holding DPAD_LEFT
         * on Update moves focus to Later once, and the repeats are swallowed.
         */
        boolean handleExternalKey(int keyCode, KeyEvent event) {
            if (progressMode) {
                return BackKeyKit.isBackKey(keyCode);
            }
            if (event != null) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return isNavigationKey(keyCode);
                }
                if (event.getRepeatCount() > 0) {
                    return isNavigationKey(keyCode);
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return handleDpadHorizontal(keyCode);
            }
            if (isConfirmKey(keyCode)) {
                handleConfirmKey();
                return true;
            }
            if (BackKeyKit.isBackKey(keyCode)) {
                // BACK fecha o dialog
                dismissLater();
                return true;
            }
            return isNavigationKey(keyCode);
        }

        private boolean isConfirmKey(int keyCode) {
            // The numpad Enter and gamepad A keys also count as confirm.
            return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_SPACE;
        }

        /**
         * The keys the dialog claims. Up and down arrows land here and are consumed without
         * effect; keys outside this set return false.
         */
        private boolean isNavigationKey(int keyCode) {
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || isConfirmKey(keyCode)
                || BackKeyKit.isBackKey(keyCode);
        }

        private void handleConfirmKey() {
            // Any focus other than Later, including null, starts the update.
            if (focusedButton == btnLater) {
                dismissLater();
            } else {
                onUpdateClicked();
            }
        }

        /**
         * Called from onUpdateClicked and from the static enterProgressMode; a second call resets
         * the bar to 0 and the status line. Turning off cancel closes the system back path as
         * well.
         */
        void enterProgressMode() {
            progressMode = true;
            setCancelable(false);
            TextView title = view("update_dialog_title");
            if (title != null) title.setText("Baixando atualizacao");
            if (promptPanel != null) promptPanel.setVisibility(View.GONE);
            if (progressPanel != null) progressPanel.setVisibility(View.VISIBLE);
            applyProgress(0, "Preparando download...");
        }

        /**
         * A percent of 150 draws a full bar, and -1 gives an indeterminate bar with "..." in the
         * label. A null or empty text keeps the previous status line.
         */
        void applyProgress(int percent, String text) {
            if (progressBar != null) {
                if (percent < 0) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(Math.max(0, Math.min(100, percent)));
                }
            }
            if (percentView != null) {
                percentView.setText(percent < 0 ? "..." : (percent + "%"));
            }
            if (statusView != null && text != null && !text.isEmpty()) {
                statusView.setText(text);
            }
        }

        private ProgressBar progressBar;
        private TextView percentView;

        /**
         * Each lookup yields null when the id is absent from PKG or from the layout, and every
         * later use checks for null. The update button starts as the logical focus.
         */
        private void bindUi() {
            TextView title = view("update_dialog_title");
            TextView tvVer = view("update_dialog_version");
            TextView tvMsg = view("update_dialog_message");
            promptPanel = view("update_dialog_prompt_panel");
            progressPanel = view("update_dialog_progress_panel");
            progressBar = view("update_dialog_progress_bar");
            percentView = view("update_dialog_progress_percent");
            statusView = view("update_dialog_progress_status");
            btnUpdate = view("update_dialog_btn_update");
            btnLater = view("update_dialog_btn_later");
            ringUpdate = view("update_dialog_btn_update_ring");
            ringLater = view("update_dialog_btn_later_ring");

            if (title != null) title.setText("Atualizacao disponivel");
            if (tvVer != null) {
                // An empty version, including one that was null before safe, shows a dash.
                tvVer.setText("Nova versao: " + (version.length() > 0 ? version : "—"));
            }
            if (tvMsg != null) {
                tvMsg.setText("Voce esta usando uma versao antiga.\nDeseja atualizar agora?");
            }

            setupUpdateButton(btnUpdate);
            setupLaterButton(btnLater);
            setupFocusChain();
            focusedButton = btnUpdate;
            applyFocusVisual();
        }

        private void applyFocusVisual() {
            applyFocusRing(btnUpdate, ringUpdate, focusedButton == btnUpdate);
            applyFocusRing(btnLater, ringLater, focusedButton == btnLater);
        }

        /**
         * The ring view is the focus indicator. The button's selected state is always cleared, so
         * the highlight comes from the ring alone.
         */
        private void applyFocusRing(TextView button, View ring, boolean focused) {
            if (ring != null) {
                ring.setVisibility(focused ? View.VISIBLE : View.GONE);
            }
            if (button != null) {
                button.setSelected(false);
            }
        }

        private void setupUpdateButton(TextView button) {
            if (button == null) return;
            disableDefaultFocusHighlight(button);
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpdateClicked();
                }
            });
            // The listener returns false on ACTION_DOWN so the button still receives the press,
            // and it acts on ACTION_UP. The progressMode check in onUpdateClicked turns any
            // repeated call into a no-op.
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onUpdateClicked();
                        return true;
                    }
                    return false;
                }
            });
        }

        private void setupLaterButton(TextView button) {
            if (button == null) return;
            disableDefaultFocusHighlight(button);
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLater();
                }
            });
        }

        /**
         * Skips the overridden dismiss but does the same detach, and also clears activeDialog so
         * the static isShowing returns false.
         */
        private void dismissLater() {
            detachHostKeyListener();
            super.dismiss();
            activeDialog = null;
        }

        /**
         * Mirrors handleDpadHorizontal: left from Update leads to Later, and right from Later
         * leads back.
         */
        private void setupFocusChain() {
            if (btnUpdate == null || btnLater == null) return;
            // Navegação horizontal entre os dois botões
            btnUpdate.setNextFocusLeftId(btnLater.getId());
            btnLater.setNextFocusRightId(btnUpdate.getId());
        }

        private void disableDefaultFocusHighlight(TextView button) {
            // setDefaultFocusHighlightEnabled exists only from API 26, so older devices keep the
            // default highlight.
            if (Build.VERSION.SDK_INT >= 26) {
                button.setDefaultFocusHighlightEnabled(false);
            }
        }

        /**
         * Posting to the button's queue defers the reset until after pending layout. Only the
         * logical focus and the rings change; the button is not given Android focus.
         */
        private void requestInitialFocus() {
            if (btnUpdate == null) return;
            btnUpdate.post(new Runnable() {
                @Override
                public void run() {
                    focusedButton = btnUpdate;
                    applyFocusVisual();
                }
            });
        }

        /**
         * Always consumes the key. Update with LEFT moves to Later, and Later with RIGHT moves
         * back. Update with RIGHT or Later with LEFT keeps the current focus, and a null focus
         * snaps to Update.
         */
        private boolean handleDpadHorizontal(int keyCode) {
            if (focusedButton == btnUpdate && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && btnLater != null) {
                focusedButton = btnLater;
            } else if (focusedButton == btnLater && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && btnUpdate != null) {
                focusedButton = btnUpdate;
            } else if (focusedButton == null && btnUpdate != null) {
                focusedButton = btnUpdate;
            }
            applyFocusVisual();
            return true;
        }

        /**
         * The Activity and url are captured, and the progress view is shown before startUpdate is
         * called. Without a host, the dialog simply closes.
         */
        private void onUpdateClicked() {
            if (progressMode) return;
            if (hostActivity == null) {
                dismiss();
                return;
            }
            Activity ctx = hostActivity;
            String url = apkUrl;
            enterProgressMode();
            AppUpdateHelper.startUpdate(ctx, url);
        }

        /**
         * The cast is unchecked, so a view whose class does not match the target type fails with
         * ClassCastException at the assignment.
         */
        @SuppressWarnings("unchecked")
        private <T extends View> T view(String idName) {
            int id = resId(idName, "id");
            if (id == 0) return null;
            return (T) findViewById(id);
        }

        /**
         * getIdentifier returns 0 when PKG has no resource of that name and type.
         */
        private int resId(String name, String type) {
            return getContext().getResources().getIdentifier(name, type, PKG);
        }
    }
}
