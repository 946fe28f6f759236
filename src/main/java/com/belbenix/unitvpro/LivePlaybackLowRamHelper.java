/*
 * Decides which stream to play for a selected live channel, and tracks whether live playback is
 * running so image loading can be paused. Channel resolution reads the channel list from the
 * owner's fields or from a shared holder, then hands it to LiveChannelQualityHelper, but only when
 * isLightweightLivePreview reports true. The Glide pause and resume pair is gated the same way by
 * shouldPauseGlideDuringLive. The only state shared between calls is the sLivePlaying flag, which
 * onPlaybackStarting sets and onPlaybackStopping clears.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

/** Perfil legado (mesmo critério do preview Live). */
public final class LivePlaybackLowRamHelper {

    private static final String TAG = "LivePlaybackLowRam";
    /**
     * Volatile, so a value written on one thread is seen by checks on other threads. It is true
     * only between a gated start and the next stop.
     */
    private static volatile boolean sLivePlaying;

    private LivePlaybackLowRamHelper() {
    }

    public static boolean isLightweightLivePreview(Context context) {
        return false;
    }

    /**
     * Aplica a escolha de variante de qualidade (preferência salva → HD → melhor) ao canal selecionado.
     */
    public static LiveStream resolvePlaybackChannel(Object owner, LiveStream selected) {
        if (owner == null || selected == null) {
            return selected;
        }
        Context context;
        try {
            // An owner that is not a Context throws ClassCastException here; it is caught and the
            // original selection is returned.
            context = (Context) owner;
        } catch (Throwable t) {
            return selected;
        }
        return resolveWithChannelList(context, selected, resolveChannelList(owner));
    }

    /** Usa lista já carregada. */
    public static LiveStream resolveWithChannelList(Context context, LiveStream selected, List<LiveStream> allChannels) {
        // Resolution runs only for the lightweight profile; otherwise the selection passes through
        // unchanged, as it does for a missing or empty list.
        if (context == null || selected == null || !isLightweightLivePreview(context)) {
            return selected;
        }
        if (allChannels == null || allChannels.isEmpty()) {
            return selected;
        }
        // Any throwable from the quality lookup is logged, and the original selection is returned
        // instead.
        try {
            LiveStream preferred = LiveChannelQualityHelper.preferredStreamWithSavedQuality(
                    context, allChannels, selected);
            return preferred != null ? preferred : selected;
        } catch (Throwable t) {
            Log.w(TAG, "resolveWithChannelList failed", t);
            return selected;
        }
    }

    private static List<LiveStream> resolveChannelList(Object mainActivity) {
        if (mainActivity != null) {
            // getDeclaredField sees only fields declared on the owner's own runtime class, not
            // inherited ones. allChannels is tried before channels, and the first non-empty List
            // wins.
            for (String fieldName : new String[]{"allChannels", "channels"}) {
                try {
                    Field field = mainActivity.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = field.get(mainActivity);
                    if (value instanceof List && !((List<?>) value).isEmpty()) {
                        return (List<LiveStream>) value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Falls back to DataHolder.INSTANCE.getLiveStreams(), read by reflection. A missing class
        // or member, or an empty list, ends in null, which resolveWithChannelList treats as no
        // list.
        try {
            Class<?> holderClass = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object instance = holderClass.getField("INSTANCE").get(null);
            Object list = holderClass.getMethod("getLiveStreams").invoke(instance);
            if (list instanceof List && !((List<?>) list).isEmpty()) {
                return (List<LiveStream>) list;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Pausar Glide durante o Live (desativado). */
    public static boolean shouldPauseGlideDuringLive(Context context) {
        return false;
    }

    public static void onPlaybackStarting(Context context) {
        if (context == null || !shouldPauseGlideDuringLive(context)) {
            return;
        }
        sLivePlaying = true;
        pauseGlide(context);
    }

    public static void onPlaybackStopping(Context context) {
        // Resumes only if a gated start set the flag, so a stop without one does nothing. The flag
        // is cleared even when context is null.
        if (!sLivePlaying) {
            return;
        }
        sLivePlaying = false;
        if (context != null) {
            resumeGlide(context);
        }
    }

    public static boolean isLivePlayingOnLowRam() {
        return sLivePlaying;
    }

    public static boolean shouldDeferHeavyUiWork(Context context) {
        // True only while playing with the Glide pause enabled.
        return sLivePlaying && shouldPauseGlideDuringLive(context);
    }

    /** O EPG nunca é adiado. */
    public static boolean shouldDeferEpgFetch(Context context) {
        return false;
    }

    public static void logBufferingState(int percent, boolean bufferingStarted) {
        // sem efeito
    }

    private static void pauseGlide(Context context) {
        try {
            // Glide is reached by reflection, calling Glide.with(context).pauseRequests(). If
            // Glide is absent or the call fails, the error is swallowed and loading continues.
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class).invoke(null, context);
            requestManager.getClass().getMethod("pauseRequests").invoke(requestManager);
        } catch (Throwable ignored) {
        }
    }

    private static void resumeGlide(Context context) {
        try {
            // Mirrors pauseGlide, calling resumeRequests on the request manager found the same
            // way.
            Class<?> glideClass = Class.forName("com.bumptech.glide.Glide");
            Object requestManager = glideClass.getMethod("with", Context.class).invoke(null, context);
            requestManager.getClass().getMethod("resumeRequests").invoke(requestManager);
        } catch (Throwable ignored) {
        }
    }
}
