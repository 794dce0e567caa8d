package com.welmelio.android.ipbike.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.MyXYPlot;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.utils.AutoSizeToggleButton;
import com.welmelio.android.utils.SharedPreferencesCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main ride display. Trip controls, key overrides, screen lock, wake lock, orientation locking and
 * map auto-zoom all follow the application's main state.
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    /**
     * Keep track of if we are paused (screen off etc)
     */
    protected boolean mMainScreenOn;

    /**
     * While set the trip control buttons are disabled.
     */
    protected boolean mWaiting;

    protected Button mStartSensorsBt;

    protected Button mTripLapBt;

    protected Button mStartTripBt;

    /* Data display buttons */
    protected AutoSizeToggleButton mBikeBt;

    protected AutoSizeToggleButton mTripBt;

    protected AutoSizeToggleButton mLapBt;

    protected AutoSizeToggleButton mLapM1Bt;
    protected MyXYPlot[] mTripPlot;

    protected Button mFakePreferenceBt;

    protected Button mFakeBikesBt;

    protected Button mFakeRouteBt;

    protected Button mFakeAntSensorsBt;

    protected Button mFakeRideHistoryBt;

    protected Button mFakeWorkoutBt;

    /* action bar control buttons*/
    protected LinearLayout mMenuControlLine;

    protected Toolbar mToolbar;

    /**
     * Set whenever an orientation is forced through MysetRequestedOrientation; cleared when the
     * orientation follows the sensor again.
     */
    protected boolean mOrientationDisabled = false;

    protected boolean mLocked;

    protected boolean mReciverRegistered;

    /**
     * When true, keys flagged as virtual hard keys are swallowed. Toggled from the menu and from
     * key overrides.
     */
    protected boolean mScreenLocked = false;

    protected boolean mSpeedOnTop;

    protected PowerManager mPowerManager;

    protected PowerManager.WakeLock mWl;

    /**
     * Non-null only while this activity is registered as its listener.
     */
    protected Sensor mProximitySensor = null;

    protected keyHandler mKeyHandler = null;

    protected SpeedHelper mSpeedHelper;

    /**
     * Number of auto-zoom-out steps; used as a shift count in updateStats.
     */
    protected int mZoomSpeedAdjust = 0;

    /**
     * When set, the idle state hides mMenuControlLine instead of showing it.
     */
    protected boolean mOverrideActionBarShow = false;

    protected Screen mScreen = null;

    /**
     * Do whatever needs to be done to apply menu changes
     */
    public void setButtonState() {
        Logger.trace("setButtonState()");
        // Waiting disables the trip buttons but still runs the rest of the method, so text and
        // states keep their previous values.
        if (mWaiting) {
            mStartTripBt.setEnabled(false);
            mStartSensorsBt.setEnabled(false);
            mTripLapBt.setEnabled(false);
        } else {
            switch (IpBikeApplication.getMainState()) {
                case TRIP_ACTIVE:
                    {
                        Logger.trace("setButtonState TRIP_ACTIVE");
                        // mSpeedOnTop must be set before doSpeedOverlay in each branch.
                        mSpeedOnTop = true;
                        doSpeedOverlay();

                        mStartSensorsBt.setText(R.string.bt_pause_trip);
                        mStartTripBt.setText(R.string.bt_stop_trip);
                        mStartTripBt.setEnabled(true);
                        mTripLapBt.setEnabled(true);
                        mStartSensorsBt.setEnabled(true);
                        // Every entry of mTripPlot must be non-null when a trip is active.
                        for (int a = 0; a < mTripPlot.length; a++) {
                        mTripPlot[a].setVisibility(View.VISIBLE);
                    }
                        mMenuControlLine.setVisibility(View.GONE);
                    }
                    break;
                case SERVICE_ON:
                    Logger.trace("setButtonState SERVICE_ON");
                    mSpeedOnTop = false;
                    doSpeedOverlay();

                    if (IpBikeApplication.sHasIpSensorManPackage) {
                        mStartSensorsBt.setText(R.string.bt_stop_sensors);
                    } else {
                        mStartSensorsBt.setText(R.string.bt_stop_gps);
                    }
                    mStartTripBt.setText(R.string.bt_start_trip);
                    mStartTripBt.setEnabled(true);
                    mTripLapBt.setEnabled(false);
                    mStartSensorsBt.setEnabled(true);
                    mMenuControlLine.setVisibility(View.GONE);
                    break;
                // A paused trip leaves the plots and mMenuControlLine as they were.
                case TRIP_PAUSED:
                    Logger.trace("setButtonState TRIP_PAUSED");
                    mSpeedOnTop = false;
                    doSpeedOverlay();

                    mStartSensorsBt.setText(R.string.bt_resume_trip);
                    mStartTripBt.setText(R.string.bt_stop_trip);
                    mStartTripBt.setEnabled(false);
                    mStartSensorsBt.setEnabled(true);
                    mTripLapBt.setEnabled(false);
                    break;
                default:
                    Logger.trace("setButtonState IDLE");
                    mSpeedOnTop = false;
                    doSpeedOverlay();

                    if (IpBikeApplication.sHasIpSensorManPackage) {
                        mStartSensorsBt.setText(R.string.bt_start_sensors);
                        mStartTripBt.setText(R.string.bt_start_trip);
                        mStartTripBt.setEnabled(false);
                    } else {
                        mStartSensorsBt.setText(R.string.bt_start_gps);
                        mStartTripBt.setText(R.string.bt_start_trip);
                        mStartTripBt.setEnabled(false);
                    }
                    mTripLapBt.setEnabled(false);
                    mStartSensorsBt.setEnabled(true);
                    if(mOverrideActionBarShow) {
                        mMenuControlLine.setVisibility(View.GONE);
                    } else {
                        mMenuControlLine.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
        // The unlock label overrides whatever text the state gave the sensors button.
        if (mLocked) {
            mStartSensorsBt.setText(R.string.bt_unlock);
        }
        // The workout button is enabled only when the SD card check passes.
        mFakeWorkoutBt.setEnabled(IpBikeApplication.CheckSdCard());

        SetupBottomFrame();
        // mAccDateToShow selects one button: 2 bike, 1 trip, 0 lap, 4 lap-1. Any other value
        // leaves all four unchecked.
        mBikeBt.setChecked(IpBikeApplication.mAccDateToShow == 2);
        mTripBt.setChecked(IpBikeApplication.mAccDateToShow == 1);
        mLapBt.setChecked(IpBikeApplication.mAccDateToShow == 0);
        mLapM1Bt.setChecked(IpBikeApplication.mAccDateToShow == 4);

        doWakeLock();
        // Enable/disable orientation according to trip state
        if(IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
            // During an active trip rotation is locked to the current orientation, but only while
            // the screen is on.
            if (mPowerManager.isScreenOn()) {
                disableRotation();
            }
        } else {
            // A negative preference means follow the sensor. The request is only made when it
            // differs from the current one.
            if(IpBikeApplication.sOrientationPref < 0) {
                IpBikeApplication.sSavedOrientation = -1;
                mOrientationDisabled = false;
                int ori = getRequestedOrientation();
                if (ori != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    Logger.trace("onConfiguration Calling setRequestedOrientation for UNSPECIFED was :{}", ori);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } else {
                // The saved trip orientation is cleared first, so the stored preference is applied
                // as requested.
                IpBikeApplication.sSavedOrientation = -1;
                MysetRequestedOrientation(IpBikeApplication.sOrientation,"setButtonState");
            }
        }

        // Fullscreen mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            doFullScreenStuff();
        }

        configActionBar();

        mFakePreferenceBt.setText(R.string.menu_preferences);
        mFakeBikesBt.setText(R.string.menu_bikes);
        mFakeRouteBt.setText(R.string.menu_route);
        mFakeAntSensorsBt.setText(R.string.menu_ant_sensors);
        mFakeRideHistoryBt.setText(R.string.menu_ride_history);

        mFakeWorkoutBt.setText(R.string.menu_workout);

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logger.trace("onKeyLongPress keyCode :{}",keyCode);
        if (mKeyHandler != null) {
            if(!mKeyHandler.onKeyLongPress(keyCode, event)) {
                // The key handler gets first refusal. The screen lock only blocks keys it did not
                // consume, and only those flagged as virtual hard keys.
                if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                    Logger.trace("onKeyUp locked screen blocking keyCode :{}", keyCode);
                    return true;
                } else {
                    return super.onKeyLongPress(keyCode, event);
                }
            } else {
                return true;
            }
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (mKeyHandler != null) && (mKeyHandler.isKeyActive(KeyEvent.KEYCODE_MENU))) {
            // While the key handler owns MENU, the support action bar is detached for this
            // dispatch so the toolbar does not act on the key. It is always reattached before
            // returning.
            setSupportActionBar(null);
            boolean h = super.dispatchKeyEvent(event);
            setSupportActionBar(mToolbar);
            return h;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.trace("onKeyDown keyCode :{}",keyCode);
        if (mKeyHandler != null) {
            if (!mKeyHandler.onKeyDown(keyCode, event)) {
                if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                    Logger.trace("onKeyDown locked screen blocking keyCode :{}", keyCode);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return true;
            }
        } else {
            // Overrides act only on the first, uncanceled press, so holding a volume key does not
            // repeat the action. Repeats and canceled events go to super at the end.
            if ((event.isCanceled() == false) && (event.getRepeatCount() == 0)) {
                // Volume and camera keys can be overridden by the preferences
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        // Up and down mirror each other for values 1 to 6. Value 7 differs: up
                        // toggles the screen lock and down sends message 10. Any other value
                        // breaks out of the switch to super, so the key keeps its normal function.
                        switch (IpBikeApplication.sVolumeOverride) {
                            case 1: {
                                doNext();
                                return true;
                            }
                            case 2: {
                                doPrevious();
                                return true;
                            }
                            case 3: {
                                setZoom(mZoomLevel + 1);
                                return true;
                            }
                            case 4: {
                                setZoom(mZoomLevel - 1);
                                return true;
                            }
                            case 5: {
                                doStartTrip();
                                return true;
                            }
                            case 6: {
                                doStartSensors();
                                return true;
                            }
                            case 7: {
                                mScreenLocked = !mScreenLocked;
                                doScreenLock();
                                return true;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        switch (IpBikeApplication.sVolumeOverride) {
                            case 1: {
                                doPrevious();
                                return true;
                            }
                            case 2: {
                                doNext();
                                return true;
                            }
                            case 3: {
                                setZoom(mZoomLevel - 1);
                                return true;
                            }
                            case 4: {
                                setZoom(mZoomLevel + 1);
                                return true;
                            }
                            case 5: {
                                doStartSensors();
                                return true;
                            }
                            case 6: {
                                doStartTrip();
                                return true;
                            }
                            case 7: {
                                mServiceTalker.sendSimpleMessage(10);
                                return true;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_CAMERA: {
                        switch (IpBikeApplication.sCameraOverride) {
                            case 1: {
                                doNext();
                                return true;
                            }
                            case 2: {
                                mServiceTalker.sendSimpleMessage(10);
                                return true;
                            }
                            case 3: {
                                mScreenLocked = !mScreenLocked;
                                doScreenLock();
                                return true;
                            }
                            case 4: {
                                mServiceTalker.sendSimpleMessage(20);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        // Only keys flagged FLAG_VIRTUAL_HARD_KEY are swallowed while locked;
                        // physical keys still pass through.
                        if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                            Logger.trace("onKeyDown blocking keyCode :{}", keyCode);
                            return true;
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                }// switch
            }
            // Reached for repeats, canceled events and override values not matched above. The
            // screen-lock check is not applied on this path.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Block virtual keys while the screen is locked.
     *
     * @param keyCode
     * @param event
     * @return handled or not
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.trace("onKeyUp keyCode :{}",keyCode);
        if (mKeyHandler != null) {
            if (!mKeyHandler.onKeyUp(keyCode, event)) {
                if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                    Logger.trace("onKeyUp() locked screen blocking keyCode :{}", keyCode);
                    return true;
                } else {
                    // An IllegalStateException from super here is logged and the key reported as
                    // handled.
                    try {
                        return super.onKeyUp(keyCode, event);
                    } catch (IllegalStateException ipbe) {
                        Logger.error("onKeyUp crash caught in Supper call keycode :{}", keyCode, ipbe);
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else {
            if (event.isCanceled() == false) {
                if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                    Logger.trace("onKeyUp blocking keyCode :{}", keyCode);
                    return true;
                } else {
                    try {
                        return super.onKeyUp(keyCode, event);
                    } catch (IllegalStateException ipbe) {
                        Logger.error("super.onkeyUp() exception key {}", keyCode, ipbe);
                    }
                }
            }

        }
        // Reached for canceled events without a key handler, and after the guarded call above
        // throws.
        return super.onKeyUp(keyCode, event);
     }

    public void doScreenLock() {
        if (mScreenLocked) {
            mApp.talkingToast(R.string.screen_locked, true);
            Logger.info("Screen locked");
        } else {
            mApp.talkingToast(R.string.screen_unlocked, true);
            Logger.info("Screen unlocked");
        }
    }

    /**
     * Recurses through all descendants. The group passed in is not itself enabled or disabled.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

// ===========================================================
// Methods
// ===========================================================

    private int myGetRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Lock the screen orientation to the current rotation.
     *
     */
    private void disableRotation() {
        // Maps the current orientation and rotation to a fixed orientation. Portrait at
        // ROTATION_90 or ROTATION_180 becomes reverse portrait. Landscape at ROTATION_0 or
        // ROTATION_90 stays landscape; otherwise it becomes reverse landscape. Other orientation
        // values request nothing.
        int ornt = getResources().getConfiguration().orientation;
        switch (ornt) {
            case Configuration.ORIENTATION_PORTRAIT:
                int r = myGetRotation();
                if ((r == Surface.ROTATION_90) || (r == Surface.ROTATION_180)) {
                    MysetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, "disableRotation 1");
                } else {
                    MysetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "disableRotation 2");
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                r = myGetRotation();
                if ((r == Surface.ROTATION_0) || (r == Surface.ROTATION_90)) {
                    MysetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "disableRotation 4");
                } else {
                    MysetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, "disableRotation 4");
                }
                break;
        }
    }


    /**
     * During an active trip, the first orientation forced is saved and reused by later calls, so
     * the trip keeps that orientation. For example, if portrait was saved, a later landscape
     * request still applies portrait. Outside a trip the saved value is cleared. hkj is only a log
     * tag.
     */
    private void MysetRequestedOrientation(int orientationin, String hkj) {
        Logger.debug("MysetRequestedOrientation :{} saved :{} tag :{}", orientationin, IpBikeApplication.sSavedOrientation, hkj);
        int orientation = orientationin;
        if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
            if (IpBikeApplication.sSavedOrientation >= 0) {
                orientation = IpBikeApplication.sSavedOrientation;
            } else {
                IpBikeApplication.sSavedOrientation = orientation;
            }
        } else {
            IpBikeApplication.sSavedOrientation = -1;
        }
        setRequestedOrientation(orientation);
        IpBikeApplication.sOrientation = orientation;
        // Set even when the requested orientation is unspecified.
        mOrientationDisabled = true;
    }

    /**
     * The reference is always dropped, so doWakeLock creates a fresh lock each time.
     */
    public void releaseWakeLock() {
        if (mWl != null) {
            if (mWl.isHeld()) {
                mWl.release();
                Logger.trace("release Wake Lock");
            }
            mWl = null;
        }
    }

    /**
     * Set up the wake lock, keyguard flags and proximity sensor for the current state.
     */
    public void doWakeLock() {
        // Releasing first keeps at most one lock held.
        releaseWakeLock();
        boolean dimLock = false;
        boolean proximityWanted = true;
        // The screen is kept awake only while this screen is on and the service or a trip is
        // running.
        boolean keepAwake = mMainScreenOn && (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE
                || IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON);
        if (keepAwake) {
            // Bright takes priority over dim; square screens fall back to a partial lock. With
            // none of the three set, no lock is taken.
            if (IpBikeApplication.isKeepScreenBright()) {
                Logger.debug("SCREEN_BRIGHT_WAKE_LOCK");
                mWl = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "IpBike:SCREEN_BRIGHT_WAKE_LOCK");
            } else if (IpBikeApplication.isKeepScreenDim()) {
                Logger.debug("SCREEN_DIM_WAKE_LOCK");
                mWl = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "IpBike:SCREEN_DIM_WAKE_LOCK");
                dimLock = true;
            } else if (IpBikeApplication.sSquareScreen) {
                mWl = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "IpBike:Square");
            }
            if (mWl != null) {
                mWl.acquire();
            }
        }
        Window window = getWindow();
        // Keyguard flags need both the preference and keepAwake. Without them, the proximity
        // sensor is only wanted when a dim lock is held.
        if (IpBikeApplication.isNoKeyGuard() && keepAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            Logger.debug("Add FLAG_DISMISS_KEYGUARD");
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            Logger.debug("Clear FLAG_DISMISS_KEYGUARD");
            proximityWanted = dimLock;
        }
        SensorManager sensorManager = (SensorManager) mCtxt.getSystemService(Context.SENSOR_SERVICE);
        if (keepAwake && proximityWanted && IpBikeApplication.sProximityWakeup) {
            // Unregistering an existing sensor first avoids registering the listener twice.
            if (mProximitySensor != null) {
                try {
                    sensorManager.unregisterListener(this, mProximitySensor);
                    mProximitySensor = null;
                } catch (Exception e) {
                    Logger.debug("Unregistering Proximity exception before register.");
                }
            }
            mProximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (mProximitySensor != null) {
                Logger.info("Registering Proximity");
                sensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                Logger.info("No Proximity sensor");
            }
        } else if (mProximitySensor != null) {
            try {
                Logger.info("Unregistering Proximity");
                sensorManager.unregisterListener(this, mProximitySensor);
                mProximitySensor = null;
            } catch (Exception e) {
                Logger.debug("Unregistering Proximity exception");
            }
        }
    }

//===========================================================
//Menu Handling
//===========================================================

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Screen lock is handled here; every other item goes to the application.
        if (item.getItemId() == R.id.menu_lockscreen) {
            mScreenLocked = !mScreenLocked;
            doScreenLock();
            return true;
        }
        return mApp.onOptionsItemSelected(this, item);

    }


    public void updateStats() {
        mScreen.updateViews();
        if(IpBikeApplication.sAutoZoomMap && (IpBikeApplication.sBikeData != null)) {
            float speed = IpBikeApplication.sBikeData.getSpeedStyle(0);
            mSpeedHelper.setSpeed(speed);
            // Auto-zoom with hysteresis. mZoomSpeedAdjust counts zoom-out steps, and each step
            // doubles the speed threshold. With sZoomMapSpeed 5 at step 0, a speed of 5 or more
            // zooms out to step 1. At step 1 it zooms out again at 10 or more, and zooms back in
            // only below 5 * 0.9 = 4.5. The 0.9 gap stops a speed hovering near a threshold from
            // zooming in and out on every update. Each call moves at most one step.
            if (speed >= ((1<<mZoomSpeedAdjust)*IpBikeApplication.sZoomMapSpeed)) {
                mZoomSpeedAdjust++;
                zoomOut();
                Logger.debug("AutoZoom Out to :{} at :{}m/s in units :{}",mZoomSpeedAdjust,speed,mSpeedHelper.getSpeedInUnits());
            } else if( mZoomSpeedAdjust>0 && speed < ((1 << (mZoomSpeedAdjust -1)) * IpBikeApplication.sZoomMapSpeed*0.9f)) {
                mZoomSpeedAdjust--;
                zoomIn();
                Logger.debug("AutoZoom In to :{} at :{}m/s in units :{}", mZoomSpeedAdjust, speed, mSpeedHelper.getSpeedInUnits());
            } else {
                // No step change, so nothing is written to preferences.
                return;
            }
            // The step count is persisted under "mZoomSpeedAdjust" only when it changes.
            SharedPreferences savedValues = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = savedValues.edit();
            editor.putInt("mZoomSpeedAdjust", mZoomSpeedAdjust);
            SharedPreferencesCompat.apply(editor);
        }
    }

    // ===========================================================
    // Activity Life Cycle
    // ===========================================================

    @Override
    protected void onDestroy() {
        // Any exception during teardown is swallowed so destruction always completes.
        try {
            Logger.debug("DisplayActivity onDestroy");
            super.onDestroy();
            View r ;
            // Guarded because unregistering a receiver that was never registered throws.
            if (mReciverRegistered) {
                this.unregisterReceiver(this.mIntentReceiver);
            }
            releaseWakeLock();
            r = findViewById(R.id.custom_main_scroll);
            unbindDrawables(r);
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears drawable callbacks so backgrounds stop referencing their views. Children are handled
     * before their group is emptied.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected void onStop() {
        Logger.debug("DisplayActivity onStop");
        // In multi-window mode an activity can stay visible while paused. myOnPause is run here
        // only in that mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(isInMultiWindowMode()) {
                myOnPause();
            }
        }
        super.onStop();
    }

}
