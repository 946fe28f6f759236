/*
 * Records history by creating the movie details screen and then the series details screen, calling
 * create() only. It then opens HistoryActivity and checks the order, reopening an entry and
 * clearing. The movie is created first, so a newest-first list must show the series on top.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history lists what was watched, newest first, opens it again, and is cleared on request. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static String name(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void historyListsTheWatchedTitlesNewestFirstAndClears() {
        Context app = UnitVApp.getInstance();
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        // Only create() runs, so the history entry must be written during onCreate.
        Robolectric.buildActivity(MovieDetailsActivity.class, new Intent(app, MovieDetailsActivity.class)
                .putExtra("STREAM_ID", 201).putExtra("MOVIE_NAME", "O Último Voo (2023)")
                .putExtra("CONTAINER", "mp4").putExtra("CATEGORY_ID", "11")).create();
        Robolectric.buildActivity(SeriesDetailsActivity.class, new Intent(app, SeriesDetailsActivity.class)
                .putExtra("SERIES_ID", 301).putExtra("SERIES_NAME", "Cidade Sombria (2022)")
                .putExtra("CATEGORY_ID", "21")).create();

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView rv = history.findViewById(R.id.rv_history_content);
        // A RecyclerView adds no children until it is measured and laid out. A 1000x1000 pass
        // makes both rows exist, so getChildAt works.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Cidade Sombria (2022)", name(rv, 0));
        assertEquals("O Último Voo (2023)", name(rv, 1));
        // Child 1 is the older entry, the movie, so reopening must target MovieDetailsActivity
        // with STREAM_ID 201.
        rv.getChildAt(1).performClick();
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(201, again.getIntExtra("STREAM_ID", 0));

        history.findViewById(R.id.btn_clear).performClick();
        // The count is read right after the click with no looper run, so the clear must act
        // synchronously.
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
