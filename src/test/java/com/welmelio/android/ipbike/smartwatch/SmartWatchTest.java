/*
 * Drives the smartwatch extension through the host's broadcasts (start, resume, touches, swipes
 * and stop) and checks the bitmaps the control draws and the state it saves. Each event is sent as
 * a broadcast through host, whose receiver turns it into a service start. That start intent is
 * then handed to the service controller's startCommand, so the service sees the events in the
 * order the host sends them. A main service is created and bound so that the control has live ride
 * data. Sensor readings are fed in one-second steps with pass, so the values reach the watch's
 * sensor screen.
 */
package com.welmelio.android.ipbike.smartwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.control.Control;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.welmelio.android.ipantmanapi.StandInSensorManager;
import com.welmelio.android.ipbike.IpBikeMainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The watch host starting the extension, and the control's screens on the watch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartWatchTest {

    /**
     * Application used for the broadcasts, the started-service checks and the preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The watch host's broadcast to the extension; returns the service start its receiver makes of it. */
    private Intent host(Intent intent) {
        // Clears earlier starts so that the next started service is the one this broadcast causes.
        shadowOf(mApp).clearStartedServices();
        // Limits the broadcast to this app and names the watch host as the sender.
        mApp.sendBroadcast(intent.setPackage(mApp.getPackageName())
                .putExtra(ExtensionService.EXTRA_HOST_PACKAGE, "com.sonyericsson.extras.smartwatch"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        // Fails the test if the receiver started any service other than the extension.
        assertEquals(IpBikeSmartExtensionService.class.getName(), start.getComponent().getClassName());
        return start;
    }

    /**
     * Sends a touch of the given action at x, y and hands the resulting start to the running
     * service.
     */
    private void touch(ServiceController<IpBikeSmartExtensionService> watch, int action, int x, int y) {
        watch.withIntent(host(new Intent(Control.Intents.CONTROL_TOUCH_EVENT_INTENT).putExtra(Control.Intents.EXTRA_TOUCH_ACTION, action)
                .putExtra(Control.Intents.EXTRA_X_POS, x).putExtra(Control.Intents.EXTRA_Y_POS, y))).startCommand(0, 0);
    }

    /** Lets a second pass: the main looper, then what the ride service's threads have queued. */
    private static void pass() {
        // Lets one second of main looper time pass, then idles every looper and the main one
        // again, so work posted back by other threads is also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void swipe(ServiceController<IpBikeSmartExtensionService> watch, int direction) {
        watch.withIntent(host(new Intent(Control.Intents.CONTROL_SWIPE_EVENT_INTENT)
                .putExtra(Control.Intents.EXTRA_SWIPE_DIRECTION, direction))).startCommand(0, 0);
        // Advances the main looper one second after the swipe, so the new screen is drawn before
        // the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void hostStartsTheControlWhichShowsScreensAndFollowsTouchAndSwipe() {
        Intent mainIntent = new Intent(mApp, IpBikeMainService.class);
        // Creates the ride service without starting it, and makes bindService to it return this
        // instance's binder, so the extension binds to this object.
        IpBikeMainService main = Robolectric.buildService(IpBikeMainService.class, mainIntent).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, IpBikeMainService.class),
                main.onBind(mainIntent));

        // The host starts the control, then shows it.
        ServiceController<IpBikeSmartExtensionService> watch = Robolectric.buildService(IpBikeSmartExtensionService.class,
                host(new Intent(Control.Intents.CONTROL_START_INTENT))).create().startCommand(0, 1);
        // Resume makes the control draw its first screen.
        watch.withIntent(host(new Intent(Control.Intents.CONTROL_RESUME_INTENT))).startCommand(0, 2);
        IpBikeSmartExtensionService service = watch.get();
        // Once started, the extension runs in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ControlExtension control = service.getControl();
        Bitmap mainScreen = control.getLastBitmap();
        assertNotNull(mainScreen);

        // Press and release on the bottom-left tile: the dim screen mode.
        touch(watch, Control.Intents.TOUCH_ACTION_PRESS, 20, 100);
        // A press followed by a release makes a tap.
        touch(watch, Control.Intents.TOUCH_ACTION_RELEASE, 20, 100);
        Bitmap dimMode = control.getLastBitmap();
        assertFalse(dimMode.sameAs(mainScreen));
        // 3 is only the fallback for a missing key; reading 1 shows that the tap stored the dim
        // mode.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("sScreenMode", 3));

        // Swipe up: the sensor screen slides in.
        swipe(watch, 0);
        assertFalse(control.getLastBitmap().sameAs(dimMode));
        assertFalse(control.getLastBitmap().sameAs(mainScreen));

        // Sensors started from the watch's start tile, at a steady 6 m/s and 180 W: the sensor
        // screen shows the same values when the rider comes back to it.
        swipe(watch, 1);
        touch(watch, Control.Intents.TOUCH_ACTION_PRESS, 20, 20);
        touch(watch, Control.Intents.TOUCH_ACTION_RELEASE, 20, 20);
        // Lets the start made from the tile reach the ride service before the sensors are added.
        pass();
        StandInSensorManager sensors = new StandInSensorManager(mApp);
        sensors.ready();
        sensors.addSensor(StandInSensorManager.BIKE_SPEED, 4711, "speed");
        sensors.addSensor(StandInSensorManager.BIKE_POWER, 4713, "power");
        sensors.setSpeed(6.0f, 2100);
        sensors.setPower(180);
        // Five one-second ticks, each followed by pass, so that readings flow from the sensor
        // manager through the ride service to the watch.
        for (int s = 0; s < 5; s++) {
            sensors.tick(1000);
            pass();
        }
        // The watch's static power value has taken up the 180 W reading.
        assertEquals(180, IpBikeSmartWatch.mPower);
        swipe(watch, 0);
        Bitmap sensorScreen = control.getLastBitmap();
        swipe(watch, 1);
        swipe(watch, 0);
        // Leaving the sensor screen and coming back draws the same bitmap, so the screen is built
        // from the held values and not reset.
        assertTrue(control.getLastBitmap().sameAs(sensorScreen));

        // The host stops the control; with no control left the service ends.
        watch.withIntent(host(new Intent(Control.Intents.CONTROL_STOP_INTENT))).startCommand(0, 6);
        // Stop ends the control, and with no control left the service stops itself.
        assertTrue(control.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
