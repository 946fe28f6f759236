/*
 * Covers PanelSliderSyncHelper storing the slider banners in XTREAM_PREFS, under keys per kind
 * (PANEL_MOVIE_, PANEL_SERIES_, PANEL_KIDS_) with a COUNT and indexed ID, IMG and TITLE entries.
 * After a forced sync, needsNetworkSync is false. hydrateFromDisk rebuilds the keys after the
 * preferences are wiped. The second test opens the Home's movies tab before PanelBootstrapSync
 * runs, so the banner first shows the catalogue's title and must change once the sync ends.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home banners from the panel slider: stored per kind, restored from the disk copy, and shown on the Home. */
@RunWith(RobolectricTestRunner.class)
public class PanelSliderTest {

    @Test
    public void sliderSyncStoresTheBannersAndTheDiskCopyRestoresThem() {
        StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        // The forced sync fetches the slider whatever the stored state, so the keys below come
        // from this run.
        PanelSliderSyncHelper.syncForced(app);
        SharedPreferences p = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        assertEquals(2, p.getInt("PANEL_MOVIE_BANNER_COUNT", 0));
        assertEquals(201, p.getInt("PANEL_MOVIE_BANNER_ID_0", 0));
        assertEquals(302, p.getInt("PANEL_SERIES_BANNER_ID_1", 0));
        assertEquals("https://image.tmdb.org/t/p/w1280/m1004poster.jpg",
                p.getString("PANEL_KIDS_BANNER_IMG_0", ""));
        assertFalse(PanelSliderSyncHelper.needsNetworkSync(app));

        // Wiping the preferences leaves only the disk copy to supply the values checked next.
        p.edit().clear().commit();
        // hydrateFromDisk returns true when it restored banners from the disk copy.
        assertTrue(PanelSliderSyncHelper.hydrateFromDisk(app));
        assertEquals(202, p.getInt("PANEL_MOVIE_BANNER_ID_1", 0));
        assertEquals("Cidade Sombria", p.getString("PANEL_SERIES_BANNER_TITLE_0", ""));
    }

    @Test
    public void whenThePanelBootstrapEndsTheOpenMoviesTabShowsTheSliderBanner() throws Exception {
        // Loads the catalogue before the Home starts, so the movies tab has a first movie to show.
        StandInCatalogue.load();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().putString("DNS", StandIns.xtreamUrl())
                .putString("USER", StandIns.user()).putString("PASS", StandIns.pass()).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tab_movies).performClick();
        TextView banner = home.findViewById(R.id.tv_banner_title);
        assertEquals("O ÚLTIMO VOO (2023)", banner.getText().toString());   // the catalogue's first movie

        PanelBootstrapSync.startEarly(app);   // the login's panel sync, here ending while Filmes is open
        // Polls for up to 250 rounds of about 20 ms while the sync result reaches the open tab
        // through the main looper.
        for (int i = 0; i < 250 && !"O Último Voo".contentEquals(banner.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("O Último Voo", banner.getText().toString());   // the slider stand-in's first movie
    }
}
