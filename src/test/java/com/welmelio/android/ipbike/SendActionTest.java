/*
 * Exercises SendExtrasDialog against the send list file. Opened with ACTION_INSERT it creates a
 * target; with ACTION_EDIT and EXTRA_INDEX it loads, saves over or deletes the entry at that
 * index. The first test registers a mail activity that accepts ACTION_SEND_MULTIPLE for any type,
 * fills in a new target, and checks the stored fields and what the dialog shows when reopened. The
 * second writes a list with SendAction.saveActions, edits the entry twice and then deletes it.
 * After each activity is destroyed, the file is read back with SendAction.readActions.
 * IpBikeApplication.CheckSdCard() is called before the list file is used.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A send-to target the rider sets up is kept in the send list file and offered again. */
@RunWith(RobolectricTestRunner.class)
public class SendActionTest {

    @Test
    public void savedTargetIsLoadedAgain() throws Exception {
        IpBikeApplication app = CoreTestEnv.phone();
        IpBikeApplication.CheckSdCard();
        // A mail app on the phone takes several files at once.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        // New target: .gpx and .fit to the coach by mail.
        ActivityController<SendExtrasDialog> c = Robolectric.buildActivity(SendExtrasDialog.class,
                new Intent(Intent.ACTION_INSERT)).setup();
        SendExtrasDialog d = c.get();
        // The type spinner opens a multi-choice dialog, and rows 1 and 3 are the ones the reopened
        // spinner shows as .gpx, .fit.
        d.findViewById(R.id.sed_type_spinner).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(null, 1, 1);
        types.getListView().performItemClick(null, 3, 3);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's confirm handling finish before the fields are
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) d.findViewById(R.id.sed_name_value)).setText("Coach");
        ((EditText) d.findViewById(R.id.sed_email_value)).setText("coach@example.org");
        d.findViewById(R.id.sed_button_save).performClick();
        assertTrue(d.isFinishing());
        // The activity is destroyed before the file is read, so the check sees what the save left
        // in the list file.
        c.pause().stop().destroy();

        ArrayList<SendAction> list = SendAction.readActions(IpBikeApplication.GetSendListFile());
        assertEquals(1, list.size());
        SendAction coach = list.get(0);
        assertEquals("Coach", coach.getmName());
        // A target with several file types is expected to be saved as MULTIPLE, with the
        // SEND_MULTIPLE action.
        assertEquals(SendAction.MULTIPLE, coach.getmType());
        assertEquals("org.example.mail", coach.getmTargetPackage());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, coach.getmAction());

        // Edited again from the ride screen: the saved target shows.
        Intent edit = new Intent(Intent.ACTION_EDIT).putExtra(SendExtrasDialog.EXTRA_INDEX, 0);
        d = Robolectric.buildActivity(SendExtrasDialog.class, edit).setup().get();
        assertEquals("Coach", ((EditText) d.findViewById(R.id.sed_name_value)).getText().toString());
        assertEquals("coach@example.org", ((EditText) d.findViewById(R.id.sed_email_value)).getText().toString());
        assertEquals(".gpx, .fit", ((TextView) ((Spinner) d.findViewById(R.id.sed_type_spinner)).getSelectedView())
                .getText().toString());
    }

    @Test
    public void editKeepsOneCopyAndDeleteEmptiesTheList() {
        CoreTestEnv.phone();
        IpBikeApplication.CheckSdCard();
        File listFile = IpBikeApplication.GetSendListFile();
        SendAction club = new SendAction();
        club.setmName("Club");
        club.setmType(SendAction.MULTIPLE);
        club.setmTypes(new int[] { SendAction.GPX, SendAction.FIT });
        ArrayList<SendAction> list = new ArrayList<SendAction>();
        list.add(club);
        SendAction.saveActions(list, listFile);

        // Renamed and saved twice: still one target, the types unchanged.
        for (String name : new String[] { "Club rides", "Club rides 2" }) {
            Intent edit = new Intent(Intent.ACTION_EDIT).putExtra(SendExtrasDialog.EXTRA_INDEX, 0);
            ActivityController<SendExtrasDialog> c = Robolectric.buildActivity(SendExtrasDialog.class, edit).setup();
            ((EditText) c.get().findViewById(R.id.sed_name_value)).setText(name);
            c.get().findViewById(R.id.sed_button_save).performClick();
            c.pause().stop().destroy();
        }
        list = SendAction.readActions(listFile);
        assertEquals(1, list.size());
        assertEquals("Club rides 2", list.get(0).getmName());
        // Only positive values other than GPX and FIT count as other, so zero or negative slots in
        // the types array don't fail the check. GPX and FIT must each appear exactly once, so
        // repeated saves must not duplicate them.
        int gpx = 0, fit = 0, other = 0;
        for (int t : list.get(0).getmTypes()) {
            if (t == SendAction.GPX) gpx++; else if (t == SendAction.FIT) fit++; else if (t > 0) other++;
        }
        assertEquals(1, gpx);
        assertEquals(1, fit);
        assertEquals(0, other);

        // Deleted: the ride screen finds no target.
        Intent edit = new Intent(Intent.ACTION_EDIT).putExtra(SendExtrasDialog.EXTRA_INDEX, 0);
        ActivityController<SendExtrasDialog> c = Robolectric.buildActivity(SendExtrasDialog.class, edit).setup();
        // Delete removes the entry at EXTRA_INDEX 0 and leaves an empty list in the file.
        c.get().findViewById(R.id.sed_button_delete).performClick();
        c.pause().stop().destroy();
        assertEquals(0, SendAction.readActions(listFile).size());
    }
}
