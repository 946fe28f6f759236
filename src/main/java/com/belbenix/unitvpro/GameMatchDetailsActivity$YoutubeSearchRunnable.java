/*
 * Searches for a live YouTube stream for a match on a background thread. Team names from the match
 * JSON are stripped of suffixes, and a few are swapped for aliases. The names and the league are
 * encoded into a proxy search request, and a channel hint is added when the match names a channel.
 * A reply with status ok and an embed URL that is long enough and not an ad is posted as a
 * YoutubeUiRunnable. When the activity and match are present, every other outcome, including any
 * exception, posts YoutubeLoadingHideRunnable instead, so the loading view is cleared either way.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.StrictMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;

class GameMatchDetailsActivity$YoutubeSearchRunnable implements Runnable {
    final GameMatchDetailsActivity activity;
    private final JSONObject gameJson;

    GameMatchDetailsActivity$YoutubeSearchRunnable(GameMatchDetailsActivity activity, JSONObject gameJson) {
        this.activity = activity;
        this.gameJson = gameJson;
    }

    @Override // java.lang.Runnable
    public void run() {
        Activity runnableActivity;
        // With no activity or no match JSON, the method returns without posting anything to the UI
        // thread.
        if (this.activity != null && this.gameJson != null) {
            try {
                // Lifts StrictMode limits for this thread so the blocking network calls below are
                // not flagged.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                String time1 = this.gameJson.optString("time1_nome", "");
                String time2 = this.gameJson.optString("time2_nome", "");
                String liga = this.gameJson.optString("liga_nome", "");
                // Case-insensitive. Removes a trailing (F) or (W) tag, or a trailing separate F or
                // W word, together with the spaces around it.
                String cleanTime1 = time1.replaceAll("(?i)\\s*\\((f|w)\\)\\s*$|(?i)\\s+(f|w)$", "").trim();
                String cleanTime2 = time2.replaceAll("(?i)\\s*\\((f|w)\\)\\s*$|(?i)\\s+(f|w)$", "").trim();
                // Swaps two fixed full names for short aliases, then drops one trailing club
                // suffix, age tag such as U20 or Sub-20, or feminine marker. Example: "X FC U20"
                // becomes "X FC", because only the part at the very end matches.
                String searchTime1 = cleanTime1.replaceAll("(?i)^ac\\s+milan$", "Milan").replaceAll("(?i)^inter\\s+milano$|^internazionale$", "Inter").replaceAll("(?i)\\s+(fc|cf|ec|sc|ac)$|(?i)\\s+u\\d+$|(?i)\\s+sub[- ]?\\d+$|(?i)\\s+feminino$|(?i)\\s+feminina$", "").trim();
                String searchTime2 = cleanTime2.replaceAll("(?i)^ac\\s+milan$", "Milan").replaceAll("(?i)^inter\\s+milano$|^internazionale$", "Inter").replaceAll("(?i)\\s+(fc|cf|ec|sc|ac)$|(?i)\\s+u\\d+$|(?i)\\s+sub[- ]?\\d+$|(?i)\\s+feminino$|(?i)\\s+feminina$", "").trim();
                // URLEncoder uses form encoding, so spaces become plus signs in the query.
                String encT1 = URLEncoder.encode(searchTime1, "UTF-8");
                String encT2 = URLEncoder.encode(searchTime2, "UTF-8");
                String encLiga = URLEncoder.encode(liga, "UTF-8");
                StringBuilder apiUrlBuilder = new StringBuilder();
                apiUrlBuilder.append("https://api.matchcenter.example/unitv/api.php?action=secure_proxy");
                apiUrlBuilder.append("&endpoint=youtube_live_scrape");
                apiUrlBuilder.append("&time1=").append(encT1);
                apiUrlBuilder.append("&time2=").append(encT2);
                apiUrlBuilder.append("&liga=").append(encLiga);
                String canalRaw = this.gameJson.optString("canal", "");
                String canalSearch = canalRaw;
                // Lower-cased with Locale.ROOT only for matching. A value that matches nothing is
                // sent in its original case.
                String canalLower = canalSearch.toLowerCase(Locale.ROOT);
                // A known channel substring replaces the raw value with a fixed search term, and
                // the first match in this order wins. An unmatched value is sent as given, and an
                // empty one adds no parameter.
                if (canalLower.contains("goat")) {
                    canalSearch = "goat";
                } else if (canalLower.contains("caz")) {
                    canalSearch = "cazetv";
                } else if (canalLower.contains("nsports")) {
                    canalSearch = "nsports";
                } else if (canalLower.contains("xsports")) {
                    canalSearch = "xsports";
                } else if (canalLower.contains("dazn")) {
                    canalSearch = "dazn";
                } else if (canalLower.contains("twitch")) {
                    canalSearch = "twitch";
                } else if (canalLower.contains("cbf")) {
                    canalSearch = "cbf tv";
                } else if (canalLower.contains("uol")) {
                    canalSearch = "uol";
                }
                if (canalSearch.length() > 0) {
                    // The channel parameter is optional; skip it if it cannot be encoded
                    try {
                        String encCanal = URLEncoder.encode(canalSearch, "UTF-8");
                        apiUrlBuilder.append("&canal=").append(encCanal);
                    } catch (Exception e3) {
                    }
                }
                String apiUrl = apiUrlBuilder.toString();
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                SecureApiAuth.apply(conn);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestMethod("GET");
                SecureApiAuth.apply(conn);
                conn.connect();
                String response;
                try {
                    InputStream in = conn.getInputStream();
                    Scanner scanner = new Scanner(in, "UTF-8");
                    scanner.useDelimiter("\\A");
                    response = scanner.hasNext() ? scanner.next() : "";
                    scanner.close();
                } finally {
                    conn.disconnect();
                }
                // An empty body skips parsing and falls through to the loading-hide post.
                if (response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    String statusStr = json.optString("status", "");
                    if ("ok".equals(statusStr)) {
                        String embed = json.optString("embed", "");
                        String videoId = json.optString("video_id", "");
                        // A non-empty video_id takes priority over embed and builds the embed URL
                        // from the id.
                        if (videoId.length() > 0) {
                            embed = "https://www.youtube.com/embed/" + videoId;
                        }
                        // Values of 5 characters or fewer, including an empty embed, count as not
                        // found.
                        if (embed.length() > 5) {
                            String embedLower = embed.toLowerCase(Locale.ROOT);
                            // An embed whose lower-cased URL names an ad host or ad unit is
                            // treated as not found.
                            boolean isAd = embedLower.contains("googleads") || embedLower.contains("doubleclick") || embedLower.contains("adunit");
                            if (!isAd) {
                                json.optString("titulo", "");
                                this.activity.runOnUiThread(new GameMatchDetailsActivity$YoutubeUiRunnable(this.activity, embed));
                                // Returning here is what stops the loading-hide runnable from also
                                // being posted after a success.
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
            }
            runnableActivity = this.activity;
        } else {
            return;
        }
        // Reached after an empty body, a status other than ok, a rejected embed, or any caught
        // exception.
        runnableActivity.runOnUiThread(new GameMatchDetailsActivity$YoutubeLoadingHideRunnable(this.activity));
    }
}
