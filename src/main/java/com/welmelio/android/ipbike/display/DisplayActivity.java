package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.att.preference.colorpicker.ColorPickerDialog;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.plot.MyXYPlot;
import com.welmelio.android.ipbike.plot.TripPlotHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.workout.WorkoutControls;
import com.welmelio.android.utils.AutoSizeToggleButton;
import com.welmelio.android.utils.FixedViewFlipper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ride display activity built on the map base activity. It holds the speed, power and stats lines,
 * a screen builder for editing layouts from screen files, and the choosers, colour picker and
 * auto-closing dialogs used while riding. It also receives sensor events and tap-detector
 * callbacks.
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    protected static final int CALIBRATE = 2;
    protected static final int LOAD = 1;

    private static final int LOCK_WHEEL_LIMIT = 1000000;

    public static int MAP_ON_TOP = 0;
    public static int PLOT_ON_TOP = 1;
    public static int WORKOUT_ON_TOP = 2;

    protected int mSpeedAlpha = -1;

    protected boolean mOrientationDisabled = false;

    protected LinearLayout mPowerCadenceLine;
    protected LinearLayout mSpeedHrLine;
    protected LinearLayout mMainControlLine;
    protected LinearLayout mMenuControlLine;

    protected AutoSizeToggleButton mTripBt;
    protected AutoSizeToggleButton mLapBt;
    protected AutoSizeToggleButton mBikeBt;
    protected AutoSizeToggleButton mLapM1Bt;

    protected int[] mBikeIds;
    protected int[] mBikedatesStatsIds;

    // dialogs to choose bikes ids timeperiods and units for stats summarys.
    protected AlertDialog mBikeChooser = null;
    protected AlertDialog mTimeFrameChooser = null;
    protected AlertDialog mUnitsChooser = null;

    // dialog to choose full scree position and size items.
    protected AlertDialog mPositionChooser = null;

    // dialogs to choose range zone items.
    protected AlertDialog mRangeZoneChooser = null;

    // dialogs to choose what instance items.
    protected AlertDialog mInstanceChooser = null;

    // items the choosers are working on.
    private ItemSlot mItemForInstance;
    private ItemSlot mItemForRangeZone;
    private ItemSlot mItemForUnits;
    private ItemSlot mItemForWhat;

    // window for off route encouragement.
    protected Dialog mOffRouteDialog = null;

    // window for waypoount encouragement.
    protected Dialog mWpDialog = null;

    protected LinearLayout mWorkoutControls;
    protected FixedViewFlipper mCustomFlipper;
    protected PowerManager.WakeLock mWl;

    protected FrameLayout mBottomFrame;
    protected LinearLayout mCustomMainLayout;
    protected LinearLayout mCustomMainLayout_0;
    protected LinearLayout mCustomMainLayout_1;
    protected LinearLayout mCustomMainLayoutTop;
    protected LinearLayout mCustomTopButtonsLayout;
    protected LinearLayout mCustomBottomButtonsLayout;
    protected LinearLayout mCustomLineLap;
    protected LinearLayout mMapHolder;

    protected Paint mBackgroundTilePaint;

    protected WorkoutControls mWorkout;

    protected boolean mDoneEnableRdChooser = false;
    protected AlertDialog mEnableRdChooser = null;

    protected FrameLayout mSpeedFrame;
    protected LinearLayout mSpeedLine;
    protected MyXYPlot mTripPlot[];
    protected TripPlotHelper mTripPlotHelper;
    protected boolean mSpeedOnTop;
    protected SpeedHelper mSpeedHelper;

    protected ViewTreeObserver mObserver = null;

    protected boolean mScreenLocked = false;
    protected boolean mLocked;
    protected boolean mMainScreenOn;
    protected boolean mWaiting;

    // FIXME encapsulate keypress stuff in own class?
    protected Sensor mProximitySensor = null;
    protected TapDetector mTapDetector = null;
    protected keyHandler mKeyHandler = null;
    protected boolean mKeyPresent;
    private GestureDetector mGestureDetector;

    protected int mFileIndex;

    protected boolean m_calibrating = false;

    protected IntentFilter mFilter;
    protected IntentFilter mCalibrateFilter;
    protected boolean mReciverRegistered;

    protected PowerManager mPowerManager;

    static final float ONE_HORIZONTAL_SCALE_FACTOR = 1.0f;
    private static final int PLOT_COUNT = 4;

    static final float SCALE_FACTOR = 1.7f;

    private static final int SCREEN_CHANGE_ITEM = 3;
    private static final int SCREEN_CHANGE_STYLE = 4;
    // Menu item keys

    // items in the context menu
    private static final int MENU_SCREEN_CHANGE_ITEM = 0x04000000;
    private static final int MENU_SCREEN_DELETE_ITEM = 0x04000100;
    private static final int MENU_SCREEN_ADD_LINE = 0x04000300;
    private static final int MENU_SCREEN_ADD_GROUP = 0x04000400;

    private static final int MENU_SCREEN_LINE_SMALLER = 0x04000700;
    private static final int MENU_SCREEN_LINE_BIGGER = 0x04000600;

    private static final int MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH = 0x04001900;

    private static final int MENU_SCREEN_ADD_ITEM = 0x04000200;
    private static final int MENU_SCREEN_CHANGE_WHAT = 0x04000900;
    private static final int MENU_SCREEN_CHANGE_UNITS = 0x04001200;
    private static final int MENU_SCREEN_TEXT_COLOR = 0x04000A00;
    private static final int MENU_SCREEN_BORDER_COLOR = 0x04000C00;
    private static final int MENU_SCREEN_CUSTOM_MENU = 0x04000800;
    private static final int MENU_SCREEN_CUSTOM_LABLE = 0x04001100;
    private static final int MENU_SCREEN_LABEL_COLOR = 0x04000D00;
    private static final int MENU_SCREEN_UNIT_COLOR = 0x04000E00;
    private static final int MENU_SCREEN_POSITION_LABLES = 0x04001000;
    private static final int MENU_SCREEN_BACKGROUND_COLOR = 0x04000B00;
    private static final int MENU_SCREEN_DEFAULT_APEARANCE = 0x04000F00;
    private static final int MENU_SCREEN_POSITION_UNITS = 0x04001400;
    private static final int MENU_SCREEN_TIMEFRAME_DIALOG = 0x04001600;
    private static final int MENU_SET_RANGE_ZONE = 0x04001300;
    private static final int MENU_SET_INSTANCE = 0x04001500;
    private static final int MENU_SET_STYLE = 0x04001700;
    private static final int MENU_EDIT_STYLE = 0x04001800;
    private static final int MENU_FORCE_CRASH = 0x02000008;
    private static final int MENU_SCREEN_COPY_THIS_ITEM_STYLE = 0x04001A00;
    private static final int MENU_SCREEN_USER_EXPR = 0x04001B00;

    // build the mask.
    public static final int MENU_ITEM_MASK = 0x7F000000;
    private static final int MENU_SCREEN_BASE = 0x04000000;
    /**
     * Only seven bits are available for the sub-menu index, so each screen-item entry needs a
     * distinct value from 0x00 to 0x7F. MENU_SCREEN_CHANGE_ITEM uses index 0.
     */
    private static final int MENU_SCREEN_SUB_MENU_MASK = 0x00007F00;
    private static final int MENU_SCREEN_SUB_MENU_SHIFT = 8;

    /**
     * Ids in the 0x02000000 group sit outside MENU_SCREEN_BASE. They are told apart by their low
     * bits, not by the sub-menu field.
     */
    private static final int MENU_PLOT_TOP = 0x02000000;
    private static final int MENU_WORKOUT_TOP = 0x02000001;

    private static final int MENU_MAP_LOCK_TOGGLE = 0x02000002;
    private static final int MENU_MAP_ROTATE_TOGGLE = 0x02000003;
    private static final int MENU_MAP_ROUTE_TOGGLE = 0x02000004;
    private static final int MENU_MAP_WP_TOGGLE = 0x02000005;
    private static final int MENU_MAP_NIGHT_MODE_TOGGLE = 0x02000006;
    private static final int MENU_MAP_SETTINGS = 0x02000007;
    private static final int MENU_TILE_SOURCE_ID = 0x02000009;

    // For tracking action bar button state we are faking.
    protected Button mFakeAntSensorsBt;
    protected Button mFakeBikesBt;
    protected Button mFakePreferenceBt;
    protected Button mFakeRideHistoryBt;
    protected Button mFakeRouteBt;
    protected Button mFakeWorkoutBt;

    protected Button mStartSensorsBt;
    protected Button mStartTripBt;
    protected Button mTripLapBt;

    /**
     * Bit flags that can be combined: X, Y and Z pick axes, and POS and NEG pick direction. For
     * example, TAP_X | TAP_NEG is 0x11.
     */
    public static final int TAP_X = 0x00000001;
    public static final int TAP_Y = 0x00000002;
    public static final int TAP_Z = 0x00000004;
    public static final int TAP_POS = 0x00000008;
    public static final int TAP_NEG = 0x00000010;

    protected int mZoomSpeedAdjust = 0;

    // Action bar hack
    protected boolean mOverrideActionBar = false;
    protected boolean mOverrideActionBarShow = false;
    protected ActionBar mActionBar;
    protected Toolbar mToolbar;

    private long mOnCreateTime = 0;
    private long mOnResumeTime = 0;

    // listener for when we click in the selection region.
    private android.view.View.OnClickListener m_on_data_select_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            switch (v.getId()) {
            case R.id.bt_trip:
                IpBikeApplication.mAccDateToShow = 1;
                break;
            case R.id.bt_lap:
                IpBikeApplication.mAccDateToShow = 0;
                break;
            case R.id.bt_lap_m1:
                IpBikeApplication.mAccDateToShow = 4;
                break;
            case R.id.bt_bike:
                IpBikeApplication.mAccDateToShow = 2;
                break;
            }
            // The selection is kept under key "mSelect" in the private "IpBikePrefs" file.
            SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();
            ed.putInt("mSelect", IpBikeApplication.mAccDateToShow);
            SharedPreferencesCompat.apply(ed);
            // Stats are refreshed before the buttons are restyled, so both reflect the new
            // selection.
            updateStats();

            setButtonState();

            // Only selections 0 to 4 are passed on to the service with message 9. Anything outside
            // that range stays local.
            if ((IpBikeApplication.mAccDateToShow >= 0) && (IpBikeApplication.mAccDateToShow <= 4)) {
                mServiceTalker.sendSimpleMessage(9, IpBikeApplication.mAccDateToShow);
            }
        }
    };

    // listener for when we click the speed box.
    private android.view.View.OnClickListener m_on_speed_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // We react to speed events when actively logging
            if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
                mSpeedOnTop = !mSpeedOnTop;
                doSpeedOverlay();
            }
        }
    };

    // long click on the speed scrren to select what to show.
    private android.view.View.OnLongClickListener m_on_speed_long_click_listener = new android.view.View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            IpBikeApplication.clickFeedback(v);
            Logger.trace("Speed LongClick");
            doWhatDialog();
            return true;
        }
    };

    // listener for starting the trip/lap manualy.
    private android.view.View.OnClickListener m_trip_lap_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            mServiceTalker.sendSimpleMessage(10);
        }
    };

    // start sensors button.
    private android.view.View.OnClickListener m_on_click_start_sensors = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            doStartSensors();
        }
    };

    // start trip button.
    private android.view.View.OnClickListener m_on_click_start_trip = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            doStartTrip();
        }
    };

    // listener for the fake action bar menu buttons.
    private android.view.View.OnClickListener m_on_click_menu_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            switch (v.getId()) {
            case R.id.bt_fake_menu_bikes: // menu_bikes
                IpBikeBaseMapActivity.mApp.onFakeOptionsItemSelected(DisplayActivity.this.mCtxt, R.id.menu_bikes);
                break;
            case R.id.bt_fake_menu_ride_history: // menu_ride_history
                IpBikeBaseMapActivity.mApp.onFakeOptionsItemSelected(DisplayActivity.this.mCtxt, R.id.menu_ride_history);
                break;
            case R.id.bt_fake_menu_route: // menu_map_setup
                IpBikeBaseMapActivity.mApp.onFakeOptionsItemSelected(DisplayActivity.this.mCtxt, R.id.menu_map_setup);
                break;
            case R.id.bt_fake_menu_ant_sensors: // menu_ant_sensors
                IpBikeBaseMapActivity.mApp.onFakeOptionsItemSelected(DisplayActivity.this.mCtxt, R.id.menu_ant_sensors);
                break;
            case R.id.bt_fake_menu_preferences: // menu_preferences
                IpBikeBaseMapActivity.mApp.onFakeOptionsItemSelected(DisplayActivity.this.mCtxt, R.id.menu_preferences);
                break;
            case R.id.bt_fake_menu_workout:
                IpBikeBaseMapActivity.mApp.onFakeOptionsItemSelected(DisplayActivity.this.mCtxt, R.id.menu_workout);
                break;
            }

            setButtonState();
        }
    };

    private SlowInitTask mSlowInitTask = null;

    // when not on a trip and a style is held, a click applies that style to the clicked item.
    private android.view.View.OnClickListener m_on_speed_item_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (IpBikeApplication.getMainState() != IpBikeApplication.MyMainState.TRIP_ACTIVE && mCopyStyle != null) {
                Logger.info("Speed Item Click");
                IpBikeApplication.clickFeedback(v);
                ItemSlot slot = null;
                // The loop does not break, so if two slots share the view the last one wins. Null
                // entries are skipped.
                for (int i = 0; i < mScreen.mMainItems.size(); i++) {
                    ItemSlot candidate = mScreen.mMainItems.get(i);
                    if (candidate != null && candidate.mView == v) {
                        slot = candidate;
                    }
                }
                // A slot that already uses the held style is left alone, so the screen is not
                // marked edited for a no-op.
                if (slot != null && slot.mIss != mCopyStyle) {
                    slot.setUseStyle(mCopyStyle, false);
                    slot.setupItemDisplay();
                    mEdited = true;
                    // The display is rebuilt from the screen model and the edit controls are
                    // refreshed, so the new style shows at once.
                    positionDisplayFromScreen();
                    setEditControls();
                }
            }
        }
    };

    // long click on an item opens its context menu.
    private android.view.View.OnLongClickListener m_on_speed_item_long_click_listener = new android.view.View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            Logger.info("Speed Item LongClick");
            IpBikeApplication.clickFeedback(v);
            // The view is registered only while the menu is opened, so the context menu appears
            // solely through this long click. The view does not stay registered with the activity
            // afterwards.
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
            return true;
        }
    };

    // closes the waypoint dialog automatically.
    Runnable mDismissWpDialog = new Runnable() {
        @Override
        public void run() {
            try {
                if (mWpDialog != null) {
                    Logger.info("auto cancel mWpDialog");
                    mWpDialog.dismiss();
                    mWpDialog = null;
                }
            } catch (Exception e) {
                mWpDialog = null;
            }
        }
    };

    // closes the off route dialog automatically.
    Runnable mDismissOffRouteDialog = new Runnable() {
        @Override
        public void run() {
            try {
                if (mOffRouteDialog != null) {
                    Logger.info("auto cancel mOffRouteDialog");
                    mOffRouteDialog.dismiss();
                    mOffRouteDialog = null;
                }
            } catch (Exception e) {
                mOffRouteDialog = null;
            }
        }
    };

    // Slow Rolling stuff
    double mFileRolling = 0.0d;
    double mFileDrag = 0.0d;

    /**
     * Screen on and off broadcasts are only logged here. No state changes.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.debug("caught ACTION_SCREEN_OFF");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.debug("caught ACTION_SCREEN_ON");

            }
        }
    };

    // IpAntMan calibration result.
    BroadcastReceiver mCalibrateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT")) {
                int code = intent.getShortExtra("result_code", (short)0);
                boolean res = intent.getBooleanExtra("result", false);
                Logger.info("recieved CALIBRATION_EVENT result :{} code :{} doing_calibration :{}", res, code, m_calibrating);
                // A result is shown only if this activity started a calibration. The flag is then
                // cleared, so a repeated or unrelated event shows no second dialog.
                if(m_calibrating) {
                    CalibrateResultDialog(res,code);
                    m_calibrating = false;
                }
            }
        }
    };

    // Used to display a "Long press time out" toast
    Runnable mLongPressTimeoutRunner = new Runnable() {
        @Override
        public void run() {
            Logger.trace("mLongPressTimeoutRunner");
            Toast.makeText(getApplicationContext(), "LongPress timeout...!", Toast.LENGTH_SHORT).show();
        }
    };

    // Screen "builder" stuff

    // which screen file is shown
    protected int mScreenLayoutPos = 0;
    protected ArrayList<File> mScreenFiles = null;
    protected Screen mScreen = null;
    /**
     * mEditing is set while the screen builder is open. mEdited records unsaved changes to
     * mScreen.
     */
    protected boolean mEditing = false;
    protected boolean mEdited = false;
    protected File mNewScreenFile = null;
    protected int mNewItemId = -1;
    protected int mNewStyleId = -1;
    protected int mNewItemPosition = -1;
    protected boolean mHorizontalScreen = false;

    protected ScrollView mScrollView = null;
    protected LinearLayout mEditControls = null;

    protected CheckBox mHaveMainSensorCb = null;
    protected CheckBox mHaveMainBtsCb = null;
    protected CheckBox mHaveLapButtonCb = null;
    protected CheckBox mSeperateLapButtonCb = null;
    protected CheckBox mOverlayMainBtsCb = null;
    protected CheckBox mHaveWhatBtsCb = null;
    protected CheckBox mHaveBottomFrameCb = null;
    protected CheckBox mMainSensorWideCb = null;
    protected CheckBox mMainBtsWideCb = null;
    protected CheckBox mMainControlsLeftCb = null;
    protected CheckBox mMapLeftCb = null;

    protected LinearLayout mMapPercentageControls = null;
    protected EditText mMapPainPercentage = null;
    PercentageTextWatcher mMapPainWatcher = null;

    protected Spinner mPowerStyle = null;
    protected Spinner mSpeedStyle = null;

    protected EditText mScreenName = null;
    FileNameTextWatcher mWatcher = null;

    protected LinearLayout mDisplayEditButtons = null;
    protected Button mDeleteScreenBt = null;
    protected Button mAddGroupBt = null;
    protected Button mMoveLeftBt = null;
    protected Button mMoveRightBt = null;
    protected LinearLayout mHorizontalSplit = null;
    protected LinearLayout mLeftPain = null;

    protected ColorPickerDialog mPicker = null;

    /**
     * mCopyStyle is the style held for copying. While it is non-null and no trip is active,
     * clicking an item applies it to that item.
     */
    protected ItemSlot mIt = null;
    protected ItemSlotStyle mCopyStyle = null;

    // Spinner callbacks

    // change Power style from spinner.
    private android.widget.AdapterView.OnItemSelectedListener m_power_style_listener = new android.widget.AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Logger.debug("m_power_style_listener :" + position);
            if (mScreen != null) {
                mScreen.mPowerStyle = position;
                mEdited = true;
                positionDisplayFromScreen();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // change Speed style from spinner.
    private android.widget.AdapterView.OnItemSelectedListener m_speed_style_listener = new android.widget.AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Logger.debug("m_speed_style_listener :" + position);
            if (mScreen != null) {
                mScreen.mSpeedStyle = position;
                mEdited = true;
                positionDisplayFromScreen();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Adds an empty group to the current screen and rebuilds the display to show it.
     */
    public View.OnClickListener mAddGroupBtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mScreen.mGroups.add(new Group(mCtxt));
            mEdited = true;
            positionDisplayFromScreen();
        }
    };

}
