/*
 * Drives FileSelector the way two callers open it: the maps-file screen reached from the settings'
 * "Manage all files" entry, and the database restore picker. Each test starts the caller, takes
 * the intent it launched for a result, and creates files under the path in that intent's data. It
 * then starts FileSelector with the same intent. rows reads the list adapter's items as strings
 * and tap clicks the row with a given label, so tests name rows by what is displayed rather than
 * by position.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own file browser, as "Manage all files" in the settings opens it. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

    /**
     * Each row's label is its adapter item's toString, in adapter order; the tests compare the
     * result with List.of, so order matters.
     */
    static List<String> rows(Activity selector) {
        ListView list = selector.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * The assertion comes first, so a missing label fails with the full row list in its message
     * instead of clicking index -1. If two rows share a label, indexOf picks the first.
     */
    static void tap(Activity selector, String row) {
        assertTrue(row + " in " + rows(selector), rows(selector).contains(row));
        shadowOf((ListView) selector.findViewById(android.R.id.list)).performItemClick(rows(selector).indexOf(row));
    }

    @Test
    public void folderTapOpensItAndDotDotGoesUp() throws Exception {
        IpBikeApplication app = RideHistoryTest.app();
        // The intent attached to the key_manage_all preference is the one that opens
        // SetMapsForgeFileActivity.
        Intent manage = PreferencesTest.openFromMenu(app).findPreference("key_manage_all").getIntent();
        Activity maps = Robolectric.buildActivity(SetMapsForgeFileActivity.class, manage).setup().get();
        // The maps screen's browse request; the path in its data is the top folder that
        // FileSelector opens.
        Intent browse = shadowOf(maps).getNextStartedActivityForResult().intent;
        File top = new File(browse.getData().getPath());
        // mkdirs returns false if the folder already exists, so this also checks that the tree
        // starts empty.
        assertTrue(new File(top, "rides").mkdirs());
        assertTrue(new File(top, "rides/one.ipp").createNewFile());

        FileSelector selector = Robolectric.buildActivity(FileSelector.class, browse).setup().get();
        // At the folder it was opened on, the browser lists no ".." row, so it cannot go above
        // that folder.
        assertFalse(rows(selector).contains(".."));
        tap(selector, "rides");
        // Inside rides, ".." comes first, then the file, and the where label shows the folder's
        // own name.
        assertEquals(List.of("..", "one.ipp"), rows(selector));
        assertEquals("rides", ((TextView) selector.findViewById(R.id.ipbike_where)).getText().toString());
        tap(selector, "..");
        assertTrue(rows(selector).contains("rides"));
        assertEquals(top.getName(), ((TextView) selector.findViewById(R.id.ipbike_where)).getText().toString());
        // Moving between folders leaves the selector open; only the file pick in the next test
        // finishes it.
        assertFalse(selector.isFinishing());
    }

    @Test
    public void tappedRowReturnsThatFileWhateverTheNamesSortLike() throws Exception {
        IpBikeApplication app = RideHistoryTest.app();
        // The restore picker lists .db files without their extension.
        Activity restore = Robolectric.buildActivity(RestoreDbActivity.class,
                new Intent(app, RestoreDbActivity.class).setData(Uri.parse("load_db"))).setup().get();
        Intent pick = shadowOf(restore).getNextStartedActivityForResult().intent;
        // The restore request's data names a file, and its parent is the folder that the picker
        // lists.
        File dir = new File(pick.getData().getPath()).getParentFile();
        assertTrue(new File(dir, "ride.db").createNewFile());
        // One name is the start of the other, and both are shown without .db; tapping "ride" must
        // still return ride.db.
        assertTrue(new File(dir, "ride 2.db").createNewFile());

        Activity selector = Robolectric.buildActivity(FileSelector.class, pick).setup().get();
        assertEquals(List.of("ride", "ride 2"), rows(selector));
        tap(selector, "ride");
        // The result is a file Uri of the full path, with the extension that the list hid.
        assertEquals(Uri.fromFile(new File(dir, "ride.db")), shadowOf(selector).getResultIntent().getData());
        assertTrue(selector.isFinishing());
    }
}
