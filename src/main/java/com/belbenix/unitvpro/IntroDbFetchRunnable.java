/*
 * Finds the intro start and end times for one series episode, off the UI thread, and hands them to
 * the player. run first searches the catalog's TMDB proxy for the show's id using a cleaned series
 * name, then looks up the show's IMDb id, and it goes on only when both are found. It then asks
 * the v2 intro API by TMDB id, retries the same API by IMDb id, and finally tries the legacy API,
 * stopping at the first response that parseIntroFromResponse accepts. An accepted window is posted
 * to the activity's UI thread, which stores it in PlayerActivity fields and schedules the intro
 * check. Every failure path returns without signalling anything.
 */
package com.belbenix.unitvpro;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroDbFetchRunnable implements Runnable {
    /**
     * Receives the result; postToIntro writes its intro fields only from its UI thread.
     */
    final PlayerActivity activity;
    private final String seriesName;
    /**
     * season and episode must both be positive, or both intro fetch methods return null before
     * making any request.
     */
    private final int season;
    private final int episode;

    public IntroDbFetchRunnable(PlayerActivity activity, String seriesName, int season, int episode) {
        this.activity = activity;
        this.seriesName = seriesName;
        this.season = season;
        this.episode = episode;
    }

    /**
     * Removes decorations from a title before searching: bracketed tags, anything after a pipe, a
     * parenthesised four-digit year, everything from the first colon on, and a trailing bare
     * four-digit number. Example: "Show Name [4K] (2019): Part 2 | Dub" becomes "Show Name (2019):
     * Part 2 | Dub", then "Show Name (2019): Part 2", then "Show Name: Part 2", and the colon cut
     * leaves "Show Name". A null name is returned unchanged.
     */
    private static String cleanSeriesName(String name) {
        if (name == null) return name;
        String result = name.replaceAll("\\s*\\[[^\\]]*\\]", "");
        result = result.replaceAll("\\s*\\|.*$", "");
        result = result.replaceAll("\\s*\\(\\d{4}\\)", "");
        int colonIndex = result.indexOf(":");
        if (colonIndex >= 0) {
            result = result.substring(0, colonIndex);
        }
        // Runs after the colon cut, so a year left at the end, as in "Show 2019", is also removed.
        // Because \s+ requires a space before the digits, a name that is only a number, such as
        // "1923", is kept.
        result = result.replaceAll("\\s+\\d{4}\\s*$", "");
        return result.trim();
    }

    /**
     * Builds the v2 query from one id plus season and episode and returns the body on HTTP 200.
     * For any other status it returns a non-empty error body instead, so that body still reaches
     * parseIntroFromResponse, which logs an "error" field if one is present. Otherwise, and on any
     * exception, it returns null.
     */
    private String fetchIntroDb(String imdbId, int tmdbId) {
        // Needs at least one id and a positive season and episode; with tmdbId 0 and imdbId null,
        // no request is made.
        if ((tmdbId <= 0 && imdbId == null) || this.season <= 0 || this.episode <= 0) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(IntroDbConfig.API_BASE);
            // A positive TMDB id takes priority even when imdbId is also set, which is why run
            // passes tmdbId 0 to force the imdb_id form.
            if (tmdbId > 0) {
                sb.append("tmdb_id=").append(tmdbId);
            } else {
                sb.append("imdb_id=").append(imdbId);
            }
            sb.append("&season=").append(this.season)
              .append("&episode=").append(this.episode);
            String apiUrl = sb.toString();
            Log.d("IntroDB", apiUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            // The Authorization header is set after SecureApiAuth.apply, so setRequestProperty
            // replaces any Authorization value that apply may have set.
            SecureApiAuth.apply(connection);
            connection.setRequestProperty("Authorization", IntroDbConfig.AUTHORIZATION);
            connection.setRequestProperty("Accept", "application/json");
            // Five-second connect and read limits bound each attempt; run can make up to three
            // intro requests in sequence.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                String body = readStream(connection.getInputStream());
                connection.disconnect();
                return body;
            }
            Log.w("IntroDB", "v2 HTTP " + responseCode + " url=" + apiUrl);
            // Reading the error stream is best effort; an exception here falls through to the
            // disconnect and the null return.
            try {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    String errBody = readStream(errorStream);
                    if (errBody != null && errBody.length() > 0) {
                        Log.w("IntroDB", errBody);
                        connection.disconnect();
                        return errBody;
                    }
                }
            } catch (Exception e) {}
            connection.disconnect();
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The legacy endpoint takes only imdb_id and gets no Authorization or Accept header beyond
     * what SecureApiAuth.apply adds. It returns the body only on HTTP 200, and null for any other
     * status or any exception.
     */
    private String fetchIntroDbLegacy(String imdbId) {
        if (imdbId == null || this.season <= 0 || this.episode <= 0) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(IntroDbConfig.LEGACY_API_BASE);
            sb.append("imdb_id=").append(imdbId);
            sb.append("&season=").append(this.season);
            sb.append("&episode=").append(this.episode);
            String apiUrl = sb.toString();
            Log.d("IntroDB", "legacy " + apiUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            SecureApiAuth.apply(connection);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() == 200) {
                String body = readStream(connection.getInputStream());
                connection.disconnect();
                return body;
            }
            connection.disconnect();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Asks the catalog's TMDB proxy for the show's external ids and accepts imdb_id only if it is
     * non-empty and starts with "tt". A non-positive tmdbId skips the request. A non-200 status,
     * unparsable JSON or any exception falls through to the warning and returns null.
     */
    private String getImdbId(int tmdbId) {
        if (tmdbId > 0) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("https://catalog.example/unitv/api.php");
                sb.append("?action=tmdb_proxy");
                sb.append("&resource=tv/").append(tmdbId).append("/external_ids");
                String url = sb.toString();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                SecureApiAuth.apply(connection);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != 200) {
                    connection.disconnect();
                } else {
                    String body = readStream(connection.getInputStream());
                    connection.disconnect();
                    // The empty default means a missing key yields "", which the length check then
                    // rejects.
                    String imdbId = new JSONObject(body).optString("imdb_id", "");
                    if (imdbId != null && imdbId.length() != 0 && imdbId.startsWith("tt")) {
                        return imdbId;
                    }
                }
            } catch (Exception e) {}
        }
        Log.w("IntroDB", "IMDB: no tt id for TMDB show");
        return null;
    }

    /**
     * Clamps a missing (-1) or negative start to 0, so a window with only end_ms starts at 0 ms.
     * For example, -1 becomes 0 and 12000 stays 12000.
     */
    private static long normalizeIntroStart(long startMs) {
        if (startMs != -1 && startMs >= 0) {
            return startMs;
        }
        return 0;
    }

    /**
     * Accepts three response shapes and returns true only after posting a window: an "intro" array
     * whose first element has end_ms, a "segments" array with an entry whose segment_type is
     * "intro" and that has end_ms, or an "intro" object. end_ms must be above 0, and start_ms is
     * normalized. A null response, a non-empty "error" field, a JSON failure or no usable end_ms
     * returns false.
     */
    private boolean parseIntroFromResponse(String response) {
        if (response == null) {
            Log.w("IntroDB", "IntroDB: empty response");
            return false;
        }
        try {
            JSONObject root = new JSONObject(response);
            String error = root.optString("error", "");
            if (error.length() > 0) {
                Log.w("IntroDB", "IntroDB API: " + error);
                return false;
            }
            JSONArray introArray = root.optJSONArray("intro");
            // segments is read only when "intro" is not an array. Once segments is non-empty, the
            // method returns false if no intro segment qualifies, and the intro-object check is
            // not reached.
            if (introArray == null) {
                JSONArray segments = root.optJSONArray("segments");
                if (segments != null && segments.length() > 0) {
                    for (int i = 0; i < segments.length(); i++) {
                        JSONObject segment = segments.optJSONObject(i);
                        if (segment != null && "intro".equals(segment.optString("segment_type", ""))) {
                            long introStart = segment.optLong("start_ms", -1);
                            long introEnd = segment.optLong("end_ms", -1);
                            if (introEnd > 0 && introEnd != -1) {
                                postToIntro(normalizeIntroStart(introStart), introEnd);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            } else if (introArray.length() > 0) {
                // Only the first element of the intro array is read; later entries are ignored.
                JSONObject firstIntro = introArray.optJSONObject(0);
                if (firstIntro != null) {
                    long introStart = firstIntro.optLong("start_ms", -1);
                    long introEnd = firstIntro.optLong("end_ms", -1);
                    if (introEnd > 0 && introEnd != -1) {
                        postToIntro(normalizeIntroStart(introStart), introEnd);
                        return true;
                    }
                }
            }
            // Reached when the intro array is empty or its first element does not qualify, or when
            // segments is missing or empty. optJSONObject returns null unless "intro" is an
            // object.
            JSONObject introObject = root.optJSONObject("intro");
            if (introObject != null) {
                long introStart = introObject.optLong("start_ms", -1);
                long introEnd = introObject.optLong("end_ms", -1);
                if (introEnd > 0 && introEnd != -1) {
                    Log.d("IntroDB", "intro " + introStart + "-" + introEnd + "ms");
                    postToIntro(normalizeIntroStart(introStart), introEnd);
                    return true;
                }
            }
            Log.w("IntroDB", "IntroDB: intro segment null in response");
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Switches to the activity's UI thread and drops the result if the activity is finishing or
     * destroyed. Otherwise it writes the start, the end and the fetched flag before calling
     * scheduleIntroCheck, so the check runs against the new window.
     */
    private void postToIntro(final long startMs, final long endMs) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayerActivity playerActivity = activity;
                if (playerActivity.isFinishing() || playerActivity.isDestroyed()) {
                    return;
                }
                playerActivity.introStartMs = startMs;
                playerActivity.introEndMs = endMs;
                playerActivity.introFetched = true;
                Log.d("IntroDB", "intro window " + playerActivity.introStartMs + "-" + playerActivity.introEndMs + "ms");
                PlayerActivity.scheduleIntroCheck(playerActivity);
            }
        });
    }

    /**
     * Concatenates lines with no separators, because readLine strips line breaks, so multi-line
     * text loses its newlines. It decodes with the platform default charset, and closing the
     * reader also closes the underlying stream.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            sb.append(line);
        }
        bufferedReader.close();
        return sb.toString();
    }

    /**
     * Searches TV shows through the catalog proxy with the cleaned name, first in pt-BR and then
     * in en-US if pt-BR gives no positive id. It returns the id of the first result, or 0, so only
     * the top match decides the show. A non-200 status on the pt-BR request returns 0 at once
     * without trying en-US.
     */
    private int searchTmdbId() {
        try {
            if (this.seriesName == null || this.seriesName.length() == 0) {
                return 0;
            }
            String query = cleanSeriesName(this.seriesName);
            Log.d("IntroDB", "TMDB search: " + query);
            // Encoded once and reused for both language queries.
            String encoded = URLEncoder.encode(query, "UTF-8");

            StringBuilder ptSb = new StringBuilder();
            ptSb.append("https://catalog.example/unitv/api.php");
            ptSb.append("?action=tmdb_proxy");
            ptSb.append("&resource=search/tv");
            ptSb.append("&query=").append(encoded);
            ptSb.append("&language=pt-BR");
            String ptUrl = ptSb.toString();

            HttpURLConnection connection = (HttpURLConnection) new URL(ptUrl).openConnection();
            SecureApiAuth.apply(connection);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return 0;
            }
            String body = readStream(connection.getInputStream());
            connection.disconnect();
            JSONArray results = new JSONObject(body).optJSONArray("results");
            if (results != null && results.length() > 0) {
                JSONObject first = results.optJSONObject(0);
                if (first != null) {
                    int foundId = first.optInt("id", -1);
                    if (foundId > 0) {
                        Log.d("IntroDB", "TMDB id=" + foundId);
                        return foundId;
                    }
                }
            }

            Log.d("IntroDB", "TMDB pt-BR vazio, retry en-US");
            StringBuilder enSb = new StringBuilder();
            enSb.append("https://catalog.example/unitv/api.php");
            enSb.append("?action=tmdb_proxy");
            enSb.append("&resource=search/tv");
            enSb.append("&query=").append(encoded);
            enSb.append("&language=en-US");
            String enUrl = enSb.toString();

            connection = (HttpURLConnection) new URL(enUrl).openConnection();
            SecureApiAuth.apply(connection);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
            } else {
                String enBody = readStream(connection.getInputStream());
                connection.disconnect();
                JSONArray enResults = new JSONObject(enBody).optJSONArray("results");
                if (enResults != null && enResults.length() > 0) {
                    JSONObject enFirst = enResults.optJSONObject(0);
                    if (enFirst != null) {
                        int enFoundId = enFirst.optInt("id", -1);
                        if (enFoundId > 0) {
                            Log.d("IntroDB", "TMDB id=" + enFoundId + " (en-US)");
                            return enFoundId;
                        }
                    }
                }
            }
            Log.w("IntroDB", "TMDB: no results");
            return 0;
        } catch (Exception e) {
            Log.w("IntroDB", "TMDB search error");
            return 0;
        }
    }

    @Override
    public void run() {
        try {
            int tmdbId = searchTmdbId();
            if (tmdbId <= 0) {
                return;
            }
            String imdbId = getImdbId(tmdbId);
            if (imdbId == null) {
                return;
            }
            Log.d("IntroDB", "IMDB " + imdbId);
            // Try the v2 API by TMDB id, then by IMDB id, then fall back to the legacy API.
            String responseV2 = fetchIntroDb(imdbId, tmdbId);
            if (responseV2 != null && parseIntroFromResponse(responseV2)) {
                return;
            }
            // Both ids were already checked above, so this retry runs whenever the first v2
            // attempt did not post a window.
            if (tmdbId > 0 && imdbId != null) {
                Log.d("IntroDB", "v2 tmdb falhou, retry imdb_id");
                String responseV2Retry = fetchIntroDb(imdbId, 0);
                if (responseV2Retry != null && parseIntroFromResponse(responseV2Retry)) {
                    return;
                }
            }
            Log.d("IntroDB", "v2 sem intro, fallback api.introdb.app");
            // Last attempt; its parse result is not checked because nothing follows it.
            String responseLegacy = fetchIntroDbLegacy(imdbId);
            if (responseLegacy != null) {
                parseIntroFromResponse(responseLegacy);
            }
        } catch (Exception e) {}
    }
}
