/*
 * Checks that moving the power series to another axis on the plot settings page is saved and read
 * back as the active plot style. The test clears the cached static style, opens the preference
 * screen by its action string, changes the power axis from 1 to 0 and tears the activity down.
 * Clearing the cache again forces getActivePlotStyle to load the saved style rather than return
 * the copy in memory.
 */
package com.welmelio.android.ipbike.plot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The plot's axis settings page (from the plot's menu): a series moved to another plot there is
 * kept in the plot style file and used at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotStyleTest {

    @Test
    public void seriesMovedToAnotherPlotIsKeptInTheStyleFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        IpBikeApplication.CheckSdCard();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        // Clears the cached style so the settings page starts from the stored or default style and
        // not from one left by another test.
        PlotItemsHolder.sActivePlotStyle = null;

        ActivityController<PreferencesFromXml> controller = Robolectric.buildActivity(PreferencesFromXml.class,
                new Intent(app.getString(R.string.key_trip_plot_control_preferences)).setClass(app, PreferencesFromXml.class))
                .setup();
        ListPreference power = (ListPreference) controller.get().findPreference("key_plot_power_axis");
        assertEquals("1", power.getValue());
        power.setValue("0");
        // Runs the activity through pause, stop and destroy; the changed style must be kept after
        // these steps.
        controller.pause().stop().destroy();

        // Next start: the style is read from its file.
        PlotItemsHolder.sActivePlotStyle = null;
        PlotItemsHolder style = PlotItemsHolder.getActivePlotStyle(app);
        // Item 3 is now on axis 0, which then holds three series and leaves axis 1 empty, while
        // axis 2 keeps its three.
        assertEquals(0, style.getItem(3).getmAxis());
        assertEquals(3, style.getAxisCount(0));
        assertEquals(0, style.getAxisCount(1));
        assertEquals(3, style.getAxisCount(2));
    }
}
