/*
 * Adds a Cast button and a status label to the home screen's top bar and keeps both in step with
 * CastGlobalHelper's state. wireMainActivity finds top_bar_icons and tv_clock by resource name,
 * inserts the two views before the clock, and tags them so that repeated calls only refresh.
 * refreshHomeCastUi finds the views again by tag under the content root, so any code holding the
 * activity can call it, and it changes nothing when they were never added. Clicking the button
 * either disconnects the home TV or opens DlnaSendActivity in connect-only mode.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CastHomeIntegration {

    /**
     * The tags serve both as the check against adding views twice and as the lookup key in
     * refreshHomeCastUi.
     */
    private static final String BTN_TAG = "unitv_home_cast_btn";
    private static final String BAR_TAG = "unitv_home_cast_bar";

    private CastHomeIntegration() {}

    public static void wireMainActivity(final Activity activity) {
        if (activity == null || !DlnaPhoneGate.isDlnaEnabled(activity)) {
            return;
        }
        try {
            // The id is resolved by name at runtime. If it yields no ViewGroup, the method returns
            // without adding anything.
            int topId = activity.getResources().getIdentifier(
                    "top_bar_icons", "id", activity.getPackageName());
            View topView = activity.findViewById(topId);
            if (!(topView instanceof ViewGroup)) {
                return;
            }
            ViewGroup top = (ViewGroup) topView;
            // Already wired, for example on a second call for the same activity: it refreshes
            // instead of adding a second button.
            if (top.findViewWithTag(BTN_TAG) != null) {
                refreshHomeCastUi(activity);
                return;
            }

            ImageView btn = new ImageView(activity);
            btn.setTag(BTN_TAG);
            btn.setContentDescription("Conectar TV");
            btn.setBackgroundColor(Color.TRANSPARENT);
            int icon = activity.getResources().getIdentifier(
                    "ic_unitv_cast_tv", "drawable", activity.getPackageName());
            // Fallback icon. If neither drawable exists, the button stays without an image but can
            // still be clicked.
            if (icon == 0) {
                icon = activity.getResources().getIdentifier(
                        "quantum_ic_cast_white_36", "drawable", activity.getPackageName());
            }
            int size = dp(activity, 28);
            if (icon != 0) {
                btn.setImageResource(icon);
            }
            btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // White while disconnected. refreshHomeCastUi switches the tint to green when a home
            // TV is connected.
            btn.setColorFilter(0xFFFFFFFF);
            btn.setClickable(true);
            btn.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(size, size);
            btnLp.gravity = android.view.Gravity.CENTER_VERTICAL;
            btnLp.rightMargin = dp(activity, 10);

            btn.setOnClickListener(v -> onCastHomeClick(activity));

            // Defaults to appending at the end.
            int insertAt = top.getChildCount();
            int clockId = activity.getResources().getIdentifier(
                    "tv_clock", "id", activity.getPackageName());
            View clock = activity.findViewById(clockId);
            if (clock != null) {
                insertAt = top.indexOfChild(clock);
            }
            // indexOfChild returns -1 when the clock is not a direct child of the top bar, so the
            // views are appended at the end instead.
            if (insertAt < 0) {
                insertAt = top.getChildCount();
            }
            top.addView(btn, insertAt, btnLp);

            TextView bar = new TextView(activity);
            bar.setTag(BAR_TAG);
            bar.setTextColor(0xFF66FF99);
            bar.setTextSize(12);
            bar.setVisibility(View.GONE);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            barLp.gravity = android.view.Gravity.CENTER_VERTICAL;
            barLp.rightMargin = dp(activity, 6);
            // Inserted at the same index, which shifts the button one place right, giving the
            // order label, button, clock.
            top.addView(bar, insertAt, barLp);

            // Brings the new views into line with the current state right away, so they show
            // connected if a TV is already set.
            refreshHomeCastUi(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Toggle: with a home TV the click disconnects; otherwise it opens the connect screen with
     * EXTRA_CONNECT_ONLY set to true.
     */
    private static void onCastHomeClick(Activity activity) {
        if (CastGlobalHelper.isHomeCastConnected()) {
            CastGlobalHelper.disconnectHomeCast(activity);
            return;
        }
        Intent intent = new Intent(activity, DlnaSendActivity.class);
        intent.putExtra(CastGlobalHelper.EXTRA_CONNECT_ONLY, true);
        activity.startActivity(intent);
    }

    public static void refreshHomeCastUi(Activity activity) {
        if (activity == null) {
            return;
        }
        // Searching from the content root means the caller does not need a reference to the top
        // bar.
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        View btnView = root.findViewWithTag(BTN_TAG);
        if (btnView instanceof ImageView) {
            ImageView btn = (ImageView) btnView;
            if (CastGlobalHelper.isHomeCastConnected()) {
                btn.setColorFilter(0xFF66FF99);
                btn.setContentDescription("Desconectar TV");
            } else {
                btn.setColorFilter(0xFFFFFFFF);
                btn.setContentDescription("Conectar TV");
            }
        }
        View barView = root.findViewWithTag(BAR_TAG);
        if (barView instanceof TextView) {
            TextView bar = (TextView) barView;
            if (CastGlobalHelper.isHomeCastConnected()) {
                bar.setVisibility(View.VISIBLE);
                bar.setText(CastGlobalHelper.getHomeRouteName());
            } else if (CastSessionHelper.isCastingActive()) {
                bar.setVisibility(View.VISIBLE);
                bar.setText("Na TV");
            } else {
                bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rounds to the nearest pixel. Example: 28 dp at density 2.625 gives 73.5 + 0.5 = 74 px.
     */
    private static int dp(Activity activity, int value) {
        float d = activity.getResources().getDisplayMetrics().density;
        return (int) (value * d + 0.5f);
    }
}
