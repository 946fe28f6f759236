package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home banners from the panel slider: stored per kind, and restored from the disk copy. */
@RunWith(RobolectricTestRunner.class)
public class PanelSliderTest {

    @Test
    public void sliderSyncStoresTheBannersAndTheDiskCopyRestoresThem() {
        StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        PanelSliderSyncHelper.syncForced(app);
        SharedPreferences p = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        assertEquals(2, p.getInt("PANEL_MOVIE_BANNER_COUNT", 0));
        assertEquals(201, p.getInt("PANEL_MOVIE_BANNER_ID_0", 0));
        assertEquals(302, p.getInt("PANEL_SERIES_BANNER_ID_1", 0));
        assertEquals("https://image.tmdb.org/t/p/w1280/m1004poster.jpg",
                p.getString("PANEL_KIDS_BANNER_IMG_0", ""));
        assertFalse(PanelSliderSyncHelper.needsNetworkSync(app));

        p.edit().clear().commit();
        assertTrue(PanelSliderSyncHelper.hydrateFromDisk(app));
        assertEquals(202, p.getInt("PANEL_MOVIE_BANNER_ID_1", 0));
        assertEquals("Cidade Sombria", p.getString("PANEL_SERIES_BANNER_TITLE_0", ""));
    }
}
