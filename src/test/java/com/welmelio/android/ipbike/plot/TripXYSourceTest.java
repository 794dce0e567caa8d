package com.welmelio.android.ipbike.plot;

import static org.junit.Assert.assertEquals;

import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.plot.TripXYSource.TripPlotSeries;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plot buffers fed with more records than one buffer holds: pairs merge into the coarser
 * lines, and every line keeps the first and last records it covers.
 */
@RunWith(RobolectricTestRunner.class)
public class TripXYSourceTest {

    static RecordItem record(int i) {
        RecordItem item = new RecordItem();
        item.setRecordItem(i, i * 5, 5.0f, 100.0f, (short) 130, (short) 85, (short) (100 + i), 0.0f, 0.0f,
                51500000, -120000, 20.0f, (short) 50, -1);
        return item;
    }

    @Test
    public void seriesLongerThanTheBufferMergesPairsAndKeepsItsEnds() {
        TripXYSource.SetDefStorageSize(100);

        // A stored ride of 400 records (RidePlot): lines of 400, 200 and 100 points.
        ArrayList<RecordItem> ride = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            ride.add(record(i));
        }
        TripXYSource stored = new TripXYRecordsource(400);
        stored.addData(ride);
        assertEquals(2, stored.SetMode(2));
        assertEquals(100, stored.getItemCount(TripPlotSeries.POWER));
        // (0+1)/2 and (2+3)/2 merge to 1; the last four records (396..399) to 397.
        assertEquals(1, stored.getX(TripPlotSeries.POWER, 0).intValue());
        assertEquals(397, stored.getX(TripPlotSeries.POWER, 99).intValue());
        assertEquals(497, stored.getY(TripPlotSeries.POWER, 99).intValue());
        stored.SetMode(1);
        assertEquals(398, stored.getX(TripPlotSeries.POWER, 199).intValue());

        // The live plot (DisplayActivity) fed record by record past two wraps of its buffer.
        TripXYSource live = new TripXYRecordsource();
        for (int i = 0; i < 250; i++) {
            live.addData(record(i));
        }
        live.SetMode(0);
        assertEquals(150, live.getX(TripPlotSeries.POWER, 0).intValue());
        assertEquals(249, live.getX(TripPlotSeries.POWER, 99).intValue());
        live.SetMode(1);
        assertEquals(50, live.getX(TripPlotSeries.POWER, 0).intValue());
        assertEquals(248, live.getX(TripPlotSeries.POWER, 99).intValue());
        assertEquals(348, live.getY(TripPlotSeries.POWER, 99).intValue());
    }
}
