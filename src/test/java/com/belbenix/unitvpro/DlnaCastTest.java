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

    @Test
    public void dlnaSendsAMovieToTheRenderer() {
        StandIns.start();
        String movie = StandIns.xtreamUrl() + "/movie/" + StandIns.user() + "/" + StandIns.pass() + "/201.mp4";
        Activity player = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("VIDEO_URL", movie).putExtra("EXTRA_TITLE", "O Último Voo")).setup().get();

        DlnaPlayerIntegration.wireVodPlayer(player);
        View video = player.findViewById(android.R.id.content);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 110, 310, 0));   // swipe down
        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals(DlnaSendActivity.class.getName(), send.getComponent().getClassName());

        DlnaSendActivity screen = Robolectric.buildActivity(DlnaSendActivity.class, send).setup().get();
        ListView tvs = screen.findViewById(screen.getResources().getIdentifier("dlna_list", "id", screen.getPackageName()));
        ModulesTest.waitFor(() -> tvs.getAdapter() != null && tvs.getCount() == 1);
        assertEquals("TV da Sala", tvs.getItemAtPosition(0));

        tvs.performItemClick(null, 0, 0);
        ModulesTest.waitFor(screen::isFinishing);
        assertEquals(movie, DlnaRendererStandIn.uri());
        assertEquals("PLAYING", DlnaRendererStandIn.state());
    }

    @Test
    public void homesCastButtonOpensTheTvPickerToConnect() {
        StandIns.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.top_bar).findViewWithTag("unitv_home_cast_btn").performClick();
        Intent connect = shadowOf(home).getNextStartedActivity();
        assertEquals(DlnaSendActivity.class.getName(), connect.getComponent().getClassName());
        assertTrue(connect.getBooleanExtra(CastGlobalHelper.EXTRA_CONNECT_ONLY, false));
    }
}
