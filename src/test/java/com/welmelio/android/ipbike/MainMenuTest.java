/*
 * Tests that the shared options menu on the app's screens starts the right activities, using
 * ErrorMessage as a plain host screen and BikesList for the case where an item names the current
 * screen. Each test writes file paths into "IpBikePrefs" and then calls loadGlobalState, so the
 * app's statics hold those paths before any screen is built. The workout and map items are
 * expected to carry the stored path as a file Uri; a missing workout file is expected to give an
 * editor with no data.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welmelio.android.ipbike.map.RouteActivity;
import com.welmelio.android.ipbike.workout.WorkoutEditor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared options menu of the app's screens opens the screens it names. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Clicks the item through the shadow, asserts the menu handled it, and returns the next
     * started intent, or null when the item started nothing.
     */
    private static Intent choose(Activity screen, int item) {
        assertTrue(shadowOf(screen).clickMenuItem(item));
        Intent started = shadowOf(screen).getNextStartedActivity();
        // A null intent skips the resolve check, so callers can assert that an item stayed put, as
        // the bikes list does for its own item.
        if (started != null) {
            // The screen is one the app declares.
            assertNotNull(started.toString(), screen.getPackageManager().resolveActivity(started, 0));
        }
        return started;
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        IpBikeApplication app = CoreTestEnv.phone();
        File workout = new File(app.getFilesDir(), "intervals.wko");
        workout.createNewFile();
        // Only the workout file is created on disk; the route is passed by path alone, and the map
        // item is still expected to hand that path over.
        File route = new File(app.getFilesDir(), "club_loop.gpx");
        app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit()
                .putString("sWorkoutFile", workout.getPath()).putString("sRouteFile", route.getPath()).commit();
        // Must follow the commit, because the menu reads the static paths, not the preferences.
        app.loadGlobalState();
        Activity screen = Robolectric.buildActivity(ErrorMessage.class).setup().get();

        assertEquals(RideHistoryTabs.class.getName(), choose(screen, R.id.menu_ride_history).getComponent().getClassName());
        assertEquals(PreferencesFromXml.class.getName(), choose(screen, R.id.menu_preferences).getComponent().getClassName());
        assertEquals(BikesList.class.getName(), choose(screen, R.id.menu_bikes).getComponent().getClassName());
        Intent workoutEditor = choose(screen, R.id.menu_workout);
        assertEquals(WorkoutEditor.class.getName(), workoutEditor.getComponent().getClassName());
        assertEquals(Uri.fromFile(workout), workoutEditor.getData());
        Intent mapSetup = choose(screen, R.id.menu_map_setup);
        assertEquals(RouteActivity.class.getName(), mapSetup.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, mapSetup.getAction());
        assertEquals(Uri.fromFile(route), mapSetup.getData());
    }

    @Test
    public void goneWorkoutFileAndTheScreenItself() {
        IpBikeApplication app = CoreTestEnv.phone();
        app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit()
                .putString("sWorkoutFile", new File(app.getFilesDir(), "deleted.wko").getPath()).commit();
        // deleted.wko is never created, so the stored path points at no file.
        app.loadGlobalState();

        // The workout file was deleted: the editor opens empty and forgets it.
        Intent workoutEditor = choose(Robolectric.buildActivity(ErrorMessage.class).setup().get(), R.id.menu_workout);
        assertNull(workoutEditor.getData());
        assertEquals("", IpBikeApplication.sWorkoutFile);

        // The bikes list doesn't open itself again.
        BikesList bikes = Robolectric.buildActivity(BikesList.class).setup().get();
        assertNull(choose(bikes, R.id.menu_bikes));
    }
}
