/*
 * Polls the match API on a background thread once a minute for the match whose id is in the
 * activity's gameMatch JSON. Each valid reply goes to the UI thread through an
 * ApiDetailsUiRunnable. The activity and its match are read again at the start of every round.
 * Polling stops when gameMatch is null, when the id is negative, when the activity is finishing,
 * or when the sleep is interrupted. A failed request costs only that round.
 */
package com.belbenix.unitvpro;

import android.os.StrictMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

class GameMatchDetailsActivity$ApiDetailsRunnable implements Runnable {
    final GameMatchDetailsActivity activity;

    GameMatchDetailsActivity$ApiDetailsRunnable(GameMatchDetailsActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        GameMatchDetailsActivity match;
        URL url;
        while (true) {
            match = this.activity;
            // Checked at the start of every round, so clearing gameMatch stops polling at the next
            // wake-up.
            if (match == null || match.gameMatch == null) {
                return;
            }
            // An id that is missing or can't be read as an int gives -1, which ends the loop. An
            // id of 0 is accepted.
            int partidaId = this.activity.gameMatch.optInt("id", -1);
            if (partidaId < 0) {
                return;
            }
            // When the helper reports a skip, no request is made this round, but the loop still
            // sleeps and polls again later.
            if (!GameMatchApiPollHelper.shouldSkipApiPoll(partidaId)) {
                try {
                    // Lifts StrictMode limits for this thread so the blocking network calls below
                    // are not flagged.
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                    url = new URL("https://api.matchcenter.example/unitv/api.php?action=secure_proxy&resource=jogo&id=" + partidaId);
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
                        // The \A delimiter matches only at the start of the input, so next()
                        // returns the whole body as one token. An empty body has no token and
                        // becomes an empty string.
                        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                        response = s.hasNext() ? s.next() : "";
                        s.close();
                    } finally {
                        conn.disconnect();
                    }
                    if (response.length() != 0) {
                        JSONObject updated = new JSONObject(response);
                        // Only a reply with a non-negative id is forwarded, so a JSON object
                        // without an id never reaches the UI.
                        if (updated.optInt("id", -1) >= 0) {
                            this.activity.runOnUiThread(new GameMatchDetailsActivity$ApiDetailsUiRunnable(this.activity, updated));
                        }
                    }
                } catch (Exception e) {
                    // Failures are ignored for this round; the next poll retries after the wait
                    e.printStackTrace();
                }
            }
            // match is the reference read at the top of this round, not a fresh read.
            if (match == null || match.isFinishing()) {
                return;
            } else {
                try {
                    // 60000 ms makes a one-minute gap between the end of one round and the start
                    // of the next.
                    Thread.sleep(60000L);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
