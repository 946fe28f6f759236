/*
 * Runs the parental gate in front of the adult screen from a bare host activity, first with a
 * wrong PIN and then with the default one. It checks that only the right PIN starts
 * HotContentActivity and that its grid lists just the catalogue's one adult channel. The session
 * unlock is cleared first, so an unlock left from earlier cannot skip the PIN dialog.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The adult ("hot") screen: it opens only past the parental PIN and lists only adult channels. */
@RunWith(RobolectricTestRunner.class)
public class HotContentTest {

    /**
     * Puts one digit into each of the latest alert dialog's four PIN fields and presses confirm.
     * pin must have at least four characters, or substring throws.
     */
    private static void typePin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void hotScreenOpensOnlyWithTheRightPinAndListsTheAdultChannels() throws Exception {
        StandInCatalogue.load();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ParentalLockHelper.clearSessionUnlock();

        AdultContentHelper.launchHotScreenWithParentalGate(host);
        typePin("1234");
        // This relies on 1234 differing from DEFAULT_PIN; the wrong entry starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
        typePin(ParentalLockHelper.DEFAULT_PIN);
        Intent hot = shadowOf(host).getNextStartedActivity();
        assertEquals(HotContentActivity.class.getName(), hot.getComponent().getClassName());

        HotContentActivity screen = Robolectric.buildActivity(HotContentActivity.class, hot).setup().get();
        // Runs posted work so the grid is filled before it is read.
        ShadowLooper.idleMainLooper();
        RecyclerView grid = screen.findViewById(
                screen.getResources().getIdentifier("hot_grid", "id", screen.getPackageName()));
        assertEquals(1, grid.getAdapter().getItemCount());
        TextView title = grid.getChildAt(0).findViewById(R.id.channel_title);
        assertEquals("Hot Night", title.getText().toString());
    }
}
