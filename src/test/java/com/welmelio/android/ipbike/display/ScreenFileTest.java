/*
 * Checks the screen file format and the screens the app builds itself. A Screen is read from a
 * JSON file with or without an activity, and save() writes it back. Reading the saved file again
 * must give the same groups, lines and slots. Line sizes may come under three keys; the reader
 * converts older keys and the writer keeps only the newest. The other tests fill a screen with
 * every item and check line widths, and ask for the seeded screen list for each kind of phone.
 */
package com.welmelio.android.ipbike.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welmelio.android.ipbike.IpBikeApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenFileTest {

    /**
     * The three lines use three different size keys, one each; 17895697 is 0x1111111, the colour
     * asserted below.
     */
    static final String SCREEN = "{ \"mPortrait\": true, \"mBottomFrameType\": 2, \"mPowerStyle\": 1,"
            + " \"mMainItems\": [ {\"mItem\": \"Speed\", \"mUnits\": 0}, {\"mItem\": \"cadence\"}, {\"mItem\": \"5s_power\"}, {\"mItem\": \"hr\"} ],"
            + " \"mGroups\": [ { \"mMultiLineStyle\": 1, \"mLines\": ["
            + "  { \"mLineSizeNewer\": -3, \"mLineFixedWidth\": true, \"mItems\": ["
            + "    {\"mItem\": \"distance\", \"mUnits\": 0, \"mWhat\": 1},"
            + "    {\"mItem\": \"user_expression\", \"mUserExpr\": \"1+1\", \"mLabelOveride\": \"two\"},"
            + "    {\"mItem\": \"my_vp\", \"mForgroundColor\": 17895697} ] },"
            + "  { \"mLineSize\": -3, \"mItems\": [ {\"mLabelOveride\": \"hello\"} ] },"
            + "  { \"mLineSizeNew\": -2, \"mItems\": [ {\"mItem\": \"time\", \"mUnits\": 2} ] } ] } ] }";

    @Test
    public void screenFileReadAndWrittenBackKeepsItsItems() throws Exception {
        IpBikeApplication app = DisplayTestEnv.app();
        File file = new File(app.getFilesDir(), "test_screen.txt");
        Files.write(file.toPath(), SCREEN.getBytes(StandardCharsets.UTF_8));

        // read as the service does (no activity), written back, then read again
        new Screen(null, file, app).save();
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The written text must carry mLineSizeNewer with -5 and never the oldest mLineSize key.
        assertTrue(written, written.contains("\"mLineSizeNewer\": -5") && !written.contains("\"mLineSize\""));
        Screen screen = new Screen(null, file, app);

        assertEquals(2, screen.mBottomFrameType);
        assertEquals(1, screen.mPowerStyle);
        assertEquals("[Speed, cadence, 5s_power, hr]", names(screen.mMainItems));
        assertEquals(0, screen.mMainItems.get(0).mUnits);
        assertEquals(1, screen.mGroups.size());
        Group group = screen.mGroups.get(0);
        assertEquals(1, group.mMultiLineStyle);
        assertEquals(3, group.mLines.size());

        Line first = group.mLines.get(0);
        // -3 under the newest key is LARGE, while -3 under the oldest key below is MEDIUM: the
        // same number means a different size under each key.
        assertEquals(Line.LARGE, first.mLineSize);
        assertEquals(true, first.mLineFixedWidth);
        assertEquals("[distance, user_expression, my_vp]", names(first.mItems));
        assertEquals(0, first.mItems.get(0).mUnits);
        assertEquals(1, first.mItems.get(0).mWhat);
        assertEquals("1+1", first.mItems.get(1).getUserExpr());
        assertEquals("two", first.mItems.get(1).mLabelOveride);
        assertEquals(0x1111111, first.mItems.get(2).getmForgroundColor());

        // older size keys are moved onto today's scale once, then kept
        assertEquals(Line.MEDIUM, group.mLines.get(1).mLineSize);
        // A slot with no item keeps its null item and still has its label text.
        assertNull(group.mLines.get(1).mItems.get(0).mItem);
        assertEquals("hello", group.mLines.get(1).mItems.get(0).mLabelOveride);
        assertEquals(Line.LARGE, group.mLines.get(2).mLineSize);
        assertEquals(2, group.mLines.get(2).mItems.get(0).mUnits);
    }

    @Test
    public void allItemsScreenPlacesEveryShownItemOnceAndSavesIt() throws Exception {
        IpBikeApplication app = DisplayTestEnv.app();
        Screen screen = new Screen(Robolectric.setupActivity(Activity.class), app);
        screen.mFile = new File(app.getFilesDir(), "all_items.txt");
        // Suspension items must be left out when sSusEnable is false. The flag is set back in
        // finally so other tests see it on.
        IpBikeApplication.sSusEnable = false; // no suspension on this bike
        try {
            screen.setAllItems();
        } finally {
            IpBikeApplication.sSusEnable = true;
        }
        screen.save();

        ArrayList<String> expected = new ArrayList<String>();
        for (Item item : ItemUserDef.getItemList()) {
            // Every listed item except the Suspension group and the note item should be placed.
            if (!item.mGroup.equals("Suspension") && !item.mName.equals("note")) {
                expected.add(item.mName);
            }
        }
        ArrayList<String> placed = new ArrayList<String>();
        for (Group group : new Screen(null, screen.mFile, app).mGroups) {
            for (Line line : group.mLines) {
                int width = 0;
                for (ItemSlot slot : line.mItems) {
                    if (slot.mItem != null) {
                        placed.add(slot.mItem.mName);
                        width += slot.mItem.mMaxLength;
                    }
                }
                // A line passes if it holds one slot, or if the summed mMaxLength of its items
                // fits 18 in portrait or 36 in landscape.
                assertTrue(names(line.mItems), line.mItems.size() == 1 || width <= (IpBikeApplication.isPortrait() ? 18 : 36));
            }
        }
        Collections.sort(expected);
        Collections.sort(placed);
        // Comparing the sorted lists proves each expected item is placed exactly once.
        assertEquals(expected, placed);
    }

    @Test
    public void everySeededFolderGivesItsScreens() throws Exception {
        IpBikeApplication app = DisplayTestEnv.app();
        try {
            // Each phone: with or without ANT, with or without a barometer, portrait or landscape.
            for (int phone = 0; phone < 8; phone++) {
                // Bits 0, 1 and 2 of phone set ANT, barometer and the orientation argument,
                // covering all eight combinations.
                IpBikeApplication.sHasAnt = (phone & 1) != 0;
                IpBikeApplication.sHasPressureSensor = (phone & 2) != 0;
                File list = app.GetScreenFile(".txt", "screens_list", (phone & 4) != 0);
                String screens = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
                assertTrue(phone + " " + screens, screens.contains("\"Mixed standard"));
                // The folder is emptied and removed so the next combination does not find files
                // left by this one.
                for (File file : list.getParentFile().listFiles()) {
                    file.delete();
                }
                list.getParentFile().delete();
            }
        } finally {
            // Both flags go back to false even if an assertion fails.
            IpBikeApplication.sHasAnt = false;
            IpBikeApplication.sHasPressureSensor = false;
        }
    }

    static String names(ArrayList<ItemSlot> slots) {
        ArrayList<String> names = new ArrayList<String>();
        for (ItemSlot slot : slots) {
            // Empty slots show as null, so a result like "[a, null]" keeps slot positions.
            names.add(slot.mItem == null ? null : slot.mItem.mName);
        }
        return names.toString();
    }
}
