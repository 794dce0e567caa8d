/*
 * Runs the main ride display. It loads an ordered list of screen layout files for the current
 * orientation and builds the chosen Screen into one of two flipper layouts. It keeps the main
 * buttons, the speed lines and the bottom frame (map, trip plots or workout controls) in step with
 * the main state held in IpBikeApplication. Clicks, long-press context menus, keys, swipes, taps
 * and the proximity sensor either edit the Screen model or are sent to the background service
 * through mServiceTalker. Edits set mEdited, and checkSaveScreen writes the screen out on pause,
 * on a screen change or when a trip starts. Service replies arrive in MainIncomingHandler, which
 * refreshes buttons, lines and stats; layout changes usually run positionDisplayFromScreen, then
 * setEditControls and setLineVisibility, and setButtonState finishes by reconfiguring the bottom
 * frame, wake lock, orientation and action bar.
 */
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
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.BikesList;
import com.welmelio.android.ipbike.ErrorMessage;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.HintsManager;
import com.welmelio.android.ipbike.IpBikeApplication.MyMainState;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.KeyDialog;
import com.welmelio.android.ipbike.PreferencesFromXml;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.data.VirtualPowerGenerator;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.AutoSizeButton;
import com.welmelio.android.utils.LabeledTextView;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * SensorEventListener is used only for the proximity sensor that doWakeLock registers.
 * IOnTapDetected receives the tap gestures that toggle the screen lock while the unlock advice
 * dialog is showing.
 */
public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. LOAD comes
     * from the load button of the new-screen dialog in doNext, and its result becomes
     * mNewScreenFile. A CALIBRATE result sets IpBikeApplication.sCalFile.
     */
    protected static final int CALIBRATE = 2;
    protected static final int LOAD = 1;

    private static final int LOCK_WHEEL_LIMIT = 1000000;

    /**
     * Values of Screen.mBottomFrameType read by SetupBottomFrame: 0 shows the map, 1 the trip
     * plots, and any other value the workout controls. SetupBottomFrame also copies the value to
     * IpBikeApplication.sBottomFrameType, so the zoom messages in MainIncomingHandler know whether
     * to zoom the map or change the plot range.
     */
    public static int MAP_ON_TOP = 0;
    public static int PLOT_ON_TOP = 1;
    public static int WORKOUT_ON_TOP = 2;

    protected int mSpeedAlpha = -1;

    /**
     * Set true each time MysetRequestedOrientation forces an orientation. Cleared by
     * setButtonState when, outside a trip with no orientation preference, rotation is handed back
     * to the system.
     */
    protected boolean mOrientationDisabled = false;

    protected LinearLayout mPowerCadenceLine;
    protected LinearLayout mSpeedHrLine;
    protected LinearLayout mMainControlLine;
    protected LinearLayout mMenuControlLine;

    /**
     * Period toggle buttons. setButtonState checks exactly the one whose code matches
     * IpBikeApplication.mAccDateToShow: 2 for bike, 1 for trip, 0 for lap and 4 for mLapM1Bt. Any
     * other code, such as 3 from the All choice, leaves all four unchecked.
     */
    protected AutoSizeToggleButton mTripBt;
    protected AutoSizeToggleButton mLapBt;
    protected AutoSizeToggleButton mBikeBt;
    protected AutoSizeToggleButton mLapM1Bt;

    /**
     * Parallel arrays filled from the bike-info cursor by StartSensorWork2 and doChooseBike. Entry
     * i of each matches row i of the chooser dialog's list, so the clicked position indexes both.
     * The auto row added in StartSensorWork2 uses bike id -1.
     */
    protected int[] mBikeIds;
    protected int[] mBikedatesStatsIds;

    // dialogs to choose bikes ids timeperiods and units for stats summarys.
    protected AlertDialog mBikeChooser = null;
    /**
     * Kept in a field so the period dialog, opened either from doWhatDialog or from the item
     * context menu, can be dismissed or inspected later.
     */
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
    /**
     * Slots are captured when a chooser dialog opens because its click callback runs later. By
     * then the IpBikeApplication.display_* indexes may already point at another slot, and the
     * callback must still write to the slot that was pressed.
     */
    private ItemSlot mItemForRangeZone;
    private ItemSlot mItemForUnits;
    private ItemSlot mItemForWhat;

    // window for off route encouragement.
    protected Dialog mOffRouteDialog = null;

    // window for waypoount encouragement.
    protected Dialog mWpDialog = null;

    /**
     * Container for the workout step buttons. Only SetupBottomFrame shows it, and only in workout
     * mode.
     */
    protected LinearLayout mWorkoutControls;
    protected FixedViewFlipper mCustomFlipper;
    /**
     * Screen wake lock owned by doWakeLock. releaseWakeLock releases it if held and drops it
     * before any new lock is built.
     */
    protected PowerManager.WakeLock mWl;

    protected FrameLayout mBottomFrame;
    /**
     * mCustomMainLayout always points at either mCustomMainLayout_0 or mCustomMainLayout_1, the
     * two children flipped by mCustomFlipper. switchDisplay swaps it before laying out the next
     * screen, so the outgoing screen stays intact while the flip animation runs.
     */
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

    /**
     * Set when doEnableRd shows its dialog and cleared at the start of StartSensorWork.
     * MainIncomingHandler checks it before calling doEnableRd, so the running dynamics question is
     * asked at most once per sensor start.
     */
    protected boolean mDoneEnableRdChooser = false;
    protected AlertDialog mEnableRdChooser = null;

    protected FrameLayout mSpeedFrame;
    protected LinearLayout mSpeedLine;
    protected MyXYPlot mTripPlot[];
    protected TripPlotHelper mTripPlotHelper;
    /**
     * Chooses which layer doSpeedOverlay brings forward when the control buttons overlay the speed
     * frame: true puts the speed line on top, false the buttons. setButtonState sets it true only
     * for an active trip.
     */
    protected boolean mSpeedOnTop;
    protected SpeedHelper mSpeedHelper;

    /**
     * Tree observer of mBottomFrame, used to add and remove the height-matching layout listeners.
     * positionDisplayFromScreen fetches it again if it is no longer alive before adding a
     * listener.
     */
    protected ViewTreeObserver mObserver = null;

    /**
     * When true, dispatchTouchEvent swallows every touch, and the key callbacks swallow any
     * virtual hard key their handlers decline. It is toggled by the lock menu item, key overrides,
     * the service message and detected taps.
     */
    protected boolean mScreenLocked = false;
    /**
     * Set in myOnResume when no key is present and the recorded wheel revolutions have reached the
     * limit. doStartSensors then shows the key dialog instead of acting, and setButtonState
     * relabels the sensor button as unlock.
     */
    protected boolean mLocked;
    /**
     * Feeds keepAwake in doWakeLock. myOnResume sets it true. myOnPause sets it false if the
     * screen was still on, and true if the pause came from the screen turning off.
     */
    protected boolean mMainScreenOn;
    /**
     * True from the moment a start, stop, pause or resume request is sent until the service
     * answers with a ready, not-ready or trip message. While it is true, setButtonState disables
     * all three main buttons so a request cannot be sent twice.
     */
    protected boolean mWaiting;

    // FIXME encapsulate keypress stuff in own class?
    protected Sensor mProximitySensor = null;
    protected TapDetector mTapDetector = null;
    /**
     * Created again in every myOnResume. While it is non-null, every key event goes to it first,
     * and the volume and camera override preferences in onKeyDown are not consulted at all.
     */
    protected keyHandler mKeyHandler = null;
    protected boolean mKeyPresent;
    private GestureDetector mGestureDetector;

    /**
     * Index in mScreenFiles of the screen being shown. saveScreensList stores it back as the
     * portrait or landscape screen index, and loadScreensList resets it to 0 when it is past the
     * end of the list.
     */
    protected int mFileIndex;

    /**
     * Guards mCalibrateReceiver, so a calibration broadcast opens a result dialog only after this
     * activity has asked a sensor to calibrate.
     */
    protected boolean m_calibrating = false;

    protected IntentFilter mFilter;
    protected IntentFilter mCalibrateFilter;
    /**
     * Records that mIntentReceiver was registered in onCreate, so onDestroy unregisters it only in
     * that case.
     */
    protected boolean mReciverRegistered;

    protected PowerManager mPowerManager;

    static final float ONE_HORIZONTAL_SCALE_FACTOR = 1.0f;
    private static final int PLOT_COUNT = 4;

    static final float SCALE_FACTOR = 1.7f;

    /**
     * Request codes for the item and style choosers. onActivityResult stores the code in
     * mNewItemPosition, and myOnResume then applies the pick to the slot named by the
     * IpBikeApplication.display_* indexes.
     */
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
    /**
     * Family base for screen entries. onContextItemSelected compares id & MENU_ITEM_MASK against
     * it, for example 0x04001200 & 0x7F000000 gives 0x04000000, and routes the item to
     * doScreenOnContextItemSelected.
     */
    private static final int MENU_SCREEN_BASE = 0x04000000;
    /**
     * Mask and shift that extract the entry number, which is used only in logs. For example
     * 0x04001200 gives (0x1200 >> 8) = 0x12, which is 18.
     */
    private static final int MENU_SCREEN_SUB_MENU_MASK = 0x00007F00;
    private static final int MENU_SCREEN_SUB_MENU_SHIFT = 8;

    /**
     * Map context menu ids, all in family 0x02. These fixed ids are matched first in
     * onContextItemSelected, and any other 0x02 id, such as a tile source entry, falls through to
     * setTileSource.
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
    /**
     * Buttons in mMenuControlLine that stand in for action bar menu entries.
     * m_on_click_menu_listener maps each one to the matching real menu id, and setButtonState
     * resets their labels each time it runs.
     */
    protected Button mFakeBikesBt;
    protected Button mFakePreferenceBt;
    protected Button mFakeRideHistoryBt;
    protected Button mFakeRouteBt;
    protected Button mFakeWorkoutBt;

    /**
     * Main control buttons. Their labels and enabled state come from setButtonState, and
     * positionDisplayFromScreen moves them between layouts with safeAdd.
     */
    protected Button mStartSensorsBt;
    protected Button mStartTripBt;
    protected Button mTripLapBt;

    public static final int TAP_X = 0x00000001;
    public static final int TAP_Y = 0x00000002;
    public static final int TAP_Z = 0x00000004;
    public static final int TAP_POS = 0x00000008;
    public static final int TAP_NEG = 0x00000010;

    /**
     * Number of auto-zoom-out steps taken because of speed. updateStats moves it by one step at a
     * time and saves it as mZoomSpeedAdjust in IpBikePrefs, and onCreate reads it back.
     */
    protected int mZoomSpeedAdjust = 0;

    // Action bar hack
    protected boolean mOverrideActionBar = false;
    /**
     * mOverrideActionBar is set by down() during a trip so that configActionBar follows
     * mOverrideActionBarShow instead of the full screen setting. Starting or resuming a trip
     * clears it. mOverrideActionBarShow is toggled by swipes down and up.
     */
    protected boolean mOverrideActionBarShow = false;
    protected ActionBar mActionBar;
    protected Toolbar mToolbar;

    /**
     * Timestamps used only by the start-up timing log in onWindowFocusChanged.
     */
    private long mOnCreateTime = 0;
    private long mOnResumeTime = 0;

    // listener for when we click in the selection region.
    private android.view.View.OnClickListener m_on_data_select_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // Maps each period button to its mAccDateToShow code: trip 1, lap 0, lap_m1 4 and bike
            // 2. The code is then saved, the stats and buttons are refreshed, and the service is
            // told. An unmatched id leaves the previous code in place.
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
            // Saved as mSelect, the same key that setLineVisibility and myOnPause use, so the
            // choice survives layout rebuilds and restarts.
            SharedPreferences settings = getSharedPreferences("IpBikePrefs", MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();
            ed.putInt("mSelect", IpBikeApplication.mAccDateToShow);
            SharedPreferencesCompat.apply(ed);
            updateStats();

            setButtonState();

            // Only codes 0 to 4 are forwarded to the service as MSG_SET_SELECT.
            if ((IpBikeApplication.mAccDateToShow >= 0) && (IpBikeApplication.mAccDateToShow <= 4)) {
                mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_SELECT, IpBikeApplication.mAccDateToShow);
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

        // Registered by doSpeedFrameListeners only when the screen has no period buttons, so a
        // long press is then the way to pick the period.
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
            mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_TRIP_LAP);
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
        // Each fake button is forwarded to the application's options handler with the menu id it
        // stands for, as if that entry had been chosen from the action bar. The route button maps
        // to menu_map_setup.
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

    /**
     * Created in onWindowFocusChanged each time focus is gained before the units helper is
     * initialised.
     */
    private SlowInitTask mSlowInitTask = null;

    // when not on a trip and a style is held, a click applies that style to the clicked item.
    private android.view.View.OnClickListener m_on_speed_item_click_listener = new android.view.View.OnClickListener() {
        // Copy-style mode: outside an active trip, and only while a style is held, a click on a
        // main slot applies the held style to that slot.
        @Override
        public void onClick(View v) {
            if (IpBikeApplication.getMainState() != IpBikeApplication.MyMainState.TRIP_ACTIVE && mCopyStyle != null) {
                Logger.info("Speed Item Click");
                IpBikeApplication.clickFeedback(v);
                ItemSlot slot = null;
                // Linear search over the main slots for the one that owns the clicked view. If
                // several match, the last one wins.
                for (int i = 0; i < mScreen.mMainItems.size(); i++) {
                    ItemSlot candidate = mScreen.mMainItems.get(i);
                    if (candidate != null && candidate.mView == v) {
                        slot = candidate;
                    }
                }
                // A slot that already uses the held style is skipped, so clicking it again does
                // not force a rebuild.
                if (slot != null && slot.mIss != mCopyStyle) {
                    slot.setUseStyle(mCopyStyle, false);
                    slot.setupItemDisplay();
                    mEdited = true;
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
            // The view is registered only around openContextMenu, so onCreateContextMenu receives
            // it for this long press and the view is not left registered afterwards.
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
            return true;
        }
    };

    // closes the waypoint dialog automatically.
    Runnable mDismissWpDialog = new Runnable() {
        // Posted 5000 ms after the dialog is shown when the waypoint message style is 2. If
        // dismiss throws, the field is still cleared, so the next request creates a fresh dialog.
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
        // Posted 5000 ms after the dialog is shown by doOffRouteDialog. If dismiss throws, the
        // field is still cleared.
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
    /**
     * This run's calibration factors, copied in CalibrateResultDialog before the combined
     * calibration is worked out. The set-current button writes them to the bike.
     */
    double mFileDrag = 0.0d;

    /**
     * Registered in onCreate for screen off and on broadcasts and unregistered in onDestroy. It
     * only logs what it receives.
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
                // The result code is read as a short extra that defaults to 0. It is shown to the
                // user as the magnitude in CalibrateResultDialog.
                int code = intent.getShortExtra("result_code", (short)0);
                boolean res = intent.getBooleanExtra("result", false);
                Logger.info("recieved CALIBRATION_EVENT result :{} code :{} doing_calibration :{}", res, code, m_calibrating);
                // Clearing m_calibrating after the first result means a repeated broadcast does
                // not open a second dialog.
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
    /**
     * Screen files for the current orientation, in display order. Next, previous and the move
     * buttons change this order, and saveScreensList writes it to screens_list on pause.
     */
    protected ArrayList<File> mScreenFiles = null;
    protected Screen mScreen = null;
    /**
     * True while the edit panel is shown. down() sets it when the app is idle or a trip is paused,
     * and up() or starting sensors clears it.
     */
    protected boolean mEditing = false;
    /**
     * Dirty flag for mScreen. Every edit sets it, and checkSaveScreen saves the screen and clears
     * it. setEditControls overwrites the name field only while it is false, so a name being typed
     * is not replaced.
     */
    protected boolean mEdited = false;
    /**
     * Set by onActivityResult for a loaded screen file. myOnResume then appends it to the list and
     * shows it, and myOnPause clears it.
     */
    protected File mNewScreenFile = null;
    /**
     * Pending chooser results. mNewItemPosition >= 0 tells myOnResume that an item or style pick
     * must be applied, and myOnPause resets the position and the item id to -1.
     */
    protected int mNewItemId = -1;
    protected int mNewStyleId = -1;
    protected int mNewItemPosition = -1;
    /**
     * True in landscape when the speed frame spans the full width. setLineVisibility then uses one
     * text size for every slot count.
     */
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
    /**
     * Percentage of the landscape split given to the map, plot or workout frame.
     * PercentageTextWatcher accepts values from 10 to 90.
     */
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

    /**
     * mIt holds the slot that the colour, position, label and expression dialogs edit. Their
     * callbacks run later and read the slot from this field.
     */
    protected ColorPickerDialog mPicker = null;

    protected ItemSlot mIt = null;
    /**
     * Style held in copy mode. While it is set, clicking an item outside a trip applies this
     * style. up() and the copy menu entry clear it, and picking a style through the style chooser
     * sets it.
     */
    protected ItemSlotStyle mCopyStyle = null;

    // Spinner callbacks

    // change Power style from spinner.
    private android.widget.AdapterView.OnItemSelectedListener m_power_style_listener = new android.widget.AdapterView.OnItemSelectedListener() {
        // The spinner position is stored as Screen.mPowerStyle. positionDisplayFromScreen then
        // copies it to IpBikeApplication.sPowerStyle and rebuilds the layout.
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
        // The spinner position is stored as Screen.mSpeedStyle and the layout is rebuilt.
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
     * Appends an empty Group at the end of the screen and rebuilds the layout. The button is
     * always enabled while editing.
     */
    public View.OnClickListener mAddGroupBtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mScreen.mGroups.add(new Group(mCtxt));
            mEdited = true;
            positionDisplayFromScreen();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start of the onCreate timing, reported once focus is gained.
        mOnCreateTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An intent extra can carry the lock state into a new instance, so a locked screen stays
        // locked across a restart.
        mScreenLocked = intent.getBooleanExtra("mScreenLocked", false);

        int pid = Process.myPid();
        int tid = Process.myTid();
        Logger.info("DisplayActivity onCreate pid:{} Tid:{} mScreenLocked:{}",pid,tid,mScreenLocked);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Non-native button colours are used if either override preference is set. Both button
        // classes also receive the display density.
        final boolean use_non_native = ((IpBikeApplication.sOverrideAllButtons
                || IpBikeApplication.sOverrideDisplayButtons)) ? true : false;
        AutoSizeButton.enableOverrideColours(use_non_native, dm.density);
        AutoSizeToggleButton.enableOverrideColours(use_non_native, dm.density);

        mOrientationDisabled = false;
        // The orientation is forced at creation during an active trip or when an orientation
        // preference (>= 0) is set. Otherwise setButtonState decides later.
        if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)
                || (IpBikeApplication.sOrientationPref >= 0)) {
            MysetRequestedOrientation(IpBikeApplication.sOrientation,"onCreate");
        }


        // Created here but only started by doUnlockDialog. It is stopped by the unlock timeout, by
        // a detected lock tap and by myOnPause.
        mTapDetector = new TapDetector(this, this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mReciverRegistered = false;
        mWaiting = false;
        mSpeedAlpha = -1;

        createMapStuff(true);



        // configure messenger
        mMessenger = new Messenger(new MainIncomingHandler(this));


        // No screen lock exists until doWakeLock decides one is needed, and the screen is not
        // treated as on until myOnResume.
        mWl = null;
        mMainScreenOn = false;

        // must be before the content is set
        if (IpBikeApplication.sSquareScreen || IpBikeApplication.sFullScreen) {
            // The square-screen and full-screen preferences remove the title bar and set
            // FLAG_FULLSCREEN for the life of the activity.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Logger.debug("About to setContentView");
        setContentView(R.layout.custom_display);

        // Screen on and off receiver. mReciverRegistered records the registration for onDestroy.
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mIntentReceiver, mFilter);
        mReciverRegistered = true;
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        Logger.debug("About to Find Views");
        // FindViews fills the mTripPlot array that TripPlotHelper is given below, so it must run
        // before the helpers are created. findEditControls attaches the watchers that
        // setEditControls relies on.
        FindViews();

        findEditControls();


        IpBikeApplication.setDensityScaleing(dm);

        mWorkout = new WorkoutControls(this);

        mTripPlotHelper = new TripPlotHelper(mApp, this, mTripPlot);

        // Fling gestures are handled by SwipeDetector. dispatchTouchEvent passes every touch to it
        // before normal dispatch.
        mGestureDetector = new GestureDetector(this, new SwipeDetector());

        m_calibrating = false;

        final SharedPreferences prefs = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

        // Restores the auto-zoom step, so the speed thresholds in updateStats continue from where
        // the last session stopped.
        mZoomSpeedAdjust = prefs.getInt("mZoomSpeedAdjust", 0);

        if (IpBikeApplication.sDebugUserItem) {
            ItemUserDef.initLogging();
        }

        HintsManager.DoHints(this, 0);

        Logger.debug("Done onCreate");

    }


    public View.OnClickListener mDeleteScreenBtListener = new View.OnClickListener() {
        public void onClick(View v) {
            // OK removes the screen from the list after saving its edits, while the neutral button
            // also deletes its file. setEditControls enables the delete button only when more than
            // one screen exists.
            final AlertDialog.Builder builder = new AlertDialog.Builder(mCtxt);
            builder.setMessage(R.string.delete_screen_msg).setCancelable(true)
                    .setTitle(R.string.delete_screen_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            doScreenDelete(false);
                        }
                    }).setNeutralButton(R.string.permament_delete, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            doScreenDelete(true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                dialog.cancel();
                            } catch (IllegalArgumentException e) {
                                Logger.warn("delete screen dialog cancel exception", e);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setOwnerActivity(mCtxt);
            dialog.show();

        }
    };

    public View.OnClickListener mMoveLeftBtListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Moves the shown screen one place earlier. It removes the entry at mFileIndex,
            // decrements the index and reinserts mScreen.mFile there, so mScreen.mFile must be the
            // file at mFileIndex. For example [A,B,C] at index 2 becomes [A,C,B] at index 1.
            if (mFileIndex > 0) {
                mScreenFiles.remove(mFileIndex);
                mFileIndex--;

                mScreenFiles.add(mFileIndex, mScreen.mFile);

                // Many things can have changed here.
                setEditControls();

            }
        }
    };
    public View.OnClickListener mMoveRightBtListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Mirror of the left move. For example [A,B,C] at index 0 becomes [B,A,C] at index 1.
            // The new order is saved by saveScreensList on pause.
            if (mFileIndex < mScreenFiles.size() - 1) {
                mScreenFiles.remove(mFileIndex);
                mFileIndex++;

                mScreenFiles.add(mFileIndex, mScreen.mFile);

                // Many things can have changed here.
                setEditControls();

            }
        }
    };

    // Handle the various checkboxes.
    public CompoundButton.OnCheckedChangeListener mHaveMainSensorCbListener = new CompoundButton.OnCheckedChangeListener() {
        // Each checkbox listener writes one Screen flag, marks the screen edited, rebuilds the
        // layout and refreshes the edit panel. The panel is refreshed because the enabled state of
        // the other boxes depends on these flags.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveSensorsNow :{}", checked);
            mEdited = true;
            mScreen.mHaveSensorsNow = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveMainBtsCbListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveMainControlButtons :{}", checked);
            mEdited = true;
            mScreen.mHaveMainControlButtons = checked;
            positionDisplayFromScreen();
            setEditControls();

        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveLapButtonCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveLapButton :{}", checked);
            mEdited = true;
            mScreen.mHaveLapButton = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mSeperateLapButtonCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mSeperateLapButton :{}", checked);
            mEdited = true;
            mScreen.mSeperateLapButton = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveWhatBtsCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveWhatButtons :{}", checked);
            mEdited = true;
            mScreen.mHaveWhatButtons = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mOverlayMainBtsCbListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mOverlayMainControlButtons :{}", checked);
            mEdited = true;
            mScreen.mOverlayMainControlButtons = checked;
            positionDisplayFromScreen();
            setEditControls();

        }
    };

    public CompoundButton.OnCheckedChangeListener mMainSensorWideCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMainSensorWide :{}", checked);
            mEdited = true;
            mScreen.mSensorsWide = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mHaveBottomFrameCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mHaveBottomFrame :{}", checked);
            mEdited = true;
            mScreen.mHaveBottomFrame = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mMainBtsWideCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMainBtsWide :{}", checked);
            mEdited = true;
            mScreen.mMainBtsWide = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mMainControlsLeftCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMainControlsLeft :{}", checked);
            mEdited = true;
            mScreen.mMainControlsLeft = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    public CompoundButton.OnCheckedChangeListener mMapLeftCbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            Logger.trace("onCheckedChanged mMapLeftCbListener :{}", checked);
            mEdited = true;
            mScreen.mMapIsLeft = checked;
            positionDisplayFromScreen();
            setEditControls();
        }
    };

    /**
     * Click listener that redoCustomViews passes to Screen.getLayout for the group items. It
     * searches every group, line and item for the view that was clicked.
     */
    public View.OnClickListener mFlipControlListener = new View.OnClickListener() {
        public void onClick(View v) {
            Logger.debug("mFlipControlListener view {}", v.toString());
            for (int g = 0; g < mScreen.mGroups.size(); g++) {
                Group group = mScreen.mGroups.get(g);
                for (int l = 0; l < group.mLines.size(); l++) {
                    Line line = group.mLines.get(l);
                    for (int i = 0; i < line.mItems.size(); i++) {
                        ItemSlot item = line.mItems.get(i);
                        if (v == item.mView) {
                            IpBikeApplication.clickFeedback(v);

                            // Without a held style, or when the item already uses it, the click
                            // advances the group's line style and rebuilds the custom views. With
                            // a different held style, the click applies that style to the item
                            // instead.
                            if ((mCopyStyle == null) || (item.mIss == mCopyStyle)) {
                                Logger.debug("Doing flipper change for view");
                                group.updateLineStyle();
                                redoCustomViews(); // Bit drastic
                                mEdited = true;
                                // Returns after the first rebuild. The style-apply branch has no
                                // return and keeps scanning.
                                return;
                            } else {
                                item.setUseStyle(mCopyStyle,false);
                                item.setupItemDisplay();
                                mEdited = true;
                                positionDisplayFromScreen();
                                setEditControls();
                            }
                        }
                    }
                }
            }
        }
    };

    Dialog mUnlockDialog = null;

    /**
     * Posted 5000 ms after doUnlockDialog shows the dialog. It also stops tap detection, so lock
     * taps are only listened for during that window.
     */
    Runnable mDismissUnlockDialog = new Runnable() {

        @Override
        public void run() {
            try {
                if (mUnlockDialog != null) {
                    mUnlockDialog.dismiss();
                    mUnlockDialog = null;
                }
            } catch (Exception e) {
            }

            // stop Tap detection.
            if (mTapDetector != null) {
                Logger.info("UnlockDialog Stopping mTapDetector");
                mTapDetector.stop();
            }

        }
    };

    /**
     * Sets the bottom frame and map minimum height to the space left below the other visible children.
     */
    ViewTreeObserver.OnGlobalLayoutListener mBottomViewHeightMatcher = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Registered when the layout needs the bottom frame to fill what is left below the other
        // rows.
        @Override
        public void onGlobalLayout() {
            int above_height = 0;
            int children = mCustomMainLayout.getChildCount();
            // Every child of mCustomMainLayout is cast to ViewGroup here, so only view groups may
            // be placed in that layout.
            for (int i = 0; i < children; i++) {
                ViewGroup g = (ViewGroup) mCustomMainLayout.getChildAt(i);
                if (g.getVisibility() == View.VISIBLE) {
                    if (!g.equals(mBottomFrame)) {
                        Logger.trace("onGlobalLayout above_height += {}", g.getHeight());
                        above_height += g.getHeight();
                    }
                }
            }
            int height = mScrollView.getHeight();
            int space = height - above_height;

            int target_height = space;

            int m_height = mMapView.getHeight();

            Logger.trace("onGlobalLayout height :{} space :{} target :{}", height, space, target_height);

            // The map is resized only when the target differs from its current height and is
            // positive. For example, a 1200 px scroll view with 500 px of visible rows above gives
            // a 700 px minimum for both the frame and the map.
            if ((target_height != m_height) && (target_height > 0)) {
                Logger.trace("onGlobalLayout() target height :{} mBottomFrame height :{}", target_height, mBottomFrame.getHeight());

                mBottomFrame.setMinimumHeight(target_height);
                mMapView.setMinimumHeight(target_height);

                mMapView.requestLayout();
            }

        }
    };

    /**
     * Retry budget for mRightViewHeightMatcher: at most three resize attempts for each distinct
     * target height, after which that target is left alone. positionDisplayFromScreen sets
     * m_last_target to 0, so the next layout starts a fresh count.
     */
    int m_last_target = 0;
    int m_time_out = 3;

    /**
     * Sets the left pane minimum height to fill the space below the children above the horizontal split.
     */
    ViewTreeObserver.OnGlobalLayoutListener mRightViewHeightMatcher = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Added by positionDisplayFromScreen in landscape when the bottom frame sits beside the
        // left pane.
        @Override
        public void onGlobalLayout() {
            int above_height = 0;

            int kids = 0;
            // Adds up the heights of visible children from the top until mHorizontalSplit is
            // reached. If the split is not a child, the loop moves to it after the last child and
            // then stops.
            ViewGroup g = (ViewGroup) mCustomMainLayout.getChildAt(0);
            while ((g != null) && (!g.equals(mHorizontalSplit))) {
                if (g.getVisibility() == View.VISIBLE) {
                    Logger.trace("onGlobalLayout above_height += {}", g.getHeight());
                    above_height += g.getHeight();
                }
                kids++;
                if (kids < mCustomMainLayout.getChildCount()) {
                    g = (ViewGroup) mCustomMainLayout.getChildAt(kids);
                } else {
                    g = mHorizontalSplit;
                }

            }
            int height = mScrollView.getHeight();
            int space = height - above_height;

            int m_height = mMapView.getHeight();

            int l_height = (mLeftPain != null) ? mLeftPain.getHeight() : 0;

            // The target is the larger of the left pane's own height and the space below the rows
            // above. For example, a 1000 px scroll view with 300 px above and a 550 px pane gives
            // 700 px, which becomes the pane's minimum height.
            int target_height = (l_height > space) ? l_height : space;

            Logger.trace("onGlobalLayout height :{} space :{} target :{} l_height :{} r_height :{}", height, space, target_height, l_height, m_height);

            if ((target_height != l_height)) {

                if (m_last_target != target_height) {
                    m_last_target = target_height;
                    m_time_out = 3;
                }

                // Only a limited number of tries per target height.
                if (m_time_out > 0) {
                    Logger.trace("onGlobalLayout() target height :{} mLeftPain height :{} timeout :{}", target_height, l_height, m_time_out);
                    if (l_height > target_height) {
                        if (mLeftPain != null)
                            mLeftPain.setMinimumHeight(0);
                    } else {
                        if (mLeftPain != null)
                            mLeftPain.setMinimumHeight(target_height);
                    }
                    m_time_out--;
                }
            }

        }
    };
    /**
     * Last proximity reading. A smaller new value counts as approaching and wakes the screen.
     * Starting at 100 lets the first lower reading trigger a wake.
     */
    protected float mLastProximity = 100;
    /**
     * Temporary wake lock.
     */
    PowerManager.WakeLock mTempWakeLock = null;

    /**
     * Releases the temporary wake lock.
     */
    private Runnable mTempWakeLockReleaser = new Runnable() {
        // Posted by wakeScreen after the minimum wake time. It releases the temporary lock and
        // clears the field so wakeScreen builds a new lock next time.
        public void run() {
            if (mTempWakeLock != null) {
                Logger.info("releaseing temp wake lock");

                mTempWakeLock.release();

                mTempWakeLock = null;
            }
        }
    };



    /**
     * Looks up the fixed views of custom_display, installs the toolbar as the support action bar,
     * moves the map view into its holder and wires the button listeners. It is called once from
     * onCreate, before anything that uses these fields.
     */
    protected void FindViews() {
        mStartSensorsBt = (Button) findViewById(R.id.start_sensors);
        mStartTripBt = (Button) findViewById(R.id.start_trip);
        mTripLapBt = (Button) findViewById(R.id.trip_lap);

        mToolbar = (Toolbar)findViewById(R.id.display_toolbar);
        setSupportActionBar(mToolbar);
		mActionBar = getSupportActionBar();

        mBikeBt = (AutoSizeToggleButton)findViewById(R.id.bt_bike);
        mTripBt = (AutoSizeToggleButton)findViewById(R.id.bt_trip);
        mLapBt = (AutoSizeToggleButton)findViewById(R.id.bt_lap);
        mLapM1Bt = (AutoSizeToggleButton)findViewById(R.id.bt_lap_m1);

        mFakePreferenceBt = (Button)findViewById(R.id.bt_fake_menu_preferences);
        mFakeBikesBt = (Button)findViewById(R.id.bt_fake_menu_bikes);
        mFakeRouteBt = (Button)findViewById(R.id.bt_fake_menu_route);
        mFakeAntSensorsBt = (Button)findViewById(R.id.bt_fake_menu_ant_sensors);
        mFakeRideHistoryBt = (Button)findViewById(R.id.bt_fake_menu_ride_history);
        mFakeWorkoutBt = (Button)findViewById(R.id.bt_fake_menu_workout);

       	mCustomMainLayout_0 = (LinearLayout) findViewById(R.id.custom_main_layout);
        mCustomMainLayout_1 = (LinearLayout) findViewById(R.id.custom_main_layout_other);
        mCustomMainLayoutTop = (LinearLayout) findViewById(R.id.custom_main_layout_top);

        // Starts on the first flipper child. switchDisplay alternates between the two main layouts
        // from here on.
        mCustomMainLayout = mCustomMainLayout_0;
        mCustomFlipper = (FixedViewFlipper) findViewById(R.id.custom_main_fliper);
        mCustomTopButtonsLayout = (LinearLayout) findViewById(R.id.main_control_line_top);
        mCustomLineLap = (LinearLayout) findViewById(R.id.main_control_line_lap);
        mCustomBottomButtonsLayout = (LinearLayout) findViewById(R.id.main_control_line_bottom);

        mSpeedLine = (LinearLayout) findViewById(R.id.speed_line);
        mSpeedHrLine = (LinearLayout) findViewById(R.id.speed_hr_line);
        mPowerCadenceLine = (LinearLayout) findViewById(R.id.power_cadence_line);
       	mMainControlLine = (LinearLayout) findViewById(R.id.main_control_line);
       	mMenuControlLine = (LinearLayout) findViewById(R.id.menu_control_line);

        mSpeedFrame = (FrameLayout) findViewById(R.id.speed_frame);
        mBottomFrame = (FrameLayout) findViewById(R.id.chart_map);
        mMapHolder = (LinearLayout) findViewById(R.id.map_holder_layout);
        mWorkoutControls = (LinearLayout) findViewById(R.id.workout_controlls);

        initMapControls();

        // Four plot views. SetupBottomFrame, setButtonState and setLineVisibility all loop over
        // this array by its length.
        mTripPlot = new MyXYPlot[4];
        mTripPlot[0] = (MyXYPlot) findViewById(R.id.tripPlot);
        mTripPlot[1] = (MyXYPlot) findViewById(R.id.tripPlot_1);
        mTripPlot[2] = (MyXYPlot) findViewById(R.id.tripPlot_2);
        mTripPlot[3] = (MyXYPlot) findViewById(R.id.tripPlot_3);

        // mMapView comes from the base class and must already exist. It is moved into the map
        // holder layout here.
        mMapHolder.addView(mMapView);

		setBearing(0F);
        // This should work for both plot and map
        mBackgroundTilePaint = new Paint();
        // Tile paint tinted by the application's background colour filter. An add value of 0
        // leaves a pure multiply.
        mBackgroundTilePaint.setColorFilter(new LightingColorFilter(IpBikeApplication.getBackgroundColorFilter(), 0));

        mStartSensorsBt.setOnClickListener(m_on_click_start_sensors);
        mStartTripBt.setOnClickListener(m_on_click_start_trip);
        mTripLapBt.setOnClickListener(m_trip_lap_click_listener);
        mBikeBt.setOnClickListener(m_on_data_select_click_listener);
        mTripBt.setOnClickListener(m_on_data_select_click_listener);
        mLapBt.setOnClickListener(m_on_data_select_click_listener);
        mLapM1Bt.setOnClickListener(m_on_data_select_click_listener);

        mFakePreferenceBt.setOnClickListener(m_on_click_menu_listener);
        mFakeBikesBt.setOnClickListener(m_on_click_menu_listener);
        mFakeRouteBt.setOnClickListener(m_on_click_menu_listener);
        mFakeAntSensorsBt.setOnClickListener(m_on_click_menu_listener);
        mFakeRideHistoryBt.setOnClickListener(m_on_click_menu_listener);
        mFakeWorkoutBt.setOnClickListener(m_on_click_menu_listener);

        mFakeAntSensorsBt.setVisibility(View.VISIBLE);


		mSpeedHelper = new SpeedHelper(200);

		mSpeedOnTop = true;

        // The observer is taken from the bottom frame. positionDisplayFromScreen adds and removes
        // the height matchers on it.
        mObserver = mBottomFrame.getViewTreeObserver();
	}

	/**
	 * Shows one of the map, the plots or the workout controls in the bottom frame according to
	 * mScreen.mBottomFrameType, and moves context menu registration to the view now in front. It
	 * then turns location tracking on only when the map is actually wanted and the service is
	 * running.
	 */
	protected void SetupBottomFrame() {

       // Mirrors the frame type into a global field so MainIncomingHandler can route zoom messages
       // without reading mScreen.
       IpBikeApplication.sBottomFrameType = mScreen.mBottomFrameType;
        // The map is shown only if it is enabled in the app. A map type with the map disabled
        // falls through to the workout branch, because the plot test fails too.
        if (mScreen.mBottomFrameType == MAP_ON_TOP && IpBikeApplication.isMapEnabled()) {
    		mMapView.bringToFront();
            mMapCredits.bringToFront();
            // A negative mTileSource hides the credits line.
            if (mTileSource < 0) {
            	mMapCredits.setVisibility(View.GONE);
            } else {
            	mMapCredits.setVisibility(View.VISIBLE);
            }
            mMapZoomControls.bringToFront();

			mMapZoomControls.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.VISIBLE);
            for (int i = 0; i < mTripPlot.length; i++) {
            	mTripPlot[i].setVisibility(View.GONE);
            }
            mWorkoutControls.setVisibility(View.GONE);
            mWorkout.mNextStepBt.setVisibility(View.GONE);
            mWorkout.mPauseResumeStepBt.setVisibility(View.GONE);
            mWorkout.mStartStopStepBt.setVisibility(View.GONE);

            setZoom(mZoomLevel);
            mMapView.setEnabled(true);
        	setSatellite();
        	// A locked map recentres on the current position as soon as it is shown.
        	if (mMapLocked) {

        		animateTo();
        	}
            // The map view gets the map context menu. The bottom frame itself is registered only
            // in workout mode, where its menu comes from WorkoutControls.
            unregisterForContextMenu(mBottomFrame);
            registerForContextMenu(mMapView);
			Logger.trace("SetupBottomFrame MAP");
        } else if (mScreen.mBottomFrameType == PLOT_ON_TOP) {
        	for (int i = 0; i < mTripPlot.length; i++) {
        		mTripPlot[i].bringToFront();
            }
            mMapView.setVisibility(View.GONE);
            mMapZoomControls.setVisibility(View.GONE);
            mMapCredits.setVisibility(View.GONE);
            mWorkout.mNextStepBt.setVisibility(View.GONE);
            mWorkout.mPauseResumeStepBt.setVisibility(View.GONE);
            mWorkout.mStartStopStepBt.setVisibility(View.GONE);
            mWorkoutControls.setVisibility(View.GONE);
            if (mTripPlotHelper != null) {
            	mTripPlotHelper.setVisibility();
            }
            for (int i = 0; i < mTripPlot.length; i++) {
            	mTripPlot[i].setVisibility(View.VISIBLE);
            }

        	unregisterForContextMenu(mBottomFrame);
        	unregisterForContextMenu(mMapView);
			Logger.trace("SetupBottomFrame PLOT");
        } else {
        	// the workout button row
            mMapView.setVisibility(View.GONE);
            mMapZoomControls.setVisibility(View.GONE);
            mMapCredits.setVisibility(View.GONE);
        	for (int i = 0; i < mTripPlot.length; i++) {
        		mTripPlot[i].setVisibility(View.GONE);
            }
        	mWorkout.mNextStepBt.setVisibility(View.VISIBLE);
            mWorkout.mPauseResumeStepBt.setVisibility(View.VISIBLE);
            mWorkout.mStartStopStepBt.setVisibility(View.VISIBLE);

            mWorkoutControls.setVisibility(View.VISIBLE);
            mWorkout.setBtState();
            mWorkout.setTrainerControlsVisability(IpBikeApplication.isFecAvailable());
            // A long press on the bottom frame in workout mode reaches WorkoutControls through
            // onCreateContextMenu.
            registerForContextMenu(mBottomFrame);
            unregisterForContextMenu(mMapView);
			Logger.trace("SetupBottomFrame WORKOUT");
        }

        // Location updates need all of the following: the frame shown and set to map, map and GPS
        // enabled, not indoors, and the service on or a trip active. Any other combination
        // disables them.
        if (mScreen.mHaveBottomFrame && mScreen.mBottomFrameType == MAP_ON_TOP && IpBikeApplication.isMapEnabled() && IpBikeApplication.isGpsEnabled()
        		&& !IpBikeApplication.sIndoors
        		&& ( IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON || IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE )) {
            enableMyLocation();
			Logger.info("location enabled");
        } else {
            disableMyLocation();
			Logger.info("location disabled");
        }
    }

	// A choice dialog for chosen what stats screen to display
	public void doWhatDialog() {

		// Rows are All, Bike, Trip, Lap and lap_m1. For codes 0 to 3 the row order runs in
		// reverse, so code c sits at row 3 - c and Trip (1) preselects row 2. Code 4 keeps row 4.
		final String[] items = new String[] {
				getString(R.string.bt_all),
				getString(R.string.bt_bike),
				getString(R.string.bt_trip),
				getString(R.string.bt_lap),
				getString(R.string.bt_lap_m1) };
		// For example lap (0) gives row 3. Code 4 would give -1, which is why it is overridden to
		// row 4.
		int selection = 3 - IpBikeApplication.mAccDateToShow;
		if (IpBikeApplication.mAccDateToShow==4) {
			selection = 4;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.timeframe_what_dialog);
		builder.setCancelable(true);
		builder.setSingleChoiceItems(items, selection,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("doWhatDialog", e);
                        }

						// Inverse of the mapping above, so the row chosen becomes the code the
						// rest of the app reads.
						switch (item) {
						case 0:
							IpBikeApplication.mAccDateToShow = 3;
							break;
						case 1:
							IpBikeApplication.mAccDateToShow = 2;
							break;
						case 2:
							IpBikeApplication.mAccDateToShow = 1;
							break;
						case 3:
							IpBikeApplication.mAccDateToShow = 0;
							break;
						case 4:
							IpBikeApplication.mAccDateToShow = 4;
							break;
						}
						// Saved as mSelect, the same key the period buttons and myOnPause use.
						SharedPreferences mPrefs = getSharedPreferences(
								"IpBikePrefs",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = mPrefs.edit();
						ed.putInt("mSelect", IpBikeApplication.mAccDateToShow);
						SharedPreferencesCompat.apply(ed);
						updateStats();
						setButtonState();
						if ((IpBikeApplication.mAccDateToShow >= 0)
								&& (IpBikeApplication.mAccDateToShow <= 4)) {
							// Sends message code 9 with the new selection to the service, for
							// codes 0 to 4 only.
							mServiceTalker
									.sendSimpleMessage(
											9,
											IpBikeApplication.mAccDateToShow);
						}

					}
				});
		mTimeFrameChooser = builder.create();		
		mTimeFrameChooser.setOwnerActivity(this);

		mTimeFrameChooser.show();
	}

	/**
	 * Has an effect only when the speed frame is shown with the control buttons overlaid on it.
	 * bringToFront reorders children within their parent, so the view brought forward last is
	 * drawn on top.
	 */
	public void doSpeedOverlay() {
		Logger.trace("doSpeedOverlay()");
		if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
			if (!mSpeedOnTop) {
				Logger.trace("doSpeedOverlay() !mSpeedOnTop");
				mCustomTopButtonsLayout.bringToFront();
				mCustomBottomButtonsLayout.bringToFront();
				if (mCustomLineLap != null) {
					mCustomLineLap.bringToFront();
				}
				mMainControlLine.bringToFront();
			} else {
				Logger.trace("doSpeedOverlay() mSpeedOnTop");
				mSpeedLine.bringToFront();

			}
		}
	}

	/**
	 * Action of the left main button, chosen by state. Idle starts the sensors and leaves edit
	 * mode. Service on asks the service to stop the sensors. An active trip is asked to pause. A
	 * paused trip restarts the service and asks it to resume. Except when idle, mWaiting is set so
	 * the buttons stay disabled until the service replies.
	 */
	protected void doStartSensors() {
		// When locked, the key dialog is shown instead and no request is sent.
		if (!mLocked) {
			switch (IpBikeApplication.getMainState()) {
			case IDLE:
				StartSensorWork();
				mEditing = false;
				setEditControls();
				break;
			case SERVICE_ON: {
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_SENSORS);
				mWaiting = true;
				break;
			}
			case TRIP_ACTIVE: {
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_PAUSE_TRIP);
				mWaiting = true;
				break;
			}
			case TRIP_PAUSED: {
				mWaiting = true;
	            // Resuming clears the action bar override, so the trip returns to the normal full
	            // screen rules.
	            mOverrideActionBar = false;
				// The service is started again before the resume message is sent.
				startService(new Intent(DisplayActivity.this, IpBikeMainService.class));
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_RESUME_TRIP);
				break;
			}
			}
		} else {
			// confirm dialog;
			showDialog(IpBikeApplication.KEY_DIALOG);
		}
		setButtonState();
	}

	/**
	 * Flips the pace or speed preference and announces the new mode. It then rebuilds the main
	 * lines and relabels and refreshes every item so they show the new mode.
	 */
	public void togglePaceSpeed() {
		Logger.trace("togglePaceSpeed() sPaceNotSpeed :{}",IpBikeApplication.isPaceNotSpeed());
		if (IpBikeApplication.isPaceNotSpeed()) {
			IpBikeApplication.setPaceNotSpeed(false);
			mApp.talkingToast(R.string.speed_mode, false);
		} else {
			IpBikeApplication.setPaceNotSpeed(true);
			mApp.talkingToast(R.string.pace_mode, false);
		}

		setLineVisibility();
		mScreen.updateLabeling();
		updateStats();

	}

	// on click listener for start trip button
	protected void doStartTrip() {
		// Action of the right main button. Service on starts a trip, and an active trip is
		// stopped. Idle and paused only log, because setButtonState disables the button in those
		// states, although a key override can still call this method.
		switch (IpBikeApplication.getMainState()) {
		case IDLE:
			Logger.info("doStartTrip when Idle... Imposible?");
			break;
		// Ask the service to start a trip
		case SERVICE_ON: {
			mWaiting = true;
			// Screen edits are saved before the trip starts.
			checkSaveScreen();
			mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_TRIP);
            mOverrideActionBar = false;
			// The stop hint is shown unless the user ticked it off earlier or this is a test
			// release.
			if (!(IpBikeApplication.sStopHint || IpBikeApplication.sTestRelease)) {
				doStopHintDialog();
			}
			break;
		}
		// Ask the service to stop a trip
		case TRIP_ACTIVE: {
			mWaiting = true;
			mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_STOP_TRIP);
			break;
		}
		case TRIP_PAUSED: {
			Logger.info("doStartTrip when Paused... Imposible?");
			break;
		}
		}
		setButtonState();
	}


    /**
     * Do whatever needs to be done to apply menu changes
     */
    public void setButtonState() {
        // The order of work matters: labels and enabled states first, then the bottom frame and
        // period buttons, the wake lock, the orientation, full screen and finally the action bar.
        // All of them depend on the state read here.
        Logger.trace("setButtonState()");
        // While waiting for the service, the three main buttons are disabled and keep their
        // previous labels.
        if (mWaiting) {
            mStartTripBt.setEnabled(false);
            mStartSensorsBt.setEnabled(false);
            mTripLapBt.setEnabled(false);
        } else {
            switch (IpBikeApplication.getMainState()) {
                // Active trip: the speed line goes on top, the buttons read pause and stop and are
                // all enabled, every plot is made visible and the fake menu row is hidden.
                case TRIP_ACTIVE:
                    {
                        Logger.trace("setButtonState TRIP_ACTIVE");
                        mSpeedOnTop = true;
                        doSpeedOverlay();

                        mStartSensorsBt.setText(R.string.bt_pause_trip);
                        mStartTripBt.setText(R.string.bt_stop_trip);
                        mStartTripBt.setEnabled(true);
                        mTripLapBt.setEnabled(true);
                        mStartSensorsBt.setEnabled(true);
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

                    // The label depends on whether the sensor manager package is installed.
                    // Without it, the button only controls GPS.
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
                // While paused, stop is disabled and resume is the only action offered.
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
                // Idle: start trip stays disabled until sensors are on. The fake menu row is shown
                // unless the real action bar has been swiped into view.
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
        // When locked, the sensor button becomes the unlock entry that doStartSensors answers with
        // the key dialog.
        if (mLocked) {
            mStartSensorsBt.setText(R.string.bt_unlock);
        }
        // Workout is enabled only when the SD card check passes.
        mFakeWorkoutBt.setEnabled(IpBikeApplication.CheckSdCard());

        // The bottom frame and period buttons are refreshed on every call, even while waiting.
        SetupBottomFrame();
        mBikeBt.setChecked(IpBikeApplication.mAccDateToShow == 2);
        mTripBt.setChecked(IpBikeApplication.mAccDateToShow == 1);
        mLapBt.setChecked(IpBikeApplication.mAccDateToShow == 0);
        mLapM1Bt.setChecked(IpBikeApplication.mAccDateToShow == 4);

        // doWakeLock runs again on every state change, so the lock type always follows the current
        // state.
        doWakeLock();
        // Enable/disable orientation according to trip state
        if(IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
            // During a trip the current orientation is frozen, but only while the screen is on.
            if (mPowerManager.isScreenOn()) {
                disableRotation();
            }
        } else {
            // Outside a trip with no orientation preference, rotation goes back to the system, and
            // setRequestedOrientation is called only if something else is currently requested.
            // With a preference, it is forced again.
            if(IpBikeApplication.sOrientationPref < 0) {
                IpBikeApplication.sSavedOrientation = -1;
                mOrientationDisabled = false;
                int ori = getRequestedOrientation();
                if (ori != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    Logger.trace("onConfiguration Calling setRequestedOrientation for UNSPECIFED was :{}", ori);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } else {
                IpBikeApplication.sSavedOrientation = -1;
                MysetRequestedOrientation(IpBikeApplication.sOrientation,"setButtonState");
            }
        }

        // Fullscreen mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive flags need API 19 or later.
            doFullScreenStuff();
        }

        configActionBar();

        // The fake menu labels are set again on every call.
        mFakePreferenceBt.setText(R.string.menu_preferences);
        mFakeBikesBt.setText(R.string.menu_bikes);
        mFakeRouteBt.setText(R.string.menu_route);
        mFakeAntSensorsBt.setText(R.string.menu_ant_sensors);
        mFakeRideHistoryBt.setText(R.string.menu_ride_history);

        mFakeWorkoutBt.setText(R.string.menu_workout);

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The key handler gets first refusal. If it declines and the screen is locked, virtual
        // hard keys are swallowed, and other keys go to the base class.
        Logger.trace("onKeyLongPress keyCode :{}",keyCode);
        if (mKeyHandler != null) {
            if(!mKeyHandler.onKeyLongPress(keyCode, event)) {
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
        // While the key handler claims the menu key, the support action bar is detached during
        // dispatch and reattached afterwards.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (mKeyHandler != null) && (mKeyHandler.isKeyActive(KeyEvent.KEYCODE_MENU))) {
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
        // The key handler gets first refusal. Only when there is no handler do the volume and
        // camera override preferences below apply.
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
            // Only a fresh, uncancelled first press acts, so holding a key does not repeat the
            // action.
            if ((event.isCanceled() == false) && (event.getRepeatCount() == 0)) {
                // Volume and camera keys can be overridden by the preferences
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        // sVolumeOverride on volume up: 1 next screen, 2 previous, 3 zoom in, 4
                        // zoom out, 5 start/stop trip, 6 sensor button, 7 screen lock toggle.
                        // Volume down mirrors 1 to 6 and uses 7 for a lap. Any other value breaks
                        // out to normal volume handling.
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
                                mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_TRIP_LAP);
                                return true;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_CAMERA: {
                        // sCameraOverride: 1 next screen, 2 lap, 3 screen lock toggle, 4 spoken
                        // feedback on demand. Other values fall through to the base class.
                        switch (IpBikeApplication.sCameraOverride) {
                            case 1: {
                                doNext();
                                return true;
                            }
                            case 2: {
                                mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_TRIP_LAP);
                                return true;
                            }
                            case 3: {
                                mScreenLocked = !mScreenLocked;
                                doScreenLock();
                                return true;
                            }
                            case 4: {
                                mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_MANUAL_TTS_FEEDBACK);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                            Logger.trace("onKeyDown blocking keyCode :{}", keyCode);
                            return true;
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                }// switch
            }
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
        // Same structure as onKeyDown, with no overrides on release.
        Logger.trace("onKeyUp keyCode :{}",keyCode);
        if (mKeyHandler != null) {
            if (!mKeyHandler.onKeyUp(keyCode, event)) {
                if (mScreenLocked && ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == KeyEvent.FLAG_VIRTUAL_HARD_KEY)) {
                    Logger.trace("onKeyUp() locked screen blocking keyCode :{}", keyCode);
                    return true;
                } else {
                    try {
                        // An IllegalStateException from the base class is logged and the key is
                        // reported as handled.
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
        // Reached for cancelled events and after an exception is caught in the branch above. The
        // base class is then called once more.
        return super.onKeyUp(keyCode, event);
     }

    public void doScreenLock() {
        // Only announces the new state. The blocking itself is done by the touch and key callbacks
        // reading mScreenLocked.
        if (mScreenLocked) {
            mApp.talkingToast(R.string.screen_locked, true);
            Logger.info("Screen locked");
        } else {
            mApp.talkingToast(R.string.screen_unlocked, true);
            Logger.info("Screen unlocked");
        }
    }

    /**
     * Recursive. It sets every descendant but not viewGroup itself.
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
        // Maps the current configuration and rotation to a fixed orientation. For example,
        // landscape at ROTATION_270 is locked to reverse landscape, and portrait at ROTATION_180
        // to reverse portrait.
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
     * request still applies portrait. Outside a trip the saved value is cleared. tag is only a log
     * tag.
     */
    private void MysetRequestedOrientation(int orientationin, String tag) {
        // When a trip is active and an orientation is already saved, the saved value replaces
        // orientationin.
        Logger.debug("MysetRequestedOrientation :{} saved :{} tag :{}", orientationin, IpBikeApplication.sSavedOrientation, tag);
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
        mOrientationDisabled = true;
    }

    /**
     * Releases only if the lock is held, then always drops the reference so doWakeLock can build a
     * new one.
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
        // Always starts from no lock, so repeated calls do not accumulate locks.
        releaseWakeLock();
        boolean dimLock = false;
        boolean proximityWanted = true;
        // The screen is kept awake only while this activity counts the screen as on and the
        // service or a trip is running.
        boolean keepAwake = mMainScreenOn && (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE
                || IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON);
        // Preference order is a bright lock, then a dim lock, then a partial lock on square
        // screens. No lock is taken otherwise.
        if (keepAwake) {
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
        // The keyguard is bypassed only when that preference is set and the screen is being kept
        // awake. Otherwise the flags are cleared, and the proximity sensor is wanted only if a dim
        // lock was taken.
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
        // Any previous listener is unregistered before registering again, so only one registration
        // is active. A device without a proximity sensor just logs.
        if (keepAwake && proximityWanted && IpBikeApplication.sProximityWakeup) {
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
        // The lock toggle is handled here. Every other item goes to the application's shared
        // options handler.
        if (item.getItemId() == R.id.menu_lockscreen) {
            mScreenLocked = !mScreenLocked;
            doScreenLock();
            return true;
        }
        return mApp.onOptionsItemSelected(this, item);

    }


    /**
     * Redraws every item. With auto-zoom on and bike data present, it then steps the map zoom with
     * speed.
     */
    public void updateStats() {
        mScreen.updateViews();
        if(IpBikeApplication.sAutoZoomMap && (IpBikeApplication.sBikeData != null)) {
            float speed = IpBikeApplication.sBikeData.getSpeedStyle(0);
            mSpeedHelper.setSpeed(speed);
            // Thresholds double per step. With sZoomMapSpeed 5, step 0 zooms out at 5 or more and
            // step 1 at 10 or more. Zooming back in needs a speed below 90% of the lower
            // threshold, for example below 4.5 at step 1. The gap keeps the zoom from flapping
            // around one speed.
            if (speed >= ((1<<mZoomSpeedAdjust)*IpBikeApplication.sZoomMapSpeed)) {
                mZoomSpeedAdjust++;
                zoomOut();
                Logger.debug("AutoZoom Out to :{} at :{}m/s in units :{}",mZoomSpeedAdjust,speed,mSpeedHelper.getSpeedInUnits());
            } else if( mZoomSpeedAdjust>0 && speed < ((1 << (mZoomSpeedAdjust -1)) * IpBikeApplication.sZoomMapSpeed*0.9f)) {
                mZoomSpeedAdjust--;
                zoomIn();
                Logger.debug("AutoZoom In to :{} at :{}m/s in units :{}", mZoomSpeedAdjust, speed, mSpeedHelper.getSpeedInUnits());
            } else {
                // No change, so nothing is saved.
                return;
            }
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
        // Cleanup runs after super.onDestroy and is wrapped so that any failure is ignored.
        try {
            Logger.debug("DisplayActivity onDestroy");
            super.onDestroy();
            View r ;
            if (mReciverRegistered) {
                this.unregisterReceiver(this.mIntentReceiver);
            }
            releaseWakeLock();
            r = findViewById(R.id.custom_main_scroll);
            // Detaches background drawable callbacks and empties every view group under the scroll
            // view.
            unbindDrawables(r);
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Recursive. Children are unbound before their parent removes them.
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
        // In multi-window mode onPause skips myOnPause, so it runs here instead. onStart does the
        // same for myOnResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(isInMultiWindowMode()) {
                myOnPause();
            }
        }
        super.onStop();
    }


    @Override
    protected void onPause()
    {
        Logger.debug( "DisplayActivity.onPause()");
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Outside multi-window mode, or before API 24, the pause work happens here.
            if( isInMultiWindowMode() ) {
            } else {
                myOnPause();
            }
        } else {
            myOnPause();
        }
        super.onPause();
    }

    /**
     * Stops tap detection, closes the unlock dialog, saves the current screen and the screen list,
     * and forgets pending new-screen results. It then records whether the screen is on, pauses the
     * plots and location, unregisters the calibration receiver and saves the period choice. It
     * ends with doWakeLock so the lock follows the new mMainScreenOn.
     */
    protected void myOnPause()
    {
        Logger.debug( "DisplayActivity.myOnPause()");

        if( mTapDetector != null ) mTapDetector.stop();
		
		// remove our dialog on pause
		try {
			if( mUnlockDialog != null ) {
                mUnlockDialog.dismiss();
                mUnlockDialog = null;
            }
		} catch (Exception e) {
		}
        checkSaveScreen();
		saveScreensList();
		// clean up new screen stuff
		mNewScreenFile = null;
		mNewItemPosition = -1;
		mNewItemId = -1;
        // A pause with the screen still on means the display is no longer being watched, so the
        // wake lock is dropped. A pause caused by the screen turning off keeps mMainScreenOn true,
        // so a running trip keeps its lock.
        if(mPowerManager.isScreenOn()) {
            Logger.trace("DisplayActivity onPause Screen On");
            mMainScreenOn = false;
        } else {
            Logger.trace("DisplayActivity onPause Screen Off");
            mMainScreenOn = true;
        }
        mTripPlotHelper.onPause();
        disableMyLocation();

        // Unregistering a receiver that is not registered throws, so any failure is ignored.
        try {
            unregisterReceiver(mCalibrateReceiver);
        } catch (Exception e){}

		// save some prefs for use on re-load
		SharedPreferences pres = getSharedPreferences( "IpBikePrefs", Context.MODE_PRIVATE );
		// Saves the period again under mSelect for the next load.
		SharedPreferences.Editor ed = pres.edit();

        ed.putInt( "mSelect", com.welmelio.android.ipbike.IpBikeApplication.mAccDateToShow );

        SharedPreferencesCompat.apply(ed);

        // Runs after mMainScreenOn is updated so the lock decision uses the new value.
        doWakeLock();

        doAnalitics();
	}
    /**
     * Hidden unless mOverrideActionBarShow is set. During a trip in full screen mode, it stays
     * hidden even then unless down() has set the override.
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
     * Immersive sticky full screen applies only in full screen mode during an active trip.
     * Otherwise the system UI flags and FLAG_FULLSCREEN are cleared.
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

    /**
     * call myOnResume only in single window mode or before API 24
     */
    @Override
    protected void onResume() {
        // Start of the onResume timing for the focus log.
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
        // Density scaling is refreshed with the current display metrics on every resume.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        IpBikeApplication.setDensityScaleing( metrics );
    }

    /**
     * onResume Called when activity returns from back stack.
     */
    protected void myOnResume()
    {

        // Order matters here. The key handler and window settings come first, then loadScreensList
        // replaces mScreen, and only after that are pending chooser results applied and the layout
        // built.
        Logger.debug( "DisplayActivity myOnResume");

        // Button colours are chosen in onCreate, so a change to them needs a full reload.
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
        // The brightness preference is a percentage, so 35 becomes 0.35. With auto night mode it
        // applies only when dark; otherwise -1 leaves the system brightness in control. Values
        // below 0.1 are raised to 0.1.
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
        if (brightness >=0f && brightness < 0.1f) brightness = 0.1f;
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        Logger.trace("Setting screen Brightness to :{}", brightness);
        this.getWindow().setAttributes(lp);

        // Without a key, the display locks once the recorded wheel revolutions reach 1,000,000.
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
        KeyDialog.showDialogIfNeeded( this, IpBikeApplication.KEY_DIALOG );

        mMainScreenOn = true;
        mWaiting = false;

        // Replaces mScreenFiles and mScreen, so the pending results below apply to the freshly
        // loaded screen.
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
            // Group and line of -1 mean a main slot, as recorded by checkScreenCreateContextMenu.
            // Otherwise the indexes are a path into mScreen.mGroups. A bad path throws
            // IndexOutOfBoundsException, which is logged and reported.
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
                // An item pick takes precedence. A style pick also turns on copy mode with the
                // same style.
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

        // Registered on every resume and unregistered on every pause. RECEIVER_EXPORTED allows the
        // broadcast to come from another app.
        mCalibrateFilter = new IntentFilter();
        mCalibrateFilter.addAction( "com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT" );
        registerReceiver( mCalibrateReceiver, mCalibrateFilter, Context.RECEIVER_EXPORTED );
        // If a calibration file is pending, the combined calibration is worked out again.
        if( com.welmelio.android.ipbike.IpBikeApplication.sCalFile != null )
        {
            VirtualPowerGenerator.workOutMultiCallibration( com.welmelio.android.ipbike.IpBikeApplication.sCalFile, mCtxt, true);
        }

        // A locked screen shows the unlock advice unless keyHandler.mScreenLockMaped is set.
        if( mScreenLocked ){
            if( !keyHandler.mScreenLockMaped ) {
                doUnlockDialog();
            }
        }

    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        // Runs on every focus change. Start-up work is deferred to the first focus gain.
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("onWindowFocusChanged hasFocus:{}, UnitsHelperBase.sInitalised {}", hasFocus, UnitsHelperBase.sInitalised);
        if(hasFocus) {
            // Logs the time from app start, from onCreate and from onResume.
            long now = System.currentTimeMillis();
            long from_launch = now - com.welmelio.android.ipbike.IpBikeApplication.sOnCreateTime;
            long from_create = now - mOnCreateTime;
            long from_resume = now - mOnResumeTime;
            Logger.info("From App start time {}ms from onCreate {}ms from OnResume {}ms", from_launch,from_create,from_resume);

            // Route and waypoint overlays are only hooked up once the slow start-up work
            // (IpBikeApplication.delayedInit) has run. Until then, gaining focus starts a SlowInitTask.
            if( !UnitsHelperBase.sInitalised) {

                // delayedInit still needs to run
                if( UnitsHelperBase.sInitalised == false )
                {
                    mSlowInitTask = new SlowInitTask();
                    mSlowInitTask.execute();
                }

            } else {
                // Once initialised, the route and waypoint overlays follow their saved toggles
                // each time focus returns.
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
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                doFullScreenStuff();
            }
        }
    }
	
	// Send analitics info
    private void doAnalitics() {
        // Sends four analytics events covering map, key, frame, speech and device details, plus
        // screen metrics, and logs the metrics. It is called from myOnPause.
        int screen_size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int screen_round = getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_ROUND_MASK;

        HashMap<String,String> extras = new HashMap<String,String>() ;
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
        // The bottom frame is reported as the tile source name, "plot" or "workout".
        if( mScreen.mBottomFrameType == MAP_ON_TOP ) {
            bottomFrame = getTileSourceName();
        } else if( mScreen.mBottomFrameType == PLOT_ON_TOP ) {
            bottomFrame = "plot";
        } else if( mScreen.mBottomFrameType == WORKOUT_ON_TOP ) {
            bottomFrame = "workout";
        }
        if(com.welmelio.android.ipbike.IpBikeApplication.sTtsFeedbackEnable ) {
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
        // ratio uses integer division, so 1080x1920 reports 0, while fration keeps the fraction
        // 0.5625.
        extras.put("ratio", ""+ (metrics.widthPixels / metrics.heightPixels ));
        extras.put("Portrait", sPortrait);
        extras.put("fration", ""+ (((float)metrics.widthPixels) / metrics.heightPixels ) );
        AnaliticsWrapper.logEvent("IpBikeMainActivity_screen_stats",extras,1);
        Logger.info("screen setup sx :{} sy :{} density :{} Dpi :{} scaled_density :{} xdpi :{} ydpi :{} Portrait :{} screen_size :{} screen_round :{}",metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.densityDpi,
                                                                                                                                            metrics.scaledDensity, metrics.xdpi,metrics.ydpi, sPortrait, screen_size,screen_round );

	}

    void doScreenAnalitics() {
        // Sends one event describing the screen file, then one with group, line and item counts
        // and a count per line size. It runs from SlowInitTask.
        if (mScreen != null) {
            if (mScreen.mFile != null) {
                HashMap<String,String> extras = new HashMap<String,String>() ;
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
            // Seven counters, one per line size from -1 to -7, which are the limits the bigger and
            // smaller menu entries keep. For example size -3 counts into index 2, LARGE.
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

            HashMap<String,String> extras = new HashMap<String,String>() ;
            extras.clear();
            extras.put("Groups", ""+ groups);
            extras.put("Lines", ""+ lines);
            extras.put("Items", ""+ items);
            extras.put("SUPPER_LARGE", ""+lineSizes[0]);
            extras.put("VERY_LARGE", ""+lineSizes[1]);
            extras.put("LARGE", ""+lineSizes[2]);
            extras.put("MEDIUM_LARGE", ""+lineSizes[3]);
            extras.put("MEDIUM", ""+lineSizes[4]);
            extras.put("MEDIUM_SMALL", ""+lineSizes[5]);
            extras.put("SMALL", ""+lineSizes[6]);
            AnaliticsWrapper.logEvent("DisplayActivity_counts",extras,4);
        }
    }

    /**
     * Only for group items, since it indexes mScreen.mGroups directly. The delete handler calls it
     * before removing the item so the details are still there.
     */
    public void doItemAnalitics(String event_name, int group, int line, int item ) {
        if (mScreen != null) {
            if (mScreen.mFile != null) {
                Line ln = mScreen.mGroups.get(group).mLines.get(line);
                ItemSlot itemslot = ln.mItems.get(item);
                Item menu_item = itemslot.mItem ;
                HashMap<String,String> extras = new HashMap<String,String>() ;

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


	/**
	 * Set up the text views based on the chosen screen layout. The main items are sorted by width and spread
	 * over the speed / hr line and the power / cadence line.
	 */
	public void setLineVisibility() {
		// Runs after every state or sensor change, because which main items are visible and how
		// speed is labelled depend on the sensor flags and the main state.
		final Resources res = getResources();


        boolean is_round = false;
        if (Build.VERSION.SDK_INT >= 23) {
            is_round = getResources().getConfiguration().isScreenRound();
        }

		// Only the low three bits of the sensor flags are logged here.
		int type = IpBikeApplication.getSenorFlags() & 7;

		Logger.debug("setLineVisibility top type :{}",type);

		// The group view is placed before the main lines are rebuilt.
		redoCustomViews();

		if((mScreen != null) && (mScreen.mMainItems != null) && (mScreen.mMainItems.size()>0)) {

			int line_numa = 0;

			// Clean up from old run.
			mSpeedHrLine.removeAllViews();
			mPowerCadenceLine.removeAllViews();

			// All arrays are sized to the main item count. The regrouping below reads order[0] to
			// order[3], so at least four main slots are expected.
			final LabeledTextView[] views = new LabeledTextView[mScreen.mMainItems.size()];
			final LabeledTextView[] new_views = new LabeledTextView[mScreen.mMainItems.size()];
			final boolean[] is_speed = new boolean[mScreen.mMainItems.size()];
			final boolean[] new_is_speed = new boolean[mScreen.mMainItems.size()];
			
			final int[] text_width = new int[mScreen.mMainItems.size()];
			// slot indexes sorted with the widest first.
			final int[] order = new int[mScreen.mMainItems.size()];
			
			final LinearLayout.LayoutParams leftlpar = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			leftlpar.weight = 1.0f;
			leftlpar.setMargins(0, 0, 0, 0);

			for (int i = 0; i < mScreen.mMainItems.size(); i++) {

				final ItemSlot tta = mScreen.mMainItems.get(i);

				if (tta != null) {
					is_speed[i] = (tta.mItem !=null && "Speed".equals(tta.mItem.mName));
					tta.setupItemDisplay();
					views[i] = (LabeledTextView) tta.getLayout(IpBikeApplication.getSenorFlags());

                    // Width comes from the item's mMaxLength, or 8 for a slot without an item.
                    text_width[i] = tta.mItem != null ? tta.mItem.mMaxLength : 8;

					// Sort the views to put the wider ones first.
					int pos = 0;
					// Insertion sort by descending width. pos counts earlier items that are at
					// least as wide, so ties keep their original order. For example widths 5, 8,
					// 5, 3 give the order 1, 0, 2, 3.
					for (int j = 0; j < i; j++) {
						if (text_width[i] <= text_width[order[j]]) {
							pos++;
						}
					}
					for (int j = i - 1; j >= pos; j--) {
						order[j + 1] = order[j];
					}
					order[pos] = i;

					Logger.debug(
									"setLineVisibility {} '{}' vis {} flags {} width {} pos {}",
									 i,
									(tta.mItem != null ? tta.mItem.mName: "Note"),
									(views[i] == null ? "gone"	: "vis"),
									Integer.toHexString(IpBikeApplication.getSenorFlags()),
									 text_width[i], pos);
				}
				if (views[i] != null) {
					line_numa++;
					views[i].setLayoutParams(leftlpar);
					if (Build.VERSION.SDK_INT < 23) {
						// Before API 23 a word joiner, U+2060, is appended to each visible view's
						// text.
						views[i].setText(views[i].getText() + "\u2060");
					}
				}
			}

			// widest and narrowest on the top line, the middle two on the second line.
			new_views[0] = views[order[0]];
			new_is_speed[0] = is_speed[order[0]];
			new_views[1] = views[order[3]];
			new_is_speed[1] = is_speed[order[3]];
			new_views[2] = views[order[1]];
			new_is_speed[2] = is_speed[order[1]];
			new_views[3] = views[order[2]];
			new_is_speed[3] = is_speed[order[2]];

			// Default sizes. The branches below choose dimensions by orientation and speed frame
			// shape.
			float speedTextSize = res.getDimension(R.dimen.top_all_four);
			float powerTextSize = res.getDimension(R.dimen.top_all_four);

			float dim_four_slot = res.getDimension(R.dimen.top_all_four);
			float dim_three_slot = res.getDimension(R.dimen.top_all_four);
			float dim_two_slot = res.getDimension(R.dimen.top_two_vert);
			float dim_one_slot = res.getDimension(R.dimen.top_all_four);

			int LinestMinHeight = (int)res.getDimension(R.dimen.top_all_four);
			float bigTextRescale;

			boolean tall_speed;

			// A full-width landscape speed frame uses the four-slot size for every count and never
			// uses the tall layout.
			if(mHorizontalScreen) {
				dim_four_slot = res.getDimension(R.dimen.top_all_four);
				dim_three_slot = res.getDimension(R.dimen.top_all_four);
				dim_two_slot = res.getDimension(R.dimen.top_all_four);
				dim_one_slot = res.getDimension(R.dimen.top_all_four);
				LinestMinHeight = (int)res.getDimension(R.dimen.top_all_four);
				bigTextRescale = 1.0f;
				tall_speed = false;
			} else if (mScreen.isTallSpeedFrame()) {
				dim_four_slot = res.getDimension(R.dimen.top_all_four);
				dim_three_slot = res.getDimension(R.dimen.top_of_three);
				dim_two_slot = res.getDimension(R.dimen.top_two_vert);
				dim_one_slot = res.getDimension(R.dimen.top_only_one);
				LinestMinHeight = (int) res.getDimension(R.dimen.top_all_four);
				bigTextRescale = 1.0f;
				tall_speed = true;
			} else {
				// we are far more relaxed height wise if the controls overlay the slots.
				bigTextRescale = !mScreen.mOverlayMainControlButtons ? 1.0f : 1.7f;
				dim_four_slot = res.getDimension(R.dimen.top_all_four);
				dim_three_slot = res.getDimension(R.dimen.top_of_three);
				dim_two_slot = res.getDimension(R.dimen.top_all_four);
				dim_one_slot = res.getDimension(R.dimen.top_only_one);
				LinestMinHeight = (int) res.getDimension(R.dimen.top_all_four);
				tall_speed = false;
			}

			// how many views go on the speed line and on the power line.
			int portion;
			int power_portion;

			// line_numa counts the visible views. portion views go on the speed line and
			// power_portion on the power line. For example three views put one on the speed line
			// at the three-slot size and two on the power line at the four-slot size.
			switch (line_numa) {
			case 1: {
				mSpeedHrLine.setMinimumHeight(LinestMinHeight);
				mSpeedHrLine.setVisibility(View.VISIBLE);
				mPowerCadenceLine.setVisibility(View.GONE);
				speedTextSize = dim_one_slot;
				portion = 1;
				power_portion = 0;
				break;
			}
			case 2: {
				if (tall_speed) {
					mSpeedHrLine.setMinimumHeight(LinestMinHeight);
					mSpeedHrLine.setVisibility(View.VISIBLE);
					mPowerCadenceLine.setVisibility(View.VISIBLE);
					speedTextSize = dim_two_slot;
					powerTextSize = dim_two_slot;
					portion = 1;
					power_portion = 1;

				} else {
					// Set them both in the top line.
					final LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					lpar.weight = 1.0f;
					lpar.setMargins(0, 0, 0, 0);
					for (int i = 0; i < mScreen.mMainItems.size(); i++) {
						if (new_views[i] != null) {
							new_views[i].setLayoutParams(lpar);
						}
					}

					// For example a 100 px minimum height with overlaid controls becomes a line of
					// at least 170 px.
					final int SpeedHrheight = (int) (LinestMinHeight * bigTextRescale);
					mSpeedHrLine.setMinimumHeight(SpeedHrheight);
					mSpeedHrLine.setVisibility(View.VISIBLE);
					mPowerCadenceLine.setVisibility(View.GONE);

					speedTextSize = dim_two_slot;
					portion = 2;
					power_portion = 0;
				}
				break;
			}
			case 3: {
				mSpeedHrLine.setMinimumHeight(LinestMinHeight);
				mSpeedHrLine.setVisibility(View.VISIBLE);
				mPowerCadenceLine.setVisibility(View.VISIBLE);
				powerTextSize = dim_four_slot;
				speedTextSize = dim_three_slot;
				portion = 1;
				power_portion = 2;
				break;
			}
			case 4: {
				mSpeedHrLine.setMinimumHeight(LinestMinHeight);
				mSpeedHrLine.setVisibility(View.VISIBLE);
				mPowerCadenceLine.setVisibility(View.VISIBLE);
				speedTextSize = dim_four_slot;
				powerTextSize = dim_four_slot;
				portion = 2;
				power_portion = 2;
				break;
			}
			// Other counts add no views to either line.
			default:
				portion = 0;
				power_portion = 0;
				break;
			}

			// Views are handed out in new_views order, filling the speed line first and then the
			// power line.
			for (int i = 0; i < mScreen.mMainItems.size(); i++) {
				if (new_views[i] != null) {
					if (new_is_speed[i]) {
						String l = getString(R.string.speed_small);
						// While the service runs, the speed label shows its source, with a sensor
						// taking priority over GPS.
						if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE
								|| IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
							// The sensor type still switching.
							if (IpBikeApplication.isSensorSpeedAvailable()) {
								l = getString(R.string.speed_sensor_based_small);
							} else if (IpBikeApplication.isGpsAvailable()) {
								l = getString(R.string.speed_gps_based_small);
							}
						}

						new_views[i].setLableText(0, l);
					}
					if (portion > 0) {
						new_views[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, speedTextSize);
						safeAdd(mSpeedHrLine, new_views[i]);
                        // On round screens, in the two-across layouts, the first view on the speed
                        // line is pushed right and the second left, since portion is 2 and then 1.
                        if (is_round && ((line_numa==4) || ((line_numa==2) && !tall_speed))) {
                            if (portion==2) {
                                new_views[i].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                Logger.info("Round so forcing right");
                            } else {
                                new_views[i].setGravity(Gravity.BOTTOM | Gravity.LEFT);
                                Logger.info("Round so forcing left");
                            }
                        }
						portion--;
					} else if (power_portion > 0) {
						new_views[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, powerTextSize);
						safeAdd(mPowerCadenceLine, new_views[i]);
						power_portion--;
					}
					// Both listeners are set on every view. The clickable flags below decide
					// whether they fire.
					new_views[i].setOnClickListener(m_on_speed_item_click_listener);
					new_views[i].setOnLongClickListener(m_on_speed_item_long_click_listener);

					// if set to control the slots when trip in progress.
					if ((IpBikeApplication.getMainState() ==  IpBikeApplication.MyMainState.TRIP_ACTIVE)
							&& mScreen.mOverlayMainControlButtons
							&& (mScreen.mHaveMainControlButtons || mScreen.mHaveWhatButtons || mScreen.mSeperateLapButton)) {
						// While a trip runs with buttons overlaid on the slots, the slots stop
						// taking clicks and long clicks.
						new_views[i].setClickable(false);
						new_views[i].setLongClickable(false);
						Logger.debug(
								"setLineVisibility {} vis {} set none clickable",
								i,
								(new_views[i] == null ? "gone" : "vis"));

					} else {
						new_views[i].setClickable(true);
						new_views[i].setLongClickable(true);
						Logger.debug(
								"setLineVisibility {} vis {} set clickable",
								i,
								(new_views[i] == null ? "gone" : "vis"));

					}
				}
			}
		}

		// Go through the items list to update the speed labels.
		for (int g = 0; g < mScreen.mGroups.size(); g++) {
			// Group items showing Speed get the same source label as the main line.
			final Group group = mScreen.mGroups.get(g);
			for (int l = 0; l < group.mLines.size(); l++) {
				final Line line = group.mLines.get(l);
				for (int i = 0; i < line.mItems.size(); i++) {
					final ItemSlot tta = line.mItems.get(i);
					if ((tta != null) && (tta.mItem != null) && (tta.mItem.mName != null) && tta.mItem.mName.equals("Speed")) {
						String l2 = getString(R.string.speed_small);

						if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE
								|| IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
							// The sensor type still switching.
							if (IpBikeApplication.isSensorSpeedAvailable()) {
								l2 = getString(R.string.speed_sensor_based_small);
							} else if (IpBikeApplication.isGpsAvailable()) {
								l2 = getString(R.string.speed_gps_based_small);
							}
						}
						if (tta.mView != null) {
							tta.mView.setLableText(0, l2);
						}
					}
				}

			}

		}

		// Every plot's series is set up again.
		for (int r = 0; r < mTripPlot.length; r++) {
			mTripPlotHelper.tripPlotSetSeries(r);
		}

		doSpeedFrameListeners();
		
		try {
				mSpeedHrLine.requestLayout();
        } catch(Exception e) {
        }

        // Reloads the period from mSelect, defaulting to 1 (trip), so it matches what was last
        // saved.
        IpBikeApplication.mAccDateToShow = getSharedPreferences("IpBikePrefs", Activity.MODE_PRIVATE).getInt("mSelect",1);

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.info("DisplayActivity onSaveInstanceState");
	}

	/**
	 * Needs the service or a trip running and a pressure sensor; otherwise a spoken toast is
	 * shown. The field starts at oldSet and accepts signed whole numbers.
	 */
	public void AltitudeDialog(final int oldSet) {
		if ((IpBikeApplication.getMainState() !=  IpBikeApplication.MyMainState.TRIP_ACTIVE && IpBikeApplication.getMainState() !=  IpBikeApplication.MyMainState.SERVICE_ON)
				|| !IpBikeApplication.isPressureAvailable()) {
			mApp.talkingToast(R.string.sensor_not_active, true);

		} else {

			final String title = getString(R.string.altitude_title);
			final String msg = getString(R.string.altitude_msg);
			final String hint = getString(R.string.altitude_hint);
			final AlertDialog.Builder alt_alert = new AlertDialog.Builder(this);
			alt_alert.setTitle(title);
			alt_alert.setMessage(msg);

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setHint(hint);
			input.setText(String.valueOf(oldSet));
			input.setSingleLine();
			input.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);

			alt_alert.setView(input);

			alt_alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							final String input_str = input.getText().toString();
							try {
								// A value that does not parse shows a range error toast and
								// nothing is sent.
								final int new_val = Integer
										.valueOf(input_str);
								// ask the service to set the altitude.
								mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_ALTITUDE,new_val);

								final HashMap<String, String> params = new HashMap<String, String>();
								params.clear();
								params.put("mAltitude",	""+new_val);
								AnaliticsWrapper.logEvent("Main_Click_setAltitude", params);

							} catch( NumberFormatException e) {
								Logger.error("AltitudeDialog NumberFormatException input :{}",input_str, e);
								AnaliticsWrapper.caughtExceptionHandeler(e, "AltitudeDialog", "NumberFormatException", new String[] {"new_val :" +input_str});
								Toast.makeText(
										getApplicationContext(),
										input_str
												+ getString(R.string.range_error),
										Toast.LENGTH_SHORT).show();

							}

						}
					});

			alt_alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							// Canceled.
						}
					});
            final Dialog dialog = alt_alert.create();

            dialog.setOwnerActivity(this);
            dialog.show();
        }
	}

	/**
	 * Saves the temperature to the default shared preferences under key_alt_default_temp and
	 * passes it to the pressure-to-altitude converter.
	 */
	public void AltDefaultTempDialog(final int oldSet) {
		final String title = getString(R.string.title_alt_default_temp);
		final String msg = getString(R.string.summary_alt_default_temp);
		final String hint = getString(R.string.temperature_hint);

		final AlertDialog.Builder alt_alert = new AlertDialog.Builder(this);
		alt_alert.setTitle(title);
		alt_alert.setMessage(msg);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setHint(hint);
		input.setText(String.valueOf(oldSet));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED);

		alt_alert.setView(input);

		alt_alert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						final String input_str = input.getText().toString();
						try {
							final int new_val = Integer
									.valueOf(input_str);
							// The preference is written before sBikeData is used, so a null
							// sBikeData still saves it and ends in the caught
							// NullPointerException.
							IpBikeApplication.sAltitudeTemperature = new_val;
							final SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(DisplayActivity.this);

							final  SharedPreferences.Editor edit = prefs.edit();
							edit.putInt(
												getString(R.string.key_alt_default_temp),
                                    (int)IpBikeApplication.sAltitudeTemperature);
							SharedPreferencesCompat.apply(edit);
							IpBikeApplication.sBikeData.mPressureToAltitude.SetTemperature(IpBikeApplication.sAltitudeTemperature);
							mScreen.updateViews();

						} catch( NumberFormatException e) {
                            Logger.error("AltDefaultTempDialog NumberFormatException input :{}",input_str, e);
                            AnaliticsWrapper.caughtExceptionHandeler(e, "AltDefaultTempDialog", "NumberFormatException", new String[] {"new_val :" +input_str});

                            Toast.makeText(
									getApplicationContext(),
									input_str
											+ getString(R.string.range_error),
									Toast.LENGTH_SHORT).show();
						} catch( NullPointerException e) {
							Logger.error("AltDefaultTempDialog Null pointer exception",e);
						}
					}
				});

		alt_alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						// Canceled.
					}
				});
        Dialog dialog = alt_alert.create();

        dialog.setOwnerActivity(this);
        dialog.show();
    }

	/**
	 * Offers the system location settings, the app's own settings, or cancel. Sensors are not
	 * started in any case.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_gps_msg)
				.setCancelable(true)
				.setTitle(R.string.no_gps_title)
				.setPositiveButton(
						R.string.gps_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNeutralButton(R.string.ipbike_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								final Intent i = new Intent(
										mCtxt.getString(R.string.key_screen_preferences))
										.setClass(mCtxt,
												PreferencesFromXml.class);
								startActivity(i);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								try {
									dialog.cancel();
								} catch (final IllegalArgumentException e) {
									Logger.warn("no gps dialog cancel exception",e);
								}
							}
						});
		final AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

	/**
	 * First step of starting the sensors. If the app uses GPS and the GPS provider is off, it
	 * shows the settings dialog and stops. Otherwise it settles live tracking for this session and
	 * continues in StartSensorWork2.
	 */
	public void StartSensorWork() {
		// Sanity check.
		if (IpBikeApplication.isGpsEnabled()) {
			final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				buildAlertMessageNoGps();
				return;
			}
		}
		// Cleared so the running dynamics question may be asked again for this start.
		mDoneEnableRdChooser = false;

		// Ask on RunKeeper LiveTracking if sensors on
		if (IpBikeApplication.sRkLiveStartStyle.equals("ask")
				|| IpBikeApplication.sCustomLivetrackingStartStyle.equals("ask")) {
			// Offer if we want live update or not.
			String title = getString(R.string.title_runkeeper_live_dialog);
			// One dialog serves both live tracking options. When the custom option is set to ask,
			// it takes both the title and the choice.
			if (IpBikeApplication.sCustomLivetrackingStartStyle.equals("ask")) {
				title = getString(R.string.title_custom_livetracking_dialog);
			}

			final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setTitle(title);
			alt_bld.setCancelable(true);

			// Row 0 means off. Row n uses live_update_interval_values[n - 1], so row 2 takes value
			// index 1.
			alt_bld.setItems(getResources().getStringArray(R.array.live_update_interval_plus_off),
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int item) {
					try {
						dialog.dismiss();
					} catch (final IllegalArgumentException e) {
						Logger.error("RkLiveAsk",e);
					}
					// Off disables both options for this session.
					if (item == 0) {
						// Off
						IpBikeApplication.sRkLiveUpdate = false;
						IpBikeApplication.sCustomLivetrackingUpdate = false;
						StartSensorWork2();

					} else {
						if (IpBikeApplication.sCustomLivetrackingStartStyle.equals("ask")) {
							IpBikeApplication.sCustomLivetrackingUpdate = true;
							IpBikeApplication.sRkLiveUpdate = false;
							// Only the option being asked about is enabled, and the other is
							// turned off.
							IpBikeApplication.sCustomLivetrackingUsed = IpBikeApplication.MyStringToInt(getResources().getStringArray(
									R.array.live_update_interval_values)[item-1],0);

						} else {
							// only other choice
							IpBikeApplication.sRkLiveUpdate = true;
							IpBikeApplication.sCustomLivetrackingUpdate = false;
							IpBikeApplication.sRkLiveIntervalUsed = IpBikeApplication.MyStringToInt(getResources().getStringArray(
									R.array.live_update_interval_values)[item - 1], 0);
						}
						StartSensorWork2();
					}
				}
			});

            final Dialog dialog = alt_bld.create();

            dialog.setOwnerActivity(this);
            dialog.show();
		} else {
			// Set to preset for live tracking settings
			IpBikeApplication.sRkLiveUpdate = IpBikeApplication.sRkLiveStartStyle.equals("on");
			// Without asking, "on" enables each option with its configured interval.
			IpBikeApplication.sRkLiveIntervalUsed = IpBikeApplication.sRkLiveInterval;
			IpBikeApplication.sCustomLivetrackingUpdate = IpBikeApplication.sCustomLivetrackingStartStyle.equals("on");
			IpBikeApplication.sCustomLivetrackingUsed = IpBikeApplication.sCustomLivetrackingInterval;

			StartSensorWork2();
		}
	}

	
    /** Starts the sensor service and offers a bike choice where needed. */
	public void StartSensorWork2() {
    	// Manual selection lists bikes without the retired flag bit (64), newest id first. A
    	// single bike starts at once. Otherwise the service starts and a chooser sets the bike.
    	if ( IpBikeApplication.sManualBikeSelection) {
		    mBikeChooser = null;
			final String title = getString( R.string.start_sensor_title);
			// Exclude the retired
			Cursor bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
					,"((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
			int gps_only_count = 0;
			int count = 0;
			String[] bikes = null;

			// If every bike is retired then offer them all.
			if ( (bikesList == null) || (bikesList.getCount() == 0) ) {
				// If the filtered query finds nothing, it is run again without the filter so
				// retired bikes can still be picked.
				Logger.warn("All bikes look to be retired.  So showing them all even if retired.");
				if ( bikesList != null ) {
					bikesList.close();
				}
				// Offer all bikes
				bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
							, null, null, "_id DESC");
			}

	        if ( (bikesList != null) && (bikesList.getCount() > 0) ) {
				count = bikesList.getCount();
				bikesList.moveToFirst();
				// First pass counts rows whose column 9 is nonzero as GPS only. The second pass
				// fills names (column 1), ids (column 0) and the stats ids (column 21).
				for (int i=0; i<count;i++) {
					if ( bikesList.getInt(9) != 0) {
						gps_only_count++;
					}
					bikesList.moveToNext();
				}
				bikes = new String[count];
				mBikeIds = new int[count];
				mBikedatesStatsIds = new int[count];
				// moveToFirst and for loop of moveToNext.
				bikesList.moveToFirst();
				for (int i=0; i<count;i++) {
					bikes[i] = bikesList.getString(1);
					mBikeIds[i] = bikesList.getInt(0);
					mBikedatesStatsIds[i] = bikesList.getInt(21);
					Logger.trace("Setting Bikes list i: {} '{}' id :{} dtated_stats_id :{}",i,bikes[i],mBikeIds[i],mBikedatesStatsIds[i]);
					bikesList.moveToNext();
				}
			}
			if ( bikesList != null ) {
				bikesList.close();
			}
			Logger.info("StartSensors Manual mode count: {} gps_only_count: {}",count,gps_only_count);
			// Construct and show dialog
			if ( count == 1 ) {
				// A single bike starts without a dialog. Only when it is flagged GPS only is it
				// also made the current bike with GPS-only mode and the default wheel size.
				if ( gps_only_count > 0 ) {
					IpBikeApplication.setBikeId( mBikeIds[0], mBikedatesStatsIds[0]);
					IpBikeApplication.sGpsOnly = true;
					IpBikeApplication.setBikeWheelSizeMm(2070);
					mApp.saveGlobalState();
				}
				startService( new Intent(this,IpBikeMainService.class));
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
				// Tell it which bike to use
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE,mBikeIds[0]);
				return;
			}
			// When every listed bike is GPS only, the first row, which has the highest id, becomes
			// the default before the chooser opens.
			if ( count > 0 && gps_only_count == count ) {
				// If they're all gps only then set default bike
				IpBikeApplication.setBikeId( mBikeIds[0], mBikedatesStatsIds[0]);
				IpBikeApplication.sGpsOnly = true;
				IpBikeApplication.setBikeWheelSizeMm(2070);
				mApp.saveGlobalState();
			}
			startService(new Intent(this,IpBikeMainService.class));
			mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			// A pick here sets the bike and tells the service without changing GPS-only mode.
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
				try {
					dlg.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("bike_chooser_3",e);
				}
				Logger.info("bike_chooser_3 selected :{}",pos);
				IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE,mBikeIds[pos]);
				}
			});
	        AlertDialog alert = builder.create();
	        alert.setOwnerActivity(this);
	        alert.show();
			return;
		}

		// Auto mode so offer gps only and known bikes
        mBikeChooser = null;
	
		// Auto mode lists only GPS-only bikes. When any sensor bike exists, an auto row with id -1
		// is added first.
		final String title = getString( R.string.start_sensor_title);
		final Cursor bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
				, "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
		int bike_list_count = 0;
		int gps_only_count = 0;
		int not_gps_only_count = 0;
		String[] bikes=null;

		if ( (bikesList != null) && (bikesList.getCount() > 0) ) {
			bike_list_count = bikesList.getCount();
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				if ( bikesList.getInt(9) != 0) {
					gps_only_count++;
				} else {
					not_gps_only_count++;
				}
				bikesList.moveToNext();
			}
			// offsett moves the GPS-only bikes down one row to make room for the auto row. For
			// example two sensor bikes and three GPS-only bikes give four rows.
			int offsett = 0;
			if ( not_gps_only_count > 0) {
				offsett = 1;
			}
			bikes = new String[gps_only_count + offsett];
			mBikeIds = new int[gps_only_count + offsett];
			mBikedatesStatsIds = new int[gps_only_count + offsett];
			if ( offsett > 0) {
				bikes[0] =  getString(R.string.start_sensor_auto);
				mBikeIds[0] = -1;
				mBikedatesStatsIds[0] = 1;
			}
			int gps_i = 0;
			// moveToFirst and for loop of moveToNext.
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				if ( bikesList.getInt(9) != 0) {
					Logger.debug("GPS_ONLY_LIST :{} Name :{}",gps_i,bikesList.getString(1));
					bikes[gps_i + offsett] = bikesList.getString(1);
					mBikeIds[gps_i + offsett] = bikesList.getInt(0);
					mBikedatesStatsIds[gps_i + offsett] = bikesList.getInt(21);
					gps_i++;
				}
				bikesList.moveToNext();
			}
		}
		if ( bikesList != null ) {
			bikesList.close();
		}
		Logger.info("StartSensors Auto mode count: {} gps_only_count: {} not_gps_only_count: {}",bike_list_count,gps_only_count,not_gps_only_count);

		// Construct and show dialog
		if ( not_gps_only_count == 0 ) {
			// With no sensor bikes, exactly one GPS-only bike starts directly as that bike.
			if ( gps_only_count == 1 ) {
				// Only gps only known bike so auto start as that bike.
				IpBikeApplication.setBikeId( mBikeIds[0], mBikedatesStatsIds[0]);
				IpBikeApplication.sGpsOnly = true;
				IpBikeApplication.setBikeWheelSizeMm(2070);
				mApp.saveGlobalState();

				startService( new Intent(this,IpBikeMainService.class));
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);

				// Tell it which bike to use
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE,mBikeIds[0]);
				return;
			}

			// No bikes yet or multiple gps only bikes
			startService( new Intent(this,IpBikeMainService.class));
			// With zero or several GPS-only bikes and no sensor bikes, the session starts in
			// GPS-only mode and a chooser picks the bike.
			IpBikeApplication.sGpsOnly = true;
			IpBikeApplication.setBikeWheelSizeMm(2070);
			mApp.saveGlobalState();
			
			mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
					try {
						dlg.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_0",e);
					}
					Logger.info("bike_chooser_0 selected :{}",pos);
				IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
				IpBikeApplication.sGpsOnly = true;
				IpBikeApplication.setBikeWheelSizeMm(2070);
				mApp.saveGlobalState();
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE,mBikeIds[pos]);
				}
			});
	        AlertDialog alert = builder.create();
	        alert.setOwnerActivity(this);
	        alert.show();
			return;
		}
		// With sensor bikes present, the session starts in sensor mode. The chooser appears only
		// if GPS-only bikes exist, and its row 0 keeps auto.
		IpBikeApplication.sGpsOnly = false;
		mApp.saveGlobalState();
		startService( new Intent(this,IpBikeMainService.class));

		mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_SENSORS);

		
		if ( gps_only_count > 0) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
					try {
						dlg.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_1",e);
					}
				Logger.info("bike_chooser_1 selected :{}",pos);
				mBikeChooser= null;
				// Entry 0 is the auto choice, so only act on the others
				if ( pos != 0 ) {
					// A GPS-only pick switches the session to GPS only with the default wheel
					// size.
					IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
					IpBikeApplication.sGpsOnly = true;
					IpBikeApplication.setBikeWheelSizeMm(2070);
					mApp.saveGlobalState();
					mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE,mBikeIds[pos]);
				}
				}
			});
			// Kept in mBikeChooser so MSG_SET_BIKE or MSG_CHOOSE_BIKE from the service can dismiss
			// it.
			mBikeChooser = builder.create();
			mBikeChooser.setOwnerActivity(this);
			mBikeChooser.show();
			return;
		}
	}

    /** 
     *  offer known bike list with this sensors id to see if user want to assign it to one of them.
     * @param sensor_id  The is of the sensor they just connected
     */
    public void doChooseBike(int sensor_id) {
		
        // Lists the non-retired bikes that already use this sensor so the user can pick one. When
        // none match, no dialog is shown.
        mBikeChooser = null;
	
		final String title = getString( R.string.start_sensor_title);
		final Cursor bikesList = getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION
				, "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, "_id DESC");
		int matched_bike_count = 0;
		String[] bikes=null;

		if ( (bikesList != null) && (bikesList.getCount() > 0) ) {
			int bike_list_count = bikesList.getCount();
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				// Columns 3 to 7 hold the bike's sensor ids, and a bike matches if any of them
				// equals sensor_id. The second pass uses the same test so the arrays line up with
				// the count.
				if ( (bikesList.getInt(3) == sensor_id) || (bikesList.getInt(4) == sensor_id) || (bikesList.getInt(5) == sensor_id) || (bikesList.getInt(6) == sensor_id) || (bikesList.getInt(7) == sensor_id) ) {
					matched_bike_count++;
				}
				bikesList.moveToNext();
			}
			bikes = new String[matched_bike_count ];
			mBikeIds = new int[matched_bike_count ];
			mBikedatesStatsIds = new int[matched_bike_count ];
			int match_i = 0;
			// moveToFirst and for loop of moveToNext.
			bikesList.moveToFirst();
			for (int i=0; i<bike_list_count;i++) {
				if ( (bikesList.getInt(3) == sensor_id) || (bikesList.getInt(4) == sensor_id) || (bikesList.getInt(5) == sensor_id) || (bikesList.getInt(6) == sensor_id) || (bikesList.getInt(7) == sensor_id) ) {
					Logger.debug("BIKE_CHOOSER_LIST :{} Name :{}",match_i,bikesList.getString(1));
					bikes[match_i ] = bikesList.getString(1);
					mBikeIds[match_i ] = bikesList.getInt(0);
					mBikedatesStatsIds[match_i ] = bikesList.getInt(21);
					match_i++;
				}
				bikesList.moveToNext();
			}
		}
		if ( bikesList != null ) {
			bikesList.close();
		}
		Logger.info("doChooseBike sensor Id: {} sensor_id_count: {}",sensor_id,matched_bike_count);

		// Construct and show dialog
		if ( matched_bike_count != 0 ) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setItems(bikes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dlg, int pos) {
					try {
						dlg.dismiss();
					} catch (IllegalArgumentException e) {
						Logger.error("bike_chooser_2",e);
					}
					Logger.info("bike_chooser_2 selected :{}",pos);
					mBikeChooser= null;
					IpBikeApplication.setBikeId( mBikeIds[pos], mBikedatesStatsIds[pos]);
				mApp.saveGlobalState();
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SET_BIKE,mBikeIds[pos]);
				}
			});
			mBikeChooser = builder.create();
			mBikeChooser.setOwnerActivity(this);
			mBikeChooser.show();
		}

    }

	/**
	 * ask about running dynamics. value is at the moment a dummy.
	 * 
	 * @param value
	 */
	public void doEnableRd(int value) {
		// OK asks the service to start running dynamics on the heart rate monitor, and either
		// button clears mEnableRdChooser.
		final String title = getString( R.string.start_running_dynamics_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setMessage(R.string.start_running_dynamics_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				try {
					dlg.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("mEnableRdChooser",e);
				}
				Logger.info("mEnableRdChooser OK");
				mEnableRdChooser = null;
				mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_START_RD_ON_HRM,0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				try {
				dlg.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("mEnableRdChooser",e);
				}
					Logger.info("mEnableRdChooser cancel");
					mEnableRdChooser = null;
			}
		});
		// Marked done before showing, so further capable-HRM messages do not reopen the dialog
		// this session.
		mDoneEnableRdChooser = true;
		mEnableRdChooser = builder.create();
		mEnableRdChooser.setOwnerActivity(this);
		mEnableRdChooser.show();
	}

    /* Routing dialog display methods */

    /**
     * Shows the waypoint message dialog.
     *
     * @param wp_name name of the wp reached.
     * @param wp_cmt comment from the waypoint.
     * @param wp_desc description from the waypoint.
     */
    public void doWaypointDialog(String wp_name, String wp_cmt, String wp_desc) {
        /* now show the dialog box */
        mWpDialog = new Dialog(mCtxt);

        // A new dialog is created for each waypoint. MainIncomingHandler dismisses any earlier one
        // before calling this method.
        mWpDialog.setContentView(R.layout.dialog_route_message);

        ((TextView) mWpDialog.findViewById(R.id.textTitle)).setText(wp_name);
        TextView te = (TextView) mWpDialog.findViewById(R.id.textInstructions);
        String cmt = "";
        String desc = "";
        if (wp_name == null) wp_name = "";
        if (wp_cmt != null) cmt = wp_cmt;
        if (wp_desc != null) desc = wp_desc;
        // Comment and description are shown once if they are equal, otherwise on two lines. Null
        // values become empty text.
        if (cmt.equals(desc)) {
        	te.setText(cmt);
        } else {
        	te.setText(cmt+"\n"+desc);
        }

        ((Button) mWpDialog.findViewById(R.id.ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            mWpDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("mWpDialog",e);
                        }
                        Logger.info("mWpDialog OK");
                        mWpDialog = null;

                        // Compatibility.
                        if (Build.VERSION.SDK_INT < 17) {
                            // manually dismiss callback.
                            mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_WP_DIALOG_DISMISSED);
                        }
                    }
                });
        // Message styles 3 and above make the dialog non-cancelable, so only OK or a cancel
        // message from the service closes it.
        mWpDialog.setCancelable(IpBikeApplication.sWpMessageStyle < 3);
        
		if ( android.os.Build.VERSION.SDK_INT >= 17) {
			mWpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
					Logger.info("mWpDialog onDismiss");
					mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_WP_DIALOG_DISMISSED);
				}
			});
		}
        mWpDialog.setOwnerActivity(this);
        Logger.info("showing mWpDialog name {} cmt {} desc {}",wp_name,cmt,desc);
        mWpDialog.show();
        // The service is told the dialog is showing. Dismissal is reported back by the dismiss
        // listener, or by the OK button before API 17.
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_WP_DIALOG_SHOWING);

        // Style 2 closes the dialog by itself after 5 seconds.
        if ( IpBikeApplication.sWpMessageStyle == 2) {
        	mStartSensorsBt.postDelayed(mDismissWpDialog, 5000);
        }
    }

    /**
     * Shows the route found / route lost dialog.
     */
    public void doOffRouteDialog(int onOff) {
    	// A nonzero onOff means the route has been matched again, and zero means it was lost.
    	String msg;
    	
    	// The same layout as the waypoint dialog, with only a title.
    	if ( onOff != 0 ) {
    		msg = getString(R.string.route_match_found);
    	} else {
    		msg = getString(R.string.route_match_lost);
    	}

        /* now show the dialog box */
        mOffRouteDialog = new Dialog(mCtxt);

        mOffRouteDialog.setContentView(R.layout.dialog_route_message);

        ((TextView) mOffRouteDialog.findViewById(R.id.textTitle)).setText(msg);
        ((TextView) mOffRouteDialog.findViewById(R.id.textInstructions)).setText("");

        ((Button) mOffRouteDialog.findViewById(R.id.ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            mOffRouteDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("mOffRouteDialog",e);
                        }
                        Logger.info("mOffRouteDialog OK");
                        mOffRouteDialog = null;

                        // Compatibility.
                        if (Build.VERSION.SDK_INT < 17) {
                            // manually dismiss callback.
                            mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_ROUTE_DIALOG_DISMISSED);
                        }
                    }
                });
        mOffRouteDialog.setCancelable(IpBikeApplication.sOffRouteWarningStyle < 3);
        
		if ( android.os.Build.VERSION.SDK_INT >= 17) {
			mOffRouteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
					Logger.info("mOffRouteDialog onDismiss");
					mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_ROUTE_DIALOG_DISMISSED);
					}
			});
		}
        mOffRouteDialog.setOwnerActivity(this);
        Logger.info("showing mOffRouteDialog found {}",onOff);
        mOffRouteDialog.show();
        mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_ROUTE_DIALOG_SHOWING);

        // Auto close the dialog when the route is found again or when the warning style asks for it
        if ( (onOff == 1) || ( IpBikeApplication.sOffRouteWarningStyle == 2)) {
        	// For example onOff 1 always closes by itself, while onOff 0 does so only with warning
        	// style 2.
        	mStartSensorsBt.postDelayed(mDismissOffRouteDialog, 5000);
        }
    }

	/**
	 * @param calibrating the m_calibrating to set
	 */
	public void setCalibrating(boolean calibrating) {
		m_calibrating = calibrating;
	}

	/**
	 * Needs the service or a trip running; otherwise a spoken toast is shown.
	 */
	public void CalibrateDialog() {
		if ( (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)
				|| (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) ) { 
			// With a real power sensor, the sensor is asked to calibrate and the result arrives
			// through mCalibrateReceiver.
			if( IpBikeApplication.sRealPowerSensor ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.calibrate_title);
				builder.setMessage(R.string.calibrate_msg);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						Logger.trace("Asking sensor to Calibrate.");
						// Wait for calibration result.
						m_calibrating = true;
						mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_CALIBRATE_POWER);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				});
    
				Dialog dialog = builder.create();
				dialog.setOwnerActivity(this);
				dialog.show();
			} else {
				// Virtual power calibration
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Without one, a virtual power run is started and a non-cancelable stop dialog
				// follows straight away.
				builder.setTitle(R.string.vp_calibration_title);
				builder.setMessage(R.string.vp_calibrate_msg_start);
				builder.setPositiveButton(R.string.vp_calibrate_start, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							Logger.trace("Starting of coasting.");
							// Wait for calibration result.
							m_calibrating = true;
							mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_CALIBRATE_VIRTUAL_POWER_START);
							CalibrateDialogVpStop();
						}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				});
	    
				Dialog dialog = builder.create();
				dialog.setOwnerActivity(this);
				dialog.show();
			}
		} else {
			// Not active trip.
			mApp.talkingToast(R.string.sensor_not_active,true);
		}
	}


	/**
	 * For virtual power with a calibration file, it keeps this run's factors, works out the
	 * combined calibration over the run's folder and offers three choices: apply this run, apply
	 * the combined result, or cancel and delete this run. Otherwise it only reports success or
	 * failure with the magnitude.
	 */
	public void CalibrateResultDialog(boolean success, int margnatude) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DisplayActivity display = this;
		if (!IpBikeApplication.sRealPowerSensor) {
			if (success && (IpBikeApplication.sCalFile != null)) {
				// This run's factors are copied before the combined calculation so the message can
				// show both sets.
				mFileRolling = VirtualPowerGenerator.mCalRollingFactor;
				mFileDrag = VirtualPowerGenerator.mCalDragFactor;
				double calQuality = VirtualPowerGenerator.sLastErrorSquared;

				// The folder holding this run's file is used for the combined calculation.
				File calDir = IpBikeApplication.sCalFile.getParentFile();
				Logger.info("About to work out combined calibration");
				VirtualPowerGenerator.workOutMultiCallibration(calDir, mCtxt,
						false);
				builder.setTitle(R.string.callibration_success_title);
				builder.setMessage(getString(
						R.string.vp_callibration_success_msg, mFileRolling,
						mFileDrag, calQuality,
						VirtualPowerGenerator.mCalRollingFactor,
						VirtualPowerGenerator.mCalDragFactor));
				builder.setPositiveButton(R.string.bt_set_current,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Logger.info("setting current calibration");
								String calNum = IpBikeApplication.sCalFile
										.getParentFile().getName();
								// The folder name is the bike number, and Integer.valueOf throws
								// if it is not numeric.
								int bikeNumber = Integer.valueOf(calNum);
								display.setBikeCalibrationData(mFileRolling,
										mFileDrag, bikeNumber);

								File calDir = IpBikeApplication.sCalFile
										.getParentFile();
								// Only this run's file is kept: every other .csv file in the
								// folder is deleted.
								if (calDir.isDirectory() && calDir.exists()) {
									String[] children = calDir.list();
									for (int i = 0; i < children.length; i++) {
										File child = new File(
												calDir.getPath()
														+ "/"
														+ children[i]);
										if (child.exists()
												&& !child.isDirectory()) {
											if (!child
													.getName()
													.equals(IpBikeApplication.sCalFile
															.getName())) {
												if (children[i]
														.contains(".csv")) {
													Logger.trace(
															"deleting calibration file :{}",
															child.getName());
													child.delete();
												}
											}
										}
									}
								}
								IpBikeApplication.sCalFile = null;
							}
						});
				builder.setNeutralButton(R.string.bt_set_combined,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Logger.info("setting current calibration");
								String calNum = IpBikeApplication.sCalFile
										.getParentFile().getName();
								int bikeNumber = Integer.valueOf(calNum);
								// Applies the combined factors and keeps all run files.
								display.setBikeCalibrationData(
										VirtualPowerGenerator.mCalRollingFactor,
										VirtualPowerGenerator.mCalDragFactor,
										bikeNumber);

								IpBikeApplication.sCalFile = null;
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Logger.info("cancel calibration");
								if (IpBikeApplication.sCalFile != null) {
									IpBikeApplication.sCalFile.delete();
								}
								IpBikeApplication.sCalFile = null;
							}
						});
				// Backing out also deletes this run's file.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Logger.info("onCancel calibration");
						IpBikeApplication.sCalFile.delete();
						IpBikeApplication.sCalFile = null;
					}
				});

			} else {
				builder.setTitle(R.string.callibration_fail_title);
				builder.setMessage(getString(R.string.callibration_fail_msg,
						"" + margnatude));
			}
		} else {
			// Real sensor results only show the outcome and magnitude.
			if (success) {
				builder.setTitle(R.string.callibration_success_title);
				builder.setMessage(getString(R.string.callibration_success_msg,
						"" + margnatude));
			} else {
				builder.setTitle(R.string.callibration_fail_title);
				builder.setMessage(getString(R.string.callibration_fail_msg,
						"" + margnatude));
			}
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Logger.info("Calibration result ok pressed");
						}
					});

		}

		AlertDialog alert = builder.create();
		alert.setOwnerActivity(mCtxt);
		Logger.info("Showing calibration result dialog");
		alert.show();
	}

	/**
	 * Needs the service or a trip running. The three buttons send the lock, unlock and auto
	 * suspension messages.
	 */
	public void SuspensionDialog() {
		if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)
				|| (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON)) {
			// Launch a dialog for to change the rocker settings
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.suspension_setting_title);
			builder.setMessage(R.string.suspension_setting_msg);
			DialogInterface.OnClickListener auto = new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logger.info("Putting sensor to Auto.");
					// suspension auto message
					mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SUSPENSION_AUTO);
				}
			};
			DialogInterface.OnClickListener locked = new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logger.info("Putting sensor to Locked.");
					// suspension locked message
					mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SUSPENSION_LOCK);
				}
			};
			DialogInterface.OnClickListener unlocked = new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logger.info("Putting sensor to unlocked.");
					// suspension unlocked message
					mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_SUSPENSION_UNLOCK);
				}
			};
			// The positive button locks, the negative button unlocks and the neutral button sets
			// auto.
			builder.setPositiveButton(R.string.lock, locked);
			builder.setNegativeButton(R.string.unlock, unlocked);
			builder.setNeutralButton(R.string.auto, auto);

			AlertDialog alert = builder.create();
			alert.setOwnerActivity(this);
			alert.show();
		} else {
			mApp.talkingToast(R.string.sensor_not_active, true);
		}
	}

	/**
	 * Needs the service or a trip running and bike data present. The mode names and current mode
	 * come from the bike data for this light instance.
	 */
	public void lightStateDialog(final int lightId) {
		Logger.info("lightStateDialog instance :{}", lightId);
		if (((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) || (IpBikeApplication
				.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON))
				&& (IpBikeApplication.sBikeData != null)) {
			// Launch a dialog to change the light state
			String raw[] = IpBikeApplication.sBikeData
					.getLightStateList(this, lightId);
			int rawcurrent = IpBikeApplication.sBikeData
					.getLightCurrentState(lightId);
			if (raw != null) {
				for (int i = 0; i < raw.length; i++) {
					Logger.info("{} : {}", i, (raw[i] == null) ? "null"
							: raw[i]);
					// Null names become empty strings so the list can be shown.
					if (raw[i] == null) {
						Logger.error("Light modes entry {} is null", i);
						raw[i] = "";
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.set_light_state);
				builder.setCancelable(true);
				// Preselected row: with isSdlEnabled it is always row 1. Otherwise a positive
				// state moves down one row, so state 2 shows row 3, while 0 and below stay as they
				// are.
				int current = rawcurrent;
				if (IpBikeApplication.isSdlEnabled()) {
					current = 1;
				} else {
					if (current > 0) {
						current += 1;
					}
				}

				builder.setSingleChoiceItems(raw, current,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("light_state_chooser", e);
								}
								Logger.info(
										"Changeing light state to {} for instance {}",
										which, lightId);
								// The clicked row index is passed on as the new state.
								IpBikeApplication.sBikeData.SetLightState(
										DisplayActivity.this, lightId, which);
							}
						});

				Dialog alert = builder.create();
				alert.setOwnerActivity(this);
				alert.show();
			} else {
				Logger.warn("lightStateDialog instance :{} strings null.",
						lightId);
				mApp.talkingToast(R.string.sensor_not_active, true);
			}
		} else {
			Logger.warn("lightStateDialog instance :{} not active.", lightId);
			mApp.talkingToast(R.string.sensor_not_active, true);
		}
	}

	/**
	 * Applies the factors to the virtual power generator at once, then stores them as text in the
	 * bike's database row, addressed by bikeNo.
	 */
	protected void setBikeCalibrationData(double rollingFactor,
			double dragFactor, int bikeNo) {
		VirtualPowerGenerator.mRollingFactor = (float) rollingFactor;
		VirtualPowerGenerator.mDragFactor = (float) dragFactor;

		// Two columns are updated, and the row id is appended to the bike-info URI.
		ContentValues values = new ContentValues(2);
		values.put("rolling_factor", ""
				+ rollingFactor);
		values.put("drag_factor", "" + dragFactor);

		Uri uri = ContentUris.withAppendedId(
				IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bikeNo);
		getContentResolver().update(uri, values, null, null);

	}

	public void CalibrateDialogVpStop() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.vp_calibration_title);
		builder.setMessage(R.string.vp_calibrate_msg_start);
		// Non-cancelable, so the run ends only through the stop button, which sends the stop
		// message.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.vp_calibrate_stop,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Logger.trace("Starting of coasting.");
						// stop calibration message
						mServiceTalker.sendSimpleMessage(IpBikeMainService.MSG_CALIBRATE_VIRTUAL_POWER_STOP);
					}

				});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(this);
		alert.show();

	}

	/**
	 * Shows the stop advice dialog.
	 */
	public void doStopHintDialog() {
		// The ticked checkbox sets sStopHint, which doStartTrip checks before showing this dialog
		// again.
		final Dialog dialog = new Dialog(mCtxt);
		dialog.setContentView(R.layout.stop_advice_dialog);
		dialog.setTitle(R.string.stop_advice_title);

		Button ok = (Button) dialog.findViewById(R.id.button_ok);
		final CheckBox cb = (CheckBox) dialog.findViewById(R.id.checkBox1);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IpBikeApplication.clickFeedback(view);
				IpBikeApplication.sStopHint = cb.isChecked();
				mApp.saveGlobalState();
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Logger.error("doStopHintDialog()", e);
				}
			}
		}); // end of ok onClick

		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * During a trip, opening a menu brings the control buttons forward and closing it brings the
	 * speed line back.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
			mSpeedOnTop = true;
			doSpeedOverlay();
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
			mSpeedOnTop = false;
			doSpeedOverlay();
		}
		return super.onMenuOpened(featureId, menu);
	}


	/**
	 * Routes by view. The map builds its own menu whose labels reflect the current toggle states,
	 * the bottom frame uses WorkoutControls, plots use TripPlotHelper, and anything else is looked
	 * up among the screen items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == mMapView) {
			Logger.debug("onCreateContextMenu");
			menu.setHeaderTitle(R.string.map_option_menu);
			// map context menu ids
			menu.add(0, MENU_PLOT_TOP, 0, R.string.menu_plot_front);
			menu.add(0, MENU_WORKOUT_TOP, 0, R.string.menu_workout_front);
			// The rendering settings entry is shown only while the vector map renderer is in use.
			if (mMapsForgeInUse) {
				menu.add(0, MENU_MAP_SETTINGS, 0,
						R.string.title_mapsforge_rendering_settings);
			}
			if (IpBikeApplication.isDeveloper()) {
				menu.add(0, MENU_FORCE_CRASH, 0, R.string.title_force_crash);
			}
			if (mMapLocked) {
				menu.add(0, MENU_MAP_LOCK_TOGGLE, 0, R.string.menu_unlock);
			} else {
				menu.add(0, MENU_MAP_LOCK_TOGGLE, 0, R.string.menu_lock);
			}
			if (mMapRotate) {
				menu.add(0, MENU_MAP_ROTATE_TOGGLE, 0, R.string.menu_donot_rotate);
			} else {
				menu.add(0, MENU_MAP_ROTATE_TOGGLE, 0, R.string.menu_do_rotate);
			}
			// Night mode is offered only when a tile source is set.
			if (mTileSource >= 0) {
				if (mMapNightMode) {
					menu.add(0, MENU_MAP_NIGHT_MODE_TOGGLE, 0,
							R.string.menu_day_mode);
				} else {
					menu.add(0, MENU_MAP_NIGHT_MODE_TOGGLE, 0,
							R.string.menu_night_mode);
				}
			}
			if (mMapRoute) {
				menu.add(0, MENU_MAP_ROUTE_TOGGLE, 0, R.string.menu_route_off);
			} else {
				menu.add(0, MENU_MAP_ROUTE_TOGGLE, 0, R.string.menu_route_on);
			}
			if (mMapWp) {
				menu.add(0, MENU_MAP_WP_TOGGLE, 0, R.string.menu_wp_off);
			} else {
				menu.add(0, MENU_MAP_WP_TOGGLE, 0, R.string.menu_wp_on);
			}

			// The tile source submenu ids fall in the map family, so onContextItemSelected passes
			// them to setTileSource.
			AddTileSourceMenu(menu, MENU_TILE_SOURCE_ID, true);

		} else if (v == mBottomFrame) {
			mWorkout.onCreateContextMenu(menu, v, menuInfo);
		} else {
			// check Plot
			if (!checkPlotCreateContextMenu(menu, v, menuInfo)) {
				// Screen items are searched only if no plot matched.
				checkScreenCreateContextMenu(menu, v, menuInfo);
			}
		}
	}

	/**
	 * Compares v with every plot view and delegates on a match.
	 */
	public boolean checkPlotCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		boolean found = false;
		for (int i = 0; i < mTripPlot.length; i++) {
			if (v == mTripPlot[i]) {
				mTripPlotHelper.onCreateContextMenu(menu, v, menuInfo);
				found = true;
			}
		}
		return found;
	}

	/**
	 * Fixed map ids are handled first. Everything else is routed by its family byte in the default
	 * branch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Logger.debug("item {}", Integer.toHexString(item.getItemId()));

		// Handle item selection
		switch (item.getItemId()) {
		case MENU_PLOT_TOP: // show plot
			setOnTop(PLOT_ON_TOP);
			return true;
		case MENU_WORKOUT_TOP: // show workout
			setOnTop(WORKOUT_ON_TOP);
			return true;
		// Map toggles flip a field, apply it to the map and persist it with saveMapState.
		case MENU_MAP_LOCK_TOGGLE: // map lock toggle
			mMapLocked = !mMapLocked;
			Logger.info("MENU_MAP_LOCK_TOGGLE {}", mMapLocked);
			saveMapState();
			if (mMapLocked) {
				animateTo();
			}
			return true;
		case MENU_MAP_ROTATE_TOGGLE: // map rotate toggle
			mMapRotate = !mMapRotate;
			Logger.info("MENU_MAP_ROTATE_TOGGLE {}", mMapRotate);
			if (!mMapRotate) {
				setBearing(0.0f);
			}
			saveMapState();
			return true;
		case MENU_MAP_ROUTE_TOGGLE: // map route toggle
			mMapRoute = !mMapRoute;
			Logger.info("MENU_MAP_ROUTE_TOGGLE {}", mMapRoute);
			if (mMapRoute) {
				enableRouteOverlay(true);
				mMapView.invalidate();
			} else {
				disableRouteOverlay();
			}
			saveMapState();
			return true;
		case MENU_MAP_WP_TOGGLE: // map waypoint toggle
			mMapWp = !mMapWp;
			Logger.info("MENU_MAP_WP_TOGGLE {}", mMapWp);
			if (mMapWp) {
				enableWpOverlay();
				mMapView.invalidate();
			} else {
				disableWpOverlay();
				mMapView.invalidate();
			}
			saveMapState();
			return true;
		case MENU_MAP_NIGHT_MODE_TOGGLE: // map night mode toggle
			mMapNightMode = !mMapNightMode;
			Logger.info("MENU_MAP_NIGHT_MODE_TOGGLE {}", mMapNightMode);
			setNightMode(mMapNightMode);
			saveMapState();
			return true;
		case MENU_MAP_SETTINGS: // mapsforge rendering preferences
			startActivity(new Intent(mCtxt.getString(R.string.key_mapsforge_rendering_settings))
					.setClass(mCtxt, PreferencesFromXml.class));
			return true;
		// throw null raises a NullPointerException. The entry is offered only to developers.
		case MENU_FORCE_CRASH: // force crash
			// deliberately crash with a NullPointerException
			throw null;
		case MENU_TILE_SOURCE_ID: // tile source submenu
			Logger.info("MENU_TILE_SOURCE_ID");
			mMapView.invalidate();
			return true;
		default:
			// Unmatched ids are routed by family: 0x02 to tile sources, 0x01 to the plots, 0x03 to
			// workout and 0x04 to screen items. Any other family is not handled.
			if ((item.getItemId() & MENU_ITEM_MASK) == 0x02000000) {
				return setTileSource(item.getItemId());
			}
			if ((item.getItemId() & MENU_ITEM_MASK) == 0x01000000) {
				return mTripPlotHelper.onContextItemSelected(item);
			}
			if ((item.getItemId() & MENU_ITEM_MASK) == 0x03000000) {
				return mWorkout.onContextItemSelected(item);
			}
			if ((item.getItemId() & MENU_ITEM_MASK) == MENU_SCREEN_BASE) {
				return doScreenOnContextItemSelected(item);
			}
			return false;
		}
	}

	/**
	 * True when the screen's bottom frame is set to the map.
	 */
	public boolean ismMapOnTop() {
		return mScreen.mBottomFrameType == MAP_ON_TOP;
	}

	@Override
	public void setOnTop(int bottomFrameType) {
		// Marks the screen edited so the frame choice is saved with it.
		mScreen.mBottomFrameType = bottomFrameType;
		// Mark For Auto save on exit.
		mEdited = true;
		SetupBottomFrame();
	}


    /**
     * Finds the edit panel views and attaches the text watchers and button listeners. Checkbox and
     * spinner listeners are attached in setEditControls.
     */
    public void findEditControls() {
        mScrollView = (ScrollView) findViewById( R.id.custom_main_scroll);
        mEditControls = (LinearLayout) findViewById(R.id.edit_controls);
        mHaveMainSensorCb = (CheckBox) findViewById( R.id.main_sensors_cb);
        mHaveMainBtsCb = (CheckBox) findViewById( R.id.have_main_controls_cb);
        mHaveLapButtonCb = (CheckBox) findViewById( R.id.have_lap_button_cb);
        mSeperateLapButtonCb = (CheckBox) findViewById( R.id.seperate_lap_button_cb);
        mOverlayMainBtsCb = (CheckBox) findViewById( R.id.overlay_controls_cb);
        mHaveWhatBtsCb = (CheckBox) findViewById( R.id.have_what_controls_cb);
        mHaveBottomFrameCb = (CheckBox) findViewById( R.id.have_map_plot_workout_cb);
        mMainSensorWideCb = (CheckBox) findViewById( R.id.main_sensors_wide_cb);
        mMainBtsWideCb = (CheckBox) findViewById( R.id.main_controls_wide_cb);
        mMainControlsLeftCb = (CheckBox) findViewById( R.id.speed_controls_on_left_cb);
        mMapPercentageControls  = (LinearLayout) findViewById( R.id.left_pain_percentage_layout);
        mMapLeftCb = (CheckBox) findViewById( R.id.map_plot_workout_is_left_cb);
        mMapPainPercentage  = (EditText) findViewById( R.id.left_pain_percentage);
        // The watcher applies valid split percentages to mScreen as soon as they are typed.
        mMapPainWatcher = new PercentageTextWatcher(mMapPainPercentage);
        mMapPainPercentage.addTextChangedListener(mMapPainWatcher);
        mScreenName = (EditText) findViewById( R.id.screen_name);
        mWatcher = new FileNameTextWatcher(mScreenName);
        mScreenName.addTextChangedListener(mWatcher);
        // Instance state saving is turned off for the name field, so a stale name is not restored
        // over the one setEditControls writes.
        mScreenName.setSaveEnabled(false);
        Logger.trace("mScreenName found content '{}'",mScreenName.getText());
        mDisplayEditButtons = (LinearLayout) findViewById( R.id.display_edit_buttons);
        mDeleteScreenBt = (Button) findViewById( R.id.display_delete);
        mAddGroupBt  = (Button) findViewById( R.id.display_add_group);
        mMoveLeftBt  = (Button) findViewById( R.id.display_move_left);
        mMoveRightBt  = (Button) findViewById( R.id.display_move_right);
        mHorizontalSplit = (LinearLayout) findViewById( R.id.horizontal_split);
        mLeftPain = (LinearLayout) findViewById( R.id.left_pain);

        mPowerStyle = (Spinner) findViewById(R.id.power_style_spinner);
        mSpeedStyle = (Spinner) findViewById(R.id.speed_style_spinner);

        mDeleteScreenBt.setOnClickListener(mDeleteScreenBtListener);
        mAddGroupBt.setOnClickListener(mAddGroupBtListener);
        mMoveLeftBt.setOnClickListener(mMoveLeftBtListener);
        mMoveRightBt.setOnClickListener(mMoveRightBtListener);
    }

    /**
     * Brings the edit panel in line with mScreen. Portrait shows the separate lap option, and
     * landscape shows the width, split and map side options. Enable rules follow the flags:
     * overlay needs sensors shown and some buttons, delete needs more than one screen, and the
     * move buttons are disabled at the list ends.
     */
    public void setEditControls() {
        if (!mEdited) {
            if (checkScreenValidity()) {
                // The name field shows the file name up to the first dot, so road.txt becomes
                // road. This is skipped while edits are pending so typed text is kept.
                String[] name = mScreen.mFile.getName().split("\\.");
                String text = mScreen.mFile.getName();
                if (name.length > 0) {
                    text = name[0];
                }
                Logger.trace("setEditControls mScreenName '{}'",text);
                mScreenName.setText(text);
            }
        }
        if (mEditing) {
            mEditControls.setVisibility(View.VISIBLE);
            // In portrait, the separate lap option is enabled only when a lap button exists.
            if (IpBikeApplication.isPortrait()) {
                mMainSensorWideCb.setVisibility(View.GONE);
                mMainBtsWideCb.setVisibility(View.GONE);
                mMainControlsLeftCb.setVisibility(View.GONE);
                mSeperateLapButtonCb.setVisibility(View.VISIBLE);
                mSeperateLapButtonCb.setEnabled(mScreen.mHaveLapButton);
                mMapPercentageControls.setVisibility(View.GONE);
                mMapLeftCb.setVisibility(View.GONE);
            } else {
                // In landscape, the width options need a bottom frame and at least one group.
                boolean haveBottomFrame = mScreen.mHaveBottomFrame && (mScreen.mGroups.size() > 0);
                mSeperateLapButtonCb.setVisibility(View.GONE);
                mMainSensorWideCb.setVisibility(View.VISIBLE);
                mMainSensorWideCb.setEnabled(haveBottomFrame && mScreen.mHaveSensorsNow);
                mMainBtsWideCb.setVisibility(View.VISIBLE);

                // The button width option also needs some buttons, and is disabled when the
                // buttons are overlaid on the speed frame.
                mMainBtsWideCb.setEnabled(haveBottomFrame && (mScreen.mHaveMainControlButtons || mScreen.mHaveWhatButtons) && !(mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons));
                mMainControlsLeftCb.setVisibility(View.GONE);

                mMainSensorWideCb.setChecked(mScreen.mSensorsWide);
                mMainBtsWideCb.setChecked(mScreen.mMainBtsWide);
                mMainControlsLeftCb.setChecked(mScreen.mMainControlsLeft);
                mMapPercentageControls.setVisibility(View.VISIBLE);
                mMapLeftCb.setVisibility(View.VISIBLE);
                mMapLeftCb.setChecked(mScreen.mMapIsLeft);
                mMapPainPercentage.setText(""+mScreen.mMapPainPercentage);
            }
            mHaveMainSensorCb.setChecked(mScreen.mHaveSensorsNow);
            mHaveMainBtsCb.setChecked(mScreen.mHaveMainControlButtons);
            mHaveLapButtonCb.setChecked(mScreen.mHaveLapButton);
            mSeperateLapButtonCb.setChecked(mScreen.mSeperateLapButton);
            mOverlayMainBtsCb.setChecked(mScreen.mOverlayMainControlButtons);
            mHaveWhatBtsCb.setChecked(mScreen.mHaveWhatButtons);
            // Overlay needs main or period buttons and the speed frame shown.
            mOverlayMainBtsCb.setEnabled((mScreen.mHaveMainControlButtons || mScreen.mHaveWhatButtons) && mScreen.mHaveSensorsNow);
            mHaveBottomFrameCb.setChecked(mScreen.mHaveBottomFrame);

            mMainSensorWideCb.setChecked(mScreen.mSensorsWide);
            mMainBtsWideCb.setChecked(mScreen.mMainBtsWide);
            mMainControlsLeftCb.setChecked(mScreen.mMainControlsLeft);

            // For example, with three screens at index 0, delete and move right are enabled and
            // move left is disabled.
            mDeleteScreenBt.setEnabled(mScreenFiles.size() > 1);
            mAddGroupBt.setEnabled(true);
            mMoveLeftBt.setEnabled(mFileIndex > 0);
            mMoveRightBt.setEnabled(mFileIndex < (mScreenFiles.size() - 1));

            mHaveMainSensorCb.setOnCheckedChangeListener(mHaveMainSensorCbListener);
            mHaveMainBtsCb.setOnCheckedChangeListener(mHaveMainBtsCbListener);
            mHaveLapButtonCb.setOnCheckedChangeListener(mHaveLapButtonCbListener);
            mSeperateLapButtonCb.setOnCheckedChangeListener(mSeperateLapButtonCbListener);
            mHaveWhatBtsCb.setOnCheckedChangeListener(mHaveWhatBtsCbListener);
            mOverlayMainBtsCb.setOnCheckedChangeListener(mOverlayMainBtsCbListener);
            mHaveBottomFrameCb.setOnCheckedChangeListener(mHaveBottomFrameCbListener);
            mMainSensorWideCb.setOnCheckedChangeListener(mMainSensorWideCbListener);
            mMainBtsWideCb.setOnCheckedChangeListener(mMainBtsWideCbListener);
            mMainControlsLeftCb.setOnCheckedChangeListener(mMainControlsLeftCbListener);
            mMapLeftCb.setOnCheckedChangeListener(mMapLeftCbListener);

            // The spinners are set to the stored styles after their listeners are attached.
            mPowerStyle.setOnItemSelectedListener(m_power_style_listener);
            mPowerStyle.setSelection(mScreen.mPowerStyle);

            mSpeedStyle.setOnItemSelectedListener(m_speed_style_listener);
            mSpeedStyle.setSelection(mScreen.mSpeedStyle);

        } else {
            mEditControls.setVisibility(View.GONE);
        }
    }

    /**
     * perm deletes the file and discards edits. Otherwise edits are saved and only the list entry
     * is removed. The screen at the same index, or the new last one, is then loaded and shown.
     */
    public void doScreenDelete(boolean perm) {
        Logger.info("doScreenDelete Perm :{} filename :{}", perm, mScreen.mFile.getName());
        // Clearing mEdited first keeps the deleted file from being written again.
        if(perm) {
            // Don't save the file after this.
            mEdited = false;
            mApp.deleteFile(mScreen.mFile);
        } else {
            // save out our edits before dropping the screen from the list.
            checkSaveScreen();
        }
        // remove this file from list.
        mScreenFiles.remove(mScreen.mFile);

        // For example, deleting index 2 of three leaves two entries, so the index moves to 1 and
        // the display slides back. Deleting index 0 loads the new index 0 and slides forwards.
        if(mFileIndex >= mScreenFiles.size()) {
            // we are off the end move to last file
            mFileIndex = mScreenFiles.size() - 1;
            mScreen.removeViews();
            mScreen.load(mScreenFiles.get(mFileIndex));
            switchDisplay(false);
        } else {
            // we are still in list load current index
            mScreen.removeViews();
            mScreen.load(mScreenFiles.get(mFileIndex));
            switchDisplay(true);
        }
    }

    /**
     * Finds the slot whose view was long-pressed and records its path in
     * IpBikeApplication.display_group, display_line and display_item for
     * doScreenOnContextItemSelected. Main slots are searched first and use -1 for group and line.
     */
    public boolean checkScreenCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ItemSlot item;
        Integer group = 0;
        Integer line = 0;
        Integer lineitem = 0;

        if(mScreen == null) return false;

        // check mainitems
        if (mScreen.mMainItems != null) {
            // A main slot builds its menu with the main-line flag and no line size.
            for (int j = 0; j < mScreen.mMainItems.size(); j++) {
                item = mScreen.mMainItems.get(j);
                if(v == item.mView) {
                    lineitem = j;
                    IpBikeApplication.display_group = -1;
                    IpBikeApplication.display_line = -1;
                    IpBikeApplication.display_item = lineitem;
                    Logger.debug("checkScreenCreateContextMenu :{} :{} :{}", group, line, lineitem );
                    return doMenuAddItem(menu, item, true, false, 0);
                }
            }
        }
        // Search all non main items
        Group mainLogicGroup;
        Line mainLogicLine;
        // Group slots pass their line's fixed-width flag and size, so the menu can offer only the
        // size changes still allowed.
        for (int i = 0; i < mScreen.mGroups.size(); i++) {
            group = i; // save for when we need it
            mainLogicGroup = mScreen.mGroups.get(i);
            for (int z = 0; z < mainLogicGroup.mLines.size(); z++) {
                line = z; // save for when we need it
                mainLogicLine = mainLogicGroup.mLines.get(z);
                for (int j = 0; j < mainLogicLine.mItems.size(); j++) {
                    item = mainLogicLine.mItems.get(j);
                    if(v == item.mView) {
                        lineitem = j;
                        IpBikeApplication.display_group = group;
                        IpBikeApplication.display_line = line;
                        IpBikeApplication.display_item = lineitem;
                        Logger.debug("checkScreenCreateContextMenu :{} :{} :{}", group, line, lineitem );
                        return doMenuAddItem(menu, item, false, mainLogicLine.mLineFixedWidth, mainLogicLine.mLineSize);
                    }
                }
            }
        }
        return false;
    }



    /**
     * Builds the item context menu. The item's own action appears only when its sensor is
     * available and the service or a trip is running, and the editing entries appear only when
     * idle. Always returns true.
     */
    public boolean doMenuAddItem(ContextMenu menu, ItemSlot item, boolean is_main_line, boolean fixed_width, int line_size) {
        SubMenu effect_menu;
        int effectsCount;
        // Some items are only offered when the matching sensor is available and the service is running.
        if (null != item.mItem) {
            if (null != item.mItem.mOnContextItemSelected) {
                // Each sensor-specific action is shown only when that sensor is available and the
                // service is on or a trip is active.
                if(item.mItem.mOnContextItemSelected == Item.mAltitudeSet) {
                    if(IpBikeApplication.sHasPressureSensor && IpBikeApplication.sUsePressureSensorForAltitude
                            && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, MENU_SCREEN_CUSTOM_MENU, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mCallibrate) {
                    if(IpBikeApplication.isPowerAvailable() && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, MENU_SCREEN_CUSTOM_MENU, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mSetLightState) {
                    if(IpBikeApplication.isLightAvailable() && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, MENU_SCREEN_CUSTOM_MENU, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mSuspensionControl) {
                    if(IpBikeApplication.isSusAvailable() && ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON) || (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) ) ) menu.add(0, MENU_SCREEN_CUSTOM_MENU, 0, item.mItem.mContextId);
                } else if(item.mItem.mOnContextItemSelected == Item.mTogglePaceSpeed) {
                    // The pace/speed toggle appears only when the slot follows the global units
                    // (mUnits < 0).
                    if (item.mUnits < 0 ) menu.add(0, MENU_SCREEN_CUSTOM_MENU, 0, item.mItem.mContextId);
                } else {
                    menu.add(0, MENU_SCREEN_CUSTOM_MENU, 0, item.mItem.mContextId);
                }
            }
        }
        // Main slots offer the period dialog when the screen has no period buttons.
        if (is_main_line && !mScreen.mHaveWhatButtons) {
            menu.add(0, MENU_SCREEN_TIMEFRAME_DIALOG, 0, R.string.timeframe_what_dialog);
        }

        // All layout and appearance editing is offered only while idle.
        if (MyMainState.IDLE == IpBikeApplication.getMainState()) {
            menu.add(0, MENU_SCREEN_CHANGE_ITEM, 0, R.string.menu_change_item);
            menu.add(0, MENU_SET_STYLE, 0, R.string.menu_set_edit_style);

            // One entry serves as both start and end of copy mode.
            if (mCopyStyle == null) {
                menu.add(0, MENU_SCREEN_COPY_THIS_ITEM_STYLE, 0, R.string.menu_copy_this_style);
            }
            else {
                menu.add(0, MENU_SCREEN_COPY_THIS_ITEM_STYLE, 0, R.string.menu_end_copy_this_style);
            }

            if (!is_main_line) {
                // Line sizes run from -1, the largest, to -7, the smallest. Bigger is offered
                // below -1 and smaller above -7.
                if(line_size < -1)menu.add(0, MENU_SCREEN_LINE_BIGGER, 0, R.string.menu_line_bigger);
                if(line_size > -7)menu.add(0, MENU_SCREEN_LINE_SMALLER, 0, R.string.menu_line_smaller);

                if(fixed_width) {
                    menu.add(0, MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH, 0,R.string.fixed_width_off);
                } else {
                    menu.add(0, MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH, 0,R.string.fixed_width_on);
                }
                if (null != item.mItem && ( null != item.mItem.mGetStringDisplayEval || null != item.mItem.mGetStringDisplayUserDefined))
                    menu.add(0, MENU_SCREEN_USER_EXPR, 0, R.string.menu_user_expr);
            }

            Menu sub_menu;
            // Counts the entries that change what the item shows: period, range zone, instance,
            // units and expression.
            effectsCount = 0;
            // Count effects and sub menus
            if(null != item.mItem) {
                    if (null != item.mItem)
                        if(item.mItem.isWhatStyle) effectsCount++;
                    if(item.mItem.isRangeBased()) effectsCount++;
                    if(item.mItem.isMultiInstance()) effectsCount++;
                    if (null != item.mItem) {
                        if (null != item.mItem.mUnitsChoice) effectsCount++;
                    }
            }
            if(null != item.mItem)
                if (null != item.mItem)
                    if(null != item.mItem.mGetStringDisplayEval) {
                        effectsCount++;
                    }
            // With two or more such entries they go into a submenu, otherwise straight into the
            // menu. For example a range-based, multi-instance item gets the submenu.
            if(effectsCount >= 2) {
                // We have >= 2 add it as a sub menu .
                effect_menu = menu.addSubMenu(0, 0, 0, R.string.menu_what_details);
                sub_menu = effect_menu;
            } else {
                sub_menu = menu;
            }
            if (null != item.mItem)
                if(item.mItem.isWhatStyle) sub_menu.add(0, MENU_SCREEN_CHANGE_WHAT, 0, R.string.menu_change_timeframe);
            if(null != item.mItem && item.mItem.isRangeBased()) sub_menu.add(0, MENU_SET_RANGE_ZONE, 0, R.string.menu_change_range_zone);
            if(null != item.mItem && item.mItem.isMultiInstance()) sub_menu.add(0, MENU_SET_INSTANCE, 0, R.string.menu_change_instance);
            if(null != item.mItem && null != item.mItem.mUnitsChoice) sub_menu.add(0, MENU_SCREEN_CHANGE_UNITS, 0, R.string.unit_select_dialog);

            // Add and delete exist only for group lines, because main slots are fixed.
            if (!is_main_line) {
                // add sub menu with delete/add
                SubMenu sub;
                sub = menu.addSubMenu(0, 0, 0, R.string.menu_add_delete);
                sub.add(0, MENU_SCREEN_DELETE_ITEM, 0, R.string.menu_delete_item);
                sub.add(0, MENU_SCREEN_ADD_ITEM, 0, R.string.menu_add_item);
                sub.add(0, MENU_SCREEN_ADD_LINE, 0, R.string.menu_add_line);
                sub.add(0, MENU_SCREEN_ADD_GROUP, 0, R.string.menu_add_group);
            }

            // add sub menu with appearance options
            SubMenu sub;
            // Appearance overrides are offered for every slot while idle.
            sub = menu.addSubMenu(0, 0, 0, R.string.menu_override_appearance);
            sub.add(0, MENU_SCREEN_DEFAULT_APEARANCE, 0, R.string.menu_style_default );
            sub.add(0, MENU_SCREEN_TEXT_COLOR, 0, R.string.menu_text_color);
            sub.add(0, MENU_SCREEN_BACKGROUND_COLOR, 0, R.string.menu_background_color);
            sub.add(0, MENU_SCREEN_BORDER_COLOR, 0, R.string.menu_border_color);
            sub.add(0, MENU_SCREEN_LABEL_COLOR, 0, R.string.menu_label_color);
            sub.add(0, MENU_SCREEN_UNIT_COLOR, 0, R.string.menu_units_color);
            sub.add(0, MENU_SCREEN_CUSTOM_LABLE, 0, R.string.menu_custom_label);
            sub.add(0, MENU_SCREEN_POSITION_LABLES, 0, R.string.menu_label_position);
            sub.add(0, MENU_SCREEN_POSITION_UNITS, 0, R.string.menu_unit_position);
        }
        return true;
    }


	/**
	 * 
	 * @param item contains parameters to identify the item
	 * @return true if the item was found
	 */
	public boolean doScreenOnContextItemSelected(MenuItem item) {
		// Resolves the slot from the display_* indexes, then acts on the entry picked. Structural
		// edits set reposition for a rebuild, and item changes set change_item to launch
		// ItemChooserActivity, whose result myOnResume applies. Returns whether the slot was
		// found.
		final int id = item.getItemId();
		boolean change_item = false;
		boolean reposition = false;
		int display_group = IpBikeApplication.display_group;
		int display_line = IpBikeApplication.display_line;
		int display_item = IpBikeApplication.display_item;

		Group group = null;
		boolean group_ok = false;
		Line line = null;
		boolean line_ok = false;
		ItemSlot it = null;
		boolean it_ok = false;

        // The entry number is used only in logs.
        int menuIndex = (id & MENU_SCREEN_SUB_MENU_MASK) >> MENU_SCREEN_SUB_MENU_SHIFT;

        Logger.debug("doScreenOnContextItemSelected :{} :{} :{} :-{}",display_group,display_line,display_item,menuIndex);

		// A non-negative path addresses a group item; -1 for group and line addresses a main slot.
		// Indexes past the end leave it_ok false.
		if ( (display_group>=0) && (display_line>=0) && (display_item>=0) ) {
			if ( display_group < mScreen.mGroups.size() ) {
				group = mScreen.mGroups.get(display_group);

				group_ok = true;
				if ( group_ok && (display_line < group.mLines.size()) ) {
					line = group.mLines.get(display_line);
					line_ok = group_ok | line != null;
					if ( line_ok && (display_item < line.mItems.size()) ) {
						it = line.mItems.get(display_item);
						it_ok = line_ok | it != null;
					}
				}
			}
		} else if ( (display_group==-1) && (display_line==-1) && (mScreen.mMainItems != null)) {
			// Main slots have no group or line, so the line-based entries below are only offered
			// for group items.
			if ( display_item < mScreen.mMainItems.size() ) {
				it = mScreen.mMainItems.get(display_item);
				it_ok = true;
			}
		}
		if ( it_ok ) {
			// The mask keeps the family and entry bits and drops the low byte.
			switch ( id & 0x7f007f00 ) {
				case MENU_SCREEN_CHANGE_ITEM : {
					// pick a new item for this slot
					change_item = true;
					break;
				}
	    		// The new empty slot goes right after the pressed one, and the chooser fills it
	    		// in. This needs a group line, which is why the entry is only offered for group
	    		// items.
	    		case MENU_SCREEN_ADD_ITEM : {
					Logger.debug("MENU_SCREEN_ADD_ITEM :{} :{} :{}",display_group,display_line,display_item);
					ItemSlot new_it = new ItemSlot(this);
					display_item++;
					line.mItems.add(display_item,new_it);
					new_it.configureSize(line.mLineSize,line.mLineFixedWidth);
					change_item = true;
					break;
	    		}
	    		case MENU_SCREEN_DELETE_ITEM : {
	    			Logger.debug("MENU_SCREEN_DELETE_ITEM :{}:{}:{}",display_group,display_line,display_item);
					doItemAnalitics("DisplayActivity_delete_item", display_group, display_line, display_item);
					// Removing the last item also removes its line, and removing the last line
					// removes the group.
					line.mItems.remove(it);
					if ( line.mItems.size() == 0 ) {
						group.mLines.remove(line);
						if ( group.mLines.size() == 0 ) {
							mScreen.mGroups.remove(group);
						}
					}
					reposition = true;
	    			break;
	    		}
	    		case MENU_SCREEN_ADD_LINE : {
		    		// The new line copies the pressed line's size and goes right below it. The
		    		// group switches to multi-line style 1, and the chooser fills the line's first
		    		// item.
		    		Line new_l = new Line(this);
		    		new_l.mLineSize = line.mLineSize;
		    		new_l.configureSize();
		    		Logger.debug("MENU_SCREEN_ADD_LINE :{}:{}:{} size:{}",display_group,display_line,display_item,new_l.mLineSize);
		    		display_line++;
		    		group.mLines.add(display_line,new_l);
		    		group.mMultiLineStyle = 1;
		    		change_item = true;
		    		display_item = 0;
		    		break;
		    	}
	    		case MENU_SCREEN_ADD_GROUP : {
		    		// The new group goes right after the pressed one. The chooser then targets its
		    		// first line and item.
		    		Group new_g = new Group(this);
		    		Logger.debug("MENU_SCREEN_ADD_LINE :{}:{}:{}",display_group,display_line,display_item);
		    		display_group++;
					mScreen.mGroups.add(display_group,new_g);
		    		change_item = true;
		    		display_line = 0;
		    		display_item = 0;
		    		break;
		    	}
	    		case MENU_SCREEN_LINE_BIGGER : {
		    		Logger.debug("MENU_SCREEN_LINE_BIGGER :{}:{}:{}",display_group,display_line,display_item);
		    		// The size is clamped at -1. The rebuild still runs if nothing changed.
		    		if ( line.mLineSize < -1 ) {
		    			line.mLineSize++;
		    		}
		    		reposition = true;
		    		line.configureSize();
		    		break;
		    	}
	    		case MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH : {
		    		Logger.debug("MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH :{}:{}:{}",display_group,display_line,display_item);
		    		// Fixed width is stored per line, and configureSize applies it.
		    		line.mLineFixedWidth = !line.mLineFixedWidth;
		    		reposition = true;
		    		line.configureSize();
		    		break;
		    	}
	    		case MENU_SCREEN_LINE_SMALLER : {
		    		Logger.debug("MENU_SCREEN_LINE_SMALLER :{}:{}:{}",display_group,display_line,display_item);
		    		if ( line.mLineSize > -7 ) {
		    			line.mLineSize--;
		    		}
		    		reposition = true;
		    		line.configureSize();
		    		break;
		    	}
	    		
	    		case MENU_SCREEN_CUSTOM_MENU : {
	    			Logger.debug("MENU_SCREEN_CUSTOM_MENU :{}:{}:{}",display_group,display_line,display_item);
	    			// Runs the item's own action, such as altitude, calibration or light state,
	    			// for this slot's instance.
	    			it.mItem.OnContextItemSelected(this, it.mInstance);
	    			break;
	    		}
	    		
	    		case MENU_SCREEN_CHANGE_WHAT : {
					Logger.debug("MENU_SCREEN_CHANGE_WHAT :{}:{}:{}",display_group,display_line,display_item);

                    mItemForWhat = it;
					int curent = 0;
                    // For example mWhat 1 (trip) preselects row 2.
                    if ( it.mWhat < 0 ) {
                        // the global setting (-1) is the last option
                        curent = 5;
                    } else {
                        curent = 3 - it.mWhat;

                        // values 0..3 are listed in reverse order, 4 keeps its own position
                        if ( it.mWhat == 4 ) {
                            curent = 4;
                        }
                    }
					Logger.trace("doing MENU_SCREEN_CHANGE_WHAT curent :{} it.mWhat :{}",curent,it.mWhat);

                    String[] whatChoice = { getString(R.string.bt_all), getString(R.string.bt_bike), getString(R.string.bt_trip), getString(R.string.bt_lap), getString(R.string.bt_lap_m1), getString(R.string.global_setting) };

					AlertDialog.Builder whatChooserDlgBuilder = new AlertDialog.Builder(this);
					whatChooserDlgBuilder.setTitle(R.string.timeframe_what_dialog);
					whatChooserDlgBuilder.setCancelable(true);
					whatChooserDlgBuilder.setSingleChoiceItems(whatChoice, curent,
					    new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	try {
					        		dialog.dismiss();
					        	} catch (IllegalArgumentException e) {
					        		Logger.error("what_chooser", e);
								}
                                // Inverse of the row mapping above. Row 5 stores -1, meaning the
                                // slot follows the global period.
                                switch (which) {
                                    case 0:
                                        mItemForWhat.mWhat = 3;
                                        break;
                                    case 1:
                                        mItemForWhat.mWhat = 2;
                                        break;
                                    case 2:
                                        mItemForWhat.mWhat = 1;
                                        break;
                                    case 3:
                                        mItemForWhat.mWhat = 0;
                                        break;
                                    case 4:
                                        mItemForWhat.mWhat = 4;
                                        break;
                                    case 5:
                                        mItemForWhat.mWhat = -1;
                                        break;
                                }
								// The slot refreshes its value and display straight away.
								mItemForWhat.updateViews();
								mItemForWhat.setupItemDisplay();

								mEdited = true;
					        }
					    }
					);
					mTimeFrameChooser = whatChooserDlgBuilder.create();
		            mTimeFrameChooser.setOwnerActivity(this);
		            mTimeFrameChooser.show();
					break;
	    		}

	    		case MENU_SCREEN_COPY_THIS_ITEM_STYLE : {
	    			// Holding a style makes later item clicks apply it, and choosing the entry
	    			// again ends copy mode.
	    			if ( mCopyStyle == null ) {
						Logger.debug("MENU_SCREEN_COPY_THIS_ITEM_STYLE :{}:{}:{} set style_name '{}'",display_group,display_line,display_item,it.mIss.mUserName);
			    		mCopyStyle = it.mIss;
	    				mApp.MyToast(getString(R.string.copy_style_mode_on), false);
	    			} else {
						Logger.debug("MENU_SCREEN_COPY_THIS_ITEM_STYLE :{}:{}:{} set style_name '{}'",display_group,display_line,display_item,it.mIss.mUserName);
			    		mCopyStyle = null;
	    				mApp.MyToast(getString(R.string.copy_style_mode_off), false);
	    			}
	    			break;
	    		}

	    		case MENU_SCREEN_TEXT_COLOR : // text colour
	    			mIt = it;
	    			if ( it != null ) {
		    			// The picker opens with the current colour made opaque and no alpha
		    			// slider.
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmForgroundColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		                mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								mIt.setmForgroundColor(color);
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("text_colour", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}

	    			break;
	    		case MENU_SCREEN_BACKGROUND_COLOR : // background colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmBackgroundColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
		        		mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								mIt.setmBackgroundColor(color);
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("background_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}
	    			break;
	    		case MENU_SCREEN_BORDER_COLOR : // border colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmBorderColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								mIt.setmBorderColor(color);
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("border_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}

					break;
	    		case MENU_SCREEN_POSITION_LABLES : // label position
	    		case MENU_SCREEN_POSITION_UNITS : // unit position
	    			mIt = it;
	    			if ( it != null ) {
	    				// Positions offered: labels use the first 10 table entries and units all
	    				// 11. The row whose value matches the stored position is preselected, and
	    				// row 0 is used if none matches.
	    				int positions = 11;
	    				int position = 51;
	    				final int[] position_values = {
	    						0,
	    						51,
	    						49,
	    						53,
	    						19,
	    						17,
	    						21,
	    						83,
	    						81,
	    						85,
	    						0x100
	    				};
	    				// Each branch reads the stored position for its own target.
	    				if ( id == MENU_SCREEN_POSITION_LABLES ) {
	    					position = it.getLabelPosition();
	    					positions = 10;
	    				} else if ( id == MENU_SCREEN_POSITION_UNITS ) {
	    					position = it.getUnitPosition();
	    				}
	    				String [] posNames = getResources().getStringArray(R.array.item_positions);
	    				String [] postionChoice = new String[positions];
	    				int curent = 0;
	    				// Rows are named from the item_positions array in table order.
	    				for ( int i = 0 ; i < positions ; i++ ) {
	                        if ( (position == position_values[i])  ) {
	                        	curent = i;
	                        }
	    					postionChoice[i] = posNames[i];
	    				}
						AlertDialog.Builder timeFrameDialogBuilder = new AlertDialog.Builder(this);
						timeFrameDialogBuilder.setTitle(R.string.select_position);
						timeFrameDialogBuilder.setCancelable(true);
						timeFrameDialogBuilder.setSingleChoiceItems(postionChoice, curent,
						    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	try {
						        		dialog.dismiss();
						        	} catch (IllegalArgumentException e) {
						        		Logger.error("position_chooser", e);
									}

                                    if ( id == MENU_SCREEN_POSITION_LABLES ) {
                                        // The stored value is the chosen table value ORed with
                                        // 0x1000000.
                                        mIt.setmLabelPosition( 0x1000000 | position_values[which] );
                                        Logger.info("Label positions set to {}", Integer.toHexString(position_values[which] ));
                                    } else if ( id == MENU_SCREEN_POSITION_UNITS ) {
                                        Logger.info("Unit positions set to {}", Integer.toHexString( position_values[which] ));
                                        mIt.setmUnitPosition( 0x1000000 |position_values[which] );
                                    }
                                    mIt.setupItemDisplay();

									mEdited = true;
                                }
						    }
						);
		    			mPositionChooser = timeFrameDialogBuilder.create();
						mPositionChooser.setOwnerActivity(this);
						mPositionChooser.show();
	    			}
					break;
	    		case MENU_SCREEN_LABEL_COLOR : // label colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmLabelColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								// keep the top alpha bits of the old colour
								mIt.setmLabelColor( ( color & 0x1FFFFFF | (mIt.getmLabelColor() & 0xfe000000)) );
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("label_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}
					break;
	    		case MENU_SCREEN_UNIT_COLOR : // unit colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmUnitColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								// Same split as the label colour: bits 25 to 31 come from the old
								// colour and bits 0 to 24 from the pick. For example old
								// 0xFE000000 and pick 0xFF123456 store 0xFF123456.
								mIt.setmUnitColor( ( color & 0x1FFFFFF | (mIt.getmUnitColor() & 0xfe000000)) );
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("unit_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}
					break;
				case MENU_SCREEN_DEFAULT_APEARANCE : // default appearance
	    			mIt = it;
	    			if ( it != null ) {
	    				// Default appearance replaces every override on this slot.
	    				it.setDefaultApearance();
	    				mIt.setupItemDisplay();
		                mEdited = true;
	    			}
					break;
	    		case MENU_SCREEN_CUSTOM_LABLE : // custom text
	    			mIt = it;
	    			if ( it != null ) {
	    				CustomTextDialog(it);
	    			}
	    			break;
	    		case MENU_SCREEN_CHANGE_UNITS: {
    				Logger.debug("MENU_SCREEN_CHANGE_UNITS :{}:{}:{}",display_group,display_line,display_item);

					// Only items with a unit choice list reach here.
					if ( it.mItem.mUnitsChoice != null ) {
						mItemForUnits = it;
						// Row 0 is the global setting, so mUnits -1 maps to row 0 and unit n to
						// row n + 1. The first name in mUnitsChoice is replaced by the global
						// label.
						int curent = it.mUnits + 1;
						Logger.trace("doing MENU_SCREEN_CHANGE_UNITS curent :{}",curent);
						String [] unitChoice = new String[it.mItem.mUnitsChoice.length];
						for ( int i = 0 ; i < it.mItem.mUnitsChoice.length ; i++ ) {
							unitChoice[i] = it.mItem.mUnitsChoice[i];
						}
						// the first choice stands for the global setting
						unitChoice[0] = getString(R.string.global_setting);

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						dialogBuilder.setTitle(R.string.unit_select_dialog);
						dialogBuilder.setCancelable(true);
						dialogBuilder.setSingleChoiceItems(unitChoice, curent,
						    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	try {
						        		dialog.dismiss();
						        	} catch (IllegalArgumentException e) {
						        		Logger.error("unit_chooser", e);
									}
					            	// Stores row - 1, so row 0 stores -1, the global units.
					            	mItemForUnits.mUnits = which-1;
									mItemForUnits.updateViews();
									mItemForUnits.setupItemDisplay();
					                mEdited = true;
						        }
						    }
						);
						mUnitsChooser = dialogBuilder.create();
						mUnitsChooser.setOwnerActivity(this);
						mUnitsChooser.show();
					}
					break;
				}
				case MENU_SET_RANGE_ZONE: {
					Logger.debug("MENU_SET_RANGE_ZONE :{}:{}:{}",display_group,display_line,display_item);
					mItemForRangeZone = it;
					int curent = it.mInstance;
					// Zone boundaries come from the active bin handler for this item's range
					// index. Without a handler, only a warning is logged.
					NewBinHandeler h = AllBinHandelers.getActiveBinner(this).getNewBinHandler( it.mItem.mRangeIndex );
					if ( h != null ) {
						int nrZones = h.getBinCount();
						int SdDataBaseRangeIndex = it.mItem.mRangeIndex;
						String [] unitChoice = new String[nrZones];
                        float conv = 1.0f;

                        // Range index 3 is scaled by the speed factor, and index 6 by 39.37008 for
                        // imperial units or 100 otherwise. Every other index is left as it is.
                        switch ( SdDataBaseRangeIndex ) {
                            case 3:
                                conv = (float)UnitsHelperBase.getsToSpeedFactor();
                                break;
                            case 6:
                                if ( UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL ) {
                                    conv = 39.37008f;
                                } else {
                                    conv = 100.0f;
                                }
                                break;
                            default:
                                conv = 1.0f;
                                break;

                        }
						// For example a maximum of 0.45 with factor 100 is shown as "<= 45".
						for ( int i = 0; i < nrZones; i++ ) {
							float max = h.getBinMax(i);
							int value = toScaledInt(max , conv);
							unitChoice[i] = getString(R.string.wse_target_zone_prompt) + " " + i + " : <= " + value;
						}
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						dialogBuilder.setTitle(R.string.menu_change_range_zone);
						dialogBuilder.setCancelable(true);
						dialogBuilder.setSingleChoiceItems(unitChoice, curent,
						    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	try {
						        		dialog.dismiss();
						        	} catch (IllegalArgumentException e) {
						        		Logger.error("range_zone_chooser", e);
									}
									Logger.info("Changeing range {} zone to {}",mItemForRangeZone.mItem.mRangeIndex,which);
					            	// The chosen zone is stored in mInstance.
					            	mItemForRangeZone.mInstance = which;
					            	mItemForRangeZone.updateViews();
									mItemForRangeZone.setupItemDisplay();
					                mEdited = true;
						        }
						    }
						);
						mRangeZoneChooser = dialogBuilder.create();
						mRangeZoneChooser.setOwnerActivity(this);
					    mRangeZoneChooser.show();
					} else {
						Logger.warn("Bin handler for range index {} null",it.mItem.mRangeIndex);
					}
					break;
				}
				case MENU_SET_INSTANCE: {
					Logger.debug("MENU_SET_INSTANCE :{}:{}:{}",display_group,display_line,display_item);
					mItemForInstance = it;
					int curent = it.mInstance;
					// Labels are 1-based for 0-based instances: instance 0 shows as 1.
					int nrInstances = it.mItem.getMaxInstance();
					String [] instanceChoice = new String[nrInstances];
					for ( int i = 0; i < nrInstances; i++ ) {
						instanceChoice[i] = getString(R.string.instance_select,""+(i+1));
					}
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(R.string.menu_change_instance);
					dialogBuilder.setCancelable(true);
					dialogBuilder.setSingleChoiceItems(instanceChoice, curent,
					    new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	try {
					        		dialog.dismiss();
					        	} catch (IllegalArgumentException e) {
					        		Logger.error("instance_chooser", e);
								}
								Logger.info("Changeing instance {} to {}",mItemForInstance.mInstance,which);
		                    	mItemForInstance.mInstance = which;
		                		mItemForInstance.updateViews();
								mItemForInstance.setupItemDisplay();
				                mEdited = true;
					        }
					    }
					);
					mInstanceChooser = dialogBuilder.create();
					mInstanceChooser.setOwnerActivity(this);
				    mInstanceChooser.show();
					break;
				}
				case MENU_SCREEN_TIMEFRAME_DIALOG:
				    doWhatDialog();
				    break;
				case MENU_SET_STYLE:
				{
					Logger.info("MENU_SET_STYLE :{}:{}:{}",display_group,display_line,display_item);

					// The path is stored again so onActivityResult and myOnResume find the slot.
					IpBikeApplication.display_group = display_group;
					IpBikeApplication.display_line = display_line;
					IpBikeApplication.display_item = display_item;
					mEdited = true;

	    			Logger.debug("doing_style_chooser :{}:{}:{} Id:{}",display_group,display_line,display_item,4);
			        Intent i = new Intent(Intent.ACTION_PICK, null);

                    i.setClass(mCtxt, StyleChooserActivity.class);

                    if ( it.mStyleName != null ) {
						i.putExtra("CURRENT_NAME", it.mStyleName);
					}
                    String itemName = null;
                    if ( it.mItem != null ) {
                        itemName = it.mItem.mName;
                    }
                    if ( itemName != null ) {
                        i.putExtra("ITEM_NAME", itemName);
                    }

					// The result comes back with SCREEN_CHANGE_STYLE.
					mCtxt.startActivityForResult(i, SCREEN_CHANGE_STYLE);

					break;
				}
				case MENU_EDIT_STYLE:
				{
					Logger.info("MENU_EDIT_STYLE :{}:{}:{}",display_group,display_line,display_item);

					IpBikeApplication.display_group = display_group;
					IpBikeApplication.display_line = display_line;
					IpBikeApplication.display_item = display_item;
					mEdited = true;

	    			Logger.debug("doing_style_edit :{}:{}:{} Id:{}",display_group,display_line,display_item,id);
			        Intent i = new Intent(Intent.ACTION_EDIT, null);

                    i.setClass(mCtxt, StyleChooserActivity.class);

                    if ( it.mStyleName != null ) {
						i.putExtra("CURRENT_NAME", it.mStyleName);
					}
                    String itemName = null;
                    if ( it.mItem != null ) {
                        itemName = it.mItem.mName;
                    }
                    if ( itemName != null ) {
                        i.putExtra("ITEM_NAME", itemName);
                    }

					// The edit is started without a result code, so no result comes back here.
					mCtxt.startActivity(i);

					break;
				}
				case MENU_SCREEN_USER_EXPR: // user defined item edit
				{
					int pos = -1;

					mIt = it;
					if ( it != null ) {

						// User-defined items open their editor at their list position, and other
						// expression items get the inline dialog.
						if ( it.mItem.mGetStringDisplayUserDefined != null ) {
							pos = ItemUserDef.getUserDefItemPos(mIt.mItem.mName);
							Logger.info("Starting edit of '{}' at pos; {}", mIt.mItem.mName, pos);
							Uri uri = ContentUris.withAppendedId(UdiEditor.CONTENT_URI_ITEM_INFO, pos);

				    		Intent i = new Intent(Intent.ACTION_EDIT, uri);
				    		i.setClass(mCtxt, UdiEditor.class);

				    		mCtxt.startActivity(i);
						} else {
							UserExprDialog(mIt);
						}
					}
					break;
	    		}

	    		default:
					break;

	    	}

			// Stores the path after any shift made by add item, add line or add group, so the
			// chooser result lands in the new slot.
			if ( change_item ) {

				IpBikeApplication.display_group = display_group;
				IpBikeApplication.display_line = display_line;
				IpBikeApplication.display_item = display_item;
				
				mEdited = true;
				
				Logger.debug("doing_item_chooser :{}:{}:{} Id:{}",display_group,display_line,display_item,3);
		        Intent i = new Intent(Intent.ACTION_PICK, null);
				i.setClass(mCtxt, ItemChooserActivity.class);

				mCtxt.startActivityForResult(i, SCREEN_CHANGE_ITEM);
			}

			// Structural edits rebuild the layout and the edit controls.
			if ( reposition ) {
				mEdited = true;
				// Rebuild to calculate new positions.
				positionDisplayFromScreen();
				
				// Setup buttons to show real changes.
				setEditControls();
			}
		} else {
			Logger.error("Failed to find item to apply menu option :{} :{} :{} :-{}",display_group,display_line,display_item,menuIndex);
		}
		
		// Tells onContextItemSelected whether the menu was handled.
		return it_ok;
	}


    /**
     * Handles the dialog box for setting a custom label for the Item in the specified slot
     * 
     * @param itemSlot
     *            which Item slot to set the label for.
     */
    public void CustomTextDialog(ItemSlot itemSlot) {
        // The field starts with the slot's current label. The OK handler writes through mIt, so
        // callers set mIt to this slot first.
        final ItemSlot slot = itemSlot;
        final String name = getString(R.string.menu_custom_label);
        String msg = getString(R.string.custom_label_msg);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setMessage(msg);
        builder.setCancelable(true);

        final EditText input = new EditText(this);
        input.setText(slot.mLabelOveride);
        input.setSingleLine();
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString();
                // Only a changed label marks the screen edited and redraws the slot.
                if (!text.equals(mIt.mLabelOveride)) {
                    mIt.mLabelOveride = text;
                    mEdited = true;
                    mIt.setupItemDisplay();
                }
                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    Logger.error("CustomTextDialog", e);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                } catch (final IllegalArgumentException e) {
                    Logger.warn("custom lable dialog cancel exception", e);
                }
            }
        });
        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /*
     * Handles the dialog box for setting a Item expression for the specified Item Slot.
     * @param itemSlot which Item slot to set the expression for.
     */
    public void UserExprDialog(ItemSlot itemSlot) {
        // The OK and promote handlers write through mIt, so callers set mIt to this slot first.
        final ItemSlot slot = itemSlot;
        final String name = getString(R.string.menu_user_expr);
        final String msg = getString(R.string.user_expr_msg);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setCancelable(true);

        // Expression debugging is turned off while editing.
        ItemUserDef.setDebugExpression(false);
        final LayoutInflater factory = getLayoutInflater();
        final View expr_layout = factory.inflate(R.layout.user_expression_layout, null);
        final EditText input = (EditText) expr_layout.findViewById(R.id.user_expression);
        final TextView suggestions = (TextView) expr_layout.findViewById(R.id.sugesstions);
        final TextView errorText = (TextView) expr_layout.findViewById(R.id.error_text);

        // The watcher checks the expression as it is typed, using the suggestion and error views.
        UserExprTextWatcher watcher = new UserExprTextWatcher(mCtxt, input, suggestions, errorText, null);
        input.addTextChangedListener(watcher);
        input.setText(slot.getUserExpr());
        suggestions.setText(msg);

        builder.setView(expr_layout);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString();
                if (!text.equals(mIt.getUserExpr())) {
                    long start = System.nanoTime();
                    mIt.setUserExpr(text);
                    long end = System.nanoTime();
                    Logger.info("Parse expr took {}ms", (end - start) / 1000000.0d);
                    mEdited = true;
                    mIt.setupItemDisplay();
                }
                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    Logger.error("UserExprDialog", e);
                }
            }
        };
        DialogInterface.OnClickListener promote = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString();
                if (!text.equals(mIt.getUserExpr())) {
                    long start = System.nanoTime();
                    mIt.setUserExpr(text);
                    long end = System.nanoTime();
                    Logger.info("Parse expr took {}ms", (end - start) / 1000000.0d);
                    mEdited = true;
                    mIt.setupItemDisplay();
                }
                // Promote also creates a new user-defined item from the text, saves it and opens
                // the editor at the last index of the user item list.
                ItemUserDef item = ItemUserDef.getNewUserDefItem();
                Logger.info("promoting expr to user item '{}'", item.mName);
                item.setEvalString(text);
                item.save();

                // Now tell user def editor to do it's thing.
                Uri uri = UdiEditor.CONTENT_URI_ITEM_INFO.buildUpon().appendPath("" + (ItemUserDef.getUserDefItemList().size() - 1)).build();
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.setClass(mCtxt, UdiEditor.class);
                mCtxt.startActivity(intent);

                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    Logger.error("UserExprDialog", e);
                }
            }
        };
        builder.setPositiveButton(R.string.bt_ok, ok);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                } catch (final IllegalArgumentException e) {
                    Logger.warn("User Expr dialog cancel exception", e);
                }
            }
        });
        builder.setNeutralButton(R.string.promote_user_expr, promote);

        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /*
     * Tell the user how to unlock the screen.
     */
    public void doUnlockDialog() {
        // Starts tap detection for the 5 seconds until mDismissUnlockDialog closes the dialog and
        // stops detection again.
        String title = getString(R.string.screen_unlock_title);
        String msg = getString(R.string.screen_unlock_msg);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        if (mTapDetector != null) {
            Logger.info("UnlockDialog Starting mTapDetector");
            mTapDetector.start();
        }
        mUnlockDialog = builder.create();
        mUnlockDialog.setOwnerActivity(this);
        // Make the dialog hide after a time
        mStartSensorsBt.postDelayed(mDismissUnlockDialog, 5000);
        mUnlockDialog.show();
    }

    /**
     * Applies a rename from the name field, then saves if edited. It is called on pause, before
     * trips and before every screen change.
     */
    public void checkSaveScreen() {
        String text = mScreenName.getText().toString();
        // While the field holds a forbidden character, the first text the watcher saw is used
        // instead.
        if (mWatcher.mInError) {
            Logger.info("checkSaveScreen inError original {} base was {}", mWatcher.mOriginal, text);
            text = mWatcher.mOriginal;
        }
        if ((text != null) && (text.length() > 0)) {
            // Something is there
            File screenFile;
            try {
                String[] tokens = mScreen.mFile.getName().split("\\.");
                String base_name = mScreen.mFile.getName();
                if (tokens.length > 0) {
                    base_name = tokens[0];
                }

                // For example, file road.txt with field text hills marks the screen edited and
                // moves it to the hills file at the same list position.
                if (!base_name.equals(text)) {
                    Logger.info("checkSaveScreen saving new :{} was :{}", text, mScreen.mFile.getName());
                    // A default screen's file is deleted when the screen is renamed.
                    if (mScreen.mFile.getName().startsWith("default")) {
                        mScreen.mFile.delete();
                    }
                    mEdited = true;
                    // need to name change.
                    screenFile = mApp.GetScreenFile(".txt", text, IpBikeApplication.isPortrait());
                    // When no file is returned, the screen keeps its old file.
                    if (screenFile != null) {
                        // lastIndexOf finds the current entry, and the new file is inserted at the
                        // same index so the order is kept.
                        int index = mScreenFiles.lastIndexOf(mScreen.mFile);
                        if (index >= 0) {
                            mScreenFiles.remove(mScreen.mFile);
                            mScreen.mFile = screenFile;
                            mScreenFiles.add(index, mScreen.mFile);
                        }
                    }
                }

            } catch (Exception e) {
                if (mScreen.mFile != null) {
                    Logger.error("checkSaveScreen error fn :{} base_name {}", mScreen.mFile.getName(), text, e);
                }
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "loadScreensList", null);
            }
        }
        // Only a dirty screen is written, and the flag is cleared afterwards.
        if (mEdited) {
            mScreen.save();
            mEdited = false;
        }
    }

    /**
     * Rebuilds mScreenFiles from the JSON list for the current orientation and skips missing
     * files. An empty list creates and saves a default screen. The saved index is clamped to 0
     * when past the end, and the screen at the index is loaded and marked unedited.
     */
    public void loadScreensList() {
        File screenList = mApp.GetScreenFile(".txt", "screens_list", IpBikeApplication.isPortrait());
        FileInputStream in = null;
        mScreenFiles = new ArrayList<File>();
        if ((screenList != null) && screenList.exists()) {
            try {
                in = new FileInputStream(screenList);
                JsonReader screensJsonReader = null;
                screensJsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                // Lenient reading accepts slightly malformed list files.
                screensJsonReader.setLenient(true);
                readScreensListJson(screensJsonReader);
            } catch (final FileNotFoundException e) {
                Logger.error("loadScreensList file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "loadScreensList", null);
            } catch (final UnsupportedEncodingException e) {
                Logger.error("loadScreensList Json file:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "loadScreensList", null);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (final IOException e) {
                    Logger.error("Close error with '{}'", screenList.getName());
                }
            }
        }
        // An empty list, whether from a missing file, unreadable data or only missing screens,
        // gets one default screen, and the saved index points at it.
        if (mScreenFiles.isEmpty()) {
            // need to make a default screen
            Logger.warn("loadScreensList list empty making default");
            mScreen = new Screen(this, mApp);
            File screenFile = mApp.GetScreenFile(".txt", null, IpBikeApplication.isPortrait());
            mScreen.mFile = screenFile;
            mScreen.save();
            mScreenFiles.add(screenFile);
            // and point the screen index at it
            if (IpBikeApplication.isPortrait()) {
                IpBikeApplication.sPortraitScreenIndex = 0;
            } else {
                IpBikeApplication.sLandscapeScreenIndex = 0;
            }
            mApp.saveGlobalState();
        }
        if (IpBikeApplication.isPortrait()) {
            mFileIndex = IpBikeApplication.sPortraitScreenIndex;
            Logger.debug("screen isPortrait index {}", mFileIndex);
        } else {
            mFileIndex = IpBikeApplication.sLandscapeScreenIndex;
            Logger.debug("screen isLandscape index {}", mFileIndex);
        }
        // An index past the end falls back to the first screen.
        if (mFileIndex >= mScreenFiles.size()) {
            mFileIndex = 0;
            mApp.saveGlobalState();
        }

        SharedPreferences settings = getSharedPreferences("IpBikePrefs", 0);
        boolean added_navigation_screen = settings.getBoolean("added_navigation_screen", false);
        // The navigation screen is added to portrait lists once, tracked by the
        // added_navigation_screen flag.
        if ((!added_navigation_screen) && IpBikeApplication.isPortrait() && (screenList != null)) {
            // Then we want to add the navigation screen to the end of the list.
            File screens = screenList.getParentFile();
            mApp.copyInitalFile(screens, "portrait", "navigation_map.txt");
            File navigation_screen = mApp.GetScreenFile(".txt", "navigation_map", IpBikeApplication.isPortrait());
            // It is not added twice if the list already holds it.
            if (!mScreenFiles.contains(navigation_screen)) mScreenFiles.add(navigation_screen);
            Logger.info("Added in the navigation_map screen.");
            saveScreensList();
            SharedPreferences.Editor conf = settings.edit();
            conf.putBoolean("added_navigation_screen", true);
            SharedPreferencesCompat.apply(conf);
        }
        // The screen is always loaded from the list, so mScreen matches mFileIndex.
        mScreen = new Screen(this, mScreenFiles.get(mFileIndex), mApp);
        mEdited = false;
    }

    public void setEdited(boolean edited) {
        mEdited = edited;
    }

    public boolean isEdited() {
        return mEdited;
    }

    /**
     * Reads an array of names. Errors stop reading but keep the entries already added.
     */
    public void readScreensListJson(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // read in the individual Screen files.
                String fn = reader.nextString();

                // Each name is cut at the first dot and resolved again, so road.txt goes through
                // GetScreenFile(".txt", "road").
                String[] tokens = fn.split("\\.");
                if (tokens.length > 0) {
                    fn = tokens[0];
                }
                if (fn != null) {
                    File screenFile = mApp.GetScreenFile(".txt", fn, IpBikeApplication.isPortrait());
                    // Missing files are reported and skipped.
                    if ((screenFile == null) || !screenFile.exists()) {
                        if (screenFile != null) {
                            Logger.error("readScreensListJson file none existant :{}", screenFile.getAbsolutePath());
                            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "sf", "readScreensListJson fn: " + fn, null);
                        } else {
                            Logger.error("readScreensListJson file none existant :{}", fn);
                            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "sf", "readScreensListJson", null);
                        }
                    } else {
                        mScreenFiles.add(screenFile);
                        Logger.debug("readScreensListJson got screen file :{}", fn);
                    }
                } else {
                    Logger.error("readScreensListJson null string");
                    AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "fn", "readScreensListJson", null);

                }
            }
            reader.endArray();
        } catch (final IOException e) {
            Logger.error("DisplayActivity::readScreensListJason error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "readScreensListJason", null);

        } catch (final IllegalStateException e) {
            Logger.error("DisplayActivity::readScreensListJason error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "readScreensListJason", null);
        }
    }

    /**
     * Writes the names of mScreenFiles as a JSON array. It then stores mFileIndex as the
     * orientation's screen index, even if writing failed.
     */
    public void saveScreensList() {
        File screenList = mApp.GetScreenFile(".txt", "screens_list", IpBikeApplication.isPortrait());
        JsonWriter screenJsonWriter = null;
        if (screenList != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(screenList);
                screenJsonWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                writeScreensListJson(screenJsonWriter);
                screenJsonWriter.close();
            } catch (final FileNotFoundException e) {
                Logger.error("saveScreenlist file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "saveScreenlist", null);
            } catch (final UnsupportedEncodingException e) {
                Logger.error("saveScreenlist file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "saveScreenlist", null);
            } catch (final IOException e) {
                Logger.error("saveScreenlist file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "saveScreenlist", null);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (final IOException e) {
                    Logger.error("Close error with '{}'", screenList.getName());
                }
            }
            // The index is saved per orientation, so portrait and landscape each remember their
            // own screen.
            if (IpBikeApplication.isPortrait()) {
                IpBikeApplication.sPortraitScreenIndex = mFileIndex;
            } else {
                IpBikeApplication.sLandscapeScreenIndex = mFileIndex;
            }

        }
    }

    /**
     * Null entries are skipped, and only names are written, not paths.
     */
    public void writeScreensListJson(JsonWriter writer) {
        try {
            writer.beginArray();
            for (File screen : mScreenFiles) {
                if (screen == null) {
                    // ignore
                } else {
                    Logger.trace("writeScreensListJson :{}", screen.getName());
                    writer.value(screen.getName());
                }
            }
            writer.endArray();
        } catch (final IOException e) {
            Logger.error("writeScreensListJason Json error:", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "writeScreensListJson", null);
        }
    }

    /**
     * Clears the speed frame listeners and adds them again for the current screen.
     */
    public void doSpeedFrameListeners() {
        if (mScreen == null) {
            Logger.error("doSpeedFrameListeners mScreen == null");
            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "mScreen", "doSpeedFrameListeners", null);
        } else {
            mSpeedFrame.setOnClickListener(null);
            mSpeedFrame.setOnTouchListener(null);
            // A click that toggles the overlay is wanted when sensors are shown with overlaid
            // buttons and either main or period buttons exist. The period-button branch below
            // covers the second case.
            boolean addPress = (mScreen.mHaveMainControlButtons && mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons);
            if (mScreen.mHaveWhatButtons) {
                // we have the what buttons no long press
                mSpeedFrame.setOnLongClickListener(null);
                // with sensors and overlaid main control buttons a press is still wanted
                if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
                    addPress = true;
                }
            } else {
                mSpeedFrame.setOnLongClickListener(m_on_speed_long_click_listener);
            }
            // The click is added only during an active trip.
            if (addPress && IpBikeApplication.MyMainState.TRIP_ACTIVE == IpBikeApplication.getMainState()) {
                mSpeedFrame.setOnClickListener(m_on_speed_click_listener);
            }
        }
    }


	/**
	 * Lays out the main screen views according to the current Screen settings.
	 */
	public void positionDisplayFromScreen() {
		// Empties every container and places the rows in order for the current orientation. It
		// then sets visibility, the speed frame listeners and the button state.
		if (mScreen == null ) {
			Logger.error("positionDisplayFromScreen mScreen == null");
			AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity","mScreen","positionDisplayFromScreen",null);
			return;
		}
		// Passes the power style on to the application.
		if (mScreen != null) {
			IpBikeApplication.sPowerStyle = mScreen.mPowerStyle;
		}

		// Marks the map as repositioning for the whole rebuild. The flag is cleared at the end.
		if (mOsmv != null) {
			mOsmv.setRepositioning(true);
		}

		if (checkScreenValidity()) {
			Logger.trace("positionDisplayFromScreen name :{}", mScreen.mFile.getName());
		}

		// Every container is emptied first, so each row can be placed again with safeAdd.
		if (mCustomMainLayout != null) {
			mCustomMainLayout.removeAllViews();
		}
		if (mMainControlLine != null) {
			mMainControlLine.removeAllViews();
		}
		if (mHorizontalSplit != null) {
			mHorizontalSplit.removeAllViews();
		}
		if (mLeftPain != null) {
			mLeftPain.removeAllViews();
		}
		
		// The height matchers are removed before rebuilding. Landscape may add
		// mRightViewHeightMatcher again.
		if (mObserver.isAlive()) {
			mObserver.removeGlobalOnLayoutListener(mRightViewHeightMatcher);
			mObserver.removeGlobalOnLayoutListener(mBottomViewHeightMatcher);
		}

		// The edit panel is always the first child.
		safeAdd(mCustomMainLayout, mEditControls, 0);
		
		// Portrait order: edit panel, buttons unless overlaid, period buttons, speed frame, the
		// group view at mScreenLayoutPos, the bottom frame and the menu line. For example main
		// buttons and a speed frame with nothing overlaid put the buttons at 1, the speed frame at
		// 2 and the groups at 3.
		if (IpBikeApplication.isPortrait()) {
			mHorizontalScreen = false;
			
			if (mCustomTopButtonsLayout != null) {
				mCustomTopButtonsLayout.removeAllViews();
			}
			if (mCustomLineLap != null) {
				mCustomLineLap.removeAllViews();
			}

			// The start and stop buttons are placed first in the top row.
			if (mScreen.mHaveMainControlButtons) {
				safeAdd(mCustomTopButtonsLayout, mStartSensorsBt);
				safeAdd(mCustomTopButtonsLayout, mStartTripBt);
			}
			if (mScreen.mHaveLapButton) {
                // The lap button joins the top row or gets its own row.
                if (!mScreen.mSeperateLapButton) {
                    safeAdd(mCustomTopButtonsLayout, mTripLapBt);
                } else {
                    safeAdd(mCustomLineLap, mTripLapBt);
                }
			}
            int pos = 1;
            // next free position in the main control line when the buttons overlay the speed frame
            int controlPos = 0;
			// Overlaid buttons go into the main control line over the speed frame. Otherwise they
			// become rows of the main layout.
			if (mScreen.mHaveMainControlButtons || mScreen.mHaveLapButton) {
				if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
					safeAdd(mMainControlLine,mCustomTopButtonsLayout,0);
					controlPos = 1;
					if (mScreen.mSeperateLapButton) {
						safeAdd(mMainControlLine, mCustomLineLap, 1);
						controlPos++;
					}
				} else {
					safeAdd(mCustomMainLayout, mCustomTopButtonsLayout,pos);
					pos++;
					if (mScreen.mSeperateLapButton) {
						safeAdd(mCustomMainLayout, mCustomLineLap, pos);
						pos++;
					}
				}
			}
			// Period buttons follow the same rule, after the main buttons.
			if (mScreen.mHaveWhatButtons) {
				if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
					safeAdd(mMainControlLine,mCustomBottomButtonsLayout,controlPos);
				} else {
					safeAdd(mCustomMainLayout, mCustomBottomButtonsLayout,pos);
					pos++;
				}
			}

			// The speed frame follows the button rows.
			if (mScreen.mHaveSensorsNow) {
                try {
                    safeAdd(mCustomMainLayout, mSpeedFrame, pos);
                    pos++;
                } catch (IndexOutOfBoundsException e) {
                    Logger.warn("issue adding mSpeedFrame to mCustomMainLayout trying pos {} size {}", pos,mCustomMainLayout.getChildCount());
                    safeAdd(mCustomMainLayout, mMenuControlLine);
                }
			}
			// The group view goes after the rows placed so far.
			mScreenLayoutPos = pos;
			redoCustomViews();

			// bottom frame fills the rest of the screen, menu line goes below it
			int childCount = mCustomMainLayout.getChildCount();
			// childCount is read after redoCustomViews, so the frame goes after the groups and
			// fills the remaining height through its weight.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			this.mBottomFrame.setLayoutParams(param);
			
			// Minimum heights from earlier layouts are reset.
			this.mBottomFrame.setMinimumHeight(0);
			mMapView.setMinimumHeight(0);

			safeAdd(mCustomMainLayout, mBottomFrame, childCount);
			Logger.trace("Adding MenuControlLine at :{}", childCount + 1);
			safeAdd(mCustomMainLayout, mMenuControlLine, childCount + 1);
		} else {
			// landscape
			boolean bHorozSpeed;
			// Landscape builds a horizontal split: a left pane holding the groups, and possibly
			// the speed frame and buttons, beside the bottom frame. The map side option chooses
			// the order.
			boolean bHorozMain;
			int leftPos;
			int pos;
			
			if (mCustomTopButtonsLayout != null) {
				mCustomTopButtonsLayout.removeAllViews();
			}
			
			// The lap button always shares the top row in landscape.
			if (mScreen.mHaveMainControlButtons) {
				safeAdd(mCustomTopButtonsLayout, mStartSensorsBt);
				safeAdd(mCustomTopButtonsLayout, mStartTripBt);
			}
			if (mScreen.mHaveLapButton) {
				safeAdd(mCustomTopButtonsLayout, mTripLapBt);
			}
			// Both button rows go into the main control line.
			if (mScreen.mHaveMainControlButtons || mScreen.mHaveLapButton) {
				safeAdd(mMainControlLine, mCustomTopButtonsLayout);
			}
			if (mScreen.mHaveWhatButtons) {
				safeAdd(mMainControlLine, mCustomBottomButtonsLayout);
			}

			// When both rows exist and the line runs horizontally, they share the width equally.
			boolean bothButtonGroups = mScreen.mHaveMainControlButtons && mScreen.mHaveWhatButtons;

			// place the main control line: over the speed frame, across the main layout or in the left pain
			if (mScreen.mOverlayMainControlButtons && mScreen.mHaveSensorsNow) {
				// Buttons run horizontally when the speed frame spans the width, when there are no
				// groups, or when there is no bottom frame.
				safeAdd(mSpeedFrame, mMainControlLine);
				leftPos = 0;
				pos = 1;
				bHorozMain = mScreen.mSensorsWide || (mScreen.mGroups.size() == 0)
						|| (!mScreen.mHaveBottomFrame);
			} else if (mScreen.mMainBtsWide || (mScreen.mGroups.size() == 0)
					|| (!mScreen.mHaveBottomFrame)) {
				safeAdd(mCustomMainLayout, mMainControlLine, 1);
				leftPos = 0;
				pos = 2;
				bHorozMain = true;
			} else {
				safeAdd(mLeftPain, mMainControlLine, 0);
				leftPos = 1;
				pos = 1;
				bHorozMain = false;
			}

			// place the speed frame in the left pain or across the main layout
			if (!mScreen.mSensorsWide && (mScreen.mGroups.size() != 0) && mScreen.mHaveBottomFrame) {
				// The speed frame sits in the left pane only when it is not wide and the split
				// exists. Otherwise it spans the width.
				safeAdd(mLeftPain, mSpeedFrame, leftPos);
				mHorizontalScreen = false;
				leftPos++;
				bHorozSpeed = false;
			} else {
				safeAdd(mCustomMainLayout, mSpeedFrame, pos);
				mHorizontalScreen = true;
				pos++;
				bHorozSpeed = true;
			}

			// The split comes after the rows that span the width.
			safeAdd(mCustomMainLayout, mHorizontalSplit, pos);
			pos++;
			// The groups go into the left pane after any buttons and speed frame there.
			mScreenLayoutPos = leftPos;
			redoCustomViews();

			// With no groups, the bottom frame takes the whole split.
			if (mScreen.mGroups.size() == 0) {
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				this.mBottomFrame.setLayoutParams(param);
				safeAdd(mHorizontalSplit, mBottomFrame);
				
				this.mBottomFrame.setMinimumHeight(0);
				mMapView.setMinimumHeight(0);
			} else {
				// The pane goes first unless the map is on the left.
				if (!mScreen.mMapIsLeft) {
					safeAdd(mHorizontalSplit, mLeftPain);
				}
				if (!mScreen.mHaveBottomFrame) {
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (mLeftPain != null) {
						mLeftPain.setLayoutParams(param2);
					}
				} else {
					// Weights come from the split percentage. For example 30 gives the left pane
					// 0.7 and the frame 0.3.
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, (float) (100 - mScreen.mMapPainPercentage) / 100);
					if (mLeftPain != null) {
						mLeftPain.setLayoutParams(param2);
					}
					LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, (float) mScreen.mMapPainPercentage / 100);
					this.mBottomFrame.setLayoutParams(param3);
					safeAdd(mHorizontalSplit, mBottomFrame);
					// The observer is fetched again if it has died, so the matcher can be added.
					if (!mObserver.isAlive()) {
						mObserver = this.mBottomFrame.getViewTreeObserver();
					}
					// The matcher keeps the left pane at least as tall as the space beside the
					// frame.
					mObserver.addOnGlobalLayoutListener(mRightViewHeightMatcher);
				}
				if (mScreen.mMapIsLeft) {
					safeAdd(mHorizontalSplit, mLeftPain);
				}
			}

			// reset the size of the main buttons
			Resources resources = getResources();
			// Button text sizes are reset for landscape.
			mStartSensorsBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.bt_med));
			mStartTripBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.bt_med));
			mTripLapBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.bt_med));

			// A wide speed frame lays the speed and power lines side by side. Otherwise they
			// stack.
			if (bHorozSpeed) {
				mSpeedLine.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				mSpeedHrLine.setLayoutParams(paramSh);
				mPowerCadenceLine.setLayoutParams(paramSh);
			} else {
				mSpeedLine.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mSpeedHrLine.setLayoutParams(paramSh);
				mPowerCadenceLine.setLayoutParams(paramSh);
			}

			// The button rows are centred vertically in either direction.
			if (bHorozMain) {
				this.mMainControlLine.setOrientation(LinearLayout.HORIZONTAL);
				// With both rows, each takes half of the width.
				if (bothButtonGroups ) {
					LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					paramSh.gravity = Gravity.CENTER_VERTICAL;
					mCustomTopButtonsLayout.setLayoutParams(paramSh);
					mCustomBottomButtonsLayout.setLayoutParams(paramSh);
				} else {
					LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(

					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					paramSh.gravity = Gravity.CENTER_VERTICAL;
					mCustomTopButtonsLayout.setLayoutParams(paramSh);
					mCustomBottomButtonsLayout.setLayoutParams(paramSh);
				}
			} else {
				this.mMainControlLine.setOrientation(LinearLayout.VERTICAL);
				{
					LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					paramSh.gravity = Gravity.CENTER_VERTICAL;
					mCustomTopButtonsLayout.setLayoutParams(paramSh);
					mCustomBottomButtonsLayout.setLayoutParams(paramSh);
				}
			}
            Logger.trace("Adding MenuControlLine at :{}",pos);
            // If the position is out of range, the menu line is appended instead.
            try {
                safeAdd(mCustomMainLayout, mMenuControlLine, pos);
            } catch (IndexOutOfBoundsException e) {
                Logger.warn("issue adding mMenuControlLine to mCustomMainLayout trying pos {} size {}", pos,mCustomMainLayout.getChildCount());
                safeAdd(mCustomMainLayout, mMenuControlLine);
            }
        }

		// Row visibility follows the screen flags in both orientations.
		if (mScreen.mHaveSensorsNow) {
			mSpeedLine.setVisibility(View.VISIBLE);
		} else {
			mSpeedLine.setVisibility(View.GONE);
		}

		if (mScreen.mHaveBottomFrame) {
			this.mBottomFrame.setVisibility(View.VISIBLE);
		} else {
			this.mBottomFrame.setVisibility(View.GONE);
		}

		// Listeners depend on the new overlay state.
		doSpeedFrameListeners();

		// Labels, enabled state, bottom frame and wake lock follow the new layout.
		setButtonState();
		
		// Resets the matcher's memory so the new layout gets fresh resize attempts.
		m_last_target = 0;
		if (mOsmv != null) {
			mOsmv.setRepositioning(false);
		}

	}

    /**
     * True only when the screen and its file exist. Failures are logged and reported.
     */
    private boolean checkScreenValidity() {
        if (mScreen == null) {
            Logger.error("checkScreenValidity mScreen == Null");
            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity","mScreen","checkScreenValidity",null);
            return false;
        }
        if (mScreen.mFile == null) {
            Logger.error("checkScreenValidity mScreen.mFile == Null");
            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity","mScreen.mFile","checkScreenValidity",null);
            return false;
        }
        return true;
    }

    /**
     * Gets the group view from mScreen and puts it at mScreenLayoutPos in the main layout
     * (portrait) or the left pane (landscape). A null view means there are no groups, so
     * mScreen.mLinear is removed.
     */
    public void redoCustomViews() {
		ViewGroup customView = mScreen.getLayout(IpBikeApplication.getSenorFlags(), mFlipControlListener);

		LinearLayout customLayout;
		// Portrait keeps groups in the main layout, and landscape keeps them in the left pane.
		if (IpBikeApplication.isPortrait()) {
			customLayout = mCustomMainLayout;
		} else {
			customLayout = mLeftPain;
		}

		if (customLayout != null) {
			if (customView != null) {
				customView.setVisibility(ViewGroup.VISIBLE);
				int currentIndex = customLayout.indexOfChild(customView);
				// The view is moved only when it is not already at the wanted index.
				if(currentIndex != mScreenLayoutPos) {
					Logger.trace("redoCustomViews moving view from :{} to :{}",customLayout.indexOfChild(customView),mScreenLayoutPos);
					safeAdd(customLayout, customView, mScreenLayoutPos);
				} else {
					// Updated label or such just keep the view.
					Logger.trace("redoCustomViews keeping view at index :{}",mScreenLayoutPos);
				}
			} else {
				Logger.trace("redoCustomViews removing view at index :{}",mScreenLayoutPos);
				customLayout.removeView(mScreen.mLinear);
			}
		}

	}
	/**
	 * Detaches the view from any current parent first, because addView throws when a view already
	 * has a parent. A null parent or view is ignored.
	 */
	public static void safeAdd(ViewGroup parent,View view) {
		if ((view == null) || (parent == null)) {
			return;
		}
		if (view.getParent() != null) {
			ViewGroup view_parent = (ViewGroup)view.getParent();
			view_parent.removeView(view);
		}
		parent.addView(view);
	}
	/**
	 * Same as above at a given index. An index beyond the child count makes addView throw
	 * IndexOutOfBoundsException, which positionDisplayFromScreen catches where it might happen.
	 */
	public static void safeAdd(ViewGroup parent,View view,int index) {
		if ((view == null) || (parent == null)) {
			return;
		}
		if (view.getParent() != null) {
			ViewGroup view_parent = (ViewGroup)view.getParent();
			view_parent.removeView(view);
		}
		parent.addView(view, index);
	}
	
	/**
	 * Saves edits, then moves back one screen. From the first screen it wraps to the last only
	 * while the service or a trip runs, and otherwise does nothing.
	 */
	void doPrevious() {
		if (mFileIndex > 0) {
			Logger.debug("previous from :{}",mScreen.mFile.getName());
			// Edits are saved before the index changes, because the save uses mScreen.mFile.
			checkSaveScreen();
			mFileIndex--;
			mScreen.removeViews();
			mScreen.load(mScreenFiles.get(mFileIndex));
			switchDisplay(false);
			Logger.info("previous to :{}",mScreen.mFile.getName());
		} else if (IpBikeApplication.getMainState() == MyMainState.SERVICE_ON
				|| IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) {
			// wrap round to the last screen
			checkSaveScreen();
			mFileIndex = mScreenFiles.size() - 1;
			mScreen.removeViews();
			mScreen.load(mScreenFiles.get(mFileIndex));
			switchDisplay(false);
			if (mScreen.mFile != null) {
				Logger.info("nepreviousxt to :{}",mScreen.mFile.getName());
			}
		}
	}


    /**
     * Swaps to the other main layout, lays out the current screen in it and
     * flips to it animating in the given direction.
     */
	void switchDisplay(boolean forwards) {

		// goForwards records which flipper child is being shown so the matching flip can be
		// chosen.
		int goForwards = 0;
		// The layout switched to is the one not showing, so the outgoing screen stays intact
		// during the animation. With two children, showNext and showPrevious both reach the other
		// one.
		if (mCustomMainLayout == mCustomMainLayout_0) {
			mCustomMainLayout = mCustomMainLayout_1;
			goForwards = 1;
		} else {
			mCustomMainLayout = mCustomMainLayout_0;
		}

		// Builds the new screen in the hidden layout before flipping.
		positionDisplayFromScreen();
		setEditControls();
		setLineVisibility();
		SetupBottomFrame();

		// forwards slides the new screen in from the right.
		if (forwards) {
			mCustomFlipper.setInAnimation(this, R.anim.in_right);
			mCustomFlipper.setOutAnimation(this, R.anim.out_left);
		} else {
			mCustomFlipper.setInAnimation(this, R.anim.in_left);
			mCustomFlipper.setOutAnimation(this, R.anim.out_right);
		}

		if (goForwards == 1) {
			mCustomFlipper.showNext();
		} else {
			mCustomFlipper.showPrevious();
		}

	}    


	/**
	 * At the last screen it wraps while the service or a trip runs. Otherwise it offers a new
	 * default screen, a file to load, or an all-items screen. Elsewhere it moves forward one
	 * screen.
	 */
	void doNext() {
		if (mFileIndex == (mScreenFiles.size() - 1)) {
			// wrap to the first screen while the service is on or a trip is active,
			// otherwise offer to add a new screen
			if ((IpBikeApplication.getMainState() == MyMainState.SERVICE_ON)
					|| (IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE)) {
				// Wraps to the first screen.
				checkSaveScreen();
				mFileIndex = 0;
				mScreen.removeViews();
				mScreen.load(mScreenFiles.get(mFileIndex));
				switchDisplay(true);
				try {
					Logger.info("next to :{}", mScreen.mFile.getName());
				} catch (Exception e) {
				}
			} else {

				// Edits are saved before the choice is offered.
				checkSaveScreen();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.add_new_screen_msg)
				.setCancelable(true)
				.setTitle(R.string.add_new_screen_title)
				.setPositiveButton(R.string.default_screen,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						// The default choice builds a fresh screen, saves it and adds it after the
						// last.
						mScreen.removeViews();
						mScreen = new Screen(
								mCtxt,
								mApp);
						File newFile = mApp
								.GetScreenFile(
										".txt",
										null,
										IpBikeApplication
										.isPortrait());
						mScreen.mFile = newFile;
						mEdited = true;
						checkSaveScreen();
						mScreenFiles
								.add(newFile);
						// The new file is appended after the last, so index + 1 is its position.
						mFileIndex++;
						switchDisplay(true);
					}
				})
				.setNeutralButton(R.string.menu_load,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {

						// GetScreenFile with "*" is expected to give a location in the screen
						// folder for the picker.
						File newFile = mApp
								.GetScreenFile(
										".txt",
										"*",
										IpBikeApplication
										.isPortrait());
						if (newFile != null) {
							Intent intent = new Intent(
									"org.openintents.action.PICK_FILE");
							intent.setClass(
									mApp,
									FileSelector.class);
							intent.setData(Uri.fromFile(
									newFile));
							intent.putExtra(
									"org.openintents.extra.TITLE",
									mCtxt.getString(R.string.load_screen));
							intent.putExtra(
									"com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW",
									false);
							intent.putExtra(
									"com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE",
									false);
							intent.putExtra(
									"com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT",
									false);
							intent.putExtra(
									"FILE_EXTENSION",
									".txt");
							// The picker shows .txt files but not the screen list itself.
							String[] excludes = new String[1] ;
							excludes[0] = "screens_list.txt";
							intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_EXCLUDE_LIST",excludes);
							// The loaded file comes back as LOAD in onActivityResult and is added
							// in myOnResume.
							startActivityForResult(
									intent,
									LOAD);
						} else {
							Logger.error("Next screen load file null");
						}
					}
				})
				.setNegativeButton(R.string.all_items,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {

						// The all-items choice builds a screen with every item and saves it under
						// the all_items name.
						mScreen.removeViews();
						mScreen = new Screen(mCtxt, mApp);
						File newFile = mApp
								.GetScreenFile(
										".txt",
										mCtxt.getString(R.string.all_items),
										IpBikeApplication
										.isPortrait());
						mScreen.mFile = newFile;
						mScreen.setAllItems();
						mEdited = true;
						checkSaveScreen();
						mScreenFiles
								.add(newFile);
						mFileIndex++;
						switchDisplay(true);
					}
				});
				AlertDialog newScreenDialog = builder.create();
				newScreenDialog.setOwnerActivity(this);
				newScreenDialog.show();
			}
		} else {
			// Normal case: save, step forward and load.
			checkSaveScreen();
			mFileIndex++;
			mScreen.removeViews();
			mScreen.load(mScreenFiles.get(mFileIndex));
			switchDisplay(true);
			Logger.info("next to :{}", mScreen.mFile.getName());
		}
	}

	/**
	 * A locked screen swallows every touch. Otherwise a fling the gesture detector consumes does
	 * not reach the views.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mScreenLocked) {
			return true;
		}

		if (mGestureDetector != null) {
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Touches that reach the activity itself also go to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	protected void previous() {
		doPrevious();
	}

	protected void next() {
		doNext();
	}

	/**
	 * Swipe up steps back one level. It ends copy mode, or else leaves edit mode and saves, or
	 * else hides an action bar that a swipe down showed.
	 */
	protected void up() {
		LogLayoutState(0, mScrollView, 0);
		if (mCopyStyle != null) {
			mCopyStyle = null;
			mApp.MyToast(getString(R.string.copy_style_mode_off), false);
		} else {
			if (mEditing) {
				mEditing = false;
				checkSaveScreen();
				setEditControls();
			} else {
				if (mOverrideActionBarShow) {
					mOverrideActionBarShow = false;
					configActionBar();
					setButtonState();
				}
			}
		}
	}

	/**
	 * The first swipe down shows the action bar, overriding full screen during a trip. A second
	 * swipe enters edit mode when idle or paused.
	 */
	protected void down() {
		LogLayoutState(0, mScrollView, 0);
		if (!mOverrideActionBarShow) {
			mOverrideActionBarShow = true;
			if(IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) mOverrideActionBar = true;
			configActionBar();
			setButtonState();
		} else {
			if (!mEditing) {
				if ((IpBikeApplication.getMainState() == MyMainState.IDLE)
						|| (IpBikeApplication.getMainState() == MyMainState.TRIP_PAUSED)) {
					mEditing = true;
					setEditControls();
				}
			}
		}
	}

	/**
	 * Results are stored rather than applied, because myOnResume runs next and reloads the screen
	 * list first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(
				"DisplayActivity onActivityResult requestCode :{} resultCode :{} data :{}",
				Integer.toHexString(requestCode), resultCode, data);
		// Cancelled results are ignored.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case LOAD:
				// The loaded path becomes mNewScreenFile for myOnResume.
				mNewScreenFile = null;
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						String uriString;
						Uri inuri = data.getData();
						if (inuri != null) {
							uriString = inuri.getPath();

							if (uriString != null) {
								mNewScreenFile = new File(uriString);
								Logger.info("setting up mNewScreenFile :{}",
										mNewScreenFile.getName());
							}
						}
					}
				}
				break;
			case CALIBRATE:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						String uriString;
						Uri inuri = data.getData();
						if (inuri != null) {
							uriString = inuri.getPath();

							if (uriString != null) {
								File newCalFile = new File(uriString);
								Logger.info(
										"testing Calibration with from :{}",
										newCalFile.getName());
								// The chosen file becomes the pending calibration file, used by
								// myOnResume and CalibrateResultDialog.
								IpBikeApplication.sCalFile = newCalFile;
							}
						}
					}
				}
				break;
			case TripPlotHelper.SELECT_STYLE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri inuri = data.getData();
					if (inuri != null) {

						// The style name is the last path segment.
						mTripPlotHelper.selectStyle(inuri
								.getLastPathSegment());
					}
				}
				break;

			case SCREEN_CHANGE_ITEM:
				int group = IpBikeApplication.display_group;
				int line = IpBikeApplication.display_line;
				int item = IpBikeApplication.display_item;

				// The chosen id is the last path segment of the returned URI.
				int itemId = Integer.valueOf(data.getData()
						.getLastPathSegment());
				Logger.info(
						"DisplayActivity onActivityResult item select :{}:{}:{} id :{} :{}",
						group, line, item, itemId, Item.getItem(itemId).mName);

				// Recording the request code makes mNewItemPosition non-negative, which tells
				// myOnResume a pick is waiting.
				mNewItemPosition = requestCode;
				mNewItemId = itemId;

				break;

			case SCREEN_CHANGE_STYLE:
				int styleGroup = IpBikeApplication.display_group;
				int styleLine = IpBikeApplication.display_line;
				int styleItem = IpBikeApplication.display_item;

				int styleId = Integer.valueOf(data.getData()
						.getLastPathSegment());
				Logger.info(
						"DisplayActivity onActivityResult style select :{}:{}:{} id :{} :{}",
						styleGroup, styleLine, styleItem, styleId,
						ItemSlotStyle.getStylesList().get(styleId).mUserName);

				mNewItemPosition = requestCode;
				mNewStyleId = styleId;

				break;

			}
		}

	}

	/**
	 * Logs the view tree depth-first, one line per view. It returns the running count, which
	 * numbers the lines.
	 */
	public int LogLayoutState(int depth, View view, int viewCount) {
		if (view != null) {
			String pad = " ";
			for (int i = 0; i < depth; i++) {
				pad += " ";
			}
			Logger.trace("LLS :{}:{}" + pad
							+ "{} {} v {} w {} lw {} h {} lh {}", viewCount, depth,
					view.getId(), view.toString(), view.getVisibility(),
					view.getWidth(), view.getLayoutParams().width,
					view.getHeight(), view.getLayoutParams().height);
			viewCount++;

			if (view instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					viewCount = LogLayoutState(depth + 1, vg.getChildAt(i),
							viewCount);
				}
			}
		}
		return viewCount;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Only the proximity sensor is handled. Each lower reading wakes the screen.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == mProximitySensor) {
			float proximity = event.values[0];
			Logger.trace("mProximitySensor :{}", proximity);
			if (proximity < mLastProximity) {
				// getting closer
				Logger.info("mProximitySensor Brightening");
				wakeScreen();
			}
			mLastProximity = proximity;
		}

	}

	/**
	 * Acquires a temporary bright wake lock that wakes the screen and schedules its release.
	 */
	public void wakeScreen() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE;
		if( mTempWakeLock == null)
		{
			mTempWakeLock = pm.newWakeLock(flags, "IpBike:Screen_Proximity_Wakeup");		
			// Not reference counted, so repeated acquires need only one release.
			mTempWakeLock.setReferenceCounted(false);
		}
		Logger.info("acquire temp wake lock");
		mTempWakeLock.acquire();
		// The release is delayed by sMinimumWakeTime seconds. For example, 5 becomes 5000 ms. Each
		// wake replaces any pending releaser.
		mCustomMainLayout.removeCallbacks(mTempWakeLockReleaser);
		mCustomMainLayout.postDelayed(mTempWakeLockReleaser, IpBikeApplication.sMinimumWakeTime*1000);
	}

	/**
	 * Flags screen names with characters that cannot appear in a file name and shows an error on
	 * the field.
	 */
	protected class FileNameTextWatcher implements TextWatcher {

		private EditText mEditText;

		public FileNameTextWatcher(EditText editText) {
			mEditText = editText;
		}

		public String mOriginal = null;
		public boolean mInError = false;

		@Override
		public void afterTextChanged(Editable s) {
			// mOriginal is the first text seen, normally the name set by setEditControls.
			// checkSaveScreen falls back to it while the field is in error.
			if (mOriginal == null) {
				mOriginal = s.toString();
			}
			String text = s.toString();
			mEditText.setError(null);
			// Check bad characters. 
			// \ / : * ? " < > |
			mInError = false;
			if (text.contains("/")) {
				mInError = true;
			}
			if (text.contains("\\")) {
				mInError = true;
			}
			if (text.contains("\"")) {
				mInError = true;
			}
			if (text.contains(":")) {
				mInError = true;
			}
			if (text.contains("*")) {
				mInError = true;
			}
			if (text.contains("?")) {
				mInError = true;
			}
			if (text.contains(">")) {
				mInError = true;
			}
			if (text.contains("<")) {
				mInError = true;
			}
			if (text.contains("|")) {
				mInError = true;
			}
			// The error clears as soon as no forbidden character remains.
			if (mInError) {
				mEditText.setError(getString(R.string.bad_format));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Applies the landscape split percentage from the edit field.
	 */
	protected class PercentageTextWatcher implements TextWatcher {

		private EditText mEditText;

		public PercentageTextWatcher(EditText editText) {
			mEditText = editText;
		}

		public String mOriginal = null;
		/**
		 * Last applied value, 50 until the first parse.
		 */
		public int mLastValue = 50;
		public boolean mInError = false;

		@Override
		public void afterTextChanged(Editable s) {
			// The first text seen is remembered, and if it parses it becomes the last applied
			// value, so simply showing it does not count as a change.
			if (mOriginal == null) {
				mOriginal = s.toString();
				// remember the old value
				try {
					if (mOriginal != null) {
						if (mOriginal.length() > 0) {
							int val = Integer.valueOf(s.toString());
							mLastValue = val;
						}
					}
				} catch (NumberFormatException e) {
					Logger.warn("Original bad percentage got '{}'", s.toString(), e);
				}

			}
			mEditText.setError(null);
			String text = s.toString();
			int val = 50;
			try {
				// Accepts 10 to 90. For example 95 shows the error and keeps the old split, while
				// 40 sets mMapPainPercentage to 40 and rebuilds.
				val = Integer.valueOf(text);
				if (val < 10) {
					mInError = true;
				} else if (val > 90) {
					mInError = true;
				} else {
					mInError = false;
				}
			} catch (NumberFormatException e) {
				mInError = true;
				Logger.warn("Screen split bad percentage string was '{}'", text);
			}

			if (mInError) {
				mEditText.setError(getString(R.string.bad_map_percentage_format));
			} else {
				// check its different
				if( val != mLastValue) {
					// split has changed so lock it in
					mLastValue = val;
					// Only a valid, changed value marks the screen edited and rebuilds.
					mScreen.mMapPainPercentage = val;
					mEdited = true;
					positionDisplayFromScreen();
					setEditControls();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Waits 2 seconds in the background, runs delayedInit if still needed and sends the screen
	 * analytics. onPostExecute runs on the UI thread and hooks up the route overlay.
	 */
	private class SlowInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Waits on its own monitor only for the timeout.
			try {
				synchronized (this) {
					this.wait(2000);
				}
			} catch (InterruptedException e) {
			}
			// delayedInit runs only if it has not run yet (it sets sInitalised).
			if (!UnitsHelperBase.sInitalised) {
				// Runs the start-up work, which sets sInitalised.
				mApp.delayedInit();
			}

			doScreenAnalitics();
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			Logger.info("SlowInitTask::onPostExecute");
			// Mirrors the route set-up in onWindowFocusChanged once initialisation is done.
			enableDynamicTrip();
			if (mMapRoute) {
				enableRouteOverlay(true);
				checkRoute();
			} else {
				disableRouteOverlay();
			}
			Logger.info("SlowInitTask::onPostExecute done route stuff.");
		}

		@Override
		protected void onPreExecute() {
			Logger.info("SlowInitTask::onPreExecute");
		}
	}

	@Override
	public void onTapDetected(final int type, final String typeString) {

		// Posted with no delay, so the work runs on the UI thread of mCustomMainLayout. The listed
		// tap types stop detection, toggle the lock and close the unlock dialog.
		mCustomMainLayout.postDelayed(new Runnable() { 
			public void run() {
				Logger.trace(
						"onTapDetected :{}",
						typeString);
				// tap types that toggle the screen lock
				switch (type) {
				case 9:
				case 10:
				case 12:
				case 17:
				case 18:
				case 20:
					// Other tap types are ignored.
					if (mTapDetector != null) { mTapDetector.stop(); }
					mScreenLocked = !mScreenLocked;
					doScreenLock();
					try {
						if (mUnlockDialog != null) {
							mUnlockDialog.dismiss();
							mUnlockDialog = null;
						}
					} catch ( Exception e2) {}
					break;
				default:
					break;
				}
			}
		}, 0);
	}

	/**
	 *  Scales a float and rounds it half away from zero to an int.
	 */
	public int toScaledInt(float floatColor,float scale) {
		// For example 1.26 with scale 10 gives 12.6 + 0.5, which truncates to 13, and -1.26 gives
		// -13.1, which truncates to -13.
		if (floatColor < 0.00) {
			floatColor = (float) ((floatColor * scale) -0.5);
		} else {
			floatColor = (float) ((floatColor * scale) +0.5);
		}		      
		return (int) floatColor;
	}	


    /**
     * Copies the whole window's drawing cache into a bitmap and writes it as a PNG. It then
     * registers the file with the media scanner so gallery apps see it. Failures are logged and
     * reported.
     */
    public void doScreenshot() {

    	File file = IpBikeApplication.GetNewScreenShotFile();
    	if (file != null) {
    		try {

            	// The drawing cache is enabled only while the copy is made.
            	View rootView = getWindow().getDecorView().getRootView();
            	rootView.setDrawingCacheEnabled(true);
            	Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            	rootView.setDrawingCacheEnabled(false);

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    //Flush the stream
                    fos.flush();
                } finally {
                    //Do not forget to close the stream
                    fos.close();
                }
                Logger.info("captured screenshot to :{} size :{}k",file.getAbsolutePath(),(int)((double)file.length()/1024));
                // The scan result is only logged.
                MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
                		new MediaScannerConnection.OnScanCompletedListener() {
                				public void onScanCompleted(String path, Uri uri) {
                					Logger.debug("added to gallery path :{} uri :{}",path,uri);
                	}
                });

            } catch (Exception e) {
           		Logger.error("DisplayActivity::takeScreenshot exception", e );
           		AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "takeScreenshot",
           				new String[] { "path :"+ file.getAbsolutePath(), null, null });
			}    		
    	} else {
    		Logger.error("DisplayActivity::takeScreenshot Failed to get image file for screenshot");
    	}
    }


    /**
     * Holds the activity weakly so queued service messages do not keep a destroyed activity alive.
     * Messages that arrive after it is gone are dropped.
     */
    protected static class MainIncomingHandler extends IpBikeBaseMapActivity.IncomingHandler {
        private final WeakReference<DisplayActivity> mActivity;

        public MainIncomingHandler(DisplayActivity activity) {
            mActivity = new WeakReference<DisplayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DisplayActivity this_activity = mActivity.get();
            if (this_activity != null) {
                // Codes below 100 are logged by name.
                if (msg.what < 100) {
                    Logger.info("Main IncomingHandler :{}", IpBikeMainService.getMsgTypeString(msg.what));
                }
                switch (msg.what) {
                    // Shows the error activity with the title, text and no-support flag from the
                    // bundle.
                    case IpBikeMainService.MSG_GENERIC_ERROR:
                        Bundle bundle = (Bundle) msg.obj;
                        String title = bundle.getString("title");
                        String error = bundle.getString("error");
                        boolean no_support = bundle.getBoolean("no_support", false);
                        String error_string = title + " error " + error;
                        Logger.warn("MSG_GENERIC_ERROR :{}", error_string);

                        Intent errorMessageIntent = new Intent(Intent.ACTION_VIEW, null);
                        errorMessageIntent.setClass(this_activity, ErrorMessage.class);
                        errorMessageIntent.putExtra("com.welmelio.android.ipbike.EXTRA_ERROR", error);
                        errorMessageIntent.putExtra("com.welmelio.android.ipbike.EXTRA_TITLE", title);
                        errorMessageIntent.putExtra("com.welmelio.android.ipbike.EXTRA_NO_SUPPORT", no_support);

                        this_activity.startActivity(errorMessageIntent);
                        break;
                    // The service has set a bike, so any open chooser is closed and the lines,
                    // labels and stats are refreshed.
                    case IpBikeMainService.MSG_SET_BIKE:
                        if (this_activity.mBikeChooser != null) {
                            try {
                                this_activity.mBikeChooser.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_SET_BIKE", e);
                            }
                            this_activity.mBikeChooser = null;
                        }
                        this_activity.setLineVisibility();
                        this_activity.mScreen.updateLabeling();
                        this_activity.updateStats();
                        break;
                    // The service asks which bike a new sensor belongs to.
                    case IpBikeMainService.MSG_CHOOSE_BIKE:
                        if (this_activity.mBikeChooser != null) {
                            try {
                                this_activity.mBikeChooser.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_CHOOSE_BIKE", e);
                            }
                            this_activity.mBikeChooser = null;
                        }

                        this_activity.doChooseBike(msg.arg1);

                        break;
                    // Asked at most once per sensor start, guarded by mDoneEnableRdChooser.
                    case IpBikeMainService.MSG_RD_CAPABLE_HRM:
                        if (!this_activity.mDoneEnableRdChooser) {
                            if (this_activity.mEnableRdChooser != null) {
                                try {
                                    this_activity.mEnableRdChooser.dismiss();
                                } catch (IllegalArgumentException e) {
                                    Logger.error("MSG_RD_CAPABLE_HRM", e);
                                }
                                this_activity.mEnableRdChooser = null;
                            }

                            if (this_activity.mEnableRdChooser == null) {
                                this_activity.doEnableRd(msg.arg1);
                            }
                        }
                        break;
                    // Replaces any open route dialog with a new one for this state.
                    case IpBikeMainService.MSG_ROUTE_DIALOG_REQUEST:
                        if (this_activity.mOffRouteDialog != null) {
                            try {
                                this_activity.mOffRouteDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_ROUTE_DIALOG_REQUEST", e);
                            }
                            this_activity.mOffRouteDialog = null;
                        }
                        this_activity.doOffRouteDialog(msg.arg1);
                        break;
                    // Replaces any open waypoint dialog, and the bundle carries its texts.
                    case IpBikeMainService.MSG_WP_DIALOG_REQUEST:
                        if (this_activity.mWpDialog != null) {
                            try {
                                this_activity.mWpDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_WP_DIALOG_REQUEST", e);
                            }
                            this_activity.mWpDialog = null;
                        }
                        Bundle args = (Bundle) msg.obj;
                        String name = args.getString("name");
                        String cmt = args.getString("cmt");
                        String desc = args.getString("desc");
                        this_activity.doWaypointDialog(name, cmt, desc);
                        break;
                    case IpBikeMainService.MSG_WP_DIALOG_CANCEL:
                        if (this_activity.mWpDialog != null) {
                            try {
                                this_activity.mWpDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.error("MSG_WP_DIALOG_CANCEL", e);
                            }
                            this_activity.mWpDialog = null;
                        }
                        break;
                    // Ready, trip-active and not-ready replies end the wait and refresh the
                    // buttons and lines.
                    case IpBikeMainService.MSG_SENSOR_READY:
                        this_activity.mWaiting = false;
                        this_activity.mWorkout.updateViews(true);
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        break;
                    case IpBikeMainService.MSG_TRIP_ACTIVE:
                        this_activity.mWaiting = false;
                        this_activity.mWorkout.updateViews(true);
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        break;
                    // Not-ready also marks the application as available again.
                    case IpBikeMainService.MSG_SENSOR_NOT_READY:
                        this_activity.mWaiting = false;
                        Logger.debug("DisplayActivity setAvalible(true)");
                        IpBikeApplication.setAvalible(true);
                        this_activity.mWorkout.updateViews(true);
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        break;
                    // Periodic update: workout views without a full refresh, then the stats and
                    // auto-zoom.
                    case IpBikeMainService.MSG_UPDATE_STATS:
                        this_activity.mWorkout.updateViews(false);
                        this_activity.updateStats();
                        break;
                    // Shows and speaks the lost-sensor text from the bundle.
                    case IpBikeMainService.MSG_LOST_SENSORS:
                        this_activity.setButtonState();
                        this_activity.setLineVisibility();
                        bundle = (Bundle) msg.obj;
                        String msg_string = bundle.getString("string");
                        Logger.warn("MSG_LOST_SENSORS :{}", msg_string);
                        DisplayActivity.mApp.talkingToast(msg_string, true);
                        break;
                    // Without the sensor manager the service is stopped, and the install prompt is
                    // shown if not yet done.
                    case IpBikeMainService.MSG_NO_MANGER:
                        DisplayActivity.mApp.talkingToast(this_activity
                                .getString(R.string.Manager_install_needed), true);
                        this_activity.mServiceTalker
                                .sendSimpleMessage(IpBikeMainService.MSG_STOP_SERVICE);
                        this_activity.setButtonState();
                        if (!IpBikeApplication.sDoneAntPrompt) {
                            APMDialog.showDialogIfNeeded(this_activity, IpBikeApplication.APM_DIALOG);
                        }
                        break;
                    // Reloads the display while keeping the lock state.
                    case IpBikeMainService.MSG_OOM_SOON:
                        Logger.warn("Got MSG_OOM_SOON message.  Going to call reload() to reset the display.");
                        this_activity.reload(this_activity.mScreenLocked);
                        break;
                    case IpBikeMainService.MSG_ADD_SENSORS:
                        this_activity.SetupBottomFrame();
                        this_activity.setLineVisibility();
                        break;
                    case IpBikeMainService.MSG_UPDATE_LOCATION:
                        if (IpBikeApplication.sDebugGpsIssuesEnable) {
                            Logger.info("GPS_IDE MSG_UPDATE_LOCATION");
                        }
                        // A locked map follows each location update unless a temporary unlock
                        // countdown is running, which each update decrements.
                        if (this_activity.mMapLocked) {
                            if (this_activity.mTempUnlockCountdown == 0) {
                                this_activity.animateTo(msg.arg1, msg.arg2);
                            } else {
                                this_activity.mTempUnlockCountdown--;
                                if (IpBikeApplication.sDebugGpsIssuesEnable) {
                                    Logger.info("Waiting unlock countdown {}", this_activity.mTempUnlockCountdown);
                                }
                            }
                        } else {
                            if (IpBikeApplication.sDebugGpsIssuesEnable) {
                                Logger.info("GPS_IDE s_act.mMapLocked false");
                            }
                        }
                        break;
                    case IpBikeMainService.MSG_UPDATE_HEADING:
                        // bearing arrives as the raw bits of a float
                        if (this_activity.mMapRotate) {
                            this_activity.setBearing(Float.intBitsToFloat(msg.arg2));
                        }
                        break;
                    // Zoom messages act on whichever view the bottom frame shows, using the
                    // mirrored global type.
                    case IpBikeMainService.MSG_ZOOM_IN:
                        if (IpBikeApplication.sBottomFrameType == DisplayActivity.MAP_ON_TOP) {
                            this_activity.zoomIn();
                        } else if (IpBikeApplication.sBottomFrameType == DisplayActivity.PLOT_ON_TOP) {
                            this_activity.mTripPlotHelper
                                    .doMenu(TripPlotHelper.MENU_ITEM_LESS);
                        }
                        break;
                    case IpBikeMainService.MSG_ZOOM_OUT:
                        if (IpBikeApplication.sBottomFrameType == DisplayActivity.MAP_ON_TOP) {
                            this_activity.zoomOut();
                        } else if (IpBikeApplication.sBottomFrameType == DisplayActivity.PLOT_ON_TOP) {
                            this_activity.mTripPlotHelper
                                    .doMenu(TripPlotHelper.MENU_ITEM_MORE);
                        }
                        break;
                    // Screen navigation requested by the service behaves like the matching swipe
                    // or key.
                    case IpBikeMainService.MSG_PREVIOUS_SCREEN:
                        this_activity.doPrevious();
                        break;
                    case IpBikeMainService.MSG_NEXT_SCREEN:
                        this_activity.doNext();
                        break;
                    // Lock, wake and screenshot requests call the same methods as the local
                    // triggers.
                    case IpBikeMainService.MSG_LOCK_SCREEN:
                        this_activity.mScreenLocked = !this_activity.mScreenLocked;
                        this_activity.doScreenLock();
                        break;
                    case IpBikeMainService.MSG_WAKE_SCREEN:
                        this_activity.wakeScreen();
                        break;
                    case IpBikeMainService.MSG_SCREEN_SHOT:
                        this_activity.doScreenshot();
                        break;
                    // Unhandled messages go to the base class handler.
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * Classifies flings for screen navigation and edit mode. Thresholds come from the swipe
     * preferences.
     */
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Logger.trace("SwipeDetector::onFling");

            // Either event can be null, in which case the fling is ignored.
            if (e1 == null || e2 == null) {
                return false;
            }

            // The larger displacement decides between vertical and horizontal.
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                // Too much drift off the axis rejects the fling.
                if (Math.abs(e1.getX() - e2.getX()) > IpBikeApplication.s_swipe_max_off_path) {
                    return false;
                }
                // bottom to top swipe
                if (e1.getY() - e2.getY() > IpBikeApplication.s_swipe_min_distance_verticle
                        && Math.abs(velocityY) > IpBikeApplication.s_swipe_threshold_velocity) {
                    up();
                    return true;
                } else if (e2.getY() - e1.getY() > IpBikeApplication.s_swipe_min_distance_verticle
                        && Math.abs(velocityY) > IpBikeApplication.s_swipe_threshold_velocity) {
                    down();
                    return true;
                }

            } else {
                if (Math.abs(e1.getY() - e2.getY()) > IpBikeApplication.s_swipe_max_off_path) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > IpBikeApplication.s_swipe_min_distance
                        && Math.abs(velocityX) > IpBikeApplication.s_swipe_threshold_velocity) {
                    // For example a 300 px leftward fling with 20 px of vertical drift goes to the
                    // next screen, provided it passes the distance and velocity thresholds.
                    next();
                    return true;
                } else if (e2.getX() - e1.getX() > IpBikeApplication.s_swipe_min_distance
                        && Math.abs(velocityX) > IpBikeApplication.s_swipe_threshold_velocity) {
                    previous();
                    return true;
                }
            }
            return false;
        }
    }

}
