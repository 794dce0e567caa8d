package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welmelio.android.ipbike.data.AllBinHandelers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of the ride database the lists and editors rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    /** The zone group columns of a dated stats row. */
    static final String[] GROUPS = { "bmg_id_hr", "bmg_id_power", "bmg_id_cadence", "bmg_id_speed", "bmg_id_gear_front",
            "bmg_id_gear_back", "bmg_id_gear_inches", "bmg_id_ll1", "bmg_id_ll2", "bmg_id_sus_fork", "bmg_id_sus_shock",
            "bmg_id_incline", "bmg_id_air_speed", "bmg_id_wind_speed", "bmg_id_wbalance", "bmg_id_combined_gear" };

    /** The values of the given columns in the rows found, row after row. */
    static List<String> column(ContentResolver resolver, Uri uri, String[] columns, String selection, String sort) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, columns, selection, null, sort)) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    values.add(c.getString(i));
                }
            }
        }
        return values;
    }

    static List<String> column(ContentResolver resolver, Uri uri, String column, String selection, String sort) {
        return column(resolver, uri, new String[] { column }, selection, sort);
    }

    static Uri row(Uri table, long id) {
        return ContentUris.withAppendedId(table, id);
    }

    @Test
    public void newDatabaseStartsWithTotalsTheFirstBikeAndItsZoneGroups() {
        IpBikeApplication app = RideHistoryTest.app();
        ContentResolver db = app.getContentResolver();
        // All totals (1, type 3) and the first bike's totals (2, type 2): no rides.
        assertEquals(List.of("1", "2"), column(db, IpBikeDbProvider.CONTENT_URI_TRIPS, "_id", null, "_id ASC"));
        assertEquals(List.of("3"), column(db, row(IpBikeDbProvider.CONTENT_URI_TRIPS, IpBikeApplication.ALL_TRIP_ID), "type", null, null));
        assertEquals(List.of("2"), column(db, row(IpBikeDbProvider.CONTENT_URI_TRIPS, IpBikeApplication.BIKE_DEFAULT_TRIP_ID), "type", null, null));
        // Bike 1 keeps its totals in trip 2 and its zones in the global stats row 0.
        Uri bike = row(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, 1);
        assertEquals(List.of("" + IpBikeApplication.BIKE_DEFAULT_TRIP_ID), column(db, bike, "totals_id", null, null));
        assertEquals(List.of("0"), column(db, bike, "bike_dated_stats", null, null));
        // Row 0's zone types each have their own group, and a new group is one none of them uses.
        List<String> groups = column(db, IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS, GROUPS, "_id = 0", null);
        assertEquals(16, new HashSet<>(groups).size());
        assertTrue(!groups.contains("" + IpBikeDbProvider.getNewGroupeId()));

        // Per-bike zones (the bike editor's checkbox) copy them to a new stats row under new groups;
        // the next new group is above every group in use.
        int stats = AllBinHandelers.getNewEditBinner(app, IpBikeApplication.sGlobalDatedStatsId).getmDatedStatsId();
        List<String> copied = column(db, row(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS, stats), GROUPS, null, null);
        assertTrue(!copied.get(0).equals(groups.get(0)));
        int next = IpBikeDbProvider.getNewGroupeId();
        for (String group : column(db, IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS, GROUPS, null, null)) {
            assertTrue(group + " < " + next, Integer.parseInt(group) < next);
        }
        for (String group : column(db, IpBikeDbProvider.CONTENT_URI_BIN_MAXS, "groupe_id", null, null)) {
            assertTrue(group + " < " + next, Integer.parseInt(group) < next);
        }
    }

    @Test
    public void rowUriReachesOnlyItsRowTableUriTheSelection() {
        IpBikeApplication app = RideHistoryTest.app();
        ContentResolver db = app.getContentResolver();
        long a = RideHistoryTest.newRide(app, "A");
        long b = RideHistoryTest.newRide(app, "B");
        Uri rowA = row(IpBikeDbProvider.CONTENT_URI_TRIPS, a);
        assertEquals("content://com.welmelio.android.ipbike/trips/" + a, rowA.toString());

        // A selection on a row uri narrows that row further, never widens to others.
        assertEquals(List.of("A"), column(db, rowA, "name", "type = 1", null));
        assertEquals(List.of(), column(db, rowA, "name", "type = 2", null));
        ContentValues name = new ContentValues();
        name.put("name", "A2");
        assertEquals(1, db.update(rowA, name, null, null));
        assertEquals(List.of("B", "A2"), column(db, IpBikeDbProvider.CONTENT_URI_TRIPS, "name", "(type = 1)", "_id DESC"));

        // The table uri takes the selection: here the rides, leaving the totals rows.
        assertEquals(2, db.delete(IpBikeDbProvider.CONTENT_URI_TRIPS, "(type = 1)", null));
        assertEquals(List.of("1", "2"), column(db, IpBikeDbProvider.CONTENT_URI_TRIPS, "_id", null, "_id ASC"));
        assertEquals(0, db.delete(row(IpBikeDbProvider.CONTENT_URI_TRIPS, b), null, null));

        try {
            db.query(Uri.parse("content://com.welmelio.android.ipbike/rides"), null, null, null, null);
            fail("unknown table");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void retiredBikesAreLeftOutByTheBikeSelectionsOthersKept() {
        IpBikeApplication app = RideHistoryTest.app();
        ContentResolver db = app.getContentResolver();
        // A bike made and retired in the editor (its flags saved as text), and an old row without flags.
        ActivityController<BikeEditor> controller = Robolectric.buildActivity(BikeEditor.class,
                new Intent(Intent.ACTION_INSERT, IpBikeDbProvider.CONTENT_URI_BIKE_INFO).setClass(app, BikeEditor.class)).setup();
        BikeEditor editor = controller.get();
        ((EditText) editor.findViewById(R.id.name)).setText("Retired");
        ((CheckBox) editor.findViewById(R.id.retired_cb)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.gps_only_cb)).setChecked(false);
        controller.pause();
        ContentValues old = new ContentValues();
        old.put("name", "Old");
        old.put("gps_only", 0);
        db.insert(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, old);

        // The bikes offered for a ride (RideEditor, DisplayActivity) and those with sensors (the service).
        assertEquals(List.of("Old", app.getString(R.string.def_bike_name)), column(db, IpBikeDbProvider.CONTENT_URI_BIKE_INFO,
                "name", "((IFNULL(general_flags, 0) & 64 ) == 0 )", "_id DESC"));
        assertEquals(List.of("Old"), column(db, IpBikeDbProvider.CONTENT_URI_BIKE_INFO, "name",
                "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))", "_id DESC"));
    }
}
