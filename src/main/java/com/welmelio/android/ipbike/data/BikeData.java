/*
 * Collects live sensor events for a ride and turns them into current, moving-average,
 * distance-average and derived values for display. Each event is also forwarded to four
 * accumulators held in mAccDate: lap, trip, bike totals and all totals. Sensor callbacks such as
 * SpeedEvent, HrEvent and PowerEvent update instant helpers and moving averages, and set
 * per-sensor activity counters. TimeEvent, called once per tick, ages those counters, zeroes stale
 * values, computes incline, climb rate, W balance and normalised power, and drives auto laps,
 * bins, virtual power, workouts and speed-dependent lights. StartTrip, DoLap, PauseTrip, StopTrip
 * and flushData handle saving and lap numbering. In replay mode no platform sensors, receivers or
 * plot source are created, time comes from the active accumulator, and the caller installs
 * accumulators and bins through setReplyAcc and setBins.
 */
package com.welmelio.android.ipbike.data;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.garmin.fit.LapTrigger;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.ipbike.plot.TripXYRecordsource;
import com.welmelio.android.ipbike.plot.TripXYSource;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.AngleHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;
import com.welmelio.android.ipbike.workout.WorkoutFeedback;
import com.welmelio.android.ipbike.workout.WorkoutTimer;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BikeData {
    private static final Logger Logger = LoggerFactory.getLogger(BikeData.class);

    /**
     * Text shown for a display value that is not available; the W-balance depletion string and the
     * sensor-battery string getters return it.
     */
    public static String INVALID_ITEM_VALUE = "--";

    // static states
    public static boolean sHaveSpeedSensor = false;
    /**
     * Fallbacks read by haveSpeedSensor and havePowerSensor only when mService is null; with a
     * service, its sensor ids decide instead.
     */
    public static boolean sHavePowerSensor = false;
    /**
     * Critical power and W' are static, so every instance shares them. The constructor and
     * setBikeId reload them from the application settings, and TimeEvent uses them for the W
     * balance model.
     */
    public static int mCriticalPower = IpBikeApplication.sBikeCP;
    public static int mWPrime = IpBikeApplication.sBikeAwc;

    // Main service
    protected IpBikeMainService mService;

    protected Context mCtxt;

    public IpBikeApplication mApp;

    /**
     * A new incline ring-buffer sample is taken after this many ticks, or on an altitude change of
     * at least MIN_ALTITUDE_DIFFERENCE, or after more than BC_MAX_DISTANCE of new trip distance,
     * whichever comes first.
     */
    private static final int BC_RECORD_MAX_TIME = 3; // 3 secs
    private static final float MIN_ALTITUDE_DIFFERENCE = 0.5f; // 1/2 m
    private static final int BC_MAX_DISTANCE = 16; // every 16m or every
    // BC_RECORD_MAX_TIME
    private File mHrLogFile = null;
    /**
     * Optional CSV debug writers. StartTrip opens them only when the matching detail-logging
     * setting is on, StopTrip closes and nulls them, and every write checks for null first.
     */
    private PrintWriter mHrLogWriter = null;

    private File mNpLogFile = null;
    private PrintWriter mNpLogWriter = null;

    private File mInclineLogFile = null;
    private PrintWriter mInclineLogWriter = null;

    /**
     * Number of ring-buffer slots. The constructor replaces this starting value with the
     * altitude-average setting before mBcRecords is allocated.
     */
    private int mBcRecordCout = 8;

    // Calculated values

    private AltitudeHelper mAltitude;

    /**
     * Instant ground, air and wind speed. windEvent feeds air and wind speed; without an active
     * wind sensor, TimeEvent sets air speed to ground speed and wind speed to zero.
     */
    private SpeedHelper mSpeed, mAirSpeed, mWindSpeed;
    /**
     * Smoothed speeds: the user time window, 5-second, 120-second and distance-window averages.
     * They are refreshed from their SpeedAverage objects on speed, foot-pod and idle ticks.
     */
    protected SpeedHelper mMovingSpeed, mMovingAirSpeed, mMovingWindSpeed, m5sSpeed, mDistAvSpeed;
    private RatePerMinHelper mCadence;
    private HeartRateHelper mHr;

    /**
     * RR intervals received since the last tick. TimeEvent compresses them into mRrCompressed and
     * then clears the buffer.
     */
    private RrRecord mRr;
    private long mRrCompressed;
    /**
     * Previous accepted RR interval, 0 until the first one arrives. Differences between successive
     * intervals feed the HRV averages in HrEvent.
     */
    private int mLastRr;

    private PowerHelper mPower;
    private InclineHelper mIncline;
    private ClimbRateHelper mRate;
    private SpeedHelper mInclineSpeed;
    /**
     * Grade-adjusted speed: the ring-buffer distance scaled by an incline-dependent ratio, divided
     * by the ring-buffer time.
     */
    private SpeedHelper mGap;

    /**
     * Current, 24-hour low and 24-hour high temperature. The constructor gives them ±999 start
     * values until the first tempretureEvent.
     */
    protected TemperatureHelper mTempreture;
    protected TemperatureHelper mTemp24Low;
    protected TemperatureHelper mTemp24High;

    /**
     * Plot source that receives one RecordItem per tick; null in replay.
     */
    private TripXYSource mTripData = null;

    public WorkoutTimer mWorkoutTimer = null;
    public WorkoutFeedback mWorkoutFeedback = null;
    /**
     * Trip distance already reported to the workout timer. TimeEvent sends only the distance
     * gained since this value.
     */
    private double mWorkLastOrd = 0.0f;

    /**
     * Countdown in seconds before normalised power is first passed to the accumulators; TimeEvent
     * lowers it by secs each tick.
     */
    protected int m30sCounter = 30;

    protected boolean mDone30SWait = false;

    private int mPowerBalance = 50; // 50% balanced default
    /**
     * Calorie total already reported to the workout timer, used the same way as mWorkLastOrd.
     */
    private int mWktLastCalls = 0;

    /**
     * Packed effectiveness and smoothness bytes from the last PowerEvent; -1 when the sensor sends
     * none.
     */
    private int mNewPowerMetric = -1;
    /**
     * -1 marks a value the sensor does not report. TimeEvent sets these to 0 once power goes
     * inactive.
     */
    private float mLeftTorueEffectivness = -1.0f;
    private float mRightTorueEffectivness = -1.0f;
    private float mCombinedPedalEffectivness = -1.0f;
    private float mLeftPedalEffectivness = -1.0f;
    private float mRightPedalEffectivness = -1.0f;

    /**
     * Phone battery charge, recomputed as level * 100 / scale by the constructor and by
     * mBatInfoReceiver.
     */
    protected float mBatPercent = 100.0f;
    /**
     * Mobile signal strength in percent, -1 when unknown; MyPhoneStateListener sets it.
     */
    protected float mGsmPercent = -1.0f;
    protected HcHelper mHeCon = null;
    protected PercentageHelper mSatPercent = null;
    /**
     * Two virtual power generators. mVp supplies calories and, in replay without a power sensor,
     * replacement power. mGovssVp receives 120-second speed and slope, and its output is averaged
     * over 30 seconds.
     */
    public VirtualPowerGenerator mVp = null;
    public VirtualPowerGenerator mGovssVp = null;
    protected PowerHelper mGovssPower = null;
    protected PowerHelper m30sAverageGovssPower = null;
    /**
     * Created only when bins exist, because it takes its gear tables from the front and rear gear
     * bins.
     */
    public GearEstimator mGearEstimator = null;

    /**
     * HR events left before another max-heart-rate warning may be given; HrEvent counts it down.
     */
    public int mMaxHrTimer = 0;

    // Wbalance
    public float mWBalance = 0;
    /**
     * mWBalance is the expended W', in the same units as mWPrime. It starts at 0, grows while
     * power is above critical power and shrinks below it. mWBalAdjust is the last per-second
     * change, which is negative while W' is being spent.
     */
    public float mWBalAdjust = 0;

    /**
     * GPS fix from GpsEvent. Latitude and longitude are integers scaled by one million.
     */
    private int mGpsAccuracy = 0;
    private int mGpsSatteliteCount = 0;
    private int mGpsLatitude = 0;
    private int mGpsLongitude = 0;

    // Cycling dynamics data
    private short mLeftStartAngle = 0;
    /**
     * Cycling dynamics values from CyclingDynamicsEvent. TimeEvent zeroes them when the power
     * counter runs out.
     */
    private short mLeftEndAngle = 0;
    private short mLeftStartPeakAngle = 0;
    private short mLeftEndPeakAngle = 0;
    private short mRightStartAngle = 0;
    private short mRightEndAngle = 0;
    private short mRightStartPeakAngle = 0;
    private short mRightEndPeakAngle = 0;
    private float mLeftTorque = 0.0f;
    private float mRightTorque = 0.0f;
    private int mLeftPco = 0;
    private int mRightPco = 0;
    private short mTorqueBarycenter = 0;
    private boolean mStandding = false;

    // Running dynamics data
    private float mVerticleOsc = 0.0f;
    /**
     * Running dynamics values from RunningDynamicsEvent. TimeEvent clears them once the
     * running-dynamics counter runs out.
     */
    private int mGroundContactTime = 0;
    private float mStanceTime = 0.0f;
    private float mGroundContactBalance = 0.0f;
    private float mVerticleRatio = 0.0f;
    private int mStepLength = 0;
    private boolean mWalking = false;

    // Stryd values
    private float mFormPower = 0.0f;
    /**
     * Extra running power values. They are kept only while mRunningDynamicsStrydActive is
     * positive.
     */
    private float mAirPower = 0.0f;
    private float mLegSpringStiffness = 0.0f;

    /**
     * Scratch helper shared by every angle string getter. Each getter sets it and then reads it
     * back.
     */
    private AngleHelper mTempAngleHelper = null;

    // virtual race
    public VirtualRaceManager mVrm = null;

    /**
     * When true, data comes from a replayed activity: no platform sensors, receivers, plot source
     * or workout objects exist, and time comes from the active accumulator.
     */
    public boolean mReplayMode;

    private int mBikeId;
    /**
     * Activity counters. An event sets its counter to a timeout in ticks, TimeEvent lowers it each
     * tick, and a positive value means the sensor is live. mBikeActive and mPedeling also decide
     * when speed and cadence are zeroed.
     */
    public int mBikeActive;
    public int mPedeling;
    public int mPowerActive;
    /**
     * Plot point count from setPlotPoint. DoLap starts the next lap at this point.
     */
    private int mIppCount;
    public int mTempActive;
    public int mHrActive;
    public int mMoActive;
    public int mSusForkActive;
    public int mSusShockActive;
    public int mShiftActive;
    public int mLightActive;
    public int mWindActive;
    public int mRadarActive;
    public int mCyclingDynamicsActive;
    public int mRunningDynamicsActive;
    public int mRunningDynamicsStrydActive;
    public int mCoreTempActive;
    public int mTireActive;
    /**
     * Set by each HR event that carries beats. TimeEvent clears it after speaking one loss warning
     * once mHrActive runs out.
     */
    public boolean mNeedHrWarning;

    // Intervals / laps
    public int mLapNum;

    // accumulators
    public final static int ACC_DATA_COUNT_UPDATE = 4;
    /**
     * mAccDate has five slots: 0 lap, 1 trip, 2 bike totals, 3 all totals, and 4 the last saved
     * lap, which starts as the same object as slot 0. Event loops cover slots 0 to 3 only, four as
     * in ACC_DATA_COUNT_UPDATE, so slot 4 is never fed and data is not counted twice while it
     * aliases slot 0.
     */
    public final static int ACC_DATA_COUNT_DISPLAY = 5;

    /**
     * Sample period in milliseconds given to every moving average.
     */
    public static final int MOVING_PERIOD = 200;

    /**
     * Slot whose distance and time drive distance averages, replay timing, workouts and bins. It
     * is 1 (trip) when live; setReplyAcc chooses it in replay.
     */
    public int mAccIndex;
    public BikeAccDate[] mAccDate;

    // bin handler's for doing hr and power curves

    public AllBinHandelers mBins;

    /**
     * Ring buffer of the last mBcRecordCout altitude samples. The three totals below track the
     * sums over all of its slots.
     */
    private BCRecord[] mBcRecords;
    private int mBcRecordPos;
    public int mBcTotalDistance;
    public float mBcTotalClimb;
    public int mBcTotalTime;
    private int mTripOld;
    /**
     * Ticks since the last ring-buffer sample.
     */
    private int mBcSubticks;

    /**
     * Current filtered altitude, and the altitude at the last ring-buffer sample. A value of
     * g_altitude_old below -999 means unset; ClearBCRecords puts -1000 there.
     */
    public float g_altitude_mm_filtered;
    public float g_altitude_old;

    /**
     * Trip distance at the previous tick. TimeEvent uses it for the per-tick distance passed to
     * the bins.
     */
    private int mOldBinningDist;

    // data sensors
    public PresureToAltitude mPressureToAltitude;
    public TemperaturSensor mTemperaturSensor;
    public AccelorometerData mAccel;

    /**
     * Ticks until an automatic lap, or -1 when disarmed. Every speed or foot-pod event past the
     * auto-start distance sets it back to the full count, so it only runs down once those events
     * stop.
     */
    private int mAutoLapTime;
    /**
     * Set after an automatic lap when start-and-stop auto lap is on. The next qualifying speed or
     * foot-pod event then opens a new lap.
     */
    private boolean mNeedStartLap;
    /**
     * Extended lap summary waiting to be spoken, null when none. mLapSummaryDelay counts the ticks
     * left before TimeEvent speaks it.
     */
    protected String mLapSummaryText;
    protected int mLapSummaryDelay;

    /**
     * Each windowed average below feeds the helper of the matching name. The display getters
     * return those helpers.
     */
    protected MoveingAverage mHrMoving;
    protected MoveingAverage mHrvMoving;
    protected MoveingAverage mHrvRmssdMoving;
    protected MoveingAverage mCadenceMoving;
    protected MoveingAverage mPowerMoving;
    protected MoveingAverage mNormalisedPowerMoving;
    protected MoveingAverage m5sPowerMoving;
    protected MoveingAverage m5sWBalAdjustMoving;
    protected WbalanceHelper mWbalHelp;
    protected TimeHelper mWBalTimeHelper;
    protected SpeedAverage mSpeedMoving;
    protected SpeedAverage m5sSpeedMoving;
    protected FloatMoveingAverage m5sAirSpeedMoving;
    protected DistanceMoveingAverage mSpeedDistAv;

    protected HeartRateHelper mMovingHr;
    protected RatePerMinHelper mMovingCadence;
    protected PowerHelper mMovingPower;
    protected PowerHelper m30sAveragePower;
    protected PowerHelper m5sAveragePower;
    protected PowerHelper mMovingPowerMax;
    protected PowerHelper m30sAveragePowerMax;
    protected PowerHelper m5sAveragePowerMax;

    protected MoveingAverage mHcMoving;
    protected MoveingAverage mSpMoving;

    protected HcHelper mMovingHc;
    protected PercentageHelper mMovingSp;

    protected DistanceMoveingAverage mHrDistAv;
    protected DistanceMoveingAverage mhrvDistAv;
    protected DistanceMoveingAverage mCadenceDistAv;
    protected DistanceMoveingAverage mPowerDistAv;

    protected HeartRateHelper mDistAvHr;
    protected RatePerMinHelper mDistAvCadence;
    protected PowerHelper mDistAvPower;

    protected SpeedAverage mSpeed120Moving;
    protected MoveingAverage mSlope120Moving;

    protected SpeedHelper mMovingSpeed120;
    protected InclineHelper mIncline120;

    protected MoveingAverage mGovssPowerMoving;

    /**
     * Builds every helper and average and restores the lap number from preferences. In live mode
     * it also creates the four accumulators, bins, sensors, plot source, workout objects and the
     * battery and signal listeners. In replay, mAccDate stays empty and mBins null until
     * setReplyAcc and setBins supply them.
     */
    public BikeData(IpBikeMainService service, IpBikeApplication app, int bikeId, boolean replay) {

        mReplayMode = replay;

        mService = service;

        mCtxt = app;

        mApp = app;

        // The ring size comes from settings, and the incline and climb-rate helpers below get half
        // of it as their minimum.
        mBcRecordCout = IpBikeApplication.sAltAverageRecords;

        // instances of the calculated values
        mAltitude = new AltitudeHelper();

        mSpeed = new SpeedHelper();
        mAirSpeed = new SpeedHelper();
        mWindSpeed = new SpeedHelper();
        mMovingSpeed = new SpeedHelper();
        mMovingAirSpeed = new SpeedHelper();
        mMovingWindSpeed = new SpeedHelper();
        m5sSpeed = new SpeedHelper();
        mDistAvSpeed = new SpeedHelper();

        mCadence = new RatePerMinHelper();

        mHr = new HeartRateHelper();
        mRr = new RrRecord();
        mRrCompressed = 0;
        mLastRr = 0;

        mPower = new PowerHelper();
        mGovssPower = new PowerHelper();

        // E.g. 8 ring slots give the incline helper 4 and the climb-rate helper a minimum time of
        // 4.
        mIncline = new InclineHelper(mBcRecordCout / 2);
        mRate = new ClimbRateHelper();
        mRate.setMinTime(mBcRecordCout / 2);
        mInclineSpeed = new SpeedHelper();
        mGap = new SpeedHelper();

        mTempreture = new TemperatureHelper(-999.0f);
        mTemp24Low = new TemperatureHelper(999.0f);
        mTemp24High = new TemperatureHelper(-999.0f);

        mTempAngleHelper = new AngleHelper();

        mBikeId = bikeId;

        mBikeActive = 0;
        mPedeling = 0;
        mPowerActive = 0;

        mIppCount = 0;

        mTempActive = 0;
        mHrActive = 0;
        mMoActive = 0;
        mSusForkActive = 0;
        mSusShockActive = 0;
        mShiftActive = 0;
        mLightActive = 0;
        mWindActive = 0;
        mRadarActive = 0;
        mCyclingDynamicsActive = 0;
        mRunningDynamicsActive = 0;
        mRunningDynamicsStrydActive = 0;
        mCoreTempActive = 0;
        mTireActive = 0;
        mNeedHrWarning = false;

        // PauseTrip stores mLapNum, so a recreated object continues the lap numbering.
        SharedPreferences sharedPref = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
        mLapNum = sharedPref.getInt("mLapNum", 1);

        mAccDate = new BikeAccDate[ACC_DATA_COUNT_DISPLAY];

        if (!mReplayMode) {
            mAccIndex = 1;
            // The trip accumulator is named prefix plus file number and keyed by bike id; the lap
            // accumulator is keyed by the current trip id.
            mAccDate[1] = new BikeAccDate(mService, mCtxt, mApp, IpBikeApplication.getLoggingFilePrefix() + IpBikeApplication.getLoggingFileNumber(),
                    BikeAccDate.TRIP_TYPE, mBikeId);
            mAccDate[0] = new BikeAccDate(mService, mCtxt, mApp, "Lap", BikeAccDate.LAP_TYPE, IpBikeApplication.getCurrentTripId());
            mAccDate[2] = new BikeAccDate(mService, mCtxt, mApp, "Bike Totals", BikeAccDate.BIKE_TYPE, mBikeId);
            mAccDate[3] = new BikeAccDate(mService, mCtxt, mApp, "All Totals", BikeAccDate.TOTAL_TYPE, mBikeId);
            // Slot 4 starts as an alias of the lap. DoLap replaces it with a separately loaded
            // copy of the saved lap.
            mAccDate[4] = mAccDate[0];
        }

        // In replay every slot is still null here, so this check does nothing until accumulators
        // are installed.
        validateTypes();

        // Get the current bins or if none generate them at start of trip.
        if (!mReplayMode) {
            // Bins are looked up by the trip's id and dated-stats id. The gear estimator below is
            // created only when bins were found.
            mBins = AllBinHandelers.getActiveBinner(mApp, mAccDate[1].getId(), mAccDate[1].getDatedStatsId());
        }

        if (mBins != null) {
            mGearEstimator = new GearEstimator();
        }
        if (mGearEstimator != null) {
            mGearEstimator.setupBins(mBins.mFrontGearBins, mBins.mRearGearBins, 3);
        }

        if (IpBikeApplication.sLogGearEstimateDetails && (mGearEstimator != null)) {
            mGearEstimator.initLogging();
        }

        // Allocated only after mBcRecordCout comes from settings. ClearBCRecords then zeroes the
        // totals and, when a trip accumulator exists, takes its current distance as the baseline.
        mBcRecords = new BCRecord[mBcRecordCout];
        for (int i = 0; i < mBcRecordCout; i++) {
            mBcRecords[i] = new BCRecord();
        }
        ClearBCRecords();

        mOldBinningDist = 0;

        // the data sensors
        if (!mReplayMode) {
            mPressureToAltitude = new PresureToAltitude(mCtxt);
            mTemperaturSensor = new TemperaturSensor(mCtxt);
            mAccel = null;
        } else {
            mPressureToAltitude = null;
            mTemperaturSensor = null;
            mAccel = null;
        }

        mAutoLapTime = -1;
        mNeedStartLap = false;

        mLapSummaryText = null;
        mLapSummaryDelay = -1;

        // trip data
        if (!mReplayMode) {
            mTripData = TripXYRecordsource.getDynamicData();

            mWorkoutTimer = WorkoutTimer.getWorkoutTimer();
            mWorkoutFeedback = new WorkoutFeedback(mApp);
        } else {
            mTripData = null;
            mWorkoutTimer = null;
            mWorkoutFeedback = null;
        }

        // Each average takes a span in milliseconds and MOVING_PERIOD. The user's moving-average
        // seconds set most spans; normalised and GOVSS power use 30 s, the 5 s averages 5 s, and
        // speed and slope for GOVSS 120 s.
        mHrMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mHrvMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mHrvRmssdMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mCadenceMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mPowerMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mNormalisedPowerMoving = new MoveingAverage(30 * 1000, MOVING_PERIOD);
        m5sPowerMoving = new MoveingAverage(5 * 1000, MOVING_PERIOD);
        if (IpBikeApplication.sLog5sPowerDetails) {
            m5sPowerMoving.initLogging("power_5s");
        }
        if (IpBikeApplication.sLogNpDetails) {
            mNormalisedPowerMoving.initLogging("np_moving_30s");
        }

        m5sWBalAdjustMoving = new MoveingAverage(5 * 1000, MOVING_PERIOD);
        mWbalHelp = new WbalanceHelper();
        mWBalTimeHelper = new TimeHelper();
        mWBalTimeHelper.setName("mWBalTimeHelper");

        mSpeedMoving = new SpeedAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        m5sSpeedMoving = new SpeedAverage(5 * 1000, MOVING_PERIOD);
        m5sAirSpeedMoving = new FloatMoveingAverage(5 * 1000, MOVING_PERIOD);

        // Distance-window averages use the distance-average setting instead of a time span. Each
        // sample is inserted together with the active accumulator's distance.
        mSpeedDistAv = new DistanceMoveingAverage("mSpeedDistAv", IpBikeApplication.getDistanceAverage(), MOVING_PERIOD, 1, false);

        mMovingHr = new HeartRateHelper();
        mMovingCadence = new RatePerMinHelper();
        mMovingPower = new PowerHelper();
        m30sAveragePower = new PowerHelper();
        m5sAveragePower = new PowerHelper();
        mMovingPowerMax = new PowerHelper();
        m30sAveragePowerMax = new PowerHelper();
        m5sAveragePowerMax = new PowerHelper();
        m30sAverageGovssPower = new PowerHelper();

        m30sCounter = 30;
        mDone30SWait = false;

        mPowerBalance = 50; // 50% balanced default
        mWktLastCalls = 0;

        mNewPowerMetric = -1;
        // muscle oxygen
        mHeCon = new HcHelper();
        mSatPercent = new PercentageHelper();
        mHcMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mSpMoving = new MoveingAverage(IpBikeApplication.getMovingAverageSecs() * 1000, MOVING_PERIOD);
        mMovingHc = new HcHelper();
        mMovingSp = new PercentageHelper();

        mHrDistAv = new DistanceMoveingAverage("mHrDistAv", IpBikeApplication.getDistanceAverage(), MOVING_PERIOD, 1, true);
        mhrvDistAv = new DistanceMoveingAverage("mhrvDistAv", IpBikeApplication.getDistanceAverage(), MOVING_PERIOD, 1, true);
        mCadenceDistAv = new DistanceMoveingAverage("mCadenceDistAv", IpBikeApplication.getDistanceAverage(), MOVING_PERIOD, 1, true);
        mPowerDistAv = new DistanceMoveingAverage("mPowerDistAv", IpBikeApplication.getDistanceAverage(), MOVING_PERIOD, 1, true);
        mDistAvHr = new HeartRateHelper();
        mDistAvCadence = new RatePerMinHelper();
        mDistAvPower = new PowerHelper();

        mMaxHrTimer = 0;

        mSpeed120Moving = new SpeedAverage(120 * 1000, MOVING_PERIOD);
        mSlope120Moving = new MoveingAverage(120 * 1000, MOVING_PERIOD);

        mMovingSpeed120 = new SpeedHelper();
        mIncline120 = new InclineHelper();
        mGovssPowerMoving = new MoveingAverage(30 * 1000, MOVING_PERIOD);

        // battery
        if (!mReplayMode) {
            // registerReceiver returns the current sticky battery intent, which gives an immediate
            // reading; e.g. level 45 of scale 50 gives 90. Later changes arrive through
            // mBatInfoReceiver.
            Intent batteryStatus = mCtxt.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                mBatPercent = (100 * level) / scale;
            }
            // telephony
            TelephonyManager tel_man = (TelephonyManager) mCtxt.getSystemService(Context.TELEPHONY_SERVICE);
            // Signal-strength updates continue until StopSensors switches the listener to
            // LISTEN_NONE.
            mGsmInfoReceiver = new MyPhoneStateListener();
            tel_man.listen(mGsmInfoReceiver, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        // virtual power generator
        mVp = new VirtualPowerGenerator(mCtxt, mBikeId);
        mGovssVp = new VirtualPowerGenerator(mCtxt, mBikeId);

        // W balance
        mCriticalPower = IpBikeApplication.sBikeCP;
        // W' is also published to UnitsHelperBase, and the W balance starts with nothing expended.
        UnitsHelperBase.sWPrime = mWPrime = IpBikeApplication.sBikeAwc;
        mWBalance = 0;
        mWBalAdjust = 0;
        mWbalHelp.setWbal(0.0f);

        // The suspension, shift, light, radar, core-temperature and tire state objects must exist
        // before any of their events arrive; these calls create and clear them.
        initSus();
        initShift();
        initLights();
        initRadar();
        initCoreTemp();
        initTire();
    }

    /**
     * Puts a replay accumulator into a slot and makes it the active one. Its distance becomes the
     * ring-buffer baseline, so the first incline sample does not jump from zero.
     */
    public void setReplyAcc(BikeAccDate replay_acc, int index) {
        mAccDate[index] = replay_acc;
        mAccIndex = index;
        if (mAccDate[index] != null) {
            mTripOld = (int) mAccDate[index].mOrd.getDistance();
        }
    }

    /**
     * Replaces the bins and, when they are non-null, builds a new gear estimator from their gear
     * tables. With null bins an existing estimator is kept.
     */
    public void setBins(AllBinHandelers new_bins) {
        mBins = new_bins;
        if (mBins != null) {
            mGearEstimator = new GearEstimator();
        }
        if (mGearEstimator != null) {
            mGearEstimator.setupBins(mBins.mFrontGearBins, mBins.mRearGearBins, 3);
        }

        if (IpBikeApplication.sLogGearEstimateDetails && (mGearEstimator != null)) {
            mGearEstimator.initLogging();
        }
    } // end of setBins

    /*
    * Controller api
     */

    public void StartTrip() {

        // Resets laps, the ring buffer, averages and debug logs for a new trip. In live mode it
        // also names the trip file from the prefix and starts the trip accumulator, the first lap
        // and the bins.
        validateTypes();

        mAutoLapTime = -1;
        mNeedStartLap = false;

        mLapNum = 1;

        mIppCount = 0;

        if (mPressureToAltitude != null) {
            // TimeEvent skips altitude work while the converter reports that it is still waiting
            // for its first pressure.
            mPressureToAltitude.setFirstPresure();
        }

        if (!mReplayMode) {

            if (mAccDate[1] != null) {
                String t_name = IpBikeApplication.getLoggingFilePrefix();

                try {
                    // A {0} in the prefix is replaced with the bike accumulator's name through
                    // MessageFormat, so prefix ride_{0}_ with bike Road gives ride_Road_. A
                    // malformed pattern is logged and the prefix is used as it was.
                    if (t_name.contains("{0}")) {
                        t_name = MessageFormat.format(t_name, mAccDate[2].getName());
                    }
                } catch (Exception e) {
                    Logger.error("Problem with filename_prefix '{}'", t_name, e);
                }
                // The file name always gets the date-time extension. The display name uses it only
                // when sLoggingFileUseDataTime is set; otherwise it is the prefix plus the file
                // number.
                mAccDate[1].setFileName(t_name + IpBikeApplication.getDateTimeFileExtension());

                if (IpBikeApplication.sLoggingFileUseDataTime) {
                    mAccDate[1].setName(mAccDate[1].getFileName());
                } else {
                    mAccDate[1].setName(t_name + IpBikeApplication.getLoggingFileNumber());
                }

            }

            if (mAccDate[1] != null) {
                mAccDate[1].New();
            }
            if (mAccDate[0] != null) {
                // mLapNum was reset to 1 above, so the first lap of a live trip is named lap_1.
                mAccDate[0].setName("lap_" + mLapNum);
                mAccDate[0].New();
            }

            if (mAccDate[1] != null) {
                if (mBins != null) {
                    mBins.StartTrip(mAccDate[1].getId());
                }
            }
        }
        // Cleared after New(), so the distance baseline comes from the freshly started trip
        // accumulator.
        ClearBCRecords();

        mOldBinningDist = 0;

        if (mTripData != null) {
            mTripData.clear();
        }
        mHrMoving.reset();
        mHrvMoving.reset();
        mHrvRmssdMoving.reset();
        mCadenceMoving.reset();
        mPowerMoving.reset();
        mPowerMoving.resetMax();
        mNormalisedPowerMoving.reset();
        mNormalisedPowerMoving.resetMax();
        mGovssPowerMoving.reset();
        mGovssPowerMoving.resetMax();
        m5sPowerMoving.reset();
        m5sPowerMoving.resetMax();
        m5sWBalAdjustMoving.reset();

        mSpeedMoving.reset();
        m5sSpeedMoving.reset();
        m5sAirSpeedMoving.reset();
        mSpeedDistAv.reset();

        mHrDistAv.reset();
        mhrvDistAv.reset();
        mCadenceDistAv.reset();
        mPowerDistAv.reset();

        mSpeed120Moving.reset();
        mSlope120Moving.reset();

        mHcMoving.reset();
        mSpMoving.reset();

        // The 30-second averages and the normalised-power wait restart, so NormPowerEvent is held
        // back again for the first 30 seconds.
        m30sAveragePower.setPower(0);
        m30sAverageGovssPower.setPower(0);
        m30sCounter = 30;
        mDone30SWait = false;

        // workout
        if (mAccDate[mAccIndex] != null) {
            // Workout deltas start from the current totals, so the first update does not report
            // the whole trip so far.
            mWorkLastOrd = mAccDate[mAccIndex].mOrd.getDistance();
            mWktLastCalls = (int) mAccDate[mAccIndex].mCallories;
        }
        if (mWorkoutFeedback != null) {
            mWorkoutFeedback.reset();
        }
        if (mWorkoutTimer != null) {
            // Timer calls are made while holding its lock, as TimeEvent does.
            synchronized (mWorkoutTimer) {
                mWorkoutTimer.reSynch();
                if (IpBikeApplication.getLapMode() == IpBikeApplication.WORKOUT_LAP) {
                    mWorkoutTimer.start();
                }
            }
        }
        mMaxHrTimer = 0;

        if (!mReplayMode) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.clear();
            item.put("sLoggingFileNumber", "" + IpBikeApplication.getLoggingFileNumber());
            AnaliticsWrapper.logEvent("StartTrip", item);
        }

        // Make a log file

        if (IpBikeApplication.sLogHrDetails) {
            BufferedOutputStream out = null;
            FileOutputStream fos;
            // The three debug logs share one pattern: a temp CSV file, a buffered stream and a
            // PrintWriter. The writer stays null if the file or the stream could not be created.
            mHrLogFile = IpBikeApplication.GetNewTempFile(".csv", "hr_detailed_log");
            if (mHrLogFile != null) {
                try {

                    fos = new FileOutputStream(mHrLogFile, false);
                    out = new BufferedOutputStream(fos);
                    Logger.debug("OpenLoggingFile :{}", mHrLogFile.getPath());
                } catch (IOException ie) {
                    Logger.error("File error :{}", mHrLogFile.getPath(), ie);
                    AnaliticsWrapper.caughtExceptionHandeler(ie, "BikeData", "hrlogfile error open",
                            new String[]{"mLogFile.getPath :" + mHrLogFile.getPath()});
                }
            }

            mHrLogWriter = null;
            if (out != null) {
                mHrLogWriter = new PrintWriter(out);
            }
        } // end of if sHrlog

        if (IpBikeApplication.sDebugUserItem) {
            // Make a log file
            ItemUserDef.initLogging();
        }

        if (IpBikeApplication.sLogNpDetails) {
            BufferedOutputStream out = null;
            FileOutputStream fos;
            mNpLogFile = IpBikeApplication.GetNewTempFile(".csv", "np_detailed_log");
            if (mNpLogFile != null) {
                try {

                    fos = new FileOutputStream(mNpLogFile, false);
                    out = new BufferedOutputStream(fos);
                    Logger.debug("OpenLoggingFile :{}", mNpLogFile.getPath());
                } catch (IOException ie) {
                    Logger.error("File error :{}", mNpLogFile.getPath(), ie);
                    AnaliticsWrapper.caughtExceptionHandeler(ie, "BikeData", "nplogfile error open",
                            new String[]{"mLogFile.getPath :" + mNpLogFile.getPath()});
                }
            }

            mNpLogWriter = null;
            if (out != null) {
                mNpLogWriter = new PrintWriter(out);
            }
        } // end of if log

        if (IpBikeApplication.sLogInclineDetails) {
            BufferedOutputStream out = null;
            FileOutputStream fos;
            mInclineLogFile = IpBikeApplication.GetNewTempFile(".csv", "incline_detailed_log");
            if (mInclineLogFile != null) {
                try {

                    fos = new FileOutputStream(mInclineLogFile, false);
                    out = new BufferedOutputStream(fos);
                    Logger.debug("OpenLoggingFile :{}", mInclineLogFile.getPath());
                } catch (IOException ie) {
                    Logger.error("File error :{}", mInclineLogFile.getPath(), ie);
                    AnaliticsWrapper.caughtExceptionHandeler(ie, "BikeData", "Inclinelogfile error open",
                            new String[]{"mLogFile.getPath :" + mInclineLogFile.getPath()});
                }
            }

            mInclineLogWriter = null;
            if (out != null) {
                mInclineLogWriter = new PrintWriter(out);
            }

            if (mInclineLogWriter != null) {
                // %% prints a single percent sign in the header row.
                mInclineLogWriter.printf(
                        "timestamp (ms), record count, filtered altitude (m), distance (m), time ticks (s), total distance (m), total climb (m), total time (s), incline (%%), speed (m/s), climb rate (m/s)\n");
            }
        } // end of if log

        // Rebuilds or clears the virtual race for the new trip.
        initVirtualRace();
    } // end of StartTrip

    public void initVirtualRace() {
        // make with existing activity
        if (((IpBikeApplication.sVirtualRaceEnable) || (IpBikeApplication.sOffRouteWarningStyle > 0)) && (IpBikeApplication.sVirtualRaceActivity != null)) {

            // make sure we get a new logging file
            if (mVrm != null) {
                mVrm.closeLogging();
            }
            // create model
            mVrm = new VirtualRaceManager(mApp, IpBikeApplication.sVirtualRaceActivity, mService);

            // A manager is built only when virtual racing or the off-route warning is on and a
            // target activity exists. It gets the waypoints and a fresh live RouteRecords to
            // compare against, and both are published on IpBikeApplication; otherwise all three
            // references are cleared.
            mVrm.setReplayMode(mReplayMode);

            // set way points
            mVrm.setWaypoints(IpBikeApplication.sWaypoints);

            // create current model
            IpBikeApplication.sCurrentActivity = new RouteRecords();
            // Prepares the live record list that TimeEvent appends one RecordItem to each tick.
            IpBikeApplication.sCurrentActivity.initForLive();
            mVrm.setCurrentActivity(IpBikeApplication.sCurrentActivity);
            IpBikeApplication.sVRManager = mVrm;
        } else {
            // no activity
            IpBikeApplication.sCurrentActivity = null;
            mVrm = null;
            IpBikeApplication.sVRManager = null;
        }
    } // end of initvirtual race

    /**
     * Renames the open lap before closing it, so the saved lap carries the caller's name, e.g. a
     * workout step name.
     */
    public void DoLap(String lap_name, LapTrigger trigger) {
        if (mAccDate[0] != null) {
            mAccDate[0].setName(lap_name);
            DoLap(trigger);
        }
    } // end of lap with name

    /**
     * Closes the current lap only if it has recorded time. It saves the lap, keeps a reloaded copy
     * in slot 4, announces it, and restarts slot 0 as lap_<n+1> from the current plot point.
     */
    public void DoLap(LapTrigger trigger) {

        if (mAccDate[0] != null) {
            // A zero-time lap is skipped. Everything below is also skipped if SaveToUri fails: the
            // lap number does not advance and the same lap keeps accumulating.
            if (mAccDate[0].mTotalTime.getTime() > 0) {
                Logger.info("Lap {} name :{}", mLapNum, mAccDate[0].getName());
                // Save the current lap to the database
                if (IpBikeApplication.sScreenshotOnLap && (mService != null)) {
                    mService.send(IpBikeMainService.MSG_SCREEN_SHOT);
                }
                // The lap description is set to its summary before saving.
                mAccDate[0].mDescription = mAccDate[0].getLapSummary();

                if (mAccDate[0].SaveToUri(false)) {
                    // Slot 4 becomes a separate object loaded from the saved lap's URI and no
                    // longer aliases slot 0.
                    mAccDate[4] = new BikeAccDate(mCtxt, mApp, mAccDate[0].getUri());

                    if (!mReplayMode) {
                        // Generate some lap info
                        if (!mWorkoutTimer.isActive() || !IpBikeApplication.sTalkStepSummary) {
                            String lap_summary = "Lap " + mLapNum + ".  " + mAccDate[0].getLapSummary();
                            mApp.talkingToastNoFlush(lap_summary, false);

                            if (IpBikeApplication.sTalkExtendedLapSummary) {
                                mLapSummaryText = mAccDate[0].getLapAverageSummary();
                                // TimeEvent speaks the extended summary when this delay runs out,
                                // on the fifth tick after the lap.
                                mLapSummaryDelay = 4;
                            }
                        }
                    }

                    // Generate unique lap name
                    mLapNum++;
                    mAccDate[0].setName("lap_" + mLapNum);

                    // Tell the view that we have moved the group of points
                    mAccDate[0].New();
                    // The new lap's first plot point is the count last passed to setPlotPoint.
                    mAccDate[0].mStartPoint = mIppCount;

                    if (!mReplayMode) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.clear();
                        item.put("mLapNum", mLapNum + "");
                        item.put("mAutoLapTime==0", "" + (mAutoLapTime == 0));

                        AnaliticsWrapper.logEvent("DoLap", item, 4);
                    }

                    // Disarms the auto lap until a later speed or foot-pod event re-arms it past
                    // the auto-start distance.
                    mAutoLapTime = -1;
                    mNeedStartLap = false;

                    // wake sleeping screen?
                    if (mService != null) {
                        if (IpBikeApplication.sScreenWakeOnLap && IpBikeApplication.isNoKeyGuard()) {
                            Logger.info("Waking screen on lap event");
                            mService.wakeScreen();
                        }
                    }

                } // data saved ok

            } // end of if worth saving
            else {
                Logger.debug("stopping zero time lap");
            }

        } // end of if exists

        // The virtual race is told of every lap call, including one skipped for zero time or a
        // failed save.
        if (mVrm != null) {
            mVrm.doLap();
        }

    } // end of lap with name

    public void StopTrip() {

        // Ends the trip. It stops the workout and closes the debug logs; in live mode it then
        // writes the summary into the description and, if the trip saves, closes the bins, keeps
        // or deletes the lap, logs analytics and resets the trip. The totals are saved either way.
        if (mWorkoutTimer != null) {
            synchronized (mWorkoutTimer) {
                mWorkoutTimer.stop();
            }
            mWorkoutFeedback.reset();
            if (mVrm != null) {
                mVrm.closeLogging();
            }
        }

        validateTypes();

        if (mHrLogWriter != null) {
            mHrLogWriter.close();
            mHrLogWriter = null;
        }
        if (mNpLogWriter != null) {
            mNpLogWriter.close();
            mNpLogWriter = null;
        }
        if (mInclineLogWriter != null) {
            mInclineLogWriter.close();
            mInclineLogWriter = null;
        }

        if (!mReplayMode) {

            if (mAccDate[1] != null) {
                // Generate our summary

                String summary = mAccDate[1].getSummary();

                // An existing user description is kept after the generated summary.
                if ((mAccDate[1].mDescription != null) && (mAccDate[1].mDescription.length() > 0)) {
                    mAccDate[1].mDescription = summary + " " + mAccDate[1].mDescription;
                } else {
                    mAccDate[1].mDescription = summary;
                }

                // check to see if good data and if so save
                if (mAccDate[1].SaveToUri(false)) {

                    if (mBins != null) {
                        mBins.StopTrip(true);
                    }
                    if (mAccDate[0] != null) {
                        // mLapNum counts the open lap, so a value of 2 or more means DoLap has
                        // already closed at least one lap.
                        if (mLapNum >= 2) {
                            mAccDate[0].mDescription = mAccDate[0].getSummary();
                            if (mAccDate[0].SaveToUri(false)) {
                                mAccDate[0].Reset();
                            }
                        } else {
                            // only 1 lap so not worth keeping
                            mAccDate[0].deleteFromDb();
                            mAccDate[0].Reset();
                            Logger.trace("Not saving lap only one.");
                        }
                    }

                    // With date-time naming, the name is refreshed to the stop time and the trip
                    // is saved again.
                    if (IpBikeApplication.sLoggingFileUseDataTime) {
                        String t_name = IpBikeApplication.sLoggingFilePrefix + IpBikeApplication.getDateTimeFileExtension();
                        mAccDate[1].setName(t_name);
                        mAccDate[1].SaveToUri(true);
                    }

                    if (!mReplayMode) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.clear();
                        item.put("mOrd", "" + mAccDate[1].mOrd.getDistance());
                        item.put("mActiveTime", "" + mAccDate[1].mActiveTime.getTime());
                        item.put("mBike", "" + mAccDate[1].mBike);
                        item.put("mHrBeats", "" + mAccDate[1].mHrBeats);
                        item.put("mPedleRevs", "" + mAccDate[1].mPedleRevs);
                        item.put("mWattSeconds", "" + mAccDate[1].mWattSeconds);
                        item.put("mAccent", "" + mAccDate[1].mAccent.getAltitude());
                        item.put("sGpsOnly", "" + IpBikeApplication.sGpsOnly);
                        AnaliticsWrapper.logEvent("StopTrip_Save", item);
                    }

                    Logger.info("good stopTrip '{}' file '{}' : {}", mAccDate[1].getName(), mAccDate[1].getFileName(), mAccDate[1].mDescription);

                    if (!mReplayMode) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.clear();
                        item.put("Distance", mAccDate[1].mOrd.getDistanceBinned());
                        item.put("Time", mAccDate[1].mActiveTime.getTimeBinned());
                        item.put("Bike", "" + mAccDate[1].mBike);
                        item.put("have_hr", "" + IpBikeApplication.isHrAvailable());
                        item.put("have_cadence", "" + IpBikeApplication.isCadenceAvailable());
                        item.put("have_power", "" + IpBikeApplication.isPowerAvailable());
                        item.put("have_presure", "" + !mPressureToAltitude.ismUseGpsAltitude());
                        item.put("sGpsOnly", "" + IpBikeApplication.sGpsOnly);
                        item.put("have_speed", "" + haveSpeedSensor());
                        item.put("wheel_revs", "" + IpBikeApplication.sWheelRevs);
                        AnaliticsWrapper.logEvent("Activity_Save", item);
                    }

                    if (!mReplayMode) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.clear();
                        item.put("have_hr", "" + IpBikeApplication.isHrAvailable());
                        item.put("have_cadence", "" + IpBikeApplication.isCadenceAvailable());
                        item.put("have_power", "" + IpBikeApplication.isPowerAvailable());
                        item.put("have_presure", "" + !mPressureToAltitude.ismUseGpsAltitude());
                        item.put("sGpsOnly", "" + IpBikeApplication.sGpsOnly);
                        item.put("have_speed", "" + haveSpeedSensor());
                        item.put("sHasAnt", "" + IpBikeApplication.sHasAnt);
                        item.put("sHasUsbHost", "" + IpBikeApplication.sHasUsbHost);
                        item.put("sHasAntUsbHostPackage", "" + IpBikeApplication.sHasAntUsbHostPackage);
                        boolean ant_use = IpBikeApplication.sHasAnt && IpBikeApplication.sHasUsbHost && IpBikeApplication.sHasAntUsbHostPackage;
                        item.put("is_ANT_USB_STICK", "" + (ant_use));
                        AnaliticsWrapper.logEvent("Activity_Save_sensors", item);
                    }

                    // A current trip id of 0 lets the next StartTrip begin a new trip.
                    mAccDate[1].Reset();
                    IpBikeApplication.setCurrentTripId(0);
                } else {
                    // no good start
                    if (!mReplayMode) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.clear();
                        item.put("mOrd", "" + mAccDate[1].mOrd.getDistance());
                        item.put("mActiveTime", "" + mAccDate[1].mActiveTime.getTime());
                        item.put("mBike", "" + mAccDate[1].mBike);
                        item.put("sGpsOnly", "" + IpBikeApplication.sGpsOnly);
                        AnaliticsWrapper.logEvent("StopTrip_NoSave", item);

                        if (mBins != null) {
                            mBins.StopTrip(false);
                        }
                    }

                }
            }
            // Bike totals and overall totals are saved whether or not the trip was kept.
            if (mAccDate[3] != null) {
                mAccDate[3].SaveToUri(false);
            }
            if (mAccDate[0] != null) {
                mAccDate[2].SaveToUri(false);
            }

            if (!mReplayMode) {
                saveWheelRevs();
            }
        }
    } // end of StopTrip

    /**
     * Saves the four accumulators and the bins, stores the lap number and wheel revolutions, and
     * stops the data sensors. The battery receiver and the signal listener stay registered until
     * StopSensors.
     */
    public void PauseTrip() {
        Logger.info("BikeData::PauseTrip");

        validateTypes();

        if (mAccDate[0] != null) {
            mAccDate[0].SaveToUri(true);
        }
        if (mAccDate[1] != null) {
            mAccDate[1].SaveToUri(true);
        }
        if (mAccDate[3] != null) {
            mAccDate[3].SaveToUri(true);
        }
        if (mAccDate[2] != null) {
            mAccDate[2].SaveToUri(true);
        }
        if (mBins != null) {
            mBins.SaveBins();
        }

        if (!mReplayMode) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.clear();
            item.put("mOrd", "" + mAccDate[1].mOrd.getDistance());
            item.put("mActiveTime", "" + mAccDate[1].mActiveTime.getTime());
            item.put("mBike", "" + mAccDate[1].mBike);
            item.put("sGpsOnly", "" + IpBikeApplication.sGpsOnly);
            AnaliticsWrapper.logEvent("PauseTrip", item);
        }

        SharedPreferences sharedPref = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The constructor reads this value back, so lap numbering survives a restart.
        editor.putInt("mLapNum", mLapNum);
        SharedPreferencesCompat.apply(editor);

        saveWheelRevs();

        // stop all the sensors from generating events
        if (mPressureToAltitude != null) {
            mPressureToAltitude.StopSensor();
        }
        if (mTemperaturSensor != null) {
            mTemperaturSensor.StopSensor();
        }
        if (mAccel != null) {
            mAccel.StopSensor();
        }
        if (mVp != null) {
            mVp.StopSensor();
        }
        if (mGovssVp != null) {
            mGovssVp.StopSensor();
        }
        if (mGearEstimator != null) {
            mGearEstimator.StopSensor();
        }

    } // end of PauseTrip

    /**
     * Stops the same sensors as PauseTrip, then in live mode unregisters the battery receiver and
     * the signal listener. Failures there are ignored; for example, unregistering a receiver that
     * is not registered throws.
     */
    public void StopSensors() {
        if (mPressureToAltitude != null) {
            mPressureToAltitude.StopSensor();
        }
        if (mTemperaturSensor != null) {
            mTemperaturSensor.StopSensor();
        }
        if (mAccel != null) {
            mAccel.StopSensor();
        }
        if (mVp != null) {
            mVp.StopSensor();
        }
        if (mGovssVp != null) {
            mGovssVp.StopSensor();
        }
        if (mGearEstimator != null) {
            mGearEstimator.StopSensor();
        }
        if (!mReplayMode) {
            try {
                mCtxt.unregisterReceiver(mBatInfoReceiver);
                TelephonyManager tel_man = (TelephonyManager) mCtxt.getSystemService(Context.TELEPHONY_SERVICE);
                tel_man.listen(mGsmInfoReceiver, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
            }
        }
        if (IpBikeApplication.sDebugUserItem) {
            ItemUserDef.StopLogging();
        }
    }

    /**
     * Saves the application-wide wheel revolution count, which SpeedEvent and FootPodEvent raise
     * in live mode.
     */
    protected void saveWheelRevs() {
        SharedPreferences sharedPref = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("sWheelRevs", IpBikeApplication.sWheelRevs);
        SharedPreferencesCompat.apply(editor);

    }

    /*
    * Data provider notification method's.
     */

    public synchronized void tempretureEvent(float temp, float min, float max) {
        // Marks the temperature sensor live for 300 ticks, far longer than the 30 most other
        // sensors use. The reading is also given to slots 0 to 3 and to the pressure converter.
        mTempActive = 300;
        mTempreture.setTemp(temp);
        mTemp24Low.setTemp(min);
        mTemp24High.setTemp(max);
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].tempretureEvent(temp);
            }
        }
        if (mPressureToAltitude != null) {
            mPressureToAltitude.SetTemperature(temp);
        }
    }

    /**
     * Takes an altitude that was filtered elsewhere. The first call after ClearBCRecords also sets
     * the reference altitude, because -1000 marks it unset. TimeEvent may overwrite both values
     * from the pressure converter.
     */
    public void AltitudeEvent(float altitude_mm_filtered) {
        if (g_altitude_old < -999.0f) {
            g_altitude_old = altitude_mm_filtered;
        }
        g_altitude_mm_filtered = altitude_mm_filtered;
    }

    public synchronized void SpeedEvent(int revs, int time) {
        // Non-positive time is logged and ignored. The period per revolution is time / revs, e.g.
        // time 2000 with 2 revs gives 1000; with zero revs the whole time is used as the period.
        if (time > 0) {
            int period = time;

            if (revs > 0) {
                period = time / revs;
            }

            // After a start-and-stop auto lap, the first event with a period under 3000 while the
            // current speed is below a fixed threshold opens the next lap. This happens before the
            // new speed is applied.
            if (mNeedStartLap && (period < 3000) && (mSpeed.getSpeed() < 0.42393598f)) {
                Logger.info("mAutoLapTime starting lap");
                DoLap(LapTrigger.POSITION_LAP);
            }

            mSpeed.setSpeed(period);
            // Only periods under 5000 refresh the activity counter, so very slow wheel events
            // still let speed fall to zero in TimeEvent.
            if (period < 5000) {
                mBikeActive = IpBikeApplication.getNoneActiveSpeedTimeout();
            }
            for (int i = 0; i <= 3; i++) {
                if (mAccDate[i] != null) {
                    mAccDate[i].SpeedEvent(revs, time);
                }
            }

            // Past the auto-start distance, every event re-arms the auto-lap countdown. It
            // therefore reaches zero only after that many ticks without speed events.
            if ((mAccDate[0] != null) && (mAccDate[0].mOrd.getDistance() > IpBikeApplication.getTripAutoStartDistance())) {
                if (IpBikeApplication.getLapMode() == IpBikeApplication.AUTO_LAP) {
                    mAutoLapTime = IpBikeApplication.getAutoLapTime();
                } else {
                    mAutoLapTime = -1;
                }
            }

            // The averages receive revolution counts with a timestamp, and the SpeedAverage
            // objects turn them into speeds.
            long time_now_ms = getTimeMs();
            m5sSpeedMoving.insert(time_now_ms, revs);
            mSpeedMoving.insert(time_now_ms, revs);
            float speed = (float) mSpeedMoving.getSpeed();
            mMovingSpeed.setSpeed(speed);

            mSpeed120Moving.insert(time_now_ms, revs);
            speed = (float) mSpeed120Moving.getSpeed();
            mMovingSpeed120.setSpeed(speed);

            // mAccDate[mAccIndex] must be set. In replay, that means setReplyAcc must be called
            // before any event.
            mSpeedDistAv.insert(time_now_ms, revs, (int) mAccDate[mAccIndex].mOrd.getDistance());
            speed = (float) mSpeedDistAv.getSpeed();
            mDistAvSpeed.setSpeed(speed);

            if (!mReplayMode) {
                IpBikeApplication.sWheelRevs += revs;
            }
        } else {
            Logger.error("bad SpeedEvent revs :{} time :{}", revs, time);
        }
    } // end of speed event.

    /**
     * Timestamp for all averages: wall-clock milliseconds when live, and the active accumulator's
     * total seconds times 1000 in replay, so replayed averages follow activity time.
     */
    public long getTimeMs() {
        if (mReplayMode) {
            return mAccDate[mAccIndex].mTotalTime.getTime() * 1000L;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Cadence from crank revolutions: time / revs is the period per revolution and goes to the
     * filtered setter. revs must be non-zero, since the integer division would throw.
     */
    public synchronized void PedelEvent(int revs, int time) {
        int period = time / revs;
        mCadence.setRateFilteredPeriod(period);
        // Don't clobber cadence measures with time events
        mPedeling = IpBikeApplication.getNoneActiveCadenceTimeout();

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].PedelEvent(revs, time);
            }
        }

        long time_now_ms = getTimeMs();
        mCadenceMoving.insert(time_now_ms, mCadence.getRate());
        mMovingCadence.setRate(mCadenceMoving.getAverage());

        mCadenceDistAv.insert(time_now_ms, mCadence.getRate(), (int) mAccDate[mAccIndex].mOrd.getDistance());
        mDistAvCadence.setRate(mCadenceDistAv.getAverage());

    }

    /**
     * Foot-pod data supplies speed, distance and cadence. The speed part updates the same averages
     * as SpeedEvent.
     */
    public synchronized void FootPodEvent(int revs, int time, float rp_speed, float cadence, float distance) {
        long time_now_ms = getTimeMs();

        // With sGpsOverFootPod set, the pod's speed is ignored and only its cadence is used.
        if (!IpBikeApplication.sGpsOverFootPod) {
            // Same lap-restart rule as SpeedEvent, but it tests for a pod speed above 0.75 instead
            // of a wheel period.
            if (mNeedStartLap && (rp_speed > 0.75f) && (mSpeed.getSpeed() < 0.42393598f)) {
                Logger.info("mAutoLapTime starting lap");
                DoLap(LapTrigger.POSITION_LAP);
            }

            mSpeed.setSpeed(rp_speed);
            if (!mReplayMode) {
                IpBikeApplication.sWheelRevs += revs;
            }

            m5sSpeedMoving.insert(time_now_ms, revs);

            mSpeedMoving.insert(time_now_ms, revs);
            float speed = (float) mSpeedMoving.getSpeed();
            mMovingSpeed.setSpeed(speed);

            mSpeed120Moving.insert(time_now_ms, revs);
            speed = (float) mSpeed120Moving.getSpeed();
            mMovingSpeed120.setSpeed(speed);

            mSpeedDistAv.insert(time_now_ms, revs, (int) mAccDate[mAccIndex].mOrd.getDistance());
            speed = (float) mSpeedDistAv.getSpeed();
            mDistAvSpeed.setSpeed(speed);

        }

        // cadence
        mCadence.setRate((int) cadence);
        // Speed above 0.25 refreshes both speed and cadence activity, so while the runner stands
        // still both counters run down.
        if (rp_speed > 0.25) {
            mBikeActive = IpBikeApplication.getNoneActiveSpeedTimeout();
            mPedeling = IpBikeApplication.getNoneActiveCadenceTimeout();
        }

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].FootPodEvent(time, rp_speed, cadence, distance);
            }
        }

        if ((mAccDate[0] != null) && (mAccDate[0].mOrd.getDistance() > IpBikeApplication.getTripAutoStartDistance())) {

            if (IpBikeApplication.getLapMode() == IpBikeApplication.AUTO_LAP) {
                mAutoLapTime = IpBikeApplication.getAutoLapTime();
            } else {
                mAutoLapTime = -1;
            }
        }

        mCadenceMoving.insert(time_now_ms, mCadence.getRate());
        mMovingCadence.setRate(mCadenceMoving.getAverage());

        mCadenceDistAv.insert(time_now_ms, mCadence.getRate(), (int) mAccDate[mAccIndex].mOrd.getDistance());
        mDistAvCadence.setRate(mCadenceDistAv.getAverage());

    }

    public synchronized void HrEvent(int events, int acc_hr_time, int last_hr, int[] rr) {

        // log to our local file
        long time_now_ms = getTimeMs();

        if (mHrLogWriter != null) {
            mHrLogWriter.printf("HR,%s,%d,%d,%d\n", "" + time_now_ms, acc_hr_time, events, last_hr);
        }

        // Beats in this message mark the sensor live for 30 ticks. They also arm the single loss
        // warning that TimeEvent speaks when the counter runs out.
        if (events > 0) {
            mHrActive = 30;
            mNeedHrWarning = true;
        }

        // add to array
        mHr.setRateDirect(last_hr);
        // RR differences are filtered for HRV. A difference to the previous accepted interval is
        // kept only if it is below 1.5 times that interval (mLastRr + mLastRr / 2); e.g. a
        // previous 800 accepts differences under 1200. A rejected value is logged, and the
        // previous interval stays the reference.
        if ((rr != null) && (rr.length > 0)) {

            mRr.insert(rr);
            for (int i = 0; i < rr.length; i++) {

                if (mLastRr == 0) {
                    mLastRr = rr[i];
                } else {
                    int diff = Math.abs(rr[i] - mLastRr);
                    if (diff < (mLastRr + (mLastRr >> 1))) {
                        mHrvMoving.insert(time_now_ms, diff);
                        // Squared differences are averaged so getHrvRmssd can take the square
                        // root, which gives a moving RMSSD.
                        mHrvRmssdMoving.insert(time_now_ms, diff * diff);
                        mhrvDistAv.insert(time_now_ms, diff, (int) mAccDate[mAccIndex].mOrd.getDistance());
                        mLastRr = rr[i];
                    } else {
                        Logger.trace("HR_EVENT Missed beat? beat count :{} RR:{} lastRR:{} diff:{}", mAccDate[mAccIndex].mHrBeats, rr[i], mLastRr, diff);

                    }
                }
            }
        }

        // pass along
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].HrEvent(events, acc_hr_time, last_hr);
            }
        }
        mHrMoving.insert(time_now_ms, mHr.getRate());
        mMovingHr.setRate(mHrMoving.getAverage());

        mHrDistAv.insert(time_now_ms, mHr.getRate(), (int) mAccDate[mAccIndex].mOrd.getDistance());
        mDistAvHr.setRate(mHrDistAv.getAverage());

        // The warning timer counts HR events. Reaching the max with the timer at or below 0 gives
        // feedback and blocks repeats for sMaxHrWarningInterval events. Falling more than 5 below
        // the max re-arms it at once.
        if (!mReplayMode && IpBikeApplication.sDoMaxHrWarning) {
            mMaxHrTimer--;
            // check we have crossed the max hr
            if (last_hr >= IpBikeApplication.getHrMax()) {
                if (mMaxHrTimer <= 0) {

                    Logger.info("Doing Max HR warning hr :{}", last_hr);
                    mMaxHrTimer = IpBikeApplication.sMaxHrWarningInterval;
                    if (mWorkoutFeedback != null) {
                        mWorkoutFeedback.doMaxHrFeedback(last_hr);
                    }
                }
            } else {
                // only enable if HR drops 5 beats below training limit
                if (last_hr < (IpBikeApplication.getHrMax() - 5)) {
                    mMaxHrTimer = 0;
                }
            }
        }
    }

    /**
     * Called by power sensors and, in replay, by TimeEvent with virtual power. Everything runs
     * under this object's lock.
     */
    public void PowerEvent(int acc_power, int power_events, float elapsed_time, int imbalrans, int new_metric) {
        synchronized (this) {
            if (power_events > 0) {
                // Average power for the message is acc_power / power_events, e.g. 750 over 3
                // events gives 250. A value over 2500 returns before any state is changed.
                int power = acc_power / power_events;

                // eliminate bad values
                if (power > 2500) {
                    Logger.warn("Bad power event :{} acc_power :{} events :{} secs :{}", power, acc_power, power_events, elapsed_time);
                    return;
                }

                // Always use direct data no need for smoothing
                mPower.setPower(power);

                // Zero power marks the sensor inactive at once, so TimeEvent clears effectiveness
                // and dynamics values on the next tick.
                if (power > 0) {
                    mPowerActive = IpBikeApplication.getNoneActivePowerTimeout();
                } else {
                    mPowerActive = 0;
                }

                // Energy is the calorie rate the virtual power generator gives for the measured
                // power, multiplied by the elapsed seconds.
                double real_cal = mVp.getRealPowerCalories(power);

                double energy = real_cal * elapsed_time;

                int t_balance = imbalrans;
                // 0xFF means no balance data. The accumulators get an even 50, while mPowerBalance
                // keeps the raw byte for getPowerBalance.
                if (t_balance == 0xFF) {
                    t_balance = 50;
                }

                for (int i = 0; i <= 3; i++) {
                    if (mAccDate[i] != null) {
                        mAccDate[i].PowerEvent(acc_power, power_events, elapsed_time, t_balance);
                        mAccDate[i].calloriesEvent(energy);
                    }
                }

                long time_now_ms = getTimeMs();

                mPowerMoving.insert(time_now_ms, power);
                mMovingPower.setPower(mPowerMoving.getAverage());
                mMovingPowerMax.setPower(mPowerMoving.getMax());

                mPowerDistAv.insert(time_now_ms, power, (int) mAccDate[mAccIndex].mOrd.getDistance());
                mDistAvPower.setPower(mPowerDistAv.getAverage());

                m5sPowerMoving.insert(time_now_ms, power);
                m5sAveragePower.setPower(m5sPowerMoving.getAverage());
                m5sAveragePowerMax.setPower(m5sPowerMoving.getMax());

                // This 30-second window average is the power TimeEvent feeds as normalised power.
                mNormalisedPowerMoving.insert(time_now_ms, power);
                m30sAveragePower.setPower(mNormalisedPowerMoving.getAverage());
                m30sAveragePowerMax.setPower(mNormalisedPowerMoving.getMax());

                mPowerBalance = imbalrans;

                mNewPowerMetric = new_metric;

                if (mNpLogWriter != null) {
                    mNpLogWriter.printf("PE,%s,%d,%d,%f,%d,%d\n", "" + (time_now_ms), acc_power, power_events, elapsed_time, power,
                            mNormalisedPowerMoving.getAverage());
                }
                // new_metric packs four bytes, low to high: left and right torque effectiveness,
                // then left and right pedal smoothness, each divided by 2, e.g. 150 gives 75.0.
                // 0xFF means not reported, and a right-smoothness byte of 0xFE means the left byte
                // holds a combined value.
                if (mNewPowerMetric != -1) {

                    int i_torque_eff_left = mNewPowerMetric & 0xFF;
                    int i_torque_eff_right = (mNewPowerMetric >> 8) & 0xFF;
                    int i_pedal_smooth_left = (mNewPowerMetric >> 16) & 0xFF;
                    int i_pedal_smooth_right = (mNewPowerMetric >> 24) & 0xFF;
                    boolean update_torque_eff = false;
                    boolean update_pedal_smooth = false;

                    if (i_torque_eff_left != 0xff) {
                        mLeftTorueEffectivness = i_torque_eff_left / 2f;
                        update_torque_eff = true;
                    } else {
                        mLeftTorueEffectivness = -1.0f;
                    }
                    if (i_torque_eff_right != 0xff) {
                        mRightTorueEffectivness = i_torque_eff_right / 2f;
                        update_torque_eff = true;
                    } else {
                        mRightTorueEffectivness = -1.0f;
                    }
                    if (i_pedal_smooth_left != 0xff) {
                        if (i_pedal_smooth_right != 0xfe) {
                            mLeftPedalEffectivness = i_pedal_smooth_left / 2f;
                            mCombinedPedalEffectivness = -1.0f;
                        } else {
                            mCombinedPedalEffectivness = i_pedal_smooth_left / 2f;
                            mLeftPedalEffectivness = -1.0f;
                        }
                        update_pedal_smooth = true;
                    } else {
                        mLeftPedalEffectivness = -1.0f;
                    }
                    if ((i_pedal_smooth_right != 0xff) && (i_pedal_smooth_right != 0xfe)) {
                        mRightPedalEffectivness = i_pedal_smooth_right / 2f;
                        update_pedal_smooth = true;
                    } else {
                        mRightPedalEffectivness = -1.0f;
                    }

                    // With both sides present, the combined value is their mean, e.g. 30.0 and
                    // 35.0 give 32.5.
                    if ((i_pedal_smooth_right != 0xff) && (i_pedal_smooth_right != 0xfe) && (i_pedal_smooth_left != 0xff)) {
                        mCombinedPedalEffectivness = (mLeftPedalEffectivness + mRightPedalEffectivness) / 2f;
                    }

                    if (update_torque_eff) {
                        IpBikeApplication.setPowerEffectAvailable(true);
                    }
                    if (update_pedal_smooth) {
                        IpBikeApplication.setPowerSmoothnessAvailable(true);
                    }

                    // Accumulators get 0 in place of any -1.
                    for (int i = 0; i <= 3; i++) {
                        if (mAccDate[i] != null) {
                            mAccDate[i].EffectSmoothEvent(mLeftTorueEffectivness >= 0 ? mLeftTorueEffectivness : 0,
                                    mRightTorueEffectivness >= 0 ? mRightTorueEffectivness : 0, mLeftPedalEffectivness >= 0 ? mLeftPedalEffectivness : 0,
                                    mRightPedalEffectivness >= 0 ? mRightPedalEffectivness : 0, mCombinedPedalEffectivness >= 0 ? mCombinedPedalEffectivness : 0,
                                    elapsed_time);
                        }
                    }

                }

            }
        } // end of synchronify

    } // end of power event.

    /**
     * Stores the latest pedal-stroke angles, torques, platform offsets and standing flag, and
     * forwards the raw values. Torques arrive in 1/32 units, e.g. 640 gives 20.0. The activity
     * counter uses the power timeout, and TimeEvent clears these values when power goes inactive.
     */
    public synchronized void CyclingDynamicsEvent(float period, short left_start_angle, short left_end_angle, short left_start_peak_angle,
                                                  short left_end_peak_angle, short right_start_angle, short right_end_angle, short right_start_peak_angle,
                                                  short right_end_peak_angle, int left_torque, int right_torque, int left_pco, int right_pco, short barycenter,
                                                  boolean is_standing) {
        mLeftStartAngle = left_start_angle;
        mLeftEndAngle = left_end_angle;
        mLeftStartPeakAngle = left_start_peak_angle;
        mLeftEndPeakAngle = left_end_peak_angle;
        mRightStartAngle = right_start_angle;
        mRightEndAngle = right_end_angle;
        mRightStartPeakAngle = right_start_peak_angle;
        mRightEndPeakAngle = right_end_peak_angle;
        mLeftTorque = left_torque / 32f;
        mRightTorque = right_torque / 32f;
        mLeftPco = left_pco;
        mRightPco = right_pco;
        mTorqueBarycenter = barycenter;
        mStandding = is_standing;

        mCyclingDynamicsActive = IpBikeApplication.getNoneActivePowerTimeout();
        IpBikeApplication.setCyclingDynamicsAvailable(true);

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].CyclingDynamicsEvent(period, left_start_angle, left_end_angle, left_start_peak_angle, left_end_peak_angle, right_start_angle,
                        right_end_angle, right_start_peak_angle, right_end_peak_angle, left_torque, right_torque, left_pco, right_pco, barycenter, is_standing);
            }
        }

    }

    /**
     * Only accuracy and satellite count go to the accumulators; the position is kept for the
     * getters.
     */
    public synchronized void GpsEvent(int accuracy, int satellites, int latitude, int longitude) {
        mGpsAccuracy = accuracy;
        mGpsSatteliteCount = satellites;
        mGpsLatitude = latitude;
        mGpsLongitude = longitude;
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].GpsEvent(accuracy, satellites);
            }
        }
    }

    /**
     * Running metrics are stored as given. Only a message with events > 0 updates cadence and
     * refreshes speed and cadence activity. The extra power metrics refresh their own counter only
     * when at least one of them is non-zero.
     */
    public synchronized void RunningDynamicsEvent(float period, float osc, int contact, float stance, float contact_balance, float ratio, int step_length,
                                                  boolean is_walking, int events, float cadence, float oform_power, float air_power, float leg_spring) {
        mVerticleOsc = osc;
        mGroundContactTime = contact;
        mStanceTime = stance;
        mGroundContactBalance = contact_balance;
        mVerticleRatio = ratio;
        mStepLength = step_length;
        mWalking = is_walking;

        mFormPower = oform_power;
        mAirPower = air_power;
        mLegSpringStiffness = leg_spring;

        if (events > 0) {
            mCadence.setRate((int) cadence);

            mBikeActive = IpBikeApplication.getNoneActiveSpeedTimeout();

            mPedeling = IpBikeApplication.getNoneActiveCadenceTimeout();
        }

        mRunningDynamicsActive = IpBikeApplication.getNoneActiveCadenceTimeout();
        IpBikeApplication.setRunningDynamicsAvailable(true);

        if ((mFormPower != 0) || (mAirPower != 0) || (mLegSpringStiffness != 0)) {

            mRunningDynamicsStrydActive = IpBikeApplication.getNoneActiveCadenceTimeout();
            IpBikeApplication.setRunningDynamicsStrydAvailable(true);
        }
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].RunningDynamicsEvent(period, osc, contact, stance, contact_balance, ratio, step_length, is_walking, events, cadence, oform_power,
                        air_power, leg_spring);
            }
        }
        if (events > 0) {
            long time_now_ms = getTimeMs();
            mCadenceMoving.insert(time_now_ms, mCadence.getRate());
            mMovingCadence.setRate(mCadenceMoving.getAverage());

            mCadenceDistAv.insert(time_now_ms, mCadence.getRate(), (int) mAccDate[mAccIndex].mOrd.getDistance());
            mDistAvCadence.setRate(mCadenceDistAv.getAverage());
        }
    }

    /*
    * if we have local speed or antman
     */
    private boolean haveSpeedSensor() {
        // A non-zero sensor id in the service counts as a present sensor; without a service, the
        // static flags decide.
        if (mService != null) {
            return (mService.mSpeedId != 0);
        } else {
            return sHaveSpeedSensor;
        }
    }

    /*
    * if we have local power or antman
     */
    private boolean havePowerSensor() {
        if (mService != null) {
            return (mService.mPowerId != 0);
        } else {
            return sHavePowerSensor;
        }
    }

    /**
     * Per-tick work, where secs is the time since the last call. In order: age counters and zero
     * stale values, update W balance, count down the auto lap, sample altitude into the ring
     * buffer, compute GOVSS power, then tick each accumulator with activity flags and normalised
     * power. It then speaks pending messages, feeds bins, the plot and the virtual race, and runs
     * virtual power, calories, workout and lights.
     */
    public void TimeEvent(int secs) {
        synchronized (this) {

            long time_now_ms = getTimeMs();

            if (mPressureToAltitude != null) {
                // Without a pressure sensor, the converter is polled here each tick.
                // checkPressureSensorWorking runs on every tick either way.
                if (mPressureToAltitude.ismUseGpsAltitude()) {
                    mPressureToAltitude.doPressureEvent();
                }
                mPressureToAltitude.checkPressureSensorWorking();
            }
            if (mAccel != null) {
                mAccel.timeEvent(secs);
            }

            // Indoors with no speed sensor, the bike counts as active every tick, so speed is
            // never zeroed; otherwise the counter runs down.
            if (IpBikeApplication.sIndoors && (!haveSpeedSensor())) {
                mBikeActive = 1;
            } else {
                mBikeActive--;
            }
            // A gap of 5 seconds or more zeroes the listed counters, so after the decrements below
            // each of them reads inactive on this tick.
            if (secs >= 5) {
                mBikeActive = 0;
                mPedeling = 0;
                mPowerActive = 0;
                mTempActive = 0;
                mHrActive = 0;
                mMoActive = 0;
                mSusForkActive = 0;
                mSusShockActive = 0;
                mShiftActive = 0;
                mLightActive = 0;
                mWindActive = 0;
                mRadarActive = 0;
                mCyclingDynamicsActive = 0;
                mRunningDynamicsActive = 0;
                mCoreTempActive = 0;
                mTireActive = 0;

            }
            // Each counter loses one per call whatever secs is. Counters keep going negative while
            // a sensor is absent, which is why the checks use <= 0. The radar warning block also
            // runs down here.
            mPedeling--;
            mPowerActive--;
            mTempActive--;
            mHrActive--;
            mMoActive--;
            mSusForkActive--;
            mSusShockActive--;
            mShiftActive--;
            mLightActive--;
            mWindActive--;
            mRadarActive--;
            mCyclingDynamicsActive--;
            mRunningDynamicsActive--;
            mRunningDynamicsStrydActive--;
            mLastThreatWarning--;
            mCoreTempActive--;
            mTireActive--;

            if (!mReplayMode) {
                // The HR-loss warning is spoken once per arming, and only when live.
                if (mNeedHrWarning && (mHrActive <= 0)) {
                    mNeedHrWarning = false;
                    mApp.talkingToast(R.string.hr_sensor_loss_warning, true);
                }
            }
            // While the bike is inactive, zero speed is pushed into every speed average each tick,
            // so the averages fall instead of holding the last value.
            if (mBikeActive <= 0) {
                mSpeed.setSpeed(0.0f);
                mSpeedMoving.insert(time_now_ms, 0);
                m5sSpeedMoving.insert(time_now_ms, 0);

                float speed = (float) mSpeedMoving.getSpeed();
                mMovingSpeed.setSpeed(speed);

                mSpeed120Moving.insert(time_now_ms, 0);
                speed = (float) mSpeed120Moving.getSpeed();
                mMovingSpeed120.setSpeed(speed);

                mSpeedDistAv.insert(time_now_ms, 0, (int) mAccDate[mAccIndex].mOrd.getDistance());
                speed = (float) mSpeedDistAv.getSpeed();
                mDistAvSpeed.setSpeed(speed);

            }
            // Without a wind sensor, air speed equals ground speed and wind speed is zero.
            if (mWindActive <= 0) {
                mWindSpeed.setSpeed(0.0f);
                mAirSpeed.setSpeed(mSpeed.getSpeed());
                m5sAirSpeedMoving.insert(time_now_ms, mSpeed.getSpeed());
            }
            m5sSpeed.setSpeed((float) m5sSpeedMoving.getSpeed());
            mMovingAirSpeed.setSpeed(m5sAirSpeedMoving.getAverage());
            // Moving wind speed is the 5-second ground speed minus the 5-second air speed.
            mMovingWindSpeed.setSpeed(((float) m5sSpeedMoving.getSpeed()) - m5sAirSpeedMoving.getAverage());

            if (mRunningDynamicsActive <= 0) {
                mVerticleOsc = 0.0f;
                mGroundContactTime = 0;
                mStanceTime = 0.0f;
                mGroundContactBalance = 0f;
                mVerticleRatio = 0.0f;
                mStepLength = 0;
                mWalking = false;
            }
            if (mRunningDynamicsStrydActive <= 0) {
                mFormPower = 0.0f;
                mAirPower = 0.0f;
                mLegSpringStiffness = 0.0f;
            }
            // Instant cadence is zeroed only on the tick the counter reaches exactly 0, while zero
            // samples go into the averages on every inactive tick.
            if (mPedeling == 0) {
                mCadence.setRateDirect(0);
            }
            if (mPedeling <= 0) {
                mCadenceMoving.insert(time_now_ms, 0);
                mMovingCadence.setRate(mCadenceMoving.getAverage());

                mCadenceDistAv.insert(time_now_ms, 0, (int) mAccDate[mAccIndex].mOrd.getDistance());
                mDistAvCadence.setRate(mCadenceDistAv.getAverage());
            }
            // Power inactivity zeroes power, effectiveness and all cycling dynamics values, and
            // pushes zero into the power averages. The max helpers are not updated here.
            if (mPowerActive <= 0) {
                mPower.setPower(0);

                mLeftPedalEffectivness = 0;
                mRightPedalEffectivness = 0;

                mLeftTorueEffectivness = 0;
                mRightTorueEffectivness = 0;

                mCombinedPedalEffectivness = 0;

                mLeftStartAngle = 0;
                mLeftEndAngle = 0;
                mLeftStartPeakAngle = 0;
                mLeftEndPeakAngle = 0;
                mRightStartAngle = 0;
                mRightEndAngle = 0;
                mRightStartPeakAngle = 0;
                mRightEndPeakAngle = 0;
                mLeftTorque = 0f;
                mRightTorque = 0f;
                mLeftPco = 0;
                mRightPco = 0;
                mTorqueBarycenter = 0;
                mStandding = false;

                mPowerMoving.insert(time_now_ms, 0);
                mMovingPower.setPower(mPowerMoving.getAverage());

                m5sPowerMoving.insert(time_now_ms, 0);
                m5sAveragePower.setPower(m5sPowerMoving.getAverage());

                mNormalisedPowerMoving.insert(time_now_ms, 0);
                m30sAveragePower.setPower(mNormalisedPowerMoving.getAverage());

                mPowerDistAv.insert(time_now_ms, 0, (int) mAccDate[mAccIndex].mOrd.getDistance());
                mDistAvPower.setPower(mPowerDistAv.getAverage());
            }

            // Below critical power, the change per second is (CP - P) * expended / W', a recovery
            // in proportion to what is expended. At or above CP the change is CP - P, which is
            // negative. E.g. with CP 250 and W' 20000, 300 W gives -50, so 1 s adds 50; 150 W with
            // 10000 expended gives 50, so 1 s removes 50.
            int work_sub = mPower.getPower();
            if (work_sub < mCriticalPower) {
                mWBalAdjust = ((mCriticalPower - mPower.getPower()) * mWBalance) / mWPrime;
            } else {
                mWBalAdjust = mCriticalPower - mPower.getPower();
            }

            mWBalance = mWBalance - (mWBalAdjust * secs);
            mWbalHelp.setWbal(mWBalance);

            // The 5-second average of the change drives getWBalanceTimeToDepletion.
            m5sWBalAdjustMoving.insert(time_now_ms, (int) mWBalAdjust);

            for (int i = 0; i <= 3; i++) {
                if (mAccDate[i] != null) {
                    mAccDate[i].wbalanceEvent((int) mWBalance);
                }
            }

            // Pre-decrement: a disarmed -1 goes further negative and never fires, while an armed
            // count fires the lap when it reaches 0.
            if (--mAutoLapTime == 0) {
                Logger.info("mAutoLapTime lap");
                DoLap(LapTrigger.POSITION_LAP);
                if (IpBikeApplication.getLapMode() == IpBikeApplication.AUTO_LAP && IpBikeApplication.sStartAndStopAutoLap) {
                    mNeedStartLap = true;
                }
            }

            // only do if we've started recording trip
            if ((mPressureToAltitude != null) && (!mPressureToAltitude.ismFirstPresure())) {
                // The converter's filtered altitude plus the manual offset replaces any value from
                // AltitudeEvent, and the reference altitude also comes from the converter.
                g_altitude_mm_filtered = mPressureToAltitude.getmAltitudeMmFiltered() + IpBikeApplication.sManualAltitudeOffset;

                g_altitude_old = mPressureToAltitude.getmAltitudeOld();
            }

            // Live mode needs a converter that has had its first pressure. Replay always runs the
            // altitude step, using values from AltitudeEvent.
            if (!mReplayMode && ((mPressureToAltitude == null) || (mPressureToAltitude != null && mPressureToAltitude.ismFirstPresure()))) {
                // skip we have no altitude or pressure
            } else {

                mAltitude.setAltitude(g_altitude_mm_filtered);

                int trip_new = (int) mAccDate[mAccIndex].mOrd.getDistance();

                mBcSubticks++;

                // A sample is taken when BC_RECORD_MAX_TIME ticks have passed, the altitude has
                // moved at least MIN_ALTITUDE_DIFFERENCE from the reference, or more than
                // BC_MAX_DISTANCE of distance has been added.
                if ((mBcSubticks >= BC_RECORD_MAX_TIME) || (Math.abs(g_altitude_mm_filtered - g_altitude_old) >= MIN_ALTITUDE_DIFFERENCE)
                        || ((trip_new - mTripOld) > BC_MAX_DISTANCE)) {

                    for (int i = 0; i <= 3; i++) {
                        if (mAccDate[i] != null) {
                            // Accumulators get the altitude change since the last sample, so
                            // ascent and descent are counted per sample, not per tick.
                            mAccDate[i].AltitudeEvent(g_altitude_mm_filtered - g_altitude_old);
                        }
                    }

                    // Running totals: subtract the slot about to be overwritten, store the new
                    // sample, then add it back, so the totals cover the last mBcRecordCout
                    // samples. E.g. 8 slots of 16 m and 0.5 m give totals of 128 m and 4 m.
                    mBcTotalDistance -= mBcRecords[mBcRecordPos].distance;
                    mBcTotalClimb -= mBcRecords[mBcRecordPos].climb;
                    mBcTotalTime -= mBcRecords[mBcRecordPos].time;

                    if ((trip_new - mTripOld) < 0) {
                        Logger.warn("dist: {} mTripOld:{}", trip_new, mTripOld);
                    }

                    mBcRecords[mBcRecordPos].distance = trip_new - mTripOld;
                    mBcRecords[mBcRecordPos].climb = g_altitude_mm_filtered - g_altitude_old;
                    mBcRecords[mBcRecordPos].time = mBcSubticks;

                    mBcTotalDistance += mBcRecords[mBcRecordPos].distance;
                    mBcTotalClimb += mBcRecords[mBcRecordPos].climb;
                    mBcTotalTime += mBcRecords[mBcRecordPos].time;

                    mBcRecordPos++;
                    if (mBcRecordPos == mBcRecordCout) {
                        mBcRecordPos = 0;
                    }

                    // log

                    if (mInclineLogWriter != null) {
                        // This row is finished by the second printf once incline, speed and climb
                        // rate are known.
                        mInclineLogWriter.printf("%s,%s,%s,%s,%s,%s,%s,%s", time_now_ms, mBcRecordCout, g_altitude_mm_filtered, trip_new, mBcSubticks,
                                mBcTotalDistance, mBcTotalClimb, mBcTotalTime);
                    }

                    mTripOld = trip_new;
                    mBcSubticks = 0;

                    // Accelerometer incline is used only when both settings allow it; otherwise
                    // incline comes from the ring-buffer distance and climb.
                    if (IpBikeApplication.sDoAccelorometerIncline && IpBikeApplication.sAcceloromenterInclineOk) {
                        mIncline.setInclineFromDegrees(mAccel.mYAngle);
                    } else {
                        mIncline.setInclineFiltered(mBcTotalDistance, mBcTotalClimb);
                    }

                    // Climb rate and incline speed come from the same ring-buffer totals over the
                    // ring's total time.
                    mRate.setClimbRate(mBcTotalTime, mBcTotalClimb);
                    mInclineSpeed.setSpeed(mBcTotalTime, mBcTotalDistance);

                    if (mInclineLogWriter != null) {
                        mInclineLogWriter.printf(",%s,%s,%s\n", mIncline.getInclinePercent(), mInclineSpeed.getSpeed(), mRate.getClimbRate());
                    }

                    // g/slope
                    float ratio = mIncline.getInclinePercent() > 0
                            ? (mIncline.getInclinePercent() * IpBikeApplication.sGapPositiveScale) / 100.0f + 1.0f
                            : (mIncline.getInclinePercent() * IpBikeApplication.sGapNegativeScale) / 100.0f + 1.0f;
                    // Grade-adjusted distance uses ratio = 1 + incline% * scale / 100, with
                    // separate scales for up and down, and a floor of 0.2. E.g. 5% with a positive
                    // scale of 3 gives 1.15, so 128 m counts as 147 m.
                    if (ratio < 0.2f) {
                        ratio = 0.2f;
                    }
                    int dis = (int) (mBcTotalDistance * ratio);
                    mGap.setSpeed(mBcTotalTime, dis);

                    // The reference altitude moves only when a sample is taken, so small changes
                    // add up until they cross the threshold.
                    g_altitude_old = g_altitude_mm_filtered;

                    // Kept in step with the converter, which supplies g_altitude_old again on the
                    // next tick.
                    if (mPressureToAltitude != null) {
                        mPressureToAltitude.setmAltitudeOld(g_altitude_old);
                    }
                }
            }

            // govss slope used 10 times actual value
            mSlope120Moving.insert(time_now_ms, (int) (mIncline.getPercentFloat() * 10.0f));

            mIncline120.setIncline(1000f, mSlope120Moving.getScaledFloatAverage(1.0f));

            mGovssVp.timeEvent(secs, (float) mSpeed120Moving.getSpeed(), (float) mSpeed120Moving.getSpeed(), g_altitude_mm_filtered, mIncline120.getAngle(),
                    mAccDate[mAccIndex].mOrd.getDistanceInt(), mCadence.getRate(), mHr.getRate(), false); // force off the calc

            // The 30-second average of this power replaces plain 30-second power as normalised
            // power when the generator is in GOVSS mode and sGovssUse120 is set.
            mGovssPower.setPower((int) mGovssVp.getVirtualPower());
            // govss power
            mGovssPowerMoving.insert(time_now_ms, mGovssPower.getPower());
            m30sAverageGovssPower.setPower(mGovssPowerMoving.getAverage());
            // normalised power

            boolean t_done_30s_wait = mDone30SWait;

            // The wait counter runs only until normalised power is first delivered. The new state
            // is held in t_done_30s_wait and stored after the loop, so every accumulator sees the
            // same state on this tick.
            if (!t_done_30s_wait) {
                m30sCounter -= secs;
            }

            PowerHelper power_helper;

            if (mVp.isGovss() && IpBikeApplication.sGovssUse120) {
                power_helper = m30sAverageGovssPower;
            } else {
                power_helper = m30sAveragePower;
            }
            int power = power_helper.getPower();

            String t_event_msg = null;
            String this_msg;

            // Accumulators are ticked from all totals down to the lap, with the activity flags and
            // the current incline.
            for (int i = 3; i >= 0; i--) {
                if (mAccDate[i] != null) {
                    mAccDate[i].TimeEvent(secs, (mBikeActive > 0), (mPedeling > 0), (mPowerActive > 0), (mHrActive > 0), (mTempActive > 0), (mMoActive > 0),
                            (mSusForkActive > 0), (mSusShockActive > 0), (mShiftActive > 0), (mLightActive > 0), (mWindActive > 0), (mRadarActive > 0),
                            (mRunningDynamicsActive > 0), (mCyclingDynamicsActive > 0), mIncline.getInclinePercent(), (mRunningDynamicsStrydActive > 0),
                            (mCoreTempActive > 0), (mTireActive > 0));

                    // for 30s wait normalised power
                    if (mDone30SWait) {
                        mAccDate[i].NormPowerEvent(power, secs);
                    } else if (m30sCounter <= 0) {

                        // The first delivery covers the whole wait, 30 - counter seconds, e.g. a
                        // counter of -2 gives 32; later ticks pass secs.
                        mAccDate[i].NormPowerEvent(power, (30 - m30sCounter));

                        t_done_30s_wait = true;
                    }
                    // The first non-null message wins. Once one is found, checkMessge is not
                    // called on the remaining lower slots this tick.
                    if (t_event_msg == null) {
                        this_msg = mAccDate[i].checkMessge();
                        if (this_msg != null) {
                            t_event_msg = this_msg;
                        }
                    }
                }
            }

            if (mNpLogWriter != null) {
                mNpLogWriter.printf("TE,%s,,,,,,%d,%d,%f,%d,%s\n", "" + (time_now_ms), secs, power, mAccDate[mAccIndex].mNormPowerSecs,
                        mAccDate[mAccIndex].mTotalTime.getTime(), "" + mDone30SWait);
            }
            mDone30SWait = t_done_30s_wait;

            // The message is spoken only when live and when max-event feedback is enabled.
            if (!mReplayMode && (t_event_msg != null) && IpBikeApplication.sMaxEventFeedback) {
                mApp.talkingToast(t_event_msg, false);
            }

            if (mLapSummaryText != null) {
                // Post-decrement: the text is spoken on the tick the delay was 0 and then cleared;
                // replay only clears it.
                if ((mLapSummaryDelay--) == 0) {
                    if (!mReplayMode) {
                        mApp.talkingToastNoFlush(mLapSummaryText, false);
                    }
                    mLapSummaryText = null;
                }
            }

            // The delta is computed and the marker moved on every tick, so distance gained while
            // the bike is inactive is dropped instead of being binned later.
            int bin_dist_new = mAccDate[mAccIndex].mOrd.getDistanceInt();
            int bin_dist_delta = bin_dist_new - mOldBinningDist;
            mOldBinningDist = bin_dist_new;

            // do bins if active
            if (mBikeActive > 0) {
                // The bins get this tick's values, including gear teeth, the output of the first
                // two lights and the expended W'.
                if (mBins != null) {
                    int hr = mHr.getRate();
                    float speed = mSpeed.getSpeed();
                    int cadence = mCadence.getRate();
                    float gearing = getGearing();
                    int susf = (int) mForkPercent.getPer();
                    int susr = (int) mShockPercent.getPer();
                    float incline = mIncline.getInclinePercent();

                    float air_speed = mAirSpeed.getSpeed();
                    float wind_speed = mWindSpeed.getSpeed();
                    mBins.TimeEvent(secs, bin_dist_delta, mPower.getPower(), hr, speed, cadence, mFrontTeeth, mRearTeeth, gearing, mLights[0].mAmount,
                            mLights[1].mAmount, susf, susr, incline, air_speed, wind_speed, (int) mWBalance, mGear);
                }
                // When the bins report a new HR zone and zone feedback is on, the zone is
                // announced (live only).
                if (!mReplayMode && IpBikeApplication.sHrZoneFeedback && (mBins != null) && mBins.isHrZoneNew()) {
                    String hr_zone_msg = mApp.getString(R.string.new_hz_zone, "" + mBins.getHrZoneLast());
                    Logger.info("HR bin changed :'{}'", hr_zone_msg);
                    mApp.talkingToastNoFlush(hr_zone_msg, false);
                }
            }

            // log
            if (mHrLogWriter != null) {
                mHrLogWriter.printf("TE,%s,,,,%d,%d,%d,%d,%d\n", "" + (time_now_ms), secs, mBikeActive, mHrActive, mAccDate[mAccIndex].mHrBeats,
                        mAccDate[mAccIndex].mHrTime.getTime());
            }

            // trip data accumulate
            mRrCompressed = mRr.getCompressed();
            // RR data is compressed once per tick for the record item, and the buffer is emptied
            // for the next tick.
            mRr.clear();
            if (mVrm != null) {
                // Each tick appends a RecordItem snapshot of this object to the live route, then
                // passes its index and the 120-second speed to the virtual race.
                RecordItem item = new RecordItem(this);
                IpBikeApplication.sCurrentActivity.addRecordItem(item);
                mVrm.setLastSpeed(mMovingSpeed120.getSpeed());
                mVrm.newPoint(IpBikeApplication.sCurrentActivity.getPointCount() - 1);
            }

            if (mTripData != null) {
                RecordItem item = new RecordItem(this);
                mTripData.addData(item);
            }

            // Generate virtual power/calories if none present
            mVp.timeEvent(secs, mSpeed.getSpeed(), m5sAirSpeedMoving.getAverage(), g_altitude_mm_filtered, mIncline.getAngle(),
                    mAccDate[mAccIndex].mOrd.getDistanceInt(), mCadence.getRate(), mHr.getRate(),
                    (IpBikeApplication.sGenerateVp && !mReplayMode)); // don't sim vp on replay

            // In replay without a recorded power sensor, virtual power goes back through
            // PowerEvent as one event over secs, when generation is enabled.
            boolean replace_power = mReplayMode && (!havePowerSensor());
            if (replace_power) {
                if (IpBikeApplication.sGenerateVp) {
                    PowerEvent((int) mVp.mVirtualPower, 1, (float) secs, 50, -1);
                }
            }

            // Calories from virtual power are added here only when neither real nor generated
            // power has already supplied them through PowerEvent.
            if (IpBikeApplication.sGenerateVp || havePowerSensor()) {
                // already done via power event.
            } else {
                double energy = mVp.getCalories() * secs;
                for (int i = 3; i >= 0; i--) {
                    if (mAccDate[i] != null) {
                        mAccDate[i].calloriesEvent(energy);
                    }
                }

            }

            // Workout updates get the distance and calories since the last tick from the active
            // accumulator. With no workout running, the distance marker still advances, so the
            // next update does not include old distance.
            if ((mWorkoutTimer != null) && mWorkoutTimer.isActive()) {
                double dist = mAccDate[mAccIndex].mOrd.getDistance();
                long distd = (long) dist - (long) mWorkLastOrd;
                mWorkLastOrd = dist;

                int callories = (int) mAccDate[mAccIndex].mCallories;
                int callori = callories - mWktLastCalls;
                mWktLastCalls = callories;

                synchronized (mWorkoutTimer) {
                    mWorkoutTimer.updateMeasures(secs, (int) distd, callori, mHr.getRate(), mPower.getPower(), mCadence.getRate(), mSpeed.getSpeed());

                    // A workout step boundary closes a lap named after the step.
                    if (mWorkoutTimer.isLap()) {
                        Logger.info("Workout Time lap");
                        DoLap(mWorkoutTimer.getLapName(), LapTrigger.POSITION_LAP);
                    }
                }

                // Feedback reads mService.mFecId, so a service is needed while a workout runs.
                mWorkoutFeedback.doFeedback(mAccDate[mAccIndex].mTotalTime, mService.mFecId);
            } else {
                mWorkLastOrd = mAccDate[mAccIndex].mOrd.getDistance();
            }

            if (IpBikeApplication.sSdlEnable) {
                if (mLightActive > 0) {
                    if (IpBikeApplication.isSdlEnabled()) {
                        // Speed-dependent light level: the minimum level at or below the minimum
                        // speed, the maximum at or above the maximum speed, linear in between.
                        // E.g. speeds 2 and 10, levels 20 and 100, and speed 6 give 20 + 80 * 0.5
                        // = 60.
                        int sdl_level = 0;
                        float speed = mSpeed.getSpeed();
                        if (speed <= IpBikeApplication.sSdlMinSpeed) {
                            sdl_level = IpBikeApplication.sSdlMinLevel;
                        } else if (speed < IpBikeApplication.sSdlMaxSpeed) {
                            sdl_level = IpBikeApplication.sSdlMinLevel
                                    + (int) ((IpBikeApplication.sSdlMaxLevel - IpBikeApplication.sSdlMinLevel)
                                    * ((speed - IpBikeApplication.sSdlMinSpeed) / (IpBikeApplication.sSdlMaxSpeed - IpBikeApplication.sSdlMinSpeed)));
                        } else {
                            sdl_level = IpBikeApplication.sSdlMaxLevel;
                        }
                        // do non auto lights
                        for (int i = 0; i < MAX_LIGHTS; i++) {
                            // Only lights of type 0 that are switched on are adjusted, and the
                            // loop stops after the first light whose mode actually changes.
                            if (mLights[i].mType == 0) {
                                if ((mLights[i].mState != 0) && (mLights[i].SetLightLevel(mCtxt, sdl_level))) {
                                    break;
                                }
                            }
                        }

                    }
                }
            }

            ItemUserDef.TimeTick();
        } // end of synchronise
    } // end of timeevent

    public void doPausedAltitude() {
        // only do if we've started recording trip
        if (mPressureToAltitude != null) {
            // While paused, the converter is polled directly and the displayed altitude is
            // updated, without touching the ring buffer or the accumulators.
            mPressureToAltitude.doPressureEvent();
            mPressureToAltitude.checkPressureSensorWorking();
            if (!mPressureToAltitude.ismFirstPresure()) {
                g_altitude_mm_filtered = mPressureToAltitude.getmAltitudeMmFiltered() + IpBikeApplication.sManualAltitudeOffset;
                mAltitude.setAltitude(g_altitude_mm_filtered);
            }
        }
    }

    /**
     * Empties the ring buffer and its totals, and takes the active accumulator's distance as the
     * new baseline when one exists. It marks the reference altitude unset with -1000, so
     * AltitudeEvent can set it.
     */
    private void ClearBCRecords() {
        for (int i = 0; i < mBcRecordCout; i++) {
            mBcRecords[i].clear();
        }
        mBcRecordPos = 0;

        mBcTotalDistance = 0;
        mBcTotalClimb = 0.0f;
        mBcTotalTime = 0;

        mBcSubticks = 0;
        if (mAccDate[mAccIndex] != null) {
            mTripOld = (int) mAccDate[mAccIndex].mOrd.getDistance();
        }
        g_altitude_mm_filtered = 0.0f;
        g_altitude_old = -1000.0f;
    }

    /*
    * Data report accesor's for display
     */

    public AltitudeHelper getmAltitude() {
        return mAltitude;
    }

    public SpeedHelper getmSpeed() {
        return mSpeed;
    }

    public SpeedHelper getWindSpeed() {
        return mWindSpeed;
    }

    public SpeedHelper getAirSpeed() {
        return mAirSpeed;
    }

    public SpeedHelper get5sAirMovingSpeed() {
        return mMovingAirSpeed;
    }

    public SpeedHelper get5sWindMovingSpeed() {
        return mMovingWindSpeed;
    }

    public SpeedHelper getmMovingSpeed() {
        return mMovingSpeed;
    }

    public SpeedHelper getmMovingSpeed5() {
        return m5sSpeed;
    }

    public SpeedHelper getmMovingSpeed120() {
        return mMovingSpeed120;
    }

    public SpeedHelper getmDistAvSpeed() {
        return mDistAvSpeed;
    }

    public RatePerMinHelper getmCadence() {
        return mCadence;
    }

    public HeartRateHelper getmHr() {
        return mHr;
    }

    public int getmPower() {
        return mPower.getPower();
    }

    public PowerHelper getPower() {
        return mPower;
    }

    public int getGovssPower() {
        return mGovssPower.getPower();
    }

    public PowerHelper getGovssPowerHelper() {
        return mGovssPower;
    }

    public RatePerMinHelper getMovingCadence() {
        return mMovingCadence;
    }

    public HeartRateHelper getMovingHr() {
        return mMovingHr;
    }

    public int getMovingPower() {
        return mMovingPower.getPower();
    }

    public PowerHelper getMovingPowerHelper() {
        return mMovingPower;
    }

    public PowerHelper getMovingPowerMaxHelper() {
        return mMovingPowerMax;
    }

    public RatePerMinHelper getDistAvCadence() {
        return mDistAvCadence;
    }

    public HeartRateHelper getDistAvHr() {
        return mDistAvHr;
    }

    public PowerHelper getDistAvPowerHelper() {
        return mDistAvPower;
    }

    public int getDistAvPower() {
        return mDistAvPower.getPower();
    }

    public int get5sMovingPower() {
        return m5sPowerMoving.getAverage();
    }

    public PowerHelper get5sMovingPowerHelper() {
        return m5sAveragePower;
    }

    public PowerHelper get5sMovingPowerMaxHelper() {
        return m5sAveragePowerMax;
    }

    public int getWBalance() {
        return mWbalHelp.getWbal();
    }

    public WbalanceHelper getWBalanceHelp() {
        return mWbalHelp;
    }

    public static String getWAdjString(int val) {
        return UnitsHelperBase.getLongDigitString(val);
    }

    public int getWBalAdjust() {
        return (int) mWBalAdjust;
    }

    public int get5sWBalAdjustMoving() {
        return m5sWBalAdjustMoving.getAverage();
    }

    public TimeHelper getWBalanceTimeToDepletion() {
        // Seconds until W' runs out at the current 5-second rate: the remaining W' divided by the
        // negative average change, then negated. E.g. W' 20000, 5000 expended and an average of
        // -50 give 300. The result is 0 when nothing remains or W' is not being spent, and the
        // shared helper is overwritten on each call.
        int excess = (int) (mWPrime - mWBalance);
        int usage_per_sec = m5sWBalAdjustMoving.getAverage();
        if ((excess > 0) && (usage_per_sec < 0)) {
            int t_sec = excess / usage_per_sec;
            mWBalTimeHelper.setTime(-t_sec);
        } else {
            mWBalTimeHelper.setTime(0);
        }

        return mWBalTimeHelper;
    }

    public String getWBalanceTimeToDepletionString() {
        // Shown only while W' is being spent; otherwise the invalid marker.
        if (m5sWBalAdjustMoving.getAverage() < 0) {
            return getWBalanceTimeToDepletion().getTimeStringShortMS();
        } else {
            return INVALID_ITEM_VALUE;
        }
    }

    public int get30sMovingPower() {
        return m30sAveragePower.getPower();
    }

    public PowerHelper get30sMovingPowerHelper() {
        return m30sAveragePower;
    }

    public PowerHelper get30sMovingPowerMaxHelper() {
        return m30sAveragePowerMax;
    }

    /**
     * Selector for display items: 1 gives five-second, 2 thirty-second and 3 user moving-average
     * power; any other value gives instant power.
     */
    public PowerHelper getPowerStyle(int var) {
        PowerHelper ph_return;

        switch (var) {
            case 1:
                ph_return = m5sAveragePower;
                break;

            case 2:
                ph_return = m30sAveragePower;
                break;

            case 3:
                ph_return = mMovingPower;
                break;

            default:
                ph_return = mPower;
                break;

        }
        return ph_return;
    }

    public String getPowerStyleString(int var) {
        return getPowerStyle(var).getPowerString();
    }

    public int get30sGovssMovingPower() {
        return m30sAverageGovssPower.getPower();
    }

    public PowerHelper get30sGovssMovingPowerHelper() {
        return m30sAverageGovssPower;
    }

    public InclineHelper getmIncline() {
        return mIncline;
    }

    public ClimbRateHelper getmRate() {
        return mRate;
    }

    /**
     * Switches the active bike during a trip. The trip takes the bike's defaults and dated-stats
     * id and is saved, bins are fetched again for the trip's id, and the gear estimator is pointed
     * at them. Bike totals belonging to another bike are saved and reloaded, and virtual power and
     * the W' settings are reloaded with the W balance reset.
     */
    public void setBikeId(int newId, int trip_id, int dated_id) {
        Logger.info("setBikeId id:{} trip_id:{} dated_stats_id:{}", newId, trip_id, dated_id);
        mBikeId = newId;

        validateTypes();

        if (mAccDate[1] != null) {
            mAccDate[1].mBike = mBikeId;
            mAccDate[1].setDefaultsFromBike(mBikeId);
            mAccDate[1].setDatedStatsId(dated_id);
            mAccDate[1].SaveToUri(true);
            int bins_id = (int) mAccDate[1].mId;
            // The bins are replaced without creating a gear estimator, so one exists only if the
            // constructor or setBins made it.
            mBins = AllBinHandelers.getActiveBinner(mApp, bins_id, dated_id);
        }

        if (mGearEstimator != null) {
            mGearEstimator.setupBins(mBins.mFrontGearBins, mBins.mRearGearBins, 3);

            if (IpBikeApplication.sLogGearEstimateDetails) {
                mGearEstimator.StopSensor();
                mGearEstimator.initLogging();
            }
        }

        if (mAccDate[2] != null) {
            if (mAccDate[2].mBike != mBikeId) {
                mAccDate[2].SaveToUri(true);
                mAccDate[2].LoadFromId(trip_id);
            }
        }

        mVp.setBikeId(mBikeId);

        mGovssVp.setBikeId(mBikeId);

        // W balance
        mCriticalPower = IpBikeApplication.sBikeCP;
        UnitsHelperBase.sWPrime = mWPrime = IpBikeApplication.sBikeAwc;
        mWBalance = 0;
        mWBalAdjust = 0;
    }

    /*
    * Flush the data to the disk.
     */
    public void flushData() {
        // Saves all five slots, the wheel revolutions and the bins. Slot 4 is saved first, and
        // while it aliases slot 0 the lap is simply saved twice.
        validateTypes();

        if (mAccDate[4] != null) {
            mAccDate[4].SaveToUri(true);
        }
        if (mAccDate[0] != null) {
            mAccDate[0].SaveToUri(true);
        }
        if (mAccDate[1] != null) {
            mAccDate[1].SaveToUri(true);
        }
        if (mAccDate[3] != null) {
            mAccDate[3].SaveToUri(true);
        }
        if (mAccDate[2] != null) {
            mAccDate[2].SaveToUri(true);
        }
        if (!mReplayMode) {
            saveWheelRevs();
        }
        if (mBins != null) {
            mBins.flushData();
        }
    } // end of auto flush

    /**
     * Repairs any slot from 0 to 3 whose accumulator type is not the slot index: it logs and
     * reports the mismatch, forces the type, and calls New() on that accumulator. It runs at the
     * start of each lifecycle method.
     */
    private void validateTypes() {
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                if (mAccDate[i].mType != i) {
                    Logger.error("validateTypes failed for i = {} was :{} Data :{}", i, mAccDate[i].mType, mAccDate[i].getDebugSummary());
                    AnaliticsWrapper.genericError("BikeData", "validateTypes Bad Type",
                            new String[]{"expected :" + i, "got :" + mAccDate[i].mType, "summary :" + mAccDate[i].getDebugSummary()});

                    mAccDate[i].mType = i;
                    mAccDate[i].New();
                }
            }
        }
    }

    /**
     * The bin and zone getters need mBins to be set.
     */
    public int getHrBin(int bin) {
        return mBins.getHrBin(bin);
    }

    public int getPowerBin(int bin) {
        return mBins.getPowerBin(bin);
    }

    /**
     * Stores the plot point count and makes it the open lap's end point; DoLap uses the same count
     * as the next lap's start.
     */
    public void setPlotPoint(int count) {
        mIppCount = count;
        if (mAccDate[0] != null) {
            mAccDate[0].mEndPoint = mIppCount;
        }
    }

    /**
     * Zeroes the trip's ascent and descent totals.
     */
    public void markStationary() {

        if (mAccDate[1] != null) {
            mAccDate[1].mAccent.setAltitude(0.0f);
        }
        if (mAccDate[1] != null) {
            mAccDate[1].mDecent.setAltitude(0.0f);
        }
    }

    public SpeedHelper getInclineSpeed() {
        return mInclineSpeed;
    }

    public SpeedHelper getGap() {
        return mGap;
    }

    /**
     * Range reported by the pressure converter, or 0 when there is none, as in replay.
     */
    public float getmAltitudeMmRange() {
        if (mPressureToAltitude != null) {
            return mPressureToAltitude.getmAltitudeMmRange();
        }
        return 0;
    }

    public TemperatureHelper getTemperature() {
        return mTempreture;
    }

    public TemperatureHelper getTemp24Low() {
        return mTemp24Low;
    }

    public TemperatureHelper getTemp24High() {
        return mTemp24High;
    }

    /**
     * Formats the balance byte as left:right. 255 means unknown and shows 50:50. With the top bit
     * set, the low 7 bits are the right share, so 0xAD (right 45) shows 55:45; without it the byte
     * is the left share, e.g. 48 shows 48:52.
     */
    public String getPowerBalance() {
        int left = mPowerBalance;
        int right = 50;
        if (left == 255) {
            left = 50;
        } else if ((mPowerBalance & 0x80) == 0x80) {
            // its right
            left = 100 - (mPowerBalance & 0x7F);
        }
        right = 100 - left;

        return UnitsHelperBase.getShortDigitString(left) + ":" + UnitsHelperBase.getShortDigitString(right);
    }

    public short getPowerBalanceVal() {
        return (short) mPowerBalance;
    }

    public void setPowerBalance(int imbalrans) {
        mPowerBalance = imbalrans;
    }

    public String getLeftTorqueEffectiveness() {
        return UnitsHelperBase.getPosPercentString(mLeftTorueEffectivness);
    }

    public String getRightTorqueEffectiveness() {
        return UnitsHelperBase.getPosPercentString(mRightTorueEffectivness);
    }

    // Smoothness
    public String getCombinedPedalSmoothness() {
        return UnitsHelperBase.getPosPercentString(mCombinedPedalEffectivness);
    }

    public String getLeftPedalSmoothness() {
        return UnitsHelperBase.getPosPercentString(mLeftPedalEffectivness);
    }

    public String getRightPedalSmoothness() {
        return UnitsHelperBase.getPosPercentString(mRightPedalEffectivness);
    }

    public int getNewPowerMetrics() {
        return mNewPowerMetric;
    }

    public float getBatPercent() {
        return mBatPercent;
    }

    public int getGpsAccuracy() {
        return mGpsAccuracy;
    }

    public int getGpsSatteliteCount() {
        return mGpsSatteliteCount;
    }

    public int getGpsLatitude() {
        return mGpsLatitude;
    }

    public int getGpsLongitude() {
        return mGpsLongitude;
    }

    /**
     * The stored integers are scaled by one million, e.g. 51500000 gives 51.5.
     */
    public double getGpsLatitudeDouble() {
        return mGpsLatitude / 1000000d;
    }

    public double getGpsLongitudeDouble() {
        return mGpsLongitude / 1000000d;
    }

    public short getLeftStartAngle() {
        return mLeftStartAngle;
    }

    public short getLeftEndAngle() {
        return mLeftEndAngle;
    }

    public short getLeftStartPeakAngle() {
        return mLeftStartPeakAngle;
    }

    public short getLeftEndPeakAngle() {
        return mLeftEndPeakAngle;
    }

    public short getRightStartAngle() {
        return mRightStartAngle;
    }

    public short getRightEndAngle() {
        return mRightEndAngle;
    }

    public short getRightStartPeakAngle() {
        return mRightStartPeakAngle;
    }

    public short getRightEndPeakAngle() {
        return mRightEndPeakAngle;
    }

    public float getLeftTorqueFloat() {
        return mLeftTorque;
    }

    /**
     * The integer form truncates. The 32 forms restore the 1/32 units that were received, e.g.
     * 20.5 gives 656.
     */
    public int getLeftTorque() {
        return (int) mLeftTorque;
    }

    public int getLeftTorque32() {
        return (int) (mLeftTorque * 32);
    }

    public int getRightTorque() {
        return (int) mRightTorque;
    }

    public float getRightTorqueFloat() {
        return mRightTorque;
    }

    public int getRightTorque32() {
        return (int) (mRightTorque * 32);
    }

    public int getLeftPco() {
        return mLeftPco;
    }

    public int getRightPco() {
        return mRightPco;
    }

    public short getTorqueBarycenter() {
        return mTorqueBarycenter;
    }

    public int getStandding() {
        return (mStandding ? 1 : 0);
    }

    public boolean isStandding() {
        return (mStandding);
    }

    /**
     * Each angle getter sets the shared helper and then reads it back as an integer string.
     */
    public String getLeftStartAngleString() {
        mTempAngleHelper.setAngleBrads8(mLeftStartAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getLeftEndAngleString() {
        mTempAngleHelper.setAngleBrads8(mLeftEndAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getLeftStartPeakAngleString() {
        mTempAngleHelper.setAngleBrads8(mLeftStartPeakAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getLeftEndPeakAngleString() {
        mTempAngleHelper.setAngleBrads8(mLeftEndPeakAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getRightStartAngleString() {
        mTempAngleHelper.setAngleBrads8(mRightStartAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getRightEndAngleString() {
        mTempAngleHelper.setAngleBrads8(mRightEndAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getRightStartPeakAngleString() {
        mTempAngleHelper.setAngleBrads8(mRightStartPeakAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    public String getRightEndPeakAngleString() {
        mTempAngleHelper.setAngleBrads8(mRightEndPeakAngle);
        return mTempAngleHelper.getIntAngleString();
    }

    /**
     * The barycenter uses the half-step setter, unlike the other angles.
     */
    public String getTorqueBarycenterString() {
        mTempAngleHelper.setAngleHalfBrads8(mTorqueBarycenter);
        return mTempAngleHelper.getIntAngleString();
    }

    public float getVerticleOsc() {
        return mVerticleOsc;
    }

    /**
     * The short forms are fixed-point: oscillation and stance time times 4, balance and ratio
     * times 32; e.g. 8.25 becomes 33.
     */
    public short getVerticleOscShort() {
        return (short) (mVerticleOsc * 4);
    }

    public int getGroundContactTime() {
        return mGroundContactTime;
    }

    public float getStanceTime() {
        return mStanceTime;
    }

    public short getStanceTimeShort() {
        return (short) (mStanceTime * 4);
    }

    public float getGroundContactBalance() {
        return mGroundContactBalance;
    }

    public short getGroundContactBalanceShort() {
        return (short) (mGroundContactBalance * 32);
    }

    public float getVerticleRatio() {
        return mVerticleRatio;
    }

    public short getVerticleRatioShort() {
        return (short) (mVerticleRatio * 32);
    }

    public int getStepLength() {
        return mStepLength;
    }

    public int getWalking() {
        return (mWalking ? 1 : 0);
    }

    public boolean isWalking() {
        return (mWalking);
    }

    public int getStrydFormPower() {
        return (int) mFormPower;
    }

    public int getStrydAirPower() {
        return (int) mAirPower;
    }

    /**
     * Leg spring stiffness is scaled by 8 for the integer form.
     */
    public int getStrydLegSpringStiffness() {
        return (int) (mLegSpringStiffness * 8);
    }

    public float getStrydLegSpringStiffnessFloat() {
        return mLegSpringStiffness;
    }

    public float getGsmSigPercent() {
        return mGsmPercent;
    }

    /**
     * Stores the reading and marks it live for 30 ticks. The integer averages get hc times 100 and
     * sp times 10, e.g. 12.34 becomes 1234, and getMovingHc and getMovingSp scale them back when
     * read.
     */
    public void muscleOxygenEvent(float hc, float sp) {
        mMoActive = 30;
        mHeCon.setHc(hc);
        mSatPercent.setPer(sp);
        long time_now_ms = getTimeMs();
        mHcMoving.insert(time_now_ms, (int) (hc * 100));
        mSpMoving.insert(time_now_ms, (int) (sp * 10));
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].muscleOxygenEvent(hc, sp);
            }
        }
    }

    public HcHelper getHeCon() {
        return mHeCon;
    }

    public PercentageHelper getSatPercent() {
        return mSatPercent;
    }

    /**
     * Refreshed from the moving average on each call; the same helper object is returned every
     * time.
     */
    public HcHelper getMovingHc() {
        mMovingHc.setHc((mHcMoving.getScaledFloatAverage(0.01f)));
        return mMovingHc;
    }

    public PercentageHelper getMovingSp() {
        mMovingSp.setPer((mSpMoving.getScaledFloatAverage(0.1f)));
        return mMovingSp;
    }

    public String getHrZone() {
        // Zones come from the bins: HR zone from current heart rate, power zone from 5-second
        // power, and the 2dp form from instant power.
        return "" + mBins.getHrZone(mHr.getRate());
    }

    public float getFloatHrZone() {
        return mBins.getFloatHrZone(mHr.getRate());
    }

    public String getPowerZone() {
        return "" + mBins.getPowerZone(m5sPowerMoving.getAverage());
    }

    public float getFloatPowerZone() {
        return mBins.getFloatPowerZone(m5sPowerMoving.getAverage());
    }

    public float getFloatPowerZone2dp() {
        return mBins.getFloatPowerZone(mPower.getPower());
    }

    public long getCompressedRRData() {
        return mRrCompressed;
    }

    public int getRecentHrv() {
        return mHrvMoving.getAverage();
    }

    /**
     * Square root of the averaged squared differences; e.g. differences of 30 and 40 average 1250
     * when squared, which gives 35.
     */
    public int getHrvRmssd() {
        return (int) Math.sqrt(mHrvRmssdMoving.getAverage());
    }

    public int getDistanceHrv() {
        return mhrvDistAv.getAverage();
    }

    public float getPressure() {
        if (mPressureToAltitude != null) {
            return mPressureToAltitude.getmPresureValue();
        }
        return 0;
    }

    /**
     * Distance per crank revolution is 60 * speed / cadence, e.g. speed 8 at cadence 80 gives 6.0;
     * without cadence it is 0.
     */
    public float getGearing() {
        if (mCadence.getRate() > 0) {
            return 60f * mSpeed.getSpeed() / mCadence.getRate();
        } else {
            return 0;
        }
    }

    /**
     * A negative unit picks metric or imperial from the current speed/distance setting. 0
     * multiplies by 100, and 1 also divides by 2.54, so 6.0 becomes 600 or about 236.2.
     */
    public float getGearingInUnits(int new_units) {
        float metric = getGearing();

        // negative use current speed disatnce setting.
        if (new_units < 0) {
            new_units = UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL ? 1 : 0;
        }
        if (new_units == 0) {
            return metric * 100f;
        } else {
            return (metric * 100f) / 2.54f;
        }

    }

    /**
     * Same unit scaling as getGearingInUnits, applied to distance per heartbeat.
     */
    public float getDistancePerBeatInUnits(int new_units) {
        float metric = getDistancePerBeat();

        // negative use current speed disatnce setting.
        if (new_units < 0) {
            new_units = UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL ? 1 : 0;
        }
        if (new_units == 0) {
            return metric * 100f;
        } else {
            return (metric * 100f) / 2.54f;
        }

    }

    /**
     * Distance per heartbeat is 60 * speed / heart rate, and 0 without heart rate.
     */
    public float getDistancePerBeat() {
        if (mHr.getRate() > 0) {
            return 60f * mSpeed.getSpeed() / mHr.getRate();
        } else {
            return 0;
        }
    }

    public String getMovingSlope120(int new_units) {
        return mIncline120.getInclineStringFromUnit(new_units);
    }

    public String getLogFileName() {
        return mAccDate[mAccIndex].getFileName();
    }

    /*
    * Suspension section
     */
    public static final int FORK_MASK = 0x01;
    /**
     * Bit flags used by susEvent: fork, shock, or both together (3).
     */
    public static final int SHOCK_MASK = 0x02;

    protected PercentageHelper mForkPercent = null;
    protected PercentageHelper mShockPercent = null;
    /**
     * Auto flags appear as an A prefix in the state strings and in the top bit of the packed
     * bytes.
     */
    protected boolean mForkAuto = true;
    protected boolean mShockAuto = true;

    public void initSus() {
        mForkPercent = new PercentageHelper();
        mShockPercent = new PercentageHelper();
        clearSus();
    }

    /**
     * -1 marks no reading until the first susEvent.
     */
    public void clearSus() {
        mForkPercent.setPer(-1.0f);
        mShockPercent.setPer(-1.0f);
        mForkAuto = true;
        mShockAuto = true;
    }

    /**
     * inst 0 is the fork, 1 the shock and 2 both. Any other value updates neither, but is still
     * forwarded to the accumulators with mask 0.
     */
    public void susEvent(int inst, float val, boolean auto) {
        int i_inst = FORK_MASK;
        switch (inst) {
            case 0:
                i_inst = FORK_MASK;
                break;

            case 1:
                i_inst = SHOCK_MASK;
                break;

            case 2:
                i_inst = FORK_MASK + SHOCK_MASK;
                break;

            default:
                i_inst = 0;
                break;
        }

        if ((i_inst & FORK_MASK) != 0) {
            mForkPercent.setPer(val);
            mForkAuto = auto;
            mSusForkActive = 30;
        }
        if ((i_inst & SHOCK_MASK) != 0) {
            mShockPercent.setPer(val);
            mShockAuto = auto;
            mSusShockActive = 30;
        }
        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].susEvent(i_inst, val);
            }
        }
    }

    public String getForkStateString() {
        return (mForkAuto ? "A " : "") + mForkPercent.getIntPercentageString();
    }

    public PercentageHelper getForkDamping() {
        return mForkPercent;
    }

    public String getShockStateString() {
        return (mShockAuto ? "A " : "") + mShockPercent.getIntPercentageString();
    }

    public PercentageHelper getShockDamping() {
        return mShockPercent;
    }

    /**
     * Packed byte: percent in the low 7 bits and 0x80 for auto; e.g. 40% auto gives 0xA8.
     */
    public int getForkByte() {
        return ((int) mForkPercent.getPer() & 0x7f) | (mForkAuto ? 0x80 : 0);
    }

    public int getShockByte() {
        return ((int) mShockPercent.getPer() & 0x7f) | (mShockAuto ? 0x80 : 0);
    }


    /*
	* Shifting section
	 */

    public static final int MAX_TIRES = 2; // front rear.

    /**
     * Eight light slots, indexed as sub_light * MAX_LIGHTS_COUNT + actual_light.
     */
    protected static final int MAX_LIGHTS = 8;
    protected static final int MAX_LIGHTS_COUNT = 4;
    protected static final int MAX_SUB_LIGHTS_COUNT = 2;

    public static final int NAX_THREATS = 8;
    protected static final int ERROR_COUNTS = 6; // currently 6 different errors
    /**
     * Gear state from shiftEvent or FakeShiftEvent. Indexes are 0-based, teeth come from the gear
     * bins, and -1 means unknown.
     */
    protected int mFrontGear = -1;
    protected int mRearGear = -1;
    protected int mFrontTeeth = -1;
    protected int mRearTeeth = -1;
    protected int mFrontMax = -1;
    protected int mRearMax = -1;
    protected int mGear = -1;

    /**
     * Last error word and the per-nibble error counts. mLastError -1 means no word has been seen
     * yet.
     */
    protected int mLastError = 0;
    protected int[] mErrorCounts = null;

    public void initShift() {
        mErrorCounts = new int[ERROR_COUNTS];
        clearShift();
    }

    public void clearShift() {
        mFrontGear = -1;
        mRearGear = -1;
        mFrontMax = -1;
        mRearMax = -1;
        mFrontTeeth = -1;
        mRearTeeth = -1;
        mGear = -1;
        mLastError = -1;
        for (int i = 0; i < ERROR_COUNTS; i++) {
            mErrorCounts[i] = 0;
        }
    }

    /**
     * Estimates the gear from speed and cadence when the estimator reports a new one. The combined
     * gear is rear + front * (rear bin count - 1), and rear teeth are read at the reversed rear
     * index. The event is forwarded only when both teeth counts are between 1 and 998.
     */
    public void FakeShiftEvent() {
        float speed = mSpeed.getSpeed();
        float cadence = mCadence.getfRate();

        if (mGearEstimator != null) {
            if (mGearEstimator.FakeShiftEvent(speed, cadence)) {

                mFrontGear = mGearEstimator.getFront();
                mRearGear = mGearEstimator.getRear();
                int t_est = mFrontGear * (mBins.mRearGearBins.getBinCount() - 1);
                mGear = mRearGear + t_est;

                int rb_idx = mBins.mRearGearBins.getBinCount() - 2 - mRearGear;
                mFrontTeeth = (int) mBins.mFrontGearBins.getBinMax(mFrontGear);
                mRearTeeth = (int) mBins.mRearGearBins.getBinMax(rb_idx);

            }
            if (((mFrontTeeth > 0) && (mFrontTeeth < 999)) && ((mRearTeeth > 0) && (mRearTeeth < 999))) {
                mShiftActive = 30;

                for (int i = 0; i <= 3; i++) {
                    if (mAccDate[i] != null) {
                        mAccDate[i].shiftEvent(mFrontGear, mRearGear, mFrontTeeth, mRearTeeth);
                    }
                }
            }
        }

    }

    /**
     * inst packs the front gear in bits 5-7 and the rear gear in bits 0-4, e.g. 0x43 gives front 2
     * and rear 3; max uses the same layout.
     */
    public void shiftEvent(int inst, int max, int hex_error) {
        int t_est;
        mFrontGear = (inst >> 5) & 0x07;
        mRearGear = inst & 0x1F;

        // With bins, the combined gear and the teeth are derived as in FakeShiftEvent. An index
        // outside the bin tables is logged and leaves the previous teeth values.
        if (mBins != null) {
            t_est = mFrontGear * (mBins.mRearGearBins.getBinCount() - 1);
            mGear = mRearGear + t_est;
            try {
                int rb_idx = mBins.mRearGearBins.getBinCount() - 2 - mRearGear;
                mFrontTeeth = (int) mBins.mFrontGearBins.getBinMax(mFrontGear);
                mRearTeeth = (int) mBins.mRearGearBins.getBinMax(rb_idx);
            } catch (IndexOutOfBoundsException e) {
                Logger.error("shiftEvent error", e);
            }
        }

        mFrontMax = (max >> 5) & 0x07;
        mRearMax = max & 0x1F;

        // check error codes change
        if (mLastError < 0) {
            // The first word is only recorded. After that, each of the six 4-bit counters adds its
            // change modulo 16, so a counter going from 14 to 2 counts 4.
            mLastError = hex_error;
        } else {
            if (mLastError != hex_error) {
                // need to track each separately
                for (int i = 0; i < ERROR_COUNTS; i++) {
                    int t_new = (hex_error >> (i * 4)) & 0x0f;
                    int t_last = (mLastError >> (i * 4)) & 0x0f;
                    if (t_new != t_last) {
                        int delta = t_new - t_last;
                        if (delta < 0) {
                            delta = delta + 16;
                        }
                        mErrorCounts[i] += delta;
                        Logger.trace("shiftEvent error :{} count :{} new :{} old :{}", i, mErrorCounts[i], t_new, t_last);
                    }
                }
                mLastError = hex_error;
            }
        }
        mShiftActive = 30;

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].shiftEvent(mFrontGear, mRearGear, mFrontTeeth, mRearTeeth);
            }
        }
    }

    public String getFrontGearString() {
        return UnitsHelperBase.getShortDigitString(mFrontGear + 1);
    }

    public String getRearGearString() {
        return UnitsHelperBase.getShortDigitString(mRearGear + 1);
    }

    public String getFrontGearTeethString() {
        return UnitsHelperBase.getShortDigitString(mFrontTeeth);
    }

    public String getRearGearTeethString() {
        return UnitsHelperBase.getShortDigitString(mRearTeeth);
    }

    public String getShiftErrorString(int n) {
        return UnitsHelperBase.getShortDigitString(mErrorCounts[n]);
    }

    /**
     * Reverses the inst layout. getShiftSusRec packs fork, shock and gear bytes from low to high,
     * with 0xFF in the top byte.
     */
    public int getShiftingByte() {
        return (mRearGear & 0x1F) | ((mFrontGear & 0x07) << 5);
    }

    public int getShiftSusRec() {
        return (getForkByte() | (getShockByte() << 8) | (getShiftingByte() << 16) | 0xFF000000);
    }

    /*
	* Lights section
	 */

    public void initLights() {
        mLights = new BikeLight[MAX_LIGHTS];

        for (int i = 0; i < MAX_LIGHTS; i++) {
            mLights[i] = new BikeLight();
        }
        clearLights();
    }

    public void clearLights() {

        for (int i = 0; i < MAX_LIGHTS; i++) {

            mLights[i].clearCaps();
            mLights[i].clearState();
        }
    }

    /**
     * The slot index is sub_light * 4 + actual_light, e.g. light 2, sub-light 1 gives 6. Indexes
     * of 8 or more are logged and dropped, but the activity counter is still refreshed.
     */
    public void lightEvent(int actual_light, int sub_light, int type, int state, int intensity, int battery, String name, int dbid) {
        // calc index from both lights
        int light_ind = sub_light * MAX_LIGHTS_COUNT + actual_light;
        if (light_ind < MAX_LIGHTS) {

            mLights[light_ind].setState(type, state, intensity, battery, name, dbid);
            for (int i = 0; i <= 3; i++) {
                if (mAccDate[i] != null) {
                    mAccDate[i].lightEvent(light_ind, intensity);
                }
            }
            Logger.debug("lightEvent light :{} sub_light :{} ind :{}", actual_light, sub_light, light_ind);
        } else {
            Logger.warn("lightEvent light :{} sub_light :{} out of range max :{}", actual_light, sub_light, MAX_LIGHTS);
        }
        mLightActive = 30;
    }

    public void lightCapsEvent(int actual_light, int sub_light, int props, int capacity, int modes, int types) {
        // calc index from both lights
        int light_ind = sub_light * MAX_LIGHTS_COUNT + actual_light;
        if (light_ind < MAX_LIGHTS) {

            mLights[light_ind].setCaps(props, capacity, modes, types);
            Logger.debug("lightCapsEvent light :{} sub_light :{} ind :{}", actual_light, sub_light, light_ind);
        } else {
            Logger.warn("lightCapsEvent light :{} sub_light :{} out of range max :{}", actual_light, sub_light, MAX_LIGHTS);
        }
    }

    /**
     * Negative indexes are treated as 0. An index past the last slot returns a text or 0.
     */
    public String getLightStateSt(int index) {
        int i_index = 0;
        if (index > -1) {
            i_index = index;
        }

        if ((i_index >= 0) && (i_index < MAX_LIGHTS)) {
            return mLights[i_index].getStateSt();
        } else {
            return "bad index " + index;
        }
    }

    public int getLightIntensity(int index) {
        int i_index = 0;
        if (index > -1) {
            i_index = index;
        }

        if ((i_index >= 0) && (i_index < MAX_LIGHTS)) {
            return mLights[i_index].getAmount();
        } else {
            return 0;
        }
    }

    public int getLightBatteryState(int index) {
        int i_index = 0;
        if (index > -1) {
            i_index = index;
        }

        if ((i_index >= 0) && (i_index < MAX_LIGHTS)) {
            return mLights[i_index].getBattery();
        } else {
            return 0;
        }
    }

    public String getLightName(int index) {
        int i_index = 0;
        if (index > -1) {
            i_index = index;
        }

        if ((i_index >= 0) && (i_index < MAX_LIGHTS)) {
            return mLights[i_index].getName();
        } else {
            return "bad index " + index;
        }
    }

    /**
     * Returns null for an instance outside the light slots.
     */
    public String[] getLightStateList(Context ctxt, int instance) {
        if ((instance < MAX_LIGHTS) && (instance >= 0)) {
            return mLights[instance].getStatesList(ctxt);
        } else {
            Logger.warn("getLightStateList instance :{} out of range max :{}", instance, MAX_LIGHTS);
        }
        return null;
    }

    public int getLightCurrentState(int instance) {
        if ((instance < MAX_LIGHTS) && (instance >= 0)) {
            return mLights[instance].mState;
        } else {
            Logger.warn("getLightCurrentState instance :{} out of range max :{}", instance, MAX_LIGHTS);
        }
        return 0;
    }

    public void SetLightState(Context ctxt, int instance, int state_pos_in_array) {
        if ((instance < MAX_LIGHTS) && (instance >= 0)) {
            Logger.info("SetLightState instance :{} mode :{}", instance, state_pos_in_array);
            mLights[instance].SetLightState(ctxt, state_pos_in_array);

        } else {
            Logger.warn("SetLightState instance :{} out of range max :{}", instance, MAX_LIGHTS);
        }
    }

    /**
     * State and capabilities of one light. mState holds the mode from bit 2 up and the beam in bit
     * 1, and mModes has one bit per supported mode. Bits 2-7 of mProps hold the number of modes.
     */
    public class BikeLight {
        protected int mDbid;
        protected String mName;
        protected int mType;
        protected int mState;
        protected String mStateSt;
        protected int mAmount;
        protected int mBattery;
        protected int mProps;
        protected int mCapacity;
        protected int mModes;
        protected int mTypes;

        public BikeLight() {
            clearState();
            clearCaps();
        }

        /**
         * clearState sets mAmount to -1 and clearCaps sets it to 0; the constructor runs clearCaps
         * last, so it starts at 0.
         */
        public void clearState() {
            mDbid = -1;
            mName = "";
            mType = -1;
            mState = -1;
            mAmount = -1;
            mBattery = -1;
            mStateSt = "";
        }

        public void clearCaps() {
            mProps = 0;
            mCapacity = 0;
            mAmount = 0;
            mModes = 0;
        }

        public int getmDbid() {
            return mDbid;
        }

        public void setDbid(int l) {
            mDbid = l;
        }

        public int getmType() {
            return mType;
        }

        public void setType(int type) {
            this.mType = type;
        }

        public int getState() {
            return mState;
        }

        public int getMode() {
            return mState >> 2;
        }

        public int getBeam() {
            return (mState >> 1) & 1;
        }

        public void setState(int state) {
            this.mState = state;
        }

        public int getAmount() {
            return mAmount;
        }

        public void setAmount(int amount) {
            this.mAmount = amount;
        }

        public int getBattery() {
            return mBattery;
        }

        public void setBattery(int battery) {
            this.mBattery = battery;
        }

        public int getProps() {
            return mProps;
        }

        public void setProps(int props) {
            this.mProps = props;
        }

        public int getCapacity() {
            return mCapacity;
        }

        public void setCapacity(int capacity) {
            this.mCapacity = capacity;
        }

        public int getModes() {
            return mModes;
        }

        public void setModes(int modes) {
            this.mModes = modes;
        }

        public int getTypes() {
            return mTypes;
        }

        public void setTypes(int types) {
            this.mTypes = types;
        }

        public String getStateSt() {
            return mStateSt;
        }

        public void setStateSt(String state_st) {
            this.mStateSt = state_st;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        @Override
        public String toString() {
            return "BikeLight ['" + mName + "' mDbid=" + mDbid + ", mType=" + mType + ", mState=" + mState + "(" + mStateSt + "), mAmount=" + mAmount
                    + ", mBattery=" + mBattery + ", mProps=" + mProps + ", mCapacity=" + mCapacity + ", mModes=" + mModes + ", mTypes=" + mTypes + "]";
        }

        public String stateToString() {
            return "BikeLight ['" + mName + "' mDbid=" + mDbid + ", mType=" + mType + ", mState=" + mState + "(" + mStateSt + "), mAmount=" + mAmount
                    + ", mBattery=" + mBattery + "]";
        }

        public String capsToString() {
            return "BikeLight ['" + mName + "' mDbid=" + mDbid + ", mProps=" + mProps + ", mCapacity=" + mCapacity + ", mModes=" + mModes + ", mTypes="
                    + mTypes + "]";
        }

        /**
         * The non-short-circuit | evaluates every comparison, and the state is logged only when
         * something changed. A new dbid triggers a name lookup from the sensor content provider.
         */
        public void setState(int type, int state, int intensity, int battery, String name, int dbid) {
            boolean changed = ((mType != type) | (mState != state) | (mAmount != intensity) | (!mStateSt.equals(name)));

            mType = type;
            mState = state;
            mAmount = intensity;
            mBattery = battery;
            mStateSt = name;
            if (mDbid != dbid) {
                mDbid = dbid;
                Uri item_uri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, mDbid);
                SensorBase sens = new SensorBase(mCtxt, item_uri);
                sens.close();
                mName = sens.getmName();
                Logger.info("Light state setting name to '{}' for dbid {}", mName, mDbid);
            }
            if (changed) {
                Logger.info("Light state {}", stateToString());
            }
        }

        public void setCaps(int props, int capacity, int modes, int types) {
            boolean changed = ((mProps != props) | (mCapacity != capacity) | (mModes != modes) | (mTypes != types));

            mProps = props;
            mCapacity = capacity;
            mModes = modes;
            mTypes = types;

            if (changed) {
                Logger.info("Light caps {}", capsToString());
            }
        }

        /**
         * Bits 2-7 of mProps, e.g. props 0x14 gives 5.
         */
        public int getModesCount() {
            int mode_count = (mProps >> 2) & 0x3f;
            return mode_count;
        }

        /**
         * Builds the chooser list. Entry 0 is the first live_start_style string; entry 1 is the
         * third live_start_style string when there are no modes, otherwise the speed-based option.
         * Then comes one name per supported mode bit from 1 to 13, and any slots left up to
         * mode_count + 2 become custom modes numbered from 16.
         */
        public String[] getStatesList(Context ctxt) {
            int mode_count = getModesCount();
            Logger.info("getStatesList mcount {}", mode_count);
            String array[] = new String[mode_count + 2];
            String mode_names[] = null;

            array[0] = ctxt.getResources().getStringArray(R.array.live_start_style)[0];

            int pos = 2;
            if (mode_count == 0) {
                array[1] = ctxt.getResources().getStringArray(R.array.live_start_style)[2];
            } else {
                array[1] = ctxt.getResources().getString(R.string.speed_based_light_level);

                mode_names = ctxt.getResources().getStringArray(R.array.light_modes);

                for (int i = 1; i < 14; i++) {
                    int t_mask = 1 << i;
                    if ((mModes & t_mask) != 0) {
                        array[pos] = mode_names[i];
                        pos++;
                    }
                }

                int mode_ind = 16;
                while (pos < (mode_count + 2)) {
                    array[pos] = ctxt.getString(R.string.custom_mode, "" + mode_ind);
                    pos++;
                    mode_ind++;
                }

            }

            return array;
        }

        /**
         * Maps a chooser position back to a mode. Position 0 is mode 0, and 1 turns on speed-based
         * levels and returns. Any other position finds the (pos - 1)th supported mode bit, or else
         * a custom mode pos + 15 - supported count; e.g. with bits 1 and 3 set, position 3 gives
         * mode 3 and position 4 gives 16.
         */
        public void SetLightState(Context ctxt, int pos) {
            int mode = 0;

            if (pos == 0) {
                mode = 0;
            } else if (pos == 1) {
                Logger.info("SetLightState dbid :{} pos :{} setting auto speed based mode", mDbid, pos);
                IpBikeApplication.setSdlEnabled(true);
                return;
            } else {
                // find the pos
                int pos_in_bits = 1;
                int i;
                for (i = 1; i < 15; i++) {
                    int t_mask = 1 << i;
                    if ((mModes & t_mask) != 0) {
                        if (pos - 1 == pos_in_bits) {
                            mode = i;
                            break;
                        } else {
                            pos_in_bits++;
                        }
                    }
                }

                // not a listed mode so one of the custom modes
                if (i == 15) {
                    mode = pos + 15 - pos_in_bits;
                }

            }
            Logger.info("SetLightState dbid :{} pos :{} is mode :{}", mDbid, pos, mode);
            IpBikeApplication.setSdlEnabled(false);
            Intent cal_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
            cal_intent.putExtra("bd_id", mDbid);
            cal_intent.putExtra("cal_type", 22);
            // The command value puts (mode << 2) | flag into the top byte, with the flag set only
            // for mode 0, and adds 0x3f << 12.
            cal_intent.putExtra("value", (0x3f << 12) + (((mode << 2) | (mode == 0 ? 1 : 0)) << 24));
            IpBikeMainService.startIpSensorManService(ctxt, cal_intent);
        }

        /**
         * Picks the first supported mode bit i from 1 to 4 whose threshold (5 - i) * 20 the level
         * reaches: 80 for bit 1, then 60, 40 and 20. E.g. level 70 with bits 1 and 2 picks mode 2,
         * and level 0 means mode 0. If nothing qualifies the mode stays the same; a command is
         * sent and true returned only on a change.
         */
        public boolean SetLightLevel(Context ctxt, int level) {
            int mode = getMode();

            if (level != 0) {
                for (int i = 1; i < 5; i++) {
                    int t_mask = 1 << i;
                    if ((mModes & t_mask) != 0) {
                        if (level >= ((5 - i) * 20)) {
                            mode = i;
                            break;
                        }
                    }
                }
            } else {
                mode = 0;
            }
            if (mode != getMode()) {
                Logger.info("SetLightLevel dbid :{} level :{} is mode :{} current mode {}", mDbid, level, mode, getMode());
                Logger.debug("current state {}", stateToString());
                Intent cal_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                cal_intent.putExtra("bd_id", mDbid);
                cal_intent.putExtra("cal_type", 22);
                cal_intent.putExtra("value", (0x3f << 12) + (((mode << 2) | (mode == 0 ? 1 : 0)) << 24));
                IpBikeMainService.startIpSensorManService(ctxt, cal_intent);
                return true;
            }
            return false;
        }
    }

    BikeLight[] mLights = null;

    /*
	* Wind section
	 */

    public void windEvent(float air_speed, float speed_over_ground) {
        // Wind speed is ground speed minus air speed, e.g. 8 over the ground with 10 through the
        // air gives -2. The sensor stays live for 30 ticks, during which TimeEvent stops
        // overwriting air and wind speed.
        mWindActive = 30;
        mAirSpeed.setSpeed(air_speed);
        mWindSpeed.setSpeed(mSpeed.getSpeed() - air_speed);
        long time_now_ms = getTimeMs();
        m5sAirSpeedMoving.insert(time_now_ms, air_speed);

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].windEvent(mWindSpeed.getSpeed(), air_speed);
            }
        }
    }

    /**
     * Selector for display items: 1 gives five-second, 2 120-second and 3 user moving-average
     * speed; any other value gives instant speed.
     */
    public float getSpeedStyle(int var) {
        float f_return;

        switch (var) {
            case 1:
                f_return = (float) m5sSpeedMoving.getSpeed();
                break;

            case 2:
                f_return = (float) mSpeed120Moving.getSpeed();
                break;

            case 3:
                f_return = (float) mSpeedMoving.getSpeed();
                break;

            default:
                f_return = mSpeed.getSpeed();
                break;

        }
        return f_return;
    }

    /*
     * Crank torque Nm = 30 * P / (pi * rpm), the force is that torque over the crank length.
     */
    public static float calcPedalForce(float power, float cadence) {
        // E.g. 250 W at 90 rpm with a 0.1725 crank gives about 153.7. Zero or negative cadence
        // gives 0.
        float force_metric = 0.0f;

        if (cadence > 0f) {
            force_metric = (30f * power) / ((3.1423f * IpBikeApplication.sCrankLengthMeters) * cadence);
        }

        return force_metric;
    }

    public float getPedalForce() {
        return calcPedalForce(mPower.getPower(), mCadence.getfRate());
    }

    /**
     * Recent force uses the user-window averages of power and cadence.
     */
    public float getRecentPedalForce() {
        return calcPedalForce(mPowerMoving.getScaledFloatAverage(1.0f), mCadenceMoving.getScaledFloatAverage(1.0f));
    }

    /*
	* Radar section
	 */

    protected int mThreatCount = -1;
    /**
     * Per-threat arrays for up to NAX_THREATS entries. radarEvent fills the first count entries
     * and zeroes the rest.
     */
    protected int[] mThreats = null;
    protected float[] mRanges = null;
    protected float[] mSpeeds = null;
    /**
     * Ticks left before another radar warning may be given; TimeEvent lowers it.
     */
    protected int mLastThreatWarning = 0;
    protected int mRadarWarningTone = 0;
    /**
     * Vibration pattern in milliseconds, alternating off and on, starting with the delay before
     * the first pulse.
     */
    protected long[] mRadarWarningVibrate = {0, 200, 200, 200, 200, 200, 200, 200, 200, 400};

    protected Vibrator mVibrator = null;
    protected SoundPool mSoundPool = null;
    protected SpeedHelper mThreatSpeed;
    protected SpeedHelper mThreatRealSpeed;
    protected DistanceHelper mThreatDistance;

    public void initRadar() {
        mThreats = new int[NAX_THREATS];
        mRanges = new float[NAX_THREATS];
        mSpeeds = new float[NAX_THREATS];
        mThreatSpeed = new SpeedHelper();
        mThreatRealSpeed = new SpeedHelper();
        mThreatDistance = new DistanceHelper();
        clearRadar();
    }

    public void clearRadar() {
        mThreatCount = 0;
        mLastThreatWarning = 0;
        for (int i = 0; i < NAX_THREATS; i++) {
            mThreats[i] = 0;
            mRanges[i] = 0.0f;
            mSpeeds[i] = 0.0f;
        }
        mThreatSpeed.setSpeed(0.0f);
        mThreatDistance.setDistance(0);
        mThreatRealSpeed.setSpeed(0.0f);
    }

    /**
     * Copies count threats and zeroes the rest; count must not exceed NAX_THREATS. The first
     * threat drives the display helpers and the warning.
     */
    public void radarEvent(int count, int[] threats, float[] ranges, float[] speeds) {
        mRadarActive = 30;
        mThreatCount = count;
        int i = 0;
        while (i < count) {
            mThreats[i] = threats[i];
            mRanges[i] = ranges[i];
            mSpeeds[i] = speeds[i];
            i++;
        }
        while (i < NAX_THREATS) {
            mThreats[i] = 0;
            mRanges[i] = 0.0f;
            mSpeeds[i] = 0.0f;
            i++;
        }
        // match dislay of ipantman / garmin
        mThreatSpeed.setSpeed(mSpeeds[0]);
        mThreatDistance.setDistance(mRanges[0]);

        for (i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].radarEvent(count, mRanges[0], mSpeeds[0]);
            }
        }

        // When no warning is blocked and the first threat's closing time is positive and under the
        // configured limit, each enabled warning fires and further warnings wait
        // sRadarRepeatTimeWarning ticks. The sound pool and vibrator are created on first use. A
        // tone that fails to load leaves mRadarWarningTone at 0, and no sound plays.
        if (mLastThreatWarning <= 0) {
            int time = getThreatClosingTime();
            if ((time > 0) && (time < IpBikeApplication.sRadarClosingTimeWarning)) {
                mLastThreatWarning = IpBikeApplication.sRadarRepeatTimeWarning;
                if (!mReplayMode) {
                    if (IpBikeApplication.sRadarScreenWarningEanble) {
                        mApp.MyToast(IpBikeApplication.sRadarWarningMesg, true);
                    }

                    if (IpBikeApplication.sRadarTtsWarningEanble) {
                        mApp.talk(IpBikeApplication.sRadarWarningMesg);
                    }

                    if (IpBikeApplication.sRadarAudibleWarningEanble) {
                        if (mSoundPool == null) {
                            mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                            try {
                                mRadarWarningTone = mSoundPool.load(mApp.getResources().getAssets().openFd("HR_warning_v1_MONO_10dB.ogg"), 1);
                            } catch (java.io.IOException e) {
                                Logger.error("Radar mSoundPool load eeror", e);
                                mRadarWarningTone = 0;
                            }
                        }
                        if (mRadarWarningTone != 0) {
                            mSoundPool.play(mRadarWarningTone, 0.99f, 0.99f, 0, 0, 1.0f);
                        }
                    }

                    if (IpBikeApplication.sRadarHapticWarningEanble) {
                        if (mVibrator == null) {
                            mVibrator = (android.os.Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
                        }
                        // A repeat index of -1 plays the pattern once.
                        mVibrator.vibrate(mRadarWarningVibrate, -1);
                    }

                }
            }
        }
    }

    /**
     * Packed summary: threat count in bits 0-3, first range in bits 4-11, and first speed divided
     * by 3.04 in bits 12-15. Each part is masked to its width.
     */
    public int getRadarShort() {
        return (mThreatCount & 0x0F) | (((int) mRanges[0] & 0x0FF) << 4) | (((int) (mSpeeds[0] / 3.04f) & 0x0F) << 12);
    }

    /**
     * Eight ranges of 8 bits each, with threat i in bits 8i to 8i+7.
     */
    public long getRadarDistance() {
        long ret = 0;

        for (int i = 0; i < NAX_THREATS; i++) {
            ret |= ((long) mRanges[i] & 0x0FF) << (i * 8);
        }

        return ret;
    }

    /**
     * Eight speeds divided by 3.04, 4 bits each, with threat i in bits 4i to 4i+3.
     */
    public int getRadarSpeed() {
        int ret = 0;

        for (int i = 0; i < NAX_THREATS; i++) {
            ret |= ((int) (mSpeeds[i] / 3.04f) & 0x0F) << (i * 4);
        }

        return ret;
    }

    public int getThreatCount() {
        return mThreatCount;
    }

    public int getThreatDistance() {
        return mThreatDistance.getDistanceInt();
    }

    public SpeedHelper getThreatSpeed() {
        return mThreatSpeed;
    }

    /**
     * Closing speed plus own speed, or 0 when no threat is closing. The shared helper is
     * overwritten on each call.
     */
    public SpeedHelper getThreatRealSpeed() {
        if (mThreatSpeed.getSpeed() > 0.0f) {
            mThreatRealSpeed.setSpeed(mThreatSpeed.getSpeed() + mSpeed.getSpeed());
        } else {
            mThreatRealSpeed.setSpeed(0.0f);
        }

        return mThreatRealSpeed;
    }

    /**
     * Distance over closing speed, truncated, e.g. 60 at 12 gives 5; 0 when nothing is closing.
     */
    public int getThreatClosingTime() {

        if (mThreatSpeed.getSpeed() > 0.0f) {
            return (int) (mThreatDistance.getDistance() / mThreatSpeed.getSpeed());
        } else {
            return 0;
        }
    }

    public int getVrLapTimeDiff() {
        if (mVrm != null) {
            return mVrm.getLapTimeDiff().getTime();
        }
        return 0;
    }

    public int getVrGlobalTimeDiff() {
        if (mVrm != null) {
            return mVrm.getGlobalTimeDiff().getTime();
        }
        return 0;
    }

    /*
	* Core Temp section
     */

    protected TemperatureHelper mCoreTemp;
    protected TemperatureHelper mSkinTemp;
    protected int mCtQuality;

    public void initCoreTemp() {
        mCoreTemp = new TemperatureHelper();
        mSkinTemp = new TemperatureHelper();
        clearCoreTemp();
    }

    public void clearCoreTemp() {
        mCtQuality = 0;
        mCoreTemp.setTemp(0.0f);
        mCoreTemp.setTemp(0.0f);
    }

    /**
     * Values of -999 or below are treated as missing and keep the previous reading, and a quality
     * above 3 is ignored. The accumulators still get the raw values.
     */
    public void coreTempEvent(float core_temp, float skin_temp, int quality) {
        mCoreTempActive = 30;

        if (core_temp > -999f) {
            mCoreTemp.setTemp(core_temp);
        }
        if (skin_temp > -999f) {
            mSkinTemp.setTemp(skin_temp);
        }

        if (quality <= 3) {
            mCtQuality = quality;
        }

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].coreTempEvent(core_temp, skin_temp, quality);
            }
        }
    }

    public TemperatureHelper getCoreTemp() {
        return mCoreTemp;
    }

    public TemperatureHelper getSkinTemp() {
        return mSkinTemp;
    }

    public int getCoreTempQuality() {
        return mCtQuality;
    }

    /**
     * Quality 0-3 indexes ct_quality_names; any other value gives an empty string.
     */
    public String getCoreTempQualityString() {
        String ret = "";
        if ((mCtQuality >= 0) && (mCtQuality <= 3)) {
            String[] quality_names = mCtxt.getResources().getStringArray(R.array.ct_quality_names);
            ret = quality_names[mCtQuality];
        }

        return ret;
    }

    /*
	* Tire section
     */

    protected float[] mTirePressure;
    protected PressureHelper mPressureHelper;

    public void initTire() {
        mTirePressure = new float[MAX_TIRES];
        mPressureHelper = new PressureHelper();
        clearCoreTemp();
    }

    public void clearTire() {
        for (int i = 0; i < MAX_TIRES; i++) {
            mTirePressure[i] = 0.0f;
        }
        mPressureHelper.setPressure(0.0f);
    }

    /**
     * Tire 0 or 1 stores pressure divided by 100. Other tire numbers are only forwarded.
     */
    public void tireEvent(float pressure, int tire) {
        mTireActive = 30;

        if ((tire >= 0) && (tire < MAX_TIRES)) {
            mTirePressure[tire] = pressure / 100.0f;
        }

        for (int i = 0; i <= 3; i++) {
            if (mAccDate[i] != null) {
                mAccDate[i].TireEvent(pressure, tire);
            }
        }
    }

    /**
     * One helper serves both tires, so the returned value changes on the next call.
     */
    public PressureHelper getTirePressure(int tire) {

        if ((tire >= 0) && (tire < MAX_TIRES)) {
            mPressureHelper.setPressure(mTirePressure[tire]);
        } else {
            mPressureHelper.setPressure(0.0f);
        }

        return mPressureHelper;
    }

    /*
     * Battery info
     */

    public class SensorBattery {
        /**
         * Battery state of one sensor. -1 and empty strings mean not yet reported, and mTh mirrors
         * mTime for display.
         */
        protected int mDbid;
        protected String mName;
        protected int mType;
        protected int mState;
        protected String mStateSt;
        protected int mAmount;
        protected float mVoltage;
        protected int mTime;
        protected TimeHelper mTh;

        public SensorBattery() {
            mTh = new TimeHelper();
            clearBattery();
        }

        public void clearBattery() {
            mDbid = -1;
            mName = "";
            mType = -1;
            mState = -1;
            mStateSt = "";
            mAmount = -1;
            mVoltage = -1;
            mTime = -1;
        }

        public int getmDbid() {
            return mDbid;
        }

        public void setDbid(int l) {
            mDbid = l;
        }


        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public int getmType() {
            return mType;
        }

        public void setType(int type) {
            this.mType = type;
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            this.mState = state;
        }

        public String getStateSt() {
            return mStateSt;
        }

        public void setStateSt(String state_st) {
            this.mStateSt = state_st;
        }

        public int getAmount() {
            return mAmount;
        }

        public void setAmount(int amount) {
            this.mAmount = amount;
        }

        public float getVoltage() {
            return mVoltage;
        }

        public void setVoltage(float voltage) {
            this.mVoltage = voltage;
        }

        public int getTime() {
            return mTime;
        }

        public void setTime(int time) {
            this.mTime = time;
        }

        @Override
        public String toString() {
            return "SensorBattery ['" + mName + "' mDbid=" + mDbid + ", mType=" + mType + ", mState=" + mState + "(" + mStateSt + "), mAmount=" + mAmount
                    + ", mTime=" + mTime + ", mVoltage=" + mVoltage + "]";
        }

        /**
         * A negative state, intensity, time or voltage means not supplied and keeps the stored
         * value, while the type is always replaced. A changed dbid triggers a name lookup from the
         * sensor content provider.
         */
        public void setBattery(int type, int dbid, int intensity, int time, float voltage, int state, String name) {
            mType = type;
            if (state >= 0) {
                mState = state;
                mStateSt = name;
            }
            if (intensity >= 0) {
                mAmount = intensity;
            }
            if (time >= 0) {
                mTime = time;
                mTh.setTime(time);
            }
            if (voltage >= 0) {
                mVoltage = voltage;
            }
            if (mDbid != dbid) {
                mDbid = dbid;
                Uri item_uri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, mDbid);
                SensorBase sens = new SensorBase(mCtxt, item_uri);
                sens.close();
                mName = sens.getmName();
                Logger.info("Sensor battery state setting name to '{}' for dbid {}", mName, mDbid);
            }
        }
    }

    /**
     * Battery records keyed first by sensor type, then by instance + id * 8.
     */
    public HashMap<Integer, HashMap<Integer, SensorBattery>> mSensorBatteries = null;

    /**
     * Maps are created on demand; e.g. instance 1 and id 2 give key 17. A state name is looked up
     * only for states 0-4 when battery_flags equals 5. Otherwise state is passed as -1, so the
     * previous state is kept.
     */
    public void BatteryEvent(int type, int dbid, int instance, int id, int amount, int time, float voltage, int state, int battery_flags) {

        if (mSensorBatteries == null) {
            mSensorBatteries = new HashMap<Integer, HashMap<Integer, SensorBattery>>(10);
        }

        HashMap<Integer, SensorBattery> senbatmap = mSensorBatteries.get(type);

        if (senbatmap == null) {
            senbatmap = new HashMap<Integer, SensorBattery>(1);
            mSensorBatteries.put(type, senbatmap);
        }

        int map_key = instance + (id * 8);

        SensorBattery senbat = senbatmap.get(map_key);

        if (senbat == null) {
            senbat = new SensorBattery();
            senbatmap.put(map_key, senbat);
        }

        String name = "";
        if ((state >= 0) && (state < 5) && (battery_flags == 5)) {
            String[] battery_5st_names = mCtxt.getResources().getStringArray(R.array.battery_5states);
            name = battery_5st_names[state];
        } else {
            state = -1;
        }

        senbat.setBattery(type, dbid, amount, time, voltage, state, name);
    }

    /**
     * Returns null when no record exists for the type and key.
     */
    public SensorBattery getSensorBatteries(int type, int map_key) {
        if (mSensorBatteries != null) {
            if ((mSensorBatteries.get(type) != null) && (mSensorBatteries.get(type).get(map_key) != null)) {
                return mSensorBatteries.get(type).get(map_key);
            }
        }
        return null;
    }

    /**
     * Returns the time helper only when a positive time has been reported; otherwise null.
     */
    public TimeHelper getSensorBatteriesTime(int type, int map_key) {
        SensorBattery senbat = getSensorBatteries(type, map_key);
        if (senbat != null) {
            if (senbat.getTime() > 0) {
                return senbat.mTh;
            }
        }
        return null;
    }

    /**
     * The string getters return INVALID_ITEM_VALUE when the record or its value is missing.
     */
    public String getSensorBatteriesState(int type, int map_key) {
        SensorBattery senbat = getSensorBatteries(type, map_key);
        if (senbat != null) {
            if (senbat.getStateSt().length() > 0) {
                return senbat.getStateSt();
            }
        }
        return INVALID_ITEM_VALUE;
    }

    public String getSensorBatteriesVoltage(int type, int map_key) {
        SensorBattery senbat = getSensorBatteries(type, map_key);
        if (senbat != null) {
            if (senbat.getVoltage() >= 0) {
                return UnitsHelperBase.getPosFloat2DecimalString(senbat.getVoltage());
            }
        }
        return INVALID_ITEM_VALUE;
    }

    public String getSensorBatteriesPercent(int type, int map_key) {
        SensorBattery senbat = getSensorBatteries(type, map_key);
        if (senbat != null) {
            if (senbat.getAmount() >= 0) {
                return UnitsHelperBase.getShortDigitString(senbat.getAmount());
            }
        }
        return INVALID_ITEM_VALUE;
    }

    public String getSensorBatteriesName(int type, int map_key) {
        SensorBattery senbat = getSensorBatteries(type, map_key);
        if (senbat != null) {
            if (senbat.getName().length() > 0) {
                return senbat.getName();
            }
        }
        return INVALID_ITEM_VALUE;
    }

    /**
     * One ring-buffer sample: distance gained, altitude change and ticks since the previous
     * sample.
     */
    private class BCRecord {
        protected int distance;
        protected float climb;
        protected int time;

        public void clear() {
            distance = 0;
            climb = 0;
            time = 0;
        }
    }

    /**
     * Follows later battery changes with the same integer level * 100 / scale as the constructor.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            mBatPercent = (100 * level) / scale;
        }
    };

    MyPhoneStateListener mGsmInfoReceiver = null;

    private class MyPhoneStateListener extends PhoneStateListener {
        /*
         * Get the Signal strength from the provider, each time there is an update
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // getGsmSignalStrength gives 0-31, or 99 when unknown; e.g. 15 gives 1500 / 31 = 48
            // percent by integer division.
            int asu = signalStrength.getGsmSignalStrength();
            Logger.trace("onSignalStrengthsChanged getGsmSignalStrength :{}", asu);
            if (asu != 99) {
                mGsmPercent = (asu * 100) / 31;
            } else {
                mGsmPercent = -1;
            }
        }

    }
} // end of class
