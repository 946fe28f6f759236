/*
 * Starts at most one TMDB cast fetch per activity at a time, keying an in-flight map on the
 * activity's identity hash code. Each fetch runs TmdbCreditsFetchRunnable on its own thread.
 * Afterwards it removes its entry only if the entry still holds the token it inserted, so after
 * clearInFlight a newer fetch's entry is left alone.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ConcurrentHashMap;

public final class MovieDetailsCreditsHelper {

    private static final ConcurrentHashMap<Integer, Integer> IN_FLIGHT = new ConcurrentHashMap<>();

    private MovieDetailsCreditsHelper() {
    }

    /**
     * Defaults to a movie lookup.
     */
    public static void ensureCastFetch(final Activity activity, final int tmdbId) {
        ensureCastFetch(activity, tmdbId, true);
    }

    public static void ensureCastFetch(final Activity activity, final int tmdbId, final boolean movie) {
        if (activity == null || activity.isFinishing() || tmdbId <= 0) {
            return;
        }
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        final int key = System.identityHashCode(activity);
        // A fresh Integer object, so the == check at the end matches only this call's entry, even
        // when a later call uses the same tmdbId.
        final Integer token = new Integer(tmdbId);
        // Another fetch for this activity is already running, so this call does nothing.
        if (IN_FLIGHT.putIfAbsent(key, token) != null) {
            return;
        }

        final FragmentActivity fragmentActivity = (FragmentActivity) activity;
        new Thread(new Runnable() {
            public void run() {
                try {
                    new TmdbCreditsFetchRunnable(fragmentActivity, movie, tmdbId).run();
                } finally {
                    IN_FLIGHT.computeIfPresent(key, (k, v) -> v == token ? null : v);
                }
            }
        }, "md-cast-fetch").start();
    }

    public static void clearInFlight(Activity activity) {
        if (activity != null) {
            IN_FLIGHT.remove(System.identityHashCode(activity));
        }
    }

    public static void clear(Activity activity) {
        clearInFlight(activity);
    }
}
