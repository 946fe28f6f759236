/*
 * Exercises the background XMLTV sync end to end under Robolectric. Each test writes Xtream
 * credentials into shared preferences, starts the sync, waits for its thread by name, then checks
 * the local EPG store and the facade that answers from it. The account key that logIn returns is
 * the key the store files programmes under, so every store query here uses it. A good password
 * must fill the store so the current-programme lookup succeeds; a refused one must leave the store
 * empty and not fresh.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XMLTV sync from the Xtream stand-in into the local EPG store, and the lookups on it. */
@RunWith(RobolectricTestRunner.class)
public class XmltvSyncTest {
    private final UnitVApp app = UnitVApp.getInstance();

    /**
     * Writes the three values the account key is built from; commit() writes synchronously, so
     * they are stored before accountKey reads them and before the sync thread starts.
     */
    private String logIn(String pass) {
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", pass).commit();
        // The returned key scopes every store query in the tests.
        return UnitvCachePaths.accountKey(app);
    }

    /** Waits for the sync's own thread to end. */
    private static void joinSync() throws InterruptedException {
        // Finds the worker by its thread name, so the wait depends on that exact name; if the
        // thread has already ended, the loop finds nothing and returns at once. Each join is
        // capped at 20 seconds, so a hung sync fails the assertions instead of blocking the run.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("xmltv-sync".equals(t.getName())) t.join(20_000L);
        }
    }

    @Test
    public void syncFillsTheStoreAndTheChannelLookupFindsTheProgrammeOnAir() throws Exception {
        String key = logIn(StandIns.pass());
        StandInCatalogue.load();
        EpgSqliteStore store = EpgSqliteStore.get(app);

        XmltvSyncWorker.scheduleBackgroundSync(app, true);
        joinSync();

        assertTrue(EpgLocalFacade.isLocalEpgReady(app));
        // Seconds, because it is compared directly with the row's startTs and stopTs.
        long now = System.currentTimeMillis() / 1000L;
        // The row must bracket now as startTs <= now < stopTs, so a programme that ends exactly at
        // now does not count as on air.
        EpgSqliteStore.ProgramRow onAir = store.queryCurrentProgram(key, 104);
        assertNotNull(onAir);
        assertEquals("Jornal 24 Horas", onAir.title);
        assertTrue(onAir.startTs <= now && now < onAir.stopTs);
        // The facade serves the same programme as a short EPG answer, titles Base64 as the API sends them.
        ShortEpgResponse local = (ShortEpgResponse) EpgLocalFacade.queryShortEpg(app, 104, 4);
        assertEquals("Jornal 24 Horas", EpgTextUtil.decodeProgramText(local.getEpgListings().get(0).getTitle()));
    }

    @Test
    public void goingToBackgroundSavesTheChannelsSoEachVariantFindsItsChannelsProgrammes() throws Exception {
        String key = logIn(StandIns.pass());
        StandInCatalogue.load();
        XmltvSyncWorker.scheduleBackgroundSync(app, true);
        joinSync();

        // TRIM_MEMORY_UI_HIDDEN is the callback the app gets when its UI leaves the screen; the
        // facade query below relies on the channel list it saves.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // canalum.br's programmes are stored under its last variant (103); the HD one finds them by that EPG id
        ShortEpgResponse hd = (ShortEpgResponse) EpgLocalFacade.queryShortEpg(app, 101, 4);
        // Compares against the store's row for 103 rather than a fixed title, so the check holds
        // for whatever is on air at run time.
        assertEquals(EpgSqliteStore.get(app).queryCurrentProgram(key, 103).title,
                EpgTextUtil.decodeProgramText(hd.getEpgListings().get(0).getTitle()));
    }

    @Test
    public void aRefusedDownloadLeavesTheStoreStaleSoTheNextCallSyncsAgain() throws Exception {
        String key = logIn("wrong");
        EpgSqliteStore store = EpgSqliteStore.get(app);
        // One channel, 104 with EPG id jornal24.br, is placed in DataHolder by hand; Gson fills
        // only those two fields.
        DataHolder.INSTANCE.setLiveStreams(java.util.Collections.singletonList(
                new com.google.gson.Gson().fromJson("{\"stream_id\":104,\"epg_channel_id\":\"jornal24.br\"}",
                        LiveStream.class)));

        XmltvSyncWorker.scheduleBackgroundSync(app, true);
        joinSync();

        // With a 60 000 ms window the sync must not count as fresh, and no rows may exist under
        // the key, so a failed download records neither programmes nor a sync time and the facade
        // reports not ready.
        assertFalse(store.isSyncFresh(key, 60_000L));
        assertEquals(0, store.countPrograms(key));
        assertFalse(EpgLocalFacade.isLocalEpgReady(app));
    }
}
