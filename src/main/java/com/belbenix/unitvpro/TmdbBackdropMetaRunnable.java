/*
 * Looks up TMDB artwork and text for a details screen and posts them to the UI, and also offers
 * static helpers for logos, server backdrop URLs and title years. The runnable tries a known TMDB
 * id first, using the detail endpoint for the backdrop and the images endpoint for the logo. If
 * that yields nothing usable, it searches by title and optional year and takes a result, then a
 * backdrop from that result, its detail or its image list. All results end in execOnMain, which
 * queues the UI runnables with the sequence number taken at construction. Every network or parse
 * failure ends up as an empty string or the caller's fallback URL rather than an exception.
 */
package com.belbenix.unitvpro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Busca fundo, sinopse e logo no TMDB por ID ou por título.
 */
public class TmdbBackdropMetaRunnable implements Runnable {
    /**
     * The TMDB path travels in the resource query parameter of this proxy, so any further
     * parameters are joined with '&', never '?'.
     */
    private static final String TMDB_PROXY_BASE = "https://api.example/panel/api.php?action=tmdb_proxy&resource=";
    /**
     * A TMDB file_path such as "/abc.jpg" is appended to this base to give the w1920 image URL.
     */
    private static final String TMDB_BACKDROP_FULL_BASE = "https://image.tmdb.org/t/p/w1920";

    private final FragmentActivity activity;
    private final ImageView target;
    private final String title;
    private final boolean isMovie;
    private final String fallbackUrl;
    private final TextView metaTitle;
    private final TextView metaSynopsis;
    /**
     * Used as the search year filter only when the title carries no "(YYYY)" suffix of its own.
     */
    private final int preferredYear;
    /** ID TMDB conhecido: quando > 0, tenta o detalhe direto antes da busca por título. */
    private final int tmdbMovieId;
    /**
     * Passed to every UI runnable this instance posts, so all of one lookup's updates carry the
     * same number.
     */
    private final int requestSeq;

    public TmdbBackdropMetaRunnable(FragmentActivity activity, ImageView target, String title,
                                    boolean isMovie, String fallbackUrl,
                                    TextView metaTitle, TextView metaSynopsis,
                                    int preferredYear, int tmdbMovieId) {
        this.activity = activity;
        this.target = target;
        this.title = title;
        this.isMovie = isMovie;
        this.fallbackUrl = fallbackUrl;
        this.metaTitle = metaTitle;
        this.metaSynopsis = metaSynopsis;
        this.preferredYear = preferredYear;
        this.tmdbMovieId = tmdbMovieId;
        // The counter is bumped when the runnable is built, not when it runs, so numbers follow
        // creation order; activities of other types always get 0.
        if (activity instanceof MovieDetailsActivity) {
            this.requestSeq = ((MovieDetailsActivity) activity).incrementMovieDetailsTmdbSeq();
        } else if (activity instanceof SeriesDetailsActivity) {
            this.requestSeq = ((SeriesDetailsActivity) activity).incrementSeriesDetailsTmdbSeq();
        } else {
            this.requestSeq = 0;
        }
    }

    public static TmdbBackdropMetaRunnable create(FragmentActivity activity, ImageView target, String title,
                                                  boolean isMovie, String fallbackUrl,
                                                  TextView metaTitle, TextView metaSynopsis,
                                                  int preferredYear, int tmdbMovieId) {
        return new TmdbBackdropMetaRunnable(activity, target, title, isMovie, fallbackUrl,
            metaTitle, metaSynopsis, preferredYear, tmdbMovieId);
    }

    /** URL w500 do logo a partir do file_path TMDB. */
    private static String buildLogoImageUrl(String filePath) {
        // Returns "" instead of null so callers can test the result with length() alone.
        if (filePath == null || filePath.length() == 0) return "";
        return "https://image.tmdb.org/t/p/w500" + filePath;
    }

    /** Posta backdrop + título + sinopse + logo no UI thread. */
    private void execOnMain(String finalUrl, String title, String plot, String logoUrl) {
        // The handler is bound to the main looper, so the views are touched on the main thread
        // whatever thread calls this.
        Handler h = new Handler(Looper.getMainLooper());
        // Posts are queued in order: backdrop, then title and synopsis, then logo; an empty logo
        // URL posts nothing for the logo.
        h.post(new TmdbBackdropUiRunnable(activity, target, finalUrl, requestSeq));
        h.post(new MovieDetailsTextUiRunnable(activity, metaTitle, metaSynopsis, title, plot, requestSeq));
        if (logoUrl != null && logoUrl.length() > 0) {
            h.post(new MovieDetailsLogoUiRunnable(activity, logoUrl, requestSeq));
        }
    }

    @Override
    public void run() {
        String header = title;
        try {
            if (header == null || header.length() == 0) {
                // With no title there is nothing to search: the fallback backdrop (or "") is shown
                // with empty title and synopsis.
                execOnMain(fallbackUrl != null && fallbackUrl.length() > 0 ? fallbackUrl : "", "", "", "");
                return;
            }

            // Atalho: com o TMDB ID, busca backdrop (detalhe) e logo sem passar pela busca.
            if (tmdbMovieId > 0) {
                // Both requests run even when one fails; each returns "" on any failure.
                String quickFullUrl = fetchBackdropDetailFullUrl(tmdbMovieId);
                String quickLogo = fetchLogoForMovie(tmdbMovieId);
                if (quickFullUrl.length() == 0) {
                    quickFullUrl = fallbackUrl != null && fallbackUrl.length() > 0 ? fallbackUrl : "";
                }
                // Sem backdrop algum mas com logo: segue para a busca por título.
                if (quickFullUrl.length() > 0 || quickLogo.length() == 0) {
                    execOnMain(quickFullUrl, header, "", quickLogo);
                    return;
                }
            }

            // Fallback: search por título
            String lookupTitle = stripTrailingParenYearsForQuery(title);
            if (lookupTitle == null || lookupTitle.length() == 0) {
                lookupTitle = title;
            }
            String searchTitle = URLEncoder.encode(lookupTitle, "UTF-8");
            int yFromTitle = parseLastParenYearFromTitle(title);
            // A year in the title beats preferredYear: "Alien (1979)" with preferredYear 2012
            // filters on 1979.
            int yearForSearch = yFromTitle > 0 ? yFromTitle : preferredYear;

            // For a movie "Alien" with year 1979 this gives resource "search/movie" plus query,
            // language and primary_release_year parameters; series use first_air_date_year.
            String searchUrl = TMDB_PROXY_BASE + "search/" +
                (isMovie ? "movie" : "tv") + "&query=" + searchTitle + "&language=pt-BR";
            if (yearForSearch > 0) {
                searchUrl += (isMovie ? "&primary_release_year=" : "&first_air_date_year=") + String.valueOf(yearForSearch);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(searchUrl).openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int respCode = conn.getResponseCode();
            if (respCode == 200) {
                String json = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
                conn.disconnect();

                JSONObject data = new JSONObject(json);
                JSONArray results = data.optJSONArray("results");
                if (results != null && results.length() > 0) {
                    // Takes the first of at most ten results that has a backdrop_path; if none of
                    // them does, index 0 is kept and handled by the branch below.
                    int bestIndex = 0;
                    for (int i = 0; i < Math.min(results.length(), 10); i++) {
                        JSONObject candidate = results.optJSONObject(i);
                        if (candidate != null && candidate.optString("backdrop_path", "").length() > 0) {
                            bestIndex = i;
                            break;
                        }
                    }
                    JSONObject result = results.optJSONObject(bestIndex);

                    if (result != null) {
                        String fetchedTitle = result.optString("title", "");
                        // Movies carry "title" and series carry "name"; if both are empty the
                        // caller's title is shown.
                        if (fetchedTitle.length() == 0) fetchedTitle = result.optString("name", "");
                        if (fetchedTitle.length() == 0) fetchedTitle = header;
                        String overview = result.optString("overview", "");

                        String backdropPath = result.optString("backdrop_path", "");
                        // No backdrop in the search result: try the detail endpoint, then the
                        // widest entry from the images endpoint, then the fallback URL, then "";
                        // the search overview is kept in every case.
                        if (backdropPath.length() == 0) {
                            int searchId = result.optInt("id", -1);
                            if (searchId > 0) {
                                String fullUrlSearch = fetchBackdropDetailFullUrl(searchId);
                                if (fullUrlSearch.length() > 0) {
                                    execOnMain(fullUrlSearch, fetchedTitle, overview, fetchLogoForMovie(searchId));
                                    return;
                                }
                            }
                            int mid = result.optInt("id", -1);
                            String lg = fetchLogoForMovie(mid);
                            String bd = fetchBackdropUrlForMovie(mid);
                            if (bd.length() > 0) {
                                execOnMain(bd, fetchedTitle, overview, lg);
                                return;
                            }
                            if (fallbackUrl != null && fallbackUrl.length() > 0) {
                                execOnMain(fallbackUrl, fetchedTitle, overview, lg);
                                return;
                            }
                            execOnMain("", fetchedTitle, overview, lg);
                            return;
                        }

                        // Normal path: the search result has its own backdrop, so only the logo
                        // needs an extra request.
                        String fullUrl = TMDB_BACKDROP_FULL_BASE + backdropPath;
                        int id = result.optInt("id", -1);
                        String logoUrlFromSearch = fetchLogoForMovie(id);
                        execOnMain(fullUrl, fetchedTitle, overview, logoUrlFromSearch);
                        return;
                    }
                }
            } else {
                conn.disconnect();
            }

            // Reached on a non-200 search response, an empty or missing results array, or a null
            // first result.
            execOnMain(fallbackUrl != null && fallbackUrl.length() > 0 ? fallbackUrl : "", header, "", "");
        } catch (Exception ignored) {
            // Any exception (encoding, connection, JSON) lands here; the fallback URL and title go
            // through with null turned into "".
            execOnMain(
                fallbackUrl != null ? fallbackUrl : "",
                title != null ? title : "",
                "",
                ""
            );
        }
    }

    /** Fetch só do backdrop_path via proxy movie|tv/<id>, monta URL w1920. Retorna "" se falha. */
    private String fetchBackdropDetailFullUrl(int tmdbId) {
        // Ids of zero or below make no request.
        if (tmdbId <= 0) return "";
        try {
            String url = TMDB_PROXY_BASE + (isMovie ? "movie" : "tv")
                + "/" + String.valueOf(tmdbId) + "&language=pt-BR";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Only a 200 response is parsed; anything else, or a detail with no backdrop_path,
            // falls through to "".
            if (conn.getResponseCode() == 200) {
                String detailJson = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
                conn.disconnect();
                JSONObject detail = new JSONObject(detailJson);
                String bp = detail.optString("backdrop_path", "");
                if (bp.length() > 0) return TMDB_BACKDROP_FULL_BASE + bp;
            } else {
                conn.disconnect();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Maior backdrop (por width) via proxy movie|tv/<id>/images, monta URL w1920. Retorna "" se falha. */
    private String fetchBackdropUrlForMovie(int tmdbId) {
        if (tmdbId <= 0) return "";
        try {
            String url = TMDB_PROXY_BASE + (isMovie ? "movie" : "tv")
                + "/" + String.valueOf(tmdbId) + "/images";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return "";
            }
            String imagesJson = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
            conn.disconnect();
            JSONArray backdrops = new JSONObject(imagesJson).optJSONArray("backdrops");
            if (backdrops == null || backdrops.length() == 0) return "";
            int bestIndex = 0;
            int maxWidth = -1;
            // Picks the widest backdrop; on equal widths the earlier one stays. A missing width
            // counts as 0, which still beats the starting -1, so the first non-null item wins when
            // no widths are given.
            for (int i = 0; i < backdrops.length(); i++) {
                JSONObject item = backdrops.optJSONObject(i);
                if (item == null) continue;
                int w = item.optInt("width", 0);
                if (w > maxWidth) {
                    maxWidth = w;
                    bestIndex = i;
                }
            }
            JSONObject best = backdrops.optJSONObject(bestIndex);
            if (best != null) {
                String fp = best.optString("file_path", "");
                if (fp.length() > 0) return TMDB_BACKDROP_FULL_BASE + fp;
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Escolhe o logo (pt, en, sem idioma, qualquer) e monta a URL w500. "" se nao houver. */
    private static String pickLogoFromLogos(JSONArray logos) {
        // Four passes in priority order: "pt" logos, then "en", then logos with no language code,
        // then any logo with a file_path. Example: [{iso_639_1 "en", file_path "/a.png"},
        // {iso_639_1 "pt", file_path "/b.png"}] gives the w500 URL for "/b.png".
        if (logos == null) return "";
        int n = logos.length();
        if (n == 0) return "";
        // 1) pt
        for (int i = 0; i < n; i++) {
            JSONObject o = logos.optJSONObject(i);
            if (o == null) continue;
            String fp = o.optString("file_path", "");
            if (fp.length() == 0) continue;
            if ("pt".equalsIgnoreCase(o.optString("iso_639_1", ""))) {
                String u = buildLogoImageUrl(fp);
                if (u.length() > 0) return u;
            }
        }
        // 2) en
        for (int i = 0; i < n; i++) {
            JSONObject o = logos.optJSONObject(i);
            if (o == null) continue;
            String fp = o.optString("file_path", "");
            if (fp.length() == 0) continue;
            if ("en".equalsIgnoreCase(o.optString("iso_639_1", ""))) {
                String u = buildLogoImageUrl(fp);
                if (u.length() > 0) return u;
            }
        }
        // 3) sem iso_639_1
        for (int i = 0; i < n; i++) {
            JSONObject o = logos.optJSONObject(i);
            if (o == null) continue;
            String fp = o.optString("file_path", "");
            if (fp.length() == 0) continue;
            if (o.optString("iso_639_1", "").length() == 0) {
                String u = buildLogoImageUrl(fp);
                if (u.length() > 0) return u;
            }
        }
        // 4) primeiro
        for (int i = 0; i < n; i++) {
            JSONObject o = logos.optJSONObject(i);
            if (o == null) continue;
            String u = buildLogoImageUrl(o.optString("file_path", ""));
            if (u.length() > 0) return u;
        }
        return "";
    }

    /** GET <resource>/<id>/images -> logo pt/en/qualquer. "" se nada. Traces no logcat. */
    public static String fetchLogoForKind(boolean movie, int tmdbId) {
        if (tmdbId <= 0) return "";
        Log.d("TmdbLogoSeries", "fetchLogoForKind id=" + tmdbId);
        String res = movie ? "movie" : "tv";
        try {
            // include_image_language asks for Portuguese, language-less and English images, the
            // same groups pickLogoFromLogos ranks.
            String urlStr = TMDB_PROXY_BASE + res + "/" + String.valueOf(tmdbId) + "/images&include_image_language=pt,null,en";
            Log.i("TmdbLogoSeries", urlStr);
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            SecureApiAuth.apply(c);
            c.setRequestMethod("GET");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            Log.i("TmdbLogoSeries", "images httpCode=" + code);
            if (code != 200) {
                Log.w("TmdbLogoSeries", "images http " + code);
                c.disconnect();
                return "";
            }
            String body = TmdbPanelClient.readHttpInputStream(c.getInputStream());
            c.disconnect();
            JSONObject o = new JSONObject(body);
            JSONArray logos = o.optJSONArray("logos");
            if (logos == null) {
                Log.w("TmdbLogoSeries", "images: logos array null");
                return "";
            }
            if (logos.length() == 0) {
                Log.w("TmdbLogoSeries", "images: logos array empty");
                return "";
            }
            String fromImages = pickLogoFromLogos(logos);
            if (fromImages.length() == 0) {
                Log.w("TmdbLogoSeries", "images: pickLogoFromLogos empty");
            }
            return fromImages.length() > 0 ? fromImages : "";
        } catch (Exception e) {
            Log.w("TmdbLogoSeries", "fetchLogoForKind err id=" + tmdbId + " " + e.toString());
            return "";
        }
    }

    /**
     * Uses this instance's isMovie, so the logo comes from the same movie or tv resource as the
     * search and backdrop.
     */
    private String fetchLogoForMovie(int tmdbId) {
        return fetchLogoForKind(isMovie, tmdbId);
    }

    /**
     * Assíncrono: baixa logo TMDB e aplica na UI. Requer tmdbId>0.
     */
    public static void fetchAndPostLogoInThread(FragmentActivity a, boolean movie, int tmdbId) {
        if (tmdbId <= 0) {
            return;
        }
        Log.i("TmdbLogoSeries", "fetchAndPostLogoInThread id=" + tmdbId);
        final TmdbLogoFetchRunnable job = new TmdbLogoFetchRunnable(a, movie, tmdbId);
        new Thread(job).start();
    }

    /**
     * Igual a fetchAndPostLogoInThread, mas aceita o titulo para resolver o TMDB id por search
     * quando tmdbId ainda nao existe.
     */
    public static void fetchAndPostLogoResolveInThread(FragmentActivity a, boolean movie, int tmdbId, String title, String plot) {
        if (a != null && ((title != null && title.length() > 0) || tmdbId > 0)) {
            final TmdbLogoResolveFetchRunnable job = new TmdbLogoResolveFetchRunnable(a, movie, tmdbId, title, plot);
            new Thread(job).start();
            return;
        }
        Log.w("TmdbLogoSeries", "skip logo fetch id=" + tmdbId + " titleLen=" + (title == null ? 0 : title.length()));
    }

    /** Aplica a logo na UI com um novo numero de sequencia da activity. */
    public static void postLogoUi(FragmentActivity a, String logoUrl) {
        if (logoUrl == null || logoUrl.length() <= 0) {
            return;
        }
        int s = 0;
        if (a instanceof MovieDetailsActivity) {
            s = ((MovieDetailsActivity) a).incrementMovieDetailsTmdbSeq();
        } else if (a instanceof SeriesDetailsActivity) {
            s = ((SeriesDetailsActivity) a).incrementSeriesDetailsTmdbSeq();
        }
        new Handler(Looper.getMainLooper()).post(new MovieDetailsLogoUiRunnable(a, logoUrl, s));
    }

    /**
     * Resolve o URL da logo: se ja temos TMDB id, usa images direto; senao, faz uma chamada search
     * pelo titulo (+ ano) para encontrar o id e em seguida chama images. Retorna "" se nao achar.
     */
    public static String resolveLogoUrl(boolean movie, int tmdbId, String title, String plot) {
        if (tmdbId > 0) {
            return fetchLogoForKind(movie, tmdbId);
        }
        if (title == null || title.length() == 0) {
            return "";
        }
        try {
            String q = TmdbQueryHelper.cleanTitleForSearch(title);
            if (q == null || q.length() == 0) {
                return "";
            }
            String resource = movie ? "movie" : "tv";
            String enc = URLEncoder.encode(q, "UTF-8");
            StringBuilder url = new StringBuilder();
            url.append(TMDB_PROXY_BASE).append("search/").append(resource).append("&query=").append(enc)
                .append("&language=pt-BR");
            // The year is derived from the plot and title by the helper and, when positive, limits
            // the search by release or air year.
            int year = TmdbQueryHelper.resolveSearchYear(plot, title);
            if (year > 0) {
                url.append(movie ? "&primary_release_year=" : "&first_air_date_year=").append(year);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return "";
            }
            String body = TmdbPanelClient.readHttpInputStream(conn.getInputStream());
            conn.disconnect();
            JSONArray results = new JSONObject(body).optJSONArray("results");
            if (results == null) {
                return "";
            }
            // The same derived year is passed again to choose among results; a pick of zero or
            // below means no logo.
            int pickId = TmdbQueryHelper.pickResultId(results, TmdbQueryHelper.resolveSearchYear(plot, title), movie);
            if (pickId <= 0) {
                return "";
            }
            return fetchLogoForKind(movie, pickId);
        } catch (Exception e) {
            Log.w("TmdbLogoSeries", e.toString());
            return "";
        }
    }

    /**
     * Prefers only the first backdrop entry; if that entry is null or empty it goes straight to
     * the cover, even when later entries exist.
     */
    public static String resolveServerBackdropUrl(SeriesInfo mSeries) {
        if (mSeries == null) {
            return "";
        }
        List<String> bps = mSeries.getBackdropPath();
        if (bps != null && !bps.isEmpty()) {
            String first = bps.get(0);
            if (first != null && first.length() != 0) {
                return upgradeBackdropUrl(first);
            }
        }
        String c = mSeries.getCover();
        if (c != null && c.length() != 0) {
            return upgradeBackdropUrl(c);
        }
        return "";
    }

    /**
     * Same order as the series overload: first backdrop path, then the movie image, else "".
     */
    public static String resolveServerBackdropUrl(VodInfo mVodInfo) {
        if (mVodInfo == null) {
            return "";
        }
        List<String> paths = mVodInfo.getBackdropPaths();
        if (paths != null && !paths.isEmpty()) {
            String s = paths.get(0);
            if (s != null && s.length() != 0) {
                return upgradeBackdropUrl(s);
            }
        }
        String img = mVodInfo.getMovieImage();
        if (img != null && img.length() != 0) {
            return upgradeBackdropUrl(img);
        }
        return "";
    }

    /**
     * Swaps every "w1280" in the URL for "w1920", so ".../t/p/w1280/x.jpg" becomes
     * ".../t/p/w1920/x.jpg"; other sizes and non-TMDB URLs pass through unchanged.
     */
    public static String upgradeBackdropUrl(String url) {
        if (url == null) {
            return "";
        }
        if (url.contains("w1280")) {
            return url.replace("w1280", "w1920");
        }
        return url;
    }

    /**
     * Remove um ou mais sufixos "(1999)" do fim do título.
     */
    public static String stripTrailingParenYearsForQuery(String name) {
        if (name == null) {
            return null;
        }
        String s = name;
        // Each pass removes one "(dddd)" suffix with any four digits, then loops. Example: "Movie
        // (1999) (2000)" becomes "Movie (1999) " and then "Movie  ", and the final trim gives
        // "Movie".
        for (;;) {
            int n = s.length();
            // Six characters is the shortest string that can hold "(dddd)".
            if (n < 6 || s.charAt(n - 1) != ')') {
                break;
            }
            boolean ok = true;
            for (int i = 0; i < 4; i++) {
                if (!Character.isDigit(s.charAt(n - 5 + i))) {
                    ok = false;
                    break;
                }
            }
            if (!ok) {
                break;
            }
            // The parenthesis sits right before the four digits, so this cut also removes "(1999)"
            // with no space before it; the spaces left behind are removed by trim().
            if (s.charAt(n - 6) == '(') {
                s = s.substring(0, n - 6);
                continue;
            }
            if (n >= 7 && s.charAt(n - 7) == ' ' && s.charAt(n - 6) == '(') {
                s = s.substring(0, n - 7);
                continue;
            }
            break;
        }
        return s.trim();
    }

    /** Último "(YYYY)" no título ou -1. Ex.: "foo (1972) bar (2011)" -> 2011. */
    public static int parseLastParenYearFromTitle(String title) {
        if (title == null) {
            return -1;
        }
        Matcher m = Pattern.compile("\\((19\\d{2}|20\\d{2})\\)").matcher(title);
        int last = -1;
        while (m.find()) {
            last = Integer.parseInt(m.group(1));
        }
        return last;
    }

    /**
     * Returns the first 19xx or 20xx run anywhere in the string, so "2011-05-03" gives 2011 and a
     * date without one gives -1.
     */
    public static int parseYearFromReleaseDate(String date) {
        if (date == null) {
            return -1;
        }
        Matcher m = Pattern.compile("(19\\d{2}|20\\d{2})").matcher(date);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        return -1;
    }
}
