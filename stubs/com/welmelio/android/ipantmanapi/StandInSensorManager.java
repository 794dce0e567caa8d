package com.welmelio.android.ipantmanapi;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Stand-in for the sensor-manager app (com.welmelio.android.ipantman) and the ANT+/Bluetooth
 * sensors behind it, which can't be had here. A run calls it: ready() announces the manager,
 * addSensor() stores a sensor row in SensorProvider and announces it, the set methods give the
 * values the sensors measure, and tick(ms) lets that time pass and broadcasts the
 * com.welmelio.android.IpAntMan.event intents of each sensor for it. Counts are the revolutions
 * or beats completed in the tick (fractions carry over), times are their span in 1/1024 s; a
 * sensor with nothing completed sends nothing. request() takes an intent the app starts the
 * manager's MainService with: REGISTER_ANT is answered with the ANT_READY note, START_SENSOR_TYPE announces again each stored sensor of that type
 * (0x1000000 asks for the bike's speed, cadence and power sensors), CALIBRATE_SENSOR of a stored
 * power meter sends CALIBRATION_EVENT with its result.
 */
public class StandInSensorManager {

    public static final int HEART_RATE = 120;
    public static final int BIKE_SPEED_CADENCE = 121;
    public static final int BIKE_CADENCE = 122;
    public static final int BIKE_SPEED = 123;
    public static final int BIKE_POWER = 11;

    private static final String NOTE = "com.welmelio.android.IpAntMan.note.";
    private static final String EVENT = "com.welmelio.android.IpAntMan.event.";
    private static final String ACTION = "com.welmelio.android.IpAntMan.action.";
    private static final int BIKE_SENSORS = 0x1000000;

    private final Context mContext;
    private final ArrayList<int[]> mSensors = new ArrayList<int[]>(); // {bd_id, type}

    private float mSpeed = 0.0f; // m/s
    private int mWheelMm = 2100;
    private int mCadence = 0; // rpm
    private int mHeartRate = 0; // bpm
    private int mPower = 0; // W

    private double mWheelRevs = 0.0;
    private double mCrankRevs = 0.0;
    private double mBeats = 0.0;

    public StandInSensorManager(Context context) {
        mContext = context;
    }

    /** The manager has started its radio: the ANT_READY note. */
    public void ready() {
        mContext.sendBroadcast(new Intent(NOTE + "ANT_READY"));
    }

    /** Stores a sensor and sends the NEW_SENSOR_EVENT note; returns its bd_id. */
    public int addSensor(int type, int devId, String name) {
        ContentValues values = new ContentValues();
        values.put(IpAntManApi.TYPE, type);
        values.put(IpAntManApi.DEV_ID, devId);
        values.put(IpAntManApi.NAME, name);
        Uri uri = mContext.getContentResolver().insert(IpAntManApi.CONTENT_URI_ANT_SENSOR, values);
        int bdId = (int) Long.parseLong(uri.getLastPathSegment());
        mSensors.add(new int[] { bdId, type });
        announce(bdId, type);
        return bdId;
    }

    private void announce(int bdId, int type) {
        Intent intent = new Intent(NOTE + "NEW_SENSOR_EVENT");
        intent.putExtra("uri", ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, bdId).toString());
        intent.putExtra("type", type);
        intent.putExtra("bd_id", bdId);
        mContext.sendBroadcast(intent);
    }

    /** Answers an intent the app started the manager's MainService with, as that service would. */
    public void request(Intent request) {
        int type = request.getIntExtra("device_type", 0);
        int bdId = request.getIntExtra("bd_id", 0);
        if ((ACTION + "REGISTER_ANT").equals(request.getAction())) {
            ready();
        }
        for (int[] sensor : mSensors) {
            if ((ACTION + "START_SENSOR_TYPE").equals(request.getAction())
                    && (type == sensor[1] || (type == BIKE_SENSORS && sensor[1] != HEART_RATE))) {
                announce(sensor[0], sensor[1]);
            } else if ((ACTION + "CALIBRATE_SENSOR").equals(request.getAction()) && bdId == sensor[0]
                    && sensor[1] == BIKE_POWER) {
                // A zero-offset calibration: it works with the cranks still, the offset is what it reads then.
                Intent intent = new Intent(EVENT + "CALIBRATION_EVENT");
                intent.putExtra("bd_id", bdId);
                intent.putExtra("result", mCadence == 0);
                intent.putExtra("result_code", (short) mPower);
                mContext.sendBroadcast(intent);
            }
        }
    }

    public void setSpeed(float metresPerSecond, int wheelMm) {
        mSpeed = metresPerSecond;
        mWheelMm = wheelMm;
    }

    public void setCadence(int rpm) {
        mCadence = rpm;
    }

    public void setHeartRate(int bpm) {
        mHeartRate = bpm;
    }

    public void setPower(int watts) {
        mPower = watts;
    }

    /** Lets ms milliseconds pass and broadcasts what the sensors measured in them. */
    public void tick(int ms) {
        int wheelRevs = 0;
        int wheelTime = 0;
        if (mSpeed > 0.0f) {
            mWheelRevs += mSpeed * ms / mWheelMm;
            wheelRevs = (int) mWheelRevs;
            mWheelRevs -= wheelRevs;
            wheelTime = (int) Math.round(wheelRevs * (mWheelMm / 1000.0) / mSpeed * 1024.0);
        }
        int crankRevs = 0;
        int crankTime = 0;
        if (mCadence > 0) {
            mCrankRevs += mCadence * ms / 60000.0;
            crankRevs = (int) mCrankRevs;
            mCrankRevs -= crankRevs;
            crankTime = crankRevs * 60 * 1024 / mCadence;
        }
        int beats = 0;
        int[] rr = null;
        if (mHeartRate > 0) {
            mBeats += mHeartRate * ms / 60000.0;
            beats = (int) mBeats;
            mBeats -= beats;
            rr = new int[beats];
            for (int i = 0; i < beats; i++) {
                rr[i] = 60 * 1024 / mHeartRate;
            }
        }

        for (int[] sensor : mSensors) {
            int bdId = sensor[0];
            int type = sensor[1];
            if ((type == BIKE_SPEED || type == BIKE_SPEED_CADENCE) && wheelRevs > 0) {
                send("BIKE_SPEED", bdId, wheelRevs, wheelTime);
            }
            if ((type == BIKE_CADENCE || type == BIKE_SPEED_CADENCE) && crankRevs > 0) {
                send("BIKE_CADENCE", bdId, crankRevs, crankTime);
            }
            if (type == HEART_RATE && beats > 0) {
                Intent intent = event("HR", bdId, beats);
                intent.putExtra("time", beats * 60 * 1024 / mHeartRate);
                intent.putExtra("amount", mHeartRate);
                intent.putExtra("rr", rr);
                mContext.sendBroadcast(intent);
            }
            if (type == BIKE_POWER) {
                // One power event per tick: accumulated power over one event, and the seconds it covers.
                Intent intent = event("BIKE_POWER", bdId, 1);
                intent.putExtra("amount", mPower);
                intent.putExtra("time", ms / 1000.0f);
                mContext.sendBroadcast(intent);
            }
        }
    }

    private Intent event(String name, int bdId, int count) {
        Intent intent = new Intent(EVENT + name);
        intent.putExtra("bd_id", bdId);
        intent.putExtra("count", count);
        return intent;
    }

    private void send(String name, int bdId, int count, int time) {
        Intent intent = event(name, bdId, count);
        intent.putExtra("time", time);
        mContext.sendBroadcast(intent);
    }
}
