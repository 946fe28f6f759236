package com.belbenix.unitvpro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: shows the splash (background, logo, loading dots) and hands over to the MAC gate,
 * which checks the device with the panel and opens the next screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashMainTimingBridge.applyBeforeSetContent(this);
        setContentView(R.layout.activity_splash);
        SplashBrandingHelper.apply(this);
        SplashMacGateHelper.openNextScreen(this);
    }
}
