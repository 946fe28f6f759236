/*
 * Handles channel logos in two ways. During the splash it blocks, retrying for a bounded time,
 * until ChannelLogoDiskCache has prefetched a capped number of logos. When the Live tab shows, it
 * finds the channel lists by resource name, hooks their layout and child-attach events, and after
 * a debounce asks Glide again for each visible row's logo. Lists, adapters and channel objects are
 * reached only by reflection, so a missing member skips that row or list instead of failing. View
 * tags keyed by the three tag constants mark listeners already added and hold each list's pending
 * refresh runnable.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Pré-carrega logos no splash e recarrega os logos visíveis quando a aba Live aparece.
 */
public final class LiveChannelLogoHelper {

    /**
     * Key under which each list keeps its currently posted refresh runnable, so that a newer
     * schedule can cancel it.
     */
    private static final int LOGO_REFRESH_RUNNABLE_TAG = 0x7ffe0201;
    /**
     * Keys marking that the global-layout and child-attach listeners are already installed on a
     * list.
     */
    private static final int LOGO_LAYOUT_LISTENER_TAG = 0x7ffe0202;
    private static final int LOGO_SCROLL_LISTENER_TAG = 0x7ffe0203;
    /**
     * Logo count handed to the splash prefetch on normal devices; low-RAM devices get the smaller
     * limit below.
     */
    private static final int SPLASH_LOGO_PRELOAD_MAX = 150;
    /** TV fraca: menos trabalho na thread durante o splash. */
    private static final int SPLASH_LOGO_PRELOAD_LOW_RAM = 48;

    private LiveChannelLogoHelper() {
    }

    public static void prefetchFirstLogosBlocking(@Nullable Context context, long maxWaitMs) {
        if (context == null) return;
        // The wait is never shorter than 800 ms: a maxWaitMs of 300 still retries for 800 ms, and
        // 3000 retries for 3000 ms.
        long end = System.currentTimeMillis() + Math.max(800L, maxWaitMs);
        while (System.currentTimeMillis() < end) {
            // Stops at the first prefetch that completes without throwing; after a throw it sleeps
            // 60 ms and tries again until the deadline.
            if (prefetchFirstLogos(context)) return;
            try {
                Thread.sleep(60L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that code further up can still see it, then gives
                // up waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean prefetchFirstLogos(@NonNull Context context) {
        try {
            int limit = LowRamDeviceHelper.isLowRam(context)
                    ? SPLASH_LOGO_PRELOAD_LOW_RAM
                    : SPLASH_LOGO_PRELOAD_MAX;
            // Any Throwable from the low-RAM check or the prefetch becomes false, which makes the
            // blocking loop above try again.
            ChannelLogoDiskCache.prefetchBlocking(context.getApplicationContext(), limit);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void refreshWhenLiveTabVisible(@Nullable Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        View rvChannels = findByName(activity, "rv_channels");
        // Each list is handled only while it is visible; the full-channel list also needs its
        // overlay container to be visible.
        if (rvChannels != null && rvChannels.getVisibility() == View.VISIBLE) {
            attachLogoRefresh(rvChannels);
            scheduleRefresh(rvChannels);
        }
        View overlay = findByName(activity, "overlay_layout");
        View rvFullChannels = findByName(activity, "rv_full_channels");
        if (overlay != null && overlay.getVisibility() == View.VISIBLE
                && rvFullChannels != null && rvFullChannels.getVisibility() == View.VISIBLE) {
            attachLogoRefresh(rvFullChannels);
            scheduleRefresh(rvFullChannels);
        }
    }

    private static void attachLogoRefresh(@NonNull View list) {
        attachLayoutRefreshOnce(list);
        attachScrollRefreshOnce(list);
    }

    private static void attachLayoutRefreshOnce(@NonNull View list) {
        // The tag marks the listener as installed, so repeated tab visits add only one
        // global-layout listener per list.
        if (list.getTag(LOGO_LAYOUT_LISTENER_TAG) != null) return;
        // Every layout pass re-posts the debounced refresh, so a burst of layouts ends in a single
        // rebind.
        list.getViewTreeObserver().addOnGlobalLayoutListener(() -> scheduleRefresh(list));
        list.setTag(LOGO_LAYOUT_LISTENER_TAG, Boolean.TRUE);
    }

    /**
     * Attaches a RecyclerView child-attach listener through a dynamic proxy, so rows brought in by
     * scrolling schedule a refresh. If the class or method is
     * absent, the tag stays unset and later calls try again.
     */
    private static void attachScrollRefreshOnce(@NonNull View list) {
        if (list.getTag(LOGO_SCROLL_LISTENER_TAG) != null) return;
        try {
            Class<?> onScroll = Class.forName("androidx.recyclerview.widget.RecyclerView$OnChildAttachStateChangeListener");
            Object listener = Proxy.newProxyInstance(
                    onScroll.getClassLoader(),
                    new Class[]{onScroll},
                    (proxy, method, args) -> {
                        // Rows attach while scrolling; the debounce refreshes once the list settles.
                        if ("onChildViewAttachedToWindow".equals(method.getName())) {
                            scheduleRefresh(list);
                        }
                        return null;
                    });
            list.getClass()
                    .getMethod("addOnChildAttachStateChangeListener", onScroll)
                    .invoke(list, listener);
            // Storing the listener as the tag both marks the list as hooked and keeps a reference
            // to the proxy.
            list.setTag(LOGO_SCROLL_LISTENER_TAG, listener);
        } catch (Throwable ignored) {
            // sem RecyclerView na APK
        }
    }

    private static void scheduleRefresh(@NonNull View list) {
        // Removes the refresh posted earlier for this list before posting a new one, so only the
        // last call within the delay runs.
        Object previous = list.getTag(LOGO_REFRESH_RUNNABLE_TAG);
        if (previous instanceof Runnable) {
            list.removeCallbacks((Runnable) previous);
        }
        Runnable run = () -> rebindVisibleLogos(list);
        list.setTag(LOGO_REFRESH_RUNNABLE_TAG, run);
        // The delay is the focus-navigation time that TvFocusKit gives for this context.
        list.postDelayed(run, TvFocusKit.focusNavMs(list.getContext()));
    }

    private static void rebindVisibleLogos(@NonNull View list) {
        // Only the rows currently attached as children are rebound; rows off screen are left for
        // their own attach event.
        if (!(list instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) list;
        Object adapter = getAdapter(list);
        if (adapter == null) return;
        Context context = group.getContext();
        if (context == null) return;
        int logoId = context.getResources()
                .getIdentifier("iv_channel_logo", "id", context.getPackageName());
        // Without a view id named iv_channel_logo there is nothing to rebind.
        if (logoId == 0) return;

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) continue;
            ImageView logoView = child.findViewById(logoId);
            if (logoView == null) continue;
            // A negative position means the row has no usable adapter position, and it is skipped.
            int adapterPosition = adapterPosition(list, child);
            if (adapterPosition < 0) continue;
            Object channel = channelAt(adapter, adapterPosition);
            if (channel == null) continue;
            String url = readStreamIcon(channel);
            // URLs shorter than 8 characters after trimming count as absent; otherwise the trimmed
            // URL and the stream id, or -1, go to GlideImageHelper.
            if (url == null || url.trim().length() < 8) continue;
            int streamId = readStreamId(channel);
            GlideImageHelper.loadChannelLogo(context, logoView, url.trim(), streamId);
        }
    }

    @Nullable
    private static Object getAdapter(@NonNull View list) {
        try {
            return list.getClass().getMethod("getAdapter").invoke(list);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int adapterPosition(@NonNull View list, @NonNull View child) {
        try {
            Object holder = list.getClass()
                    .getMethod("getChildViewHolder", View.class)
                    .invoke(list, child);
            if (holder == null) return -1;
            // Falls back to getAdapterPosition only when this returns a non-Integer or negative
            // value; if the method itself is missing, the exception ends the lookup with -1.
            Object bindingPos = holder.getClass()
                    .getMethod("getBindingAdapterPosition")
                    .invoke(holder);
            if (bindingPos instanceof Integer && (Integer) bindingPos >= 0) {
                return (Integer) bindingPos;
            }
            Object adapterPos = holder.getClass().getMethod("getAdapterPosition").invoke(holder);
            if (adapterPos instanceof Integer) return (Integer) adapterPos;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    @Nullable
    private static Object channelAt(@NonNull Object adapter, int position) {
        try {
            // Reads a field named channels declared on the adapter's runtime class; a missing
            // field, a non-List value or an out-of-range position gives null.
            Object channels = adapter.getClass().getDeclaredField("channels").get(adapter);
            if (!(channels instanceof List)) return null;
            List<?> list = (List<?>) channels;
            return position >= 0 && position < list.size() ? list.get(position) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @NonNull
    private static String readStreamIcon(@NonNull Object channel) {
        try {
            Object v = channel.getClass().getMethod("getStreamIcon").invoke(channel);
            // A non-String or failed read gives an empty string, which the length check in
            // rebindVisibleLogos then skips.
            return v instanceof String ? (String) v : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int readStreamId(@NonNull Object channel) {
        try {
            Object v = channel.getClass().getMethod("getStreamId").invoke(channel);
            // -1 marks a stream id that could not be read.
            return v instanceof Integer ? (Integer) v : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @Nullable
    private static View findByName(@NonNull Activity activity, @NonNull String name) {
        int id = activity.getResources()
                .getIdentifier(name, "id", activity.getPackageName());
        // Resolves the view from its resource entry name at run time; an unknown name gives id 0
        // and so null.
        return id != 0 ? activity.findViewById(id) : null;
    }
}
