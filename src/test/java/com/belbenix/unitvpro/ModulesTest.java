/*
 * Checks ModuleLoadingActivity's routing. Given EXTRA_MODULE, it finishes and starts the module's
 * activity with a URL extra, and the karaoke activity loads that URL in its WebView. GamesActivity
 * is driven from its system list, through the search box, to a card click that starts the emulator
 * with core, title and ROM extras. waitFor idles the main looper between 20 ms sleeps, for at most
 * 500 rounds, and is package-visible so other tests can use it.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The karaoke and retro-games modules, configured by the hub config and served by the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    @Before
    public void setUp() {
        // Every test reads configuration from the running servers, so they are started first.
        StandIns.start();
    }

    @Test
    public void karaokeModuleOpensItsPageFromTheHubConfig() {
        Intent page = moduleOpens("karaoke");
        assertEquals(KaraokeTvActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://songs.example/app/", page.getStringExtra("URL"));
        KaraokeTvActivity karaoke = Robolectric.buildActivity(KaraokeTvActivity.class, page).setup().get();
        // The WebView must have loaded exactly the URL passed in the intent.
        assertEquals("https://songs.example/app/", shadowOf(webViewOf(karaoke)).getLastLoadedUrl());

        Intent games = moduleOpens("games");
        assertEquals(EventsActivity.class.getName(), games.getComponent().getClassName());
        assertEquals("https://games.portal.example/retrogamesv2/", games.getStringExtra("URL"));
    }

    @Test
    public void retroGamesListLoadsAndOpensTheEmulatorWithTheGamesCoreAndRom() {
        GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();
        RecyclerView grid = games.findViewById(R.id.rv_game_grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);   // the first system's games

        ((EditText) games.findViewById(R.id.et_games_search)).setText("castelo");
        games.findViewById(R.id.btn_games_search).performClick();
        // Waits for the adapter and the laid-out children to both reach one, so getChildAt(0) is
        // the search result.
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();

        Intent emulator = shadowOf(games).getNextStartedActivity();
        assertEquals(EmulatorJsActivity.class.getName(), emulator.getComponent().getClassName());
        assertEquals("snes", emulator.getStringExtra("CORE"));
        assertEquals("Castelo Perdido", emulator.getStringExtra("TITLE"));
        assertEquals("https://games.portal.example/retrogamesv2/roms/castelo-perdido.sfc",
                emulator.getStringExtra("ROM_URL"));
    }

    /**
     * The loading activity finishes itself once it has routed; the intent it started is then
     * returned for checks.
     */
    private static Intent moduleOpens(String module) {
        Intent in = new Intent().putExtra(ModuleLoadingActivity.EXTRA_MODULE, module);
        Activity loading = Robolectric.buildActivity(ModuleLoadingActivity.class, in).setup().get();
        waitFor(loading::isFinishing);
        return shadowOf(loading).getNextStartedActivity();
    }

    private static WebView webViewOf(Activity a) {
        // Relies on the WebView being the first child of android.R.id.content.
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Fails the test if done is still false after the last round.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
