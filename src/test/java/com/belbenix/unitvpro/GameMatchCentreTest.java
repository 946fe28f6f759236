/*
 * Calls the match-centre helpers directly on JSON fetched through GamesPanelClient, without any
 * screen of the app. They cover status and score formatting, the lineup columns with event icons,
 * the stats block, the list card's time line and the IPTV playback gate. A bare Activity only
 * supplies the Context for the views the helpers build.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The match centre's helpers on the games stand-in's match (resource=jogo): game 1001 is live,
 * 30 minutes in, with a home goal at 12' and an away booking at 25'; 1002 ended 2-1.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMatchCentreTest {

    @Test
    public void theHelpersFillScoreEventsLineupsAndStatsOfALiveMatch() throws Exception {
        StandIns.start();
        // Every helper below gets this same parsed object, so all assertions in this test read one
        // fetched match.
        JSONObject game = new JSONObject(GamesPanelClient.getJson("jogo", "id=1001"));
        assertTrue(GameStatusHelper.isEffectivelyLive(game));
        // Only the prefix is fixed. For a live match the center text is the score, a line break,
        // then more text, while the finished match below has no second line.
        assertTrue(GameMatchDetailsHeaderHelper.formatCenter(game).startsWith("1 - 0\n"));
        assertEquals("Em andamento", GameMatchDetailsHeaderHelper.formatStatus(game));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout body = new LinearLayout(activity);
        // Adds one child per side to body, home at index 0 and away at index 1. Each child holds
        // the list of player rows as its first child, which is the structure columnText walks.
        GameMatchXRayLineupHelper.populatePanelColumns(body, activity, game);
        assertEquals(2, body.getChildCount());
        String home = columnText(body, 0);
        String away = columnText(body, 1);
        // A row reads the shirt number, two spaces, the name, then one icon per event. The home
        // scorer's row ends with one icon and the booked away player's row with another.
        assertTrue(home.contains("10  Rafael Souza \u26bd\n"));
        assertTrue(away.contains("2  Diego Lima \uD83D\uDFE8\n"));
        // Guards against an icon landing on the wrong player: another home player must not carry
        // the scorer's icon.
        assertFalse(home.contains("Pedro Henrique \u26bd"));

        LinearLayout stats = new LinearLayout(activity);
        assertTrue(GameMatchStatsHelper.populateXRay(stats, activity, game));
        // The first child added is the possession row, with the value at index 0 and the label at
        // index 1.
        ViewGroup possession = (ViewGroup) stats.getChildAt(0);
        assertEquals("58%", ((TextView) possession.getChildAt(0)).getText().toString());
        assertEquals("Posse de bola", ((TextView) possession.getChildAt(1)).getText().toString());
    }

    @Test
    public void aFinishedMatchShowsItsFinalScoreAndNoLiveState() throws Exception {
        StandIns.start();
        JSONObject game = new JSONObject(GamesPanelClient.getJson("jogo", "id=1002"));
        assertFalse(GameStatusHelper.isEffectivelyLive(game));
        assertEquals("2 - 1", GameMatchDetailsHeaderHelper.formatCenter(game));
        assertEquals("Encerrado", GameMatchDetailsHeaderHelper.formatStatus(game));
        // For a finished match, the list card's time line shows the score in the same form as the
        // header.
        assertEquals("2 - 1", GameListCardHelper.formatTimeLine(game));
    }

    @Test
    public void playbackGoesOnAtHalftimeAndStopsForALiveStatusHoursAfterKickoff() throws Exception {
        // A halftime status alone, with no kickoff time, still allows playback.
        assertTrue(GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(new JSONObject("{\"status\":\"halftime\"}")));
        Calendar kickoff = Calendar.getInstance();
        kickoff.add(Calendar.HOUR_OF_DAY, -7);
        // The kickoff is set seven hours back and formatted as HH:mm on the local clock; at 21:40
        // this gives 14:40. A match still marked live that long after kickoff counts as stale, so
        // the gate refuses playback.
        String horario = String.format("%02d:%02d", kickoff.get(Calendar.HOUR_OF_DAY), kickoff.get(Calendar.MINUTE));
        JSONObject stale = new JSONObject().put("status", "ao_vivo").put("horario", horario);
        assertFalse(GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(stale));
    }

    private static String columnText(LinearLayout body, int column) {
        // Each column's first child is its row list. Every row's text is followed by a newline,
        // which is why the asserts above end in \n.
        ViewGroup list = (ViewGroup) ((ViewGroup) body.getChildAt(column)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return sb.toString();
    }
}
