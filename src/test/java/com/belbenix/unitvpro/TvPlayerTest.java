/*
 * Tests TvPlayerActivity, the live player, against the Xtream endpoints from StandIns. Before each
 * test, logIn stores the credentials and synchronously loads the live channel list into
 * DataHolder. Each test opens the activity with a STREAM_ID extra, drives it with key, touch or
 * click events, and reads the ExoPlayer through reflection to see which URL it plays. Helpers
 * build the expected live URLs and poll the main looper until playback or the OSD catches up. The
 * After method removes the channel that two tests add, so the shared list is left as served.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.belbenix.unitvpro.stubs.StandIns;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


/** The full-screen live player against the Xtream stand-in's streams and short EPG. */
@RunWith(RobolectricTestRunner.class)
public class TvPlayerTest {
    /**
     * JUnit builds a new instance for each test, but the application and DataHolder.INSTANCE
     * behind it hold state across them.
     */
    private final UnitVApp app = UnitVApp.getInstance();

    @Before
    public void logIn() throws Exception {
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        // execute() performs the call on this thread and blocks, so the list is in DataHolder
        // before any activity is built.
        DataHolder.INSTANCE.setLiveStreams(app.getNetworkManager().getXtreamApi(StandIns.xtreamUrl())
                .getLiveStreams(StandIns.user(), StandIns.pass(), "get_live_streams").execute().body());
    }

    private static String liveUrl(int streamId) {
        return StandIns.xtreamUrl().replaceAll("/$", "") + "/live/" + StandIns.user() + "/" + StandIns.pass()
                + "/" + streamId + ".ts";
    }

    private static TvPlayerActivity open(Intent intent) {
        ActivityController<TvPlayerActivity> c = Robolectric.buildActivity(TvPlayerActivity.class, intent);
        // setup runs create, start, postCreate, resume and visible, so the player exists by the
        // time the test reads it.
        return c.setup().get();
    }

    private static Intent playerIntent(int streamId) {
        return new Intent(UnitVApp.getInstance(), TvPlayerActivity.class).putExtra("STREAM_ID", streamId);
    }

    private static ExoPlayer player(TvPlayerActivity a) {
        // Reads the activity's private field named player; renaming that field breaks these tests
        // at run time, not at compile time.
        return ReflectionHelpers.getField(a, "player");
    }

    private static String playing(TvPlayerActivity a) {
        // The URI of the media item loaded into the player, which after any failover is the
        // variant it settled on.
        return player(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds: each advances the looper clock by 20 ms so delayed messages such as
        // retries fire, and sleeps 20 ms for background threads, about 8 s in all; it never fails
        // by itself.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static String text(TvPlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aChannelOpenedFromTheHomeScreenReachesThePlayerWithTheStreamUrlItBuilt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView channels = main.findViewById(R.id.rv_channels);
        waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getItemCount() > 0
                && channels.findViewHolderForAdapterPosition(0) != null);
        View first = channels.findViewHolderForAdapterPosition(0).itemView;
        // The row is clicked twice before the started Intent is read.
        first.performClick();
        first.performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The first LIVE_URLS entry must be an Xtream live path ending in a numeric id and .ts,
        // and the player opened with that Intent must play that very URL.
        String url = opened.getStringArrayListExtra("LIVE_URLS").get(0);
        assertTrue(url, url.matches(".*/live/" + StandIns.user() + "/" + StandIns.pass() + "/\\d+\\.ts"));
        TvPlayerActivity a = open(opened);
        assertEquals(url, playing(a));
    }

    @Test
    public void aChannelPlaysItsStreamAndItsNowAndNextShowOnTheOsd() throws Exception {
        TvPlayerActivity a = open(playerIntent(104));
        // STATE_READY is reached only once the stream has actually loaded from the endpoint.
        waitFor(() -> player(a).getPlaybackState() == Player.STATE_READY);

        assertEquals(liveUrl(104), playing(a));
        assertEquals(Player.STATE_READY, player(a).getPlaybackState());
        assertEquals(View.GONE, a.findViewById(R.id.tv_player_loading).getVisibility());

        // DPAD_DOWN is expected to show the OSD; its now and next lines fill in when the short EPG
        // answer arrives, which is why the test waits on the title.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitFor(() -> text(a, R.id.tv_osd_now_title).contains("Jornal"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_osd_root).getVisibility());
        assertEquals("Atual: Jornal 24 Horas", text(a, R.id.tv_osd_now_title));
        // The next line is an HH:MM start time, two spaces, then the title.
        assertTrue(text(a, R.id.tv_osd_next_line).matches("Próximo: \\d\\d:\\d\\d  Jornal 24 Horas"));
    }

    @Test
    public void channelUpAndDownZapToTheNeighboursOnTheOsd() throws Exception {
        TvPlayerActivity a = open(playerIntent(104));

        // Channel up moves from 104 to 105 and shows number 5 on the OSD; the new media item is
        // read with no wait, so the switch must take effect at once.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(105, a.getCurrentLiveStream().getStreamId());
        assertEquals(liveUrl(105), playing(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_osd_root).getVisibility());
        assertEquals("5", text(a, R.id.tv_osd_channel_num));

        // Two steps down from 105 land on 103, one below the starting channel.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals(103, a.getCurrentLiveStream().getStreamId());
        assertEquals(liveUrl(103), playing(a));
        assertEquals("3", text(a, R.id.tv_osd_channel_num));
    }

    @Test
    public void onAPhoneATapOnThePictureOpensTheOsdAndAnotherClosesIt() throws Exception {
        TvPlayerActivity a = open(playerIntent(104));
        View surface = a.findViewById(R.id.player_view);
        View osd = a.findViewById(R.id.tv_osd_root);

        // Each tap is a down and an up 10 ms apart at (5, 5), followed by a looper drain so posted
        // click handling has run; the second tap must hide the OSD again.
        tap(surface);
        assertEquals(View.VISIBLE, osd.getVisibility());
        tap(surface);
        assertEquals(View.GONE, osd.getVisibility());
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailingStreamGivesWayToTheNextVariant() throws Exception {
        // Two variants are passed: id 999, which is expected to fail, then 102, which the player
        // has to move on to and play.
        TvPlayerActivity a = open(playerIntent(101).putStringArrayListExtra("LIVE_URLS",
                new ArrayList<>(Arrays.asList(liveUrl(999), liveUrl(102)))));
        waitFor(() -> player(a).getPlaybackState() == Player.STATE_READY);

        assertEquals(liveUrl(102), playing(a));
        assertEquals(Player.STATE_READY, player(a).getPlaybackState());
    }

    @Test
    public void theZapSkipsAdultChannelsAndTheHotPlayerZapsAmongThemAlone() throws Exception {
        TvPlayerActivity a = open(playerIntent(107));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        // From 107, channel up skips 108 and lands on 109.
        assertEquals(109, a.getCurrentLiveStream().getStreamId());   // past Hot Night (108)

        // With the hot playback extra, the zap list holds only adult channels; channel up staying
        // on 108 shows it is alone in that list.
        TvPlayerActivity hot = open(playerIntent(108).putExtra(HotPlaybackIsolationHelper.EXTRA_HOT_PLAYBACK, true));
        hot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(108, hot.getCurrentLiveStream().getStreamId());
    }

    @Test
    public void afterAFailoverTheQualityChipMarksTheVariantThatPlays() throws Exception {
        // The SD chip carries the check mark first, while the SD variant is the one tried.
        TvPlayerActivity a = open(playerIntent(103));   // the stand-in serves Canal Um SD in no format
        assertEquals("SD ✓", text(a, R.id.tv_osd_q_sd));
        // Up to 300 rounds of 100 ms looper time plus a 20 ms sleep, long enough for the HLS
        // retries to run out and the player to fail over.
        for (int i = 0; i < 300 && player(a).getPlaybackState() != Player.STATE_READY; i++) {   // past the HLS retries
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // After the failover, the HD variant (stream 101) plays, and the check mark moves from the
        // SD chip to the HD chip.
        assertEquals(liveUrl(101), playing(a));
        assertEquals("HD ✓", text(a, R.id.tv_osd_q_hd));
        assertEquals("SD", text(a, R.id.tv_osd_q_sd));
    }

    /** Later test classes find the loaded list as the stand-in serves it. */
    @After
    public void dropTheAddedChannel() {
        // The list is copied into a mutable ArrayList and stream 110, the id addChannel uses, is
        // removed; removeIf changes nothing when it is absent.
        List<LiveStream> all = new ArrayList<>(DataHolder.INSTANCE.getLiveStreams());
        all.removeIf(c -> c.getStreamId() == 110);
        DataHolder.INSTANCE.setLiveStreams(all);
    }

    /** Adds a channel of category Notícias (1) to the loaded list. */
    private static void addChannel(int streamId, String name) {
        List<LiveStream> all = new ArrayList<>(DataHolder.INSTANCE.getLiveStreams());
        // The LiveStream is built by Gson from JSON with only stream_id, name and category_id, so
        // its other fields stay unset; name goes into the JSON as is.
        all.add(new Gson().fromJson("{\"stream_id\":" + streamId + ",\"name\":\"" + name + "\",\"category_id\":\"1\"}",
                LiveStream.class));
        DataHolder.INSTANCE.setLiveStreams(all);
    }

    @Test
    public void aNumberedSiblingIsAnotherChannelAndNoFallbackVariant() throws Exception {
        // Channel 110 has a name like Jornal with a trailing number, and must count as a separate
        // channel: 104's URL leads the list and no URL points at /110.
        addChannel(110, "Jornal 24h 2");
        TvPlayerActivity a = open(playerIntent(104));
        // liveUrls is the activity's private list of variants it will try, in order.
        List<String> urls = ReflectionHelpers.getField(a, "liveUrls");
        assertEquals(liveUrl(104), urls.get(0));
        assertFalse(urls.toString(), urls.stream().anyMatch(u -> u.contains("/110.")));
    }

    @Test
    public void aChannelWithHotInsideAWordStaysInTheZapList() throws Exception {
        // Hot appears only inside the word Hotel, so the channel is expected to stay in the OSD
        // zap list instead of being filtered as adult.
        addChannel(110, "Hotel Paraíso");
        TvPlayerActivity a = open(playerIntent(104));
        assertTrue(a.getOsdAllChannels().stream().anyMatch(c -> c.getStreamId() == 110));
    }
}
