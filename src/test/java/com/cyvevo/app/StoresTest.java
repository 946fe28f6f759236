/*
 * Robolectric tests that write through the app's Kotlin store objects, reached from Java through
 * INSTANCE, and read the values back on the application context. Some tests also write raw
 * preferences or files themselves, to check how the stores parse bad input and how the legacy wipe
 * behaves.
 */
package com.cyvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvevo.app.data.AdultCategoryConfig;
import com.cyvevo.app.data.AdultPinStore;
import com.cyvevo.app.data.AppConfig;
import com.cyvevo.app.data.BrowsePoster;
import com.cyvevo.app.data.BrowsePosters;
import com.cyvevo.app.data.FavoritesStore;
import com.cyvevo.app.data.GameReminder;
import com.cyvevo.app.data.GameReminderStore;
import com.cyvevo.app.data.Highlight;
import com.cyvevo.app.data.HubCache;
import com.cyvevo.app.data.LastWatchedStore;
import com.cyvevo.app.data.LegacyDataWipe;
import com.cyvevo.app.data.LiveStreamFormat;
import com.cyvevo.app.data.LoadCategoryIdKt;
import com.cyvevo.app.data.P2pSettings;
import com.cyvevo.app.data.SessionStore;
import com.cyvevo.app.data.VodFavoritesStore;

import java.io.File;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stores give back what was saved, and forget it when cleared. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * JUnit builds a new instance for each test, so each test fetches the application context
     * afresh.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void channelAndVodFavoritesAreKeptAndCleared() {
        FavoritesStore.INSTANCE.save(ctx, Set.of(3, 5));
        assertEquals(Set.of(3, 5), FavoritesStore.INSTANCE.load(ctx));
        FavoritesStore.INSTANCE.clear(ctx);
        assertTrue(FavoritesStore.INSTANCE.load(ctx).isEmpty());
        // Puts a JSON array with a non-number element into FAVORITES_PREFS under
        // favorite_channels; load must still give an empty set rather than fail.
        ctx.getSharedPreferences("FAVORITES_PREFS", 0).edit().putString("favorite_channels", "[1,\"x\"]").commit();
        assertTrue(FavoritesStore.INSTANCE.load(ctx).isEmpty());

        // toggle returns the new state: the first call adds id 7 under the true flag, so it gives
        // true, and the second call removes it, so it gives false; the same id under the false
        // flag stays absent, so the two flags keep separate sets.
        assertTrue(VodFavoritesStore.INSTANCE.toggle(ctx, true, 7));
        assertTrue(VodFavoritesStore.INSTANCE.isFavorite(ctx, true, 7));
        assertFalse(VodFavoritesStore.INSTANCE.isFavorite(ctx, false, 7));
        assertFalse(VodFavoritesStore.INSTANCE.toggle(ctx, true, 7));
        assertFalse(VodFavoritesStore.INSTANCE.isFavorite(ctx, true, 7));
    }

    @Test
    public void lastWatchedSessionReminderAndSettingsReturnWhatWasSaved() throws InterruptedException {
        LastWatchedStore.INSTANCE.saveChannel(ctx, 42);
        LastWatchedStore.INSTANCE.saveCategory(ctx, "12");
        assertEquals(Integer.valueOf(42), LastWatchedStore.INSTANCE.loadChannelId(ctx));
        // The category is saved as the string "12" but comes back as the Integer 12 through the
        // suspend function loadCategoryId; runBlocking runs that call from Java, and the lambda
        // passes the continuation on as its second argument.
        assertEquals(Integer.valueOf(12), BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> LoadCategoryIdKt.loadCategoryId(ctx, cont)));
        LastWatchedStore.INSTANCE.clear(ctx);
        assertNull(LastWatchedStore.INSTANCE.loadChannelId(ctx));

        SessionStore.INSTANCE.save(ctx, "ana", "pw", "http://tv.example");
        // A save with a blank username must not replace the stored session, so load still gives
        // the first save's three values.
        SessionStore.INSTANCE.save(ctx, " ", "other", "http://tv.example");
        assertEquals(new SessionStore.Session("ana", "pw", "http://tv.example"), SessionStore.INSTANCE.load(ctx));
        SessionStore.INSTANCE.clear(ctx);
        assertNull(SessionStore.INSTANCE.load(ctx));

        GameReminder reminder = new GameReminder("{}", "2025-05-01", "16:00", "Flamengo x Vasco");
        GameReminderStore.INSTANCE.save(ctx, reminder);
        assertEquals(reminder, GameReminderStore.INSTANCE.load(ctx));
        GameReminderStore.INSTANCE.clear(ctx);
        assertNull(GameReminderStore.INSTANCE.load(ctx));

        // With no PIN ever set, currentPin gives the default 0000.
        assertEquals("0000", AdultPinStore.INSTANCE.currentPin(ctx));
        AdultPinStore.INSTANCE.setPin(ctx, "1234");
        assertEquals("1234", AdultPinStore.INSTANCE.currentPin(ctx));
        // P2P starts enabled, and toggle returns the new state, false; the label then names the
        // direct IPTV mode.
        assertTrue(P2pSettings.INSTANCE.isEnabled(ctx));
        assertFalse(P2pSettings.INSTANCE.toggle(ctx));
        assertEquals("Direto (IPTV)", P2pSettings.INSTANCE.label(ctx));
        assertEquals("ts", LiveStreamFormat.INSTANCE.toggle(ctx));
        assertEquals(".ts", LiveStreamFormat.INSTANCE.extension(ctx));
    }

    @Test
    public void hubCacheKeepsPostersAndHighlights() {
        // Before any save, loadPosters gives null while loadHighlights gives an empty list, so
        // callers meet two different kinds of empty.
        assertNull(HubCache.INSTANCE.loadPosters(ctx));
        assertTrue(HubCache.INSTANCE.loadHighlights(ctx).isEmpty());

        BrowsePoster poster = new BrowsePoster("movie", 4, "A", "a.jpg", 1);
        // The same poster sits in the first and third lists and the other two are empty, so the
        // equality check after the round trip covers both repeated entries and empty lists.
        BrowsePosters posters = new BrowsePosters(List.of(poster), List.of(), List.of(poster), List.of());
        List<Highlight> highlights = List.of(new Highlight(12, "movie", "Filme", "p.jpg", "f.jpg", "", "TOP 1", "", "", ""));
        HubCache.INSTANCE.savePosters(ctx, posters);
        HubCache.INSTANCE.saveHighlights(ctx, highlights);
        assertEquals(posters, HubCache.INSTANCE.loadPosters(ctx));
        assertEquals(highlights, HubCache.INSTANCE.loadHighlights(ctx));
    }

    @Test
    public void adultCategoriesComeFromTheConfigOrTheKeywords() {
        // The live ids string mixes a comma, a space, a semicolon and the word null; the expected
        // set {12, 34} means the config splits on both separators, trims, and drops null.
        AppConfig config = Json.Default.decodeFromString(AppConfig.Companion.serializer(),
                "{\"adult_live_category_ids\":\"12, 34;null\",\"adult_vod_category_ids\":\"7\"}");
        AdultCategoryConfig.INSTANCE.applyFromConfig(ctx, config);

        assertEquals(Set.of("12", "34"), AdultCategoryConfig.INSTANCE.liveIds(ctx));
        // Category 34 counts as adult by its id despite a plain name; VOD category 99 is not a
        // configured id and counts only through the keyword in its name.
        assertTrue(AdultCategoryConfig.INSTANCE.isAdultLiveCategory(ctx, "34", "Esportes"));
        assertTrue(AdultCategoryConfig.INSTANCE.isAdultVodCategory(ctx, "99", "Filmes Eróticos"));
        // 7 is a configured VOD id, yet series category 7 is not adult, so the VOD ids do not
        // carry over to series.
        assertFalse(AdultCategoryConfig.INSTANCE.isAdultSeriesCategory(ctx, "7", "Séries"));
        assertEquals("7", ctx.getSharedPreferences("unitv_adult_category_config", 0)
                .getString("adult_vod_category_ids", null));
    }

    @Test
    public void legacyWipeClearsOldDataOnlyOnce() throws Exception {
        // Seeds an unrelated preference file and a file in filesDir as leftover data for the first
        // wipe to remove.
        ctx.getSharedPreferences("old_prefs", 0).edit().putString("k", "v").commit();
        File old = new File(ctx.getFilesDir(), "old.bin");
        assertTrue(old.createNewFile());

        LegacyDataWipe.INSTANCE.runOnce(ctx);
        assertFalse(ctx.getSharedPreferences("old_prefs", 0).contains("k"));
        assertFalse(old.exists());

        // Data written after the first run must survive the second run, which shows that runOnce
        // remembers it has already run.
        ctx.getSharedPreferences("old_prefs", 0).edit().putString("k", "new").commit();
        LegacyDataWipe.INSTANCE.runOnce(ctx);
        assertEquals("new", ctx.getSharedPreferences("old_prefs", 0).getString("k", null));
    }
}
