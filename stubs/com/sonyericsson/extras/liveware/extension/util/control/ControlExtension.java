package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Stand-in for the watch SDK's ControlExtension (Sony SmartWatch extension SDK), which no registry
 * serves. There is no watch here: the image last shown is kept as the watch screen
 * (getLastBitmap), vibration and screen state do nothing, and the host's intents reach onStart,
 * onPause, onResume, stop, onError, onKey, onTouch and onSwipe (swipe 0 up, 1 down, 2 left,
 * 3 right) through ExtensionService.
 */
public class ControlExtension {

    protected final Context mContext;
    protected final String mHostAppPackageName;

    private Bitmap mLastBitmap = null;
    private boolean mStopped = false;

    public ControlExtension(final Context context, final String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {}

    public void onStop() {}

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}

    public void onError(final int code) {}

    public void onKey(final int action, final int keyCode, final long timeStamp) {}

    public void onTouch(final ControlTouchEvent event) {}

    public void onSwipe(int direction) {}

    /** Shows a full screen image; the image is copied, as the caller may draw on it again. */
    public void showBitmap(Bitmap bitmap) {
        mLastBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Shows a part image drawn over the current screen at x, y. */
    public void showBitmap(Bitmap bitmap, int x, int y) {
        if (mLastBitmap == null) {
            mLastBitmap = Bitmap.createBitmap(bitmap.getWidth() + x, bitmap.getHeight() + y, Bitmap.Config.ARGB_8888);
        } else {
            mLastBitmap = mLastBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        new Canvas(mLastBitmap).drawBitmap(bitmap, x, y, null);
    }

    /** No watch to vibrate. */
    public void startVibrator(int onDuration, int offDuration, int repeats) {}

    /** No watch screen to dim or light. */
    public void setScreenState(int state) {}

    /** Ends the control, as the host does when the extension asks to stop. */
    public void stop() {
        if (!mStopped) {
            mStopped = true;
            onStop();
            onDestroy();
        }
    }

    /** The watch screen: the image last shown, or null before any. */
    public Bitmap getLastBitmap() {
        return mLastBitmap;
    }

    public boolean isStopped() {
        return mStopped;
    }
}
