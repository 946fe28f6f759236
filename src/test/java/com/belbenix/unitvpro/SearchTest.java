/*
 * Drives SearchActivity over the catalogue that StandInCatalogue.load puts into DataHolder. For
 * each query the test types into the search box and drains the main looper so the results list
 * updates. It then clicks the only result row and captures the Intent that click starts. There is
 * one query each for a channel, a movie and a series, and a last query that must match nothing.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The global search finds channels, movies and series of the catalogue, adult titles left out. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set by the test before openOnlyResult runs; the helper reads its views.
     */
    private SearchActivity search;

    /** Types the query and opens the only result; returns the screen it starts. */
    private Intent openOnlyResult(String query) {
        ((EditText) search.findViewById(R.id.et_search)).setText(query);
        // Runs pending main-thread work so the search has reacted to the new text before the total
        // is read.
        ShadowLooper.idleMainLooper();
        RecyclerView rv = search.findViewById(R.id.rv_search_results);
        // Requiring exactly one result makes child 0 the match under test.
        assertEquals("Total: 1", ((TextView) search.findViewById(R.id.tv_total_results)).getText().toString());
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        rv.getChildAt(0).performClick();
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void searchFindsAChannelAMovieAndASeriesButNoAdultTitle() throws Exception {
        // The catalogue has to be in DataHolder before the activity is built, so the search has
        // data to look through.
        StandInCatalogue.load();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();

        Intent channel = openOnlyResult("jornal");
        assertEquals(MainActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(104, channel.getIntExtra("PLAY_CHANNEL_ID", 0));

        // An upper-case query is expected to find the movie, so matching must ignore case.
        Intent movie = openOnlyResult("CORRIDA");
        assertEquals(MovieDetailsActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(202, movie.getIntExtra("STREAM_ID", 0));

        Intent series = openOnlyResult("ninja");
        assertEquals(SeriesDetailsActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(302, series.getIntExtra("SERIES_ID", 0));

        ((EditText) search.findViewById(R.id.et_search)).setText("noite quente");
        assertEquals("Total: 0", ((TextView) search.findViewById(R.id.tv_total_results)).getText().toString());
    }
}
