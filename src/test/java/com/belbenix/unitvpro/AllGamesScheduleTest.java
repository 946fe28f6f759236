package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

/** The all-games schedule on the games stand-in: three games today, River Plate x Boca Juniors (1004) tomorrow. */
@RunWith(RobolectricTestRunner.class)
public class AllGamesScheduleTest {

    @Test
    public void anotherDateListsItsGamesAReminderIsSetAndAGameOpens() throws Exception {
        StandIns.start();
        AllGamesScheduleActivity a = Robolectric.buildActivity(AllGamesScheduleActivity.class).setup().get();
        ViewGroup list = a.findViewById(R.id.ags_list);
        await(() -> list.getChildCount() == 3);

        ViewGroup dates = a.findViewById(R.id.ags_dates);
        // The third child of the date strip is tomorrow's chip; clicking it narrows the list from
        // three cards to one.
        assertEquals("Amanhã", ((TextView) dates.getChildAt(2)).getText().toString());
        dates.getChildAt(2).performClick();
        await(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("River Plate", ((TextView) card.findViewById(R.id.tv_game_home)).getText().toString());

        View reminder = card.findViewById(R.id.reminder_btn);
        // Focus is placed on the reminder button before the click, so the click runs with that
        // view focused.
        shadowOf(a).setCurrentFocus(reminder);
        reminder.performClick();
        assertTrue(reminder.isSelected());
        // A reminder is stored in the GAMES_REMINDERS preferences under the game id as a string
        // key, 1004 here, with the value agendado.
        assertEquals("agendado", a.getSharedPreferences("GAMES_REMINDERS", Context.MODE_PRIVATE).getString("1004", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("River Plate x Boca Juniors"));

        card.performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(GameMatchDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the whole game as JSON in GAME_MATCH_JSON; only its id field
        // is checked.
        assertTrue(details.getStringExtra("GAME_MATCH_JSON").contains("\"id\":1004"));
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, so it gives up
     * after about 10 seconds of sleep without failing; the assertion that follows reports the
     * timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
