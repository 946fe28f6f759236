/*
 * Focus listener for a channel list row. It mirrors focus into the row's selected state and the
 * name's marquee, and cancels pending TV-player EPG work when a row loses focus. On focus gain it
 * hands the row's adapter position, read from the view tag, to the channel preview.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

public final class ChannelRowFocusListener implements View.OnFocusChangeListener {

    private final View itemView;
    private final TextView tvName;

    public ChannelRowFocusListener(View itemView, TextView tvName) {
        this.itemView = itemView;
        this.tvName = tvName;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (itemView != null) {
            itemView.setSelected(hasFocus);
            itemView.refreshDrawableState();
        }
        if (tvName != null) {
            TextMarqueeHelper.setActive(tvName, hasFocus);
        }
        if (itemView == null) {
            return;
        }
        Activity activity = findActivity(itemView.getContext());
        if (!hasFocus) {
            // Matched by simple class name, so only an activity class named exactly
            // TvPlayerActivity triggers the cancellations.
            if (activity != null && "TvPlayerActivity".equals(activity.getClass().getSimpleName())) {
                LiveChannelPerfHelper.cancelTvPlayerEpgRefresh();
                cancelTvPlayerTailEpg();
            }
            return;
        }
        final Object tag = itemView.getTag();
        // Rows without an Integer tag get no preview.
        if (!(tag instanceof Integer)) {
            return;
        }
        final int position = (Integer) tag;
        if (activity == null) {
            return;
        }
        // Posted so the preview call runs after the current focus dispatch has finished rather
        // than inside it.
        itemView.post(new Runnable() {
            @Override
            public void run() {
                LiveChannelPreviewHelper.onChannelRowFocusGained(activity, position);
            }
        });
    }

    private static void cancelTvPlayerTailEpg() {
        try {
            // Looked up by name at runtime; if the class or method is absent, nothing happens.
            Class<?> helper = Class.forName("com.belbenix.unitvpro.TvPlayerPlayTailHelper");
            helper.getMethod("cancelPendingEpg").invoke(null);
        } catch (Throwable ignore) {
            // ok
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, and returns null when the chain
     * ends without one.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }
}
