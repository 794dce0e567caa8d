/*
 * Supplies a calibrated temperature to the rest of the app by broadcasting it as an intent each
 * time a new reading arrives. The constructor starts reading at once. When the application's
 * battery-temperature flag is set, it first tries the device's ambient temperature sensor, and it
 * falls back to battery-changed broadcasts only if that sensor is missing or will not register.
 * Every path stores the reading plus IpBikeApplication.sTempCalibration in mTemperatureValue,
 * which getTemperature returns and generateEvent sends. An optional CSV file logs each step, and
 * StopSensor must be called to unregister the listeners and close that file.
 */
package com.welmelio.android.ipbike.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperaturSensor implements SensorEventListener {

    private SensorManager mSensorManager;
    /**
     * After StartSensor this tells whether the battery receiver is in use; StopSensor reads it to
     * know what to unregister.
     */
    private boolean mUseBatteryTemp;
    private File mTempFile = null;
    private PrintWriter mTempWriter = null;
    private Sensor mTemperatureSensor;
    private float mTemperatureValue;
    private Context mCtxt;

    public TemperaturSensor(Context ctxt) {
        mCtxt = ctxt;
        // -999 marks that no reading has arrived yet, and getTemperature returns it until one
        // does.
        mTemperatureValue = -999;
        StartSensor();
    }

    private void StartSensor() {

        mSensorManager = (SensorManager) mCtxt.getSystemService(Context.SENSOR_SERVICE);

        mUseBatteryTemp = IpBikeApplication.sTempFromBattery;
        mTemperatureSensor = null;

        if (mUseBatteryTemp) {
            // The sensor is looked up only when the flag is set; when the flag is false, neither
            // the sensor nor the battery receiver is started.
            mTemperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        }

        if (IpBikeApplication.sLogTempDetails) {
            mTempFile = IpBikeApplication.GetNewTempFile(".csv", "temperature_details");
        }
        FileOutputStream tempToFile = null;
        BufferedOutputStream buffToFile = null;

        // If the file cannot be opened, logging is switched off and the sensor still starts.
        if (mTempFile != null) {
            try {
                tempToFile = new FileOutputStream(mTempFile, false);
                buffToFile = new BufferedOutputStream(tempToFile);
                Logger.debug("OpenLoggingFile :{}", mTempFile.getPath());
            } catch (IOException e) {
                buffToFile = null;
                Logger.error("File error :{}", mTempFile.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "TemperaturSensor", "tempfile error open", new String[] {
                            "mTempFile.getPath :" + mTempFile.getPath()
                        });
            }
        }
        mTempWriter = null;
        if (buffToFile != null) {
            mTempWriter = new PrintWriter(buffToFile);
        }

        if (mTemperatureSensor != null) {
            IpBikeApplication.setTemperatureAvailable(true);
            Logger.info("Temperature Sensor :{} vendor :{} version :{} power :{}", mTemperatureSensor.getName(), mTemperatureSensor.getVendor(), mTemperatureSensor.getVersion(), mTemperatureSensor.getPower());
            if (mTempWriter != null) {
                mTempWriter.format("Temperature Sensor,%s,%s,%s,%s,%s\n", mTemperatureSensor.getName(), mTemperatureSensor.getVendor(), mTemperatureSensor.getVersion(), mTemperatureSensor.getPower(), mTemperatureSensor.getResolution());
            }

            // Success clears mUseBatteryTemp so the battery fallback below is skipped. On failure
            // it stays set, and the battery receiver takes over.
            if (mSensorManager.registerListener(this, mTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                mUseBatteryTemp = false;
                HashMap<String, String> report = new HashMap<String, String>();
                report.clear();
                report.put("name", "" + mTemperatureSensor.getName());
                report.put("vendor", mTemperatureSensor.getVendor());
                report.put("version", "" + mTemperatureSensor.getVersion());
                report.put("power", "" + mTemperatureSensor.getPower());
                report.put("resolution", "" + mTemperatureSensor.getResolution());
                report.put("maximumRange", "" + mTemperatureSensor.getMaximumRange());

                AnaliticsWrapper.logEvent("Temperature_sensor_type", report, 1);

                IpBikeApplication.setTemperatureAvailable(true);
            } else {
                Logger.error("Temperature Sensor registerListener failed.");

                AnaliticsWrapper.genericError("TemperatureSensor", "StartSensor failure", new String[] {
                            "name " + mTemperatureSensor.getName(), "vendor " + mTemperatureSensor.getVendor(), "version " + mTemperatureSensor.getVersion(), "power " + mTemperatureSensor.getPower()
                        }, 4);

                if (mTempWriter != null) {
                    mTempWriter.format("Register listener failed.\n");
                }
            }
        }

        if (mUseBatteryTemp) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver at once returns
            // the latest battery intent, which gives a first reading without waiting for a change.
            Intent temp = mCtxt.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Logger.info("Enabeling battery temperature.");
            if (mTempWriter != null) {
                mTempWriter.format("Enabling battery temperature\n");
            }
            if (temp != null) {
                long time = System.currentTimeMillis();
                final int temperature = temp.getIntExtra("temperature", 0);
                // The battery reports tenths of a degree, so 295 becomes 29.5 before the
                // calibration offset is added.
                final float tempValue = ((float) temperature) / 10f;
                mTemperatureValue = tempValue + IpBikeApplication.sTempCalibration;
                IpBikeApplication.setTemperatureAvailable(true);
                Logger.info("Battery Temperature inital value :{} calibration :{}", tempValue, mTemperatureValue);
                if (mTempWriter != null) {
                    mTempWriter.format("Battery Initial, %s, %s, %s, %s\n", time, temperature, IpBikeApplication.sTempCalibration, mTemperatureValue);
                }

                generateEvent();
            }
        }
    }

    /**
     * Unregisters whichever source StartSensor set up and ignores errors from doing so. The writer
     * is closed and nulled so later callbacks stop logging.
     */
    public void StopSensor() {
        Logger.debug("Stop TemperatureSensor");
        if (mTemperatureSensor != null) {
            try {
                mSensorManager.unregisterListener(this, mTemperatureSensor);
            } catch (Exception e) {
            }
        }
        if (mUseBatteryTemp) {
            try {
                mCtxt.unregisterReceiver(mBatInfoReceiver);
            } catch (Exception e) {}
        }
        if (mTempWriter != null) {
            mTempWriter.close();
            mTempWriter = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are only logged and do not change the stored value.
        if (sensor.equals(mTemperatureSensor)) {
            Logger.info("Temperature Accuracy changed on Temperature Sensor {}", accuracy);
            long time = System.currentTimeMillis();
            if (mTempWriter != null) {
                mTempWriter.format("onAccuracyChanged, %s, %s\n",
                time, accuracy);
            }
        } else {
            Logger.debug("Temperature Accuracy changed on Other Sensor, :{} Acuracy :{}", sensor, accuracy);
        }
    }

    @Override
    synchronized public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // Only the first value of the event is used.
        mTemperatureValue = values[0] + IpBikeApplication.sTempCalibration;
        Logger.trace("onSensorChanged temperature :{} cal :{}", values[0], IpBikeApplication.sTempCalibration);
        if (mTempWriter != null) {
            long time = System.currentTimeMillis();
            // Subtracting the calibration again recovers the raw reading, so each log row holds
            // the raw value, the offset and the result.
            mTempWriter.format("onSensorChanged, %s, %s, %s, %s\n",
                    time,mTemperatureValue - IpBikeApplication.sTempCalibration, IpBikeApplication.sTempCalibration,mTemperatureValue);
        }
        generateEvent();
    }


    /**
     * Sends the current value from either source with bd_id 0. It is also called after the first
     * battery reading, so listeners get a value right away.
     */
    public void generateEvent() {
        Intent temperatureIntent = new Intent("com.welmelio.android.IpAntMan.event.TEMPERATURE");
        temperatureIntent.putExtra("amount", mTemperatureValue);
        temperatureIntent.putExtra("bd_id", 0);

        mCtxt.sendBroadcast(temperatureIntent);
        if (mTempWriter != null) {
            long time = System.currentTimeMillis();
            mTempWriter.format("temp generateEvent, %s, %s\n",
            time,mTemperatureValue);
        }
    }

    private final static Logger Logger = LoggerFactory.getLogger(TemperaturSensor.class);



    /**
     * Battery temp Receiver.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
                public void onReceive(Context arg0, Intent intent) {

            final int temperature = intent.getIntExtra("temperature", 0);

            // Uses the same tenths-of-a-degree conversion and calibration offset as the first
            // battery read in StartSensor.
            mTemperatureValue = ((float) temperature) / 10f + IpBikeApplication.sTempCalibration;
            Logger.trace("mBatInfoReceiver temperature :{} after calibration {}", temperature, mTemperatureValue);
            long time = System.currentTimeMillis();

            if (mTempWriter != null) {
                mTempWriter.format("Battery changed, %s, %s, %s, %s\n", time, temperature, IpBikeApplication.sTempCalibration, mTemperatureValue);
            }
            generateEvent();

        }

    };

    /**
     * @return Current temperature in C.
     */
    public float getTemperature() {
        // Either a calibrated reading or -999 if none has arrived yet.
        return mTemperatureValue;
    }

}
