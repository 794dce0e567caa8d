/*
 * Drives the race-pace calculator two ways. Opened from the settings screen, a 5 km race in 25:00
 * gives a pace and a running threshold power, and the set button stores that power in the default
 * preferences. Opened directly, bad distance or time entries get an error on their field while the
 * last computed power stays shown. The last good race reappears when the dialog is opened again.
 * text() and type() read and fill the dialog's fields by view id.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rider works out a running threshold power from a race and saves it. */
@RunWith(RobolectricTestRunner.class)
public class RacePaceDialogTest {

    private static String text(RacePaceDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(RacePaceDialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    @Test
    public void raceTimeGivesThresholdPower() {
        IpBikeApplication app = CoreTestEnv.phone();
        PreferencesFromXml prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        // Clicking the preference is expected to start the dialog as an activity, so the started
        // intent is taken from the settings activity and used to build it.
        prefs.findPreference("key_race_pace").performClick(prefs.getPreferenceScreen());
        Intent started = shadowOf(prefs).getNextStartedActivity();
        assertEquals(RacePaceDialog.class.getName(), started.getComponent().getClassName());

        RacePaceDialog d = Robolectric.buildActivity(RacePaceDialog.class, started).setup().get();
        type(d, R.id.racepace_distance_value, "5");
        type(d, R.id.racepace_time_value, "25:00");
        // 25 minutes over 5 km gives 25 / 5 = 5 minutes per km, shown as 5:00.
        assertEquals("5:00", text(d, R.id.racepace_pace_value)); // min/km
        int power = Integer.parseInt(text(d, R.id.racepace_power_value));
        // Only a range is checked, not an exact figure.
        assertTrue("power " + power, power > 250 && power < 350);
        d.findViewById(R.id.button_set_threshold_power).performClick();

        assertTrue(d.isFinishing());
        assertEquals(power, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_run_threshold_power", 0));
    }

    @Test
    public void badEntriesAreMarkedAndTheRaceIsKept() {
        CoreTestEnv.phone();
        ActivityController<RacePaceDialog> c = Robolectric.buildActivity(RacePaceDialog.class).setup();
        RacePaceDialog d = c.get();
        type(d, R.id.racepace_distance_value, "10");
        // A dot between minutes and seconds is accepted; the reopened dialog shows this entry as
        // 50:00.
        type(d, R.id.racepace_time_value, "50.00");
        String power = text(d, R.id.racepace_power_value);

        // 75 seconds is out of range and -1 km is negative, so both fields should show an error
        // while the power from the 10 km, 50:00 entry stays on screen.
        type(d, R.id.racepace_time_value, "49:75");
        type(d, R.id.racepace_distance_value, "-1");
        assertNotNull(((EditText) d.findViewById(R.id.racepace_time_value)).getError());
        assertNotNull(((EditText) d.findViewById(R.id.racepace_distance_value)).getError());
        assertEquals(power, text(d, R.id.racepace_power_value));
        // The activity goes through its whole shutdown, so the next instance has to bring the race
        // back from what was stored.
        c.pause().stop().destroy();

        // Opened again, the last good race is there.
        d = Robolectric.buildActivity(RacePaceDialog.class).setup().get();
        assertEquals("50:00", text(d, R.id.racepace_time_value));
        assertEquals(power, text(d, R.id.racepace_power_value));
        assertNull(((EditText) d.findViewById(R.id.racepace_time_value)).getError());
    }
}
