/*
 * Builds a logged-in home with the catalogue loaded and the tab warm-up run. It then checks the
 * panel's slider artworks in two places. The highlights strip is read through its mapping from
 * display index to slot, and the series banner is checked for its title and for opening the series
 * details.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The panel's slider artworks on the home: the highlights ("Novidades") strip and the main banners. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {

    private static String title(MainActivity main, int displayIndex) {
        // The display order and the physical slot in the grid differ, so the index is mapped to a
        // slot before the child is looked up by name.
        int slot = NovidadesStripHelper.physicalSlotForDataIndex(displayIndex);
        return ((TextView) NovidadesGridHelper.findChild(main, slot, "nov_tv_title")).getText().toString();
    }

    private static MainActivity loggedInHome() throws Exception {
        StandInCatalogue.load();
        Context app = UnitVApp.getInstance();
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        MainTabWarmupHelper.warmupDuringSync(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void highlightsStripShowsThePanelArtworks() throws Exception {
        MainActivity main = loggedInHome();

        MainGridLayoutHelper.ensureBrowseTabLayering(main, "tab_highlights", false);
        // Runs the main-looper tasks due within the next two simulated seconds before the strip is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, NovidadesStripHelper.getCarouselItemCount());
        assertEquals("O Último Voo (2023)", title(main, 0));
        // The series sits at display index 2, not 1, among the four items.
        assertEquals("Cidade Sombria", title(main, 2));
        assertEquals("https://image.tmdb.org/t/p/w500/m1001backdrop.jpg",
                NovidadesStripHelper.getStripPosterUrlForDisplayIndex(main, 0));
    }

    @Test
    public void seriesBannerShowsTheSliderSeriesAndOpensIt() throws Exception {
        MainActivity main = loggedInHome();
        // The forced sync runs before the banner refresh, which then shows the slider's series.
        PanelSliderSyncHelper.syncForced(main);

        PanelMainBannerHelper.refreshSeriesBannerOnTabShow(main);
        assertEquals("Cidade Sombria",
                ((TextView) main.findViewById(R.id.tv_series_banner_title)).getText().toString());
        main.findViewById(R.id.card_series_banner).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), details.getComponent().getClassName());
        // 0 is the default here, so a missing SERIES_ID extra fails this assert.
        assertEquals(301, details.getIntExtra("SERIES_ID", 0));
    }
}
