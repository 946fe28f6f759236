/*
 * Finds a wide image for a title with one TMDB search through the proxy and posts it to an image
 * view on the main thread. Only the first search result is used: its backdrop, or its poster when
 * it has none, built on the w1280 base. When there is no title, no usable result or any error, the
 * caller's fallback URL is posted instead, always with sequence number 0.
 */
package com.belbenix.unitvpro;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TmdbBackdropRunnable implements Runnable {
    private static final String TMDB_PROXY_BASE = "https://api.example/panel/api.php?action=tmdb_proxy&resource=";
    private static final String TMDB_BACKDROP_HD_BASE = "https://image.tmdb.org/t/p/w1280";

    private final FragmentActivity activity;
    private final ImageView target;
    private final String title;
    private final boolean isMovie;
    private final String fallbackUrl;

    public TmdbBackdropRunnable(FragmentActivity activity, ImageView target, String title,
                                boolean isMovie, String fallbackUrl) {
        this.activity = activity;
        this.target = target;
        this.title = title;
        this.isMovie = isMovie;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public void run() {
        // Starts as the fallback, which may be null, and is replaced only when the search gives a
        // path.
        String finalUrl = fallbackUrl;
        try {
            if (title != null && title.length() > 0) {
                String searchTitle = URLEncoder.encode(title, "UTF-8");
                String searchUrl = TMDB_PROXY_BASE + "search/" +
                    (isMovie ? "movie" : "tv") + "&query=" + searchTitle + "&language=pt-BR";

                HttpURLConnection conn = (HttpURLConnection) new URL(searchUrl).openConnection();
                try {
                    SecureApiAuth.apply(conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    int code = conn.getResponseCode();
                    if (code == 200) {
                        String json = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
                        conn.disconnect();

                        JSONObject data = new JSONObject(json);
                        JSONArray results = data.optJSONArray("results");
                        if (results != null && results.length() > 0) {
                            JSONObject result = results.optJSONObject(0);
                            if (result != null) {
                                String path = result.optString("backdrop_path", "");
                                // The assignment inside the condition reads poster_path only when
                                // backdrop_path is empty; either path goes on the same w1280 base.
                                if (path.length() > 0 || (path = result.optString("poster_path", "")).length() > 0) {
                                    finalUrl = TMDB_BACKDROP_HD_BASE + path;
                                }
                            }
                        }
                    } else {
                        conn.disconnect();
                    }
                } finally {
                    conn.disconnect();
                }
            }

            // Sequence 0 is passed because this runnable takes no number from the activity.
            new Handler(Looper.getMainLooper()).post(
                new TmdbBackdropUiRunnable(activity, target, finalUrl, 0)
            );
        } catch (Exception e) {
            // Any failure, including URL encoding or JSON parsing, posts the unchanged fallback
            // URL.
            new Handler(Looper.getMainLooper()).post(
                new TmdbBackdropUiRunnable(activity, target, fallbackUrl, 0)
            );
        }
    }
}
