/*
 * Loads a league table on a background thread and posts the formatted text to a TextView through
 * ApplyClassRunnable. It builds the request from the slug and reads the whole body. Each row of
 * the tabela array becomes position, team and points under a header that names the league, and
 * rows matching the home or away team are marked. An empty slug or a reply without tabela gives
 * the unavailable message, and any failure inside the request leaves the error message.
 */
package com.belbenix.unitvpro;

import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

class GameMatchDetailsActivity$LoadClassRunnable implements Runnable {
    final GameMatchDetailsActivity activity;
    final String away;
    final String home;
    final String leagueName;
    final String slug;
    final TextView tv;

    public GameMatchDetailsActivity$LoadClassRunnable(GameMatchDetailsActivity activity, String slug, String leagueName, String home, String away, TextView tv) {
        this.activity = activity;
        this.slug = slug;
        this.leagueName = leagueName;
        this.home = home;
        this.away = away;
        this.tv = tv;
    }

    @Override // java.lang.Runnable
    public void run() {
        String resultText;
        // slug must be non-null. An empty slug skips the network entirely and shows the
        // unavailable message.
        if (this.slug.length() <= 0) {
            resultText = "Classificação indisponível para esta competição.";
        } else {
            // Set before the request so that any exception caught silently below leaves this error
            // text as the result.
            resultText = "Erro ao carregar classificação.";
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("https://api.matchcenter.example/unitv/api.php?action=secure_proxy&resource=tabela&liga=");
                urlBuilder.append(this.slug);
                URL url = new URL(urlBuilder.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String response;
                try {
                    SecureApiAuth.apply(conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    SecureApiAuth.apply(conn);
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    // The \A delimiter returns the whole body as one token. An empty body becomes
                    // an empty string, which the JSONObject constructor rejects, so it also ends
                    // with the error text.
                    Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    try {
                        response = s.hasNext() ? s.next() : "";
                    } finally {
                        s.close();
                    }
                } finally {
                    conn.disconnect();
                }
                JSONObject root = new JSONObject(response);
                if (root.has("tabela")) {
                    JSONArray table = root.getJSONArray("tabela");
                    String leagueName = this.leagueName;
                    String home = this.home;
                    // Locale.ROOT keeps lower-casing independent of the device language, so name
                    // matching behaves the same everywhere.
                    Locale locale = Locale.ROOT;
                    String homeLower = home.toLowerCase(locale);
                    String awayLower = this.away.toLowerCase(locale);
                    StringBuilder resultBuilder = new StringBuilder();
                    resultBuilder.append("━━ ").append(leagueName).append(" ━━\n\n");
                    resultBuilder.append("#   Nome               Pts\n");
                    for (int i = 0; i < table.length(); i++) {
                        JSONObject row = table.optJSONObject(i);
                        // Entries that are not objects are skipped. Missing fields become empty
                        // strings, so a row can still print with blanks.
                        if (row != null) {
                            String pos = row.optString("pos", "");
                            String team = row.optString("team", "");
                            String pts = row.optString("pts", "");
                            String teamLower = team.toLowerCase(Locale.ROOT);
                            // Matching is case-insensitive and works by containment in either
                            // direction. For example, home "city" matches row team "city united".
                            // An empty name is excluded, because an empty string is contained in
                            // every string and would mark every row.
                            boolean highlight = !teamLower.isEmpty() && ((!homeLower.isEmpty() && (teamLower.contains(homeLower) || homeLower.contains(teamLower))) || (!awayLower.isEmpty() && (teamLower.contains(awayLower) || awayLower.contains(teamLower))));
                            if (highlight) {
                                // Marked rows get a pointer prefix and one space after the
                                // position. Other rows use two spaces.
                                resultBuilder.append("► ").append(pos).append(" ").append(team).append("  ").append(pts).append("\n");
                            } else {
                                resultBuilder.append(pos).append("  ").append(team).append("  ").append(pts).append("\n");
                            }
                        }
                    }
                    resultText = resultBuilder.toString();
                } else {
                    resultText = "Classificação indisponível para esta competição.";
                }
            } catch (Exception e2) {
            }
        }
        // Reached whether the request succeeded, was skipped or failed inside the try, so the
        // TextView gets a message in each of those cases.
        this.activity.runOnUiThread(new GameMatchDetailsActivity$ApplyClassRunnable(this.tv, resultText));
    }
}
