/*
 * Exercises two buttons of SettingsActivity: the parental PIN change and the cache clear. The PIN
 * test fills the dialog's four one-digit fields for the old and the new PIN through type,
 * confirms, and reads the stored PIN back. The cache test creates a file where UnitvCachePaths
 * puts the cache and expects the button to delete it.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: the parental PIN changed and the local cache cleared from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Writes one character of pin into each of the fields whose ids are prefix plus 1 to 4, looked
     * up by name at run time; pin needs at least four characters, or substring throws.
     */
    private static void type(AlertDialog dialog, String prefix, String pin) {
        for (int i = 0; i < 4; i++) {
            int id = dialog.getContext().getResources().getIdentifier(
                    prefix + (i + 1), "id", dialog.getContext().getPackageName());
            ((EditText) dialog.findViewById(id)).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void parentalPinIsChangedFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirm button's id is also resolved by name, like the PIN fields.
        int confirm = settings.getResources().getIdentifier("btn_change_confirm", "id", settings.getPackageName());

        // The old PIN typed is ParentalLockHelper.DEFAULT_PIN, which the change has to accept
        // before it stores the new one.
        type(dialog, "pin_old_", ParentalLockHelper.DEFAULT_PIN);
        type(dialog, "pin_new_", "1234");
        dialog.findViewById(confirm).performClick();
        assertEquals("1234", ParentalLockHelper.getStoredPin(settings));
    }

    @Test
    public void clearCacheRemovesTheDownloadedGuide() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File xmltv = new File(UnitvCachePaths.cacheDir(settings), "xmltv.xml");
        // Creates the cache directory when it is absent; the assertion fails only if it neither
        // exists nor can be made.
        assertTrue(xmltv.getParentFile().isDirectory() || xmltv.getParentFile().mkdirs());
        // An empty file is enough, because only its existence is checked after the click.
        new FileOutputStream(xmltv).close();
        settings.findViewById(R.id.btn_clear_cache).performClick();
        assertFalse(xmltv.exists());
    }
}
