/*
 * Turns remote-control keys on a channel row into either playback or a favorite toggle. Star or
 * menu toggles the favorite at once. The confirm key starts a timer on key-down, and if the timer
 * fires before key-up it toggles the favorite instead of clicking the row. A toggle reads the
 * stream id from the row's Integer tag, flips it in FavoriteManager, shows a toast and swaps the
 * row's star icon, then walks up the view parents to refresh the first adapter found. The pending
 * long press lives in static fields shared by every row, so only one press is tracked at a time.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

/**
 * OK=reproduzir, menu/estrela=favorito; toque longo em OK=favorito.
 */
public final class LiveChannelFavoriteHelper {

    private static final long LONG_PRESS_MS = 650L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Row whose confirm key is being held; it is set to null on key-up, so a timer that still runs
     * afterwards does nothing.
     */
    private static View activeRow;
    /**
     * Set by the timer so the key-up that follows knows the press already toggled the favorite and
     * must not also click the row.
     */
    private static boolean longPressFired;
    private static final Runnable LONG_PRESS_RUN = new Runnable() {
        @Override
        public void run() {
            if (activeRow == null) return;
            longPressFired = true;
            // Passing false makes toggleFromRow defer the adapter refresh with rowView.post
            // instead of running it inside this callback.
            toggleFromRow(activeRow, false);
        }
    };

    private LiveChannelFavoriteHelper() {
    }

    public static boolean handleFavoriteKey(View focusedView, int keyCode, KeyEvent event) {
        if (focusedView == null || event == null) return false;
        // Only key-down toggles, so one star press flips the favorite once rather than again on
        // key-up.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        boolean star = keyCode == KeyEvent.KEYCODE_STAR;
        boolean menu = keyCode == KeyEvent.KEYCODE_MENU;
        if (!star && !menu) return false;
        return toggleFromRow(focusedView, true);
    }

    public static boolean handleChannelRowConfirmKey(View rowView, int keyCode, KeyEvent event) {
        if (rowView == null || event == null || !PlayerOsdKit.isOsdConfirmKey(keyCode)) {
            return false;
        }
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Auto-repeat downs while the key is held are consumed without restarting the timer,
            // so the long press still fires 650 ms after the first down.
            if (event.getRepeatCount() > 0) {
                return true;
            }
            // Drops any timer left from an earlier row before this row becomes activeRow.
            cancelPendingLongPress();
            activeRow = rowView;
            longPressFired = false;
            MAIN.postDelayed(LONG_PRESS_RUN, LONG_PRESS_MS);
            return true;
        }
        if (action == KeyEvent.ACTION_UP) {
            cancelPendingLongPress();
            // Clicks only for a short press that ends on the row that got the down; for example,
            // down on row A and up on row B gives no click.
            if (!longPressFired && rowView == activeRow) {
                rowView.performClick();
            }
            activeRow = null;
            longPressFired = false;
            return true;
        }
        return false;
    }

    private static void cancelPendingLongPress() {
        MAIN.removeCallbacks(LONG_PRESS_RUN);
    }

    public static boolean toggleFromRow(View rowView) {
        return toggleFromRow(rowView, true);
    }

    private static boolean toggleFromRow(View rowView, boolean consumeKey) {
        if (rowView == null) return false;
        Object tag = rowView.getTag();
        // Views without an Integer tag are not treated as channel rows, and the key is left
        // unhandled.
        if (!(tag instanceof Integer)) return false;
        int streamId = (Integer) tag;
        Context ctx = rowView.getContext();
        if (ctx == null) return false;
        FavoriteManager.INSTANCE.toggleFavorite(ctx, streamId);
        // The state is read back after toggling so that the toast and the icon match what
        // FavoriteManager now reports.
        boolean isFav = FavoriteManager.INSTANCE.isFavorite(ctx, streamId);
        Toast.makeText(ctx, isFav ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        refreshRowFavoriteIcon(rowView, isFav);
        if (consumeKey) {
            notifyChannelListChanged(rowView);
        } else {
            rowView.post(() -> notifyChannelListChanged(rowView));
        }
        return true;
    }

    private static void refreshRowFavoriteIcon(@NonNull View rowView, boolean isFav) {
        int favId = rowView.getResources().getIdentifier(
                "iv_favorite", "id", rowView.getContext().getPackageName());
        // getIdentifier returns 0 when no view id named iv_favorite exists; the toast is then the
        // only feedback.
        if (favId == 0) return;
        View iconView = rowView.findViewById(favId);
        if (!(iconView instanceof ImageView)) return;
        ImageView iv = (ImageView) iconView;
        iv.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    private static void notifyChannelListChanged(@NonNull View rowView) {
        // Climbs the parents until one has a public getAdapter returning non-null, calls that
        // adapter's notifyDataSetChanged and stops; a parent without these methods throws, and the
        // loop moves on.
        View parent = rowView.getParent() instanceof View ? (View) rowView.getParent() : null;
        while (parent != null) {
            try {
                Object adapter = parent.getClass().getMethod("getAdapter").invoke(parent);
                if (adapter != null) {
                    adapter.getClass().getMethod("notifyDataSetChanged").invoke(adapter);
                    return;
                }
            } catch (Throwable ignored) {
            }
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
    }
}
