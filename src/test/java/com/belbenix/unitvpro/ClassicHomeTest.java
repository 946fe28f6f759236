/*
 * Opens the classic-theme home after a finished login and waits for the live channels to load in
 * the background. It then clicks the second category row and checks that the channel list has one
 * row per group from ChannelGrouping, not one row per stream.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The classic home, started behind a finished login, lists the live channels in groups. */
@RunWith(RobolectricTestRunner.class)
public class ClassicHomeTest {

    @Test
    public void classicHomeListsLiveGroups() {
        StandIns.start();
        // The credentials are written before the activity is built, so its setup() start already
        // finds a finished login. commit() writes at once, unlike apply().
        RuntimeEnvironment.getApplication().getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        ClassicThemeActivity home = Robolectric.buildActivity(ClassicThemeActivity.class).setup().get();
        RecyclerView categories = home.findViewById(R.id.rv_categories);
        // The load runs off the main thread. Waiting for more than two category rows, a non-empty
        // DataHolder and at least two laid-out children makes sure that getChildAt(1) below
        // exists.
        ModulesTest.waitFor(() -> categories.getAdapter().getItemCount() > 2 && DataHolder.INSTANCE.getLiveStreams().size() > 0
                && categories.getChildCount() > 1);

        categories.getChildAt(1).performClick();   // "Todos os Canais"
        RecyclerView channels = home.findViewById(R.id.rv_channels);
        ModulesTest.waitFor(() -> channels.getChildCount() > 0);
        // The expected count comes from the same grouping over the same DataHolder list. So the
        // test checks that the adapter uses the grouping, not the grouping rules themselves.
        int groups = ChannelGrouping.INSTANCE.group(DataHolder.INSTANCE.getLiveStreams()).size();
        assertEquals(groups, channels.getAdapter().getItemCount());
        assertTrue(groups < DataHolder.INSTANCE.getLiveStreams().size());   // variants of a channel share a row
        assertEquals("Todos os Canais", ((TextView) home.findViewById(R.id.tv_selected_category)).getText().toString());
    }
}
