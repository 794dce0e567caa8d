package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.welmelio.android.ipbike.data.BikeAccDate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

/** The ride history job: the tabs from the shared menu, the All list, a selection and the Selected tab. */
@RunWith(RobolectricTestRunner.class)
public class RideHistoryTest {

    /** A ride saved the way the editor's INSERT saves one, on bike 1. */
    static long newRide(IpBikeApplication app, String name) {
        BikeAccDate ride = new BikeAccDate(null, app, app, "", 1, 1);
        ride.setName(name);
        ride.InsertDb();
        return Long.parseLong(ride.getUri().getLastPathSegment());
    }

    static List<String> names(Activity list) {
        ListView view = list.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            names.add(((TextView) row.findViewById(R.id.rhl_name)).getText().toString());
        }
        return names;
    }

    /** Storage mounted, the ride service not running (these screens only talk to it when it is). */
    static IpBikeApplication app() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        return app;
    }

    /** Robolectric's TabHost keeps each tab's intent but starts none: the tab's activity as the tab would start it. */
    static ActivityController<? extends Activity> tab(ShadowTabHost host, int label) throws Exception {
        Intent intent = shadowOf(host.getSpecByTag(RuntimeEnvironment.getApplication().getString(label))).getContentAsIntent();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
    }

    @Test
    public void historyListsRidesAndSelectedTabShowsTheSelection() throws Exception {
        IpBikeApplication app = app();
        newRide(app, "Hill climb");
        newRide(app, "Flat loop");
        newRide(app, "Hill repeats");

        // The shared menu of any list screen opens the tabs.
        Activity bikes = Robolectric.buildActivity(BikesList.class).setup().get();
        shadowOf(bikes).clickMenuItem(R.id.menu_ride_history);
        Intent tabsIntent = shadowOf(bikes).getNextStartedActivity();
        assertEquals(RideHistoryTabs.class.getName(), tabsIntent.getComponent().getClassName());
        RideHistoryTabs tabs = Robolectric.buildActivity(RideHistoryTabs.class, tabsIntent).setup().get();
        TabHost tabHost = tabs.findViewById(android.R.id.tabhost);
        ShadowTabHost host = shadowOf(tabHost);

        // The All tab opens first: the rides, newest first, and no totals rows.
        assertEquals(1, tabHost.getCurrentTab());
        assertEquals(List.of("Hill repeats", "Flat loop", "Hill climb"), names(tab(host, R.string.tab_all_rides).get()));

        // Started to pick a ride, the list hands back the tapped ride and closes.
        Activity picker = Robolectric.buildActivity(RideHistoryList.class, new Intent(Intent.ACTION_PICK)).setup().get();
        ListView rows = picker.findViewById(android.R.id.list);
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertTrue(picker.isFinishing());
        assertEquals(rows.getAdapter().getItemId(0), ContentUris.parseId(shadowOf(picker).getResultIntent().getData()));

        // Before any selection is made, the Selected tab lists the rides only.
        ActivityController<? extends Activity> selected = tab(host, R.string.tab_selected);
        assertEquals(List.of("Hill repeats", "Flat loop", "Hill climb"), names(selected.get()));

        // The Selection tab: a name and oldest first, applied, move to the Selected tab, which then
        // lists only the matches in that order.
        selected.pause();
        Activity selector = tab(host, R.string.tab_selection).get();
        shadowOf(selector).setParent(tabs);
        ((EditText) selector.findViewById(R.id.rhs_name)).setText("hill");
        ((Spinner) selector.findViewById(R.id.rhs_sort)).setSelection(1);
        selector.findViewById(R.id.button_rhs_apply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("(type = 1) AND (name LIKE '%hill%')", app.getSharedPreferences("IpBikePrefs",
                Context.MODE_PRIVATE).getString("RideHistorySelector_mWhere", null));
        assertEquals("_id ASC", app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE)
                .getString("RideHistorySelector_mSortOrder", null));
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        selected.resume();
        assertEquals(List.of("Hill climb", "Hill repeats"), names(selected.get()));

        // A date the field can't use, or (advanced search on) a clause that fails, is marked on its
        // field and not stored.
        EditText from = selector.findViewById(R.id.rhs_from);
        from.setText("03/05/2024");
        selector.findViewById(R.id.button_rhs_apply).performClick();
        assertNotNull(from.getError());
        from.setText("");
        IpBikeApplication.sAdvancedSearch = true;
        EditText extra = selector.findViewById(R.id.rhs_where);
        extra.setText("distance >");
        selector.findViewById(R.id.button_rhs_apply).performClick();
        assertNotNull(extra.getError());
        assertEquals("(type = 1) AND (name LIKE '%hill%')", app.getSharedPreferences("IpBikePrefs",
                Context.MODE_PRIVATE).getString("RideHistorySelector_mWhere", null));

        // Every field empty: Delete all on the Selected tab deletes the rides and keeps the totals rows.
        extra.setText("");
        ((EditText) selector.findViewById(R.id.rhs_name)).setText("");
        selected.pause();
        selector.findViewById(R.id.button_rhs_apply).performClick();
        selected.resume();
        selected.get().findViewById(R.id.button_delete_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("1", "2"), DbProviderTest.column(app.getContentResolver(), IpBikeDbProvider.CONTENT_URI_TRIPS,
                "_id", null, "_id ASC"));
    }
}
