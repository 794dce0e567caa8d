package com.welmelio.android.ipbike;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The phone for the screen tests: storage mounted, the ride service not bound. */
final class CoreTestEnv {

    static IpBikeApplication phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        return app;
    }
}
