package com.welmelio.android.ipbike;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Messenger;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.LocationFilter;
import com.welmelio.android.ipbike.map.RouteHolder;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeMainService extends Service {

    private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);


    private static final float DISTANCE_FOR_POSITION_LAP = 30.0f;   // 30 M away from lap position to click next lap.

    /**
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * The handle handeling the handling of sensors.
     */
    private HandlerThread mHT;
    /**
     * Notification for status bar.
     */
    NotificationManager mNM;

    Notification mNotification = null;

    IBinder mBinder;

    protected LiveUpdater mLiveUpdater;


    private static final int SENSOR_TIMEOUT = 40;

// Route helper.
    RouteHolder mRoute;

    /**
     * Holder for the data
     */
    private BikeData mData;

    // Our broadcast intent and indent filter
    private IntentFilter mStatusIntentFilter;

    // pointer to our (application context) methods
    IpBikeMainService mCtx;
    /**
     * mCheckStop calls mApp.KillToast() when it stops the service, so mApp must be set before that
     * runnable can run, or it throws a NullPointerException.
     */
    IpBikeApplication mApp;

    /**
     * Logging number of IPP recorded (not actually written yet).
     */
    int mIppCount;

    DateFormat mIsoTimeFormat;

    int mAccDateToShow = 0;

    private float m_pressure = 1000.0f;
    private int mTimeTick = 0;
    private long mWallStartTime;
    private long mStartTime;
    private long mTime;
    private long mTargetTime;

    DataOutputStream mIppFile = null;
    FileOutputStream mIppFilStream = null;

    public int mHrId = 0;
    public int mTempId = 0;
    public int mSpeedId = 0;
    public int mCadenceId = 0;
    public int mPowerId = 0;
    public int mFootPodId = 0;
    public int mMoId = 0;
    public int mRemoteId = 0;
    public int mFecId=0;
    public int mSusId=0;
    public int mShiftId=0;
    public int mLightId=0;
    public int mWindId=0;
    public int mRadarId=0;
    public int mRDId=0;
    public int mCoreTempId=0;
    public int mTireId_0=0;
    public int mTireId_1=0;

    public int mBikeSpeedId = 0;        // id for bike speed sensor.
    public int mBikeCadenceId = 0;  // id for bike cadence.
    public int mBikePowerId = 0;    // bike power meter.
    public int mBikeFootPodId = 0;  // id for bike foot pod.
    public int mBikeFecId=0;
    public int mBikeSusId=0;
    public int mBikeShiftId=0;
    public int mBikeLightId=0;
    public int mBikeRadarId=0;
    public int mBikeRDId=0;


    public int mBikeTireId=0;           // ip-tire id.

    boolean mMoInError = false;
    boolean mGotVirtualPower=false;
    float mFootPodRevCounter=0;
    float mFpSpeedScale=1;
    boolean mNeedBikeId = true;
    /**
     * -1 is never a valid list index, so it cannot be mistaken for the first entry.
     */
    int mBikeIndex = -1;
    /**
     * Uses the same -1 marker as mBikeIndex.
     */
    int mManualBikeId = -1;


    static final int ROUTE_CHECK_DELAY_INITAL = 2000;  // initial wait
    static final int ROUTE_CHECK_DELAY = 5000;        // polling

    int m_sensor_timout = SENSOR_TIMEOUT;

    boolean m_sensors_going = false;
    /**
     * The service starts paused, so the first trip state change has to clear this flag.
     */
    boolean m_paused = true;
    boolean m_was_paused=false;
    boolean mAntSensorsSetup = false;
    boolean mExiting = false;
    Bundle mMessageBundle=null;

    Random  mRandom=null;

    // Used to store the GPS receiver times
    private File mGpsFile      = null;
    private PrintWriter mGpsWriter=null;

    private File mReceiverFile      = null;
    private PrintWriter mReceiverWriter=null;
    protected HashMap<String,Long> mReceiverTimes = null;

    boolean mGotGoodFix = false;
    boolean mGpsWasGood = false;
    boolean mWasRetrying=false;
    int mGpsLastFixTime=0;          // last good fix time ms.
    int mGpsFixCount=0;             // number of good fixes gaurd.
    float mGpsToSpeedDistance=0;     // when to start using  speed.
    float mFilteredSpeed = 0;        // last filtered speed.
    DistanceHelper mAutoStartDistance;
    long mAutoStartTime;
    long mAutoStopTime;

    /*
     * holds location updates
     */
    double mGpsLatitude = 0;
    double mGpsLongitude = 0;
    double mGpsAltitude = 0;
    float mGpsSpeed = 0;
    float mGpsBearing = 0;
    float mGpsAccuracy = 0;
    int mGpsSatteliteCount = 0;
    long mGpsTime = 0;

    /**
     * This field has no initialiser, so Java starts it as false, the same as mStoppingTrip.
     */
    boolean mStartingTrip ;             // used to prevent two starting trips
    boolean mStoppingTrip = false ;    //  used to prevent two stoping trips .
    IncomingHandler mHandler;

    boolean mDoneBikeChooser = false;

    /**
     * This is the IP_SM package name followed by ".MainService". Keep the two strings in step if
     * either one changes.
     */
    public static final String IP_SM_SERV = "com.welmelio.android.ipantman.MainService";
    public static final String IP_SM = "com.welmelio.android.ipantman";

    LocationManager mLocationManager = null;

    private int mFushCounter;
    private static final int FLUSH_TIMEOUT = 60;
    // the position used for position laps.
    protected Location mPositionLapPosition = null;
    /**
     * 1000 is well above the 30 m DISTANCE_FOR_POSITION_LAP, so the starting value never counts as
     * being at the lap position.
     */
    protected float mLastPositionLapDistance = 1000;  // asume we start far away
    protected boolean mJustDoneLap = false;
    protected boolean mDoLapPosition = false;

    protected LocationFilter mLocFilter = null;

    protected RemotekeyHandler mRemoteKeys = null;

    /**
     * This stays null until the timers are allocated, so check it before indexing.
     */
    protected int[] mMessageTimers = null;
    /**
     * Integer.MAX_VALUE means no int distance can reach the target until a real one is set.
     */
    protected int mTtsTargetDistance = Integer.MAX_VALUE;

    /**
     * Clients and the service tell messages apart only by these int values, so every code in this
     * list must be distinct. The numbering is grouped rather than sequential, so check the whole
     * set before adding a code.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_UPDATE_STATS = 200;

    public static final int MSG_UPDATE_SPEED = 100;
    public static final int MSG_UPDATE_DISTANCE = 130;
    public static final int MSG_UPDATE_REAL_SPEED = 131;
    public static final int MSG_UPDATE_ACTIVE_SPEED = 132;


    public static final int MSG_UPDATE_RPM = 110;
    public static final int MSG_UPDATE_BPM = 111;
    public static final int MSG_UPDATE_POWER = 112;

    public static final int MSG_UPDATE_MOVING_RPM = 113;
    public static final int MSG_UPDATE_MOVING_BPM = 114;
    public static final int MSG_UPDATE_MOVING_POWER = 115;

    public static final int MSG_UPDATE_TIME_REAL = 120;
    public static final int MSG_UPDATE_TIME_ACTIVE = 121;

    public static final int MSG_UPDATE_PEDLE_PERCENT = 122;

    public static final int MSG_UPDATE_RMS_INCLINE = 133;

    public static final int MSG_UPDATE_ALTITUDE = 140;
    public static final int MSG_UPDATE_CLIMB_RATE = 141;
    public static final int MSG_UPDATE_INCLINE = 142;
    public static final int MSG_UPDATE_ACCENT = 143;
    public static final int MSG_UPDATE_DECENT = 144;

    public static final int MSG_UPDATE_LOCATION = 300; // a new raw location event.
    public static final int MSG_UPDATE_HEADING = 301;

    public static final int MSG_START_SENSORS = 14;
    public static final int MSG_STOP_SENSORS = 15;
    public static final int MSG_START_TRIP = 4;
    public static final int MSG_STOP_TRIP = 5;
    public static final int MSG_PAUSE_TRIP = 16;
    public static final int MSG_RESUME_TRIP = 6;
    public static final int MSG_TRIP_LAP = 10;
    public static final int MSG_TRIP_ACTIVE = 51;

    public static final int MSG_SET_POSITION_LAP_POSITION = 21;

    public static final int MSG_STOP_SERVICE = 3;

    public static final int MSG_ADD_SENSORS = 53;

    public static final int MSG_SET_LOGGING = 7;

    public static final int MSG_NO_MANGER = 54;

    public static final int MSG_GENERIC_ERROR = 55;

    public static final int MSG_SENSOR_READY = 50;

    public static final int MSG_SENSOR_NOT_READY = 56;

    public static final int MSG_RD_CAPABLE_HRM = 57;

    public static final int MSG_START_RD_ON_HRM = 58;

    public static final int MSG_LOST_SENSORS = 52;

    public static final int MSG_SET_ALTITUDE = 11;

    public static final int MSG_CALIBRATE_POWER = 12;

    public static final int MSG_SET_BIKE = 13;

    public static final int MSG_SET_UNITS = 8;

    public static final int MSG_CHOOSE_BIKE = 17;

    public static final int MSG_SET_SELECT = 9;

    public static final int MSG_CALIBRATE_VIRTUAL_POWER_START = 18;
    public static final int MSG_CALIBRATE_VIRTUAL_POWER_STOP = 19;

    public static final int MSG_ZOOM_IN = 60;
    public static final int MSG_ZOOM_OUT = 61;
    public static final int MSG_NEXT_SCREEN = 62;
    public static final int MSG_PREVIOUS_SCREEN = 63;
    public static final int MSG_LOCK_SCREEN = 64;
    public static final int MSG_WAKE_SCREEN = 65;
    public static final int MSG_SCREEN_SHOT = 66;

    public static final int MSG_SUSPENSION_AUTO = 22;
    public static final int MSG_SUSPENSION_LOCK = 23;
    public static final int MSG_SUSPENSION_UNLOCK = 24;

    public static final int MSG_MANUAL_TTS_FEEDBACK = 20;

    public static final int MSG_TALKING_TOAST = 75;

    public static final int MSG_RADAR_THREAT = 76;

    public static final int MSG_ROUTE_DIALOG_REQUEST = 77;

    public static final int MSG_ROUTE_DIALOG_SHOWING = 78;

    public static final int MSG_ROUTE_DIALOG_DISMISSED = 79;

    public static final int MSG_WP_DIALOG_REQUEST = 80;

    public static final int MSG_WP_DIALOG_SHOWING = 81;

    public static final int MSG_WP_DIALOG_DISMISSED = 82;

    public static final int MSG_WP_DIALOG_CANCEL = 83;

    public static final int MSG_OOM_SOON = 84;

    /**
     * Stops the main service when no clients are registered and the
     * state is idle or trip paused.
     */
    Runnable mCheckStop = new Runnable() {
        public void run() {
            // send how many active conections
            Logger.trace("mCheckStop mClients :{} State :{}",mClients.size(), IpBikeApplication.getMainState());

            // Stops only when both hold: no client is registered and the state is IDLE or
            // TRIP_PAUSED. Any other state, such as a running trip, keeps the service alive even
            // with no clients bound.
            if ( (mClients.size() == 0) && ( (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE) || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED) )) {
                Logger.debug("mCheckStop stopSelf()");

                // The toast is cleared before stopSelf() so it does not stay on screen after the
                // service has gone.
                mApp.KillToast();

                stopSelf();
            }
        }
    };

    Runnable mPause = new Runnable() {
        public void run() {
                doPause();
            }
    };

    Runnable mResume = new Runnable() {
        public void run() {
                resume();
            }
    };

    long mLastUsedMemory = -1;
}
