/*
 * Rotates secondary home lists by an offset built from a persisted launch counter and a per-list
 * key. Each list then starts at a different element on each launch while keeping its cyclic order.
 * onNewAppLaunch bumps the counter and stores the application context that later reads need; until
 * it runs, every offset uses launch 0.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rotação leve das listas secundárias a cada abertura do app.
 */
public final class HomeTabRotationHelper {

    private static final String PREFS = "HOME_TAB_ROTATION";
    private static final String KEY_LAUNCH = "launch_index";

    @Nullable
    private static volatile Context appContext;

    private HomeTabRotationHelper() {}

    /** Incrementa o índice de abertura do app. */
    public static void onNewAppLaunch(@Nullable Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first launch stores 1; apply writes in the background.
        int next = prefs.getInt(KEY_LAUNCH, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCH, next).apply();
    }

    @NonNull
    public static List<?> rotateExploreIterable(@Nullable Iterable<?> src) {
        return rotateIterable(src, "explore");
    }

    @NonNull
    public static List<?> rotateAnimeIterable(@Nullable Iterable<?> src) {
        return rotateIterable(src, "anime");
    }

    @NonNull
    public static List<?> rotateSeriesPoolIterable(@Nullable Iterable<?> src) {
        return rotateIterable(src, "series_pool");
    }

    @NonNull
    private static List<?> rotateIterable(@Nullable Iterable<?> src, @NonNull String key) {
        if (src == null) {
            return Collections.emptyList();
        }
        // Works on a new list without nulls; the source is only iterated.
        List<Object> copy = new ArrayList<>();
        for (Object o : src) {
            if (o != null) {
                copy.add(o);
            }
        }
        // Empty and single-element lists come back unrotated.
        if (copy.size() <= 1) {
            return copy;
        }
        int offset = offsetForSlot(key, copy.size());
        Collections.rotate(copy, offset);
        return copy;
    }

    private static int offsetForSlot(@NonNull String key, int size) {
        int launch = 0;
        Context ctx = appContext;
        if (ctx != null) {
            launch = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAUNCH, 0);
        }
        // floorMod keeps the result in [0, size) even for a negative hash. For example, launch 3,
        // a key hash of -9 and size 5 give floorMod(-6, 5) = 4, and rotating [a,b,c,d,e] by 4
        // yields [b,c,d,e,a].
        return Math.floorMod(launch + key.hashCode(), size);
    }
}
