package com.welmelio.android.ipbike.display;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.KeyDialog;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.data.VirtualPowerGenerator;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.workout.WorkoutControls;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity showing the configurable ride display screens.
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

    /** Logger */
    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    /** The values setting the top diso to map */
    public static int MAP_ON_TOP = 0;
    /** The values setting the top diso to plots */
    public static int PLOT_ON_TOP = 1;

    /**
     * The value setting the top diso to workout.
     */
    public static int WORKOUT_ON_TOP = 2;

    protected int mFileIndex;
    protected boolean mEdited;
    protected WorkoutControls mWorkout;

    protected LinearLayout mCustomMainLayoutTop;

    protected boolean mScreenLocked = false;

    protected TapDetector mTapDetector = null;
    protected keyHandler mKeyHandler = null;

    protected boolean mOverrideActionBar = false;
    protected boolean mOverrideActionBarShow = false;

    protected TripPlotHelper mTripPlotHelper;

    protected boolean mKeyPresent;
    protected boolean mLocked;
    protected boolean mMainScreenOn;
    protected PowerManager mPowerManager;
    protected boolean mWaiting;

    protected ArrayList<File> mScreenFiles = null;
    protected Screen mScreen = null;
    protected File mNewScreenFile = null;
    /**
     * A value of -1 means no item, style or position is waiting to be applied.
     */
    protected int mNewItemId = -1;
    protected int mNewStyleId = -1;
    protected int mNewItemPosition = -1;
    protected ItemSlotStyle mCopyStyle = null;
    /**
     * Dismissed and cleared in myOnPause.
     */
    Dialog mUnlockDialog = null;

    @Override
    protected void onPause()
    {
        Logger.debug( "DisplayActivity.onPause()");
        // On API 24 and above a paused window in multi-window mode may stay visible, so the pause
        // work is skipped there. This matches onResume, which also skips myOnResume in that mode.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if( isInMultiWindowMode() ) {
            } else {
                myOnPause();
            }
        } else {
            myOnPause();
        }
        super.onPause();
    }

    protected void myOnPause()
    {
        Logger.debug( "DisplayActivity.myOnPause()");

        if( mTapDetector != null ) mTapDetector.stop();
		
		// remove our dialog on pause
		try {
			// Any failure while dismissing is ignored so that saving still happens.
			if( mUnlockDialog != null ) {
                mUnlockDialog.dismiss();
                mUnlockDialog = null;
            }
		} catch (Exception e) {
		}
        // Save the current screen before the screens list.
        checkSaveScreen();
		saveScreensList();
		// clean up new screen stuff
		mNewScreenFile = null;
		mNewItemPosition = -1;
		mNewItemId = -1;
        if(mPowerManager.isScreenOn()) {
            Logger.trace("DisplayActivity onPause Screen On");
            mMainScreenOn = false;
        } else {
            Logger.trace("DisplayActivity onPause Screen Off");
            mMainScreenOn = true;
        }
        mTripPlotHelper.onPause();
        disableMyLocation();

        // The receiver is registered only in myOnResume. Unregistering one that is not registered
        // throws, so the failure is ignored and the rest of the pause steps still run.
        try {
            unregisterReceiver(mCalibrateReceiver);
        } catch (Exception e){}

		// save some prefs for use on re-load
		SharedPreferences pres = getSharedPreferences( "IpBikePrefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor ed = pres.edit();

        // Stored under "mSelect" so the selected accumulated data can be restored on reload.
        ed.putInt( "mSelect", com.welmelio.android.ipbike.IpBikeApplication.mAccDateToShow );

        SharedPreferencesCompat.apply(ed);

        doWakeLock();

        doAnalitics();
	}

	
    protected ActionBar mActionBar;
    /**
     * While a trip is active, an override shows or hides the bar according to
     * mOverrideActionBarShow. Without an override, full screen always hides it. Outside a trip,
     * mOverrideActionBarShow alone decides.
     */
    public void configActionBar() {
        if (com.welmelio.android.ipbike.IpBikeApplication.getMainState() == com.welmelio.android.ipbike.IpBikeApplication.MyMainState.TRIP_ACTIVE) {
            if (mOverrideActionBar) {
                if (mOverrideActionBarShow) {
                    mActionBar.show();
                } else {
                    mActionBar.hide();
                }
            } else if (com.welmelio.android.ipbike.IpBikeApplication.sFullScreen) {
                // not over ridden trip active full screen
                mActionBar.hide();
            } else {
                // not over ridden trip active not full screen
                if (mOverrideActionBarShow) {
                    mActionBar.show();
                } else {
                    mActionBar.hide();
                }
            }
        } else {
            // not trip active
            if (mOverrideActionBarShow) {
                mActionBar.show();
            } else {
                mActionBar.hide();
            }
        }
    }

    /**
     * Full screen applies only when sFullScreen is set and a trip is active. In every other case
     * the flags are cleared.
     */
    protected void doFullScreenStuff() {
        if( com.welmelio.android.ipbike.IpBikeApplication.sFullScreen && ( com.welmelio.android.ipbike.IpBikeApplication.getMainState() == com.welmelio.android.ipbike.IpBikeApplication.MyMainState.TRIP_ACTIVE) ) {
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
// This snippet hides the system bars.
            mCustomMainLayoutTop.setSystemUiVisibility(uiOptions);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            int clearuiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            mCustomMainLayoutTop.setSystemUiVisibility(clearuiOptions);
            // A value of 0 under the FLAG_FULLSCREEN mask clears the fullscreen bit.
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * calls myOnResume here when in multi window mode on API 24 and above,
     * as onResume skips it then.
     */
    @Override
    protected void onStart() {
        Logger.debug("DisplayActivity onStart");
        super.onStart();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if( isInMultiWindowMode()) {
                myOnResume();
            }
        }
    }

    private long mOnCreateTime = 0;
    private long mOnResumeTime = 0;

    /**
     * call myOnResume only in single window mode or before API 24
     */
    @Override
    protected void onResume() {
        // Used with mOnCreateTime to log the start-up timings when focus is gained.
        mOnResumeTime = System.currentTimeMillis();
        Logger.debug("DisplayActivity onResume");
        super.onResume();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
            } else {
                myOnResume();
            }
        } else {
            myOnResume();
        }
        // Density scaling is refreshed on every resume, in both single-window and multi-window
        // mode.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        IpBikeApplication.setDensityScaleing( metrics );
    }

    /**
     * onResume Called when activity returns from back stack.
     */
    protected void myOnResume()
    {

        Logger.debug( "DisplayActivity myOnResume");

        // Clear the flag before reload so the restart does not trigger again.
        if (IpBikeApplication.sButtonColoursStale) {
            IpBikeApplication.sButtonColoursStale = false;
            Logger.info("Restart because button colors have changed");
            reload();
        }
        mKeyHandler = new keyHandler(this);

        // Hide it now.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            doFullScreenStuff();
        }

        // update full screen mode if needed
        configActionBar();

        // restore the screen brightness
        float brightness;
        // sScreenBrightness is a percentage and the window wants 0 to 1. For example, 60 gives
        // 0.6. A value of -1 leaves the system or automatic brightness in charge, and is used in
        // auto night mode while it is not dark.
        if( com.welmelio.android.ipbike.IpBikeApplication.sAutoNightMode ) {
            if( com.welmelio.android.ipbike.IpBikeApplication.isDark()) {
                brightness = com.welmelio.android.ipbike.IpBikeApplication.sScreenBrightness / 100f;
            } else {
                // leave the auto alone.
                brightness = -1f;
            }
        } else {
            brightness = com.welmelio.android.ipbike.IpBikeApplication.sScreenBrightness / 100f;
        }
        // Keep a set brightness at 0.1 or above so the screen cannot go almost black. For example,
        // 5 gives 0.05, which is raised to 0.1. A -1 passes through unchanged.
        if (brightness >=0f && brightness < 0.1f) brightness = 0.1f;
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        Logger.trace("Setting screen Brightness to :{}", brightness);
        this.getWindow().setAttributes(lp);

        mKeyPresent = ( (IpBikeApplication) getApplication()).checkKeyPresent();
        if (mKeyPresent) {
            mLocked = false;
        } else {
            // without a key lock once the wheel revs reach 10000*100
            if( com.welmelio.android.ipbike.IpBikeApplication.sWheelRevs < (10000*100)) {
                mLocked = false;
            } else {
                mLocked = true;
            }
        }

        // show any first time dialogs that have been sent our way.
        KeyDialog.showDialogIfNeeded( this, 1 );

        mMainScreenOn = true;
        mWaiting = false;

        // The new screen file is appended after the list is loaded. It therefore lands at the end,
        // and mFileIndex points at it. For example, with 3 files loaded the new file gets index 3.
        loadScreensList();

        // add a newly created screen and show it
        if (mNewScreenFile != null) {
            Logger.info("adding mNewScreenFile :{}", mNewScreenFile.getName());
            mScreenFiles.add(mNewScreenFile);
            mFileIndex = mScreenFiles.size() - 1;
            mScreen.load(mNewScreenFile);
            switchDisplay(true);
        }

        // apply a newly chosen item or style to the selected slot
        if (mNewItemPosition >= 0) {
            int group = IpBikeApplication.display_group;
            int line = IpBikeApplication.display_line;
            int item = IpBikeApplication.display_item;
            try {
                ItemSlot slot;
                if (group == -1 && line == -1 && item < mScreen.mMainItems.size()) {
                    slot = mScreen.mMainItems.get(item);
                } else {
                    slot = (ItemSlot) mScreen.mGroups.get(group).mLines.get(line).mItems.get(item);
                }
                // An item id takes precedence over a style id. Picking a style also turns on
                // copy-style mode with that style.
                if (mNewItemId >= 0) {
                    slot.changeItem(Item.getItem(mNewItemId));
                } else if (mNewStyleId >= 0) {
                    slot.setUseStyle((ItemSlotStyle) ItemSlotStyle.getStylesList().get(mNewStyleId), false);
                    slot.setupItemDisplay();
                    mCopyStyle = (ItemSlotStyle) ItemSlotStyle.getStylesList().get(mNewStyleId);
                    mApp.MyToast(getString(R.string.copy_style_mode_on), false);
                }
                mEdited = true;
                Logger.info("Item {} changes to {} edited {}", item,
                        slot.mItem != null ? slot.mItem.mName : "null", mEdited);
            } catch (IndexOutOfBoundsException e) {
                Logger.error("DisplayActivity::onResume IndexOutOfBoundsException group :{} line :{} item :{}",
                        group, line, item, e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "onResume",
                        new String[]{"group :" + group, "line :" + line, "item :" + item});
            }
        }

        positionDisplayFromScreen();

        setEditControls();

        mTripPlotHelper.onResume();

        // attempt to make sure all the views are in the correct visibility
        setLineVisibility();

        // enable updating data items
        mWorkout.updateViews( true );

        // Registered on every resume and unregistered in myOnPause, so the two calls stay paired.
        mCalibrateFilter = new IntentFilter();
        mCalibrateFilter.addAction( "com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT" );
        registerReceiver( mCalibrateReceiver, mCalibrateFilter );
        if( com.welmelio.android.ipbike.IpBikeApplication.sCalFile != null )
        {
            VirtualPowerGenerator.workOutMultiCallibration( com.welmelio.android.ipbike.IpBikeApplication.sCalFile, mCtxt, true);
        }

        // The unlock dialog is offered only when no key is mapped to the screen lock.
        if( mScreenLocked ){
            if( !keyHandler.mScreenLockMaped ) {
                doUnlockDialog();
            }
        }

    }

    private SlowInitTask mSlowInitTask = null ;

    protected IntentFilter mCalibrateFilter;

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("onWindowFocusChanged hasFocus:{}, UnitsHelperBase.sInitalised {}", hasFocus, UnitsHelperBase.sInitalised);
        if(hasFocus) {
            long now = System.currentTimeMillis();
            long from_launch = now - com.welmelio.android.ipbike.IpBikeApplication.sOnCreateTime;
            long from_create = now - mOnCreateTime;
            long from_resume = now - mOnResumeTime;
            Logger.info("From App start time {}ms from onCreate {}ms from OnResume {}ms", from_launch,from_create,from_resume);

            // Route and waypoint overlays are only hooked up once units are initialised. Until
            // then, gaining focus starts a SlowInitTask.
            if( !UnitsHelperBase.sInitalised) {

                // units still need loading
                if( UnitsHelperBase.sInitalised == false )
                {
                    mSlowInitTask = new SlowInitTask();
                    mSlowInitTask.execute();
                }

            } else {
                Logger.debug("onWindowFocusChanged doing route stuff");
                enableDynamicTrip();
                // re-hook event listeners for location updates
                if( mMapRoute) {
                    enableRouteOverlay( true );
                } else {
                    disableRouteOverlay();
                }
                if( mMapWp) {
                    enableWpOverlay();
                } else {
                    disableWpOverlay();
                }

                // Need to see if route control buttons need updating
                if( mMapRoute || mMapWp) {
                    checkRoute();
                }
                Logger.debug("onWindowFocusChanged done route stuff");

            }
            // Re-apply the system UI flags each time focus returns, because immersive mode can be
            // lost while the window lacks focus.
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                doFullScreenStuff();
            }
        }
    }
	
	// Send analitics info
    private void doAnalitics() {
        int screen_size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int screen_round = getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_ROUND_MASK;

        Map<String,String> extras = new HashMap<String,String>() ;
        extras.clear();
        extras.put("mTileSource",""+ mTileSource);
        extras.put("mZoomLevel",""+mZoomLevel);
        extras.put("mMapRotate",""+mMapRotate);
        extras.put("mMapLocked",""+mMapLocked);
        extras.put("mMapRoute",""+mMapRoute);
        extras.put("mKeyPresent", ""+mKeyPresent);
        extras.put("sWheelRevs", "" + com.welmelio.android.ipbike.IpBikeApplication.sWheelRevs);
        extras.put("mBottomFrameType", ""+ mScreen.mBottomFrameType);
        extras.put("sAntAvalible", "" + com.welmelio.android.ipbike.IpBikeApplication.sHasAnt);
        extras.put("sTtsAvalible", "" + com.welmelio.android.ipbike.IpBikeApplication.isTtsAvalible());
        AnaliticsWrapper.logEvent("IpBikeMainActivity_onResume", extras, 1);

        String bottomFrame = "";
        String tts_style = "" ;
        String tts_when = "" ;
        // Bottom frame types other than these three are reported as an empty string.
        if( mScreen.mBottomFrameType == MAP_ON_TOP ) {
            bottomFrame = getTileSourceName();
        } else if( mScreen.mBottomFrameType == PLOT_ON_TOP ) {
            bottomFrame = "plot";
        } else if( mScreen.mBottomFrameType == WORKOUT_ON_TOP ) {
            bottomFrame = "workout";
        }
        if(com.welmelio.android.ipbike.IpBikeApplication.sTtsFeedbackEnable ) {
            // A TTS screen file takes precedence over all-data feedback, which in turn takes
            // precedence over single-item feedback.
            if (com.welmelio.android.ipbike.IpBikeApplication.sTtsScreenFile.length() > 0) {
                tts_style = "tts_screen";
            } else if (com.welmelio.android.ipbike.IpBikeApplication.sTtsFeedbackAllData ) {
                tts_style = "tts_all";
            } else {
                tts_style = "tts_single";
            }
            if (com.welmelio.android.ipbike.IpBikeApplication.sTtsFeedbackTimeInterval) {
                tts_when = "time";
            } else {
                tts_when = "distance";
            }
        } else {
            tts_style = "off";
            tts_when = "off";
        }

        extras = new HashMap<String,String>() ;
        extras.clear();
        extras.put("ZoomLevel", "" + mZoomLevel );
        extras.put("BottomFrame", "" + bottomFrame );
        extras.put("TtsStyle", "" + tts_style );
        extras.put("TtsIntervalType", "" + tts_when );
        extras.put("KeyPresent", "" + mKeyPresent );
        extras.put("PowerProfile", "" + com.welmelio.android.ipbike.IpBikeApplication.sPowerProfile );
        extras.put("LapMode", "" + com.welmelio.android.ipbike.IpBikeApplication.getLapMode() );
        AnaliticsWrapper.logEvent("usage_style",extras,1);
        AnaliticsWrapper.logEvent("usage_style_key_" + mKeyPresent, extras, 1);

        extras = new HashMap<String,String>() ;
        extras.clear();
        extras.put("sAnalitics", ""+ com.welmelio.android.ipbike.IpBikeApplication.sAnalitics);
        extras.put("Model", android.os.Build.MODEL);
        extras.put("screen_size", ""+ screen_size);
        extras.put("sHasAnt", ""+ com.welmelio.android.ipbike.IpBikeApplication.sHasAnt);
        extras.put("sHasUsbHost", ""+ com.welmelio.android.ipbike.IpBikeApplication.sHasUsbHost);
        extras.put("MANUFACTURER", ""+ android.os.Build.MANUFACTURER);
        extras.put("PRODUCT", ""+ android.os.Build.PRODUCT);
        extras.put("SDK_VERSION", ""+ android.os.Build.VERSION.SDK_INT);
        extras.put("sHasAntUsbHostPackage", ""+ com.welmelio.android.ipbike.IpBikeApplication.sHasAntUsbHostPackage);
        AnaliticsWrapper.logEvent("IpBikeMainActivity_device_stats",extras,1);

        String sPortrait = ""+ com.welmelio.android.ipbike.IpBikeApplication.isPortrait();

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        extras = new HashMap<String,String>() ;
        extras.clear();
        extras.put("sx", ""+ metrics.widthPixels);
        extras.put("sy", ""+ metrics.heightPixels);
        extras.put("density", ""+ metrics.density);
        extras.put("Dpi", ""+ metrics.densityDpi);
        extras.put("scaled_density", ""+ metrics.scaledDensity);
        extras.put("xdpi", ""+ metrics.xdpi);
        extras.put("ydpi", ""+ metrics.ydpi);
        // This is integer division, so portrait screens report 0. For example, 1080/1920 gives 0.
        // The "fration" entry carries the fractional value, 0.5625.
        extras.put("ratio", ""+ (metrics.widthPixels / metrics.heightPixels ));
        extras.put("Portrait", sPortrait);
        extras.put("fration", ""+ (((float)metrics.widthPixels) / metrics.heightPixels ) );
        AnaliticsWrapper.logEvent("IpBikeMainActivity_screen_stats",extras,1);
        Logger.info("screen setup sx :{} sy :{} density :{} Dpi :{} scaled_density :{} xdpi :{} ydpi :{} Portrait :{} screen_size :{} screen_round :{}",metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.densityDpi,
                                                                                                                                            metrics.scaledDensity, metrics.xdpi,metrics.ydpi, sPortrait, screen_size,screen_round );

	}

    /**
     * The screen event is sent only when the screen has a file. The counts are sent whenever a
     * screen exists.
     */
    void doScreenAnalitics() {
        if (mScreen != null) {
            if (mScreen.mFile != null) {
                Map<String,String> extras = new HashMap<String,String>() ;
                extras.clear();
                extras.put("mScreenFiles", "" + mScreenFiles);
                extras.put("mHaveBottomFrame", "" + mScreen.mHaveBottomFrame);
                extras.put("mHaveMainControlButtons", "" + mScreen.mHaveMainControlButtons);
                extras.put("mHaveWhatButtons", "" + mScreen.mHaveWhatButtons);
                extras.put("mHaveSensorsNow", "" + mScreen.mHaveSensorsNow);
                extras.put("mOverlayMainControlButtons", "" + mScreen.mOverlayMainControlButtons);
                extras.put("mPortrait", "" + mScreen.mPortrait);
                extras.put("file_name", "" + mScreen.mFile.getName());
                extras.put("mFileIndex", ""+ mFileIndex);
                AnaliticsWrapper.logEvent("DisplayActivity_screen",extras,4);
            }
        }
        if (mScreen != null) {
            int[] lineSizes = new int[7];
            for( int si = 0;si< 7;si++) {
                lineSizes[si] = 0;
            }

            int groups = 0;
            int lines = 0;
            int items = 0;
            for (Group gp : mScreen.mGroups) {
                groups++;
                for (Line ln : gp.mLines) {
                    lines++;
                    // line sizes are negative, -1 maps to index 0
                    lineSizes[-ln.mLineSize-1] += 1;

                    items += ln.mItems.size();
                }
            }

            Map<String,String> extras = new HashMap<String,String>() ;
            extras.clear();
            extras.put("Groups", ""+ groups);
            extras.put("Lines", ""+ lines);
            extras.put("Items", ""+ items);
            extras.put("SUPPER_LARGE", ""+lineSizes[0]);
            extras.put("VERY_LARGE", ""+lineSizes[1]);
            extras.put("LARGE", ""+lineSizes[1]);
            extras.put("MEDIUM_LARGE", ""+lineSizes[1]);
            extras.put("MEDIUM", ""+lineSizes[2]);
            extras.put("MEDIUM_SMALL", ""+lineSizes[3]);
            extras.put("SMALL", ""+lineSizes[4]);
            AnaliticsWrapper.logEvent("DisplayActivity_counts",extras,4);
        }
    }

    /**
     * group, line and item must be valid indices into mScreen.mGroups. Nothing here catches a bad
     * index.
     */
    public void doItemAnalitics(String event_name, int group, int line, int item ) {
        if (mScreen != null) {
            if (mScreen.mFile != null) {
                Line ln = mScreen.mGroups.get(group).mLines.get(line);
                ItemSlot itemslot = ln.mItems.get(item);
                Item menu_item = itemslot.mItem ;
                Map<String,String> extras = new HashMap<String,String>() ;

                extras.clear();
                extras.put("Group", ""+ group);
                extras.put("Line", ""+ line);
                extras.put("Item", ""+ item);
                extras.put("Size", ""+ ln.mLineSize);
                if( menu_item != null ) {
                    extras.put("Name", "" + menu_item.mName);
                    extras.put("Group", "" + menu_item.mGroup);
                }
                extras.put("file_name", ""+ mScreen.mFile.getName());
                extras.put("mFileIndex", ""+ mFileIndex);
                AnaliticsWrapper.logEvent(event_name,extras,4);
            }
        }
    }

}
