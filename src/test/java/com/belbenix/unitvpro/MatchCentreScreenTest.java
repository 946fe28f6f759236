/*
 * Reaches GameMatchDetailsActivity in three ways. A normal launch with GAME_MATCH_JSON checks that
 * onCreate stops early. A bare create(), followed by a hand-set layout and gameMatch, feeds
 * mergeAndRefreshDetailsUi a patch fetched through GamesPanelClient. The ApiDetailsRunnable poller
 * runs on a thread of its own. The patch test finds its views by child index in the inflated
 * layout, so any change to how the pitch, timeline or table panels are built shifts those indexes.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The match centre's screen code behind the signature check (which refuses, so the screen stops
 * before its layout): on the layout onCreate would set, a patch from the games stand-in for game
 * 1001 (live, 30', a home goal at 12') fills score, line-ups, pitch, events and the league table.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchCentreScreenTest {

    @Test
    public void theSignatureCheckKeepsTheMatchCentreClosed() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GameMatchDetailsActivity.class)
                .putExtra("GAME_MATCH_JSON", "{\"id\":1001,\"status\":\"ao_vivo\"}");
        GameMatchDetailsActivity a = Robolectric.buildActivity(GameMatchDetailsActivity.class, open).create().get();
        // Neither the layout root nor gameMatch exists, so onCreate returned before both.
        assertNull(a.findViewById(R.id.md_root));
        assertNull(a.gameMatch);
    }

    @Test
    public void anApiPatchFillsScoreLineupsEventsAndTheLeagueTable() throws Exception {
        // The servers must run before GamesPanelClient.getJson fetches the patch for game 1001.
        StandIns.start();
        GameMatchDetailsActivity a = Robolectric.buildActivity(GameMatchDetailsActivity.class).create().get();
        a.setContentView(R.layout.activity_game_match_details);
        a.gameMatch = new JSONObject("{\"id\":1001,\"time1_nome\":\"Flamengo\",\"time2_nome\":\"Palmeiras\"}");
        ((TextView) a.findViewById(R.id.md_tv_home)).setText("Flamengo");
        ((TextView) a.findViewById(R.id.md_tv_away)).setText("Palmeiras");
        // The patch is merged into the hand-set gameMatch, which holds only the id and team names,
        // and the views are refreshed from the result.
        a.mergeAndRefreshDetailsUi(new JSONObject(GamesPanelClient.getJson("jogo", "id=1001")));

        // The score line leads the date-time text, with a newline after it.
        assertTrue(text(a.findViewById(R.id.md_tv_datetime)).startsWith("1 - 0\n"));
        assertTrue(text(a.findViewById(R.id.md_tv_esc)).contains("10 M Rafael Souza"));
        // The pitch is the first child of the ScrollView's single child in the details panel.
        ViewGroup pitch = (ViewGroup) ((ViewGroup) ((ScrollView) a.findViewById(R.id.md_panel_det)).getChildAt(0)).getChildAt(0);
        assertEquals("Rafael Souza", text(pitch.getChildAt(26 + 7)));
        assertEquals(View.VISIBLE, pitch.getChildAt(97 + 7).getVisibility());
        ViewGroup timeline = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.md_panel_class))
                .getChildAt(2)).getChildAt(1)).getChildAt(0));
        ViewGroup firstEvent = (ViewGroup) timeline.getChildAt(0);
        assertEquals(View.VISIBLE, firstEvent.getVisibility());
        assertEquals("12'", text(((ViewGroup) firstEvent.getChildAt(1)).getChildAt(1)));
        // Event slots beyond those in the patch stay hidden.
        assertEquals(View.GONE, timeline.getChildAt(2).getVisibility());

        // The click switches to the table tab. The table text arrives later, so it is polled until
        // the ► marker appears.
        a.onClick(a.findViewById(R.id.md_tab_class));
        TextView table = (TextView) ((ViewGroup) a.findViewById(R.id.md_panel_class)).getChildAt(0);
        for (int i = 0; i < 500 && !text(table).contains("►"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The ► marker is expected on the Flamengo line, at position 1 with 27.
        assertTrue(text(table).contains("► 1 Flamengo  27\n"));
    }

    @Test
    public void aFailedPollLeavesThePollerWaitingForItsNextRound() throws Exception {
        StandIns.start();
        GameMatchDetailsActivity a = Robolectric.buildActivity(GameMatchDetailsActivity.class).create().get();
        a.gameMatch = new JSONObject("{\"id\":999}");   // a game the stand-in answers 404 for
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The runnable runs on a plain thread whose handler records any uncaught exception, so a
        // crash shows up in the assertion.
        Thread poll = new Thread(new GameMatchDetailsActivity$ApiDetailsRunnable(a));
        poll.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        poll.start();
        // Waits up to about 10 s for the thread to end or to reach TIMED_WAITING, the sleep
        // between polls.
        for (int i = 0; i < 500 && poll.isAlive() && poll.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(20);
        }
        assertTrue(poll.isAlive());   // sleeping until the next poll
        // The interrupt ends the poller's sleep so the thread does not outlive the test.
        poll.interrupt();
        assertNull(crash.get());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
