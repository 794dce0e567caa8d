package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.control.Control;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * Stand-in for the watch SDK's ExtensionService (Sony SmartWatch extension SDK) and the host app
 * behind it, which no registry serves. Each start carries a host intent (Control.Intents,
 * Registration.Intents) that the extension's receiver forwarded, and is dispatched by its action:
 * START creates the control for the host named by the intent extra EXTRA_HOST_PACKAGE (or the
 * intent's package) through createControlExtension and starts it; PAUSE, RESUME, STOP, ERROR,
 * KEY_EVENT, TOUCH_EVENT and SWIPE_EVENT reach that control. The registration request and the
 * accessory connection reach no control (there is no host registry here). With no control
 * running, the service then stops itself unless keepRunningWhenConnected. getControl gives the
 * control to a run.
 */
public abstract class ExtensionService extends Service {

    public static final String EXTRA_HOST_PACKAGE = "host_package";

    protected final String mExtensionKey;

    private ControlExtension mControl = null;

    public ExtensionService(final String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        boolean running = mControl != null && !mControl.isStopped();
        if (Control.Intents.CONTROL_START_INTENT.equals(action) && !running) {
            String host = intent.getStringExtra(EXTRA_HOST_PACKAGE);
            if (host == null) {
                host = intent.getPackage();
            }
            mControl = createControlExtension(host);
            mControl.onStart();
        } else if (running && Control.Intents.CONTROL_RESUME_INTENT.equals(action)) {
            mControl.onResume();
        } else if (running && Control.Intents.CONTROL_PAUSE_INTENT.equals(action)) {
            mControl.onPause();
        } else if (running && Control.Intents.CONTROL_STOP_INTENT.equals(action)) {
            mControl.stop();
        } else if (running && Control.Intents.CONTROL_ERROR_INTENT.equals(action)) {
            mControl.onError(intent.getIntExtra(Control.Intents.EXTRA_ERROR_CODE, 0));
        } else if (running && Control.Intents.CONTROL_KEY_EVENT_INTENT.equals(action)) {
            mControl.onKey(intent.getIntExtra(Control.Intents.EXTRA_KEY_ACTION, 0),
                    intent.getIntExtra(Control.Intents.EXTRA_KEY_CODE, 0), intent.getLongExtra(Control.Intents.EXTRA_TIMESTAMP, 0));
        } else if (running && Control.Intents.CONTROL_TOUCH_EVENT_INTENT.equals(action)) {
            mControl.onTouch(new ControlTouchEvent(intent.getIntExtra(Control.Intents.EXTRA_TOUCH_ACTION, 0),
                    intent.getIntExtra(Control.Intents.EXTRA_X_POS, 0), intent.getIntExtra(Control.Intents.EXTRA_Y_POS, 0)));
        } else if (running && Control.Intents.CONTROL_SWIPE_EVENT_INTENT.equals(action)) {
            mControl.onSwipe(intent.getIntExtra(Control.Intents.EXTRA_SWIPE_DIRECTION, 0));
        }
        if ((mControl == null || mControl.isStopped()) && !keepRunningWhenConnected()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mControl != null) {
            mControl.onPause();
            mControl.stop();
            mControl = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    protected boolean keepRunningWhenConnected() {
        return false;
    }

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    /** The control of the connected host, or null before a start. */
    public ControlExtension getControl() {
        return mControl;
    }
}
