/*
 * Starts the home behind a saved Xtream login and switches to the games tab through the helper
 * that reacts to focus. It then waits for the dynamic list to fill from the background load. Cards
 * are found by their home team's text and checked for the live banner and the time line. The time
 * line shows minute and half for the live game and the final score for the finished one.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Home's games tab on the games stand-in, started behind the login (XTREAM_PREFS set): today
 * lists 1001 (live, 1-0), 1002 (finished 2-1) and 1003 (later today).
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTabTest {

    @Test
    public void theGamesTabListsTodaysGamesWithLiveAndFinishedState() throws Exception {
        UnitVApp app = UnitVApp.getInstance();
        // Committed before the activity is built, so its start finds a logged-in account.
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainCategoryTabSwitchHelper.switchOnFocus(main, main.findViewById(R.id.tab_games));

        ViewGroup list = main.findViewById(id(main, "games_dynamic_list"));
        // await gives up silently after about ten seconds, so a list that never fills fails later,
        // at card(), rather than here.
        await(() -> list.getChildCount() >= 3);   // tomorrow's game joins them when the background merge lands first
        assertEquals(View.VISIBLE, main.findViewById(id(main, "games_grid")).getVisibility());
        View live = card(list, "Flamengo");
        assertEquals(View.VISIBLE, live.findViewById(R.id.itemTvLiveBanner).getVisibility());
        // For the live game, 30 minutes into the first half, the text ends like 30' · 1T.
        assertTrue(text(live, R.id.itemTvTime).endsWith("' · 1T"));
        View finished = card(list, "Corinthians");
        assertEquals(View.GONE, finished.findViewById(R.id.itemTvLiveBanner).getVisibility());
        assertEquals("2 - 1", text(finished, R.id.itemTvTime));
    }

    private static int id(MainActivity main, String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    private static View card(ViewGroup list, String home) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on exact equality with the home name; the first card that matches is
            // returned.
            if (home.equals(text(list.getChildAt(i), R.id.tv_game_home))) return list.getChildAt(i);
        }
        // Fails with the missing name instead of returning null, so a missing card is reported
        // plainly.
        throw new AssertionError("no card for " + home);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Runs up to 500 rounds of main-looper idle plus a 20 ms sleep, about ten seconds. It returns
     * without failing when time runs out and leaves the asserts to report.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results, which the next idle()
            // then runs.
            Thread.sleep(20);
        }
    }
}
