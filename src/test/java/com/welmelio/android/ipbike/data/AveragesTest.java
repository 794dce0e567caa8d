package com.welmelio.android.ipbike.data;

import static org.junit.Assert.assertEquals;

import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import org.junit.Test;

/** The moving averages BikeData feeds from the sensor events (BikeData.MOVING_PERIOD 200 ms). */
public class AveragesTest {

    @Test
    public void cadenceAndPowerAverageOverLastWindowWeightedByTime() {
        MoveingAverage power = new MoveingAverage(5000, BikeData.MOVING_PERIOD);
        // Time weighted: 100 W for 1 s then 400 W held for 3 s.
        power.insert(1000, 100);
        power.insert(1200, 100);
        assertEquals(100, power.getAverage());
        power.insert(4200, 400);
        assertEquals((100 * 400 + 400 * 3000) / 3400, power.getAverage());
        assertEquals(0, power.getMax()); // the window has not filled yet

        // Steady 200 W once a second: only the last 5 s count.
        for (long t = 5200; t <= 12200; t += 1000) {
            power.insert(t, 200);
        }
        assertEquals(200, power.getAverage());
        for (long t = 13200; t <= 14200; t += 1000) {
            power.insert(t, 300);
        }
        assertEquals((3 * 200 + 2 * 300) / 5, power.getAverage());
        assertEquals((400 * 3000 + 200 * 2000) / 5000, power.getMax()); // the first full window
        assertEquals(240 * 2.0f, power.getScaledFloatAverage(2.0f), 0.01f);
    }

    @Test
    public void samplesFasterThanTheRingStillAverageTheWholeWindow() {
        // Ten samples a second: 20 s at 200 W, then 3 s at 300 W.
        MoveingAverage power = new MoveingAverage(5000, BikeData.MOVING_PERIOD);
        SpeedAverage speed = new SpeedAverage(5000, BikeData.MOVING_PERIOD);
        long t = 1000;
        for (int i = 0; i < 230; i++, t += 100) {
            power.insert(t, i < 200 ? 200 : 300);
            speed.insert(t, i < 200 ? 4 : 2);
        }
        assertEquals((2 * 200 + 3 * 300) / 5, power.getAverage());
        assertEquals(260, power.getMax());
        assertEquals((20 * 4 + 30 * 2) * UnitsHelperBase.getsWheelMm() / 5000.0, speed.getSpeed(), 1e-9);
    }

    @Test
    public void wheelRevolutionsBecomeSpeed() {
        SpeedAverage speed = new SpeedAverage(5000, BikeData.MOVING_PERIOD);
        double wheel = UnitsHelperBase.getsWheelMm();
        speed.insert(1000, 4);
        for (long t = 2000; t <= 10000; t += 1000) {
            speed.insert(t, 4);
        }
        // 4 turns a second of the wheel in metres.
        assertEquals(4 * wheel / 1000.0, speed.getSpeed(), 1e-9);
        for (long t = 11000; t <= 13000; t += 1000) {
            speed.insert(t, 2);
        }
        assertEquals((2 * 4 + 3 * 2) * wheel / 5000.0, speed.getSpeed(), 1e-9);
    }

    @Test
    public void distanceAverageCoversTheLastMetres() {
        // Heart rate over the last 100 m, one sample a second at 10 m/s.
        DistanceMoveingAverage hr = new DistanceMoveingAverage("hr", 100, BikeData.MOVING_PERIOD, 1, true);
        long t = 1000;
        int d = 0;
        for (int i = 0; i < 20; i++, t += 1000) {
            d += 10;
            hr.insert(t, 100, d);
        }
        assertEquals(100, hr.getAverage());
        for (int i = 0; i < 5; i++, t += 1000) {
            d += 10;
            hr.insert(t, 200, d);
        }
        // Samples within 100 m of 250 m: 150..200 m at 100, 210..250 m at 200.
        assertEquals((6 * 100 + 5 * 200) / 11, hr.getAverage());
        for (int i = 0; i < 6; i++, t += 1000) {
            d += 10;
            hr.insert(t, 200, d);
        }
        assertEquals(200, hr.getAverage());

        // Time weighted: a sample held three times as long counts three times.
        DistanceMoveingAverage cadence = new DistanceMoveingAverage("cad", 100, 1000, 1, true);
        cadence.insert(1000, 60, 5);
        cadence.insert(4000, 100, 20);
        assertEquals((60 * 1000 + 100 * 3000) / 4000, cadence.getAverage());

        // Wheel revolutions: speed over the last 100 m.
        DistanceMoveingAverage speed = new DistanceMoveingAverage("speed", 100, BikeData.MOVING_PERIOD, 1, false);
        double wheel = UnitsHelperBase.getsWheelMm();
        assertEquals(0.0, speed.getSpeed(), 0.0);
        t = 1000;
        d = 0;
        for (int i = 0; i < 30; i++, t += 1000) {
            d += 8;
            speed.insert(t, 4, d);
        }
        assertEquals(4 * wheel / 1000.0, speed.getSpeed(), 1e-9);
        // A jump further than the window keeps the newest sample only.
        speed.insert(t, 5, d + 500);
        assertEquals(5 * wheel / 1000.0, speed.getSpeed(), 1e-9);
        speed.reset();
        assertEquals(0.0, speed.getSpeed(), 0.0);
    }
}
