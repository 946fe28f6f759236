/*
 * Checks each path into DlnaSendActivity. A downward swipe on either player starts it with the
 * media to send, and the home's tagged cast button starts it in connect-only mode. For the movie,
 * the test follows the real chain: the details screen's full-screen button, then PlayerActivity,
 * then the single listed renderer. Through DlnaRendererStandIn it then checks that the player's
 * VIDEO_URL is playing there. Each test first logs in by committing the Xtream host, user and
 * password to XTREAM_PREFS.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belbenix.unitvpro.stubs.DlnaRendererStandIn;
import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Casting: what a player plays goes to a DLNA TV (the stand-in renderer); the Home's cast button opens the TV picker. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastTest {

    private static void logIn() {
        StandIns.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
    }

    /** A swipe down from the top of the player's screen, as a finger makes it. */
    private static Intent swipeDown(Activity player) {
        // Sending the events to the decor view passes them down through the whole view tree, as
        // input from the screen would.
        View screen = player.getWindow().getDecorView();
        // The finger goes down at (100, 10), near the top edge, and comes up 300 ms later at (110,
        // 310). That is a 300 px drop with a 10 px drift sideways, so the motion reads as
        // vertical.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 110, 310, 0));
        // Returns the intent the swipe started, or null when the swipe started nothing.
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void aSwipeDownOnTheMoviePlayerSendsTheMovieToTheRenderer() {
        logIn();
        Activity details = Robolectric.buildActivity(MovieDetailsActivity.class, new Intent().putExtra("STREAM_ID", 201)
                .putExtra("MOVIE_NAME", "O Último Voo (2023)").putExtra("CONTAINER", "mp4")).setup().get();
        details.findViewById(R.id.btn_full_screen).performClick();
        // The intent the details screen started is reused, so the player gets exactly the extras
        // that screen built, VIDEO_URL included.
        Intent play = shadowOf(details).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();

        Intent send = swipeDown(player);
        assertEquals(DlnaSendActivity.class.getName(), send.getComponent().getClassName());
        DlnaSendActivity screen = Robolectric.buildActivity(DlnaSendActivity.class, send).setup().get();
        ListView tvs = screen.findViewById(screen.getResources().getIdentifier("dlna_list", "id", screen.getPackageName()));
        // The list fills asynchronously. The test waits for exactly one entry, and that entry must
        // be the single renderer offered.
        ModulesTest.waitFor(() -> tvs.getAdapter() != null && tvs.getCount() == 1);
        assertEquals("TV da Sala", tvs.getItemAtPosition(0));

        // With a null view and id 0, performItemClick still calls the list's item-click listener
        // for position 0.
        tvs.performItemClick(null, 0, 0);
        // The renderer's uri and state are read only after the screen has finished.
        ModulesTest.waitFor(screen::isFinishing);
        assertEquals(play.getStringExtra("VIDEO_URL"), DlnaRendererStandIn.uri());
        assertEquals("PLAYING", DlnaRendererStandIn.state());
    }

    @Test
    public void aSwipeDownOnTheLivePlayerOffersTheChannelToSend() throws Exception {
        logIn();
        // The title asserted below differs from the CHANNEL_NAME extra, so the player does not
        // just pass the extra on.
        StandInCatalogue.load();
        TvPlayerActivity tv = Robolectric.buildActivity(TvPlayerActivity.class,
                new Intent().putExtra("STREAM_ID", 104).putExtra("CHANNEL_NAME", "Jornal 24h")).setup().get();

        Intent send = swipeDown(tv);
        assertEquals(DlnaSendActivity.class.getName(), send.getComponent().getClassName());
        // The expected URL is the Xtream host with any trailing slash removed, then
        // /live/user/pass/104.ts. For example, host/ with user u and pass p gives
        // host/live/u/p/104.ts.
        assertEquals(StandIns.xtreamUrl().replaceAll("/$", "") + "/live/" + StandIns.user() + "/" + StandIns.pass() + "/104.ts",
                send.getStringExtra("DLNA_MEDIA_URL"));
        assertEquals("Jornal 24h HD", send.getStringExtra("DLNA_MEDIA_TITLE"));
    }

    @Test
    public void homesCastButtonOpensTheTvPickerToConnect() {
        StandIns.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // If no view inside top_bar carries this tag, findViewWithTag returns null and the click
        // throws.
        home.findViewById(R.id.top_bar).findViewWithTag("unitv_home_cast_btn").performClick();
        Intent connect = shadowOf(home).getNextStartedActivity();
        assertEquals(DlnaSendActivity.class.getName(), connect.getComponent().getClassName());
        // The extra defaults to false here, so the assert passes only when the home sets
        // EXTRA_CONNECT_ONLY to true.
        assertTrue(connect.getBooleanExtra(CastGlobalHelper.EXTRA_CONNECT_ONLY, false));
    }
}
