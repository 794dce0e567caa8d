/*
 * Edits one bike row from the content provider and writes it back when the screen pauses. onCreate
 * takes the row URI from an edit intent, or for an insert intent first creates a totals record and
 * then a new bike row filled with defaults; it then binds every widget, watcher and listener.
 * onResume reads the row into the widgets and into the twelve-slot mSensors array. While editing,
 * check-box listeners call updateViews, which recomputes which lines and buttons show, and the
 * text watchers keep the last valid numbers. onPause waits for any pending per-bike settings task,
 * calls saveState to write the row and refresh the bike's totals record, and closes the cursor.
 * Sensors come from an external picker; onActivityResult sorts the result into a slot by its type
 * and saves at once.
 */
package com.welmelio.android.ipbike;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.unithelper.WeightHelper;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.DbSpinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity is itself the check-change listener for most check boxes, so toggling any of them
 * just reruns updateViews. The per-bike ranges box is the exception: it has its own listener,
 * which may also start creating a settings entry.
 */
public class BikeEditor extends IpBikeSwipeBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private static final Logger Logger = LoggerFactory.getLogger(BikeEditor.class);

    /**
     * The columns we are interested in from the database
     */
    static final String[] PROJECTION = new String[] {
            "_id", // 0
            "name", // 1
            "wheel_mm", // 2
            "speed_id", // 3
            "cadence_id", // 4
            "sc_id", // 5
            "power_id", // 6
            "foot_pod_id", // 7
            "totals_id", // 8
            "gps_only", // 9
            "activity", // 10
            "workout_type", // 11
            "filter_mode", // 12
            "pace_not_speed", // 13
            "drag_factor", // 14
            "rolling_factor", // 15
            "bike_weight", // 16
            "fake_power_mode", // 17

            "callorific_efficentcy", // 18

            "speed_factor", // 19
            "general_flags", // 20
            "bike_dated_stats", // 21

            "trainer_id", // 22
            "suspension_id", // 23
            "shifter_id", // 24
            "lights_id", // 25
            "radar_id", // 26
            "running_dynamics_id", // 27
            "tire_id" // 28

    };

    /**
     * Positions into PROJECTION. For example, COLUMN_INDEX_TOTALS_ID is 8, which reads the
     * "totals_id" entry. The public ones can also be used from outside this class.
     */
    private final static int COLUMN_INDEX_ID = 0;
    private final static int COLUMN_INDEX_NAME = 1;
    private final static int COLUMN_INDEX_WHEEL_MM = 2;
    private final static int COLUMN_INDEX_SPEED_ID = 3;
    private final static int COLUMN_INDEX_CADENCE_ID = 4;
    private final static int COLUMN_INDEX_SC_ID = 5;
    private final static int COLUMN_INDEX_POWER_ID = 6;
    private final static int COLUMN_INDEX_FOOT_POD_ID = 7;
    private final static int COLUMN_INDEX_TOTALS_ID = 8;
    private final static int COLUMN_INDEX_GPS_ONLY = 9;
    private final static int COLUMN_INDEX_ACTIVITIES = 10;
    private final static int COLUMN_INDEX_WORKOUT_TYPES = 11;
    private final static int COLUMN_INDEX_FILTER_MODE = 12;
    private final static int COLUMN_INDEX_PACE_NOT_SPEED = 13;
    private final static int COLUMN_INDEX_DRAG_FACTOR = 14;
    private final static int COLUMN_INDEX_ROLLING_FACTOR = 15;
    private final static int COLUMN_INDEX_BIKE_WEIGHT = 16;
    private final static int COLUMN_INDEX_FAKE_POWER_MODE = 17;

    private final static int COLUMN_INDEX_CALLORIFIC_EFFICENTCY = 18;

    private final static int COLUMN_INDEX_SPEED_FACTOR = 19;
    private final static int COLUMN_INDEX_GENERAL_FLAGS = 20;
    public final static int COLUMN_INDEX_DATED_STATS_ID = 21;

    public final static int COLUMN_INDEX_TRAINER_ID = 22;
    public final static int COLUMN_INDEX_SUSPENSION_ID = 23;
    public final static int COLUMN_INDEX_SHIFTER_ID = 24;
    public final static int COLUMN_INDEX_LIGHT_ID = 25;
    public final static int COLUMN_INDEX_RADAR_ID = 26;
    public final static int COLUMN_INDEX_RUNNING_DYNAMICS = 27;
    public final static int COLUMN_INDEX_TIRE_ID = 28;

    // query for list of activities
    static final String[] sProjection = new String[] {
            "_id", "name"
    };

    /**
     * The single column the two DbSpinners display for each row.
     */
    static final String[] sFrom = { "name"
    };

    /**
     * Bit values packed into the general_flags column. GPS_OVER_FOOTPOD is inverted relative to
     * its check box: the bit is set when mFpForSdCb is unchecked. For example, with the indoors
     * and retired boxes checked and the foot-pod box checked, the stored value is 2 | 64 = 66.
     */
    public static final int GPS_OVER_FOOTPOD = 1;
    public static final int INDOORS_STATIONARY = 2;

    public static final int VP_ENABLED = 4;
    public static final int ZERO_CADENCE_ZERO_POWER = 8;
    public static final int PER_BIKE_ZONES = 16;
    public static final int ESTIMATED_GEARS = 32;
    public static final int RETIRED = 64;

    /**
     * These defaults are used in three places: in the insert values of a new bike, as the fallback
     * when a column can't be read in onResume, and as the starting mValue of the matching
     * FloatTextWatcher.
     */
    public static final float BIKE_WEIGHT_DEFAULT = 10;
    public static final float ROLLING_FACTOR_DEFAULT = 0.005f;
    public static final float DRAG_FACTOR_DEFAULT = 0.35999998f;
    public static final float CALLORIFIC_EFFICENTCY_DEFAULT = 22;

    /**
     * The cursor is open only between onResume and onPause. saveState updates the bike row only
     * while it is non-null, which is why onActivityResult may reopen it briefly.
     */
    private Cursor mCursor;
    private Uri mUri;

    /**
     * Id of the bike's totals record. It is set from the insert in onCreate or read from the row
     * in onResume, and saveState writes it back.
     */
    private int mTotalsId;
    /**
     * Id of the per-bike settings entry; 0 means none has been made. doNewBinner writes it on a
     * worker thread, while saveState, onPause and the zone buttons read it on the UI thread.
     */
    private int mDatedStatsId = 0;
    // Set once onResume has read the bike; a recreated editor must not save its unread fields.
    private boolean mLoaded = false;

    private EditText mNameText;
    private EditText mWheelMmText;
    /**
     * saveState stores the watchers' mValue rather than the field text. Text that fails validation
     * therefore leaves the last accepted number in force.
     */
    private FloatTextWatcher mSpeedFactorWatcher = null;
    private WheelTextWatcher mWheelWatcher = null;

    private CheckBox mGpsOnlyCb;

    private CheckBox mPaceNotSpeedCb;

    private LinearLayout mWheelMmLine;
    private CheckBox mFpForSdCb;
    private CheckBox mIndoorsCb;
    private CheckBox mVpEnableCb;
    private CheckBox mVpZeroCadenceZeroPowerCb;
    private CheckBox mPerBikeRangesCb;
    private CheckBox mEstimateGearsCb;
    private CheckBox mRetiredCb;
    private EditText mRollingResistanceText;
    private LinearLayout mRollingResistanceLine;
    private EditText mDragFactorText;
    private LinearLayout mDragFactorLine;
    private TextView mBikeWeightTitleText;
    private EditText mBikeWeightText;
    private EditText mCalloriesEfficentcyText;

    private Spinner mVpStyle;

    private EditText mSpeedFactorText;
    private LinearLayout mSpeedFactorLine;

    private LinearLayout mFilterLine;
    private Spinner mFilterMode;

    private Button mHrZonesBt;
    private Button mPowerZonesBt;
    private Button mCadenceZonesBt;
    private Button mSpeedZonesBt;
    private Button mFrontGearZonesBt;
    private Button mRearGearZonesBt;
    private Button mGearingZonesBt;
    private Button mLight1ZonesBt;
    private Button mLight2ZonesBt;
    private Button mForkZonesBt;
    private Button mShockZonesBt;
    private Button mInclineZonesBt;
    private Button mWbalanceZonesBt;
    private Button mAirSpeedZonesBt;
    private Button mWindSpeedZonesBt;

    /**
     * The slot index is fixed: 0 speed, 1 cadence, 2 speed and cadence, 3 power, 4 foot pod, 5
     * trainer, 6 suspension, 7 shifter, 8 lights, 9 radar, 10 running dynamics, 11 tire.
     * numberFromView, the saveState columns and the context-menu id offsets all rely on this
     * order, and null marks an empty slot.
     */
    protected SensorBase[] mSensors;

    /**
     * Length of mSensors; it is also the number of context-menu ids reserved for each of the
     * delete and edit actions.
     */
    static final int MAX_BIKE_SENSORS = 12;

    private DbSpinner mActivity;

    private DbSpinner mWorkoutType;

    private Button mAddSensorBt;

    protected RelativeLayout mSpdLine;
    private ImageView mSpdImage;
    private TextView mSpdNameText;
    private TextView mSpdIdText;

    protected RelativeLayout mCadenceLine;
    private ImageView mCadenceImage;
    private TextView mCadenceNameText;
    private TextView mCadenceIdText;

    protected RelativeLayout mScLine;
    private ImageView mScImage;
    private TextView mScNameText;
    private TextView mScIdText;

    protected RelativeLayout mPowerLine;
    private ImageView mPowerImage;
    private TextView mPowerNameText;
    private TextView mPowerIdText;

    protected RelativeLayout mFootPodLine;
    private ImageView mFootPodImage;
    private TextView mFootPodNameText;
    private TextView mFootPodIdText;

    protected RelativeLayout mFecLine;
    private ImageView mFecImage;
    private TextView mFecNameText;
    private TextView mFecIdText;

    protected RelativeLayout mSusLine;
    private ImageView mSusImage;
    private TextView mSusNameText;
    private TextView mSusIdText;

    protected RelativeLayout mShiftLine;
    private ImageView mShiftImage;
    private TextView mShiftNameText;
    private TextView mShiftIdText;

    protected RelativeLayout mLightLine;
    private ImageView mLightImage;
    private TextView mLightNameText;
    private TextView mLightIdText;

    protected RelativeLayout mRadarLine;
    private ImageView mRadarImage;
    private TextView mRadarNameText;
    private TextView mRadarIdText;

    protected RelativeLayout mRDLine;
    private ImageView mRDImage;
    private TextView mRDNameText;
    private TextView mRDIdText;

    protected RelativeLayout mTireLine;
    private ImageView mTireImage;
    private TextView mTireNameText;
    private TextView mTireIdText;

    /**
     * Filter spinner position, saved directly as filter_mode. It starts at 1, the same value a
     * newly inserted bike stores.
     */
    private int mFilterModeItem = 1;

    /**
     * VP style spinner position, saved as fake_power_mode. setVpDefaultsFromStyle uses it to
     * choose the rolling and drag values.
     */
    private int mVpStyleItem;

    /**
     * Converts between the stored bike weight and the displayed units. onResume loads it with the
     * stored value, and saveState loads it from the displayed value before reading the stored
     * form.
     */
    private WeightHelper mWeightHelper = null;

    private FloatTextWatcher mBikeWeightWatcher = null;
    private FloatTextWatcher mRollingResistanceWatcher = null;
    private FloatTextWatcher mDragFactorWatcher = null;
    private FloatTextWatcher mCalloriesEfficentcyWatcher = null;

    /**
     * Only records the position for saveState; the views do not depend on it, so it triggers no
     * refresh.
     */
    private AdapterView.OnItemSelectedListener m_filter_listener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Logger.debug("mFilterModeItem :" + position);
            mFilterModeItem = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * onResume stores the row's style in mVpStyleItem before calling setSelection, so the callback
     * that selection triggers finds no change. As a result, the rolling and drag values just read
     * from the row are not replaced by style defaults. Only a real user change applies the
     * defaults and refreshes the views.
     */
    private AdapterView.OnItemSelectedListener m_vp_style_listener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Logger.debug("mVpStyleItem :{}",position);
            if (mVpStyleItem!=position) {
                mVpStyleItem = position;
                setVpDefaultsFromStyle();
                updateViews();

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Opens the bike's totals record in RideEditor by building a trips URI from the totals_id of
     * the current cursor row. When the cursor has been closed, the click is only logged.
     */
    private View.OnClickListener m_on_click_ride_info = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            if (mCursor != null) {
                int trip_id = mCursor.getInt(COLUMN_INDEX_TOTALS_ID);

                Uri trip_uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, trip_id);

                Intent editTotal = new Intent(Intent.ACTION_EDIT, trip_uri);
                editTotal.setClass(mCtxt, RideEditor.class);
                startActivity(editTotal);
            } else {
                Logger.error("m_on_click_ride_info with a null cursor!!");
            }
        }
    };

    /**
     * Starts the external sensor picker with request code 0; its answer arrives in
     * onActivityResult. If no installed activity handles that action, the APMDialog prompt is
     * shown instead.
     */
    private View.OnClickListener m_on_click_add_sensor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            Intent sensor_pick = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_PICK");
            try {
                startActivityForResult(sensor_pick, 0);
            } catch (ActivityNotFoundException ex) {
                APMDialog.showDialogIfNeeded(mCtxt, IpBikeApplication.APM_DIALOG);
            }
        }
    };

    public int numberFromView(View v) {
        int ret = 0;
        ret = v == mCadenceLine ? 1 : ret;
        ret = v == mScLine ? 2 : ret;
        ret = v == mPowerLine ? 3 : ret;
        ret = v == mFootPodLine ? 4 : ret;
        ret = v == mFecLine ? 5 : ret;
        ret = v == mSusLine ? 6 : ret;
        ret = v == mShiftLine ? 7 : ret;
        ret = v == mLightLine ? 8 : ret;
        ret = v == mRadarLine ? 9 : ret;
        ret = v == mRDLine ? 10 : ret;
        ret = v == mTireLine ? 11 : ret;
        return ret;
    }

    /**
     * Opens the external editor for the sensor in the clicked row's slot; an empty slot does
     * nothing. A missing editor activity falls back to the APMDialog prompt, and the views are
     * refreshed in every case.
     */
    private View.OnClickListener m_on_click_sensor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            int i = numberFromView(v);
            if (null != mSensors[i]) {
                Intent editSensor = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_EDIT", mSensors[i].getmUri());
                try {
                    startActivity(editSensor);
                } catch (ActivityNotFoundException ex) {
                    Logger.warn("ACTION_SENSOR_EDIT Not found for :{}", mSensors[i].getmUri());
                    APMDialog.showDialogIfNeeded(mCtxt, IpBikeApplication.APM_DIALOG);
                }
            }
            updateViews();
        }
    };

    /**
     * Each zone button picks a bin type code and a scale factor for BinMaxesEditor. type stays -1
     * and scale stays 1 if the view matches no button. The speed, air speed and wind speed types
     * take the unit speed factor, gearing takes the gearing scale, and W balance uses 0.001. The
     * codes do not follow button order: W balance is 14 while air speed is 12.
     */
    private View.OnClickListener m_on_click_zone_button = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            int type = -1;
            float scale = 1;
            int bike_id = 1;

            if (v == mHrZonesBt) {
                type = 0;
            }
            if (v == mPowerZonesBt) {
                type = 1;
            }
            if (v == mCadenceZonesBt) {
                type = 2;
            }
            if (v == mSpeedZonesBt) {
                type = 3;
                scale = (float) UnitsHelperBase.getsToSpeedFactor();
            }
            if (v == mFrontGearZonesBt) {
                type = 4;
            }
            if (v == mRearGearZonesBt) {
                type = 5;
            }
            if (v == mGearingZonesBt) {
                type = 6;
                scale = AllBinHandelers.getGearingScale();
            }
            if (v == mLight1ZonesBt) {
                type = 7;
            }
            if (v == mLight2ZonesBt) {
                type = 8;
            }
            if (v == mForkZonesBt) {
                type = 9;
            }
            if (v == mShockZonesBt) {
                type = 10;
            }
            if (v == mInclineZonesBt) {
                type = 11;
            }
            if (v == mWbalanceZonesBt) {
                type = 14;
                scale = 0.001f;
            }
            if (v == mAirSpeedZonesBt) {
                type = 12;
                scale = (float) UnitsHelperBase.getsToSpeedFactor();
            }
            if (v == mWindSpeedZonesBt) {
                type = 13;
                scale = (float) UnitsHelperBase.getsToSpeedFactor();
            }

            // The editor gets the current mDatedStatsId, which is 0 until a settings entry exists,
            // and the bike id from the cursor row, or 1 when no cursor is open.
            Intent binEdit = new Intent(Intent.ACTION_EDIT, IpBikeDbProvider.CONTENT_URI_BIN_MAXS);
            binEdit.putExtra("DATED_STATS_ID", mDatedStatsId);
            binEdit.putExtra("TYPE", type);
            if (mCursor != null) {
                bike_id = mCursor.getInt(COLUMN_INDEX_ID);
            }
            binEdit.putExtra("BIKE_ID", bike_id);
            binEdit.putExtra("SCALING_FACTOR", scale);

            binEdit.setClass(mCtxt, BinMaxesEditor.class);
            startActivity(binEdit);
        }
    };

    /**
     * The pending settings-creation task. onPause blocks on it before saving and then clears it.
     */
    private SetupNewBinner mTask = null;

    /**
     * updateViews runs first so the zone buttons appear or disappear with the box. A new settings
     * entry is created only when checking the box while mDatedStatsId is 0. Unchecking keeps the
     * id, and saveState then clears only the PER_BIKE_ZONES bit. onResume also reaches this
     * listener through setChecked, after it has read the stored id.
     */
    private CompoundButton.OnCheckedChangeListener m_per_bike_cb_listener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateViews();
            if (isChecked) {
                // add/make new stats.
                if (mDatedStatsId == 0) {
                    // Probably a new binner.
                    Logger.info("Enabeling per bike settings for '{}' making new settings db entery.", mNameText.getText());
                    // The new settings id is only known once the task has finished on its worker
                    // thread. onPause waits for the task before it saves and activates the id; an
                    // earlier saveState uses whatever mDatedStatsId holds at that moment.
                    mTask = new SetupNewBinner();
                    mTask.execute();
                } else {
                    // Already has a binner.
                    Logger.info("Enabeling per bike settings for '{}' settings id is :{}", mNameText.getText(), mDatedStatsId);
                }

            } else {
                // disable stats.
                Logger.info("Disabeling per bike settings for '{}' settings id was :{}", mNameText.getText(), mDatedStatsId);
            }
        }
    };

    /**
     * Runs doNewBinner away from the UI thread. Its pre- and post-execute hooks do nothing, so
     * completion is observed only through mTask.get in onPause.
     */
    private class SetupNewBinner extends AsyncTask<Void, Void, Void> {

        // Can use UI thread here
        @Override
        protected void onPreExecute() {
        }

        // Automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(Void... params) {
            // Sets mDatedStatsId from the worker thread.
            doNewBinner();
            return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Parses the field as a float and accepts it only within mMin to mMax inclusive. On failure it
     * shows the range error on the field and keeps the previous mValue. For example, with the
     * speed factor range 0.3 to 3.0, "2.5" is stored, while "3.5" or "abc" leaves the old value
     * with an error. The fields are public because setVpDefaultsFromStyle assigns mValue directly.
     */
    protected class FloatTextWatcher implements TextWatcher {

        public EditText mEditText;
        public float mValue;
        public float mMin;
        public float mMax;

        public FloatTextWatcher(EditText editText, float default_value, float min, float max) {
            mEditText = editText;
            mValue = default_value;
            mMin = min;
            mMax = max;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            // Clearing first means text that has just become valid loses the error left by an
            // earlier bad entry.
            mEditText.setError(null);
            float flvalue = 0;
            try {
                // Check for float value on textbox
                flvalue = Float.parseFloat(value);
            } catch (NumberFormatException nfe) {
                // The range message is formatted with the minimum and maximum as floats, using a
                // format string from the resources.
                mEditText.setError(String.format(getString(R.string.generic_range), mMin, mMax));
                return;
            }
            // Both bounds are inclusive, so 0 is accepted for weight, rolling, drag and
            // efficiency.
            if ((flvalue < mMin) || (flvalue > mMax)) {
                // Out of range
                mEditText.setError(String.format(getString(R.string.generic_range), mMin, mMax));
                return;
            }
            mValue = flvalue;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Marks bad wheel sizes on the field and keeps the last accepted size in mValue, which saveState stores.
     */
    protected class WheelTextWatcher implements TextWatcher {

        private EditText mEditText;

        private int mValue;

        /**
         * The default holds until valid text arrives. The setTextKeepState call in onResume runs
         * afterTextChanged, so the stored size replaces the default whenever it passes the range
         * check.
         */
        public WheelTextWatcher(EditText editText,int default_value) {
            mEditText = editText;
            mValue = default_value;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            mEditText.setError(null);
            int flvalue = 0;
            try {
                // Check for an integer value in the text box
                flvalue = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                // A ClassCastException raised while setting the error is only logged; the text is
                // still rejected and mValue keeps its previous size.
                try {
                    mEditText.setError(getString(R.string.wheel_range));
                } catch (ClassCastException cce) {
                    Logger.error("onTextChanged ClassCastException", cce);
                }
                return;
            }
            // Valid sizes run from 25 to 12000 inclusive. For example, "2070" is stored, while
            // "20" or "13000" shows the wheel_range error and the last accepted size stays.
            if ((flvalue < 25) || (flvalue > 12000)) {
                // Out of range
                try {
                    mEditText.setError(getString(R.string.wheel_range));
                } catch (ClassCastException cce) {
                    Logger.error("onTextChanged ClassCastException", cce);
                }
                return;
            }
            mValue = flvalue;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Chooses between editing and inserting from the intent action. An unknown action or a failed
     * insert calls finish and returns before setContentView, so no widget fields are assigned.
     * This is why onDestroy null-checks the spinners. On success, all views, watchers and
     * listeners are bound here; onResume fills them afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.debug("BikeEditor onCreate()" );

        mWeightHelper = new WeightHelper();
        // Every slot starts empty; onResume fills the slots whose column holds a non-zero sensor
        // id.
        mSensors = new SensorBase[MAX_BIKE_SENSORS];
        for (int i = 0; i < MAX_BIKE_SENSORS; i++) {
            mSensors[i] = null;
        }

        // Zero is the "no settings entry" value, and it is also what the insert branch stores in
        // bike_dated_stats.
        mDatedStatsId = 0;

        // Get the intent that started this activity and pull out the data it
        // sent
        final Intent intent = getIntent();

        // Figure out what to do based on the intent type
        final String action = intent.getAction();

        // For an edit, the intent data is the URI of the existing bike row.
        if (Intent.ACTION_EDIT.equals(action)) {
            // Editing a bike exists. get the URI to work with.
            mUri = intent.getData();

        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Create a new bike.
            // create a new totals.
            BikeAccDate newTotal = new BikeAccDate(null, this, (IpBikeApplication) getApplication(), "bike_??", BikeAccDate.BIKE_TYPE, -1);
            // The totals record is inserted first so its id can go into the new bike's totals_id.
            // It is built with bike id -1 because the bike row does not exist yet; saveState later
            // stores the real id on it.
            mTotalsId = newTotal.InsertDb();

            ContentValues values = new ContentValues(9);
            // we preset an unique name
            values.put("name", getString(R.string.def_bike_name));
            // and other defaults
            values.put("wheel_mm", "2070");
            values.put("totals_id", mTotalsId);
            // A device without ANT or BTLE support gets a GPS-only bike. onResume enforces the
            // same rule on existing rows.
            if (IpBikeApplication.sHasAnt || IpBikeApplication.sHasBtle) {
                values.put("gps_only", 0);
            } else {
                values.put("gps_only", 1);
            }
            values.put("filter_mode", 1);
            values.put("pace_not_speed", 0);
            values.put("speed_factor", 1f);
            values.put("general_flags", 0);
            values.put("bike_dated_stats", mDatedStatsId);

            // The default activity and workout type are the names in the last rows of their
            // tables; see getDefaultFromTable.
            values.put("activity", getDefaultFromTable(IpBikeDbProvider.CONTENT_URI_ACTIVITIES));
            values.put("workout_type", getDefaultFromTable(IpBikeDbProvider.CONTENT_URI_WORKOUT_TYPES));
            values.put("fake_power_mode",0);
            values.put("bike_weight", BIKE_WEIGHT_DEFAULT);
            values.put("rolling_factor", ROLLING_FACTOR_DEFAULT);
            values.put("drag_factor", DRAG_FACTOR_DEFAULT);
            values.put("callorific_efficentcy", CALLORIFIC_EFFICENTCY_DEFAULT);
            // Any exception from the insert, or a null insert URI, leaves mUri null, and the check
            // below then finishes the activity.
            try {
                Uri insert_uri = intent.getData();

                if (insert_uri != null) {
                    mUri = getContentResolver().insert(insert_uri, values);
                } else {
                    Logger.error("BikeEditor Failed OnCreate_insert uri was null");
                }
            } catch (Exception ex) {
                Logger.error("BikeEditor Failed OnCreate_insert", ex);
                AnaliticsWrapper.caughtExceptionHandeler(ex, "BikeEditor", "OnCreate_insert", null);
                mUri = null;
            }

            // If we were unable to create a new bike, then just finish
            // this activity.
            if (mUri == null) {
                Logger.error("Failed to insert new bike into {}", getIntent().getData());
                AnaliticsWrapper.unexpectedNullHandeler("BikeEditor", "mUri", "Failed to insert new bike into " + getIntent().getData(), null);
                finish();
                return;
            }

            // we want to return that new bike instance
            // as the result.
            setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));

        } else {
            // Whoops, unknown action! Bail.
            Logger.error("Unknown action, exiting");
            AnaliticsWrapper.genericError("BikeEditor", "Unknown action", new String[] { "Action :" + action });
            finish();
            return;
        }

        setContentView(R.layout.bikeeditor);

        // Keeps the soft keyboard hidden when the editor opens, even though the first widget is a
        // text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mNameText = (EditText) findViewById(R.id.name);
        mWheelMmText = (EditText) findViewById(R.id.wheel_mm);
        // Starts at 2070, the same wheel size a newly inserted bike stores.
        mWheelWatcher = new WheelTextWatcher(mWheelMmText,2070);
        mWheelMmText.addTextChangedListener(mWheelWatcher);
        mWheelMmLine = (LinearLayout) findViewById(R.id.linearLayout_wheel);
        mSpeedFactorText = (EditText) findViewById(R.id.speed_factor);
        // Speed factor is limited to 0.3 to 3.0, starting at 1.0, the same value as the insert
        // default.
        mSpeedFactorWatcher = new FloatTextWatcher(mSpeedFactorText, 1.0f, 0.3f, 3.0f);
        mSpeedFactorText.addTextChangedListener(mSpeedFactorWatcher);
        mSpeedFactorLine = (LinearLayout) findViewById(R.id.linearLayout_speed_factor);
        mGpsOnlyCb = (CheckBox) findViewById(R.id.gps_only_cb);
        // Each of these boxes reports to onCheckedChanged, which only reruns updateViews.
        mGpsOnlyCb.setOnCheckedChangeListener(this);

        mFilterLine = (LinearLayout) findViewById(R.id.linearLayout_filter_mode);
        mFilterMode = (Spinner) findViewById(R.id.filter_mode_spinner);
        mFilterMode.setOnItemSelectedListener(m_filter_listener);
        mPaceNotSpeedCb = (CheckBox) findViewById(R.id.pace_not_speed_cb);
        mPaceNotSpeedCb.setOnCheckedChangeListener(this);
        mFpForSdCb = (CheckBox) findViewById(R.id.use_fp_for_sd_cb);
        mFpForSdCb.setOnCheckedChangeListener(this);
        mIndoorsCb = (CheckBox) findViewById(R.id.indoors_cb);
        mIndoorsCb.setOnCheckedChangeListener(this);
        mRetiredCb = (CheckBox) findViewById(R.id.retired_cb);
        mRetiredCb.setOnCheckedChangeListener(this);



        mActivity = (DbSpinner) findViewById(R.id.default_activity_spinner);
        mWorkoutType = (DbSpinner) findViewById(R.id.default_workout_type_spinner);

        mSpdNameText = (TextView) findViewById(R.id.ant_spd_text);
        mCadenceNameText = (TextView) findViewById(R.id.ant_cadence_text);
        mScNameText = (TextView) findViewById(R.id.ant_sc_text);
        mPowerNameText = (TextView) findViewById(R.id.ant_power_text);
        mFootPodNameText = (TextView) findViewById(R.id.ant_foot_pod_text);
        mFecNameText = (TextView) findViewById(R.id.ant_fec_text);
        mSusNameText = (TextView) findViewById(R.id.ant_sus_text);
        mShiftNameText = (TextView) findViewById(R.id.ant_shift_text);
        mLightNameText = (TextView) findViewById(R.id.ant_light_text);
        mRadarNameText = (TextView) findViewById(R.id.ant_radar_text);
        mRDNameText = (TextView) findViewById(R.id.ant_rd_text);
        mTireNameText = (TextView) findViewById(R.id.ant_tire_text);

        mSpdIdText = (TextView) findViewById(R.id.ant_spd_id);
        mCadenceIdText = (TextView) findViewById(R.id.ant_cadence_id);
        mScIdText = (TextView) findViewById(R.id.ant_sc_id);
        mPowerIdText = (TextView) findViewById(R.id.ant_power_id);
        mFootPodIdText = (TextView) findViewById(R.id.ant_foot_pod_id);
        mFecIdText = (TextView) findViewById(R.id.ant_fec_id);
        mSusIdText = (TextView) findViewById(R.id.ant_sus_id);
        mShiftIdText = (TextView) findViewById(R.id.ant_shift_id);
        mLightIdText = (TextView) findViewById(R.id.ant_light_id);
        mRadarIdText = (TextView) findViewById(R.id.ant_radar_id);
        mRDIdText = (TextView) findViewById(R.id.ant_rd_id);
        mTireIdText = (TextView) findViewById(R.id.ant_tire_id);

        mSpdLine = (RelativeLayout) findViewById(R.id.relativeLayout_spd);
        mCadenceLine = (RelativeLayout) findViewById(R.id.relativeLayout_cadence);
        mScLine = (RelativeLayout) findViewById(R.id.relativeLayout_sc);
        mPowerLine = (RelativeLayout) findViewById(R.id.relativeLayout_power);
        mFootPodLine = (RelativeLayout) findViewById(R.id.relativeLayout_foot_pod);
        mFecLine = (RelativeLayout) findViewById(R.id.relativeLayout_fec);
        mSusLine = (RelativeLayout) findViewById(R.id.relativeLayout_sus);
        mShiftLine = (RelativeLayout) findViewById(R.id.relativeLayout_shift);
        mLightLine = (RelativeLayout) findViewById(R.id.relativeLayout_light);
        mRadarLine = (RelativeLayout) findViewById(R.id.relativeLayout_radar);
        mRDLine = (RelativeLayout) findViewById(R.id.relativeLayout_rd);
        mTireLine = (RelativeLayout) findViewById(R.id.relativeLayout_tire);

        mSpdImage = (ImageView) findViewById(R.id.spd_img);
        mCadenceImage = (ImageView) findViewById(R.id.cadence_img);
        mScImage = (ImageView) findViewById(R.id.sc_img);
        mPowerImage = (ImageView) findViewById(R.id.power_img);
        mFootPodImage = (ImageView) findViewById(R.id.foot_pod_img);
        mFecImage = (ImageView) findViewById(R.id.fec_img);
        mSusImage = (ImageView) findViewById(R.id.sus_img);
        mShiftImage = (ImageView) findViewById(R.id.shift_img);
        mLightImage = (ImageView) findViewById(R.id.light_img);
        mRadarImage = (ImageView) findViewById(R.id.radar_img);
        mRDImage = (ImageView) findViewById(R.id.rd_img);
        mTireImage = (ImageView) findViewById(R.id.tire_img);

        // Long-pressing any sensor row opens onCreateContextMenu, which finds the slot through
        // numberFromView.
        mCtxt.registerForContextMenu(mSpdLine);
        mCtxt.registerForContextMenu(mCadenceLine);
        mCtxt.registerForContextMenu(mScLine);
        mCtxt.registerForContextMenu(mPowerLine);
        mCtxt.registerForContextMenu(mFootPodLine);
        mCtxt.registerForContextMenu(mFecLine);
        mCtxt.registerForContextMenu(mSusLine);
        mCtxt.registerForContextMenu(mShiftLine);
        mCtxt.registerForContextMenu(mLightLine);
        mCtxt.registerForContextMenu(mRadarLine);
        mCtxt.registerForContextMenu(mRDLine);
        mCtxt.registerForContextMenu(mTireLine);

        Button riderInfo = (Button) findViewById(R.id.bt_bike_editor_ride_info);
        mAddSensorBt = (Button) findViewById(R.id.bt_bike_editor_add_sensor);
        riderInfo.setOnClickListener(m_on_click_ride_info);
        mAddSensorBt.setOnClickListener(m_on_click_add_sensor);

        // All twelve rows share one click listener, which tells them apart through numberFromView.
        mSpdLine.setOnClickListener(m_on_click_sensor);
        mCadenceLine.setOnClickListener(m_on_click_sensor);
        mScLine.setOnClickListener(m_on_click_sensor);
        mPowerLine.setOnClickListener(m_on_click_sensor);
        mFootPodLine.setOnClickListener(m_on_click_sensor);
        mFecLine.setOnClickListener(m_on_click_sensor);
        mSusLine.setOnClickListener(m_on_click_sensor);
        mShiftLine.setOnClickListener(m_on_click_sensor);
        mLightLine.setOnClickListener(m_on_click_sensor);
        mRadarLine.setOnClickListener(m_on_click_sensor);
        mRDLine.setOnClickListener(m_on_click_sensor);
        mTireLine.setOnClickListener(m_on_click_sensor);

        mRollingResistanceLine = (LinearLayout) findViewById(R.id.linearLayout_rolling_resistance);
        mDragFactorLine = (LinearLayout) findViewById(R.id.linearLayout_drag_factor);
        mBikeWeightTitleText = (TextView) findViewById(R.id.bike_weight_title);
        mBikeWeightText = (EditText) findViewById(R.id.bike_weight);
        mRollingResistanceText = (EditText) findViewById(R.id.rolling_resistance);
        mDragFactorText = (EditText) findViewById(R.id.drag_factor);
        mCalloriesEfficentcyText = (EditText) findViewById(R.id.callories_efficentcy);
        // Weight accepts 0 to 10000 in the displayed unit; rolling, drag and efficiency accept 0
        // to 100 each.
        mBikeWeightWatcher = new FloatTextWatcher(mBikeWeightText, BIKE_WEIGHT_DEFAULT, 0f, 10000f);
        mRollingResistanceWatcher = new FloatTextWatcher(mRollingResistanceText,ROLLING_FACTOR_DEFAULT,0f, 100f);
        mDragFactorWatcher = new FloatTextWatcher(mDragFactorText,DRAG_FACTOR_DEFAULT,0f, 100f);
        mCalloriesEfficentcyWatcher = new FloatTextWatcher(mCalloriesEfficentcyText,CALLORIFIC_EFFICENTCY_DEFAULT,0f, 100f);
        mBikeWeightText.addTextChangedListener(mBikeWeightWatcher);
        mRollingResistanceText.addTextChangedListener(mRollingResistanceWatcher);
        mDragFactorText.addTextChangedListener(mDragFactorWatcher);
        mCalloriesEfficentcyText.addTextChangedListener(mCalloriesEfficentcyWatcher);

        mVpStyle = (Spinner) findViewById(R.id.vp_style_spinner);
        mVpStyle.setOnItemSelectedListener(m_vp_style_listener);

        mVpEnableCb = (CheckBox) findViewById(R.id.generate_virtual_power);
        mVpZeroCadenceZeroPowerCb = (CheckBox) findViewById(R.id.zero_cadence_zero_power);

        mVpEnableCb.setOnCheckedChangeListener(this);
        mPerBikeRangesCb = (CheckBox) findViewById(R.id.per_bike_ranges);
        // Unlike the other boxes, this one has its own listener, which can start the
        // settings-creation task.
        mPerBikeRangesCb.setOnCheckedChangeListener(m_per_bike_cb_listener);
        mEstimateGearsCb = (CheckBox) findViewById(R.id.estimate_gears);
        mEstimateGearsCb.setOnCheckedChangeListener(this);

        mHrZonesBt = (Button) findViewById(R.id.hr_zones_bt);
        mPowerZonesBt = (Button) findViewById(R.id.power_zones_bt);
        mCadenceZonesBt = (Button) findViewById(R.id.cadence_zones_bt);
        mSpeedZonesBt = (Button) findViewById(R.id.speed_zones_bt);
        mFrontGearZonesBt = (Button) findViewById(R.id.front_gear_bt);
        mRearGearZonesBt = (Button) findViewById(R.id.rear_gear_bt);
        mGearingZonesBt = (Button) findViewById(R.id.gearing_zones_bt);
        mLight1ZonesBt = (Button) findViewById(R.id.light1_zones_bt);
        mLight2ZonesBt = (Button) findViewById(R.id.light2_zones_bt);
        mForkZonesBt = (Button) findViewById(R.id.fork_zones_bt);
        mShockZonesBt = (Button) findViewById(R.id.shock_zones_bt);
        mInclineZonesBt = (Button) findViewById(R.id.incline_zones_bt);
        mWbalanceZonesBt = (Button) findViewById(R.id.wbalance_zones_bt);
        mAirSpeedZonesBt = (Button) findViewById(R.id.air_speed_zones_bt);
        mWindSpeedZonesBt = (Button) findViewById(R.id.wind_speed_zones_bt);

        mHrZonesBt.setOnClickListener(m_on_click_zone_button);
        mPowerZonesBt.setOnClickListener(m_on_click_zone_button);
        mCadenceZonesBt.setOnClickListener(m_on_click_zone_button);
        mSpeedZonesBt.setOnClickListener(m_on_click_zone_button);
        mFrontGearZonesBt.setOnClickListener(m_on_click_zone_button);
        mRearGearZonesBt.setOnClickListener(m_on_click_zone_button);
        mGearingZonesBt.setOnClickListener(m_on_click_zone_button);
        mLight1ZonesBt.setOnClickListener(m_on_click_zone_button);
        mLight2ZonesBt.setOnClickListener(m_on_click_zone_button);
        mForkZonesBt.setOnClickListener(m_on_click_zone_button);
        mShockZonesBt.setOnClickListener(m_on_click_zone_button);
        mInclineZonesBt.setOnClickListener(m_on_click_zone_button);
        mWbalanceZonesBt.setOnClickListener(m_on_click_zone_button);
        mAirSpeedZonesBt.setOnClickListener(m_on_click_zone_button);
        mWindSpeedZonesBt.setOnClickListener(m_on_click_zone_button);

        // Binds both spinners to their tables, showing the name column. onDestroy closes these
        // connections.
        mActivity.setDb(IpBikeDbProvider.CONTENT_URI_ACTIVITIES,sProjection,sFrom);
        mWorkoutType.setDb(IpBikeDbProvider.CONTENT_URI_WORKOUT_TYPES,sProjection,sFrom);
    }

    /**
     * onResume is is where we do all the work of this activity We've bound the
     * TextViews to data from the provider
     */
    @Override
    protected void onResume() {
        // Re-reads the row on every resume. A query exception finishes the activity. A null or
        // empty result is only reported: the widgets keep whatever they hold, and mLoaded is not
        // set by this pass.
        super.onResume();
        Logger.debug("BikeEditor onResume()");
        // Get the cursor from the provider for the current bike
        try {
            mCursor = this.getContentResolver().query(mUri, PROJECTION, null, null, null);
        } catch (Exception ex) {
            Logger.error("BikeEditor Failed managedQuery mUri :{}", mUri, ex);
            AnaliticsWrapper.caughtExceptionHandeler(ex, "BikeEditor", "OnCreate_managedQuery", new String[] { "mUri :" + mUri });
            finish();
            return;
        }

        if ((mCursor != null) && (mCursor.getCount() > 0)) {
            // Make sure we are at the one and only row in the cursor.
            mCursor.moveToFirst();

            // The settings id must be read before setChecked on the per-bike box. That call fires
            // m_per_bike_cb_listener, which creates a new settings entry only when the id is 0, so
            // a bike that already has settings keeps them.
            mDatedStatsId = mCursor.getInt(COLUMN_INDEX_DATED_STATS_ID);

            // populate the bike fields.
            String name = mCursor.getString(COLUMN_INDEX_NAME);
            mNameText.setTextKeepState(name);
            String wheel_mm = mCursor.getString(COLUMN_INDEX_WHEEL_MM);
            // setTextKeepState runs WheelTextWatcher, so mValue follows the stored size when it
            // lies between 25 and 12000.
            mWheelMmText.setTextKeepState(wheel_mm);

            // A null speed_factor shows as 1.0, which the watcher then takes as its value.
            String scale = mCursor.getString(COLUMN_INDEX_SPEED_FACTOR);
            if (scale != null) {
                mSpeedFactorText.setTextKeepState(scale);
            } else {
                mSpeedFactorText.setTextKeepState("1.0");
            }

            int gps_only = mCursor.getInt(COLUMN_INDEX_GPS_ONLY);
            // Without ANT or BTLE support the box is shown checked whatever the row says, and
            // saveState writes that back as 1.
            if (IpBikeApplication.sHasAnt || IpBikeApplication.sHasBtle) {
                // Do nothing
            } else {
                gps_only = 1;
            }
            // setChecked fires onCheckedChanged and updateViews before the sensor slots are
            // filled. The final updateViews call below settles the views once everything is
            // loaded.
            mGpsOnlyCb.setChecked(gps_only == 1);

            // Optional columns are each read inside a try, so a failed read keeps the default
            // declared just above.
            int pace_not_speed = 0;
            try {
                pace_not_speed = mCursor.getInt(COLUMN_INDEX_PACE_NOT_SPEED);
            } catch (Exception ex) {
                // We ignore this may not exist so default is 0
            }

            mPaceNotSpeedCb.setChecked(pace_not_speed == 1);

            int flags = 0;
            try {
                flags = mCursor.getInt(COLUMN_INDEX_GENERAL_FLAGS);
            } catch (Exception ex) {
                // We ignore this may not exist so default is 0
            }

            // The box is checked when the GPS_OVER_FOOTPOD bit is clear. For example, flags 1
            // shows the box unchecked, and flags 0 shows it checked.
            mFpForSdCb.setChecked((flags & GPS_OVER_FOOTPOD) != GPS_OVER_FOOTPOD);
            mIndoorsCb.setChecked((flags & INDOORS_STATIONARY) == INDOORS_STATIONARY);

            mVpEnableCb.setChecked((flags & VP_ENABLED) == VP_ENABLED);
            mVpZeroCadenceZeroPowerCb.setChecked((flags & ZERO_CADENCE_ZERO_POWER) == ZERO_CADENCE_ZERO_POWER);
            mPerBikeRangesCb.setChecked((flags & PER_BIKE_ZONES) == PER_BIKE_ZONES);
            mEstimateGearsCb.setChecked((flags & ESTIMATED_GEARS) == ESTIMATED_GEARS);
            mRetiredCb.setChecked((flags & RETIRED) == RETIRED);


            mFilterModeItem = 1;
            try {
                mFilterModeItem = mCursor.getInt(COLUMN_INDEX_FILTER_MODE);
            } catch (Exception ex) {
                // We ignore this may not exist so default is 1
            }

            mFilterMode.setSelection(mFilterModeItem);

            // Each sensor column holds a row id in the sensor provider; a non-zero id becomes a
            // SensorBase built from that URI in the matching slot. A zero id means no sensor for
            // that slot.
            int tmpSensorId;

            tmpSensorId = mCursor.getInt(COLUMN_INDEX_SPEED_ID);
            if (0 != tmpSensorId) {
                mSensors[0] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_CADENCE_ID);
            if (0 != tmpSensorId) {
                mSensors[1] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_SC_ID);
            if (0 != tmpSensorId) {
                mSensors[2] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_POWER_ID);
            if (0 != tmpSensorId) {
                mSensors[3] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_FOOT_POD_ID);
            if (0 != tmpSensorId) {
                mSensors[4] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            // The trainer column fills slot 5, which updateViews shows in the Fec row.
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_TRAINER_ID);
            if (0 != tmpSensorId) {
                mSensors[5] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_SUSPENSION_ID);
            if (0 != tmpSensorId) {
                mSensors[6] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_SHIFTER_ID);
            if (0 != tmpSensorId) {
                mSensors[7] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_LIGHT_ID);
            if (0 != tmpSensorId) {
                mSensors[8] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_RADAR_ID);
            if (0 != tmpSensorId) {
                mSensors[9] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_RUNNING_DYNAMICS);
            if (0 != tmpSensorId) {
                mSensors[10] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }
            tmpSensorId = mCursor.getInt(COLUMN_INDEX_TIRE_ID);
            if (0 != tmpSensorId) {
                mSensors[11] = new SensorBase(this, ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, tmpSensorId));
            }

            // A null activity name falls back to the last row of the activities table, and the
            // workout type below does the same with its own table.
            String act_name = mCursor.getString(COLUMN_INDEX_ACTIVITIES);
            if (null==act_name) {
                act_name = getDefaultFromTable(IpBikeDbProvider.CONTENT_URI_ACTIVITIES);
            }
            Logger.trace("setting activity to :{}",act_name);
            this.mActivity.setText(act_name);
            String work_name = mCursor.getString(COLUMN_INDEX_WORKOUT_TYPES);
            if (null==work_name) {
                work_name = getDefaultFromTable(IpBikeDbProvider.CONTENT_URI_WORKOUT_TYPES);
            }
            Logger.trace("setting workout_type to :{}",work_name);
            this.mWorkoutType.setText(work_name);

            // The stored weight goes through WeightHelper so the field shows it in the user's
            // unit, and the title gets the unit string appended.
            float work_val = BIKE_WEIGHT_DEFAULT;
            try {
                work_val = mCursor.getFloat(COLUMN_INDEX_BIKE_WEIGHT);
            } catch (Exception ex) {
                // We ignore this may not exist so default is 10
            }
            mWeightHelper.setWeight(work_val);
            mBikeWeightText.setText(mWeightHelper.getWeightString());
            mBikeWeightTitleText.setText(getString(R.string.ride_editor_bike_weight) + IpBikeApplication.sWeightUnitString);

            work_val = ROLLING_FACTOR_DEFAULT;
            try {
                work_val = mCursor.getFloat(COLUMN_INDEX_ROLLING_FACTOR);
            } catch (Exception ex) {
                // We ignore this may not exist so use the default
            }
            // Setting the text runs the rolling watcher, so its mValue becomes the stored value
            // when that lies between 0 and 100.
            mRollingResistanceText.setText("" + work_val);

            work_val = DRAG_FACTOR_DEFAULT;
            try {
                work_val = mCursor.getFloat(COLUMN_INDEX_DRAG_FACTOR);
            } catch (Exception ex) {
                // We ignore this may not exist so use the default
            }
            mDragFactorText.setText("" + work_val);

            work_val = CALLORIFIC_EFFICENTCY_DEFAULT;
            try {
                work_val = mCursor.getFloat(COLUMN_INDEX_CALLORIFIC_EFFICENTCY);
                Logger.trace("Bike got CALLORIFIC_EFFICENTCY :{}",work_val);
            } catch (Exception ex) {
                // We ignore this may not exist so use the default
                Logger.trace("Bike got not got CALLORIFIC_EFFICENTCY using defailt :{}",work_val);
            }
            mCalloriesEfficentcyText.setText("" + work_val);

            // The style is stored before setSelection so that m_vp_style_listener sees no change
            // and leaves the rolling and drag values just loaded.
            mVpStyleItem = 0;
            try {
                mVpStyleItem = mCursor.getInt(COLUMN_INDEX_FAKE_POWER_MODE);
            } catch (Exception ex) {
                // We ignore this may not exist so default is 0
            }

            mVpStyle.setSelection(mVpStyleItem);

            // The final refresh, run after every check box and sensor slot holds its loaded state.
            updateViews();

            // totals_id is read as a string, so a null column leaves mTotalsId as onCreate set it.
            String totals_id_st = mCursor.getString(COLUMN_INDEX_TOTALS_ID);
            if (null != totals_id_st) {
                mTotalsId = Integer.valueOf(totals_id_st);
            }

            // Builds an analytics event summarising the loaded bike.
            HashMap<String,String> logmap = new HashMap<String,String>();
            logmap.clear();
            logmap.put("wheel_cc",""+wheel_mm);
            logmap.put("gps_only",""+gps_only);
            logmap.put("SPEED_ID",""+mCursor.getInt(COLUMN_INDEX_SPEED_ID));
            logmap.put("CADENCE_ID",""+mCursor.getInt(COLUMN_INDEX_CADENCE_ID));
            logmap.put("SC_ID",""+mCursor.getInt(COLUMN_INDEX_SC_ID));
            logmap.put("POWER_ID",""+mCursor.getInt(COLUMN_INDEX_POWER_ID));
            logmap.put("activity",""+act_name);
            logmap.put("workout_type",""+work_name);
            logmap.put("FOOT_POD_ID",""+mCursor.getInt(COLUMN_INDEX_FOOT_POD_ID));

            AnaliticsWrapper.logEvent("BikeEditor_onResume", logmap);
            // From here, onActivityResult may reopen the cursor so that a sensor picked while
            // paused is written to the row.
            mLoaded = true;

        } else {
            // we failed to get a bike bail.
            Logger.error("BikeEditor onResume Null Cursor!!!");
            AnaliticsWrapper.unexpectedNullHandeler("BikeEditor", "mCursor", "BikeEditor onResume Null Cursor", null);
        }

        Logger.debug("BikeEditor setup activity");

    }

    /**
     * Maps the VP style index to rolling resistance and drag factor, then writes both to their
     * fields and to their watchers' mValue. rr starts at 0 and df at 0.4. For example, style 3
     * gives 0.004 and 0.35, and style 4 gives 0.005 and the initial 0.4. Styles 0, 6, 7 and 9 give
     * zero for both. An index outside 0 to 10 changes neither field.
     */
    protected void setVpDefaultsFromStyle() {
        boolean changed = true;
        float rr = 0;
        // Cases 4 and 5 set only the rolling value, so they keep this initial drag value.
        float df = 0.4f;
        switch (mVpStyleItem) {
            case 0:
            case 6:
            case 7:
            case 9:
                df = 0;
                break;
            case 1:
                rr = 0.1f;
                df = 0.3f;
                break;
            case 2:
                rr = 0.003f;
                df = 0.3f;
                break;
            case 3:
                rr = 0.004f;
                df = 0.35f;
                break;
            case 4:
                rr = 0.005f;
                break;
            case 5:
                rr = 0.01f;
                break;
            case 8:
                rr = 0.05f;
                df = 0.0f;
                break;
            case 10:
                rr = 1;
                df = 1;
                break;
            default:
                // Unknown style, leave the values alone
                changed = false;
                df = 0;
                break;
        }
        if (changed) {
            mRollingResistanceText.setText("" + rr);
            mRollingResistanceWatcher.mValue = rr;
            mDragFactorText.setText("" + df);
            // The watcher values are assigned directly as well, so saveState stores these numbers
            // without depending on what the watcher does with the new text.
            mDragFactorWatcher.mValue = df;
        }
    }

    /**
     * Returns the name column of the last row the provider returns for the table. The result is an
     * empty string when the cursor is null or has no rows, and the cursor is always closed before
     * returning.
     */
    private String getDefaultFromTable(Uri work_table) {
        String work_name = "";
        Cursor work_cursor = this.getContentResolver().query(work_table, sProjection, null, null, null);
        if (work_cursor!=null) {
            if(work_cursor.moveToLast()) {
                work_name = work_cursor.getString(1); // Name column.
            }
            work_cursor.close();
        }

        return work_name;
    }

    /**
     * onPause is called to tell us we should stop doing things but not exit.
     * 
     * This allows us to save out update values to the db
     * 
     */
    @Override
    protected void onPause() {
        // The order matters: finish the settings task, save the row while the cursor is still
        // open, close the cursor, then activate the settings entry. mTask.get blocks the UI thread
        // until the entry exists. If the task fails, the error is logged and the save goes ahead
        // with whatever id mDatedStatsId holds.
        super.onPause();

        Logger.debug("BikeEditor onPause() {}",mNameText.getText().toString());

        // Wait for a pending new settings entry, so its id is saved and activated below.
        if (mTask != null) {
            try {
                mTask.get();
            } catch (Exception ex) {
                Logger.error("BikeEditor onPause settings task failed", ex);
            }
            mTask = null;
        }

        // Save away the original text, so we still have it if the activity
        // needs to be killed while paused.
        saveState();

        // hose the cursor
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;

        // When the per-bike box is checked, a handler for the saved settings id becomes the
        // application's active one.
        if (mPerBikeRangesCb.isChecked()) {
            if (mDatedStatsId >= 0) {
                AllBinHandelers.SetActiveBinHandler(new AllBinHandelers(mApp,mDatedStatsId));
            }
        }
    }

    /**
     * The spinners are null when onCreate finished before setContentView, so each is closed only
     * if it was bound.
     */
    @Override
    protected void onDestroy() {
        if (mActivity!=null) {
            mActivity.closeDb();
        }
        if (mWorkoutType!=null) {
            mWorkoutType.closeDb();
        }

        super.onDestroy();
    }

    /**
     * Updates the bike row only while the cursor is open, so a pause after a failed load writes
     * nothing to the row. The totals part after the block runs regardless. Values come from the
     * widgets and from the watchers' last accepted numbers. An empty sensor slot writes 0, which
     * is the value onResume treats as "no sensor".
     */
    private void saveState() {
       if (mCursor!=null) {
            ContentValues values = new ContentValues(25);

            values.put("name", mNameText.getText().toString());
            // The wheel size comes from the watcher, so invalid text saves the last accepted size
            // as a string.
            values.put("wheel_mm", "" + mWheelWatcher.mValue);
            values.put("speed_id", mSensors[0] == null ? 0 : mSensors[0].getmDbId());
            values.put("cadence_id", mSensors[1] == null ? 0 : mSensors[1].getmDbId());
            values.put("sc_id", mSensors[2] == null ? 0 : mSensors[2].getmDbId());
            values.put("power_id", mSensors[3] == null ? 0 : mSensors[3].getmDbId());
            values.put("foot_pod_id", mSensors[4] == null ? 0 : mSensors[4].getmDbId());
            values.put("trainer_id", mSensors[5] == null ? 0 : mSensors[5].getmDbId());
            values.put("suspension_id", mSensors[6] == null ? 0 : mSensors[6].getmDbId());
            values.put("shifter_id", mSensors[7] == null ? 0 : mSensors[7].getmDbId());
            values.put("lights_id", mSensors[8] == null ? 0 : mSensors[8].getmDbId());
            values.put("radar_id", mSensors[9] == null ? 0 : mSensors[9].getmDbId());
            values.put("running_dynamics_id", mSensors[10] == null ? 0 : mSensors[10].getmDbId());
            values.put("tire_id", mSensors[11] == null ? 0 : mSensors[11].getmDbId());

            values.put("totals_id", mTotalsId);
            values.put("gps_only", mGpsOnlyCb.isChecked() ? 1 : 0);
            // The spinners' selected items are saved as plain name strings, matching what onResume
            // passes to setText.
            values.put("activity", mActivity.getSelectedItem().toString());
            values.put("workout_type", mWorkoutType.getSelectedItem().toString());
            values.put("pace_not_speed", mPaceNotSpeedCb.isChecked() ? 1 : 0);
            values.put("filter_mode", mFilterModeItem);
            values.put("speed_factor", mSpeedFactorWatcher.mValue);

            values.put("fake_power_mode", mVpStyleItem);
            // The displayed weight is converted back through WeightHelper, so the row keeps the
            // stored form that onResume converted from.
            mWeightHelper.setFromUnits(mBikeWeightWatcher.mValue);
            values.put("bike_weight", mWeightHelper.getWeight());
            values.put("rolling_factor", mRollingResistanceWatcher.mValue);
            values.put("drag_factor", mDragFactorWatcher.mValue);
            values.put("callorific_efficentcy", mCalloriesEfficentcyWatcher.mValue);

            // Flags are rebuilt from scratch from the seven boxes. For example, the foot-pod box
            // unchecked with per-bike ranges checked gives 1 | 16 = 17, which is stored as a
            // string.
            int flags = 0;
            flags |= mFpForSdCb.isChecked()?0:GPS_OVER_FOOTPOD;
            flags |= mIndoorsCb.isChecked()?INDOORS_STATIONARY:0;
            flags |= mVpEnableCb.isChecked()?VP_ENABLED:0;
            flags |= mVpZeroCadenceZeroPowerCb.isChecked()?ZERO_CADENCE_ZERO_POWER:0;
            flags |= mPerBikeRangesCb.isChecked()?PER_BIKE_ZONES:0;
            flags |= mEstimateGearsCb.isChecked()?ESTIMATED_GEARS:0;
            flags |= mRetiredCb.isChecked()?RETIRED:0;

            values.put("general_flags", ""+flags);

            values.put("bike_dated_stats", mDatedStatsId);

            // Commit all of our changes to persistent storage.
            getContentResolver().update(mUri, values, null, null);

        }

        // Update totals structure.

        int bike_id = Integer.valueOf(mUri.getLastPathSegment());
        Logger.debug("BikeEditor onPause() bike_id {}",bike_id);

        // The bike's totals record gets the current name and bike id on every save. This also
        // links the record that onCreate made with bike id -1.
        BikeAccDate BikeDateAccumalator = new BikeAccDate(null, this, (IpBikeApplication) getApplication(), this.mNameText.getText().toString(), BikeAccDate.BIKE_TYPE, bike_id);

        BikeDateAccumalator.setName(mNameText.getText().toString());
        BikeDateAccumalator.mBike = bike_id;
        // A missing date, or one equal to either of the two fixed timestamps checked here, is
        // replaced by the current time in the same yyyy-MM-dd HH:mm:ss format.
        if ((BikeDateAccumalator.mDate == null) || BikeDateAccumalator.mDate.equals("2014-01-01 12:00:00") || BikeDateAccumalator.mDate.equals("2011-09-08 12:00:00")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long curTimeMs = System.currentTimeMillis();
            BikeDateAccumalator.mDate = sdf.format(new Date(curTimeMs));
        }
        BikeDateAccumalator.SaveToUri(true);

    }

    /**
     * Menu ids are a base plus the slot index. For example, the radar row in slot 9 gets delete id
     * 10 and edit id 22. The header shows the slot's sensor name.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int i = this.numberFromView(view);
        menu.setHeaderTitle(mSensors[i].getmName());
        menu.add(0, MENU_ITEM_DELETE + i, 0, R.string.menu_delete_sensor);
        menu.add(0, MENU_ITEM_EDIT + i, 0, R.string.menu_edit_sensor);
    }

    /**
     * The bases are 12 apart, one id per slot, so delete uses 1 to 12 and edit uses 13 to 24
     * without overlap.
     */
    private static final int MENU_ITEM_DELETE = 1;
    private static final int MENU_ITEM_EDIT = 13;

    /**
     * Recovers the slot by subtracting the base from the item id. Delete clears the slot only in
     * memory; the row loses the sensor at the next saveState. Edit opens the external sensor
     * editor. Ids outside both ranges return false so other handlers can take them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int i = 0;
        switch (item.getItemId()) {

        case MENU_ITEM_DELETE + 0:
        case MENU_ITEM_DELETE + 1:
        case MENU_ITEM_DELETE + 2:
        case MENU_ITEM_DELETE + 3:
        case MENU_ITEM_DELETE + 4:
        case MENU_ITEM_DELETE + 5:
        case MENU_ITEM_DELETE + 6:
        case MENU_ITEM_DELETE + 7:
        case MENU_ITEM_DELETE + 8:
        case MENU_ITEM_DELETE + 9:
        case MENU_ITEM_DELETE + 10:
        case MENU_ITEM_DELETE + 11:

            i = item.getItemId() - MENU_ITEM_DELETE;

            mSensors[i] = null;
            updateViews();

            return true;

        case MENU_ITEM_EDIT + 0:
        case MENU_ITEM_EDIT + 1:
        case MENU_ITEM_EDIT + 2:
        case MENU_ITEM_EDIT + 3:
        case MENU_ITEM_EDIT + 4:
        case MENU_ITEM_EDIT + 5:
        case MENU_ITEM_EDIT + 6:
        case MENU_ITEM_EDIT + 7:
        case MENU_ITEM_EDIT + 8:
        case MENU_ITEM_EDIT + 9:
        case MENU_ITEM_EDIT + 10:
        case MENU_ITEM_EDIT + 11:

            i = item.getItemId() - MENU_ITEM_EDIT;
            Intent editSensor = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_EDIT", mSensors[i].getmUri());
            try {
                startActivity(editSensor);
            } catch (ActivityNotFoundException ex) {
                Logger.warn("ACTION_SENSOR_EDIT Not found for :{}", mSensors[i].getmUri());
                APMDialog.showDialogIfNeeded(mCtxt, IpBikeApplication.APM_DIALOG);
            }
            updateViews();
            return true;

        default:
            return false;
        }
    }

    /**
     * Any result other than RESULT_CANCELED is treated as a picked sensor. SensorBase reads the
     * sensor's type from the returned URI, and the switch puts it in a slot. Separate speed or
     * cadence sensors and a combined one exclude each other: adding either kind clears the other.
     * After the switch the row is saved at once, so the pick survives even if the activity is not
     * resumed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_CANCELED != resultCode) {
            SensorBase unknown = new SensorBase(this, data.getData());
            Logger.info("onActivityResult :{} :{} type :{}", resultCode, data.getData(), unknown.getmType());
            switch (unknown.getmType()) {
                case 123:
                    // speed slot, replaces any speed and cadence sensor
                    if (null != mSensors[2]) {
                        Logger.warn("onActivityResult Speed added already have SC");
                        mSensors[2] = null;
                    }
                    mSensors[0] = unknown;
                    break;

                case 122:
                    // cadence slot, replaces any speed and cadence sensor
                    if (null != mSensors[2]) {
                        Logger.warn("onActivityResult Cadence added already have SC");
                        mSensors[2] = null;
                    }
                    mSensors[1] = unknown;
                    break;

                case 121:
                    // speed and cadence slot, replaces separate sensors
                    if (null != mSensors[0]) {
                        Logger.warn("onActivityResult Speed added already have SC");
                        mSensors[0] = null;
                    }
                    if (null != mSensors[1]) {
                        Logger.warn("onActivityResult Cadence added already have SC");
                        mSensors[1] = null;
                    }
                    mSensors[2] = unknown;
                    break;

                case 11:
                    mSensors[3] = unknown;
                    break;

                case 124:
                    mSensors[4] = unknown;
                    break;

                // btle_type is parsed as an integer bit mask, and a missing or unparsable value
                // counts as 0. Bit 4 fills the foot-pod slot, 0x100 fills slot 10 and 8 fills
                // power. With none of these set, the sensor takes the combined slot 2 and clears
                // slots 0 and 1. For example, mask 12 fills foot pod and power, while mask 0 fills
                // slot 2.
                case 127: {
                    // sensor offering several btle types
                    String btle_types_st = unknown.getExtraStringParam("btle_type");
                    int btle_types = 0;
                    if (null!=btle_types_st) {
                        Logger.info("Got Multi type all btle_types_st {}",btle_types_st);
                        try {
                            btle_types = Integer.parseInt(btle_types_st);
                        } catch (Exception ex) {
                            btle_types = 0;
                        }
                    }
                    boolean done_any = false;
                    if ((btle_types & 4) == 4) {
                        mSensors[4] = unknown;
                        done_any = true;
                    }
                    if ((btle_types & 0x100) == 0x100) {
                        mSensors[10] = unknown;
                        done_any = true;
                    }
                    if ((btle_types & 8) == 8) {
                        // We have power
                        mSensors[3] = unknown;
                    } else if (!done_any) {
                        if (null != mSensors[0]) {
                            Logger.warn("onActivityResult Speed added already have SC");
                            mSensors[0] = null;
                        }
                        if (null != mSensors[1]) {
                            Logger.warn("onActivityResult Cadence added already have SC");
                            mSensors[1] = null;
                        }
                        mSensors[2] = unknown;
                    }
                    break;
                }

                // This type leaves every slot unchanged, but the save and refresh below still run.
                case 126:
                    break;

                case 17:
                    mSensors[5] = unknown;
                    // Besides filling the slot, these types set a static enable flag on the
                    // application class.
                    IpBikeApplication.sFecEnable = true;
                    break;

                case 116:
                    mSensors[6] = unknown;
                    IpBikeApplication.sSusEnable = true;
                    break;

                case 34:
                    mSensors[7] = unknown;
                    IpBikeApplication.sShiftEnable = true;
                    break;

                case 35:
                    mSensors[8] = unknown;
                    IpBikeApplication.sLightEnable = true;
                    break;

                case 40:
                    mSensors[9] = unknown;
                    IpBikeApplication.sLightEnable = true;
                    break;

                case 30:
                    mSensors[10] = unknown;
                    break;

                case 48:
                    mSensors[11] = unknown;
                    break;

                // An unrecognised type is announced with a spoken toast and stored nowhere; the
                // save below still runs.
                default:
                    Logger.warn("onActivityResult bad sensor type :{}", unknown.getmType());
                    mApp.talkingToast(getString(R.string.invalid_sensor_type) + " " + unknown.getTypeString(unknown.getmType()), true);
                    break;
            }

            // A result can arrive after onPause has closed the cursor. If the row was loaded
            // earlier, a cursor is opened only to satisfy saveState's check, then closed straight
            // away so none is left open. When the row was never loaded, saveState skips the row
            // and updates only the totals record.
            boolean reopened = mLoaded && (mCursor == null);
            if (reopened) {
                mCursor = this.getContentResolver().query(mUri, PROJECTION, null, null, null);
            }
            saveState();
            if (reopened && (mCursor != null)) {
                mCursor.close();
                mCursor = null;
            }
            updateViews();

        } else {
            Logger.info("onActivityResult RESULT_CANCELED");
        }

    }

    /**
     * Derives every visibility and label from the current check boxes and sensor slots, so calling
     * it again with the same state gives the same views. Check boxes changed here re-enter it
     * through onCheckedChanged.
     */
    public void updateViews() {

        // GPS-only hides the wheel size and shows the filter mode; otherwise the reverse.
        if (mGpsOnlyCb.isChecked()) {
            mWheelMmLine.setVisibility(View.GONE);
            mFilterLine.setVisibility(View.VISIBLE);
        } else {
            mWheelMmLine.setVisibility(View.VISIBLE);
            mFilterLine.setVisibility(View.GONE);
        }
        if (!IpBikeApplication.sHasAnt && !IpBikeApplication.sHasBtle) {
            mGpsOnlyCb.setVisibility(View.GONE);
        } else {
            mGpsOnlyCb.setVisibility(View.VISIBLE);
        }

        if (null != mSensors[0]) {
            mSpdLine.setVisibility(View.VISIBLE);
            mSpdNameText.setText(mSensors[0].getmName());
            // Only the low 16 bits of the device id are shown; for example, 0x12345 displays as
            // 9029.
            mSpdIdText.setText("" + (0xffff & mSensors[0].getmDevId()));
            if (mSensors[0].isBtle()) {
                mSpdImage.setImageResource(R.drawable.speed);
            } else {
                mSpdImage.setImageResource(R.drawable.ant_spd_inv);
            }
        } else {
            mSpdLine.setVisibility(View.GONE);
        }

        if (null != mSensors[1]) {
            mCadenceLine.setVisibility(View.VISIBLE);
            mCadenceNameText.setText(mSensors[1].getmName());
            mCadenceIdText.setText("" + (0xffff & mSensors[1].getmDevId()));
            if (mSensors[1].isBtle()) {
                mCadenceImage.setImageResource(R.drawable.cranck);
            } else {
                mCadenceImage.setImageResource(R.drawable.ant_cad_inv);
            }
        } else {
            mCadenceLine.setVisibility(View.GONE);
        }

        if (null != mSensors[2]) {
            mScLine.setVisibility(View.VISIBLE);
            mScNameText.setText(mSensors[2].getmName());
            mScIdText.setText("" + (0xffff & mSensors[2].getmDevId()));
            if (mSensors[2].isBtle()) {
                mScImage.setImageResource(R.drawable.cranck);
            } else {
                mScImage.setImageResource(R.drawable.ant_spdcad_inv);
            }
        } else {
            mScLine.setVisibility(View.GONE);
        }

        if (null != mSensors[3]) {
            mPowerLine.setVisibility(View.VISIBLE);
            mPowerNameText.setText(mSensors[3].getmName());
            mPowerIdText.setText("" + (0xffff & mSensors[3].getmDevId()));
            if (mSensors[3].isBtle()) {
                mPowerImage.setImageResource(R.drawable.power);
            } else {
                mPowerImage.setImageResource(R.drawable.ant_pwr_inv);
            }
            // A power sensor hides the virtual power box and unchecks it, which clears VP_ENABLED
            // at the next save. The setChecked call re-enters updateViews once, and that pass ends
            // because the box is then unchecked.
            mVpEnableCb.setVisibility(View.GONE);
            mVpEnableCb.setChecked(false);
        } else {
            mPowerLine.setVisibility(View.GONE);
            mVpEnableCb.setVisibility(View.VISIBLE);
        }

        if (null != mSensors[4]) {
            mFootPodLine.setVisibility(View.VISIBLE);
            mFootPodNameText.setText(mSensors[4].getmName());
            mFootPodIdText.setText("" + (0xffff & mSensors[4].getmDevId()));
            // A foot pod shows the speed factor line and the foot-pod speed box; without one, both
            // are hidden.
            mSpeedFactorLine.setVisibility(View.VISIBLE);
            mFpForSdCb.setVisibility(View.VISIBLE);
            if (mSensors[4].isBtle()) {
                mFootPodImage.setImageResource(R.drawable.foot_pod_inv);
            } else {
                mFootPodImage.setImageResource(R.drawable.foot_pod_inv);
            }
        } else {
            mFootPodLine.setVisibility(View.GONE);
            mSpeedFactorLine.setVisibility(View.GONE);
            mFpForSdCb.setVisibility(View.GONE);
        }

        if (null != mSensors[5]) {
            mFecLine.setVisibility(View.VISIBLE);
            mFecNameText.setText(mSensors[5].getmName());
            mFecIdText.setText("" + (0xffff & mSensors[5].getmDevId()));
            if (mSensors[5].isBtle()) {
                // For BTLE sensors in slots 5 to 11 the ANT logo is hidden instead of replaced.
                mFecImage.setVisibility(View.GONE);
            } else {
                mFecImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mFecLine.setVisibility(View.GONE);
        }

        if (null != mSensors[6]) {
            mSusLine.setVisibility(View.VISIBLE);
            mSusNameText.setText(mSensors[6].getmName());
            mSusIdText.setText("" + (0xffff & mSensors[6].getmDevId()));
            if (mSensors[6].isBtle()) {
                mSusImage.setVisibility(View.GONE);
            } else {
                mSusImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mSusLine.setVisibility(View.GONE);
        }

        if (null != mSensors[7]) {
            mShiftLine.setVisibility(View.VISIBLE);
            mShiftNameText.setText(mSensors[7].getmName());
            mShiftIdText.setText("" + (0xffff & mSensors[7].getmDevId()));
            if (mSensors[7].isBtle()) {
                mShiftImage.setVisibility(View.GONE);
            } else {
                mShiftImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mShiftLine.setVisibility(View.GONE);
        }

        if (null != mSensors[8]) {
            mLightLine.setVisibility(View.VISIBLE);
            mLightNameText.setText(mSensors[8].getmName());
            mLightIdText.setText("" + (0xffff & mSensors[8].getmDevId()));
            if (mSensors[8].isBtle()) {
                mLightImage.setVisibility(View.GONE);
            } else {
                mLightImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mLightLine.setVisibility(View.GONE);
        }

        if (null != mSensors[9]) {
            mRadarLine.setVisibility(View.VISIBLE);
            mRadarNameText.setText(mSensors[9].getmName());
            mRadarIdText.setText("" + (0xffff & mSensors[9].getmDevId()));
            if (mSensors[9].isBtle()) {
                mRadarImage.setVisibility(View.GONE);
            } else {
                mRadarImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mRadarLine.setVisibility(View.GONE);
        }

        if (null != mSensors[10]) {
            mRDLine.setVisibility(View.VISIBLE);
            mRDNameText.setText(mSensors[10].getmName());
            mRDIdText.setText("" + (0xffff & mSensors[10].getmDevId()));
            if (mSensors[10].isBtle()) {
                mRDImage.setVisibility(View.GONE);
            } else {
                mRDImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mRDLine.setVisibility(View.GONE);
        }

        if (null != mSensors[11]) {
            mTireLine.setVisibility(View.VISIBLE);
            mTireNameText.setText(mSensors[11].getmName());
            mTireIdText.setText("" + (0xffff & mSensors[11].getmDevId()));
            if (mSensors[11].isBtle()) {
                mTireImage.setVisibility(View.GONE);
            } else {
                mTireImage.setImageResource(R.drawable.ant_logo_cert_new_inv);
            }
        } else {
            mTireLine.setVisibility(View.GONE);
        }

        // GPS-only bikes cannot add sensors, so the add button is hidden.
        if (mGpsOnlyCb.isChecked()) {
            mAddSensorBt.setVisibility(View.GONE);
        } else {
            mAddSensorBt.setVisibility(View.VISIBLE);
        }

        // Without ANT or BTLE support the GPS-only box cannot be toggled, matching what onResume
        // forces.
        if (IpBikeApplication.sHasAnt || IpBikeApplication.sHasBtle) {
            mGpsOnlyCb.setClickable(true);
        } else {
            mGpsOnlyCb.setClickable(false);
        }

        // The rolling and drag lines show only while virtual power is enabled. The zero-cadence
        // box also needs slot 1 or slot 2 to be filled.
        if (mVpEnableCb.isChecked()) {
            mRollingResistanceLine.setVisibility(View.VISIBLE);
            mDragFactorLine.setVisibility(View.VISIBLE);
            if ((null==mSensors[1]) && (null==mSensors[2]) ) {
                mVpZeroCadenceZeroPowerCb.setVisibility(View.GONE);
            } else {
                mVpZeroCadenceZeroPowerCb.setVisibility(View.VISIBLE);
            }
        } else {
            mRollingResistanceLine.setVisibility(View.GONE);
            mDragFactorLine.setVisibility(View.GONE);
            mVpZeroCadenceZeroPowerCb.setVisibility(View.GONE);
        }

        // Per-bike zones show the zone buttons. Front and rear gear need estimated gears or a
        // shifter in slot 7, lights need slot 8, and fork and shock need slot 6.
        if (mPerBikeRangesCb.isChecked()) {
            mEstimateGearsCb.setVisibility(View.VISIBLE);
            mHrZonesBt.setVisibility(View.VISIBLE);
            mPowerZonesBt.setVisibility(View.VISIBLE);
            mCadenceZonesBt.setVisibility(View.VISIBLE);
            mSpeedZonesBt.setVisibility(View.VISIBLE);
            mGearingZonesBt.setVisibility(View.VISIBLE);
            mInclineZonesBt.setVisibility(View.VISIBLE);
            mWbalanceZonesBt.setVisibility(View.VISIBLE);
            mAirSpeedZonesBt.setVisibility(View.VISIBLE);
            mWindSpeedZonesBt.setVisibility(View.VISIBLE);
            if (!mEstimateGearsCb.isChecked() && (null==mSensors[7])) {
                mFrontGearZonesBt.setVisibility(View.GONE);
                mRearGearZonesBt.setVisibility(View.GONE);
            } else {
                mFrontGearZonesBt.setVisibility(View.VISIBLE);
                mRearGearZonesBt.setVisibility(View.VISIBLE);
            }
            if (null==mSensors[8]) {
                mLight1ZonesBt.setVisibility(View.GONE);
                mLight2ZonesBt.setVisibility(View.GONE);
            } else {
                mLight1ZonesBt.setVisibility(View.VISIBLE);
                mLight2ZonesBt.setVisibility(View.VISIBLE);
            }
            if (null==mSensors[6]) {
                mForkZonesBt.setVisibility(View.GONE);
                mShockZonesBt.setVisibility(View.GONE);
            } else {
                mForkZonesBt.setVisibility(View.VISIBLE);
                mShockZonesBt.setVisibility(View.VISIBLE);
            }
        } else {
            // Unchecking per-bike ranges also unchecks estimated gears, which fires
            // onCheckedChanged and one nested updateViews.
            mEstimateGearsCb.setChecked(false);
            mEstimateGearsCb.setVisibility(View.GONE);
            mHrZonesBt.setVisibility(View.GONE);
            mPowerZonesBt.setVisibility(View.GONE);
            mCadenceZonesBt.setVisibility(View.GONE);
            mSpeedZonesBt.setVisibility(View.GONE);
            mFrontGearZonesBt.setVisibility(View.GONE);
            mRearGearZonesBt.setVisibility(View.GONE);
            mGearingZonesBt.setVisibility(View.GONE);
            mLight1ZonesBt.setVisibility(View.GONE);
            mLight2ZonesBt.setVisibility(View.GONE);
            mForkZonesBt.setVisibility(View.GONE);
            mShockZonesBt.setVisibility(View.GONE);
            mInclineZonesBt.setVisibility(View.GONE);
            mWbalanceZonesBt.setVisibility(View.GONE);
            mAirSpeedZonesBt.setVisibility(View.GONE);
            mWindSpeedZonesBt.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new settings entry seeded from the global settings id and stores its id in
     * mDatedStatsId. This runs on the task's worker thread; onPause waits for it through mTask.get
     * before saving.
     */
    private void doNewBinner() {
        mDatedStatsId = AllBinHandelers.getNewEditBinner((IpBikeApplication) getApplication(), IpBikeApplication.sGlobalDatedStatsId).getmDatedStatsId();
        Logger.info("Enabeling per bike settings for '{}' new settings id is :{}", mNameText.getText(), mDatedStatsId);
    }

    /**
     * Shared by every check box except the per-bike one; it only refreshes the views, and the
     * values are read again at save time.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.trace("onCheckedChanged");
        updateViews();
    }
}
