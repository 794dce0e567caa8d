/*
 * Checks the hint dialog that BikesList shows when it opens, and the NextHint1 counter in the
 * IpBikePrefs file that picks the next hint. openBikes clears Robolectric's dialog record, builds
 * BikesList and returns the newest dialog, so null means that visit showed no hint. The tests
 * click the dialog's buttons and read the counter. OK stores the index of the next hint, Next
 * shows the following hint in a new dialog, and ticking the box stores a negative value. After
 * that, only the Hints menu item shows hints.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each screen shows its next hint once per visit; the rider can step through or turn them off. */
@RunWith(RobolectricTestRunner.class)
public class HintsManagerTest {

    /**
     * Runs before each test, so every test starts from CoreTestEnv's phone setup.
     */
    @Before
    public void phone() {
        CoreTestEnv.phone();
    }

    private static Dialog openBikes() {
        // Clearing first stops getLatestDialog from returning a dialog from an earlier visit;
        // without it, the null check for hints turned off would see the old dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(BikesList.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    private static String hint(Dialog d) {
        return ((TextView) d.findViewById(R.id.hint_text)).getText().toString();
    }

    @Test
    public void nextHintShowsOnTheNextVisit() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IpBikePrefs",
                Context.MODE_PRIVATE);
        Dialog d = openBikes();
        assertEquals("Each bike keeps its own wheel size and sensors.", hint(d));
        d.findViewById(R.id.button_ok).performClick();
        // OK on hint 0 stores 1, the index that the next visit shows.
        assertEquals(1, prefs.getInt("NextHint1", 0));
        assertFalse(d.isShowing());

        d = openBikes();
        assertEquals("Touch a bike to edit it.", hint(d));
    }

    @Test
    public void stepThroughWrapAndTurnOff() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IpBikePrefs",
                Context.MODE_PRIVATE);
        openBikes();
        // Next steps on in a fresh dialog; past the last hint it wraps to the first.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_next_hint).performClick();
        assertEquals("Touch a bike to edit it.", hint(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_next_hint).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Each bike keeps its own wheel size and sensors.", hint(d));
        // The default of -9 keeps a missing key from passing as 0; the wrap past the last hint
        // stored index 0.
        assertEquals(0, prefs.getInt("NextHint1", -9));

        // Turned off: the screen shows no hint.
        ((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(true);
        d.findViewById(R.id.button_ok).performClick();
        // Only the sign is checked: any negative value means hints are off.
        assertTrue(prefs.getInt("NextHint1", 0) < 0);
        // null because the dialog record was just reset and this visit opened no dialog.
        assertEquals(null, openBikes());

        // The Hints menu item still shows them, with the box ticked.
        BikesList bikes = Robolectric.buildActivity(BikesList.class).setup().get();
        // The menu item opens the hint dialog even while hints are off.
        shadowOf(bikes).clickMenuItem(R.id.menu_hints);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((CheckBox) d.findViewById(R.id.checkBox1)).isChecked());
    }
}
