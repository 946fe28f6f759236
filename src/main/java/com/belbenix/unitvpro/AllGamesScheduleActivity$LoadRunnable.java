/*
 * Fetches one day's games schedule off the UI thread: run sends an authenticated GET for the given
 * date with ten-second connect and read timeouts, reads the whole response as UTF-8 text and posts
 * it to the activity through ApplyRunnable. The apply step runs on every path, with an empty body
 * when the request fails.
 */
package com.belbenix.unitvpro;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class AllGamesScheduleActivity$LoadRunnable implements Runnable {
    final AllGamesScheduleActivity activity;
    final String dateIso;

    public AllGamesScheduleActivity$LoadRunnable(AllGamesScheduleActivity activity, String dateIso) {
        this.activity = activity;
        this.dateIso = dateIso;
    }

    @Override // java.lang.Runnable
    public void run() {
        String body = "";
        try {
            String baseUrl = "https://api.unitv.example/unitv/api.php?action=secure_proxy&resource=jogos&date=" + dateIso + "&detalhes=1";
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
            SecureApiAuth.apply(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            SecureApiAuth.apply(conn);
            conn.connect();
            String json;
            try {
                InputStream in = conn.getInputStream();
                Scanner s = new Scanner(in, "UTF-8");
                // The \A delimiter makes next() return the whole stream as one token; an empty
                // stream leaves hasNext false and keeps the empty body.
                s.useDelimiter("\\A");
                json = s.hasNext() ? s.next() : body;
                s.close();
            } finally {
                // Disconnecting in finally releases the connection even when reading throws.
                conn.disconnect();
            }
            this.activity.runOnUiThread(new AllGamesScheduleActivity$ApplyRunnable(this.activity, json, this.dateIso));
        } catch (Throwable th) {
            this.activity.runOnUiThread(new AllGamesScheduleActivity$ApplyRunnable(this.activity, body, this.dateIso));
        }
    }
}
