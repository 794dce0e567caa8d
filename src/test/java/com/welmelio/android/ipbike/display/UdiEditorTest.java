/*
 * Follows a user item from its list to the editor, to its saved file and into the item chooser.
 * UdiChooserActivity lists the user items and starts UdiEditor with ACTION_EDIT and a content URI
 * for the clicked row. The editor checks the expression after a pause in typing and enables OK
 * only for one that parses. On OK the item is saved under its new name and the old file goes. Once
 * the item list is rebuilt from the files, the item shows its value, unit and label and can be
 * picked in ItemChooserActivity.
 */
package com.welmelio.android.ipbike.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UdiEditorTest {
    @Test
    public void editedUserItemIsSavedToItsFileAndListedAmongTheItems() throws Exception {
        IpBikeApplication app = DisplayTestEnv.app();
        // the preference screen opens the list of user items; a click opens the editor on it
        Activity udiList = Robolectric.buildActivity(UdiChooserActivity.class, new Intent()).setup().get();
        ListView list = udiList.findViewById(android.R.id.list);
        assertEquals("my_vp", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(udiList).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.welmelio.android.ipbike/userDefItem/0", edit.getDataString());

        ActivityController<UdiEditor> controller = Robolectric.buildActivity(UdiEditor.class, edit).setup();
        UdiEditor editor = controller.get();
        assertEquals("my_vp", ((EditText) editor.findViewById(R.id.udi_name)).getText().toString());
        ((EditText) editor.findViewById(R.id.udi_name)).setText("Climb_Power");
        ((EditText) editor.findViewById(R.id.udi_lable)).setText("CP");
        ((Spinner) editor.findViewById(R.id.udi_display_spinner)).setSelection(2); // two decimals
        // Runs the main looper's pending work so the edits above take effect before the expression
        // is typed.
        ShadowLooper.idleMainLooper();
        EditText expression = editor.findViewById(R.id.udi_user_expression);
        TextView ok = editor.findViewById(R.id.udi_ok);

        // a bad expression is flagged after the typing pause and blocks OK
        expression.setText("2*(3+");
        // The check runs after the typing pause, so the looper is moved on a second before the
        // error text and the OK state are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((TextView) editor.findViewById(R.id.udi_error_text)).getText().length() > 1);
        assertFalse(ok.isEnabled());

        expression.setText("2*(3+0.5)");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ok.isEnabled());
        // After the editor is paused and resumed, OK must still save and finish it.
        controller.pause().resume(); // the screen goes off and on: OK still works
        ok.performClick();
        assertTrue(editor.isFinishing());

        // The file is found by the lower-case name, and saving under the new name removes the file
        // of the old one.
        File saved = IpBikeApplication.GetNewUserDefItemFile("climb_power", false);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"2*(3+0.5)\""));
        assertFalse(IpBikeApplication.GetNewUserDefItemFile("my_vp", false).exists());

        // read back from the files, the item is offered with the built-in ones and shows its value
        DisplayTestEnv.reloadItems();
        // The lookup uses the lower-case name, while the editor was given Climb_Power.
        Item item = Item.getItemByName("climb_power");
        assertNotNull(item);
        // 2*(3+0.5) = 7, shown with the two decimals chosen in the spinner.
        assertEquals("7.00", item.getStringDisplay(null, -1, app, 0, null, null));
        assertEquals(IpBikeApplication.sPowerUnitsArray[0], item.getUnitString(-1));
        assertEquals("CP", item.getLabelString(0, app, 0, 0));

        Activity chooser = Robolectric.buildActivity(ItemChooserActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
        list = chooser.findViewById(android.R.id.list);
        // The chooser lists rows in getItemList order, so the item's index there is its row. The
        // row reads group name, " : ", item name, and the click returns that index in the URI.
        int pos = ItemUserDef.getItemList().indexOf(item);
        assertEquals(ItemUserDef.USER_DEFINED_GROUP_NAME + " : climb_power", list.getAdapter().getItem(pos));
        shadowOf(list).performItemClick(pos);
        assertEquals("content://com.welmelio.android.ipbike/item/" + pos, shadowOf(chooser).getResultIntent().getData().toString());
    }
}
