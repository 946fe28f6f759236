/*
 * Drives DataRepository and DnsManager as the application singleton builds them, against a local
 * Xtream server from StandIns. Repository results arrive in Kotlin lambdas that return Unit and
 * run on the main thread, so each test stores the result in an AtomicReference and polls with
 * VodScreensTest.await until it is set. The preload test runs the six-step sequential load twice:
 * first from the network, filling DataHolder and the app_cache_unitv preferences, then after the
 * streaming data is cleared, when only the last step is reported.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/** The data layer as UnitVApp builds it, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XtreamDataTest {
    private final UnitVApp app = UnitVApp.getInstance();
    private final DataRepository repo = app.getRepository();

    @Test
    public void loginHandsTheAccountStatusToTheCaller() throws Exception {
        // Carries the result from the main-thread callback to the polling test thread.
        AtomicReference<LoginResponse> got = new AtomicReference<>();
        repo.login(StandIns.xtreamUrl(), StandIns.user(), StandIns.pass(), r -> {
            got.set(r);
            return Unit.INSTANCE;
        });
        VodScreensTest.await(() -> got.get() != null);   // the API's callbacks run on the main thread
        // The status must be present and differ from Active: the login callback receives the
        // response whatever the account's state.
        String status = got.get().getUserInfo().getStatus();
        assertNotNull(status);
        assertNotEquals("Active", status);
    }

    @Test
    public void theAppsClientResolvesThroughTheAntiBlockDnsAndTheSystemResolverAfterIt() throws Exception {
        AtomicReference<ConfigResponse> got = new AtomicReference<>();
        StandIns.start();
        repo.getPanelConfig(c -> {
            got.set(c);
            return Unit.INSTANCE;
        });
        VodScreensTest.await(() -> got.get() != null);   // the API's callbacks run on the main thread
        assertNotNull(got.get());
        // no DoH provider answers here, so panel.example came from the hosts file after them
        assertTrue(ShadowLog.getLogsForTag("AntiBlockDns").stream().anyMatch(l -> l.msg.contains("panel.example")));
    }

    @Test
    public void preloadFillsDataHolderAndItsCacheAndTheNextRunReadsTheCache() throws Exception {
        // Each progress callback appends its done count, so the first run must report all six
        // steps in order.
        List<Integer> steps = preload();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), steps);
        DataHolder data = DataHolder.INSTANCE;
        int live = data.getLiveStreams().size();
        assertTrue(live > 0 && !data.getLiveCategories().isEmpty() && !data.getVodCategories().isEmpty()
                && !data.getAllMovies().isEmpty() && !data.getSeriesCategories().isEmpty()
                && !data.getAllSeries().isEmpty() && data.isDataLoaded());
        // The raw cache entry must contain the first channel's name, showing the list was
        // serialised into the preferences.
        String cached = app.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE)
                .getString("live_streams", "");
        assertTrue(cached.contains(data.getLiveStreams().get(0).getName()));

        // Clearing DataHolder's streaming data leaves the preferences cache in place, so the
        // second preload reports only step 6 and restores the same number of live channels.
        data.clearStreamingData();
        assertEquals(Collections.singletonList(6), preload());
        assertEquals(live, data.getLiveStreams().size());
        assertFalse(data.getAllSeries().isEmpty());
    }

    @Test
    public void dnsFallbackMovesThroughTheServersAndWrapsRound() {
        DnsManager dns = app.getDnsManager();
        // The blank entry is dropped, leaving two servers with the first as current.
        dns.setDnsList(Arrays.asList("http://a.test", " ", "http://b.test"));
        assertEquals(2, dns.getDnsCount());
        assertEquals("http://a.test", dns.getCurrentDns());
        // fallback() moves to the next server and returns true; a new DnsManager already sees
        // b.test, so the position is shared rather than held per instance.
        assertTrue(dns.fallback());
        assertEquals("http://b.test", new DnsManager(app).getCurrentDns());
        // From the last server it wraps round to the first.
        assertTrue(dns.fallback());
        assertEquals("http://a.test", dns.getCurrentDns());
        dns.setDnsList(Collections.singletonList("http://only.test"));
        // With a single server there is nothing to fall back to, so it returns false.
        assertFalse(dns.fallback());
        // After clear() there is no current server and getCurrentDns returns null.
        dns.clear();
        assertNull(dns.getCurrentDns());
    }

    private List<Integer> preload() throws InterruptedException {
        List<Integer> steps = new CopyOnWriteArrayList<>();
        // Runs the suspend preload to completion on this thread by passing it the continuation, so
        // the list is complete when returned; a CopyOnWriteArrayList takes appends from another
        // thread than the one that reads it.
        StandInCatalogue.blocking((scope, cont) ->
                repo.preloadAllDataSequentially(StandIns.xtreamUrl(), StandIns.user(), StandIns.pass(),
                        (done, total) -> {
                            steps.add(done);
                            return Unit.INSTANCE;
                        }, cont));
        return steps;
    }
}
