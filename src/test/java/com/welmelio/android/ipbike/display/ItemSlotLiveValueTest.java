/*
 * Checks that slots on a screen show live ride values converted to the units each slot asks for.
 * The first test installs a BikeData with known speed, power and temperature as sBikeData. It
 * loads a one-line screen file into a Screen on a bare activity, calls updateViews, then reads
 * each slot's value text and unit label. The second test switches a slot from an item with plus
 * and minus buttons to a plain one and attaches the new layout to another parent.
 */
package com.welmelio.android.ipbike.display;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.LabeledTextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemSlotLiveValueTest {

    @Test
    public void liveRideValuesShowInEachSlotsUnits() throws Exception {
        IpBikeApplication app = DisplayTestEnv.app();
        // With an FTP of 200, the 250 W set below shows as 125 under unit choice 1, percent of
        // FTP.
        UnitsHelperBase.setsFtp(200);
        BikeData data = new BikeData(null, app, 1, true);
        data.getmSpeed().setSpeed(10f); // m/s
        data.getPower().setPower(250);
        data.getTemperature().setTemp(20f);
        IpBikeApplication.sBikeData = data;

        File file = new File(app.getFilesDir(), "live_screen.txt");
        Files.write(file.toPath(), ("{ \"mGroups\": [ { \"mLines\": [ { \"mItems\": ["
                + " {\"mItem\": \"Speed\", \"mUnits\": 0}, {\"mItem\": \"power\", \"mUnits\": 1},"
                + " {\"mItem\": \"temperature\", \"mUnits\": 1}, {\"mItem\": \"my_vp\"} ] } ] } ] }")
                .getBytes(StandardCharsets.UTF_8));
        Activity host = Robolectric.setupActivity(Activity.class);
        Screen screen = new Screen(host, file, app);
        screen.updateViews();

        ArrayList<ItemSlot> slots = screen.mGroups.get(0).mLines.get(0).mItems;
        // 10 m/s is about 22.37 mph; the expected text is 22.3, so the second decimal is dropped,
        // not rounded.
        assertShows(slots.get(0), "22.3", app.getString(R.string.units_mph));
        assertShows(slots.get(1), "125", app.getString(R.string.units_percent_ftp));
        // 20 degrees Celsius shows as 68.0 under unit choice 1, Fahrenheit.
        assertShows(slots.get(2), "68.0", app.getString(R.string.units_farenheight));
        // the user item "3.9*$speed+0.24*$speed^3" reads the speed in m/s and shows watts
        assertShows(slots.get(3), "279", app.getString(R.string.ride_editor_power_watts));
    }

    @Test
    public void aSlotLeavingPlusMinusButtonsGivesItsValueViewBack() throws Exception {
        DisplayTestEnv.app();
        Activity host = Robolectric.setupActivity(Activity.class);
        ((ItemUserDef) Item.getItemByName("my_vp")).setPmButtons(true);
        ItemSlot slot = new ItemSlot(host);
        slot.setView(new LabeledTextView(host));
        slot.setItem(Item.getItemByName("my_vp"));
        // This getLayout builds the row with the buttons around the value view. After setItem to
        // Speed, the next getLayout must release that view, since addView throws if a view still
        // has a parent.
        slot.getLayout(0xffffffff); // the -, value, + row
        slot.setItem(Item.getItemByName("Speed"));
        new LinearLayout(host).addView(slot.getLayout(0xffffffff));
    }

    private static void assertShows(ItemSlot slot, String value, String unit) {
        // The item name is the failure message; label index 1 holds the unit text.
        assertEquals(slot.mItem.mName, value, slot.mView.getText().toString());
        assertEquals(slot.mItem.mName, unit, String.valueOf(slot.mView.getLableText(1)));
    }
}
