/*
 * Starts SplashActivity after StandIns.start and polls until it launches another screen, then
 * checks where the MAC gate sent it. The expected result is LoginActivity, with the flags that
 * force the user login and mark the MAC as checked. The splash must be finishing, the DNS manager
 * must point at the Xtream URL, and LOGIN_MODE must be saved as USER.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's MAC gate against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashGateTest {

    @Test
    public void anInactiveMacWithoutAnAccountGoesOnToTheUserLogin() throws Exception {
        StandIns.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Up to 600 rounds 50 ms apart, about 30 s, idling the main looper each round so callbacks
        // posted by background work run; peek leaves the Intent queued for the get below.
        for (int i = 0; i < 600 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SplashMacGateHelper.EXTRA_FORCE_USER_LOGIN, false));
        assertTrue(next.getBooleanExtra(SplashMacGateHelper.EXTRA_MAC_CHECKED, false));
        assertTrue(splash.isFinishing());
        // the panel's server list is in place for that login
        assertEquals(StandIns.xtreamUrl(), UnitVApp.getInstance().getDnsManager().getCurrentDns());
        assertEquals("USER", splash.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .getString("LOGIN_MODE", ""));
    }
}
