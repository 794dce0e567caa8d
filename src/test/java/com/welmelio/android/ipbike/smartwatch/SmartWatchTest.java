package com.welmelio.android.ipbike.smartwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.welmelio.android.ipbike.IpBikeMainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The watch host starting the extension, and the control's screens on the watch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartWatchTest {

    @Test
    public void hostStartsTheControlWhichShowsScreensAndFollowsTouchAndSwipe() {
        Application app = RuntimeEnvironment.getApplication();
        Intent mainIntent = new Intent(app, IpBikeMainService.class);
        IpBikeMainService main = Robolectric.buildService(IpBikeMainService.class, mainIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IpBikeMainService.class),
                main.onBind(mainIntent));

        Intent host = new Intent("com.sonyericsson.extras.aef.control.START");
        host.setClass(app, IpBikeSmartExtensionReceiver.class);
        host.putExtra(ExtensionService.EXTRA_HOST_PACKAGE, "com.sonyericsson.extras.smartwatch");
        app.sendBroadcast(host);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(IpBikeSmartExtensionService.class.getName(), start.getComponent().getClassName());

        IpBikeSmartExtensionService service = Robolectric.buildService(IpBikeSmartExtensionService.class, start)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ControlExtension control = service.getControl();
        Bitmap mainScreen = control.getLastBitmap();
        assertNotNull(mainScreen);

        // Press and release on the bottom-left tile: the dim screen mode.
        control.onTouch(new ControlTouchEvent(0, 20, 100));
        control.onTouch(new ControlTouchEvent(2, 20, 100));
        Bitmap dimMode = control.getLastBitmap();
        assertFalse(dimMode.sameAs(mainScreen));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("sScreenMode", 3));

        // Swipe up: the sensor screen slides in.
        control.onSwipe(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(control.getLastBitmap().sameAs(dimMode));
        assertFalse(control.getLastBitmap().sameAs(mainScreen));
    }
}
