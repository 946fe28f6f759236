package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Movie categories, movie details and series details against the Xtream stand-in, as a finished login leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class VodScreensTest {
    private final Context app = UnitVApp.getInstance();
    private String base;

    @Before
    public void setUp() {
        StandIns.start();
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        base = StandIns.xtreamUrl() + "/%s/" + StandIns.user() + "/" + StandIns.pass() + "/";
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void movieCategoryListsItsMovies() throws Exception {
        Intent intent = new Intent(app, MovieCategoryActivity.class)
                .putExtra("CATEGORY_ID", "11").putExtra("CATEGORY_NAME", "Lançamentos");
        Activity a = Robolectric.buildActivity(MovieCategoryActivity.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_movie_list);
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        assertEquals("Filmes > Lançamentos", text(a, R.id.tv_movie_category_path));
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals("O Último Voo (2023)", text(rv.getChildAt(0), R.id.tv_name));
        rv.getChildAt(1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(202, next.getIntExtra("STREAM_ID", -1));
    }

    @Test
    public void movieDetailsShowTheInfoAndPlayOpensThePlayerOnTheMovie() throws Exception {
        Intent intent = new Intent(app, MovieDetailsActivity.class).putExtra("STREAM_ID", 203)
                .putExtra("MOVIE_NAME", "Noite de Tempestade (2021)").putExtra("CONTAINER", "mkv")
                .putExtra("CATEGORY_ID", "14");
        Activity a = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        await(() -> text(a, R.id.tv_genres_list).equals("Ação, Terror"));
        assertEquals("Noite de Tempestade (2021)", text(a, R.id.tv_title));
        assertEquals("Director : Gil Prado", text(a, R.id.tv_director));
        assertTrue(text(a, R.id.tv_synopsis).contains("Uma noite de tempestade isola uma pequena cidade."));

        a.findViewById(R.id.btn_full_screen).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(String.format(base, "movie") + "203.mkv", play.getStringExtra("VIDEO_URL"));
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
    }

    @Test
    public void seriesDetailsListSeasonsAndEpisodesAndAnEpisodePlays() throws Exception {
        Intent intent = new Intent(app, SeriesDetailsActivity.class).putExtra("SERIES_ID", 301)
                .putExtra("SERIES_NAME", "Cidade Sombria (2022)").putExtra("CATEGORY_ID", "21");
        Activity a = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        RecyclerView seasons = a.findViewById(R.id.rv_seasons);
        RecyclerView episodes = a.findViewById(R.id.rv_episodes);
        await(() -> episodes.getAdapter() != null);
        assertEquals("S2 - E4", text(a, R.id.tv_season_count));
        assertEquals(1, seasons.getAdapter().getItemCount());
        assertEquals(4, episodes.getAdapter().getItemCount());

        episodes.measure(0, 0);
        episodes.layout(0, 0, 1000, 200);
        episodes.getChildAt(0).findViewById(R.id.layout_episode_item).performClick();
        a.findViewById(R.id.btn_full_screen).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(String.format(base, "series") + "30111.mp4", play.getStringExtra("VIDEO_URL"));
    }
}
