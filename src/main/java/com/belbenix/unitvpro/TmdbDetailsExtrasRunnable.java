/*
 * Fetches movie or TV details in pt-BR from the panel proxy off the main thread, takes the first
 * origin country and a runtime, builds the subtitle line through DetailsMetaFormatter and posts it
 * to DetailsSubtitleUiRunnable on the main thread. Without a positive id, a 200 response with a
 * body, and parseable JSON, nothing is posted and the existing subtitle stays.
 */
package com.belbenix.unitvpro;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class TmdbDetailsExtrasRunnable implements Runnable {
    private final FragmentActivity activity;
    private final TextView tvSubtitle;
    private final boolean isMovie;
    private final int tmdbId;
    private final String releaseDate;
    private final String durationXtream;
    private final String typeLabel;

    public TmdbDetailsExtrasRunnable(FragmentActivity activity, TextView tvSubtitle, boolean isMovie, int tmdbId, String releaseDate, String durationXtream, String typeLabel) {
        this.activity = activity;
        this.tvSubtitle = tvSubtitle;
        this.isMovie = isMovie;
        this.tmdbId = tmdbId;
        this.releaseDate = releaseDate;
        this.durationXtream = durationXtream;
        this.typeLabel = typeLabel;
    }

    /**
     * Only BR and US, in any case, get Portuguese labels; any other code comes back unchanged,
     * e.g. "GB" stays "GB".
     */
    private static String countryLabel(String code) {
        if (code == null) {
            return "";
        }
        if (code.length() == 0) {
            return "";
        }
        if ("BR".equalsIgnoreCase(code)) {
            return "Brasil";
        }
        if ("US".equalsIgnoreCase(code)) {
            return "EUA";
        }
        return code;
    }

    /**
     * Returns "" for any non-200 status or any exception, so callers only need to check for an
     * empty string. SecureApiAuth is applied before getResponseCode sends the request, both
     * timeouts are 10 s, and the connection is disconnected on every path.
     */
    private static String readHttp(String u) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return "";
            }
            String read = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
            conn.disconnect();
            return read;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return "";
        }
    }

    @Override
    public void run() {
        if (tmdbId <= 0) {
            return;
        }
        String url = "https://panel.example/api.php" + "?action=tmdb_proxy&resource=" + (isMovie ? "movie" : "tv") + "/" + tmdbId + "&language=pt-BR";
        String body = readHttp(url);
        if (body.length() == 0) {
            return;
        }
        String country = "";
        int runtime = 0;
        try {
            JSONObject root = new JSONObject(body);
            // Only the first origin country is used.
            JSONArray oc = root.optJSONArray("origin_country");
            if (oc != null && oc.length() > 0) {
                country = countryLabel(oc.optString(0));
            }
            if (isMovie) {
                runtime = root.optInt("runtime", 0);
            } else {
                // TV details list episode run times; only the first entry is used.
                JSONArray er = root.optJSONArray("episode_run_time");
                if (er != null && er.length() > 0) {
                    runtime = er.optInt(0);
                }
            }
            // A missing or zero runtime falls back to the Xtream duration. TMDB gives minutes; the
            // formatter reads a plain number as seconds.
            String durFinal = (runtime <= 0) ? durationXtream : DetailsMetaFormatter.formatDurationLabel(String.valueOf(runtime * 60));
            String line2 = DetailsMetaFormatter.buildStreamingSubtitle(releaseDate, durFinal, typeLabel);
            // With a country the line reads e.g. "Brasil | " followed by line2; without one, line2
            // is used alone.
            String finalLine = (country.length() > 0) ? (country + " | " + line2) : line2;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            FragmentActivity fragmentActivity = activity;
            TextView textView = tvSubtitle;

            // Views may only be touched on the main thread, so the update is posted to the main
            // looper.
            mainHandler.post(new DetailsSubtitleUiRunnable(
                    fragmentActivity,
                    textView,
                    finalLine,
                    0
            ));
        } catch (Exception e2) {
        }
    }
}
