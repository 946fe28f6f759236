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

/** The home's anime grid takes the series of the anime categories first. */
@RunWith(RobolectricTestRunner.class)
public class AnimeGridTest {

    @Test
    public void animeGridPutsTheAnimeCategorySeriesFirst() throws Exception {
        StandInCatalogue.load();
        UnitVApp.getInstance().getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AnimeGridHelper.bindAnimeGrid(main);
        // Idling the main looper lets queued main-thread work run before the title and poster
        // count are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Ninja Estelar (2019)", ((TextView) main.findViewById(R.id.tv_anime1_title)).getText().toString());
        assertEquals(3, AnimeGridHelper.countBoundAnimePosters(main));
    }
}
