package com.welmelio.android.ipbike.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Barometric altitude: the phone's pressure sensor, and the user setting the known altitude. */
@RunWith(RobolectricTestRunner.class)
public class PresureToAltitudeTest {

    private SensorManager mSensorManager;
    private Sensor mPressure;

    private void barometer(float hPa) {
        // Readings are averaged over at least 250 ms of the wall clock.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(mSensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mPressure).setValues(new float[] { hPa }).build());
    }

    @Test
    public void pressureGivesAltitudeAndTheCalibrationIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        mSensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        mPressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(mSensorManager).addSensor(mPressure);

        PresureToAltitude altitude = new PresureToAltitude(app);
        barometer(900f);
        // Sea level pressure not yet calibrated (1000 hPa), 15 C.
        double expected = (1 - Math.pow(900.0 / 1000.0, 0.19028)) * (288.15 / 0.0065);
        assertEquals(expected, altitude.getmAltitude(), 0.5);

        // The user sets the altitude they know (the service's MSG_SET_ALTITUDE).
        altitude.setAltitude(250);
        barometer(900f);
        assertEquals(250, (int) altitude.getmAltitude());
        // Higher pressure is lower down.
        barometer(901f);
        assertEquals(250 - 8.0, altitude.getmAltitude(), 1.5);
        altitude.StopSensor();

        // The next ride starts from the calibration.
        PresureToAltitude next = new PresureToAltitude(app);
        barometer(900f);
        assertEquals(250, (int) next.getmAltitude());
    }
}
