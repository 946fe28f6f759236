/*
 * Drives ParentalLockHelper's PIN dialog on a bare Activity. typePin opens the dialog with a
 * callback that counts confirmations, types one digit into each of the four fields and presses
 * confirm, then returns the dialog for checks. setUp clears the session unlock so that each test
 * starts locked. The second test checks that an invalid stored PIN reads back as DEFAULT_PIN and
 * that savePin turns down a three-digit PIN.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** The parental lock: the PIN dialog opens the adult content only with the stored PIN. */
@RunWith(RobolectricTestRunner.class)
public class ParentalLockTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ParentalLockHelper.clearSessionUnlock();
    }

    private AlertDialog typePin(String pin, AtomicInteger confirmed) {
        // The confirm callback increments the counter, so the counter tells how many times the PIN
        // was accepted.
        ParentalLockHelper.showPinDialog(activity, confirmed::incrementAndGet, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};
        // The pin must have at least four characters; a shorter one makes substring throw.
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
        dialog.findViewById(R.id.btn_confirm).performClick();
        return dialog;
    }

    @Test
    public void wrongPinIsRefusedAndTheStoredPinUnlocks() {
        // A four-digit PIN is saved, and savePin reports success.
        assertTrue(ParentalLockHelper.savePin(activity, "4321"));
        AtomicInteger confirmed = new AtomicInteger();

        AlertDialog refused = typePin("0000", confirmed);
        // A wrong PIN runs no callback, keeps the dialog open and leaves the session locked.
        assertEquals(0, confirmed.get());
        assertTrue(refused.isShowing());
        assertFalse(ParentalLockHelper.isSessionUnlocked());

        // The same counter carries over, so 1 here means only the correct PIN was accepted.
        AlertDialog accepted = typePin("4321", confirmed);
        assertEquals(1, confirmed.get());
        assertFalse(accepted.isShowing());
        assertTrue(ParentalLockHelper.isSessionUnlocked());
    }

    @Test
    public void storedPinFallsBackToTheDefaultWhenInvalid() {
        // The stored value is written directly, so the check does not depend on savePin's own
        // validation.
        activity.getSharedPreferences(ParentalLockHelper.PREFS_NAME, 0).edit()
                .putString(ParentalLockHelper.KEY_ADULT_PASS, "12a").commit();
        assertEquals(ParentalLockHelper.DEFAULT_PIN, ParentalLockHelper.getStoredPin(activity));
        assertFalse(ParentalLockHelper.savePin(activity, "123"));
    }
}
