/*
 * Update screen that reads the APK URL and new version from its intent, defaulting each to an
 * empty string. It asks the inherited update view model to check with this activity, then shows
 * the composed update screen with both values.
 */
package com.cyvevo.app.ui.update;

import composeruntime.ComposableLambda;

import systemui.EdgeToEdge;

import android.os.Bundle;

import activity.ComponentActivity;
import activity.UpdateViewModel;

import activitycompose.ComponentActivityKt;

import forceupdate.UpdateAction;
import forceupdate.UpdateScreen;

public final class ForceUpdateActivity extends ComponentActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        String it = this.getIntent().getStringExtra("extra_apk_url");
        String apkUrl = it != null ? it : "";
        String it2 = this.getIntent().getStringExtra("extra_new_version");
        String newVersion = it2 != null ? it2 : "";
        UpdateViewModel checkOnLaunch = (UpdateViewModel) this.updateViewModelLazy.getValue();
        UpdateAction updateAction = new UpdateAction(true);
        // The view model comes from a lazy field of the parent activity class, and the check runs
        // before the screen is set.
        checkOnLaunch.check(this, updateAction);
        UpdateScreen content = new UpdateScreen(apkUrl, 1, newVersion);
        ComponentActivityKt.setContent(this, new ComposableLambda(1695026534, content, true));
    }

    @Override
    public final void onResume() {
        super.onResume();
        EdgeToEdge.enable(this);
    }
}
