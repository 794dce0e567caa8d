/*
 * Checks that a ride, stored as a trips row plus its .ipp log, is plotted across four plots when
 * RidePlot is started with ACTION_PLOT on the trip's URI. The test inserts the row through the
 * content provider, writes a header and twenty records to the log, and loads the ride with
 * setRideHistory. It then builds the activity and drains the paused AsyncTask executor and the
 * main looper before reading each plot's series registry. Record i carries power 200 + i and
 * altitude 100 + i, so the first and last points of each series can be checked exactly.
 */
package com.welmelio.android.ipbike.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.androidplot.xy.XYSeries;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A recorded ride plotted from the ride editor's Plot button (ACTION_PLOT on the trip). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RidePlotTest {

    /**
     * Number of records written; it is also the trip's total and active time, and five times it is
     * the trip's distance.
     */
    static final int POINTS = 20;

    @Test
    public void recordedRideIsPlottedWithItsSeries() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        IpBikeApplication.CheckSdCard();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Clears the cached plot style so the series are laid out by the default style.
        PlotItemsHolder.sActivePlotStyle = null;

        // A ride as the main service records it: a trips row and its .ipp log.
        ContentValues trip = new ContentValues();
        trip.put("name", "ride_plot");
        trip.put("datetime", "2024-05-01 10:00:00");
        trip.put("distance", POINTS * 5);
        trip.put("total_time", POINTS);
        trip.put("active_time", POINTS);
        trip.put("ride_file_name", "ride_plot");
        // The returned URI names the new row; it is passed to setRideHistory and is also the
        // intent's data.
        Uri tripUri = app.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, trip);
        File ipp = IpBikeApplication.GetLoggingFile(".ipp", "ride_plot", false);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ipp)))) {
            // The header is written before any record, and each write's success is asserted as it
            // happens.
            assertTrue(RecordItem.writeIppHeader(out, System.currentTimeMillis()));
            for (int i = 0; i < POINTS; i++) {
                RecordItem item = new RecordItem();
                // Altitude 100 + i and power 200 + i, the values the plots show, rise by one per
                // record.
                item.setRecordItem(i, i * 5, 5.0f, 100.0f + i, (short) 130, (short) 85, (short) (200 + i), 1.0f, 0.0f,
                        51500000 + i * 45, -120000, 20.0f, (short) 50, -1);
                assertTrue(item.WriteToIppFile(out, 0, 0));
            }
        }
        // The ride editor has the ride loaded when its Plot button is pressed.
        IppActivity.setRideHistory(ipp, tripUri, app);
        RidePlot plot = Robolectric.buildActivity(RidePlot.class,
                new Intent(RidePlot.ACTION_PLOT, tripUri).setClass(app, RidePlot.class)).setup().get();
        // Runs the plot's held background loading, then idles the main looper to deliver its
        // results to the views.
        background.runAll();
        ShadowLooper.idleMainLooper();

        // The default style: cadence and HR on the first plot, power on the second, speed on the
        // third, altitude on the fourth.
        int[] ids = {R.id.ride_plot, R.id.ride_plot_1, R.id.ride_plot_2, R.id.ride_plot_3};
        // All four plot views must be visible in landscape with the default style.
        for (int id : ids) {
            assertEquals(View.VISIBLE, plot.findViewById(id).getVisibility());
        }
        List<XYSeries> power = ((MyXYPlot) plot.findViewById(R.id.ride_plot_1)).getRegistry().getSeriesList();
        assertEquals(1, power.size());
        assertEquals(POINTS, power.get(0).size());
        // Power's first y is record 0's 200 and its last is 219; the x of the last point is the
        // record index, 19.
        assertEquals(200, power.get(0).getY(0).intValue());
        assertEquals(200 + POINTS - 1, power.get(0).getY(POINTS - 1).intValue());
        assertEquals(POINTS - 1, power.get(0).getX(POINTS - 1).intValue());
        List<XYSeries> altitude = ((MyXYPlot) plot.findViewById(R.id.ride_plot_3)).getRegistry().getSeriesList();
        assertEquals(100 + POINTS - 1, altitude.get(0).getY(POINTS - 1).intValue());
        // The first plot holds two series.
        assertEquals(2, ((MyXYPlot) plot.findViewById(R.id.ride_plot)).getRegistry().size());
    }
}
