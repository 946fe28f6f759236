package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: shows the splash (background, logo, loading dots) and hands over to the MAC gate,
 * which checks the device with the panel and opens the next screen. The timing bridge and the
 * gate are reached by name, as the splash helpers reach each other.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callSplashHelper("SplashMainTimingBridge", "applyBeforeSetContent");
        setContentView(R.layout.activity_splash);
        SplashBrandingHelper.apply(this);
        callSplashHelper("SplashMacGateHelper", "openNextScreen");
    }

    /** A helper that is not in this build leaves the splash as it is. */
    private void callSplashHelper(String helper, String method) {
        try {
            Class.forName("com.belbenix.unitvpro." + helper)
                    .getMethod(method, Activity.class)
                    .invoke(null, this);
        } catch (Throwable ignored) {
        }
    }
}
