/*
 * Drives the ride, bike and zone editors under Robolectric. Each editor is started from the intent
 * that its list or parent editor would launch, and the test checks what reaches the content
 * provider. Tests get the app from RideHistoryTest.app(), read saved values back through column(),
 * and render list rows through rows(). Saves happen when an editor pauses, so the tests pause a
 * controller before checking the database and resume it before editing again.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.StandInSensorManager;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The editors: a ride opened from the history, a bike from the bikes list, a zone group's maxes. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Reads one column of the first row at the uri; an empty result fails the assertion with the
     * uri as its message, which shows which row was missing.
     */
    static String column(Uri uri, String column) {
        try (Cursor c = RideHistoryTest.app().getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            assertTrue(uri.toString(), c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON) // the unit strings are dropped before IpBikeApplication.onCreate
    public void rideOpenedFromHistoryIsRenamed() throws Exception {
        // Each named static field of UnitsHelperBase is set to null; the null target in set works
        // because the fields are static, and this has to run before app() starts the application.
        for (String table : new String[] {"sShortStrings", "sFloatStrings"}) {
            Field field = UnitsHelperBase.class.getDeclaredField(table);
            field.setAccessible(true);
            field.set(null, null);
        }
        IpBikeApplication app = RideHistoryTest.app();
        long id = RideHistoryTest.newRide(app, "Morning ride");

        // A tap on the ride in the All list opens it for editing.
        Activity list = Robolectric.buildActivity(RideHistoryList.class, new Intent(app, RideHistoryList.class)).setup().get();
        // Row 0 is expected to be the ride just made; the click should start the editor for a
        // result, not directly.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
        // The started intent is only captured, and the editor is then built by hand from that same
        // intent.
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals("content://com.welmelio.android.ipbike/trips/" + id, edit.intent.getDataString());

        ActivityController<RideEditor> editor = Robolectric.buildActivity(RideEditor.class, edit.intent).setup();
        EditText name = editor.get().findViewById(R.id.ride_editor_name);
        // A new ride with no data shows a max speed of 0.0.
        assertEquals("0.0", ((TextView) editor.get().findViewById(R.id.ride_editor_max_speed_value)).getText().toString());
        assertEquals("Morning ride", name.getText().toString());
        // A name emptied is refused and the old one kept; a new name is saved on leaving.
        name.setText("");
        // The error appears as soon as the text is emptied, before any save.
        assertNotNull(name.getError());
        // Pausing saves, but the empty name is not written, so the stored name stays the same.
        editor.pause();
        assertEquals("Morning ride", column(edit.intent.getData(), "name"));
        editor.resume();
        name.setText("Evening ride");
        editor.pause();
        assertEquals("Evening ride", column(edit.intent.getData(), "name"));
    }

    /**
     * Renders every adapter row into a fresh view by passing a null convertView and reads its
     * text1, so the rows must use that id.
     */
    static List<String> rows(Activity activity) {
        ListView view = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void newBikeIsSavedListedAndItsWheelSizeEdited() {
        IpBikeApplication app = RideHistoryTest.app();
        // A fresh database lists just the default bike.
        ActivityController<BikesList> bikes = Robolectric.buildActivity(BikesList.class).setup();
        assertEquals(List.of(app.getString(R.string.def_bike_name)), rows(bikes.get()));

        // New: the editor inserts the bike with a totals row of its own; its name is saved on leaving.
        bikes.get().findViewById(R.id.button_new_bike).performClick();
        Intent insert = shadowOf(bikes.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The list is paused while the editor runs and resumed afterwards, when it is expected to
        // show the new bike.
        bikes.pause();
        ActivityController<BikeEditor> editor = Robolectric.buildActivity(BikeEditor.class, insert).setup();
        ((EditText) editor.get().findViewById(R.id.name)).setText("Tourer");
        // Taking the editor through destroy makes it save as it would when the user leaves.
        editor.pause().stop().destroy();
        bikes.resume();
        assertEquals(List.of(app.getString(R.string.def_bike_name), "Tourer"), rows(bikes.get()));

        // A tap opens the bike; a new wheel size is saved.
        shadowOf((ListView) bikes.get().findViewById(android.R.id.list)).performItemClick(1);
        Intent edit = shadowOf(bikes.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        Uri bike = edit.getData();
        // The bike's totals_id points at a trips row, and type 2 marks a bike's totals.
        Uri totals = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, Long.parseLong(column(bike, "totals_id")));
        assertEquals("2", column(totals, "type"));
        editor = Robolectric.buildActivity(BikeEditor.class, edit).setup();
        EditText wheel = editor.get().findViewById(R.id.wheel_mm);
        // 2070 is the wheel size a new bike starts with.
        assertEquals("2070", wheel.getText().toString());
        wheel.setText("2105");
        editor.pause();
        assertEquals("2105", column(bike, "wheel_mm"));
        // The totals row carries the bike's name, set when the bike was inserted.
        assertEquals("Tourer", column(totals, "name"));
        // A size out of range is marked with the range the check takes and not saved; the weight title
        // keeps the space before its unit.
        editor.resume();
        wheel.setText("12");
        // The message quotes the accepted range of 25 to 12000, and 12 lies below it.
        assertTrue(wheel.getError().toString(), wheel.getError().toString().contains(" 25 to 12000 "));
        editor.pause();
        // Still 2105, because the refused size was not saved on pause.
        assertEquals("2105", column(bike, "wheel_mm"));
        assertEquals("Bike weight " + IpBikeApplication.sWeightUnitString,
                ((TextView) editor.get().findViewById(R.id.bike_weight_title)).getText().toString());

        // Ridden: the new bike's totals take the first temperature as both their lowest and highest.
        BikeAccDate ridden = new BikeAccDate(null, app, app, "Bike Totals", 2, (int) ContentUris.parseId(bike));
        // The first temperature event on fresh totals sets both the lowest and the highest value.
        ridden.tempretureEvent(18.5f);
        assertEquals(18.5f, ridden.getDataBundle().getFloat("min_temp"), 0.01f);
        assertEquals(18.5f, ridden.getDataBundle().getFloat("max_temp"), 0.01f);
    }

    @Test
    public void aSensorPickedForTheBikeIsSavedAlsoOverAnEarlierOne() {
        IpBikeApplication app = RideHistoryTest.app();
        Intent bike = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, 1))
                .setClass(app, BikeEditor.class);
        ActivityController<BikeEditor> editor = Robolectric.buildActivity(BikeEditor.class, bike).setup();
        StandInSensorManager sensors = new StandInSensorManager(app);
        for (String name : new String[] { "Old pedals", "New pedals" }) {
            int id = sensors.addSensor(StandInSensorManager.BIKE_POWER, 100, name);
            // The add button starts a picker for a result, and the test answers it itself.
            editor.get().findViewById(R.id.bt_bike_editor_add_sensor).performClick();
            Intent pick = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
            // The editor is paused and stopped as if the picker covered it, then receives the
            // result before it restarts.
            editor.pause().stop();
            shadowOf(editor.get()).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, id)));
            editor.restart().resume();
            // power_id holds the picked sensor's id, because a BIKE_POWER sensor lands in the
            // power column.
            assertEquals(name, "" + id, column(bike.getData(), "power_id"));
        }
    }

    @Test
    public void zoneMaxEditedFromTheBikeIsSaved() {
        IpBikeApplication app = RideHistoryTest.app();
        Intent bike = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, 1));
        Activity editor = Robolectric.buildActivity(BikeEditor.class, bike.setClass(app, BikeEditor.class)).setup().get();
        // The HR zones button starts the maxes editor with TYPE 0, the same type the bin maxes
        // query below selects.
        editor.findViewById(R.id.hr_zones_bt).performClick();
        Intent zones = shadowOf(editor).getNextStartedActivity();
        assertEquals(0, zones.getIntExtra("TYPE", -1));

        Activity maxes = Robolectric.buildActivity(BinMaxesEditor.class, zones).setup().get();
        // Row 1 is zone 1; its text before the edit is kept so the test can show that it changed.
        String before = rows(maxes).get(1);
        shadowOf((ListView) maxes.findViewById(android.R.id.list)).performItemClick(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("133");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-thread work so the list shows the new max before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bme_zone, 1, 133), rows(maxes).get(1));
        assertTrue(before, !before.equals(rows(maxes).get(1)));
        // A top above the limit kept for heart rate (255) is refused.
        shadowOf((ListView) maxes.findViewById(android.R.id.list)).performItemClick(1);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("300");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Row 1 still reads 133 after the refused 300.
        assertEquals(app.getString(R.string.bme_zone, 1, 133), rows(maxes).get(1));
        // The top zone takes everything above the one below it: a tap opens no editor.
        shadowOf((ListView) maxes.findViewById(android.R.id.list)).performItemClick(rows(maxes).size() - 1);
        // The latest dialog is still the one from the refused edit, so the tap opened no new
        // dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Saved: the global zones may hold old rides, so the bike gets a stats row of its own whose HR
        // group holds the new max.
        String groupe = column(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_DATED_STATS,
                Long.parseLong(column(bike.getData(), "bike_dated_stats"))), "bmg_id_hr");
        // Looks up the bike's stats row, then reads the max of bin 1 of type 0 in that row's HR
        // group; the 0.5 tolerance allows for the value being read as a float.
        try (Cursor c = app.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIN_MAXS, new String[] { "max" },
                "groupe_id = " + groupe + " AND type = 0 AND bin = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(133, c.getFloat(0), 0.5);
        }
    }
}
