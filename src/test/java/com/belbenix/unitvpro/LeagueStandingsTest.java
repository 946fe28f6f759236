/*
 * The screen never sets its layout, so the test sets it, wires the fields that onCreate would set,
 * and runs the leagues loader by hand. It waits for the first league's table and checks the top
 * row. Then it clicks the third league in the sidebar and waits for a single knockout-note row.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * League standings against the games stand-in. The signature check refuses, so the screen stops
 * before its layout; its loaders are run behind it, on the layout that onCreate would set.
 */
@RunWith(RobolectricTestRunner.class)
public class LeagueStandingsTest {

    @Test
    public void theFirstLeagueTableFillsAndACupWithoutTableShowsTheKnockoutNote() throws Exception {
        StandIns.start();
        LeagueStandingsActivity a = Robolectric.buildActivity(LeagueStandingsActivity.class).create().get();
        // A null list shows that onCreate stopped before setContentView.
        assertNull(a.findViewById(R.id.ls_list));

        a.setContentView(R.layout.activity_league_standings);
        // The loaders read these fields, so they are assigned by hand; a field left null would
        // fail inside the runnable.
        a.sidebar = a.findViewById(R.id.ls_sidebar);
        a.standingsList = a.findViewById(R.id.ls_list);
        a.tvHeader = a.findViewById(R.id.ls_header);
        // The runnable runs on the test thread and fills the sidebar before it returns. The table
        // arrives later, hence awaitRows.
        new LeagueStandingsActivity$LeaguesRunnable(a).run();
        assertEquals(3, a.sidebar.getChildCount());
        awaitRows(a, 6);
        assertEquals("Brasileirão Série A", a.tvHeader.getText().toString());
        ViewGroup first = (ViewGroup) a.standingsList.getChildAt(0);
        assertEquals("1", text(first, R.id.item_std_pos));
        assertEquals("Flamengo", text(first, R.id.item_std_name));
        assertEquals("27", text(first, R.id.item_std_pts));
        // A positive goal difference keeps its plus sign.
        assertEquals("+15", text(first, R.id.item_std_sg));

        a.sidebar.getChildAt(2).performClick();
        awaitRows(a, 1);
        assertEquals("Copa do Brasil", a.tvHeader.getText().toString());
        assertTrue(((TextView) a.standingsList.getChildAt(0)).getText().toString().contains("Mata-Mata"));
    }

    /**
     * Returns once the list has the expected number of rows and the header differs from its value
     * on entry. The header check keeps an old table with the same row count from passing as the
     * new one. After 500 rounds of 20 ms it returns anyway and leaves the asserts to report.
     */
    private static void awaitRows(LeagueStandingsActivity a, int rows) throws InterruptedException {
        String header = a.tvHeader.getText().toString();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (a.standingsList.getChildCount() == rows && !header.equals(a.tvHeader.getText().toString())) return;
            Thread.sleep(20);
        }
    }

    private static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
