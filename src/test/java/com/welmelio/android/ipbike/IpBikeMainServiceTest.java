/*
 * Runs IpBikeMainService under Robolectric and talks to it only through ServiceTalker messages, as
 * the app's screens do. Sensor data comes from StandInSensorManager and from event broadcasts.
 * pass moves simulated time across the main looper and the service's own handler thread, and
 * startService creates, starts and binds the service in that order. The first test rides for two
 * minutes, then checks the trip row in IpBikeDbProvider and the records read back from the .ipp
 * file. The second checks the state after a paused trip is stopped. Both follow this order: start
 * sensors, sensor manager ready, start trip, stop trip, stop sensors, with a pass after each
 * message so it is handled before the next assertion.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.welmelio.android.ipantmanapi.StandInSensorManager;
import com.welmelio.android.ipbike.data.RecordItem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The ride-recording job: sensors through the sensor manager, a trip started, ridden and stopped. */
@RunWith(RobolectricTestRunner.class)
public class IpBikeMainServiceTest {

    /** Lets ms pass: the main looper's clock, then the service's own handler thread. */
    static void pass(int ms) {
        // idleFor advances the main clock and runs what falls due there. Each other looper is then
        // idled at the new time. For example, pass(1000) runs a 1 s tick, then the work the tick
        // handed to the service thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // A second main idle delivers what the other threads posted back to main, such as replies
        // to the Messenger registered by the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** DisplayActivity starts the service, ServiceTalker binds to it. */
    static ServiceController<IpBikeMainService> startService(Application app, ServiceTalker talker) {
        Intent intent = new Intent(app, IpBikeMainService.class);
        // Creates the service and sends one start command with start id 1, as a started service
        // receives it.
        ServiceController<IpBikeMainService> controller = Robolectric.buildService(IpBikeMainService.class, intent)
                .create().startCommand(0, 1);
        // Binding to this component now returns the running instance's own binder, so
        // ServiceTalker connects to it; this must happen before doBindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IpBikeMainService.class),
                controller.get().onBind(intent));
        talker.doBindService();
        // Runs the posted connection callback, so the talker is bound before the caller sends
        // messages.
        pass(0);
        return controller;
    }

    @Test
    public void rideIsRecordedAsTripAndIppFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's storage is mounted: the app's storage watch hears it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        // Filled on the main looper by the registered Messenger's handler: every reply code, and
        // each stats bundle as well.
        final List<Integer> replies = new ArrayList<Integer>();
        final List<Bundle> stats = new ArrayList<Bundle>();
        ServiceTalker talker = new ServiceTalker(app);
        talker.registerCurentActivity(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
                if (msg.what == IpBikeMainService.MSG_UPDATE_STATS && msg.obj instanceof Bundle) {
                    stats.add((Bundle) msg.obj);
                }
            }
        }));
        ServiceController<IpBikeMainService> controller = startService(app, talker);

        talker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
        pass(0);
        assertEquals(IpBikeApplication.MyMainState.SERVICE_ON, IpBikeApplication.getMainState());

        // Three sensors are added only after ready() is reported.
        StandInSensorManager sensors = new StandInSensorManager(app);
        sensors.ready();
        sensors.addSensor(StandInSensorManager.BIKE_SPEED_CADENCE, 4711, "speed cadence");
        sensors.addSensor(StandInSensorManager.HEART_RATE, 4712, "heart rate");
        sensors.addSensor(StandInSensorManager.BIKE_POWER, 4713, "power");
        // 8.0 is the speed that the distance checks rely on: 8 m/s over 120 s is 960 m.
        sensors.setSpeed(8.0f, 2100);
        sensors.setCadence(90);
        sensors.setHeartRate(140);
        sensors.setPower(200);
        pass(0);

        talker.sendSimpleMessage(IpBikeMainService.MSG_START_TRIP);
        pass(0);
        pass(50); // the service polls every 50 ms for its 1 s tick
        assertEquals(IpBikeApplication.MyMainState.TRIP_ACTIVE, IpBikeApplication.getMainState());
        // Stats sent before the trip are excluded, so the count below covers only the ride.
        int statsBefore = stats.size();
        // 120 simulated seconds: each pass advances the sensors by 1000 ms, then time by 1000 ms.
        // Tyre and Stryd broadcasts go out only in the first 60.
        for (int s = 0; s < 120; s++) {
            if (s < 60) {
                // A tyre pressure sensor and a Stryd pod, both lost half way.
                app.sendBroadcast(new Intent("com.welmelio.android.IpAntMan.event.TP_EVENT").putExtra("amount", 650.0f));
                app.sendBroadcast(new Intent("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS").putExtra("form_power", 60.0f));
            }
            sensors.tick(1000);
            pass(1000);
        }
        // Bound clients (the watch, the ride screen) get the ride's stats every second.
        assertTrue("stats " + (stats.size() - statsBefore), stats.size() - statsBefore >= 100);
        // The distance last shown to clients, later compared with the stored trip within 20 m.
        int shownDistance = stats.get(stats.size() - 1).getInt("distance");
        talker.sendSimpleMessage(IpBikeMainService.MSG_STOP_TRIP);
        pass(0);
        assertEquals(IpBikeApplication.MyMainState.SERVICE_ON, IpBikeApplication.getMainState());
        // MSG_TRIP_ACTIVE must have reached the client while the trip ran.
        assertTrue(replies.contains(IpBikeMainService.MSG_TRIP_ACTIVE));
        // The rider stops the sensors and leaves the screen.
        talker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SENSORS);
        pass(0);
        assertEquals(IpBikeApplication.MyMainState.IDLE, IpBikeApplication.getMainState());
        // The client unbinds before the service is destroyed, as a screen leaving would.
        talker.doUnbindService();
        controller.destroy();

        // The ride history shows the trip row and opens its .ipp file.
        Cursor cur = app.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_TRIPS,
                new String[] { "distance", "active_time", "name", "ride_file_name", "watt_secs", "tire_time", "stryd_time" }, "type = 1", null,
                null);
        assertNotNull(cur);
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        int distance = cur.getInt(0);
        int activeTime = cur.getInt(1);
        double wattSecs = cur.getDouble(4);
        int tireTime = cur.getInt(5);
        int strydTime = cur.getInt(6);
        // Uses ride_file_name when it is set and not empty, otherwise the trip name.
        String fileName = cur.isNull(3) || cur.getString(3).length() == 0 ? cur.getString(2) : cur.getString(3);
        cur.close();
        // 8 m/s for 120 s.
        assertTrue("distance " + distance, distance > 900 && distance < 1000);
        assertTrue("active time " + activeTime, activeTime > 100 && activeTime <= 120);
        // 200 W for each active second, within 5 s worth of power: for 115 s, 23000 ± 1000 J.
        assertEquals(200.0 * activeTime, wattSecs, 200.0 * 5);
        assertEquals(distance, shownDistance, 20);
        // Tyre time runs on for the sensor's 30 s timeout, Stryd time stops soon after the pod is lost.
        assertTrue("tire time " + tireTime, tireTime > 80 && tireTime <= 90);
        // At least the 60 s of pod broadcasts, and stopping under 75.
        assertTrue("stryd time " + strydTime, strydTime >= 60 && strydTime < 75);

        File ipp = IpBikeApplication.GetLoggingFile(".ipp", fileName, false);
        assertTrue(ipp.getPath(), ipp.exists());
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(ipp)));
        // The header is read in this order, version then time stamp, and the version then goes to
        // every record read.
        int version = RecordItem.readIppHeaderVersion(in);
        assertTrue(RecordItem.readIppHeaderTimeStamp(in) > 0);
        RecordItem record = new RecordItem();
        int records = 0;
        // Returns false at the end of the stream, so record still holds the last record's values
        // for the assertions below.
        while (record.initFromIppStream(in, version)) {
            records++;
            assertTrue(record.getTimeStamp() <= 120);
        }
        in.close();
        // One record per second of the 120 ridden.
        assertEquals(120, records);
        // The last record's distance must agree with the trip row within 10 m.
        assertEquals(distance, record.getDistance(), 10);
        assertEquals(140, record.getHr());
        assertEquals(200, record.getPower());
        assertEquals(90, record.getCadenceFloat(), 1.0f);
    }

    @Test
    public void aTripStoppedWhilePausedLetsTheSensorsStartAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceTalker talker = new ServiceTalker(app);
        ServiceController<IpBikeMainService> controller = startService(app, talker);
        talker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
        pass(0);
        // The manager only reports ready and adds no sensor, so the trip starts with none.
        new StandInSensorManager(app).ready();
        pass(0);
        talker.sendSimpleMessage(IpBikeMainService.MSG_START_TRIP);
        // 50 ms covers the service's poll, so the trip is running before the pause.
        pass(50);
        talker.sendSimpleMessage(IpBikeMainService.MSG_PAUSE_TRIP);
        pass(0);
        assertEquals(IpBikeApplication.MyMainState.TRIP_PAUSED, IpBikeApplication.getMainState());
        // Stopped from the watch while paused, then the rider starts the sensors for a new ride.
        talker.sendSimpleMessage(IpBikeMainService.MSG_STOP_TRIP);
        pass(0);
        talker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
        pass(0);
        // After the stop, START_SENSORS must bring the state back to SERVICE_ON with sensors
        // running.
        assertEquals(IpBikeApplication.MyMainState.SERVICE_ON, IpBikeApplication.getMainState());
        assertTrue(controller.get().m_sensors_going);
        talker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SENSORS);
        pass(0);
        talker.doUnbindService();
        controller.destroy();
    }
}
