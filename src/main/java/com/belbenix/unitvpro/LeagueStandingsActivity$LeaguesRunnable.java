/*
 * Fetches the league list off the UI thread with a GET request that has ten-second connect and
 * read timeouts. It reads the ligas array from the JSON reply and posts a BuildSidebarRunnable to
 * fill the sidebar. Any network, read or parse failure is dropped, which leaves the sidebar empty.
 */
package com.belbenix.unitvpro;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeagueStandingsActivity$LeaguesRunnable implements Runnable {
    final LeagueStandingsActivity activity;

    public LeagueStandingsActivity$LeaguesRunnable(LeagueStandingsActivity a) {
        this.activity = a;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(new StringBuilder().append("https://standings.example/unitv/api.php?action=secure_proxy&resource=ligas").toString());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            SecureApiAuth.apply(conn);
            conn.connect();

            String response;
            try {
                InputStream is = conn.getInputStream();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one string. An empty body yields "", which then fails JSON parsing and
                // lands in the catch.
                Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
                response = s.hasNext() ? s.next() : "";
                s.close();
            } finally {
                conn.disconnect();
            }
            JSONArray leaguesArr = new JSONObject(response).getJSONArray("ligas");

            activity.runOnUiThread(new LeagueStandingsActivity$BuildSidebarRunnable(activity, leaguesArr));
        } catch (Exception e) {
            // Ignora erros de rede e de leitura
        }
    }
}
