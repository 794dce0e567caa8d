/*
 * Checks how slot styles are named, shared, saved to their files and read back. Styles live in a
 * static list, and DisplayTestEnv.reloadStyles clears it so the next lookup reads the files. That
 * is how each test proves something was written to disk rather than only kept in memory. The first
 * test drives addStylesList with two look-alike slots. The second and third drive
 * StyleChooserActivity: picking and deleting a style, and setting a font through
 * FontChooserActivity, whose result is handed back by hand.
 */
package com.welmelio.android.ipbike.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.welmelio.android.ipbike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class ItemSlotStyleTest {

    @Test
    public void styleSharedBySlotsIsSavedWithTheirColours() throws Exception {
        DisplayTestEnv.app();
        Activity host = Robolectric.setupActivity(Activity.class);
        ItemSlot[] slots = new ItemSlot[2];
        for (int i = 0; i < 2; i++) {
            slots[i] = new ItemSlot(host);
            // Both slots show the same item with the same colours, so the second addStylesList
            // call finds the look of the first.
            slots[i].setItem(Item.getItemByName("hr"));
            // bit 24 marks a colour the slot sets itself
            slots[i].setmForgroundColor(0x1112233);
            slots[i].setmBackgroundColor(0x1445566);
            slots[i].setmBorderColor(0x1aa0000);
            slots[i].setmLabelColor(0x100bb00);
            slots[i].setmUnitColor(0x10000cc);
            ItemSlotStyle.addStylesList(host, slots[i]);
        }
        // the second look-alike slot names the style, writes its file and moves both slots to it
        String name = host.getString(R.string.style_name) + "1";
        // The named style is the very object the slots hold, not a copy, and both slots share it.
        assertSame(ItemSlotStyle.findStyle(name), slots[0].mIss);
        assertSame(slots[0].mIss, slots[1].mIss);

        // Clearing the cached list makes findStyle read the style file, so the colours checked
        // below come from disk.
        DisplayTestEnv.reloadStyles();
        ItemSlotStyle loaded = ItemSlotStyle.findStyle(name);
        assertNotNull(loaded);
        assertEquals(0x1112233, loaded.getmForgroundColor());
        assertEquals(0x1445566, loaded.getmBackgroundColor());
        assertEquals(0x1aa0000, loaded.getmBorderColor());
        assertEquals(0x100bb00, loaded.getmLabelColor());
        assertEquals(0x10000cc, loaded.getmUnitColor());
    }

    @Test
    public void styleChooserReturnsThePickedStyleAndDeletesStyleFiles() throws Exception {
        DisplayTestEnv.app();
        for (int i = 0; i < 2; i++) {
            ItemSlotStyle style = new ItemSlotStyle();
            // nameStyle gives each new style its own name before it is written. The list is
            // cleared afterwards, so the chooser sees the two styles only through their files.
            ItemSlotStyle.nameStyle(RuntimeEnvironment.getApplication(), style);
            style.writeStyleFile();
            ItemSlotStyle.getStylesList().add(style);
        }
        DisplayTestEnv.reloadStyles();
        StyleChooserActivity chooser = Robolectric.buildActivity(StyleChooserActivity.class,
                new Intent(Intent.ACTION_PICK).putExtra(StyleChooserActivity.CURRENT_NAME, "style1")
                        .putExtra(StyleChooserActivity.ITEM_NAME, "hr")).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // Two styles were written, so the list shows two rows.
        assertEquals(2, list.getAdapter().getCount());

        // delete from the style's context menu: its file goes, so it does not come back on reload
        String deleted = ItemSlotStyle.getStylesList().get(0).getmUserName();
        // Deleting removes the row at once and, as the reload below proves, the style's file too.
        chooser.deletePos(0);
        assertEquals(1, list.getAdapter().getCount());
        DisplayTestEnv.reloadStyles();
        assertEquals(1, ItemSlotStyle.getStylesList().size());
        assertNull(ItemSlotStyle.findStyle(deleted));

        // The remaining style is now at position 0, and picking it returns a content URI ending in
        // that position.
        shadowOf(list).performItemClick(0);
        assertEquals("content://com.welmelio.android.ipbike/item_style/0",
                shadowOf(chooser).getResultIntent().getDataString());
    }

    @Test
    public void fontPickedForAStyleIsSavedInItsFile() throws Exception {
        DisplayTestEnv.app();
        ItemSlotStyle style = new ItemSlotStyle();
        ItemSlotStyle.nameStyle(RuntimeEnvironment.getApplication(), style);
        style.writeStyleFile();
        DisplayTestEnv.reloadStyles();
        ActivityController<StyleChooserActivity> controller =
                Robolectric.buildActivity(StyleChooserActivity.class, new Intent(Intent.ACTION_EDIT)).setup();
        StyleChooserActivity chooser = controller.get();

        chooser.setFontPos(0); // "set font" in the style's context menu
        // setFontPos asks for the font chooser for a result. Robolectric only records that
        // request, so its intent is used to build the font chooser here.
        ShadowActivity.IntentForResult request = shadowOf(chooser).getNextStartedActivityForResult();
        Activity fonts = Robolectric.buildActivity(FontChooserActivity.class, new Intent(request.intent)).setup().get();
        ListView list = fonts.findViewById(android.R.id.list);
        assertEquals("monospace", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        // The font chooser's result code and intent are passed back to the style chooser as the
        // system would.
        shadowOf(chooser).receiveResult(request.intent, shadowOf(fonts).getResultCode(), shadowOf(fonts).getResultIntent());
        // The test expects the font to be on disk once the chooser has paused, which the reload
        // below checks.
        controller.pause();

        DisplayTestEnv.reloadStyles();
        assertEquals("monospace", ItemSlotStyle.getStylesList().get(0).getmFontName());
    }
}
