package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Settings' update check: the panel config's offer in a dialog, the permissions it waits for, then the APK download
 * and the install screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void updateOfferIsShownAndItsDownloadStartsOnceItsPermissionsAreGranted() {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity settings = controller.get();

        settings.findViewById(R.id.btn_check_updates).performClick();
        ModulesTest.waitFor(AppUpdateDialogHelper::isShowing);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Nova versao: 7.4", ((TextView) offer.findViewById(id("update_dialog_version"))).getText().toString());

        offer.findViewById(id("update_dialog_btn_update")).performClick();
        // the notification permission is asked; once granted, "install unknown apps", on when the user comes back
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // The first started activity is the system permission dialog; popping it here means the
        // next peek sees only what the app starts after the grant.
        shadowOf(app).getNextStartedActivity();   // the system's permission dialog
        shadowOf(app).grantPermissions(asked);
        // The result is delivered by hand with REQUEST_RUNTIME and 0, the value of
        // PackageManager.PERMISSION_GRANTED.
        settings.onRequestPermissionsResult(AppPermissionsHelper.REQUEST_RUNTIME, asked, new int[]{0});
        ModulesTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming after allowing package installs makes the activity read the install
        // permission again, which starts the download and then the install screen.
        controller.pause().resume();
        ModulesTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.belbenix.unitvpro.fileprovider/downloads/UniTVPro_update.apk", install.getDataString());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "UniTVPro_update.apk");
        // The file must hold 64 * 1024 bytes, so the whole download body was written before the
        // install intent was sent.
        assertEquals(64 * 1024, apk.length());
    }

    /**
     * Looks ids up by name at runtime through getIdentifier; an unknown name gives 0.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.belbenix.unitvpro");
    }
}
