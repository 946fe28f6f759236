/*
 * Fetches one league's table by slug on a background thread, decides how applyStandings should
 * group it, and posts the result to the UI thread. Failures are swallowed, so the screen keeps
 * whatever it showed before.
 */
package com.belbenix.unitvpro;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeagueStandingsActivity$LoadRunnable implements Runnable {
    final LeagueStandingsActivity activity;
    final String slug;
    final String name;

    public LeagueStandingsActivity$LoadRunnable(LeagueStandingsActivity a, String s, String n) {
        this.activity = a; this.slug = s; this.name = n;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(new StringBuilder().append("https://standings.example/unitv/api.php?action=secure_proxy&resource=tabela&liga=").append(this.slug).toString());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            SecureApiAuth.apply(conn);
            conn.connect();

            InputStream is = conn.getInputStream();
            Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
            String response = s.hasNext() ? s.next() : "";
            s.close();
            conn.disconnect();
            JSONObject resp = new JSONObject(response);

            JSONArray tabelaArr = new JSONArray();
            // Knockout is the default, so an error reply, a missing tabela key or the copa_brasil
            // slug all end up showing the knockout message.
            int groupSize = LeagueStandingsActivity.GROUP_KNOCKOUT;

            boolean ehPontosCorridos = !this.slug.equals("copa_brasil") && !resp.has("error") && resp.has("tabela");
            if (ehPontosCorridos) {
                tabelaArr = resp.getJSONArray("tabela");
                // An empty tabela also stays knockout. When the first row has a non-empty grupo,
                // grouping follows that field; otherwise the table is shown as one regular list.
                if (tabelaArr.length() != 0) {
                    JSONObject first = tabelaArr.optJSONObject(0);
                    boolean temGrupoCampo = (first != null) && !first.optString("grupo", "").isEmpty();
                    groupSize = temGrupoCampo
                            ? LeagueStandingsActivity.GROUP_BY_FIELD
                            : LeagueStandingsActivity.GROUP_REGULAR;
                }
            }

            // The display name goes along rather than the slug, so applyStandings can drop replies
            // for a league that is no longer the latest request.
            activity.runOnUiThread(
                    new LeagueStandingsActivity$ApplyRunnable(activity, this.name, tabelaArr, groupSize));
        } catch (Exception e) {
            // Ignora erros de rede e de leitura
        }
    }
}
