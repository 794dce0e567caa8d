/*
 * Runs the main service inside the test and feeds it remote-control button events as
 * GENERIC_CONTROL broadcasts. Before each test, button bindings go into the default preferences
 * and the service is created. It is then bound through a ServiceTalker whose reply messenger
 * records each message code in mReplies, and the sensors are started. The tests check three
 * things: bound buttons start, lap and stop a trip; a second remote's buttons, or a button invalid
 * for the current state, do nothing; and the control API's trip code works with no binding. pass()
 * drives every looper, so work on the service's thread and replies on the main thread both
 * complete.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.welmelio.android.ipantmanapi.StandInSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Remote-control buttons, heard through the sensor manager, reach the actions bound to them. */
@RunWith(RobolectricTestRunner.class)
public class RemotekeyHandlerTest {

    /**
     * Each binding stores PRESS combined by bitwise OR with the button's command code, e.g. PRESS
     * | 32 for the trip button.
     */
    private static final int PRESS = 0x10000;
    private static final int REMOTE = 16; // the sensor manager's remote-control sensor type

    private Application mApp;
    private ServiceTalker mTalker;
    private final List<Integer> mReplies = new ArrayList<Integer>();

    /**
     * Advances the main looper's clock by ms and runs whatever is queued on every other looper. It
     * then idles the main looper again, so replies those loopers posted back are delivered before
     * pass returns.
     */
    private static void pass(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startSensors() {
        mApp = RuntimeEnvironment.getApplication();
        // The rider bound remote buttons: start -> start/stop trip, lap -> lap, 5 -> screen lock.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("key_remote_start_trip_key", PRESS | 32)
                .putInt("key_remote_lap_key", PRESS | 36)
                .putInt("key_remote_screen_lock_key", PRESS | 5)
                .commit();
        // The service is built and its binder registered, so bindService from the talker connects
        // to this instance.
        Intent intent = new Intent(mApp, IpBikeMainService.class);
        IpBikeMainService service = Robolectric.buildService(IpBikeMainService.class, intent).create()
                .startCommand(0, 1).get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, IpBikeMainService.class),
                service.onBind(intent));
        mTalker = new ServiceTalker(mApp);
        mTalker.registerCurentActivity(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mReplies.add(msg.what);
            }
        }));
        // Each pass(0) lets the bind, and then the start request, be handled before the next step.
        mTalker.doBindService();
        pass(0);
        mTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
        pass(0);
    }

    private void press(int bdId, int command) {
        Intent control = new Intent("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
        control.putExtra("bd_id", bdId);
        control.putExtra("command", command);
        mApp.sendBroadcast(control);
        pass(0); // heard on the service's thread, which runs the action 10 ms later
        // 20 ms is past the 10 ms delay, so the action has run by the time press returns.
        pass(20);
    }

    @Test
    public void remoteButtonsStartLapAndStopTheTrip() {
        StandInSensorManager sensors = new StandInSensorManager(mApp);
        sensors.ready();
        int remote = sensors.addSensor(REMOTE, 31, "remote");
        pass(0);

        press(remote, 32);
        pass(50);
        assertEquals(IpBikeApplication.MyMainState.TRIP_ACTIVE, IpBikeApplication.getMainState());
        // Five seconds of ride time pass before the lap button is pressed.
        for (int s = 0; s < 5; s++) {
            pass(1000);
        }
        int laps = IpBikeApplication.sBikeData.mLapNum;
        press(remote, 36);
        assertEquals(laps + 1, IpBikeApplication.sBikeData.mLapNum);
        press(remote, 32);
        assertEquals(IpBikeApplication.MyMainState.SERVICE_ON, IpBikeApplication.getMainState());
    }

    @Test
    public void onlyTheRidersRemoteAndValidStatesAct() {
        StandInSensorManager sensors = new StandInSensorManager(mApp);
        sensors.ready();
        int remote = sensors.addSensor(REMOTE, 31, "remote");
        int other = sensors.addSensor(REMOTE, 32, "someone else's remote");
        pass(0);

        // A second remote in range is not ours.
        press(other, 5);
        // 64 is the reply code that the last step of this test expects from the screen-lock
        // button.
        assertFalse(mReplies.contains(64));
        // A lap without a trip is no valid action.
        int laps = IpBikeApplication.sBikeData.mLapNum;
        press(remote, 36);
        assertEquals(laps, IpBikeApplication.sBikeData.mLapNum);
        // Our remote's screen-lock button reaches the ride screen.
        press(remote, 5);
        assertTrue(mReplies.contains(64));
    }

    @Test
    public void apiCodeActsWithoutBinding() {
        // A remote or app sending the control API's trip code starts the trip with no button bound.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove("key_remote_start_trip_key").commit();
        // Stopping and restarting the sensors after removing the trip binding makes the press
        // below run with no trip button bound.
        mTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SENSORS);
        pass(0);
        mTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
        pass(0);
        // bd_id 0 goes with the control API's code, rather than a registered remote's id.
        press(0, RemotekeyHandler.IPBIKE_CAPI_START_STOP_TRIP);
        pass(50);
        assertEquals(IpBikeApplication.MyMainState.TRIP_ACTIVE, IpBikeApplication.getMainState());
    }
}
