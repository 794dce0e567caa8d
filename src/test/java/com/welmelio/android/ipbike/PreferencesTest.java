/*
 * Tests the settings screen (PreferencesFromXml), reached through the shared menu of a BikesList
 * screen by openFromMenu. tap selects rows by object identity in a given ListView, so nested
 * screens are driven through the dialog that shows them. The tests check that writes made on the
 * screen reach IpBikeApplication's statics and the default shared preferences, and that unit
 * changes or a reset finish the screen and restart it. The locked state is observed through which
 * preferences exist and whether they are enabled.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, from the shared menu, on a phone without the key app. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** A tap on the row showing the preference with this key. */
    static void tap(ListView list, Preference pref) {
        // Rows are matched with == against adapter items, so pref must be the very object the list
        // shows; a preference from a nested screen will not be found in the top list, and the
        // method then ends in the AssertionError below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row for " + pref.getKey());
    }

    static PreferencesFromXml openFromMenu(IpBikeApplication app) {
        Activity bikes = Robolectric.buildActivity(BikesList.class).setup().get();
        shadowOf(bikes).clickMenuItem(R.id.menu_preferences);
        Intent intent = shadowOf(bikes).getNextStartedActivity();
        // Checks that the menu item hands over to the settings screen before that screen is built
        // from the same intent.
        assertEquals(PreferencesFromXml.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferencesFromXml.class, intent).setup().get();
    }

    @Test
    public void settingsOpenLockedAndAChangeReachesTheApp() {
        IpBikeApplication app = RideHistoryTest.app();
        PreferencesFromXml prefs = openFromMenu(app);

        // Locked: backing up is offered, restoring is not.
        assertNotNull(prefs.findPreference("key_save_db"));
        // Backing up is looked up by its literal key, restoring by its string resource; a null
        // here means the restore entry is left out of the screen when locked.
        assertNull(prefs.findPreference(app.getString(R.string.key_restore_db)));

        // Display, then "Advanced ride selection": stored and taken up by the app.
        assertFalse(IpBikeApplication.sAdvancedSearch);
        // Tapping the Display group opens its nested screen as a dialog; the second tap uses that
        // dialog's list, because the advanced-search row is not on the top level.
        tap(prefs.getListView(), prefs.findPreference(app.getString(R.string.key_visual_preferences)));
        tap((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list),
                prefs.findPreference(app.getString(R.string.key_advanced_search)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_advanced_search), false));
        assertTrue(IpBikeApplication.sAdvancedSearch);

        // Weight units changed (as the list dialog sets them): the screen comes back on the Units page.
        ListPreference units = (ListPreference) prefs.findPreference(app.getString(R.string.key_weight_units));
        // Calls the change listener directly, as the list dialog would, and then stores the value;
        // the listener accepting "lb" is what switches sWeightUnits and restarts the screen.
        assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "lb"));
        units.setValue("lb");
        assertEquals(UnitsHelperBase.WeightUnit.LB, IpBikeApplication.sWeightUnits);
        assertTrue(prefs.isFinishing());
        Intent again = shadowOf(prefs).getNextStartedActivity();
        // The restart's action is the Units group key, so the new screen opens with that group as
        // its root, which the parent check below confirms.
        assertEquals(app.getString(R.string.key_unit_preferences), again.getAction());
        PreferencesFromXml page = Robolectric.buildActivity(PreferencesFromXml.class, again).setup().get();
        assertEquals(page.getPreferenceScreen(), page.findPreference(app.getString(R.string.key_weight_units)).getParent());
    }

    @Test
    public void aFirstVisitKeepsTheAppsDefaultsAndEverySitePageHasContent() {
        IpBikeApplication app = RideHistoryTest.app();
        PreferencesFromXml prefs = openFromMenu(app);
        // Each unit list shows the value the app uses; storing it changes nothing in the app.
        PreferenceGroup units = (PreferenceGroup) prefs.findPreference(app.getString(R.string.key_unit_preferences));
        // Each child of the Units group is cast to ListPreference; getEntry is null when the shown
        // value matches no entry of the list.
        for (int i = 0; i < units.getPreferenceCount(); i++) {
            assertNotNull(units.getPreference(i).getKey(), ((ListPreference) units.getPreference(i)).getEntry());
        }
        // Reloads the statics from storage after the visit, so the asserts show that the first
        // visit stored only the app's own defaults.
        app.loadGlobalState();
        assertEquals(UnitsHelperBase.AltitudeUnit.METRIC_MPM, IpBikeApplication.sAltitudeUnits);
        assertEquals(app.getString(R.string.radar_default_warning_msg), IpBikeApplication.sRadarWarningMesg);
        // The spoken feedback interval is counted in seconds.
        assertTrue(prefs.findPreference(app.getString(R.string.key_tts_feedback_interval)).getTitle().toString().endsWith("(s)"));

        // Each named upload site's page, as the ride editor opens it by key, shows something.
        for (String site : new String[] { "cycling_analytics", "running_ahead", "todaysplan", "strivemax", "runalyze", "intervals_icu" }) {
            // The action is the key the ride editor uses, e.g. "key_runalyze_preferences"; each
            // page must hold exactly one preference, shown disabled.
            Intent open = new Intent("key_" + site + "_preferences").setClass(app, PreferencesFromXml.class);
            PreferencesFromXml page = Robolectric.buildActivity(PreferencesFromXml.class, open).setup().get();
            assertEquals(site, 1, page.getPreferenceScreen().getPreferenceCount());
            assertFalse(page.getPreferenceScreen().getPreference(0).isEnabled());
        }
    }

    @Test
    public void aSavedActiveStateWithoutTheServiceIsResetOnceOnAWrite() {
        IpBikeApplication app = RideHistoryTest.app();
        PreferencesFromXml prefs = openFromMenu(app);
        // Writes TRIP_ACTIVE straight into "IpBikePrefs" while no service runs; the next write
        // through the screen's shared preferences is expected to bring the state back to IDLE.
        app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit()
                .putInt("sMainState", IpBikeApplication.MyMainState.TRIP_ACTIVE.ordinal()).commit();
        prefs.getPreferenceScreen().getSharedPreferences().edit().putBoolean(app.getString(R.string.key_advanced_search), true).commit();
        assertEquals(IpBikeApplication.MyMainState.IDLE, IpBikeApplication.getMainState());
    }

    @Test
    public void zoneSlidersReachTheGlobalZones() {
        IpBikeApplication app = RideHistoryTest.app();
        PreferencesFromXml prefs = openFromMenu(app);
        // Each zone slider saves its value under its key; the screen passes it on to the zones.
        prefs.getPreferenceScreen().getSharedPreferences().edit().putInt(app.getString(R.string.key_gearing_range) + 0, 150)
                .putInt(app.getString(R.string.key_air_speed_range) + 0, 20).putInt(app.getString(R.string.key_wind_speed_range) + 0, -5)
                .putInt(app.getString(R.string.key_wbalance_range) + 0, 7).commit();
        AllBinHandelers zones = AllBinHandelers.getEditBinner(app, IpBikeApplication.sGlobalDatedStatsId);
        assertEquals(150 / AllBinHandelers.getGearingScale(), zones.getNewBinHandler(AllBinHandelers.GEARING_INDEX).getBinMax(0), 0.001f);
        float speed = (float) UnitsHelperBase.getsToSpeedFactor();
        assertEquals(20 / speed, zones.getNewBinHandler(AllBinHandelers.AIR_SPEED_INDEX).getBinMax(0), 0.001f);
        assertEquals(-5 / speed, zones.getNewBinHandler(AllBinHandelers.WIND_SPEED_INDEX).getBinMax(0), 0.001f);
        // W'bal is shown in kJ and kept in J.
        assertEquals(7000.0f, zones.getNewBinHandler(AllBinHandelers.WBALANCE_INDEX).getBinMax(0), 0.5f);
    }

    @Test
    public void resetAllSettingsClearsThemAndRestartsTheScreen() {
        IpBikeApplication app = RideHistoryTest.app();
        PreferencesFromXml prefs = openFromMenu(app);
        // Stores a value first so that the clearing is observable; checking the reset box is
        // expected to remove it and finish the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_advanced_search), true).commit();
        ((CheckBoxPreference) prefs.findPreference(app.getString(R.string.key_reset_preferences))).setChecked(true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(app.getString(R.string.key_advanced_search)));
        assertTrue(prefs.isFinishing());
    }
}
