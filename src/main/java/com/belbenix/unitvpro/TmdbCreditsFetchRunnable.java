/*
 * Fetches cast credits for a movie or TV title through the panel's TMDB proxy off the main thread,
 * then posts up to eight named cast members with their profile image URLs to DetailsCastUiRunnable
 * on the main thread. The request is tried in pt-BR, then en-US, then with no language parameter.
 * If all three come back empty, one delayed ensureCastFetch is scheduled per activity and id, and
 * meanwhile a name-only cast list is rebuilt from the text already shown in the tv_cast view.
 */
package com.belbenix.unitvpro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TmdbCreditsFetchRunnable implements Runnable {
    private static final String TAG = "TmdbCredits";
    /**
     * Shared by all instances so that UI work is always posted to the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keys have the form identityHashCode:tmdbId; putIfAbsent on this map lets each key schedule a
     * retry at most once.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> CAST_RETRY_DONE =
            new java.util.concurrent.ConcurrentHashMap<>();

    private final FragmentActivity activity;
    private final boolean isMovie;
    private final int tmdbId;

    public TmdbCreditsFetchRunnable(FragmentActivity activity, boolean isMovie, int tmdbId) {
        this.activity = activity;
        this.isMovie = isMovie;
        this.tmdbId = tmdbId;
    }

    @Override
    public void run() {
        // A non-positive id means there is no TMDB match, so no request is made.
        if (tmdbId <= 0) {
            return;
        }
        String kind = isMovie ? "movie" : "tv";
        try {
            JSONArray cast = loadCastArray(kind, tmdbId, "language=pt-BR");
            // A null array (no body, a non-object body or no "cast" key) and an empty array both
            // move on to the next language.
            if (cast == null || cast.length() == 0) {
                cast = loadCastArray(kind, tmdbId, "language=en-US");
            }
            if (cast == null || cast.length() == 0) {
                cast = loadCastArray(kind, tmdbId, null);
            }
            if (cast == null || cast.length() == 0) {
                Log.w(TAG, "cast array empty id=" + tmdbId);
                scheduleCastRetry();
                tryTextCastFallback();
                return;
            }
            List<String> names = new ArrayList<>();
            List<String> photos = new ArrayList<>();
            // Caps the list at eight people; entries skipped below do not use up a slot.
            int max = 8;
            for (int i = 0; i < cast.length() && names.size() < max; i++) {
                JSONObject c = cast.optJSONObject(i);
                if (c == null) {
                    continue;
                }
                String name = c.optString("name", "");
                if (name.isEmpty()) {
                    continue;
                }
                // Names and photos are always added together, so index i of photos belongs to
                // index i of names; a missing profile_path still adds an empty entry.
                String pp = c.optString("profile_path", "");
                names.add(name);
                photos.add(profileUrl(pp));
            }
            // When every entry lacked a name, nothing is posted and neither the retry nor the text
            // fallback runs, unlike the empty-array case above.
            if (names.isEmpty()) {
                return;
            }
            Log.i(TAG, "cast ok id=" + tmdbId + " count=" + names.size());
            MAIN.post(new DetailsCastUiRunnable(activity, names, photos));
        } catch (Exception e) {
            Log.w(TAG, "credits err id=" + tmdbId, e);
        }
    }

    private void scheduleCastRetry() {
        if (activity == null) {
            return;
        }
        // identityHashCode tells activity instances apart, e.g. id 550 on an activity whose hash
        // is 12345 gives the key "12345:550".
        String retryKey = System.identityHashCode(activity) + ":" + tmdbId;
        if (CAST_RETRY_DONE.putIfAbsent(retryKey, Boolean.TRUE) != null) {
            return;
        }
        // The activity's in-flight state is cleared now, and ensureCastFetch runs 1.5 s later on
        // the main thread.
        MovieDetailsCreditsHelper.clearInFlight(activity);
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been closed during the 1.5 s wait.
                if (activity.isFinishing()) {
                    return;
                }
                MovieDetailsCreditsHelper.ensureCastFetch(activity, tmdbId);
            }
        }, 1500L);
    }

    /** Último recurso: texto do elenco na view tv_cast. */
    private void tryTextCastFallback() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                String pkg = activity.getPackageName();
                // Resolves the view id by name at runtime; a result of 0 means the package has no
                // such id, and the fallback stops there.
                int tvCastId = activity.getResources().getIdentifier("tv_cast", "id", pkg);
                TextView tvCast = tvCastId != 0 ? activity.<TextView>findViewById(tvCastId) : null;
                if (tvCast == null) {
                    return;
                }
                String raw = tvCast.getText() != null ? tvCast.getText().toString() : "";
                List<String> names = parseCastLine(raw);
                if (names.isEmpty()) {
                    return;
                }
                List<String> photos = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    photos.add("");
                }
                // This code already runs on the main thread, so the UI runnable is called directly
                // rather than posted; each name gets an empty photo string.
                new DetailsCastUiRunnable(activity, names, photos).run();
            }
        });
    }

    /**
     * Example: "Cast: Alpha Beta, Gamma Delta; Al" has its colon at index 4, so "Cast:" is
     * dropped. Splitting on , ; / | • · gives "Alpha Beta", "Gamma Delta" and "Al", and "Al" is
     * dropped for having only two characters, leaving two names.
     */
    private static List<String> parseCastLine(String raw) {
        List<String> names = new ArrayList<>();
        if (raw == null) {
            return names;
        }
        String line = raw.trim();
        // A line that equals "N/A" in any case, or that contains uppercase "N/A" anywhere, yields
        // no names at all.
        if (line.isEmpty() || line.equalsIgnoreCase("N/A") || line.contains("N/A")) {
            return names;
        }
        int col = line.indexOf(':');
        // Only a colon within the first 24 characters counts as a label separator, so a colon
        // further into the line stays part of the names.
        if (col >= 0 && col < 24) {
            line = line.substring(col + 1).trim();
        }
        String[] parts = line.split("[,;/|•·]");
        for (String part : parts) {
            String name = part.trim();
            if (name.isEmpty() || name.equalsIgnoreCase("N/A")) {
                continue;
            }
            if (name.length() > 2) {
                names.add(name);
            }
            // The size check runs after each add, so the list never grows past eight.
            if (names.size() >= 8) {
                break;
            }
        }
        return names;
    }

    /**
     * Builds a path such as "movie/550/credits". A null locale passes an empty query, so getJson
     * adds no language parameter. The result is null for an empty or non-object body or when
     * "cast" is absent; a malformed JSON object throws up to run's catch.
     */
    private static JSONArray loadCastArray(String kind, int tmdbId, String locale) throws Exception {
        String path = kind + "/" + tmdbId + "/credits";
        String body;
        if (locale == null) {
            body = TmdbPanelClient.getJson(path, "");
        } else {
            body = TmdbPanelClient.getJson(path, locale);
        }
        if (body == null || body.isEmpty() || !body.trim().startsWith("{")) {
            return null;
        }
        JSONObject root = new JSONObject(body);
        return root.optJSONArray("cast");
    }

    private static String profileUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // The path is appended as it is to the fixed w185 image size prefix; an empty path stays
        // empty so the UI can show no photo.
        return "https://image.tmdb.org/t/p/w185" + path;
    }
}
