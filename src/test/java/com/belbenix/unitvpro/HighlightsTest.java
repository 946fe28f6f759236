package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The highlights ("Novidades") strip shows the panel's slider artworks, movies then series. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {

    private static String title(MainActivity main, int displayIndex) {
        int slot = NovidadesStripHelper.physicalSlotForDataIndex(displayIndex);
        return ((TextView) NovidadesGridHelper.findChild(main, slot, "nov_tv_title")).getText().toString();
    }

    @Test
    public void highlightsStripShowsThePanelArtworks() throws Exception {
        StandInCatalogue.load();
        Context app = UnitVApp.getInstance();
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        MainTabWarmupHelper.warmupDuringSync(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        MainGridLayoutHelper.ensureBrowseTabLayering(main, "tab_highlights", false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, NovidadesStripHelper.getCarouselItemCount());
        assertEquals("O Último Voo (2023)", title(main, 0));
        assertEquals("Cidade Sombria", title(main, 2));
        assertEquals("https://image.tmdb.org/t/p/w500/m1001backdrop.jpg",
                NovidadesStripHelper.getStripPosterUrlForDisplayIndex(main, 0));
    }
}
