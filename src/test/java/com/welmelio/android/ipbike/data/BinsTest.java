package com.welmelio.android.ipbike.data;

import static org.junit.Assert.assertEquals;

import com.welmelio.android.ipbike.IpBikeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Time in zones: BikeData feeds AllBinHandelers each tick, the zones are kept with the trip. */
@RunWith(RobolectricTestRunner.class)
public class BinsTest {

    private static void ride(AllBinHandelers bins, int secs, int metres, int power, int hr, float speed, int cadence) {
        bins.TimeEvent(secs, metres, power, hr, speed, cadence, -1, -1, 0f, 0, 0, 0, 0, 1.0f, 0f, 0f, 18000, -1);
    }

    @Test
    public void valuesLandInTheirZonesAndStayWithTheTrip() {
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        int trip = 7;
        // The global dated stats row with the default zones, e.g. heart rate 60,120,140,150,...,180.
        AllBinHandelers bins = new AllBinHandelers(app, trip, 0);
        bins.StartTrip(trip);
        ride(bins, 30, 240, 250, 140, 8.0f, 90); // a value equal to a zone's top is in that zone
        ride(bins, 10, 81, 320, 141, 8.1f, 91);
        ride(bins, 5, 30, 5000, 250, 20.0f, 200); // above every zone: the top one
        ride(bins, 1, 0, 0, 0, 0.0f, 0); // stopped

        assertEquals(30, bins.getHrBin(2));
        assertEquals(10, bins.getHrBin(3));
        assertEquals(5, bins.getHrBin(bins.getHrBinCount() - 1));
        assertEquals(1, bins.getHrBin(0));
        assertEquals(81, bins.getHrBinDistance(3));
        assertEquals(30, bins.getPowerBin(3)); // 250 W: 225..270
        assertEquals(10, bins.getPowerBin(5)); // 320 W: 315..360
        assertEquals(1, bins.getPowerBin(0));
        assertEquals(30, bins.mSpeedBins.getBinTime(3)); // 8 m/s: 6..8
        assertEquals(10, bins.mSpeedBins.getBinTime(4));
        assertEquals(30, bins.mCadenceBins.getBinTime(3)); // 90 rpm: 80..90

        // Stopping the trip keeps its zones; the ride history reads them back by trip id.
        bins.StopTrip(true);
        AllBinHandelers stored = new AllBinHandelers(app, trip, 0);
        assertEquals(30, stored.getHrBin(2));
        assertEquals(10, stored.getHrBin(3));
        assertEquals(81, stored.getHrBinDistance(3));
        assertEquals(10, stored.getPowerBin(5));
        assertEquals(30, stored.mSpeedBins.getBinTime(3));

        // A zone used alone is not worth keeping (a trip started by mistake).
        AllBinHandelers idle = new AllBinHandelers(app, 8, 0);
        idle.StartTrip(8);
        ride(idle, 20, 0, 0, 0, 0.0f, 0);
        idle.StopTrip(true);
        assertEquals(0, new AllBinHandelers(app, 8, 0).getHrBin(0));
    }
}
