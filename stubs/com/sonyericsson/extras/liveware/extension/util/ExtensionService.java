package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * Stand-in for the watch SDK's ExtensionService (Sony SmartWatch extension SDK) and the host app
 * behind it, which no registry serves. A start of the service plays the host connecting: it
 * creates the control for the host named by the intent extra EXTRA_HOST_PACKAGE (or the intent's
 * package) through createControlExtension, starts and resumes it. getControl gives it to a run.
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
        if (mControl == null || mControl.isStopped()) {
            String host = (intent == null) ? null : intent.getStringExtra(EXTRA_HOST_PACKAGE);
            if (host == null && intent != null) {
                host = intent.getPackage();
            }
            mControl = createControlExtension(host);
            mControl.onStart();
            mControl.onResume();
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
