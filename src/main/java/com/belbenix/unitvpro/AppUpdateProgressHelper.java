/*
 * Shows a full-screen, non-cancellable progress dialog for the update download, unless the offer
 * dialog can switch into its own progress mode. In that case no separate dialog is created and
 * progress is routed there. show keeps the activity in a weak reference and builds the dialog on
 * the UI thread, retrying once after 200 ms if showing throws. updateProgress feeds whichever
 * dialog is showing, and dismiss closes both.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Dialog de progresso do download da atualizacao.
 */
public final class AppUpdateProgressHelper {

    private static final String TAG = "AppUpdate";
    private static final String PKG = "com.belbenix.unitvpro";

    private static ProgressDialog currentDialog;
    private static WeakReference<Activity> activityRef;

    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // When the offer dialog takes over as the progress view, show stops here and later updates
        // go to that dialog.
        if (AppUpdateDialogHelper.enterProgressMode(activity)) {
            return;
        }
        // Set before posting, so a later show for another activity makes this queued runnable give
        // up at the check below.
        activityRef = new WeakReference<Activity>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (activityRef == null || activityRef.get() != activity) return;
                showOnUiThread(activity);
            }
        });
    }

    private static void showOnUiThread(final Activity activity) {
        // Any older dialog is closed first, but activityRef is kept because the runnable just
        // matched it.
        dismissInternal(false);
        currentDialog = new ProgressDialog(activity);
        try {
            currentDialog.show();
            Log.d(TAG, "progress dialog shown");
        } catch (Throwable t) {
            Log.e(TAG, "progress show failed, retrying", t);
            currentDialog = null;
            final View decor = activity.getWindow().getDecorView();
            // One retry after 200 ms, posted on the activity's decor view with the same activity
            // checks; if it throws again, currentDialog stays null and later updates are dropped.
            decor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) return;
                    if (activityRef == null || activityRef.get() != activity) return;
                    dismissInternal(false);
                    currentDialog = new ProgressDialog(activity);
                    try {
                        currentDialog.show();
                        Log.d(TAG, "progress dialog shown (retry)");
                    } catch (Throwable t2) {
                        Log.e(TAG, "progress show retry failed", t2);
                        currentDialog = null;
                    }
                }
            }, 200L);
        }
    }

    public static void dismiss() {
        // Closes both possible progress views and clears activityRef, so a pending retry for the
        // old activity does nothing.
        AppUpdateDialogHelper.dismiss();
        dismissInternal(true);
    }

    public static boolean isShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    public static void updateProgress(int percent, String status) {
        // The offer dialog has priority; the local dialog gets progress only when the other isn't
        // showing.
        if (AppUpdateDialogHelper.isShowing()) {
            AppUpdateDialogHelper.updateProgress(percent, status);
            return;
        }
        // Updates sent before the dialog shows, or after it is dismissed, are dropped, not queued.
        if (currentDialog == null || !currentDialog.isShowing()) return;
        currentDialog.applyProgress(percent, status);
    }

    /**
     * Dismiss errors are swallowed and the field is nulled either way, so a failing dialog is
     * never reused.
     */
    private static void dismissInternal(boolean clearActivityRef) {
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            } catch (Throwable ignored) {}
            currentDialog = null;
        }
        if (clearActivityRef) {
            activityRef = null;
        }
    }

    private static final class ProgressDialog extends Dialog {
        private ProgressBar progressBar;
        private TextView percentView;
        private TextView statusView;

        ProgressDialog(Activity activity) {
            super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Resources are found by name at runtime; with no such layout the dialog closes
            // itself, the views stay null, and applyProgress does nothing.
            int layoutId = resId("dialog_update_progress_tv", "layout");
            if (layoutId == 0) {
                dismiss();
                return;
            }
            setContentView(layoutId);
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            Window window = getWindow();
            if (window != null) {
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.72f);
            }

            // Root, card and every view fetched through view() are made non-focusable, so no view
            // inside the dialog takes key focus.
            View root = findViewById(resId("update_progress_root", "id"));
            if (root != null) {
                root.setFocusable(false);
                root.setFocusableInTouchMode(false);
            }
            View card = findViewById(resId("update_progress_card", "id"));
            if (card != null) {
                card.setFocusable(false);
                card.setFocusableInTouchMode(false);
            }

            TextView title = view("update_progress_title");
            progressBar = view("update_progress_bar");
            percentView = view("update_progress_percent");
            statusView = view("update_progress_status");

            if (title != null) {
                title.setText("Baixando atualizacao");
            }
            applyProgress(0, "Preparando download...");
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The Back key is consumed so it can't close the dialog; other keys pass through.
            if (BackKeyKit.isBackKey(event.getKeyCode())) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        void applyProgress(int percent, String status) {
            if (progressBar != null) {
                // A negative percent means unknown: the bar goes indeterminate and "..." is shown.
                // Otherwise the bar value is clamped to 0-100, so 130 sets 100.
                if (percent < 0) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(Math.max(0, Math.min(100, percent)));
                }
            }
            if (percentView != null) {
                if (percent < 0) {
                    percentView.setText("...");
                } else {
                    percentView.setText(percent + "%");
                }
            }
            // A null or empty status keeps the previous text.
            if (statusView != null && status != null && !status.isEmpty()) {
                statusView.setText(status);
            }
        }

        @SuppressWarnings("unchecked")
        private <T extends View> T view(String idName) {
            int id = resId(idName, "id");
            if (id == 0) return null;
            View v = findViewById(id);
            if (v != null) {
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
            }
            return (T) v;
        }

        private int resId(String name, String type) {
            // getIdentifier returns 0 when nothing matches; callers treat 0 as a missing resource.
            return getContext().getResources().getIdentifier(name, type, PKG);
        }
    }

    private AppUpdateProgressHelper() {}
}
