/*
 * Recreates the state a finished login leaves: credentials in XTREAM_PREFS and the live channel
 * list in DataHolder. It then opens SportsActivity and checks the game list, the detail screen a
 * game opens, and the PlayerActivity Intent built for the matched channel. Asynchronous loading is
 * waited for with await. Rows are read through row, which forces a layout so their view holders
 * exist.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbenix.unitvpro.stubs.StandIns;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sports guide on the sports feed stand-in, started the way a finished login leaves the app
 * (XTREAM_PREFS set, the live channels loaded): today's football is 1001 (live, "Esporte Total
 * HD"), 1003 (later today) and 1002 (finished).
 */
@RunWith(RobolectricTestRunner.class)
public class SportsGuideTest {

    @Test
    public void todaysGamesAreListedAndTheMatchedChannelOpensInThePlayer() throws Exception {
        UnitVApp app = UnitVApp.getInstance();
        // commit writes the preferences synchronously, so they are stored before the repository or
        // any screen reads them.
        app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        AtomicReference<List<? extends LiveStream>> live = new AtomicReference<>();
        // The callback is a Kotlin function type, so the lambda returns Unit.INSTANCE; the loaded
        // list comes back through the AtomicReference and is read on this thread after await.
        app.getRepository().loadLiveStreams(StandIns.xtreamUrl(), StandIns.user(), StandIns.pass(), l -> {
            live.set(l);
            return Unit.INSTANCE;
        });
        await(() -> live.get() != null);
        // The list is copied into a new ArrayList before it is handed to DataHolder.
        DataHolder.INSTANCE.setLiveStreams(new java.util.ArrayList<>(live.get()));

        SportsActivity a = Robolectric.buildActivity(SportsActivity.class).setup().get();
        RecyclerView games = a.findViewById(R.id.rv_sports_games);
        // Three games are expected, in the order checked below: the live game first and the
        // finished one third.
        await(() -> games.getAdapter().getItemCount() == 3);
        View first = row(games, 0);
        assertEquals("Flamengo", text(first, R.id.tv_game_home));
        assertEquals("1-0", text(first, R.id.tv_game_score));
        assertEquals("Encerrado", text(row(games, 2), R.id.tv_game_status));

        // Opening a game shows the detail screen, where exactly one channel is matched to it.
        first.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sports_detail_screen).getVisibility());
        RecyclerView channels = a.findViewById(R.id.detail_rv_sports_channels);
        assertEquals(1, channels.getAdapter().getItemCount());
        View channel = row(channels, 0);
        // The first click selects the channel and copies its name into the selected-channel label;
        // the second click on the same row below starts the player.
        channel.performClick();
        assertEquals(text(channel, R.id.tv_channel_name),
                ((TextView) a.findViewById(R.id.detail_tv_sports_selected_channel)).getText().toString());
        row(channels, 0).performClick();

        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Player URLs follow DNS/live/user/pass/id.ts: the chosen channel plays 106, and 105 is
        // among the alternative URLs.
        String base = StandIns.xtreamUrl() + "/live/" + StandIns.user() + "/" + StandIns.pass() + "/";
        assertEquals(base + "106.ts", player.getStringExtra("VIDEO_URL"));
        assertTrue(player.getStringArrayListExtra("VIDEO_URLS").contains(base + "105.ts"));
    }

    private static View row(RecyclerView rv, int position) {
        // An exact 1280 x 2000 measure and layout makes the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1280, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds 20 ms apart, about 10 s; it does not fail on timeout, so the assertion
        // that follows reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
