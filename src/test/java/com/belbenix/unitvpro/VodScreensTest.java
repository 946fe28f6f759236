/*
 * Tests the movie and series screens against the Xtream endpoints from StandIns, with credentials
 * written to XTREAM_PREFS before each test. Each test builds a screen from an Intent carrying the
 * extras it reads, waits with await for its asynchronous loads, and lays out lists so their rows
 * exist. It then checks the shown text and the Intent a click starts, including a player URL built
 * from base. Further tests cover the subtitle formatter, a suggestion picked during a TMDB lookup,
 * the saved playback position, history order and the VOD year filter. Some of them first fill
 * DataHolder with StandInCatalogue.load.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Movie categories, movie details and series details against the Xtream stand-in, as a finished login leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class VodScreensTest {
    private final Context app = UnitVApp.getInstance();
    /**
     * A format string with one %s for the path segment, movie or series, to which the file name is
     * appended.
     */
    private String base;

    @Before
    public void setUp() {
        StandIns.start();
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        // For example, String.format(base, "movie") + "203.mkv" gives DNS/movie/user/pass/203.mkv.
        base = StandIns.xtreamUrl() + "/%s/" + StandIns.user() + "/" + StandIns.pass() + "/";
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds 20 ms apart, about 30 s, then asserts the condition so a timeout fails
        // here rather than at a later check.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same lookup within a row view, for list items.
     */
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
        // measure(0, 0) is UNSPECIFIED in both directions; the explicit layout that follows makes
        // the rows exist as children.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals("O Último Voo (2023)", text(rv.getChildAt(0), R.id.tv_name));
        // The second row is movie 202, so its click opens MovieDetailsActivity with that
        // STREAM_ID.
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
        // Waits until the movie info has loaded, judged by the genres text.
        await(() -> text(a, R.id.tv_genres_list).equals("Ação, Terror"));
        assertEquals("Noite de Tempestade (2021)", text(a, R.id.tv_title));
        assertEquals("Director : Gil Prado", text(a, R.id.tv_director));
        assertTrue(text(a, R.id.tv_synopsis).contains("Uma noite de tempestade isola uma pequena cidade."));
        // the TMDB proxy's country and runtime (movie 1003: PT, 90 minutes)
        await(() -> text(a, R.id.tv_subtitle).equals("PT | 2021 | 1h 30min | Filme"));

        a.findViewById(R.id.btn_full_screen).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The movie URL takes the CONTAINER extra as its extension, giving 203.mkv.
        assertEquals(String.format(base, "movie") + "203.mkv", play.getStringExtra("VIDEO_URL"));
        // The player is also built from that Intent, so its setup must complete without throwing.
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
    }

    @Test
    public void aDurationInMinutesOrInHoursAndMinutesShowsAsHoursAndMinutes() {
        // Both 90 and 1:30 come out as 1h 30min, and only the year of the release date is kept.
        assertEquals("2021 | 1h 30min | Filme", DetailsMetaFormatter.buildStreamingSubtitle("2021-10-31", "90", "Filme"));
        assertEquals("2021 | 1h 30min | Filme", DetailsMetaFormatter.buildStreamingSubtitle("2021-10-31", "1:30", "Filme"));
    }

    @Test
    public void aSuggestionPickedAtOnceKeepsItsTitle() throws Exception {
        // The catalogue is loaded into DataHolder before either details screen is built.
        StandInCatalogue.load();
        Intent intent = new Intent(app, MovieDetailsActivity.class).putExtra("STREAM_ID", 203)
                .putExtra("MOVIE_NAME", "Noite de Tempestade (2021)").putExtra("CONTAINER", "mkv");
        Activity seen = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        await(() -> text(seen, R.id.tv_subtitle).endsWith("Filme"));   // its TMDB id is known from now on

        // Only create runs here, so the post below is queued before start and resume and fires as
        // the screen first shows.
        ActivityController<MovieDetailsActivity> again = Robolectric.buildActivity(MovieDetailsActivity.class, intent).create();
        Activity a = again.get();
        a.getWindow().getDecorView().post(() -> {   // picked as the screen shows, while the movie's TMDB lookup runs
            RecyclerView rv = a.findViewById(R.id.rv_suggested);
            // A very wide layout makes every suggestion a child, so the row can be found by its
            // title.
            rv.layout(0, 0, 5000, 1000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (text(rv.getChildAt(i), R.id.tv_name).equals("Rota de Fuga (2025)")) rv.getChildAt(i).performClick();
            }
        });
        again.start().resume().visible();
        // Loops only while the picked title is still shown, up to 100 rounds; the test passes only
        // if a late lookup answer does not change the title back.
        for (int i = 0; i < 100 && text(a, R.id.tv_title).equals("Rota de Fuga (2025)"); i++) {   // 2 s for the lookup's answer
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Rota de Fuga (2025)", text(a, R.id.tv_title));
    }

    @Test
    public void seriesDetailsListSeasonsAndEpisodesAndAnEpisodePlays() throws Exception {
        Intent intent = new Intent(app, SeriesDetailsActivity.class).putExtra("SERIES_ID", 301)
                .putExtra("SERIES_NAME", "Cidade Sombria (2022)").putExtra("CATEGORY_ID", "21");
        Activity a = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        RecyclerView seasons = a.findViewById(R.id.rv_seasons);
        RecyclerView episodes = a.findViewById(R.id.rv_episodes);
        // Waits only until the episode adapter exists, and the counts are read right after.
        await(() -> episodes.getAdapter() != null);
        // The header reads S2 - E4 while one season is listed with four episodes.
        assertEquals("S2 - E4", text(a, R.id.tv_season_count));
        assertEquals(1, seasons.getAdapter().getItemCount());
        assertEquals(4, episodes.getAdapter().getItemCount());

        episodes.measure(0, 0);
        episodes.layout(0, 0, 1000, 200);
        // The click targets the inner view with id layout_episode_item, which selects the first
        // episode; the full-screen button then plays it.
        episodes.getChildAt(0).findViewById(R.id.layout_episode_item).performClick();
        a.findViewById(R.id.btn_full_screen).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Episode URLs use the series path and the episode's id with its extension, here
        // 30111.mp4.
        assertEquals(String.format(base, "series") + "30111.mp4", play.getStringExtra("VIDEO_URL"));
    }
    private Activity openMovie(int streamId) {
        // The name is just Movie plus the id, and the container is mp4, so URLs end in id.mp4.
        Intent intent = new Intent(app, MovieDetailsActivity.class).putExtra("STREAM_ID", streamId)
                .putExtra("MOVIE_NAME", "Movie " + streamId).putExtra("CONTAINER", "mp4");
        return Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void playbackPositionIsSavedAndOfferedAgain() throws Exception {
        Activity details = openMovie(202);
        details.findViewById(R.id.btn_full_screen).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();

        // the stand-in's streams last a second: this session stops at 1:35 on a server that went away
        String gone = "http://" + System.getProperty("stubs.ip", "127.0.0.1") + ":1/movie/x/y/202.mp4";
        // START_POSITION of 95 000 ms is 1:35; VIDEO_URLS holds only the unreachable URL, so no
        // other variant plays.
        Intent interrupted = new Intent(play).putExtra("VIDEO_URL", gone).putExtra("START_POSITION", 95_000L)
                .putStringArrayListExtra("VIDEO_URLS", new java.util.ArrayList<>(List.of(gone)));
        // Running the player through pause, stop and destroy has to save the position that the
        // details screen shows next.
        Robolectric.buildActivity(PlayerActivity.class, interrupted).setup().pause().stop().destroy();

        Activity again = openMovie(202);
        // The saved 95 000 ms shows as Parou em 1:35, and the play button then reads Continuar.
        await(() -> text(again, R.id.tv_watch_progress).startsWith("Parou em 1:35"));
        assertEquals("Continuar", text(again, R.id.btn_full_screen));

        // Opening the player on the original Intent is expected to show a dialog offering to
        // resume at the saved 1:35.
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("salva aos 1:35"));
    }

    @Test
    public void historyRecordsWhatWasWatchedLatestFirst() throws Exception {
        // History starts empty so the count below is exact.
        HistoryManager.INSTANCE.clearHistory(app);
        openMovie(201);
        Intent series = new Intent(app, SeriesDetailsActivity.class).putExtra("SERIES_ID", 302)
                .putExtra("SERIES_NAME", "Ninja Estelar (2019)");
        Robolectric.buildActivity(SeriesDetailsActivity.class, series).setup();
        // Opening 201 a second time leaves 2 entries, not 3: the repeat replaces its older entry
        // and puts it first, ahead of series 302.
        openMovie(201);

        List<HistoryItem> history = HistoryManager.INSTANCE.getHistory(app);
        assertEquals(2, history.size());
        assertEquals(201, history.get(0).getId());
        assertEquals(ContentType.VOD, history.get(0).getType());
        assertEquals(302, history.get(1).getId());
        assertEquals(ContentType.SERIES, history.get(1).getType());
    }
    @Test
    public void vodFilterKeepsTheTitlesOfTheChosenYear() throws Exception {
        StandInCatalogue.load();
        // The filter screen reads the loaded catalogue; all is the unfiltered count, compared
        // again at the end.
        Activity a = Robolectric.buildActivity(UnitvVodFilterActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_filter_results);
        int all = rv.getAdapter().getItemCount();

        // Year 2025 leaves a single title, and the header counts it as (1).
        a.findViewById(R.id.filter_year_2025).performClick();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Filtro: Todos • Todos da aba (1)", text(a, R.id.tv_filter_title));
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals("Rota de Fuga (2025)", text(rv.getChildAt(0), R.id.tv_home_title));

        // Year 2026 leaves none; choosing A to Z order then brings back every title, so that
        // choice is expected to drop the year filter.
        a.findViewById(R.id.filter_year_2026).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        a.findViewById(R.id.filter_order_az).performClick();
        assertEquals(all, rv.getAdapter().getItemCount());
    }
    @Test
    public void seriesCategoryListsItsSeries() throws Exception {
        Intent intent = new Intent(app, SeriesCategoryActivity.class)
                .putExtra("CATEGORY_ID", "21").putExtra("CATEGORY_NAME", "Séries Drama");
        Activity a = Robolectric.buildActivity(SeriesCategoryActivity.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_series_list);
        // Category 21 holds a single series, 301, which the row's click must open.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        assertEquals("Séries > Séries Drama", text(a, R.id.tv_series_category_path));
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals("Cidade Sombria (2022)", text(rv.getChildAt(0), R.id.tv_name));
        rv.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(301, next.getIntExtra("SERIES_ID", -1));
    }
}
