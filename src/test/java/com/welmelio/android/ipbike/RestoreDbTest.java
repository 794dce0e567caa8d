/*
 * Covers a full backup and restore of the rides database through RestoreDbActivity and
 * FileSelector. Each round builds the restore activity, takes the selector intent it started for a
 * result and builds the selector from it. It then makes a choice and hands the selector's result
 * code and intent back to the restore activity. The same intent from the settings preference
 * serves both ways; with data load_db it restores instead of saving. rides() counts trip rows of
 * type 1, to tell whether a restore brought a ride back or left the rides as they were.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Backing up the ride database and restoring it, through the file selector. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDbTest {

    /**
     * Counts the rows of type 1, which are the rows newRide adds; try-with-resources closes the
     * cursor.
     */
    static int rides(IpBikeApplication app) {
        try (Cursor c = app.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_TRIPS, null, "type = 1", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void backupThenRestoreBringsBackADeletedRide() throws Exception {
        IpBikeApplication app = RideHistoryTest.app();
        long id = RideHistoryTest.newRide(app, "Kept ride");

        // Backup, as the settings screen starts it: the selector offers a dated name; New saves there.
        Intent save = PreferencesTest.openFromMenu(app).findPreference("key_save_db").getIntent();
        Activity restore = Robolectric.buildActivity(RestoreDbActivity.class, save).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(restore).getNextStartedActivityForResult();
        Activity selector = Robolectric.buildActivity(FileSelector.class, pick.intent).setup().get();
        // New saves under the name the selector offers, and its result intent carries that file's
        // URI, used below to find the backup.
        selector.findViewById(R.id.new_file).performClick();
        shadowOf(restore).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertTrue(restore.isFinishing());
        File backup = new File(shadowOf(selector).getResultIntent().getData().getPath());
        assertTrue(backup.getPath(), backup.length() > 0);

        app.getContentResolver().delete(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, id), null, null);
        // With the only ride deleted the count is 0, so a count of 1 afterwards shows the backup
        // restored it.
        assertEquals(0, rides(app));

        // Restore (offered on the settings screen once unlocked): the backup is tapped in the selector.
        restore = Robolectric.buildActivity(RestoreDbActivity.class, new Intent(save).setData(Uri.parse("load_db"))).setup().get();
        pick = shadowOf(restore).getNextStartedActivityForResult();
        selector = Robolectric.buildActivity(FileSelector.class, pick.intent).setup().get();
        // Position 0 is expected to be the backup, as the next assertion checks.
        shadowOf((ListView) selector.findViewById(android.R.id.list)).performItemClick(0);
        assertEquals(Uri.fromFile(backup), shadowOf(selector).getResultIntent().getData());
        shadowOf(restore).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals(1, rides(app));

        // A file that is no database, tapped the same way, is refused and the rides stay.
        Files.write(new File(backup.getParentFile(), "notes.db").toPath(), "Ride notes: these are not a database.\n".getBytes());
        restore = Robolectric.buildActivity(RestoreDbActivity.class, new Intent(save).setData(Uri.parse("load_db"))).setup().get();
        pick = shadowOf(restore).getNextStartedActivityForResult();
        selector = Robolectric.buildActivity(FileSelector.class, pick.intent).setup().get();
        FileSelectorTest.tap(selector, "notes");
        shadowOf(restore).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // The count stays at 1 after the refused file.
        assertEquals(1, rides(app));
    }
}
