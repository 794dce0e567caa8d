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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import com.welmelio.android.ipantmanapi.SensorBase;
import java.util.Iterator;
import java.util.Set;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;
import com.welmelio.android.ipbike.display.Screen;
import com.welmelio.android.utils.AnaliticsWrapper;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import com.garmin.fit.LapTrigger;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.text.SimpleDateFormat;
import android.media.AudioManager;
import java.io.IOException;
import android.content.ContentResolver;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.ipbike.upload.LivetrackingUpdater;
import com.welmelio.android.ipbike.upload.RkLiveUpdater;
import android.content.ContentValues;
import android.provider.Settings;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import java.io.BufferedOutputStream;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.display.Group;
import android.os.Handler;
import com.welmelio.android.ipbike.R;

/**
 * Service that turns sensor-manager broadcasts into trip data, choosing one sensor id per data
 * type and asking the sensor manager which sensor types to search for.
 * <p>
 * Background service that selects the active bike from its sensors, applies that bike's settings
 * and GPS mode, and manages the trip log files.
 * <p>
 * Foreground service that records the ride. It turns GPS fixes into wheel-speed broadcasts when no
 * speed sensor is set, writes per-second records, and drives notification and spoken feedback.
 */
public class IpBikeMainService extends Service {

    /**
        * Log marker
        */
    @SuppressWarnings("hiding")
    private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);


    private static final float DISTANCE_FOR_POSITION_LAP = 30.0f;   // 30 M away from lap position to click next lap.

    // Keeps track of all current registered clients.
    /* List of clients to reply to */
    /**
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    // Handler our thread
    /**
     * The handle handeling the handling of sensors.
     */
    private HandlerThread mHT;

    /**
     * Notification for status bar.
     */
    /**
     * The {@link NotificationManager} that lets us add our icon to the
     * notification bar.
     */
    NotificationManager mNM;

    /**
     * Built by the first showNotification call that runs while sensors are going, then reused for
     * every later startForeground call rather than rebuilt.
     */
    Notification mNotification = null;

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    IBinder mBinder;

    // The live update service
    protected LiveUpdater mLiveUpdater;


    private static final int SENSOR_TIMEOUT = 40;
// Route helper.
	// trip route
    // The route holder
    RouteHolder mRoute;
	
    /**
     * Holder for the data
     */
	// The currently selected bike data record.
	private BikeData mData;

    // Our broadcast intent and indent filter
    private IntentFilter mStatusIntentFilter;

    // Context
    // pointer to our (application context) methods
    IpBikeMainService mCtx;
    /**
     * The application object, cast from getApplicationContext in onCreate; used for toasts,
     * speech, file helpers and saving the global state after each state change.
     */
    IpBikeApplication mApp;

    // log file
    /**
     * Logging number of IPP recorded (not actually written yet).
     */
    int mIppCount;

    DateFormat mIsoTimeFormat;

    // Id of the data that the page should be showing.
    int mAccDateToShow = 0;

	// fake pressure to altitude
	private float m_pressure = 1000;
    /**
     * Whole seconds already handed to doSecondTick since mStartTime. mTask subtracts it from the
     * elapsed seconds to find how many seconds are owed, and doPause saves it under the mTimeTick
     * key for resume to restore.
     */
    private int mTimeTick = 0;
    /**
     * Lets resume rebuild mStartTime after a reboot, because elapsedRealtime restarts from zero
     * while wall-clock time keeps running.
     */
    private long mWallStartTime ; // moment from System.currentTimeMillis().
	
    // When the service started
	// Date time things
	private long mStartTime; // moment in SystemClock.elapsedRealtime()
	private long mTime;  // now time in SystemClock.elapsedRealtime()
    /**
     * mTask only counts seconds once mTime passes this value; after each count it is set to the
     * next whole second after mStartTime, and resume sets it just below mStartTime to force an
     * immediate catch-up.
     */
    private long mTargetTime;   // next time we want a callback.
	// data output landing point
    DataOutputStream mIppFile = null;
    /**
     * The raw file stream under mIppFile, kept so openAllLogging can read the current file size
     * through its channel and the close path can drop it on error.
     */
    FileOutputStream mIppFilStream = null;

    // unique id's for sensors in this service
    // Do we know the id's for each member of the sensor group
    // 0 for not started.
    public int mHrId = 0 ;
    /**
     * Like every sensor id field below, this holds the bd_id of the chosen sensor, or 0 when none
     * is chosen; the broadcast receiver only passes events to mData when their bd_id equals the
     * chosen id.
     */
    public int mTempId = 0;

    // current sensor ids
    public int mSpeedId = 0;
    /**
     * Speed and cadence slots can hold the power meter's id, since power meters may report
     * cadence; a dedicated speed or cadence sensor replaces such a value when its first event or
     * announcement arrives.
     */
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
    /**
     * Second tire pressure slot; its pressure goes to mData with index 1 and its battery readings
     * with sensor_index plus one, so both tires stay apart.
     */
    public int mTireId_0 = 0 ;
    public int mTireId_1=0;
    // Sensor positions from bike
    public int mBikeSpeedId = 0 ;
    /**
     * The sensor ids stored on the selected bike's database row, filled by setBikeFromCursor. When
     * a newly announced sensor matches one of these, it replaces a sensor already chosen for that
     * type, so the bike's own sensors win over others nearby.
     */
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

    /**
     * Set on the first muscle oxygen error so the error dialog goes to clients once; the next good
     * reading clears it.
     */
    boolean mMoInError = false;
    boolean mGotVirtualPower=false;
    /**
     * Metres of foot pod distance not yet turned into a whole virtual wheel revolution of 2.07;
     * the remainder carries from one foot pod event to the next.
     */
    float mFootPodRevCounter=0;

    /**
     * Multiplies foot pod speed and distance. setFilterFromCursor reads it from the bike row and
     * forces it back to 1.0 when it falls outside 0.3 to 3.0.
     */
    float mFpSpeedScale = 1.0f;

    // true while a bike still has to be chosen.
    boolean mNeedBikeId = true;
    // Currently selected bike
    int mBikeIndex = -1;
    /**
     * The bike picked through setBikeFromId under manual selection, or -1. ANT_READY only opens
     * that bike's sensors when this is 0 or more.
     */
    int mManualBikeId = -1 ;


    static final int ROUTE_CHECK_DELAY_INITAL = 2000;  // initial wait
    static final int ROUTE_CHECK_DELAY = 5000;        // polling
    /**
     * Countdown lowered once per counted-second pass of mTask and put back to 40 by each event
     * from a chosen sensor or a STILL_ALIVE note. At zero, with any sensor id set, mTask tears
     * down and re-registers the sensor session; with none set it simply restarts at 40.
     * ANT_NOT_READY sets it to 2 so that check comes within two passes.
     */
    int m_sensor_timout = 40 ;

    /**
     * True between startUp and shutdown. showNotification only keeps the foreground notification
     * while this and mThreadAlive are both true, and StopTrip uses it to choose SERVICE_ON or
     * IDLE.
     */
    boolean m_sensors_going = false;
    /**
     * Flag indicating whether or not we are in a paused state.
     */
    boolean m_paused = true ;
    /**
     * Set by resume so the next good GPS fix does not re-initialise altitude from the location;
     * that fix and MSG_START_TRIP clear it.
     */
    boolean m_was_paused=false;
    /**
     * Makes the ANT_READY searches run once per registration; startUp, shutdown and the sensor
     * restart in mTask clear it so a new registration searches again.
     */
    boolean mAntSensorsSetup = false;

    // if we have been told to exit
    boolean mExiting = false;

    // Cached so we don't have to keep making new ones so much.
    Bundle mMessageBundle = null;

	// used in fake mode
    // Used to pick a random bike
    Random mRandom = null;

    // Used to store the GPS receiver times
    private File mGpsFile      = null;

	// gps performance csv file
	private PrintWriter mGpsWriter = null;

    private File mReceiverFile      = null;
    private PrintWriter mReceiverWriter=null;
    protected HashMap<String, Long> mReceiverTimes = null;
	// gps fix state
    // flags for gps fix
    boolean mGotGoodFix = false;
    /**
     * Becomes true on the second fix after a start or restart (the fix count is checked before it
     * is raised). mTask only restarts the GPS provider while this is true, so a GPS that never
     * produced a fix is not restarted.
     */
    boolean mGpsWasGood = false;
    /** Flag to indicated that we saw a bad GPS and restarted it yet no bad GPS since. edge detection */
    boolean mWasRetrying;
    // The time last good fix recived
    int mGpsLastFixTime = 0;
    // The good fix count
    int mGpsFixCount=0;             // number of good fixes gaurd.
    /**
     * Filtered GPS distance that has not yet made a whole wheel revolution; myOnLocationChanged
     * subtracts the revolutions it reports and keeps the rest.
     */
    float mGpsToSpeedDistance=0;     // when to start using  speed.
    float mFilteredSpeed = 0;        // last filtered speed.
    DistanceHelper mAutoStartDistance; // Amount of distance measured on active speed events since mAutoStartTime.

    /**
     * Refreshed by every movement event while paused; AutoStartTimeCheck throws away the collected
     * start distance when this gets older than the no-activity timeout.
     */
    long mAutoStartTime;        // Biased time of start of the last active speed event.
    /**
     * Seconds left before an active trip stops on its own. doSecondTick lowers it by the seconds
     * it counts, and wheel, heart rate, cadence, power, dynamics, foot pod and muscle oxygen
     * events reset it to sTripAutoStopTime.
     */
    long mAutoStopTime;

	// last gps date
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

    // set while a trip is being started
    boolean mStartingTrip ;             // used to prevent two starting trips
    /**
     * IncomingHandler checks the start and stop flags together, so a start is refused while a stop
     * is under way and the reverse. StartTrip clears mStartingTrip and StopTrip clears
     * mStoppingTrip at their ends.
     */
    boolean mStoppingTrip = false ;    //  used to prevent two stoping trips .

    // To handle one call in background.
    /* Handler of incoming messages from clients. */
    /** Target we publish for clients to send messages to IncomingHandler. */
    IncomingHandler mHandler;

    /**
     * True once MSG_CHOOSE_BIKE has been sent or no chooser is wanted; findBikeTripIdFromSensorId
     * only asks clients to choose while it is false.
     */
    boolean mDoneBikeChooser = false;

    public static final String IP_SM_SERV = "com.welmelio.android.ipantman.MainService";
    public static final String IP_SM = "com.welmelio.android.ipantman";

    // our ref for GPS.
    LocationManager mLocationManager = null;
    /**
     * Seconds until the next flushData. doSecondTick lowers it on each tick that writes a record
     * and sets it back to 60 when it reaches zero, so files and memory stats are flushed about
     * once a minute.
     */
    private int mFushCounter; // sampling update countdown
    private static final int FLUSH_TIMEOUT = 60;
	// position lap state
    // the position used for position laps.
    protected Location mPositionLapPosition = null;
    protected float mLastPositionLapDistance = 1000;  // asume we start far away
    /**
     * Blocks a second position lap until a fix puts the rider 30 m or more from the lap point.
     */
    protected boolean mJustDoneLap = false;
    /**
     * Set by StartTrip in position lap mode; the first manual lap after that also stores the
     * current position as the lap point.
     */
    protected boolean mDoLapPosition = false;

    /**
     * Smooths GPS positions. setFilterFromCursor sets its level from the bike row, and it supplies
     * the distance and speed used to build synthetic wheel events.
     */
    protected LocationFilter mLocFilter = null;

    /**
     * Receives the command numbers from GENERIC_CONTROL events; startUp replaces it with a fresh
     * handler each session.
     */
    protected RemotekeyHandler mRemoteKeys = null;

	// app time messages
    protected int[] mMessageTimers = null;
	// tts feedback
    protected int mTtsTargetDistance = Integer.MAX_VALUE;

    /**
     * Message codes placed in Message.what. Update codes carry int values in arg1 and arg2, or
     * floats as raw int bits, depending on which send helper is used.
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

    /**
     * Command codes clients send in; IncomingHandler accepts each only in the main state it
     * expects and otherwise replies with sendState so the client can correct its view.
     */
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

            // Stops only with no bound clients and either no sensor session or a paused trip,
            // whose sensors and GPS shutdown has already released; an active trip or running
            // sensor session keeps the service alive.
            if ( (mClients.size() == 0) && ( (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE) || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED) )) {
                Logger.debug("mCheckStop stopSelf()");

                mApp.KillToast();

                stopSelf();
            }
        }
    };

    /**
     * Wrapped so IncomingHandler can post the pause to run after the current message has been
     * handled.
     */
    Runnable mPause = new Runnable() {
        public void run() {
                doPause();
            }
    };

    /**
     * Posted by IncomingHandler and by onCreate when the stored state says a trip was active.
     */
    Runnable mResume = new Runnable() {
        public void run() {
                resume();
            }
    };

    /**
     * Used heap in MB at the previous flushData; -1 until the first call, which sets it to the
     * current value so the first reported gain is zero.
     */
    long mLastUsedMemory = -1;

    /**
     * Handles every action registered in startUp. Because registerReceiver is given mHandler,
     * onReceive runs on the service thread, so it shares fields with mTask and the GPS code on
     * that thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            long elapsedRealtime = SystemClock.elapsedRealtime();
            Long timeStamp;
            // Two events with the same action less than 75 ms apart count as duplicates. delta
            // stays 1000 for the first event of an action and for every note, so the log line
            // always has a value.
            final int threshold = 75;

            boolean duplicate = false;
            int delta = 1000;

            // Events (not notes) repeating the same action within the threshold count as duplicates.
            if ( !action.contains("note")) {

                // The time is stored for every non-note event, duplicate or not. For example,
                // events at 0, 50 and 100 ms give deltas of 50 and 50, so both later ones are
                // duplicates.
                timeStamp = mReceiverTimes.get(action);

                if ( timeStamp != null) {
                    delta = (int)(elapsedRealtime - timeStamp);
                    if ( delta < threshold) {
                        duplicate = true;
                    }
                }
                mReceiverTimes.put(action, elapsedRealtime);
            }

            // With receiver logging on, each line is elapsed time, the action without its common
            // prefix, the intent hash, one key,value; pair per extra, then the duplicate flag and
            // delta.
            if ((mReceiverWriter != null )) {
                String short_action = action.replace("com.welmelio.android.IpAntMan.","");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    mReceiverWriter.format("%s;%s;%s;",elapsedRealtime,short_action,intent.hashCode());
                    Set<String> keys = bundle.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        mReceiverWriter.format("%s,%s;", key , bundle.get(key));
                    }
                    mReceiverWriter.format("duplicate,%s,%s\n",duplicate,delta);
                } else {
                    mReceiverWriter.format("%s;%s;%s;duplicate,%s,%s\n",elapsedRealtime,short_action,intent.hashCode(),duplicate,delta);
                }
            }
            // Duplicates are logged either way but only dropped when sDuplicateRemoval is set.
            if ( IpBikeApplication.sDuplicateRemoval && duplicate) {
                return;
            }

            // This branch also receives the BIKE_SPEED broadcasts myOnLocationChanged builds from
            // GPS, which carry bd_id 0. Those never replace a chosen sensor and are only used
            // while mSpeedId is still 0.
            if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_SPEED")) {
                int bd_id = intent.getIntExtra("bd_id", 0);
                if ((mSpeedId != bd_id) && (bd_id != 0)) {
                    if ((mSpeedId == 0) || (mSpeedId == mPowerId)) {
                        // Take over from no speed source or speed reported by the power sensor.
                        mSpeedId = bd_id;
                        Logger.info("BIKE_SPEED_EVENT setting mSpeedId :{}", mSpeedId);
                        IpBikeApplication.setSensorSpeedAvailable(true);
                        IpBikeApplication.setSpeedAvailable(true);
                        // 123 is the type value that findBikeTripIdFromSensorId files under
                        // speed_id when it stores the sensor on a bike.
                        findBikeTripIdFromSensorId(bd_id, 123);
                    }
                }
                if (mSpeedId == bd_id) {
                    if (bd_id != 0) {
                        // Only real sensors refresh the timeout, so GPS-derived speed events
                        // cannot mask a sensor that has gone quiet.
                        m_sensor_timout = 40;
                    }
                    int rev = intent.getIntExtra("count", 0);
                    int time = intent.getIntExtra("time", 0);
                    // mData turns the revolution count and event time into speed and distance;
                    // clients then get the speed as float bits.
                    mData.SpeedEvent(rev, time);
                    sendValue(MSG_UPDATE_SPEED, mData.getmSpeed().getSpeed());
                    if (mGpsWriter != null) {
                        mGpsWriter.format("RSE,%s,%s,%s\n", rev, time, mData.getmSpeed().getSpeed());
                    }
                    // For auto start paused state
                    if (m_paused) {
                        // While paused, wheel revolutions count towards the auto start distance.
                        AutoStartSpeedEvent(rev, time);
                    }
                    // A recent wheel event resets the auto stop time.
                    if (time < 5000) {
                        // The 5000 limit excludes the 10000 time that the GPS path sends at zero
                        // speed, so a GPS-derived standstill never postpones auto stop.
                        mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                    }
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.HR") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mHrId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int count = intent.getIntExtra("count", 0);
                    int time = intent.getIntExtra("time", 0);
                    int bpm = intent.getIntExtra("amount", 0);
                    int[] rr_amounts = intent.getIntArrayExtra("rr");
                    mData.HrEvent(count, time, bpm, rr_amounts);
                    sendValue(MSG_UPDATE_BPM, mData.getmHr().getRate());
                }
                // The auto stop countdown is reset by any heart rate event, even one from a sensor
                // that was not chosen.
                mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_CADENCE") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if (mCadenceId != key) {
                    // A cadence sensor takes the slot when it is empty or holds the power meter's
                    // id, so a dedicated sensor wins over cadence reported by power.
                    if ((mCadenceId == 0) || (mCadenceId == mPowerId)) {
                        mCadenceId = key;
                        Logger.info("BIKE_CADENCE_EVENT setting mCadenceId :{}", mCadenceId);
                    }
                }
                if ( mCadenceId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int count = intent.getIntExtra("count", 0);
                    int time = intent.getIntExtra("time", 0);
                    mData.PedelEvent(count, time);
                    sendValue(MSG_UPDATE_RPM, mData.getmCadence().getRate());
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                    // With no shifting sensor and gear estimation on, each cadence event becomes
                    // an estimated shift event; the first one marks shifting as available and
                    // tells clients with MSG_ADD_SENSORS.
                    if ( mShiftId == 0 && IpBikeApplication.sEstimateGear) {
                        // No shift sensor, so estimate the gear from cadence.
                        if ( !IpBikeApplication.isShiftAvailable()) {
                            IpBikeApplication.setShiftAvailable(true);
                            send(MSG_ADD_SENSORS);
                        }
                        mData.FakeShiftEvent();
                    }
                    // Capability is read before being set so MSG_ADD_SENSORS goes out only on the
                    // change from not available to available.
                    boolean old_cadence_capability = IpBikeApplication.isCadenceAvailable();
                    // We want to consider this a real cadence sensor even though it may
                    // be bridging for a power sensor.
                    IpBikeApplication.setCadenceAvailable(true);
                    if ( old_cadence_capability == false) {
                        // We have just started to get cadence
                        send(MSG_ADD_SENSORS);
                    }
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_POWER") ) {
                int key = intent.getIntExtra("bd_id", 0);
                // Power and the matching battery and dynamics events are only taken from the
                // chosen power sensor, which may be a trainer adopted as power.
                if (mPowerId == key) {
                    if (key != 0) {
                        m_sensor_timout = 40;
                    }
                    // setCheckNewDataType is called before mData handles the event and
                    // isCheckNewDataType is read afterwards; clients get MSG_ADD_SENSORS only when
                    // it is still true then.
                    IpBikeApplication.setCheckNewDataType();
                    int value = intent.getIntExtra("amount", 0);
                    int count = intent.getIntExtra("count", 1);
                    // The crank angle arrives in the time extra; count defaults to 1, balance to
                    // 50 and effects to -1 when the extras are absent.
                    float angle = intent.getFloatExtra("time", 0.0f);
                    int balance = intent.getIntExtra("percent", 50);
                    int effects = -1;
                    if (intent.hasExtra("effect")) {
                        effects = intent.getIntExtra("effect", -1);
                    }
                    // Inside this branch mPowerId already equals the event id, so this only fires
                    // for events with bd_id 0 while no power sensor is chosen.
                    if (( mGotVirtualPower == false) && (mPowerId == 0)) {
                        // must be the first none virtual power.
                        IpBikeApplication.setPowerAvailable(true);
                    }
                    mData.PowerEvent(value, count, angle, balance, effects);
                    sendValue(MSG_UPDATE_POWER, mData.getmPower());
                    if (IpBikeApplication.isCheckNewDataType()) {
                        send(MSG_ADD_SENSORS);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT") ) {
                // Each chosen sensor slot whose id equals the event id gets the reading, tagged
                // with the type value this code uses for that slot. An id held by several slots,
                // such as a power meter also used for cadence, is reported once per slot.
                int key = intent.getIntExtra("bd_id", 0);
                int percent = intent.getIntExtra("amount", -1);
                int state = intent.getIntExtra("state", -1);
                int max_state = intent.getIntExtra("max_sstate", 0);
                int lifecount = intent.getIntExtra("time", -1);
                float voltage = intent.getFloatExtra("voltage", -1.0f);
                int sensor_index = intent.getIntExtra("index", 0);
                int battery_sub_index = intent.getIntExtra("sub_index", 0);
                Logger.debug( "BATTERY_PERCENT_EVENT DbId: {}  {}% {}S {}V index {} sub_index {} sate {} max_states {}" ,
                        key, percent, lifecount, voltage, sensor_index, battery_sub_index , state, max_state);
                // The first argument is the sensor type the battery belongs to.
                if ( key == mHrId ) {
                    // The first argument is the per-slot type value (for example 120 for the heart
                    // rate slot, 11 for power, 123 for speed); the rest passes the event extras
                    // through unchanged.
                    mData.BatteryEvent( 120, key, sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mPowerId ) {
                    mData.BatteryEvent( 11,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mCadenceId ) {
                    mData.BatteryEvent( 122,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mSpeedId ) {
                    mData.BatteryEvent( 123,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mShiftId ) {
                    mData.BatteryEvent( 34,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mSusId ) {
                    mData.BatteryEvent( 116,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mFecId ) {
                    mData.BatteryEvent( 17,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mRadarId ) {
                    mData.BatteryEvent( 40,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mLightId ) {
                    mData.BatteryEvent( 35,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mMoId ) {
                    mData.BatteryEvent( 31,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mRDId ) {
                    mData.BatteryEvent( 30,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mRemoteId ) {
                    mData.BatteryEvent( 16,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mTempId ) {
                    mData.BatteryEvent( 25,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mWindId ) {
                    mData.BatteryEvent( 126,key,sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mCoreTempId ) {
                    mData.BatteryEvent( 1,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                if ( key == mFootPodId ) {
                    mData.BatteryEvent( 124, key, sensor_index, battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
                if ( key == mTireId_0 ) {
                    mData.BatteryEvent( 48,key,sensor_index, battery_sub_index, percent, lifecount, voltage,state,max_state);
                }
                // The second tire slot uses sensor_index plus one so its battery stays apart from
                // the first tire's.
                if ( key == mTireId_1 ) {
                    mData.BatteryEvent( 48,key,sensor_index + 1,battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.CYCLING_DYNAMICS_EVENT") ) {
                // Cycling dynamics are only accepted from the chosen power sensor; each side's
                // values arrive as two-element arrays.
                int key = intent.getIntExtra("bd_id", 0);
                if ( mPowerId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    IpBikeApplication.setCheckNewDataType();
                    float time = intent.getFloatExtra("time", 0.0f);
                    float barycenterTmp = intent.getFloatExtra("torque_barycenter", -1.0f);
                    // A negative barycenter means none and is stored as 0; otherwise it is doubled
                    // into half units, so 12.5 becomes 25.
                    boolean hasBarycenter = barycenterTmp >= 0.0f ;
                    // stored in half units
                    short torque_barycenter = hasBarycenter ? (short)(barycenterTmp * 2) : 0 ;
                    int right_pco = intent.getIntExtra("right_pco", 0);
                    int left_pco = intent.getIntExtra("left_pco", 0);
                    boolean is_leftt = intent.getIntExtra("rider_pos", 0 ) >= 2;

                    short start_angle_right = 0;
                    short start_angle_left  = 0;
                    // Each array is read as index 0 for the right side and index 1 for the left; a
                    // missing or shorter array leaves both sides at 0.
                    int[] start_angle = intent.getIntArrayExtra("start_angle");
                    if ( start_angle != null && start_angle.length >= 2 ) {
                        start_angle_right  = (short)start_angle[0];
                        start_angle_left = (short)start_angle[1];
                    }
                    short end_angle_right = 0;
                    short end_angle_left = 0;
                    int[] end_angle = intent.getIntArrayExtra("end_angle");
                    if ( end_angle != null && end_angle.length >= 2 ) {
                        end_angle_right = (short) end_angle[0];
                        end_angle_left = (short) end_angle[1];
                    }
                    short start_peak_angle_right = 0;
                    short start_peak_angle_left = 0;
                    int[] start_peak_angle = intent.getIntArrayExtra("start_peak_angle");
                    if ( start_peak_angle != null && start_peak_angle.length >= 2 ) {
                        start_peak_angle_right = (short) start_peak_angle[0];
                        start_peak_angle_left = (short) start_peak_angle[1];
                    }
                    short end_peak_angle_right = 0;
                    short end_peak_angle_left = 0;
                    int[] end_peak_angle = intent.getIntArrayExtra("end_peak_angle");
                    if ( end_peak_angle != null && end_peak_angle.length >= 2 ) {
                        end_peak_angle_right = (short) end_peak_angle[0];
                        end_peak_angle_left = (short) end_peak_angle[1];
                    }
                    int dynamics_torque_right = 0;
                    int dynamics_torque_left = 0;
                    int[] dynamics_torque = intent.getIntArrayExtra("dynamics_torque");
                    if ( dynamics_torque != null && dynamics_torque.length >= 2 ) {
                        dynamics_torque_right = dynamics_torque[0];
                        dynamics_torque_left = dynamics_torque[1];
                    }

                    mData.CyclingDynamicsEvent(time,
                        start_angle_right, end_angle_right, start_peak_angle_right, end_peak_angle_right,
                        start_angle_left, end_angle_left, start_peak_angle_left, end_peak_angle_left,
                        dynamics_torque_right, dynamics_torque_left,
                        left_pco,right_pco,torque_barycenter,is_leftt);
                    if (IpBikeApplication.isCheckNewDataType()) {
                        send(MSG_ADD_SENSORS);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS") ) {
                // The first running dynamics event adopts its sender when no running dynamics
                // sensor is chosen yet.
                int key = intent.getIntExtra("bd_id", 0);
                // No running dynamics sensor chosen yet, so take this one.
                if ( mRDId == 0) {
                    Logger.info( "Seen RD event but not got mRDId using this id {}",key );
                    mRDId = key;
                }
                if ( mRDId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    IpBikeApplication.setCheckNewDataType();
                    // Stride length arrives in the time extra, and ground contact balance and
                    // vertical ratio are truncated to shorts when passed on.
                    float stride_length = intent.getFloatExtra("time", 0.0f);
                    int count = intent.getIntExtra("count", 0);
                    float cadance = intent.getFloatExtra("cadance", 0.0f);
                    float vertical_oscillation = intent.getFloatExtra("vertical_oscillation", 0.0f);
                    int ground_contact_time = intent.getIntExtra("ground_contact_time", 0);
                    float stance_time = intent.getFloatExtra("stance_time", 0.0f);
                    boolean walking = intent.getBooleanExtra("walking", false);
                    float ground_contact_balance = intent.getFloatExtra("ground_contact_balance", 0.0f);
                    float vertical_ratio = intent.getFloatExtra("vertical_ratio", 0.0f);
                    int step_length = intent.getIntExtra("step_length", 0);
                    float form_power = intent.getFloatExtra("form_power", 0.0f);
                    float air_power = intent.getFloatExtra("air_power", 0.0f);
                    // The leg spring stiffness extra is divided by 8 before use, so a raw 80 is
                    // passed on as 10.
                    float leg_spring_stiffness = intent.getFloatExtra("leg_spring_stiffness", 0.0f) / 8.0f;
                    if ( mFootPodId != 0) {
                        // The foot pod supplies the count, so drop this one.
                        count = 0 ;
                    }
                    mData.RunningDynamicsEvent(stride_length,
                            vertical_oscillation, ground_contact_time, stance_time, (short)ground_contact_balance, (short)vertical_ratio,
                            step_length, walking , count, cadance, form_power, air_power, leg_spring_stiffness);
                    if (IpBikeApplication.isCheckNewDataType()) {
                        send(MSG_ADD_SENSORS);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.TEMPERATURE") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mTempId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    // Missing extras give -999 for the reading, 999 for low and -999 for high.
                    float c = intent.getFloatExtra("amount", -999.0f);
                    float low = intent.getFloatExtra("low", 999.0f);
                    float high = intent.getFloatExtra("high", -999.0f);
                    mData.tempretureEvent(c, low, high);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.FOOT_POD") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mFootPodId == key) {
                    // Unless the bike is set to prefer GPS over the foot pod, each foot pod event
                    // also makes the foot pod the speed source.
                    if ( IpBikeApplication.sGpsOverFootPod == false) {
                        mSpeedId = key;
                    }
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int rev = intent.getIntExtra("count", 0);
                    // Speed and distance are both scaled by mFpSpeedScale from the bike row;
                    // cadence is not.
                    float speed = intent.getFloatExtra("amount", 0) * mFpSpeedScale;
                    float cadance = intent.getFloatExtra("cadance", 0);
                    float distance = intent.getFloatExtra("distance", 0) * mFpSpeedScale;
                    // Turn the accumulated distance into whole virtual wheel revolutions.
                    mFootPodRevCounter = mFootPodRevCounter + distance;
                    // Distance is turned into whole virtual revolutions of 2.07. With 5.0 of new
                    // distance and 0.5 carried over, 5.5 / 2.07 gives 2 revolutions and 1.36 is
                    // kept for the next event.
                    float wheel_circum = 2.07f;
                    int rev_amount = (int)(mFootPodRevCounter / wheel_circum);
                    mFootPodRevCounter -= ((float)rev_amount) * wheel_circum;
                    mData.FootPodEvent(rev_amount,rev,speed,cadance,distance);
                    sendValue(MSG_UPDATE_SPEED, mData.getmSpeed().getSpeed());
                    sendValue(MSG_UPDATE_RPM, mData.getmCadence().getRate());
                    // For auto start paused state
                    if (m_paused) {
                        AutoStartFpEvent(distance);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.MUSCLE_OXYGEN") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mMoId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    float hhb = intent.getFloatExtra("amount", 0);
                    float sthb = intent.getFloatExtra("percent", 999);
                    boolean in_error = intent.getBooleanExtra("error", false);
                    // An error reading is not passed to mData; only the first error in a row
                    // raises the error dialog.
                    if ( in_error) {
                        // only report the first error
                        if (mMoInError == false) {
                            Logger.info( "Mo going into error state :{}" , mMoId );
                            sendError(getString(R.string.mo_error_title) , getString(R.string.mo_error_msg));
                            mMoInError = true;
                        } else {
                            Logger.trace( "Mo in more error :{}" , mMoId );
                        }
                    } else {
                        mMoInError = false;
                        mData.muscleOxygenEvent(hhb, sthb);
                    }
                }
                mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL") ) {
                int key = intent.getIntExtra("bd_id", 0);
                int command = intent.getIntExtra("command", -1);
                // Commands are accepted from the chosen remote and from events with bd_id 0; any
                // other sender is only logged.
                Logger.info( "GENERIC_CONTROL_EVENT dbid :{} command :{}",key,command);
                // only allow our own remote
                if ( ( mRemoteId == key ) || ( key == 0 )) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    mRemoteKeys.onKeyPressed(command);
                } else {
                    Logger.warn( "Got control from wrong sensor. want :{} got :{} command :{}" , mRemoteId , key , command );
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.SUSPENSION") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mSusId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int position = intent.getIntExtra("position", 0 );
                    float percent = intent.getFloatExtra("percent",100);
                    boolean auto = intent.getBooleanExtra("auto", false);

                    mData.susEvent(position,percent,auto);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.SHIFTING") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mShiftId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int gears = intent.getIntExtra("position", 0 );
                    int range = intent.getIntExtra("range", 0);
                    int error = intent.getIntExtra("error", 0 );
                    // The log splits the packed gear value into front (bits 5 to 7) and rear (bits
                    // 0 to 4): 67 logs as front 2, rear 3. mData still gets the packed value.
                    Logger.trace("Shift event front {} rear {} error {}", ((gears >> 5) & 0x07 ), (gears & 0x1F),error);
                    mData.shiftEvent(gears, range,error);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_LIGHT") ) {
                // Light events are taken from any sensor, not only mLightId; the sender's id goes
                // to mData with the event.
                int key = intent.getIntExtra("bd_id", 0);
                if ( key != 0) {
                    m_sensor_timout = 40;
                }
                int light = intent.getIntExtra("light", 0 );
                int sublight = intent.getIntExtra("sublight", 0 );
                int type = intent.getIntExtra("type", 0 );
                int state = intent.getIntExtra("state", 0);
                int amount = intent.getIntExtra("amount", 0);
                int battery = intent.getIntExtra("battery", 0);
                String state_string = intent.getStringExtra("state_string");
                // do not print empty or null state
                if ((state_string != null ) && (state_string.length() > 0) ) {
                    Logger.debug( "BIKE_LIGHT_EVENT dbid :{} -> {}",key,state_string);
                }
                mData.lightEvent( light, sublight, type, state, amount, battery, state_string, key);
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_LIGHT_CAPS") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( key != 0) {
                    m_sensor_timout = 40;
                }
                int light = intent.getIntExtra("light", 0 );
                int sublight = intent.getIntExtra("sublight", 0 );
                int properties = intent.getIntExtra("properties", 0 );
                int capacity = intent.getIntExtra("capacity", 0);
                int modes = intent.getIntExtra("modes", 0);
                int types = intent.getIntExtra("types", 0);
                String state_string = intent.getStringExtra("state_string");
                // do not print empty or null state
                if ((state_string != null ) && (state_string.length() > 0) ) {
                    Logger.info( "BIKE_LIGHT_CAPS_EVENT dbid :{} -> {}",key,state_string);
                }
                mData.lightCapsEvent( light, sublight, properties, capacity, modes, types);
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.WIND_SPEED") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mWindId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    float amount = intent.getFloatExtra("amount", 0 );
                    float direction = intent.getFloatExtra("direction", -1 );
                    mData.windEvent( amount, direction);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.FEC_CAPS") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mFecId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int amount = intent.getIntExtra("amount", 0 );
                    int modes = intent.getIntExtra("modes", 0 );
                    Logger.info("Fec caps dbid :{} max resistance :{} modes :{}",key , amount,modes);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_RADAR") ) {
                int key = intent.getIntExtra("bd_id", 0);
                // The first radar event adopts its sender when no radar is chosen and marks radar
                // as available.
                if ( mRadarId == 0) {
                    mRadarId = key;
                    IpBikeApplication.setRadarAvailable(true);
                }
                if ( mRadarId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int count = intent.getIntExtra("count", 0 );
                    int[] threat = intent.getIntArrayExtra("threat");
                    float[] range = intent.getFloatArrayExtra("range");
                    float[] speed = intent.getFloatArrayExtra("speed");
                    mData.radarEvent( count, threat, range, speed);
                    Logger.trace("BIKE_RADAR_EVENT dbid {} count {}" ,mRadarId, count );
                    if ( threat != null && range != null && speed != null ) {
                        // Only indexes covered by count and by all three arrays are scanned, so
                        // count 4 with a three-entry range array checks indexes 0 to 2.
                        int limit = Math.min(count, Math.min(threat.length, Math.min(range.length, speed.length)));
                        for( int i=0 ; i<limit ; i++) {
                            // Only the low two bits of each threat value are tested here; 0x02 is
                            // logged as a fast approach.
                            if ( (threat[i] & 0x03) == 0x02) {
                                // fast aproaching threat.
                                Logger.debug("Fast aproach threat index {} speed {}m/s range {}m", i,speed[i],range[i]);
                            }
                        }
                    }
                } else {
                    Logger.trace("BIKE_RADAR_EVENT dbid {} mRadarId {}" , key , mRadarId );
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.CORE_TEMP_EVENT") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mCoreTempId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    float core_temp = intent.getFloatExtra("core_temp", -999.0f );
                    float skinTemperature = intent.getFloatExtra("skin_temp", 999.0f );
                    int heatStrainIndex = intent.getIntExtra("quality", 0 );
                    mData.coreTempEvent(core_temp,skinTemperature,heatStrainIndex);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.TP_EVENT") ) {
                int key = intent.getIntExtra("bd_id", 0);
                // Each tire slot whose id matches gets the pressure under its own index, 0 or 1.
                if ( mTireId_0 == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    float pressure = intent.getFloatExtra("amount", -999.0f );
                    int index = intent.getIntExtra("index", 0 );
                    mData.tireEvent(pressure,0);
                }
                if ( mTireId_1 == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    float pressure = intent.getFloatExtra("amount", -999.0f );
                    int index = intent.getIntExtra("index", 0 );
                    mData.tireEvent(pressure,1);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.note.STILL_ALIVE") ) {
                // Just resets the sensor timout
                m_sensor_timout = 40;
            } else if (action.equals("com.welmelio.android.IpAntMan.note.ANT_READY")) {
                // On ANT_READY the service asks the sensor manager to search by sensor type, once
                // per registration. Searches for bike sensors depend on settings and bike mode,
                // while temperature, muscle oxygen and core temperature searches always run.
                Logger.info("recieved ANT_READY");
                if (mAntSensorsSetup == false) {
                    // This type-16 search is only requested from sensor manager versions 103064
                    // and up.
                    if ( IpBikeApplication.sIpSensorManVersion >= 103064) {
                        Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 16);
                        intent2.putExtra("device_id", 16777216);
                        startIpSensorManService(IpBikeMainService.this, intent2);
                    }

                    if ( IpBikeApplication.sHrEnable) {
                        Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 120);
                        intent2.putExtra("device_id", 83886080);
                        startIpSensorManService(IpBikeMainService.this, intent2);
                    }

                    // Bike sensor searches are skipped in GPS-only mode and with manual bike
                    // selection; in the manual case startSensorsForBike later opens the chosen
                    // bike's sensors by id.
                    if ( (!IpBikeApplication.sGpsOnly) && (!IpBikeApplication.sManualBikeSelection) ) {
                        // When some stored bike has no sensor ids at all, the speed and foot pod
                        // searches are sent with device_id 0 instead of the usual value, and a
                        // toast warns the user.
                        boolean newBike = haveNewBike();
                        Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 16777216);
                        if ( newBike) {
                            intent2.putExtra("device_id", 0);
                        } else {
                            intent2.putExtra("device_id", 16777216);
                        }
                        startIpSensorManService(IpBikeMainService.this, intent2);
                        intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 124);
                        if ( newBike) {
                            intent2.putExtra("device_id", 0);
                        } else {
                            intent2.putExtra("device_id", 16777216);
                        }
                        startIpSensorManService(IpBikeMainService.this, intent2);

                        if ( IpBikeApplication.sFecEnable ) {
                            intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                            intent2.putExtra("device_type", 17);
                            intent2.putExtra("device_id", 16777216);
                            startIpSensorManService(IpBikeMainService.this, intent2);
                        }

                        if ( IpBikeApplication.sSusEnable ) {
                            intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                            intent2.putExtra("device_type", 116);
                            intent2.putExtra("device_id", 16777216);
                            startIpSensorManService(IpBikeMainService.this, intent2);
                        }

                        if ( IpBikeApplication.sShiftEnable ) {
                            intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                            intent2.putExtra("device_type", 34);
                            intent2.putExtra("device_id", 16777216);
                            startIpSensorManService(IpBikeMainService.this, intent2);
                        }

                        if ( IpBikeApplication.sLightEnable ) {
                            intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                            intent2.putExtra("device_type", 35);
                            intent2.putExtra("device_id", 285212672);
                            startIpSensorManService(IpBikeMainService.this, intent2);
                        }

                        if ( IpBikeApplication.sWindEnable ) {
                            intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                            intent2.putExtra("device_type", 126);
                            intent2.putExtra("device_id", 16777216);
                            startIpSensorManService(IpBikeMainService.this, intent2);
                        }

                        if ( IpBikeApplication.sDropperEnable ) {
                            intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                            intent2.putExtra("device_type", 115);
                            intent2.putExtra("device_id", 16777216);
                            startIpSensorManService(IpBikeMainService.this, intent2);
                        }

                        // Radar
                        intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 40);
                        intent2.putExtra("device_id", 16777216);
                        startIpSensorManService(IpBikeMainService.this, intent2);

                        intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 30);
                        intent2.putExtra("device_id", 16777216);
                        startIpSensorManService(IpBikeMainService.this, intent2);

                        intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 48);
                        intent2.putExtra("device_id", 285212672);
                        startIpSensorManService(IpBikeMainService.this, intent2);

                        if ( newBike ) {
                            String msgStr = mApp.getResources().getString(R.string.new_bike_search_warning);
                            mApp.MyToast(msgStr, true);
                        }
                    } else {
                        Logger.info("Not looking for all Bike sensors.");
                    }

                    // Temp
                    Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                    // These searches run in every bike mode, once the bike-specific ones above
                    // have been decided.
                    intent2.putExtra("device_type", 25);
                    intent2.putExtra("device_id", 16777216);
                    startIpSensorManService(IpBikeMainService.this, intent2);

                    intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                    intent2.putExtra("device_type", 31);
                    intent2.putExtra("device_id", 16777216);
                    startIpSensorManService(IpBikeMainService.this, intent2);

                    intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                    intent2.putExtra("device_type", 1);
                    intent2.putExtra("device_id", 16777216);
                    startIpSensorManService(IpBikeMainService.this, intent2);

                    mAntSensorsSetup = true;

                    // If the user picked a bike before the manager was ready, its sensors are
                    // opened now; setBikeFromId covers the case where the manager was ready first.
                    if ( IpBikeApplication.sManualBikeSelection && (mManualBikeId >= 0)) {
                        // Start the sensors of the chosen bike.
                        Logger.info("ANT_READY going to do sensors fopr chosen bike :{}",mManualBikeId);
                        startSensorsForBike(mManualBikeId);
                    }
                } else {
                    Logger.debug("Sensors Allready setup.");
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.note.ANT_NOT_READY") ) {
                String error = intent.getStringExtra("error");
                Logger.info("recieved ANT_NOT_READY :{}",error);
                // Forcing the countdown to 2 brings the restart check in mTask within two passes;
                // with no sensor ids set it just restarts at 40.
                m_sensor_timout = 2;
                Logger.info("Continuing without ANT");
                // The error text travels to clients in the shared message bundle under the key
                // string.
                sendValue( MSG_LOST_SENSORS , error );
            } else if ( action.equals("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT") ) {
                String source_uri = intent.getStringExtra( "uri" );
                Logger.info("recieved BATTERY_CRITICAL_EVENT :{}",source_uri);
            } else if ( action.equals("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT") ) {
                String source_uri = intent.getStringExtra( "uri" );
                Logger.info("recieved RX_TIMEOUT_EVENT :{}",source_uri);
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.HRM_CAPS") ) {
                int key = intent.getIntExtra("bd_id", 0);
                int modes = intent.getIntExtra("modes", 0);
                int state = intent.getIntExtra("state", 0);
                boolean rd_capable = intent.getBooleanExtra("rd_capable", false);
                // Acts only when the monitor supports running dynamics and none is chosen. With
                // sRdStartMode 0 and no running dynamics id stored on the bike, the user is asked;
                // with mode 1 or a stored id, the monitor is told to start directly; other modes
                // do nothing.
                if ( rd_capable && (mRDId == 0)) {
                    Logger.info("received HRM_CAPS_EVENT dbId :{} modes :{} state :{} rd_capable :{} rd_start_mode :{}",key,modes,state,rd_capable,IpBikeApplication.sRdStartMode);
                    if ( mBikeRDId == 0 && IpBikeApplication.sRdStartMode != 1) {
                        if ( IpBikeApplication.sRdStartMode == 0 ) {
                            // Let the user decide about starting running dynamics.
                            sendValue( MSG_RD_CAPABLE_HRM, key);
                        }
                    } else {
                        // Ask the heart rate monitor to start running dynamics.
                        Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                        // The request targets mHrId, the chosen heart rate monitor, and cal_type
                        // 51 is the same value as the 0x33 sent for MSG_START_RD_ON_HRM.
                        intent2.putExtra("bd_id", mHrId);
                        intent2.putExtra("cal_type", 51);
                        intent2.putExtra("value", 0);
                        startIpSensorManService(IpBikeMainService.this,intent2);
                    }
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT") ) {

                // Announces a sensor the manager has found. Each type branch marks the data type
                // available, tells clients with MSG_ADD_SENSORS, then fills the slot if empty,
                // switches to the sensor if it is the one stored on the bike, or only logs it as
                // extra.
                String uri = intent.getStringExtra( "uri" );
                int bd_id = intent.getIntExtra("bd_id", 0);
                int type = intent.getIntExtra("type", -1);

                Logger.info("recieved NEW_SENSOR_EVENT type :{} :{}", type, uri);

                // Without a type extra the sensor's row is read through SensorBase to find its
                // type.
                if ( type == -1 ) {
                    // No type given, so read it from the DB.
                    SensorBase sb = new SensorBase(mCtx, Uri.parse(uri));
                    short sensor_type = sb.getmType();
                    sb.close();
                    Logger.info("got type from DB type :{}",sensor_type);
                    type = sensor_type;
                }
                // Types are matched as the numbers the manager sends; the log text in each branch
                // names the type.
                if ( type == 35) {
                    IpBikeApplication.setLightAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mLightId == 0) {
                        mLightId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_LIGHT_TYPE) setting mLightId :{}",mLightId);
                        findBikeTripIdFromSensorId(bd_id, 35);
                    } else if ( mBikeLightId == bd_id ){
                        Logger.info("Switching Light source from :{} to :{} to match bike" , mLightId , bd_id);
                        mLightId = bd_id;
                    } else {
                        Logger.info("Got extra Light source :{}" , bd_id);
                    }
                } else if ( type == 40) {
                    IpBikeApplication.setRadarAvailable(true);
                    // A radar slot holding the same id as the light is treated as free, so a
                    // dedicated radar takes it over.
                    send(MSG_ADD_SENSORS);
                    // If we have already chosen a main sensor ignor any others
                    if ( (mRadarId == 0) || (mRadarId == mLightId) ) {
                        mRadarId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_RADAR_TYPE) setting mRadarId :{}",mRadarId);
                        findBikeTripIdFromSensorId(mRadarId, 40);
                    } else if ( mBikeRadarId == bd_id ){
                        Logger.info("Switching Radar source from :{} to :{} to match bike" , mRadarId , bd_id);
                        mRadarId = bd_id;
                    } else {
                        Logger.info("Got extra Radar source :{}" , bd_id);
                    }
                } else if ( type == 11) {
                    IpBikeApplication.setPowerAvailable(true);
                    // The power slot counts as free when empty or when it holds the trainer's id,
                    // so a real power meter replaces trainer power.
                    send(MSG_ADD_SENSORS);
                    // If we have already chosen a main sensor ignor any others
                    if ( (mPowerId == 0) || (mFecId == mPowerId) ) {
                        mPowerId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_POWER_TYPE) setting mPowerId :{}",mPowerId);
                        IpBikeApplication.sRealPowerSensor = true;
                        findBikeTripIdFromSensorId(mPowerId, 11);
                    } else if ( mBikePowerId == bd_id ){
                        Logger.info("Switching Power source from :{} to :{} to match bike" , mPowerId , bd_id);
                        mPowerId = bd_id;
                    } else {
                        Logger.info("Got extra Power source :{}" , bd_id);
                    }

                    // A power meter also fills an empty cadence slot, filed on the bike under type
                    // 121.
                    if ( mCadenceId == 0) {
                        // We may get cadance over power..
                        mCadenceId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_POWER_TYPE) setting mCadenceId :{}",mCadenceId);
                        findBikeTripIdFromSensorId(mCadenceId, 121);
                    }

                } else if ( type == 121) {
                    IpBikeApplication.setSpeedAvailable(true);
                    IpBikeApplication.setSensorSpeedAvailable(true);
                    IpBikeApplication.setCadenceAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // When both cadence and speed already come from dedicated sensors, a combined
                    // sensor only replaces them if it is the bike's stored one. Otherwise the
                    // slots are not set here; the first data events from the sensor fill them, and
                    // the bike lookup runs.
                    if ( (mCadenceId != 0) && (mCadenceId != mPowerId) && (mSpeedId != 0) && (mSpeedId != mPowerId) ) {
                        if ( mBikeCadenceId == bd_id ){
                            Logger.info("Switching Cadence source from :{} to :{} to match bike" , mCadenceId , bd_id);
                            mCadenceId = bd_id;
                        } else {
                            Logger.info("Got extra Speed-Cadence source :{}" , bd_id);
                        }
                        if ( mBikeSpeedId == bd_id ){
                            Logger.info("Switching Speed source from :{} to :{} to match bike" , mSpeedId , bd_id);
                            mSpeedId = bd_id;
                        } else {
                            Logger.info("Got extra Speed-Cadence source :{}" , bd_id);
                        }
                    } else {
                        findBikeTripIdFromSensorId(bd_id, 121);
                    }
                } else if ( type == 123) {
                    IpBikeApplication.setSpeedAvailable(true);
                    IpBikeApplication.setSensorSpeedAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // Unlike the data path, bd_id 0 is never adopted here; the slot is filled when
                    // empty or when it holds the power meter's id.
                    if ( (bd_id != 0) && ((mSpeedId == 0) || (mSpeedId == mPowerId)) ) {
                        mSpeedId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_SPEED_TYPE) setting mSpeedId :{}",mSpeedId);
                        findBikeTripIdFromSensorId(mSpeedId, 123);
                    } else if ( mBikeSpeedId == bd_id ){
                        Logger.info("Switching Speed source from :{} to :{} to match bike" , mSpeedId , bd_id);
                        mSpeedId = bd_id;
                    } else {
                        Logger.info("Got extra Speed source :{}" , bd_id);
                    }
                } else if ( type == 122) {
                    IpBikeApplication.setCadenceAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // The new cadence sensor takes over unless a dedicated one is already chosen,
                    // in which case only the bike's stored one switches.
                    if ( ( mCadenceId != 0) && (mCadenceId != mPowerId) ) {
                        if ( mBikeCadenceId == bd_id ){
                            Logger.info("Switching Cadence source from :{} to :{} to match bike" , mCadenceId , bd_id);
                            mCadenceId = bd_id;
                        } else {
                            Logger.info("Got extra Cadence source :{}" , bd_id);
                        }
                    } else {
                        mCadenceId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_CADENCE_TYPE) setting mCadenceId :{}",mCadenceId);
                        findBikeTripIdFromSensorId(mCadenceId, 122);
                    }
                } else if ( type == 124) {
                    IpBikeApplication.setSpeedAvailable(true);
                    IpBikeApplication.setSensorSpeedAvailable(true);
                    IpBikeApplication.setCadenceAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // A foot pod fills both the foot pod and the cadence slot; speed follows from
                    // foot pod events or setBikeFromCursor.
                    if ( mFootPodId == 0 ) {
                        mFootPodId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_FOOT_SPEED_CADENCE_TYPE) setting mFootPodId :{}",mFootPodId);
                        mCadenceId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_FOOT_SPEED_CADENCE_TYPE) setting mCadenceId :{}",mCadenceId);
                        findBikeTripIdFromSensorId(bd_id, 124);
                    } else if ( mBikeFootPodId == bd_id ){
                        Logger.info("Switching FootPod source from :{} to :{} to match bike" , mFootPodId , bd_id);
                        mFootPodId = bd_id;
                        mCadenceId = bd_id;
                    } else {
                        Logger.info("Got extra FootPod source :{}" , bd_id);
                    }
                } else if ( type == 17) {
                    IpBikeApplication.setFecAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // A new trainer's id is mirrored into IpBikeApplication and its mode and
                    // parameter are cleared, so defaultFecMode sends the default resistance style.
                    // A repeat announcement from the same trainer resends the current settings.
                    if ( mFecId == 0) {
                        mFecId = bd_id;
                        IpBikeApplication.sFecId = mFecId;
                        IpBikeApplication.sFecMode = 0;
                        IpBikeApplication.sFecParam = 0.0f;
                        Logger.info("NEW_SENSOR_EVENT (AP_FEC_TYPE) setting mFecId :{}",mFecId);
                        findBikeTripIdFromSensorId(mFecId, 17);
                        defaultFecMode();
                    } else if ( mBikeFecId == bd_id ){
                        Logger.info("Switching Fec source from :{} to :{} to match bike" , mFecId , bd_id);
                        mFecId = bd_id;
                        IpBikeApplication.sFecId = mFecId;
                        IpBikeApplication.sFecMode = 0;
                        IpBikeApplication.sFecParam = 0.0f;
                        defaultFecMode();
                    } else if ( mFecId == bd_id ) {
                        Logger.info("NEW_SENSOR_EVENT (AP_FEC_TYPE) repeat mFecId :{}",mFecId);
                        defaultFecMode();
                    } else {
                        Logger.info("Got extra Fec source :{}" , bd_id);
                    }

                    // Without a power sensor use the trainer's power.
                    if ( mPowerId == 0) {
                        mPowerId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_FEC_TYPE) setting mPowerId :{}",mPowerId);
                        IpBikeApplication.sRealPowerSensor = true;
                        IpBikeApplication.setPowerAvailable(true);
                    }
                } else if ( type == 116) {
                    IpBikeApplication.setSusAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // If we have already chosen a suspension sensor ignore any others
                    if ( mSusId == 0) {
                        mSusId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_SUSPENSION_TYPE) setting mSusId :{}",mSusId);
                        findBikeTripIdFromSensorId(mSusId, 116);
                    } else if ( mBikeSusId == bd_id ){
                        Logger.info("Switching Sus source from :{} to :{} to match bike" , mSusId , bd_id);
                        mSusId = bd_id;
                    } else {
                        Logger.info("Got extra Sus source :{}" , bd_id);
                    }
                } else if ( type == 34) {
                    IpBikeApplication.setShiftAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mShiftId == 0) {
                        mShiftId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_SHIFTING_TYPE) setting mShiftId :{}",mShiftId);
                        findBikeTripIdFromSensorId(mShiftId, 34);
                    } else if ( mBikeShiftId == bd_id ){
                        Logger.info("Switching Shift source from :{} to :{} to match bike" , mShiftId , bd_id);
                        mShiftId = bd_id;
                    } else {
                        Logger.info("Got extra Shift source :{}" , bd_id);
                    }
                } else if ( type == 31) {
                    IpBikeApplication.setMoAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mMoId == 0) {
                        mMoId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_MUSCLE_OXYGEN_TYPE) setting mMoId :{}",mMoId);
                    } else {
                        Logger.info("Got extra Muscel Oxygen source :{}" , bd_id);
                    }
                } else if ( type == 30) {
                    IpBikeApplication.setRunningDynamicsAvailable(true);
                    IpBikeApplication.setCadenceAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mRDId == 0) {
                        mRDId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_RUNNING_DYNAMICS_TYPE) setting mRdId :{}",mRDId);
                        mCadenceId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_RUNNING_DYNAMICS_TYPE) setting mCadenceId :{}",mCadenceId);
                        findBikeTripIdFromSensorId(mRDId, 30);
                    } else if ( mBikeRDId == bd_id ){
                        Logger.info("Switching RD source from :{} to :{} to match bike" , mRDId , bd_id);
                        mRDId = bd_id;
                        mCadenceId = bd_id;
                    } else {
                        Logger.info("Got extra RD source :{}" , bd_id);
                    }
                } else if ( type == 1) {
                    IpBikeApplication.setCoreTempAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mCoreTempId == 0) {
                        mCoreTempId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_CORE_TEMPERATURE_TYPE) setting mCoreTempId :{}",mCoreTempId);
                    }
                } else if ( type == 48) {
                    // A bike can have two tire pressure sensors.
                    IpBikeApplication.setTireAvailable(true);
                    send(MSG_ADD_SENSORS);
                    // The first tire fills slot 0. The bike's stored tire moves the old slot 0
                    // into slot 1 and takes slot 0; any other tire fills slot 1 if it is free.
                    if ( mTireId_0 == 0) {
                        mTireId_0 = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_CORE_TEMPERATURE_TYPE) setting mTireId_0 :{}",mTireId_0);
                        findBikeTripIdFromSensorId(mTireId_0, 48);
                    } else if ( mBikeTireId == bd_id ){
                        Logger.info("Switching Tire source from :{} to :{} to match bike" , mTireId_0 , bd_id);
                        mTireId_1 = mTireId_0;
                        mTireId_0 = bd_id;
                    } else {
                        if ( mTireId_1 == 0) {
                            Logger.info("NEW_SENSOR_EVENT (AP_CORE_TEMPERATURE_TYPE) setting mTireId_1 :{}", mTireId_1);
                            mTireId_1 = bd_id;
                        } else  {
                            Logger.info("Got extra Tire source :{}" , bd_id);
                        }
                    }
                } else if ( type == 16) {
                    // A remote only fills its slot; it sets no availability flag and sends no
                    // MSG_ADD_SENSORS.
                    if ( mRemoteId == 0) {
                        mRemoteId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_AUDIO_CONTROL_TYPE) setting mRemoteId :{}",mRemoteId);
                    } else {
                        Logger.info("Got extra remote control source :{}" , bd_id);
                    }
                } else if ( type == 126) {
                    IpBikeApplication.setWindAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mWindId == 0) {
                        mWindId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (BLE_ANEMOMETER_TYPE) setting mWindId :{}",mWindId);
                    } else {
                        Logger.info("Got extra Wind source :{}" , bd_id);
                    }
                } else if ( type == 25) {
                    IpBikeApplication.setTemperatureAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mTempId == 0) {
                        mTempId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_ENVIRONMENT_TYPE) setting mTempId :{}",mTempId);
                    } else {
                        Logger.info("Got extra Temp source :{}" , bd_id);
                    }
                } else if ( type == 120) {
                    IpBikeApplication.setHrAvailable(true);
                    send(MSG_ADD_SENSORS);
                    if ( mHrId == 0) {
                        mHrId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_HEART_RATE_TYPE) setting mHrId :{}",mHrId);
                    } else {
                        Logger.info("Got extra HR source :{}" , bd_id);
                    }
                }
            } else {
                Logger.warn( "Service Broadcast reciver unknowen action :{}" , action );
            }
        }
    };
    boolean mDoSendEvents = true;

    /**
     * Sends the intent to the MainService of the com.welmelio.android.ipantman package. The
     * action must not be null, and extras must be present for every action except SET_RD_SPEED
     * because they are logged. Returns null after showing a toast if the start is refused.
     */
    public static ComponentName startIpSensorManService( Context context, Intent service  ) {
        // Every request goes to the same explicit component, so the action string alone selects
        // what the sensor manager does.
        service.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
        if (!service.getAction().equals("com.welmelio.android.IpAntMan.action.SET_RD_SPEED")) Logger.info("startIpSensorManService Action :{}, Extra :{}",service.getAction(),service.getExtras().toString());

        // post Oreo need to use startForegroundService
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before Oreo plain startService is used. From Oreo up to but not including Android 12
            // only SecurityException is caught.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // pre Oreo just use start
                return context.startService(service);
            } else {
                // From Android 8 up to 11, only SecurityException is caught and leads to the error
                // toast.
                try {
                    return context.startForegroundService(service);
                }
                catch ( SecurityException e) {
                    Logger.error("IpSensorMan startForegroundService Api version {} SecurityException error.", Build.VERSION.SDK_INT, e);
                }
            }
        } else {
            // From Android 12, a start from the background can also throw
            // ForegroundServiceStartNotAllowedException, which is caught too.
            try {
                return context.startForegroundService(service);
            }
            catch ( SecurityException e) {
                Logger.error("IpSensorMan startForegroundService Api version {} SecurityException error.", Build.VERSION.SDK_INT, e);
            }
            catch ( ForegroundServiceStartNotAllowedException e) {
                Logger.error("IpSensorMan startForegroundService Api version {} ForegroundServiceStartNotAllowedException error.", Build.VERSION.SDK_INT, e);
            }

        }
        // Reached only when a foreground start threw; callers get null and the user sees the
        // communication error toast.
        Toast.makeText(context, R.string.ant_coms_error, Toast.LENGTH_LONG).show();

        return null;
    }

    /**
     * Posted from onCreate and MSG_START_SENSORS; passing true makes startUp send MSG_SENSOR_READY
     * and speak the start message.
     */
    Runnable mStartup = new Runnable() { public void run() {
        startUp( true );
    }};

    Runnable mTask = new Runnable() { public void run() {
        if( !m_paused ) {
            // use elapsedRealtime so that clock game like daylight saving could not effect elapsed times.
            mTime = SystemClock.elapsedRealtime();
            if (mTime>mTargetTime) {
                // Seconds owed are whole seconds since mStartTime minus those already counted:
                // with mStartTime 10000, mTime 13050 and mTimeTick 2 this gives 1. A negative or
                // oversized value is logged and skipped.
                long ticks = ((mTime - mStartTime) / 1000) - mTimeTick ;
                if ((ticks >= 0) && (ticks< Integer.MAX_VALUE)) {
                    doSecondTick((int) ticks);
                } else {
                    Logger.error("ticks negative :{} mTime :{} mStartTime :{} mTimeTick :{}", ticks, mTime, mStartTime, mTimeTick);
                }
                // Computed after doSecondTick has advanced mTimeTick, so it points to the next
                // whole second; in the example mTimeTick is 3 and the target becomes 14000.
                mTargetTime = mStartTime + ((mTimeTick+1) * 1000);
                if ( mDoSendEvents ) {
                    sendValue(MSG_UPDATE_SPEED,mData.getmSpeed().getSpeed());
                    sendValue(MSG_UPDATE_RPM,mData.getmCadence().getRate());
                    sendValue(MSG_UPDATE_BPM,mData.getmHr().getRate());
                    sendValue(MSG_UPDATE_POWER,mData.getmPower());
                    sendValue(MSG_UPDATE_MOVING_RPM,mData.getMovingCadence().getRate());
                    sendValue(MSG_UPDATE_MOVING_BPM,mData.getMovingHr().getRate());
                    sendValue(MSG_UPDATE_MOVING_POWER,mData.getMovingPower());
                    // The stats bundle comes from the accumulator clients chose with
                    // MSG_SET_SELECT.
                    sendBundle(MSG_UPDATE_STATS, mData.mAccDate[mAccDateToShow].getDataBundle());

                    sendValue(MSG_UPDATE_ALTITUDE, mData.getmAltitude().getAltitude());
                    sendValue(MSG_UPDATE_CLIMB_RATE, mData.getmRate().getClimbRate());

                    // Incline is sent as two floats, each carried as its raw int bits.
                    sendValues(MSG_UPDATE_INCLINE, mData.getmIncline().getInclineX(),mData.getmIncline().getInclineY());

                } else {
                    send(MSG_UPDATE_STATS);
                }
                // For other attempts to restart GPS.
                mGpsLastFixTime++;
                // After more than five passes without a fix, the shared last location gets
                // accuracy 0, the same marker shutdown uses when GPS stops.
                if (mGpsLastFixTime>5) {
                    if(IpBikeApplication.sLastLocation != null) IpBikeApplication.sLastLocation.setAccuracy(0.0f);
                }

                // GPS is restarted only after a fix had been seen, when not indoors, and after
                // more than sGpsRestartTime passes without one. mGpsWasGood is cleared, so no
                // further restart happens until two new fixes arrive.
                if ((mGpsLastFixTime > IpBikeApplication.sGpsRestartTime ) && (mGpsWasGood) && (!IpBikeApplication.sIndoors)) {
                    if( mLocationManager != null ) {
                        mGpsLastFixTime = 0;
                        mGpsWasGood = false;
                        mWasRetrying = true;
                        mGpsFixCount = 0;
                        mLocationManager.removeUpdates(mLocationListener);
                        Logger.warn("IpBikeMainService GPS looks to of stopped trying a restart.");
                        AnaliticsWrapper.genericError("IpBikeMainService","Gps stopped attempting restart",null, 2);
                        mApp.talkingToast( R.string.gps_trouble_warning, true );
                        // bit of a delay before restart
                        mHandler.postDelayed( new  Runnable() { public void run() {
                            Logger.info("restarting Gps" );
                            // the location permission may have been revoked, so handle the resulting exception
                            if( mLocationManager != null ) {
                                try {
                                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,0.0f,mLocationListener);
                                }
                                catch ( SecurityException e) {
                                    Logger.error("IpBikeMainService::gpsLostRestart requestLocationUpdates Permission issue:", e);
                                    AnaliticsWrapper.caughtExceptionHandeler(e,"IpBikeMainService","gpsLostRestart", null);
                                    mLocationManager = null;
                                }
                            }
                        }}, 2000);
                    }
                }
                // When the countdown reaches zero and any sensor id is set, the session is
                // rebuilt: unregister now, register again after 6 seconds, and clear every chosen
                // id so sensors are re-adopted from fresh events and announcements.
                if ( --m_sensor_timout <= 0) {
                    // The OR of all slot ids is non-zero exactly when at least one slot holds a
                    // sensor.
                    if ((mHrId | mTempId | mSpeedId | mCadenceId | mPowerId | mFootPodId | mMoId | mFecId | mSusId | mShiftId | mLightId | mWindId | mRadarId | mRDId | mCoreTempId | mTireId_0 | mTireId_1 ) != 0) {
                        Logger.warn("IpBikeMainService Sensors looks to of stopped trying a restart.");
                        Logger.info("Sensor Ids hr:{} temp:{} speed:{} cad:{} power:{} fp:{} mo:{} fec :{} sus :{} shift :{} light :{} wind :{} radar :{} rd :{} ct :{} tire_0 :{} tire_1 :{}", mHrId, mTempId, mSpeedId, mCadenceId, mPowerId, mFootPodId, mMoId,mFecId,mSusId,mShiftId,mLightId,mWindId,mRadarId,mRDId,mCoreTempId,mTireId_0,mTireId_1);
                        AnaliticsWrapper.genericError("IpBikeMainService","Sensors stoped attempting restart",null, 2);
                        mApp.talkingToast( R.string.sensor_trouble_warning, true );
                        // bit of a delay before restart
                        mHandler.postDelayed( new Runnable(){ public void run() { Logger.info("Restarting Sensors." );
                            Intent register_intent;
                            if (IpBikeApplication.sFakeEnabled) {
                                register_intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER") ;
                            } else {
                                register_intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT");
                                register_intent.putExtra("api_version", 70656);
                            }
                            register_intent.putExtra("name", "IpBike") ;
                            if (IpBikeApplication.sNoTelephony) {
                                register_intent.putExtra("flags", 1);
                            }
                            IpBikeMainService.startIpSensorManService(IpBikeMainService.this, register_intent);
                        } }, 6000 );

                        // Send an unregister before restarting.
                        Logger.info("Sending stop sensors before restarting." );
                        // This unregister goes out at once, while the register above waits 6
                        // seconds, so the manager sees unregister first and register second.
                        Intent unregister_intent ;
                        if (IpBikeApplication.sFakeEnabled) {
                            unregister_intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER") ;
                        } else {
                            unregister_intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT") ;
                        }
                        unregister_intent.putExtra("name", getString(R.string.app_name)) ;
                        IpBikeMainService.startIpSensorManService(IpBikeMainService.this, unregister_intent);
                        mAntSensorsSetup = false;

                        m_sensor_timout = 40;
                        mHrId = 0;
                        mTempId = 0;
                        mMoId = 0;
                        mRemoteId = 0;
                        mMoInError = false;
                        mSpeedId = 0;
                        mCadenceId = 0;
                        mPowerId = 0;
                        mFootPodId = 0;
                        mFootPodRevCounter = 0.0f;
                        mFecId = 0;
                        IpBikeApplication.sFecId = 0;
                        mSusId = 0;
                        mShiftId = 0;
                        mLightId = 0;
                        mWindId = 0;
                        mRadarId = 0;
                        mRDId = 0;
                        mCoreTempId = 0;
                        mTireId_0 = 0;
                        mTireId_1 = 0;
                        // Clients are then told with MSG_ADD_SENSORS so they refresh what is shown
                        // as available.
                        IpBikeApplication.setAvalible(false);
                        send(MSG_ADD_SENSORS);
                    } else { m_sensor_timout = 40; }
                }
            }
            // In fake mode, the simulated pressure drifts on every active pass.
            if ( IpBikeApplication.sFakeEnabled ) {
                FakeEvents();
            }
        } else {
            // While paused, altitude is still tracked, stats still go to clients, and stale auto
            // start distance is dropped.
            mData.doPausedAltitude();
            try {
                // still send the data bundle while paused
                sendBundle(MSG_UPDATE_STATS, mData.mAccDate[mAccDateToShow].getDataBundle());
            } catch( Exception ignored ) {
            }
            AutoStartTimeCheck();
        }
        // Polls every 50 ms while a trip runs, so each second boundary is caught within about 50
        // ms, and once a second while paused.
        if (m_paused) {
            mHandler.postDelayed(mTask, 1000);
        } else {
            mHandler.postDelayed(mTask, 50);
        }
    }};


    GpsStatus mGpsStatus = null;
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onProviderDisabled(String provider) {
            Logger.info("mLocationListener::onProviderDisabled {}", provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.info("mLocationListener::onProviderEnabled {}", provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Fixes arrive on the location callback thread and are reposted to mHandler, so
        // myOnLocationChanged runs on the same thread as mTask and the receiver.
        @Override
        public void onLocationChanged(final Location location) {
            if( IpBikeApplication.sDebugGpsIssuesEnable ) Logger.info("GPS_IDE onLocationChanged location {}",location);
            // do the actual update on the handler thread.
            mHandler.post(new Runnable() {
                public void run() {
                    myOnLocationChanged(location);
                }
            });
        }
    };

    /**
     * Next item for one-at-a-time spoken feedback: 0 speed, 1 heart rate, 2 power, 3 cadence, 4
     * distance, 5 active time, then back to 0.
     */
    protected int mNextFeedBack = 0;

    // Handle the tts timer
    protected boolean mTtsFeedbackPending = false;

    /**
     * Do the tts feed back, if feedback is allowed in the current state.
     */
    protected Runnable mTtsFeedback = new Runnable() {
        public void run() {
            mTtsFeedbackPending = false;
            // With sTtsFeedbackOnlyActive set and no active trip, nothing is said and nothing is
            // rescheduled; the timer then waits for checkTtsNeeded to be called by StartTrip or
            // resume.
            if (!IpBikeApplication.sTtsFeedbackOnlyActive || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) ) {
                doTtsFeedback();
                checkTtsNeeded();
            }
        }
    };

    // if the last screen change was the result of tts then tts again.
    Screen m_tts_screen = null;
    /**
     * Index of the next group of m_tts_screen to speak; wraps to 0 past the last group.
     */
    int m_tts_group_number = 0;

    PowerManager.WakeLock mTempWakeLock = null;
    /**
     * Posted 500 ms after the lock is acquired; the lock also has a 10 second timeout of its own.
     */
    private Runnable mTempWakeLockReleaser = new Runnable() { @Override public void run() {
            if( mTempWakeLock != null ) {
                Logger.info("releaseing temp wake lock");
                mTempWakeLock.release();
                mTempWakeLock = null;
            }
    }};

    /*
     * Route Matching stuff
     */

    // true if we are currently displaying or wish to display (waiting for dismiss to be processed) a route message.
    boolean m_route_message_requested = false;
    boolean m_route_message_active = false;

    // The match state
    boolean m_route_message_state = false;

    // Details of the last waypoint message.
    String m_wp_message_name = null;
    String m_wp_message_cmt = null;
    String m_wp_message_desc = null;

    // true if we are currently displaying or wish to display a Wp message.
    boolean m_wp_message_requested = false;
    boolean m_wp_message_active = false;

    /**
     * While a dialog has been requested but no client has confirmed it showing, the request and
     * feedback are repeated and, with style 3 or more, checked again after 5 seconds. With style 4
     * or more, an off-route dialog already showing repeats its feedback every 5 seconds.
     */
    Runnable m_route_message_check = new Runnable() { @Override public void run() {
           // Locked on this runnable object, the same lock routeMatchChange and the route dialog
           // state messages use.
           synchronized( m_route_message_check ) {
            if( m_route_message_requested ) {
                // dialog gone but we want on.
                Logger.info("route dialog not showing requesting again");
                sendValue(MSG_ROUTE_DIALOG_REQUEST, 0);
                if (IpBikeApplication.sOffRouteWarningStyle >= 3 ) {
                    mHandler.postDelayed(m_route_message_check, 5000);
                }
                routeMatchFeedback(false);

            } else if((IpBikeApplication.sOffRouteWarningStyle >= 4 ) && ( m_route_message_active == true )&&( m_route_message_state == false )) {
                // dialog up but noisey
                Logger.info("route dialog up noisy mode");
                mHandler.postDelayed(m_route_message_check, 5000);
                routeMatchFeedback(false);
            }
        }
    }};

    /**
     * Same repeat logic as the route check, with the stored waypoint texts resent and spoken.
     */
    Runnable m_wp_message_check = new Runnable() { @Override public void run() {
        synchronized( m_wp_message_check ) {
            if( m_wp_message_requested ) {
                // dialog gone but we want on.
                Logger.info("wp dialog not showing requesting again");
                sendWp(m_wp_message_name, m_wp_message_cmt, m_wp_message_desc);
                if (IpBikeApplication.sWpMessageStyle >= 3 ) {
                    mHandler.postDelayed(m_wp_message_check, 5000);
                }
                routeWpFeedback(m_wp_message_name, m_wp_message_cmt, m_wp_message_desc );

            } else if((IpBikeApplication.sWpMessageStyle >= 4 ) && ( m_wp_message_active == true )) {
                // dialog up but noisey
                Logger.info("wp dialog up noisy mode");
                mHandler.postDelayed(m_wp_message_check, 5000);
                routeWpFeedback(m_wp_message_name, m_wp_message_cmt, m_wp_message_desc );
            }
        }
    }};
    /**
     * Target we publish for clients to send messages to
     * IncomingHandler.
     */
    Messenger mMessenger;

    /**
     * Maps a message code to its constant name for the handler log; codes without a case give
     * Unknown Msg.
     */
    public static String getMsgTypeString(int msgType) {
       String result = "Unknown Msg";
       switch(msgType){
       case MSG_REGISTER_CLIENT:
          result = "MSG_REGISTER_CLIENT";
          break;
       case MSG_UNREGISTER_CLIENT:
          result = "MSG_UNREGISTER_CLIENT";
          break;
       case MSG_STOP_SERVICE:
          result = "MSG_STOP_SERVICE";
          break;
       case MSG_START_TRIP:
          result = "MSG_START_TRIP";
          break;
       case MSG_STOP_TRIP:
          result = "MSG_STOP_TRIP";
          break;
       case MSG_RESUME_TRIP:
          result = "MSG_RESUME_TRIP";
          break;
       case MSG_SET_LOGGING:
          result = "MSG_SET_LOGGING";
          break;
       case MSG_SET_UNITS:
          result = "MSG_SET_UNITS";
          break;
       case MSG_SET_SELECT:
          result = "MSG_SET_SELECT";
          break;
       case MSG_TRIP_LAP:
          result = "MSG_TRIP_LAP";
          break;
       case MSG_SET_ALTITUDE:
          result = "MSG_SET_ALTITUDE";
          break;
        case MSG_CALIBRATE_POWER:
            result = "MSG_CALIBRATE_POWER";
            break;

        case MSG_SET_BIKE:
          result = "MSG_SET_BIKE";
          break;

       case MSG_START_SENSORS:
          result = "MSG_START_SENSORS";
          break;
       case MSG_STOP_SENSORS:
          result = "MSG_STOP_SENSORS";
          break;
       case MSG_PAUSE_TRIP:
          result = "MSG_PAUSE_TRIP";
          break;
       case MSG_CHOOSE_BIKE:
         result = "MSG_CHOOSE_BIKE";
         break;
       case MSG_CALIBRATE_VIRTUAL_POWER_START:
           result = "MSG_CALIBRATE_VIRTUAL_POWER_START";
           break;
       case MSG_CALIBRATE_VIRTUAL_POWER_STOP:
           result = "MSG_CALIBRATE_VIRTUAL_POWER_STOP";
           break;
        case MSG_MANUAL_TTS_FEEDBACK:
            result = "MSG_MANUAL_TTS_FEEDBACK";
            break;
        case MSG_SET_POSITION_LAP_POSITION:
            result = "MSG_SET_POSITION_LAP_POSITION";
            break;
        case MSG_SUSPENSION_AUTO:
            result = "MSG_SUSPENSION_AUTO";
            break;
        case MSG_SUSPENSION_LOCK:
            result = "MSG_SUSPENSION_LOCK";
            break;
        case MSG_SUSPENSION_UNLOCK:
            result = "MSG_SUSPENSION_UNLOCK";
            break;
       case MSG_SENSOR_READY:
          result = "MSG_SENSOR_READY";
          break;
       case MSG_TRIP_ACTIVE:
          result = "MSG_TRIP_ACTIVE";
          break;
       case MSG_LOST_SENSORS:
          result = "MSG_LOST_SENSORS";
          break;
       case MSG_ADD_SENSORS:
          result = "MSG_ADD_SENSORS";
          break;
       case MSG_NO_MANGER:
          result = "MSG_NO_MANGER";
          break;
       case MSG_GENERIC_ERROR:
          result = "MSG_GENERIC_ERROR";
          break;
       case MSG_SENSOR_NOT_READY:
          result = "MSG_SENSOR_NOT_READY";
          break;
       case MSG_RD_CAPABLE_HRM:
          result = "MSG_RD_CAPABLE_HRM";
          break;
        case MSG_START_RD_ON_HRM:
            result = "MSG_START_RD_ON_HRM";
            break;

       // remote key events
       case MSG_ZOOM_IN:
          result = "MSG_ZOOM_IN";
          break;
       case MSG_ZOOM_OUT:
          result = "MSG_ZOOM_OUT";
          break;
       case MSG_NEXT_SCREEN:
          result = "MSG_NEXT_SCREEN";
          break;
       case MSG_PREVIOUS_SCREEN:
          result = "MSG_PREVIOUS_SCREEN";
          break;
       case MSG_LOCK_SCREEN:
          result = "MSG_LOCK_SCREEN";
          break;
       case MSG_WAKE_SCREEN:
          result = "MSG_WAKE_SCREEN";
          break;
       case MSG_SCREEN_SHOT:
          result = "MSG_SCREEN_SHOT";
          break;

       case MSG_TALKING_TOAST:
          result = "MSG_TALKING_TOAST";
          break;
       case MSG_RADAR_THREAT:
          result = "MSG_RADAR_THREAT";
          break;
       case MSG_ROUTE_DIALOG_REQUEST:
          result = "MSG_ROUTE_DIALOG_REQUEST";
          break;
       case MSG_ROUTE_DIALOG_SHOWING:
          result = "MSG_ROUTE_DIALOG_SHOWING";
          break;
       case MSG_ROUTE_DIALOG_DISMISSED:
          result = "MSG_ROUTE_DIALOG_DISMISSED";
          break;
       case MSG_WP_DIALOG_REQUEST:
          result = "MSG_WP_DIALOG_REQUEST";
          break;
       case MSG_WP_DIALOG_SHOWING:
          result = "MSG_WP_DIALOG_SHOWING";
          break;
       case MSG_WP_DIALOG_DISMISSED:
          result = "MSG_WP_DIALOG_DISMISSED";
          break;
       case MSG_WP_DIALOG_CANCEL:
          result = "MSG_WP_DIALOG_CANCEL";
          break;
       case MSG_OOM_SOON:
          result = "MSG_OOM_SOON";
          break;
        // ====================================

       case MSG_UPDATE_SPEED:
          result = "MSG_UPDATE_SPEED";
          break;
       case MSG_UPDATE_STATS:
          result = "MSG_UPDATE_STATS";
          break;
       case MSG_UPDATE_LOCATION:
          result = "MSG_UPDATE_LOCATION";
          break;
       case MSG_UPDATE_HEADING:
          result = "MSG_UPDATE_HEADING";
          break;

       // The 11x values
       case MSG_UPDATE_RPM:
          result = "MSG_UPDATE_RPM";
          break;
       case MSG_UPDATE_BPM:
          result = "MSG_UPDATE_BPM";
          break;
       case MSG_UPDATE_POWER:
          result = "MSG_UPDATE_POWER";
          break;
       case MSG_UPDATE_MOVING_RPM:
          result = "MSG_UPDATE_MOVING_RPM";
          break;
       case MSG_UPDATE_MOVING_BPM:
          result = "MSG_UPDATE_MOVING_BPM";
          break;
       case MSG_UPDATE_MOVING_POWER:
          result = "MSG_UPDATE_MOVING_POWER";
          break;

       // The 12x values
       case MSG_UPDATE_TIME_REAL:
          result = "MSG_UPDATE_TIME_REAL";
          break;
       case MSG_UPDATE_TIME_ACTIVE:
          result = "MSG_UPDATE_TIME_ACTIVE";
          break;
       // These cases use the literal values of the MSG_UPDATE_* constants named in their results.
       case 122:
          result = "MSG_UPDATE_PEDLE_PERCENT";
          break;

       // The 13x values
       case 130:
          result = "MSG_UPDATE_DISTANCE";
          break;
       case 131:
          result = "MSG_UPDATE_REAL_SPEED";
          break;
       case 132:
          result = "MSG_UPDATE_ACTIVE_SPEED";
          break;
       case 133:
          result = "MSG_UPDATE_RMS_INCLINE";
          break;

       // The 14x values
       case 140:
          result = "MSG_UPDATE_ALTITUDE";
          break;
       case 141:
          result = "MSG_UPDATE_CLIMB_RATE";
          break;
       case 142:
          result = "MSG_UPDATE_INCLINE";
          break;
       case 143:
          result = "MSG_UPDATE_ACCENT";
          break;
       case 144:
          result = "MSG_UPDATE_DECENT";
          break;

        default:
           result = "Unknown Msg";
       }
       return result;
   }
    // True while the handler thread is alive.
    boolean mThreadAlive = false;
	
    // The last known location
	// from  the gps for lap and start line detect.
	Location mLastLocation;

    /**
     * Sets up the handler thread, messenger, GPS access and the saved lap point, but starts no
     * sensors itself. It posts mResume or mStartup when the stored main state says a trip or a
     * sensor session was running, and schedules mCheckStop so an idle service with no clients
     * stops after 2 seconds.
     */
    @Override
    public void onCreate() {
       Logger.trace("Service_onCreate pid:{} Tid:{}",android.os.Process.myPid(),android.os.Process.myTid());
       AnaliticsWrapper.onStartSession(this);

       mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

       mCtx = this;

       IpBikeApplication.doLanguage(this);
       mApp = (IpBikeApplication) getApplicationContext();

        // Opened first so the receiver log covers everything from registration onwards.
        openReceiverLogging();


       // Created before any receiver registration, because onReceive reads it for every non-note
       // event.
       mReceiverTimes = new HashMap<String, Long>();
       mStartingTrip = false;
       mStoppingTrip = false;

       m_sensors_going = false;
       m_sensor_timout = 40;
       mRoute = RouteHolder.getDynamicData();

        // Every handler message, receiver callback and location fix runs on this one thread.
        mHT = new HandlerThread("Service_Handler",android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mHT.start();
        mExiting = false;
        mThreadAlive = true;
        mAntSensorsSetup = false;

       mMessageBundle = new Bundle();
       mRandom = new Random();

       mIsoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        // Get the location manager
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if(mLocationManager != null) {
            try {
                mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException se) {
                Logger.error("IpBikeMainService::onCreate getLastKnownLocation Permission issue:", se);
                AnaliticsWrapper.caughtExceptionHandeler(se,"IpBikeMainService","onCreate",null);
                mLastLocation = null;
            }
        }
        // Seeds the cached GPS fields, including altitude, which startUp later passes to the
        // altitude calculation.
        if(mLastLocation != null) {
            extractGpsLocationDate(mLastLocation);
        }
        mGotGoodFix = false;
        mGpsWasGood = false;
        mWasRetrying = false;
        mGpsLastFixTime = 0;
        mGpsFixCount = 0;
        gpsSpeedInit();
        mDoneBikeChooser = false;

       // HandlerThread.getLooper waits for a started thread to create its looper and returns null
       // only if the thread is not alive, so the retry body rarely runs.
       Looper l = mHT.getLooper();
       while (l == null) {
          try {
             mHT.wait(50);
          } catch (InterruptedException e) {
             e.printStackTrace();
          }
          l = mHT.getLooper();
       }

       mHandler = new IncomingHandler(l);

        // Create a new Messenger for the communication back
        mMessenger = new Messenger(mHandler);
        mBinder = mMessenger.getBinder();

      // Restores what was running when the service was last alive, using the state saved in
      // IpBikeApplication.
      switch (IpBikeApplication.getMainState()) {
      case TRIP_ACTIVE:
         mHandler.post(mResume);
         break;
      case SERVICE_ON:
         mHandler.post(mStartup);
         break;
       default:
          break;
      }
        mHandler.postDelayed(mCheckStop, 2000);

        // restore time.
        SharedPreferences settings = getSharedPreferences("IpBikePrefs",Context.MODE_PRIVATE);
        // Defaults to now when nothing was saved; resume and StartTrip overwrite it.
        mStartTime = settings.getLong("mStartTime", SystemClock.elapsedRealtime());
        mPositionLapPosition = new Location("LocationManager.GPS_PROVIDER");

        mPositionLapPosition.setLatitude(settings.getFloat("mPositionLapPosition.lat", 0.0f));
        mPositionLapPosition.setLongitude(settings.getFloat("mPositionLapPosition.lon", 0.0f));

        mJustDoneLap = false;
        mDoLapPosition = false;
        mLocFilter = new LocationFilter(0);
        mRemoteKeys = new RemotekeyHandler(this);

        // Timers start far from zero so no timer message can fire before StartTrip or resume loads
        // real values.
        mMessageTimers = new int[3];
        for( int timer_i =0;timer_i < 3;timer_i++) {
            mMessageTimers[timer_i] = 99999;
        }

    }

   /**
    * Each start request shows or refreshes the foreground notification; START_NOT_STICKY means the
    * system does not recreate the service after killing it.
    */
   @Override
   public int onStartCommand(Intent intent,int flags,int startId) {

      Logger.debug("Service_onStartCommand");

      showNotification();

      return Service.START_NOT_STICKY;
   }

   /**
    * Cancels the notification, closes the receiver log and quits the handler thread; clearing
    * mThreadAlive makes any later showNotification call drop foreground status.
    */
   @Override
   public void onDestroy() {
       Logger.info("Service_onDestroy");
       mApp.KillToast();
       // Cancel the persistent notification.
       if (mNM != null) {
           Logger.debug("Service_onDestroy canceling notification.");
           mNM.cancel(R.string.app_name);
       }

       closeReceiverLogging();

       if (mHT != null) {
           mHT.quit();
       }
        AnaliticsWrapper.onEndSession(this);
       Logger.debug("Service_onDestroy done AnaliticsWrapper.onEndSession");
       mThreadAlive = false;

       // clear this also
       mReceiverTimes = null;

       mHandler = null;
   }

    /**
     * In position lap mode, the first lap after StartTrip also stores the current position as the
     * lap point, marked as just done so it does not cause an immediate second lap.
     */
    public void doLap() {
        if(mDoLapPosition) {
            setPositionLapPosition(true);
            mDoLapPosition = false;
        }

        if (mData!=null) {
            Logger.info("Manual lap");

                mData.DoLap(LapTrigger.MANUAL);

        }
    }

    /**
     * Send a simple message to ourself.
     * @param msgType One of the simple messages used internaly such as MSG_STOP_TRIP
     */
    public void sendSelfSimpleMessage(int msgType) {
       // Routes the command through mMessenger so it is handled on the service thread like a
       // client command, with the service's own messenger as replyTo.
       try {
             Message msg = Message.obtain(null, msgType);
          // Just pretend it is coming from the client.
             msg.replyTo = mMessenger;
             mMessenger.send(msg);

       } catch (RemoteException e) {
          Logger.error("Error: sendSimpleMessage",e);
       }
    }

    /**
     * Depending on the main state start or stop sensors
     */
    public void doStartStopSensors() {
       // Toggles by state: idle starts sensors, a sensor session stops them, a paused trip resumes
       // and an active trip pauses.
       switch (IpBikeApplication.getMainState()) {
         case IDLE:
            sendSelfSimpleMessage(MSG_START_SENSORS);
            break;
       case SERVICE_ON:
          sendSelfSimpleMessage(MSG_STOP_SENSORS);
          break;
       case TRIP_PAUSED:
          sendSelfSimpleMessage(MSG_RESUME_TRIP);
          break;
       case TRIP_ACTIVE:
          sendSelfSimpleMessage(MSG_PAUSE_TRIP);
          break;
       }
    }
    /**
     * Depending on the main state Start or Stop collecting trip data.
     */
    public void doStartStopTrip() {
       // Only SERVICE_ON starts a trip and only TRIP_ACTIVE stops one; the other states are just
       // logged.
       switch (IpBikeApplication.getMainState()) {
       case IDLE:
          Logger.info("doStartTrip when Idle... Imposible?");
          break;
       case SERVICE_ON:
          sendSelfSimpleMessage(MSG_START_TRIP);
          break;
       case TRIP_PAUSED:
          Logger.info("doStartTrip when Paused... Imposible?");
          break;
       case TRIP_ACTIVE:
         sendSelfSimpleMessage(MSG_STOP_TRIP);
         break;
       }
   }

    /**
     * Applies only the bike's filter, pace flag and foot pod scale, not its sensors or GPS mode; a
     * missing row leaves the current settings.
     */
    public void setFilterFromId(int id) {
        Cursor bikecursor = mCtx.getContentResolver().query(
                ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, id),
                BikesList.PROJECTION, null, null, "_id DESC");
        if (bikecursor != null) {
            if (bikecursor.getCount() > 0) {
                bikecursor.moveToFirst();
                setFilterFromCursor(bikecursor, 0);
            }
            bikecursor.close();
        }
    }
    /**
     * Keeps the current Location as the lap point and saves its latitude and longitude as floats
     * for onCreate to restore. justdone true blocks laps until the rider has been 30 m or more
     * away; without any fix nothing changes.
     */
    public void setPositionLapPosition(Boolean justdone) {
        if(mLastLocation !=null ) {
            mPositionLapPosition = mLastLocation;
            mLastPositionLapDistance = 0.0f;
            mJustDoneLap = justdone;
            Logger.info("Position Lap position set to current position {}",mLastLocation);

            SharedPreferences settings = getSharedPreferences("IpBikePrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putFloat("mPositionLapPosition.lat",(float) mPositionLapPosition.getLatitude());
            editor.putFloat("mPositionLapPosition.lon", (float) mPositionLapPosition.getLongitude());

            SharedPreferencesCompat.apply(editor);
        } else {
            Logger.warn("Can not set position lap position no location data.");
        }

    }

    /**
     * A paused trip is reported as not ready, the same as idle, because shutdown has released its
     * sensors.
     */
    public void sendState() {
       switch (IpBikeApplication.getMainState()) {
       case IDLE:
          send(MSG_SENSOR_NOT_READY);
          break;
       case SERVICE_ON:
          send(MSG_SENSOR_READY);
          break;
       case TRIP_PAUSED:
           send(MSG_SENSOR_NOT_READY);
            break;
       case TRIP_ACTIVE:
          send(MSG_TRIP_ACTIVE);
          break;
       }
    }

    // Sets the bike from its database id and, with manual selection, starts its sensors.
    public void setBikeFromId( int the_bikeid ) {

        Cursor bikeinfo = mCtx.getContentResolver().query(
                ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO,the_bikeid),BikesList.PROJECTION,null,null,"_id DESC");
        if(bikeinfo!=null) {
            if (bikeinfo.getCount() > 0) {
                bikeinfo.moveToFirst();
                setBikeFromCursor(bikeinfo, 0, true);
                // don't do if we are auto selecting each time.
                if (IpBikeApplication.sManualBikeSelection) {
                    // Remembered so ANT_READY can open this bike's sensors if the manager was not
                    // ready yet.
                    mManualBikeId = the_bikeid;
                    if(mAntSensorsSetup) {
                        Logger.info("setBikeFromId :{}  Sensors started so doing specific.", the_bikeid);
                        startSensorsForBike( the_bikeid );
                    } else {
                        Logger.info("setBikeFromId :{}  need to wait for sensors.", the_bikeid);
                    }
                }
            }
            bikeinfo.close();
        }

    }

    /**
     * Ends the trip but keeps the sensor session when sensors are going. Trip files are closed,
     * live tracking is told, mData is stopped, auto start is re-armed and m_paused is set so mTask
     * stops counting seconds.
     */
    public void StopTrip() {
       Logger.info("StopTrip()");

       // set this state first
       IpBikeApplication.setMainState(m_sensors_going ? IpBikeApplication.MyMainState.SERVICE_ON : IpBikeApplication.MyMainState.IDLE);

       // Trip logging stops after the state switch, so anything it triggers already sees
       // the new state.
       StopTripLogging();

       // Indoors the rider is marked stationary once the trip ends.
       if(IpBikeApplication.sIndoors) {
           if (mData != null) {
               mData.markStationary();
           }
       }

        if(mLiveUpdater !=null) {
            mLiveUpdater.doStopTrip();
            HashMap<String, String> fileparams = new HashMap<String, String>();
            fileparams.clear();

            if(IpBikeApplication.sRkLiveUpdate) {
                fileparams.put("Site", "RunKeeper");
                fileparams.put("Interval", "" + IpBikeApplication.sRkLiveInterval);
            }
            // The live tracking stop event reports binned distance and active time from
            // accumulator 1.
            fileparams.put("Distance", mData.mAccDate[1].mOrd.getDistanceBinned());
            fileparams.put("Time", mData.mAccDate[1].mActiveTime.getTimeBinned());
            AnaliticsWrapper.logEvent("LiveUpdateStop", fileparams);
        }

        if (mData != null) {
            mData.StopTrip();
        }

       // Re-arms auto start so movement from zero distance can start the next trip.
       AutoStartInit();

       // From here mTask runs in its paused branch and polls once a second.
       m_paused = true;

       // Tell the user the trip has stopped
       mApp.talkingToast(R.string.trip_stoped,false);
       sendState();

       showNotification();
        // Cleared only after state, files and clients are all updated, so a new start cannot
        // overlap this stop.
        mStoppingTrip = false;
        // Persists the new state so a recreated service does not resume a trip.
        mApp.saveGlobalState();
    }

    /**
     * Pauses the trip in mData and saves the tick count and three timers under mTimeTick and
     * mTimeTick0 to mTimeTick2, which resume reads back. shutdown then moves TRIP_ACTIVE to
     * TRIP_PAUSED and releases sensors and GPS.
     */
    public void doPause() {
        // pause trip
        if (mData != null) {
            mData.PauseTrip();
            mData.mPressureToAltitude.savePressure();
        }
        mApp.talkingToast(R.string.trip_paused, false);
        // save time.
        SharedPreferences settings = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("mTimeTick", mTimeTick);

        for( int timer_i =0;timer_i < 3;timer_i++) {

            editor.putInt("mTimeTick" + timer_i, mMessageTimers[timer_i]);

        }

        SharedPreferencesCompat.apply(editor);
        shutdown();
    }
	
	/**
	 * Rebuilds a paused or restored trip. startUp(false) restarts sensors and GPS without the
	 * ready message, the stored bike is reselected, files are reopened for appending, and the
	 * saved start time, tick count and timers are restored. If too long has passed since the last
	 * counted second, the trip is stopped instead.
	 */
	public void resume() {

        // Check that start up has happened.
        startUp(false);

		// Gives a full minute before the first flush after resuming.
		mFushCounter = 60;
		m_paused = false;
        m_was_paused = true;
		
		// The bike comes from the stored id, so no chooser is wanted.
		mDoneBikeChooser = true;
		
	    mManualBikeId = IpBikeApplication.getBikeId();
		setBikeFromId(mManualBikeId);


        if (mLocationManager!=null) {
            try {
                mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException se) {
                Logger.error("IpBikeMainService::resume getLastKnownLocation Permission issue:",se);
                AnaliticsWrapper.caughtExceptionHandeler(se,"IpBikeMainService","resume",null);
                mLastLocation = null;
            }
        }
		if (mLastLocation!= null) {
			extractGpsLocationDate(mLastLocation);
		}
		mGotGoodFix = false;
        mGpsWasGood = false;
        mWasRetrying = false;
        mGpsLastFixTime = 0;
        mGpsFixCount = 0;

        gpsSpeedInit();
		
		// openAllLogging appends to the existing trip file and counts its records, so plot points
		// continue from where the trip left off.
		openAllLogging();
		SharedPreferences settings = getSharedPreferences("IpBikePrefs",MODE_PRIVATE);

        // elapsed time aka SystemClock.elapsedRealtime()
        mStartTime = settings.getLong("mStartTime", SystemClock.elapsedRealtime());
        // A missing tick count gives 0, so elapsed time restarts from the restored mStartTime.
        mTimeTick = settings.getInt("mTimeTick", 0);
        mWallStartTime = settings.getLong("mWallStartTime", System.currentTimeMillis());

		for( int i=0;i<3;i++) {
			// A missing timer value defaults to 1, so an enabled timer speaks on the first counted
			// second.
			mMessageTimers[i] = settings.getInt("mTimeTick"+i, 1);
		}

        // time of last update using  mStartTime
        long stop_time = mStartTime+(mTimeTick*1000);
        long time = SystemClock.elapsedRealtime();

        // if elapsed time is less than our last one, time has been reset due to boot.
        if (time < stop_time) {
            // After a reboot, elapsedRealtime restarts near zero and falls below the last counted
            // second. The start is then moved back by the wall time since mWallStartTime: with
            // 600000 ms of wall time and time 30000, mStartTime becomes -570000, so elapsed
            // seconds again follow the wall clock.
            long wall_time = System.currentTimeMillis() - mWallStartTime;
            Logger.info("Resume Look to of rebooted.  Adjusting time. mStartTime :{} mTimeTick :{} mWallStartTime :{} time :{}",mStartTime,mTimeTick,mWallStartTime,time);
            mStartTime = time - wall_time;
            stop_time = mStartTime + (mTimeTick * 1000);
            Logger.info("new mStartTime :{} stop_time :{}",mStartTime,stop_time);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("mStartTime", mStartTime);
            SharedPreferencesCompat.apply(editor);
        }

        // update live tracking.
        if (mLiveUpdater!=null) {
            // Live tracking is restarted with the original wall-clock start so the session
            // continues.
            if (mData!=null) mLiveUpdater.doStartTrip(mData.mAccDate[1].mActivity, mData.mAccDate[1].mId, mWallStartTime);
        }

        if (mData!=null) mData.initVirtualRace();

        // The gap since the last counted second is compared with sTripAutoStartTime in minutes;
        // with 30, a gap of more than 1800000 ms stops the trip.
        if ((time-stop_time) > (IpBikeApplication.sTripAutoStartTime*60L*1000L)) {
            Logger.info("Auto StopTrip on resume.");
            StopTrip();
        } else {
            // fire shortly so we can get any missed records
            mTargetTime = mStartTime - 1;
            // mTargetTime is set just below mStartTime, so the next mTask pass counts all missed
            // seconds at once; a count of 5 or more advances time without writing records.
            IpBikeApplication.setMainState(IpBikeApplication.MyMainState.TRIP_ACTIVE);
            send(MSG_TRIP_ACTIVE);
        }

        checkTtsNeeded();
        m_tts_screen = null;

        // make sure the correct icon is on the notification bar.
        showNotification();

        mApp.saveGlobalState();

        mApp.talkingToast(R.string.trip_resumed, false);
	}

	/**
	 * Logs sensor ids and memory, warns clients when memory looks close to running out, and
	 * flushes mData and the .ipp stream; doSecondTick calls it about once a minute.
	 */
	public void flushData(){

        Logger.info("flush hr:{} temp:{} speed:{} cad:{} power:{} fp:{} mo:{} rem:{} fec :{} sus :{} shift :{} light :{} wind :{} radar :{} rd :{} ct :{} tire_0 :{} tire_1 :{}",mHrId,mTempId,mSpeedId,mCadenceId,
                mPowerId,mFootPodId,mMoId,mRemoteId,
                mFecId,mSusId,mShiftId,mLightId,
                mWindId,mRadarId,mRDId,mCoreTempId,
                mTireId_0, mTireId_1);

        // look at memory stats
        Runtime mRuntime = Runtime.getRuntime();

        // Memory figures are whole megabytes, rounded down by the integer division.
        long mb = 1024*1024;
        long memory = mRuntime.totalMemory() / mb;
        long max = mRuntime.maxMemory() / mb;
        long free = mRuntime.freeMemory() / mb;
        long used = memory - free;
        long spare = max - used;

        if (mLastUsedMemory<0) mLastUsedMemory = used;

        long gain = used - mLastUsedMemory;

        Logger.info("flush memory mb total:{} max:{} free:{} used:{} spare:{} last:{} gain:{}",memory,max,free,used,spare,mLastUsedMemory,gain);
        // Warns when usage grew, four more such gains would reach the limit, and more than seven
        // eighths is used: with max 256, used 230 and gain 8, 230 + 32 = 262 is at least 256 and
        // 230 is above 224.
        mLastUsedMemory = used;

        // check for out of memory warning
        if ((gain>0)&&((used+(gain*4))>=max)&&(used>((max*7)/8))) {
            Logger.warn("Warning close to OOM");
            send(MSG_OOM_SOON);
        }

        if (mData!=null) {
            mData.flushData();
        }
		try {
		    if (mIppFile!=null) mIppFile.flush();
		} catch (IOException io) {
            Logger.error("flushData file error.",io);
            AnaliticsWrapper.caughtExceptionHandeler(io,"IpBikeMainService","flushData file error",null);
		}

    }

    /**
     * Sets the wanted sound level, remembering the original one.
     */
    public void setVolume() {
        // Only acts once per session: a negative sOriginalValue means no volume is saved yet. The
        // desired percent is scaled to the stream's steps, so 50 percent of a 15-step maximum
        // gives level 7.
        if ((IpBikeApplication.sOriginalValue<0)&&(IpBikeApplication.sDesiredVolume>0)) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // read
            IpBikeApplication.sOriginalValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // convert wanted volume percent to actual level.
            int max_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int new_volume = max_volume*IpBikeApplication.sDesiredVolume/100;
            // set
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, 0);

            Logger.info("Setting Volume to :{} Max :{} setting :{} was :{}",new_volume,max_volume,IpBikeApplication.sDesiredVolume,IpBikeApplication.sOriginalValue);
        }
    }
    /**
     * trying to make sure stuff gets returned to the default
     */
    public void resetVolume() {
        // Restores the saved level and marks it unsaved again with -1, so the next setVolume reads
        // a fresh original.
        if (IpBikeApplication.sOriginalValue>=0) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, IpBikeApplication.sOriginalValue, 0);
            Logger.info("Reseting Volume to :{} ",IpBikeApplication.sOriginalValue);
            IpBikeApplication.sOriginalValue=-1;
        }
    }
	
	/**
	 * Runs in state SERVICE_ON. It sets TRIP_ACTIVE, clears the route, starts mData's trip,
	 * replaces old trip files with new ones and restarts timing at tick 0 from now. The start
	 * times are saved so resume can rebuild them.
	 */
	public void StartTrip() {
        Logger.info("StartTrip()");
        IpBikeApplication.setMainState(IpBikeApplication.MyMainState.TRIP_ACTIVE);
		// start dumping data if we were paused
		m_paused = false;
        // Arms doLap to store the lap point when the lap mode is position laps.
        mDoLapPosition = (IpBikeApplication.getLapMode() == IpBikeApplication.POSITION_LAP);

		// clear any route
		mRoute.clear();
        if (mData!=null) mData.StartTrip();

		deleteAllLogging();

        openAllLogging();
		// Counting restarts at 0 and mTime is aligned with the new start, so the first tick comes
		// one second later.
		mTimeTick=0;
		mStartTime = SystemClock.elapsedRealtime(); mTime = mStartTime;
        mWallStartTime = System.currentTimeMillis();
		SharedPreferences settings = getSharedPreferences("IpBikePrefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("mStartTime", mStartTime);
        editor.putLong("mWallStartTime", mWallStartTime);
		SharedPreferencesCompat.apply(editor);

        // make sure the correct icon is on the notification bar.
        showNotification();
        send(MSG_TRIP_ACTIVE);

        // A non-empty custom start message replaces the standard spoken text.
        if ((IpBikeApplication.sStartTripMesg!=null)&&(!IpBikeApplication.sStartTripMesg.contentEquals(""))){
            mApp.talkingToast(IpBikeApplication.sStartTripMesg, true);
        } else {
            mApp.talkingToast(R.string.trip_started, false);
        }


        // update live tracking.
        if (mLiveUpdater!=null) {
            if (mData!=null) mLiveUpdater.doStartTrip(mData.mAccDate[1].mActivity, mData.mAccDate[1].mId, mWallStartTime);
        }

		// reset timer intervals
		for( int timer_num=0;timer_num<3;timer_num++) {
			// Each timer starts a full interval away from firing.
			mMessageTimers[timer_num] = IpBikeApplication.sTimerInterval[timer_num];
        }
		
		mApp.saveGlobalState();

        checkTtsNeeded();
        m_tts_screen = null;
		
		// Cleared last so a stop request cannot run during the start.
		mStartingTrip = false;

        Logger.info("StartTrip sVirtualRaceEnable :{} sVirtualRaceActivity == null :{}",IpBikeApplication.sVirtualRaceEnable,(IpBikeApplication.sVirtualRaceActivity != null));

	}

    /**
     * Clears the collected auto start distance and sets both auto start and auto stop timing back
     * to their starting values.
     */
    public  void AutoStartInit() {
        mAutoStartDistance = new DistanceHelper();
        mAutoStartDistance.setDistance(0);
        mAutoStartTime = SystemClock.elapsedRealtime();

        mAutoStopTime = IpBikeApplication.sTripAutoStopTime;

    }

    /**
     * Each wheel event while paused adds its revolutions. Once the total passes the auto start
     * distance, and that distance is above zero, the trip starts; mAutoStartTime marks the latest
     * movement.
     */
    protected void AutoStartSpeedEvent(int rev,int time) {

        mAutoStartTime = SystemClock.elapsedRealtime();
        mAutoStartDistance.addRevs(rev);

        if (mAutoStartDistance.getDistance()>IpBikeApplication.getTripAutoStartDistance()) {
            if (IpBikeApplication.getTripAutoStartDistance()>0) {
                Logger.info("AutoStart Start distance {} revs {}",mAutoStartDistance.getDistance(),rev);
                StartTrip();
            }
        }
    }
    /**
     * The same rule as for wheel events, fed with foot pod distance.
     */
    protected void AutoStartFpEvent(float distance) {

        mAutoStartTime = SystemClock.elapsedRealtime();
        mAutoStartDistance.addDistance(distance);
        if (mAutoStartDistance.getDistance()>IpBikeApplication.getTripAutoStartDistance()) {
            if (IpBikeApplication.getTripAutoStartDistance()>0) {
                Logger.info("AutoStart Start FP");
                StartTrip();
            }
        }
    }

    /**
     * Called on each paused pass of mTask. When no movement event has come for longer than the
     * no-activity timeout in seconds, the distance collected so far is dropped, so short pushes
     * far apart cannot add up to an auto start.
     */
    protected void AutoStartTimeCheck() {
        long time = SystemClock.elapsedRealtime();
        long delta = time - mAutoStartTime;

        if ( delta > (IpBikeApplication.getNoneActiveSpeedTimeout()*1000)) {
            mAutoStartDistance.setDistance(0.0);
            mAutoStartTime = time;
        }
    }

    /**
     * Called from doSecondTick with the seconds just counted; when the countdown reaches zero or
     * below, the trip stops.
     */
    protected void AutoStopTimeCheck(int increment_time) {
        mAutoStopTime -= increment_time;

        if ( mAutoStopTime <= 0) {
            Logger.info("AutoStop Stop");
            // Code 15 is the value of MSG_STOP_SENSORS, so after 2 seconds the handler runs
            // shutdown if the state is SERVICE_ON by then.
            StopTrip();
            // also kill the service after it has finished any intents.
            if (mHandler.sendEmptyMessageDelayed(15, 2000)) {
                Logger.debug("posted delayed MSG_STOP_SERVICE");
            } else {
                Logger.debug("Failed to post delayed MSG_STOP_SERVICE");
            }
         }
    }

    // ########### Comms to UI.
    /**
     * Send a simple command to all Service clients.
     * 
     * @param msg_type The message type to send
     */
    public void send(int msg_type) {
        // Walks clients from last to first so removing a dead one does not skip the next.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,msg_type));
                }
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_send client dead");
            }
        }
    }
    /**
     * Send a simple command with a single value to all Service clients.
     * 
     * @param msg_type The message type to send
     * @param value The value sent as arg1
     */
    public void sendValue(int msg_type, int value) {
        // arg1 carries the value and arg2 is 0; dead clients are removed the same way as in send.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,msg_type, value, 0));
                }
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValue client dead");
            }
        }
    }
    /**
     * Two int values in arg1 and arg2, as used for latitude and longitude in millionths of a
     * degree.
     */
    public void sendValues(int msg_type, int int_1, int int_2) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,msg_type, int_1, int_2));
                }

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValues client dead");
            }
        }
    }
    /**
     * Send a simple command with a single float value to all Service clients.
     * 
     * @param msg_type The message type to send
     * @param value The value sent as its int bits in arg1
     */
    public void sendValue(int msg_type, float value) {
        // The float travels as its raw int bits in arg1, so receivers must convert back with
        // Float.intBitsToFloat; 1.0f goes as 1065353216.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                int bytes = Float.floatToIntBits(value);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,msg_type, bytes, 0));
                }

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValue client dead");
            }
        }
    }
    /**
     * Both floats travel as raw int bits, in arg1 and arg2.
     */
    public void sendValues(int msg_type, float float_1, float float_2) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                int bytes1 = Float.floatToIntBits(float_1);
                int bytes2 = Float.floatToIntBits(float_2);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,msg_type, bytes1, bytes2));
                }

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValue client dead");
            }
        }
    }

    /**
     * Send a simple command with a string value to all Service clients.
     * 
     * @param msg_type The message type to send
     * @param str The string sent in the message bundle
     */
    public void sendValue(int msg_type, String str) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                // All bundle sends reuse mMessageBundle, so keys from earlier sends, such as title
                // or name, stay in the bundle and go along too.
                mMessageBundle.putString("string", str);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,msg_type, mMessageBundle));
                }
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValue client dead");
            }
        }

    }
    /**
     * Sends the waypoint name, comment and description under name, cmt and desc with
     * MSG_WP_DIALOG_REQUEST.
     */
    public void sendWp(String name,String cmt,String desc) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mMessageBundle.putString("name", name);
                mMessageBundle.putString("cmt", cmt);
                mMessageBundle.putString("desc", desc);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,MSG_WP_DIALOG_REQUEST, mMessageBundle));
                }
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendWp client dead");
            }
        }

    }

    public void sendError(String title,String error) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mMessageBundle.putString("title", title);
                mMessageBundle.putString("error", error);
                // no_support is removed so a plain error is not marked as unsupported by an
                // earlier sendErrorNoSupport.
                mMessageBundle.remove("no_support");
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,MSG_GENERIC_ERROR, mMessageBundle));
                }
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValue client dead");
            }
        }
    }
    public void sendErrorNoSupport(String title,String error) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mMessageBundle.putString("title", title);
                mMessageBundle.putString("error", error);
                // Same as sendError but marks the error with no_support true.
                mMessageBundle.putBoolean("no_support", true);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,MSG_GENERIC_ERROR, mMessageBundle));
                }
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendValue client dead");
            }
        }
    }

    /**
     * Send a Bundle to all Service clients.
     * 
     * @param msg_type The message type to send
     * @param bundle The bundle to send
     */
    public void sendBundle(int msg_type, Bundle bundle) {
        // The same bundle object goes to every client.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null, msg_type, bundle));
                }

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
                Logger.warn("Service_sendObject client dead");
            }
        }
    }

    /**
     * Reads the bike row by id and asks the manager to open each stored sensor whose id is above
     * 0. Columns 3 to 7 and 22 to 28 are read by position, so the column order of
     * BikesList.PROJECTION must not change.
     */
    void startSensorsForBike(int bikeid) {
        Cursor mTripCursor = mCtx.getContentResolver().query(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO,bikeid),
                BikesList.PROJECTION, null, null,
                "_id DESC");

        if ((mTripCursor != null) && (mTripCursor.getCount() > 0)) {

            mTripCursor.moveToFirst();
            int sen_hr = mTripCursor.getInt(3);
            int sen_speed = mTripCursor.getInt(4);
            int sen_cadence = mTripCursor.getInt(5);
            int sen_power = mTripCursor.getInt(6);
            int sen_temp = mTripCursor.getInt(7);
            int sen_fec = mTripCursor.getInt(22);
            int sen_sus = mTripCursor.getInt(23);
            int sen_shift = mTripCursor.getInt(24);
            int sen_light = mTripCursor.getInt(25);
            int sen_extra_0 = mTripCursor.getInt(26);
            int sen_extra_1 = mTripCursor.getInt(27);
            int sen_extra_2 = mTripCursor.getInt(28);

            // Trainer, suspension, shifting and light ids are skipped while those features are
            // disabled in settings.
            if (!IpBikeApplication.sFecEnable) {
                sen_fec = 0;
            }
            if (!IpBikeApplication.sSusEnable) {
                sen_sus = 0;
            }
            if (!IpBikeApplication.sShiftEnable) {
                sen_shift = 0;
            }
            if (!IpBikeApplication.sLightEnable) {
                sen_light = 0;
            }

            if (sen_hr>0) {
                startSpecificSensor(sen_hr);
            }
            if (sen_speed>0) {
                startSpecificSensor(sen_speed);
            }
            if (sen_cadence>0) {
                startSpecificSensor(sen_cadence);
            }
            if (sen_power>0) {
                startSpecificSensor(sen_power);
            }
            if (sen_temp>0) {
                startSpecificSensor(sen_temp);
            }
            if (sen_fec>0) {
                startSpecificSensor(sen_fec);
            }
            if (sen_sus>0) {
                startSpecificSensor(sen_sus);
            }
            if (sen_shift>0) {
                startSpecificSensor(sen_shift);
            }
            if (sen_light>0) {
                startSpecificSensor(sen_light);
            }
            if (sen_extra_0>0) {
                startSpecificSensor(sen_extra_0);
            }
            if (sen_extra_1>0) {
                startSpecificSensor(sen_extra_1);
            }
            if (sen_extra_2>0) {
                startSpecificSensor(sen_extra_2);
            }
        } else {
            Logger.warn("startSensorsForBike bike id :{} failed to get cursor.", bikeid);
        }
        if (mTripCursor!=null) {
            mTripCursor.close();
        }


    }

	protected void defaultFecMode(){
		// ask the sensor service to set the trainer resistance.
		Intent intent = new Intent("com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
		 intent.putExtra("bd_id", this.mFecId);
		 // Mode 0 with parameter 0, as set when a trainer is first adopted, sends style 4 with
		 // value 0; otherwise the stored style and parameter are sent again.
		 if ((IpBikeApplication.sFecMode==0)&&(IpBikeApplication.sFecParam==0f)) {
			intent.putExtra("style", 4);
			intent.putExtra("value", 0.0f);
			Logger.info("fec power being set to default");
		 } else {
			intent.putExtra("style", IpBikeApplication.sFecMode);
			intent.putExtra("value", IpBikeApplication.sFecParam);
			Logger.info("fec power being set to old values style :{} param :{}",IpBikeApplication.sFecMode,IpBikeApplication.sFecParam);
		 }

		startIpSensorManService(this,intent);
	}

    /**
     * Looks up the sensor row for its type and device id, then sends the same START_SENSOR_TYPE
     * request used for searches, but with that specific device id.
     */
    void startSpecificSensor(int dev_id) {
        Uri uri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, dev_id);
        SensorBase base = new SensorBase(mCtx, uri);
        short devtype = base.getmType();
        int devid = base.getmDevId();

        // The log shows only the low 16 bits of the device id, so 0x12345678 logs as 22136.
        Logger.info( "Going to open specific sensor for :{} type :{} dev_id :{}" , base.getmName() , (int) devtype , 0xFFFF & devid );
        base.close();

        Intent intent = new Intent( "com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE" );
        intent.putExtra("device_type", (int) devtype);
        intent.putExtra("device_id", devid);
        startIpSensorManService( this , intent );
    }

    /**
     * Starts a sensor session. It resets timing and every chosen sensor id, creates a new BikeData
     * for the stored bike, starts GPS unless disabled or indoors, registers the receiver on
     * mHandler and registers with the sensor manager. It then starts mTask and sets SERVICE_ON;
     * do_start false, as used by resume, skips the ready message and start speech.
     */
    public void startUp(boolean do_start) {
        Logger.debug("startup pid:{} Tid:{}", android.os.Process.myPid(), android.os.Process.myTid());
        mTime = SystemClock.elapsedRealtime();
        mStartTime = mTime;
        mWallStartTime = System.currentTimeMillis();
        Logger.debug("mStartTime: {} mWallStartTime: {}", mStartTime , mWallStartTime);
        mRemoteKeys = new RemotekeyHandler( this );
        mTargetTime = mStartTime + 1000;
        mGotGoodFix = false;
        mGpsWasGood = false;
        mWasRetrying = false;
        mGpsLastFixTime = 0;
        mGpsFixCount = 0;
        mHrId = 0;
        mTempId = 0;
        mMoId = 0;
        mRemoteId = 0;

        mMoInError = false;
        mSpeedId = 0;
        mCadenceId = 0;
        mPowerId = 0;
        mFootPodId = 0;
        mFootPodRevCounter = 0f;
        mFpSpeedScale = 1.0f;
        mFecId = 0;
        IpBikeApplication.sFecId = 0;

        mSusId = 0;
        mShiftId = 0;
        mLightId = 0;
        mWindId = 0;
        mRadarId = 0;
        mRDId = 0;
        mCoreTempId = 0;
        mTireId_0 = 0;
        mTireId_1 = 0;

        ItemUserDef.StartSensors();

        setVolume();
        mAntSensorsSetup = false;
        // With manual selection, the bike's stored sensor ids are kept and no chooser is needed;
        // otherwise they are cleared so the first sensor seen can pick the bike.
        if( IpBikeApplication.sManualBikeSelection ) {
            mNeedBikeId = false;
            mBikeIndex = -1;
            mDoneBikeChooser = true;
            mManualBikeId = -1;
        } else {
            mNeedBikeId = true;
            mBikeIndex = -1;
            mDoneBikeChooser = false;
            mManualBikeId = -1;

            mBikeSpeedId = 0;
            mBikeCadenceId = 0;
            mBikePowerId = 0;
            mBikeFootPodId = 0;
            mBikeFecId = 0;
            mBikeSusId = 0;
            mBikeShiftId = 0;
            mBikeLightId = 0;
            mBikeRadarId = 0;
            mBikeRDId = 0;
            mBikeTireId = 0;
        }
        mGotVirtualPower = false;

        Logger.debug("Service startUp setAvalible(false)");

        IpBikeApplication.sRealPowerSensor = false;
        IpBikeApplication.setAvalible( false );

        SharedPreferences settings = getSharedPreferences("IpBikePrefs", 0);
        // Defaults to accumulator 3 when no selection was saved, and shares the choice through
        // IpBikeApplication.
        mAccDateToShow = settings.getInt("mSelect", 3);
        IpBikeApplication.mAccDateToShow = mAccDateToShow;

        // Each session gets a new BikeData, shared through sBikeData; anything that holds the old
        // one will not see this session's data.
        mData = new BikeData(mCtx, mApp, IpBikeApplication.getBikeId(), false);
        IpBikeApplication.sBikeData = mData;
        setFilterFromId( IpBikeApplication.getBikeId() );

        // Seeds altitude from the last GPS altitude cached in onCreate or by an earlier fix.
        mData.mPressureToAltitude.SetGpsAltitude(mGpsAltitude);

        if (IpBikeApplication.sFakeEnabled) {
            FakeInit();
        }

        mLocFilter = new LocationFilter(0);
        // GPS is requested every 1000 ms with a minimum distance of 0 when a location manager
        // exists, GPS is enabled and the bike is not indoors. A permission or missing-provider
        // error drops mLocationManager so later code skips GPS.
        if( ( mLocationManager != null) && ( IpBikeApplication.isGpsEnabled() ) && (!IpBikeApplication.sIndoors)  ) {
            try {
                Logger.info("Starting GPS");
                try {
                    // Min distance is zero so updates keep coming for a stationary rider.
                    mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000L , 0.0f, mLocationListener);
                } catch (java.lang.SecurityException ex) {
                    Logger.error("IpBikeMainService::startUp requestLocationUpdates Permission issue:", ex);
                    AnaliticsWrapper.caughtExceptionHandeler( ex, "IpBikeMainService","startUp",null );
                    mLocationManager = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.warn("Failed to start GPS.  Probobly don't have one...", e);
                mLocationManager = null;
            }
        } else {
            Logger.info("GPS_IDE not starting gps mLocationManager {} IpBikeApplication.isGpsEnabled() {} IpBikeApplication.sIndoors {}",mLocationManager,IpBikeApplication.isGpsEnabled(),IpBikeApplication.sIndoors);
        }

        // Setup broad cast receiver.
        mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.STILL_ALIVE");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_POWER");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.HR");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.HRM_CAPS");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.TEMPERATURE");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.MUSCLE_OXYGEN");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.FOOT_POD");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_READY");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_NOT_READY");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.FEC_CAPS");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.SUSPENSION");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.SHIFTING");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_LIGHT");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_LIGHT_CAPS");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_RADAR");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_RADAR_STATE");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.WIND_SPEED");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.CYCLING_DYNAMICS_EVENT");
        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.CORE_TEMP_EVENT");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.TP_EVENT");

        mStatusIntentFilter.addAction("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");

        // Passing mHandler makes onReceive run on the service thread, and RECEIVER_EXPORTED lets
        // broadcasts from the separate sensor manager app reach it.
        mCtx.registerReceiver(mReceiver, mStatusIntentFilter,null,mHandler,Context.RECEIVER_EXPORTED);
        Logger.info("registerReceiver for actions.");
        if( mReceiverWriter != null ) {
            long systemTime = SystemClock.elapsedRealtime();
            mReceiverWriter.format("%s;registerReceiver\n",systemTime);
        }

        // The sensor manager is told which app is registering; in fake mode a different
        // registration action is used, and sNoTelephony adds flags 1.
        if (!IpBikeApplication.sNoSensorManager) {
            Intent intent = null;
            if (IpBikeApplication.sFakeEnabled) {
                intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER");
            } else {
                intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT");
                intent.putExtra("api_version", 70656);
            }
            intent.putExtra("name","IpBike");
            if (IpBikeApplication.sNoTelephony) {
                intent.putExtra("flags", 1);
            }
            ComponentName agreedApiCompo = startIpSensorManService(
                    this, intent);
            // A null result means the start threw. When the device is capable and not GPS-only but
            // the manager package is missing, clients get MSG_NO_MANGER after one second.
            if (agreedApiCompo == null) {
                Logger.warn("Failed to start AntPlusSensorManager");
                if (IpBikeApplication.sHasAnt && !IpBikeApplication.sGpsOnly) {
                    Logger.warn("AntPlusSensorManager capable. IpBikeApplication.sGpsOnly {} IpBikeApplication.sHasIpSensorManPackage {}",IpBikeApplication.sGpsOnly,IpBikeApplication.sHasIpSensorManPackage);
                    if (!IpBikeApplication.sHasIpSensorManPackage) {
                        // IpSensorMan package is not installed.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(MSG_NO_MANGER);
                            }
                        }, 1000);
                    }
                }
            } else {
                Logger.info("AntPlusSensorManager is :{}", agreedApiCompo.flattenToShortString());
            }
        } else {
            Logger.info("AntPlusSensorManager is not being started due to user setting.");
        }

        AutoStartInit();

        // mTask starts here and keeps reposting itself until shutdown removes it.
        mHandler.post(mTask);

        // At most one live tracking uploader is created, chosen by settings, and shared through
        // IpBikeApplication.
        if (IpBikeApplication.sRkLiveUpdate) {
            mLiveUpdater = new RkLiveUpdater(mCtx,mData.mAccDate[1].mId);
        } else if (IpBikeApplication.sCustomLivetrackingUpdate) {
            LivetrackingUpdater.setCustom(true);
            mLiveUpdater = new LivetrackingUpdater(mCtx,mData.mAccDate[1].mId);
        } else {
            mLiveUpdater = null;
        }
        IpBikeApplication.sLiveUpdater = mLiveUpdater;
        m_sensors_going = true;
        m_sensor_timout = 40;
        showNotification();

        // The state changes only after everything above has started, so commands checked against
        // SERVICE_ON see a session that is ready.
        IpBikeApplication.setMainState( IpBikeApplication.MyMainState.SERVICE_ON);
        if( do_start ) {
            send( MSG_SENSOR_READY );

            if( ( IpBikeApplication.sStartSensorMesg != null ) && ( !IpBikeApplication.sStartSensorMesg.contentEquals("") ) ) {
                mApp.talkingToast( IpBikeApplication.sStartSensorMesg ,true);
            }
        }
        mApp.saveGlobalState();
        Logger.trace("startup exiting");
    }

    /**
     * Undoes startUp: it stops mTask, live tracking, the volume change, trip files, the receiver,
     * sensors, GPS and the manager registration. It then moves SERVICE_ON to IDLE or TRIP_ACTIVE
     * to TRIP_PAUSED, and tells clients MSG_SENSOR_NOT_READY 3 seconds later.
     */
    public void shutdown() {
        Logger.info("shutdown()");
        mHandler.removeCallbacks(mTask);

        if (mLiveUpdater != null) {
            mLiveUpdater.doShutdown();
            mLiveUpdater = null;
            IpBikeApplication.sLiveUpdater = null;
        }

        resetVolume();
        closeAllLogging();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is logged and ignored.
        try {
            // Throws if the receiver is not registered.
            mCtx.unregisterReceiver(mReceiver);
            Logger.info("unregisterReceiver for actions.");
            if( mReceiverWriter != null ) {
                long systemTime = SystemClock.elapsedRealtime();
                mReceiverWriter.format("%s;unRegisterReceiver\n",systemTime);
            }
        } catch (IllegalArgumentException e) {
            Logger.warn("shutdown unregisterReceiver error",e);
            AnaliticsWrapper.caughtExceptionHandeler( e, "IpBikeMainService","shutdown unregisterReceiver error",null );
        }

        if (mData != null) {
            // this will stop the sensors.
            mData.StopSensors();
        }

        if( mLocationManager != null ) {
            // stop the gps.
            mLocationManager.removeUpdates(mLocationListener);
            // no fix now.
            if( IpBikeApplication.sLastLocation != null ) {
                IpBikeApplication.sLastLocation.setAccuracy(0);
            }
        }
        if (!IpBikeApplication.sNoSensorManager) {
            Intent intent = null;
            if (IpBikeApplication.sFakeEnabled) {
                intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER");
            } else {
                intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT");
            }
            intent.putExtra("name", getString(R.string.app_name));

            IpBikeMainService.startIpSensorManService(this, intent);
        } else {
            Logger.info("AntPlusSensorManager is not being stopped due to user setting.");
        }
        m_sensors_going = false;
        mAntSensorsSetup = false;
        // Other states are left as they are, so StopTrip's earlier change to SERVICE_ON or IDLE is
        // adjusted here only from SERVICE_ON.
        switch (IpBikeApplication.getMainState() ) {
            case SERVICE_ON:
                IpBikeApplication.setMainState( IpBikeApplication.MyMainState.IDLE );
                break;
            case TRIP_ACTIVE:
                IpBikeApplication.setMainState( IpBikeApplication.MyMainState.TRIP_PAUSED );
                break;
            default:
                break;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.info("delayed send  MSG_SENSOR_NOT_READY");
                send( MSG_SENSOR_NOT_READY );
            }
        }, 3000);

        showNotification();

        mApp.saveGlobalState();
    	Logger.info("Service_ShutDown");
    }

    /**
     * Returns true at the first bike that is not GPS-only, does not have flag bit 64, and has
     * every sensor column equal to 0.
     */
    protected boolean haveNewBike( ) {
        ContentResolver cr = mCtx.getContentResolver();
        // Bit 64 of general_flags excludes a bike, and IFNULL treats a missing flags value as none
        // set.
        String bike_selector = "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))";

        Cursor cb = cr.query( IpBikeDbProvider.CONTENT_URI_BIKE_INFO , BikesList.PROJECTION,  bike_selector, null, "_id DESC" );
        if( cb != null ) {
            int count = cb.getCount();
            cb.moveToFirst();
            for( int i = 0; i < count ;i++ ) {
                int mSpeedId = cb.getInt(3);
                int mCadenceId = cb.getInt(4);
                int mPowerId = cb.getInt(5);
                int mHrId = cb.getInt(6);
                int mFootPodId = cb.getInt(7);
                int bike_id_1 = cb.getInt(22);
                int bike_id_2 = cb.getInt(23);
                int bike_id_3 = cb.getInt(24);
                int bike_id_4 = cb.getInt(25);
                int bike_id_5 = cb.getInt(26);
                int bike_id_6 = cb.getInt(27);
                int bike_id_7 = cb.getInt(28);

                // A bike with no sensor ids set is a new bike.
                int total_id_count;
                // The OR of all the ids is 0 only when every one of them is 0.
                total_id_count = mSpeedId | mCadenceId | mPowerId | mHrId | mFootPodId |
                        bike_id_1 | bike_id_2 | bike_id_3 | bike_id_4 |
                        bike_id_5 | bike_id_6 | bike_id_7;
                if (0 == total_id_count) {
                    cb.close();
                    return true;
                }
                cb.moveToNext();
            }
            cb.close();
        }
        return false;
    }

    /**
     * Finds which stored bikes list this sensor. One match selects that bike; several prefer the
     * current bike and otherwise ask clients via MSG_CHOOSE_BIKE. With no match, the first bike
     * with no sensors is selected and the sensor id is written into the column for its type on the
     * bike at mBikeIndex, which an earlier call may have chosen. Selection only happens while
     * mNeedBikeId is true.
     */
    protected void findBikeTripIdFromSensorId(int sensorId, int type) {
        Cursor cur = null;
        int count;
        int id = 0;
        int matches = 0;
        int bikeId = -1;
        int currentBikeIndex = -1;
        int lastBikeIndex = -1;
        cur = mCtx.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))", null, "_id DESC");
        if (cur != null) {
            count = cur.getCount();
            cur.moveToFirst();
            for (;id<count;id++) {
                int speedId = cur.getInt(3);
                int candenceId = cur.getInt(4);
                int scId = cur.getInt(5);
                int powerId = cur.getInt(6);
                bikeId = cur.getInt(0);
                int footPodId = cur.getInt(7);
                int fecId = cur.getInt(22);

                int susId = cur.getInt(23);
                int shiftId = cur.getInt(24);
                int lightId = cur.getInt(25);
                int radarId = cur.getInt(26);
                int rdId = cur.getInt(27);
                int tireId = cur.getInt(28);

                // A bike matches when any of its sensor columns, including the combined
                // speed-cadence one, equals the sensor id.
                if (sensorId == speedId |  sensorId == candenceId | sensorId == powerId | sensorId == scId | sensorId==footPodId | sensorId==fecId |
                        sensorId==susId | sensorId==shiftId | sensorId==lightId | sensorId==radarId | sensorId==rdId | sensorId==tireId) {
                    Logger.info("Found sensor id :{} in bike :{}",sensorId,bikeId);
                    matches += 1;
                    lastBikeIndex = id;
                    // Remembers the match that is also the bike already in use, which is preferred
                    // when several bikes share the sensor.
                    if (IpBikeApplication.getBikeId() == bikeId) { // it is the current bike.
                        currentBikeIndex = id;
                    }
                }
                cur.moveToNext();
            }
            if (matches>0) {

                // A single match is selected with a toast; nothing is written to the database,
                // since the bike already lists the sensor.
                if (matches == 1) {
                    if (mNeedBikeId) {
                        setBikeFromCursor(cur, lastBikeIndex,true);
                        mBikeIndex = lastBikeIndex;
                        mNeedBikeId = false;
                    }
                    cur.close();
                    return;
                } else { // more than 1 match. do pick bike
                    // Several matches are selected without a toast: the current bike if it is
                    // among them, otherwise the last matching row, with the chooser re-armed.
                    if (mNeedBikeId) {
                        if (currentBikeIndex >= 0) {
                            setBikeFromCursor(cur, currentBikeIndex,false);
                            mBikeIndex = currentBikeIndex;
                        } else {
                            // not the current bike so let the chooser run again.
                            mDoneBikeChooser = false;
                            setBikeFromCursor(cur, lastBikeIndex,false);
                            mBikeIndex = lastBikeIndex;
                        }
                        mNeedBikeId = false;
                    }
                    cur.close();
                    // The chooser is asked at most once, with the sensor id in arg1 so the client
                    // can show the bikes that have it.
                    if (!mDoneBikeChooser) {
                        mDoneBikeChooser = true;
                        Logger.info("Doing bike chooser for :{} bikes", matches);
                        // ask for the bike chooser
                        sendValue(MSG_CHOOSE_BIKE, sensorId);
                    }
                    return;
                }
            }

            // no bike has this sensor, so try to add it to a bike with no sensors in it
            if (id == count) {
                // look for empty db bike
                cur.moveToFirst();
                // Looks for a bike row with no sensor ids at all to take the new sensor.
                for (int i = 0;i<count;i++) {
                    int speedId = cur.getInt(3);
                    int candenceId = cur.getInt(4);
                    int scId = cur.getInt(5);
                    int powerId = cur.getInt(6);
                    int footPodId = cur.getInt(7);
                    int fecId = cur.getInt(22);
                    int susId = cur.getInt(23);
                    int shiftId = cur.getInt(24);
                    int lightId = cur.getInt(25);
                    int radarId = cur.getInt(26);
                    int rdId = cur.getInt(27);
                    int tireId = cur.getInt(28);

                    if ((speedId | candenceId | powerId | scId | footPodId | fecId | susId | shiftId| lightId | radarId | rdId | tireId) == 0) {
                        int totalsId = cur.getInt(8);
                        Logger.info("Found empty bike :{} Totals :{}",i,totalsId);
                        if (mNeedBikeId) {
                            mBikeIndex = i;
                            mNeedBikeId = false;
                            setBikeFromCursor(cur, i,true);
                        }
                        break;
                    }
                    cur.moveToNext();
                }
            }


            // mBikeIndex is a cursor position; since every call runs the same query and order, it
            // still refers to the same bike unless bikes were added or removed.
            if (mBikeIndex >= 0) {
                cur.moveToPosition(mBikeIndex);
                long rowId = cur.getLong(0);
                ContentValues values = new ContentValues();
                // Maps the sensor type to the bike column that stores it; types without a case,
                // such as heart rate, are only logged.
                switch (type) {
                    case 11:
                        values.put("power_id", sensorId);
                        break;
                    case 17:
                        values.put("trainer_id", sensorId);
                        break;
                    case 30:
                        values.put("running_dynamics_id", sensorId);
                        break;
                    case 40:
                        values.put("radar_id", sensorId);
                        break;
                    case 48:
                        values.put("tire_id", sensorId);
                        break;
                    case 116:
                        values.put("suspension_id", sensorId);
                        break;
                    case 34:
                        values.put("shifter_id", sensorId);
                        break;
                    case 35:
                        values.put("lights_id", sensorId);
                        break;
                    case 121:
                        values.put("sc_id", sensorId);
                        break;
                    case 122:
                        values.put("cadence_id", sensorId);
                        break;
                    case 123:
                        values.put("speed_id", sensorId);
                        break;
                    case 124:
                        values.put("foot_pod_id", sensorId);
                        break;
                    default:
                        Logger.warn("Add sensor id :{} to bike id :{} type :{} is unkown!!",sensorId,rowId,type);
                        break;
                }
                if (values.size()>0) {
                    Logger.info("Adding sensor id :{} to bike id :{} type :{}",sensorId,rowId,type);
                    getContentResolver().update(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO,
                        rowId), values, null, null);
                }
            }
            cur.close();
        }
    }

    public void setBikeRandom() {
        Cursor cur = null;
        int count = 0;

        cur = mApp.getContentResolver().query(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, BikesList.PROJECTION,
                "((IFNULL(general_flags, 0) & 64 ) == 0 )", null, null);
        if (cur != null) {
            count = cur.getCount();
            // Picks a uniformly random bike among those without flag bit 64; used by fake mode.
            int bikeIndex = mRandom.nextInt(count);
            setBikeFromCursor(cur, bikeIndex, true);
            cur.close();
        }
    }
    /**
     * Positions the cursor on row bikeIndex and applies that bike: stats id, stored sensor ids,
     * filter settings, the flag bits, GPS on or off, wheel size and unit settings, then trainer
     * configuration. With toast true, clients get MSG_SET_BIKE and the bike name is spoken.
     */
    public void setBikeFromCursor(Cursor cur, int bikeIndex,boolean toast) {
        // moveToFirst followed by move(bikeIndex) lands on the same row as
        // moveToPosition(bikeIndex).
        cur.moveToFirst();
        cur.move(bikeIndex);

        // Unreadable columns fall back to flags 0, trip id 1 and stats id 0.
        int flags = 0;
        try {
            flags = cur.getInt(20);
        } catch(Exception e) {

        }
        int tripId = 1;
        try {
            tripId = cur.getInt(8);
        } catch(Exception e) {

        }
        int ids_id = 0;
        try {
            ids_id = cur.getInt(21);
        } catch(Exception e) {

        }
        boolean perBikeStats=false;
        // Bit 0x10 keeps the bike's own stats id; otherwise the global dated stats id replaces it.
        if ((flags & 0x10) == 0x10) {
            // Flag bit 0x10 keeps this bike's own stats id; otherwise the global dated stats id is
            // used.
            perBikeStats = true;
        } else {
            ids_id = IpBikeApplication.sGlobalDatedStatsId;
        }
        // try to fetch known bike sensors.
        try {
            mBikeSpeedId = cur.getInt(3);
            mBikeCadenceId = cur.getInt(4);
            mBikePowerId = cur.getInt(6);
            mBikeFootPodId = cur.getInt(7);
            mBikeFecId = cur.getInt(22);
            mBikeSusId = cur.getInt(23);
            mBikeShiftId = cur.getInt(24);
            mBikeLightId = cur.getInt(25);
            mBikeRadarId = cur.getInt(26);
            mBikeRDId = cur.getInt(27);
            mBikeTireId = cur.getInt(28);

            // The combined speed-cadence column backs up an empty speed or cadence column, so a
            // bike with one combined sensor matches both slots.
            int scId = cur.getInt(5); // backup if regular speed cadence ids empty

            if (mBikeSpeedId == 0) {
                mBikeSpeedId = scId;
            }
            if (mBikeCadenceId == 0) {
                mBikeCadenceId = scId;
            }

            Logger.info("Bike sensor ids. sp:{} ca:{} po:{} fp:{} fe:{} su:{} sh:{} li:{} ra:{} rd:{} tire:{}", mBikeSpeedId,mBikeCadenceId,mBikePowerId,mBikeFootPodId,mBikeFecId,mBikeSusId,mBikeShiftId,mBikeLightId,mBikeRadarId,mBikeRDId,mBikeTireId);
        }
        catch (Exception e) {
            Logger.warn("failing to get bike sensor ids",e);
        }

        IpBikeApplication.setBikeTripId(tripId);
        IpBikeApplication.setBikeId(cur.getInt(0),ids_id);
        // pick filter here...
        setFilterFromCursor(cur,bikeIndex);

        // Flag bit 0 sets GPS over foot pod, bit 1 indoors, bit 2 sGenerateVp and bit 5 (0x20)
        // gear estimation.
        IpBikeApplication.sGpsOverFootPod = (flags & 1) == 1;
        if (IpBikeApplication.sGpsOverFootPod) {
            // With GPS over foot pod, a speed slot held by the foot pod is cleared so GPS-derived
            // speed is used; otherwise a chosen foot pod becomes the speed source.
            if (mSpeedId == mFootPodId) {
                mSpeedId = 0; // use gps speed instead of the foot pod
                Logger.info("Over-riding Footpod speed with gps");
            }
        } else {
            if (mFootPodId != 0) mSpeedId = mFootPodId;
        }

        IpBikeApplication.sIndoors = (flags & 2) == 2;

        IpBikeApplication.sGenerateVp = (flags & 4) == 4;

        IpBikeApplication.sEstimateGear = (flags & 0x20) == 0x20;

        Logger.info("gf :{} mSpId :{} mFpId :{} sGpsOverFp :{} sIndoors :{} per_bike_stats :{} bds_id :{}"
                        ,flags,mSpeedId,mFootPodId,IpBikeApplication.sGpsOverFootPod,IpBikeApplication.sIndoors,perBikeStats,ids_id);
        // Indoors, GPS updates stop, the cached position is zeroed, GPS is marked unavailable and
        // clients are told.
        if (IpBikeApplication.sIndoors) {
            mGpsLatitude = 0.0;
            mGpsLongitude = 0.0;
            if (mLocationManager != null) {
                try {
                    Logger.info("Stopping gps location updates as indoors.");
                    mLocationManager.removeUpdates(mLocationListener);
                    if (IpBikeApplication.sLastLocation != null) {
                        IpBikeApplication.sLastLocation.setAccuracy(0.0f);
                    }
                    IpBikeApplication.setGpsAvailable(false);
                    send(MSG_ADD_SENSORS);
                } catch (Exception e) {
                    Logger.error("Stopping location updates exception", e);
                }
            }
        } else {
            // Outdoors with GPS enabled, updates are requested again, every 1000 ms with no
            // minimum distance.
            if (IpBikeApplication.isGpsEnabled()) {
                if (mLocationManager != null) {
                    Logger.info("set bike starting gps.");
                    try {
                        mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000,0, mLocationListener);
                    } catch(SecurityException e) {
                        Logger.error("IpBikeMainService::setBikeFromCursor requestLocationUpdates Permission issue:",e);
                        AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "setBikeFromCursor", null);
                        mLocationManager = null;
                    }
                }
            }
        }


        // preserve last selected bike
        SharedPreferences sharedPref =  getSharedPreferences("IpBikePrefs",0);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The wheel size text is stored as given; when it cannot be parsed, 2070 mm is used.
        IpBikeApplication.sBikeWheelSize = cur.getString(2);
        editor.putInt("sBikeTripId", IpBikeApplication.getBikeTripId());
        editor.putInt("sBikeId", IpBikeApplication.getBikeId());
        editor.putString("sBikeWheelSize", IpBikeApplication.sBikeWheelSize);
        IpBikeApplication.setBikeWheelSizeMm(IpBikeApplication.MyStringToInt(IpBikeApplication.sBikeWheelSize, 2070));
        SharedPreferencesCompat.apply(editor);
        String bikeName = cur.getString(1);
        Logger.info("Bike is: {} Wheel mm: {}", bikeName,IpBikeApplication.sBikeWheelSize);
        if (mData != null) {
            mData.setBikeId(IpBikeApplication.getBikeId(),IpBikeApplication.getBikeTripId(), IpBikeApplication.getBikeDataStatsId());
        }

        UnitsHelperBase.setPrefs(IpBikeApplication.getBikeWheelSizeMm(), IpBikeApplication.getSpeedUnits(),
                IpBikeApplication.sAltitudeUnits, IpBikeApplication.sInclineUnits,
                IpBikeApplication.sTimeUnits, IpBikeApplication.sTimeSep,
                IpBikeApplication.sHrUnits, IpBikeApplication.sTempUnits,
                IpBikeApplication.sWeightUnits, IpBikeApplication.sWbalUnits,
                IpBikeApplication.sPowerUnit, IpBikeApplication.sPressureUnits,
                IpBikeApplication.getHrMax(), IpBikeApplication.getPowerFTP(), IpBikeApplication.sBikeCP
        );

        // configure fec with the bike:
        //      user weight
        //      bike weight
        //      wheel size

        if (mFecId>0) {
            // Wheel size in mm divided by 1000 gives metres, so 2096 becomes 2.096; bike weight
            // defaults to 10 when its column cannot be read.
            float wheel_circ = ((float) IpBikeApplication.getBikeWheelSizeMm()) / 1000.0f;
            float bike_w =  10.0f;
            try {
                bike_w         = cur.getFloat(16);
            } catch (Exception e) {

            }

            // The trainer is configured with rider weight, bike weight and wheel circumference;
            // gear_ratio -1 is sent as is.
            Intent max = new Intent("com.welmelio.android.IpAntMan.action.SET_BIKE_CONFIG");
            max.putExtra("bd_id", mFecId);
            max.putExtra("user_weight", IpBikeApplication.sRiderWeight);
            max.putExtra("bike_weight", bike_w);
            max.putExtra("wheel_circumferance", wheel_circ);
            max.putExtra("gear_ratio", -1.0f);

            startIpSensorManService(this,max);
            Logger.info("Fec doing user configuration based on bike user Weight:{} Bike Weight:{} Wheel Circ:{}",IpBikeApplication.sRiderWeight,bike_w,wheel_circ);
        }

        if (toast) {
            sendValue(MSG_SET_BIKE, IpBikeApplication.getBikeId());
            mApp.talkingToastNoFlush(cur.getString(1),false);

            // Live tracking
            if (mLiveUpdater != null) {
                // Live tracking needs mobile data.
                if (!isMobileDataEnabled()) {
                    // Live tracking on a device with mobile data off gets a warning that is not
                    // offered for support.
                    sendErrorNoSupport("Livetracking",getString(R.string.warning_livetracking_not_indoors_no_data));
                }
            }
        }
    }

    /**
     * Reads the mobile_data setting from Settings.Global on Android 4.2 and later and from
     * Settings.Secure before that; a missing value counts as enabled.
     */
    public boolean isMobileDataEnabled(){
        boolean mobileDataEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mobileDataEnabled = Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1;
        } else {
            mobileDataEnabled = Settings.Secure.getInt(getContentResolver(), "mobile_data", 1) == 1;
        }
        return mobileDataEnabled;
    }

    public void setFilterFromCursor(Cursor cur,int bikeIndex) {
        cur.moveToFirst();
        cur.move(bikeIndex);

        // Pace mode is cleared first, so an unreadable column leaves speed mode.
        IpBikeApplication.setPaceNotSpeed(false);
        try {
            int paceFlag = cur.getInt(13);
            IpBikeApplication.setPaceNotSpeed( (paceFlag != 0) );
        } catch (Exception e) {}

        int filter_level = 1;
        try {
            filter_level = cur.getInt(12);
        } catch (Exception e) {}
        mLocFilter.setFilterLevel(filter_level);
        // Levels 0 to 3 map to sGpsFilterValue 1.0, 0.6, 0.33 and 0.15; any other level, or an
        // unreadable column read as level 1, gives 0.6. The location filter gets the raw level.
        switch (filter_level) {
            case 0:
                IpBikeApplication.sGpsFilterValue = 1.0f;
                break;
            case 1:
            default:
                IpBikeApplication.sGpsFilterValue = 0.6f;
                break;
            case 2:
                IpBikeApplication.sGpsFilterValue = 0.33f;
                break;
            case 3:
                IpBikeApplication.sGpsFilterValue = 0.15f;
                break;
        }
        Logger.trace("sGpsFilterValue :{}",IpBikeApplication.sGpsFilterValue);

        try {
            mFpSpeedScale = cur.getFloat(19);
        } catch (Exception e) {
            Logger.error("COLUMN_INDEX_SPEED_FACTOR",e);
        }
        // A scale outside 0.3 to 3.0 is logged and reset to 1.0, so a factor of 5 from a bad row
        // becomes 1.0.
        if ((mFpSpeedScale < 0.3f) | (mFpSpeedScale > 3.0f)) {
            Logger.error("setFilterFromCursor mFpSpeedScale out of range :{}",mFpSpeedScale);
            mFpSpeedScale = 1.0f;
        }
    }

    private void StopTripLogging() {
        // close any outstanding logging.
        closeAllLogging();
    }

    /**
     * Flushes and closes the .ipp stream and closes the GPS detail writer, nulling both so later
     * writes skip them; a close error still drops the streams.
     */
    private void closeAllLogging() {

        if (mIppFile != null) {
            try {
                mIppFile.flush();
                mIppFile.close();
                mIppFile = null;
            } catch (IOException e) {
                Logger.error("File error : .ipp", e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "closeAllLogging File error : .ipp", null);
                mIppFile = null;
                mIppFilStream = null;
            }
        }


        if (mGpsWriter != null) {
            mGpsWriter.close();
            mGpsWriter = null;
        }

    }
    void closeReceiverLogging() {
        if (mReceiverWriter != null) {
            mReceiverWriter.close();
            mReceiverWriter = null;
            // If the log is nearly empty delete it
            if (mReceiverFile.length()<100) {
                // A receiver log under 100 bytes holds little beyond registration lines and is
                // deleted.
                mReceiverFile.delete();
            }
        }
    }

    public void deleteAllLogging() {
        closeAllLogging();
        if(mData != null ) {
            File file = null;
            // The .ipp file for mData's current log name is handed to the application's delayed
            // delete.
            file = IpBikeApplication.GetLoggingFile(".ipp", mData.getLogFileName(), false);
            mApp.delayedDeleteFile(file);
        }
    }

    /**
     * Opens the trip's .ipp file for appending. An empty file gets a header and count 0; an
     * existing one has its record count derived from its size, so resumed trips keep numbering. If
     * the header were 64 bytes and records 32, a 3264-byte file would hold (3264 - 64) / 32 = 100
     * records.
     */
    private void openAllLogging() {
        // open .ipp file
        mIppFile = OpenLoggingFileBin(".ipp");
        if (mIppFile != null) {
            try {
                if (mIppFilStream.getChannel().size() == 0) {
                    // add .ipp file header
                    if(!RecordItem.writeIppHeader(mIppFile, System.currentTimeMillis())) {
                        Logger.error("File header error : .ipp");
                        try { mIppFile.close(); } catch (IOException ignored) { }
                        mIppFile = null;
                    }
                    mIppCount = 0;
                } else {
                    // The size is read from the raw stream's channel, which does not include bytes
                    // still buffered in mIppFile.
                    int ippRecordSize = RecordItem.getIppRecordSize();
                    int ippHeaderSize = RecordItem.getIppHeaderSize();
                    // records already in the file, after the header
                    mIppCount = (int)((mIppFilStream.getChannel().size() - ippHeaderSize ) / ippRecordSize );
                }
                // mData gets the record count so its plot points line up with the records in the
                // file.
                if(mData != null) {
                    mData.setPlotPoint(mIppCount);
                }
            } catch (IOException e) {
                Logger.error("File error : .ipp",e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "openAllLogging File error : .ipp", null);
                try { mIppFile.close(); } catch (IOException ignored) { }
                mIppFile = null;
            }
        }

        BufferedOutputStream buffStream = null;

        // GPS detail
        mGpsFile = null;
        // GPS detail logging writes a new temporary CSV file each time, only when enabled.
        if (IpBikeApplication.sLogGpsDetails) {
            mGpsFile = IpBikeApplication.GetNewTempFile(".csv", "gps_detail");
        }
        if (mGpsFile != null) {
            // Open csv file, overwriting any existing content.
            FileOutputStream filStream;
            try {
                filStream = new FileOutputStream(mGpsFile, false);
                buffStream = new BufferedOutputStream(filStream);
                Logger.debug("OpenLoggingFile :{}", mGpsFile.getPath());

            } catch (IOException e) {
                buffStream = null;
                Logger.error("File error :{}",mGpsFile.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "ipBikeMainService", "gpsfile error open",new String[]{"mGpsFile.getPath :" + mGpsFile.getPath()});
            }
        }

        mGpsWriter = null;
        if (buffStream != null) {
            mGpsWriter = new PrintWriter(buffStream);
        }

    }

    void openReceiverLogging() {
        BufferedOutputStream buffStream = null;
        // receiver detail
        if (IpBikeApplication.sLogReceiverDetails) {
            // The receiver log is created once per service in onCreate when enabled, and closed in
            // onDestroy.
            mReceiverFile = IpBikeApplication.GetNewTempFile(".csv", "receiver_detail");
        }
        if (mReceiverFile != null) {
            // Open csv file, overwriting any existing content.
            FileOutputStream filStream;
            try {
                filStream = new FileOutputStream(mReceiverFile, false);
                buffStream = new BufferedOutputStream(filStream);
                Logger.debug("OpenLoggingFile :{}", mReceiverFile.getPath());

            } catch (IOException e) {
                buffStream = null;
                Logger.error("File error :{}",mReceiverFile.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "ipBikeMainService", "receiverfile error open",new String[]{"mReceiverFile.getPath :" + mReceiverFile.getPath()});
            }
        }

        mReceiverWriter = null;
        if (buffStream != null) {
            mReceiverWriter = new PrintWriter(buffStream);
        }

    }

	// /////////////////////
	// logging file
	// /////////////////////
	private DataOutputStream OpenLoggingFileBin(String path) {
		// Returns null when mData is missing or the file cannot be opened, and then mIppFile stays
		// null and records are not written. mIppFilStream is kept for size checks; the data stream
		// wraps it in an 8 KB buffer.
		DataOutputStream stream = null;
		File file = null;
		if (mData != null) {
			file = IpBikeApplication.GetLoggingFile(path, mData.getLogFileName(), false);
			Logger.info("OpenLoggingFileBin using filename '{}'", mData.getLogFileName());
		} else {
			Logger.warn("OpenLoggingFileBin mData is null");
		}
		if (file != null) {
			try {
				// Opened in append mode, so resuming a trip adds to the existing file.
				mIppFilStream = new FileOutputStream(file, true);
				stream = new DataOutputStream(new BufferedOutputStream(mIppFilStream, 8192));
				Logger.debug("OpenLoggingFileBin :{}", file.getPath());
			} catch (IOException e) {
				Logger.error("File error :{}", file.getPath(), e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "OpenLoggingFileBin File error",
						new String[] { "fi.getPath :" + file.getPath() });
			}
		}
		return stream;
	}

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returns the binder of the messenger whose handler runs on the service thread.
		return mMessenger.getBinder();
	}

	// /////////////////////////
	// notifications
	// /////////////////////////
	private void showNotification() {
		// Text: active while counting seconds, paused once some seconds have been counted, idle
		// before any. Because the notification object is only built once, later calls reuse the
		// first text.
		String text = "";
		// Both thread and sensors needed for notification
		if (mThreadAlive && m_sensors_going) {
			if (m_paused) {
				if (mTimeTick != 0) {
					text = getString(R.string.paused);
				} else {
					text = getString(R.string.idle);
				}
			} else {
				text = getString(R.string.active);
			}
			Logger.debug("Service_showNotification {}", text);

			// The PendingIntent to launch our activity if the user selects this
			// notification
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DisplayActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			// Set the info for the views that show in the notification panel.
			int icon = R.drawable.ic_stat_notify_ipbike_colour; // the icon to show in
			// the status bar
			CharSequence tickerText = text;
			if ( mNotification == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					String NOTIFICATION_CHANNEL_ID = createChannel();

					mNotification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.app_name)).setSmallIcon(icon)
							.setContentText(tickerText).setContentIntent(contentIntent).build();

				} else {
					mNotification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name)).setSmallIcon(icon)
							.setContentText(tickerText).setContentIntent(contentIntent).build();
				}
			}
			// The notification id R.string.app_name matches the cancel in onDestroy.
			startForeground(R.string.app_name, mNotification);
		} else {
			Logger.debug("Service_showNotification Thread not alive or sensors not going.");
			if (mNM != null) {
				Logger.debug("canceling notification.");
				// Dropping foreground status also removes the notification.
				stopForeground(true);
			}
		}
	}

	/**
	 * The channel uses low importance with lights off; creating it again with the same id is
	 * harmless, so each first build can call this.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	@NonNull
	private synchronized String createChannel() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String name = getString(R.string.main_service_notification_name);


		String NOTIFICATION_CHANNEL_ID = "IpBikeMainService";
		@SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

		// Configure the notification channel.
		mChannel.enableLights(false);
		if ( mNotificationManager != null ) {
			mNotificationManager.createNotificationChannel(mChannel);
		}
		return NOTIFICATION_CHANNEL_ID;
	}

	// //////////////////
	// update data
	// //////////////////
	public synchronized void doSecondTick(int seconds) {
		 // Adds the counted seconds and passes them to mData first. Recording, live tracking,
		 // flushing, auto stop, timers and distance-based speech only run for 1 to 4 seconds; a
		 // larger catch-up after resume only advances time. A count of 2 to 4 still writes a
		 // single record.
		 mTimeTick += seconds;
		 mData.TimeEvent(seconds);

		if ((seconds >= 1) && (seconds < 5)) {
			RecordItem item = new RecordItem();
			item.initFrom(mData);
			 if (mIppFile != null) {
			
					// Each record is built from the current mData values; the plot point count
					// rises even if the write fails.
					if (item.WriteToIppFile(mIppFile, 0, 0) == false) {
						Logger.error("Ipp file write error");
					}
					// write ipp to plot file
					mIppCount++;
					mData.setPlotPoint(mIppCount);
			
				}
			
			
				// Tell live server to update if needed
				if ( mLiveUpdater != null ) {
					if ( !m_paused ) {
						mLiveUpdater.addRecord(item);
					}
				}

				// flushData runs once the counter reaches zero, about every 60 records.
				mFushCounter--;
				if (mFushCounter <= 0) {
			
					mFushCounter = 60;
			
					flushData();
			
				}
			
				// check for auto pause due to inactivity
				AutoStopTimeCheck(seconds);

				// app time messages
				for (int i = 0; i < 3; i++) {
					// Each enabled timer counts down. At exactly 6 seconds left the workout
					// feedback is told, and at zero or below the interval is added back and the
					// timer message spoken: with interval 300 and 1 left, a 2-second tick gives
					// -1, then 299.
					if (IpBikeApplication.sTimerEnable[i]) {
						mMessageTimers[i] -= seconds;
						if (mMessageTimers[i] == 6) {
							if ((mData != null) && (mData.mWorkoutFeedback != null)) {
								mData.mWorkoutFeedback.doMessageTimerFeedback();
							}
						}
						if (mMessageTimers[i] <= 0) {
							mMessageTimers[i] += IpBikeApplication.sTimerInterval[i];
							mApp.talkingToastNoFlush(IpBikeApplication.sTimerMesg[i], false);
						}
					} // end if
				} // end for

			// Tts feedback if needed
			if (mTtsTargetDistance < mData.mAccDate[1].mOrd.getDistanceInt()) {
				// switch the tts source between all data simple and per screen modes
				doTtsFeedback();

				// new distance
				checkTtsNeeded();
			}
		} else {
			Logger.info("doSecondTick out of good range({}) at: {}", seconds, mTimeTick);
		}
	}

	// ///////////////////////
	// fake mode stuff
	// ///////////////////////
	private void FakeInit() {
		// Fake pressure starts between 995 and 1000, then a random bike is chosen and sensors are
		// marked available.
		m_pressure = 1000 - mRandom.nextFloat() * 5.0f;
		mData.mPressureToAltitude.FakePressureSet(m_pressure);

		setBikeRandom();
		IpBikeApplication.setAvalible(true);
		Logger.debug("Service FakeInit setAvalible(true)");

	}

	/**
	 * While the bike is active, fake pressure drifts by up to 0.05 either way each pass, giving a
	 * slowly changing altitude.
	 */
	private void FakeEvents() {
		if (mData.mBikeActive > 0) {
			// fake altitude
			m_pressure += mRandom.nextFloat() * 0.1f - 0.05f;
		}
		mData.mPressureToAltitude.FakePressureSet(m_pressure);
	}

	// ////////////////////////////
	// Gps speed updateing
	// ////////////////////////////
	private void gpsSpeedInit() {
		// Setup starup gps records

		mGpsToSpeedDistance = 0.0f;
		// Clears the leftover distance and filtered speed so synthetic wheel events restart from
		// zero.
		mFilteredSpeed = 0.0f;
	}

	/**
	 * Runs on mHandler for each fix. It updates fix counters and cached fields, then ignores fixes
	 * until one is better than sInitalGpsAccuracy. After that, without a chosen speed sensor, it
	 * turns filtered distance into whole wheel revolutions and broadcasts a BIKE_SPEED event with
	 * bd_id 0, and it also records the route, feeds mData, checks position laps and sends location
	 * and heading to clients.
	 */
	public void myOnLocationChanged(Location location) {
		if (IpBikeApplication.sDebugGpsIssuesEnable) {
			Logger.info("GPS_IDE myOnLocationChanged location {} mGpsFixCount {} mGpsLastFixTime {}", location, mGpsFixCount, mGpsLastFixTime);
		}

		// The count is checked before it is raised, so mGpsWasGood becomes true on the second fix.
		if (!mGpsWasGood) {
			if (mGpsFixCount >= 1) {
				Logger.info("First gps fix received");
				mGpsWasGood = true;
				if (mWasRetrying) {
					Logger.info("Got Gps fix after retry.");
					mApp.talkingToastNoFlush(R.string.gps_good_message, false);
					mWasRetrying = false;
				}
			}
		}

		float location_distance = 0.0f;

		// Any fix, however poor, resets the lost-fix count that mTask uses to restart GPS.
		mGpsFixCount++;

		// gps fixed OK
		mGpsLastFixTime = 0;
		extractGpsLocationDate(location);

		float distance_speed = mGpsSpeed;
		// A chosen running dynamics sensor is sent each fix's GPS speed.
		if (mRDId != 0) {
			Intent sendIntent = new Intent("com.welmelio.android.IpAntMan.action.SET_RD_SPEED");
			sendIntent.putExtra("bd_id", mRDId);
			sendIntent.putExtra("value", distance_speed);
			startIpSensorManService(this, sendIntent);
		}
		// Until one fix meets the accuracy limit, each fix returns here without feeding speed,
		// route or mData. The first good fix also sets altitude from the location, unless a resume
		// just happened.
		if (!mGotGoodFix) {
			if ((location.hasAccuracy()) && (location.getAccuracy() < IpBikeApplication.sInitalGpsAccuracy)) {
				// got good Gps fix
				if (mData != null) {
					if (!m_was_paused) {
						Logger.trace("Setting Altitude");

						if ((mData != null) && (mData.mPressureToAltitude != null)) {
							mData.mPressureToAltitude.initAltitude(location);
						}
					}

					Logger.info("Got good Gps fix accuracy was {}", location.getAccuracy());
					m_was_paused = false;
					mGotGoodFix = true;
					mApp.talkingToast(R.string.gps_good_message, false);
					IpBikeApplication.setGpsAvailable(true);

					send(MSG_ADD_SENSORS);
				}
			} else {
				float accuracy = -1.0f;
				if (location.hasAccuracy()) {
					accuracy = location.getAccuracy();
				}
				Logger.trace("Waiting for better gps fix accuracy {}m need {}m", accuracy, IpBikeApplication.sInitalGpsAccuracy);
				return;
			}
		}

		// GPS only drives speed while no speed sensor is chosen.
		if (mSpeedId == 0) {
			if ((location != null) && (mLastLocation != null)) {
				mLocFilter.insert(location.getLatitude(), location.getLongitude(), distance_speed, true);
				location_distance = (float) mLocFilter.getFilteredDistance();
			}

			// A filtered jump of 1000 or more is not added to the distance.
			if (location_distance < 1000) {
				// accumulate distances
				mGpsToSpeedDistance += location_distance;
			}

			mFilteredSpeed = (float) mLocFilter.getFilteredSpeed();
			// Wheel size in mm divided by 1000 gives metres per revolution. A 2096 mm wheel with
			// 5.0 collected gives 2 revolutions (4.192) and 0.808 carried; at a filtered speed of
			// 4.0 the time is 4.192 / 4.0 * 1024 = 1073 ticks.
			float wheel_size_km = IpBikeApplication.getBikeWheelSizeMm() / 1000.0f;
			int wheel_count = (int) (mGpsToSpeedDistance / wheel_size_km);
			float distance_count = wheel_count * wheel_size_km;
			mGpsToSpeedDistance -= distance_count;
			// time in 1024 ticks
			int time;
			// With speed but less than one revolution, the time for one revolution is sent with a
			// count of 0.
			if (mFilteredSpeed > 0.0f) {
				if (wheel_count > 0) {
					time = (int) ((distance_count / mFilteredSpeed) * 1024.0);
				} else {
					time = (int) (((float) wheel_size_km / mFilteredSpeed) * 1024.0);
				}
			} else {
				// At zero speed a time of 10000 is sent, above the 5000 limit under which the
				// receiver resets auto stop.
				time = 10000;
			}

			// asynchronous send to speedMan
			Intent sendIntent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
			sendIntent.putExtra("count", wheel_count);
			sendIntent.putExtra("time", time);
			sendIntent.putExtra("bd_id", 0);
			// The broadcast reaches this service's own receiver, which treats bd_id 0 as speed
			// input only while no speed sensor is chosen.
			mCtx.sendBroadcast(sendIntent);

		} // end if sSpeedId == 0

		mLastLocation = location;
		// keep a copy in a static place
		IpBikeApplication.sLastLocation = location;
		// Latitude and longitude are scaled to integer millionths of a degree, so 51.5 becomes
		// 51500000.
		IpBikeApplication.sLastLat = (int) (location.getLatitude() * 1E6);
		IpBikeApplication.sLastLon = (int) (location.getLongitude() * 1E6);

		mRoute.add(IpBikeApplication.sLastLat, IpBikeApplication.sLastLon);

		if (mData != null) {
			mData.GpsEvent((int) mGpsAccuracy, mGpsSatteliteCount, (int) (mGpsLatitude * 1E6), (int) (mGpsLongitude * 1E6));
		}

		// position lap, lap mode 3
		if ((IpBikeApplication.getLapMode() == IpBikeApplication.POSITION_LAP) && (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)) {
			// Position laps only run during an active trip in position lap mode.
			float distance = mLastLocation.distanceTo(mPositionLapPosition);
			// A lap fires when, within 30 m of the lap point, a fix is farther away than the
			// previous one, so the closest approach has just passed. mJustDoneLap then blocks
			// further laps until a fix is 30 m or more away.
			if (distance < 30.0f) {
				if ((distance > mLastPositionLapDistance) && (!mJustDoneLap) && (mData != null)) {
					Logger.info("Doing position lap distance {} last distance {}", distance, mLastPositionLapDistance);
					mData.DoLap(LapTrigger.POSITION_LAP);
					mJustDoneLap = true;
				}
			} else {
				mJustDoneLap = false;
			}
			mLastPositionLapDistance = distance;
		}

		if ((mData != null) && (mData.mPressureToAltitude != null)) {
			mData.mPressureToAltitude.SetGpsAltitude(mGpsAltitude);
		}

		// send positions
		sendValues(MSG_UPDATE_LOCATION, (int) (mGpsLatitude * 1E6), (int) (mGpsLongitude * 1E6));
		// Heading goes out only when both speed and bearing are non-zero, as two floats carried as
		// int bits.
		if ((mGpsSpeed != 0.0f) && (mGpsBearing != 0.0f)) {
			if (IpBikeApplication.sDebugGpsIssuesEnable) {
				Logger.info("GPS_IDE sending Heading lat {} lon {} speed {} bearing {}", (int) (mGpsLatitude * 1E6), (int) (mGpsLongitude * 1E6), mGpsSpeed, mGpsBearing);
			}
			sendValues(MSG_UPDATE_HEADING, mGpsSpeed, mGpsBearing);
		}

		// Each fix adds one GPS line to the detail CSV; missing accuracy, bearing or altitude are
		// written as 0.
		if (mGpsWriter != null) {
			float bearing = 0;
			float accuracy = 0;
			double altitude = 0;

			if (location.hasAccuracy()) {
				accuracy = location.getAccuracy();
			}
			if (location.hasBearing()) {
				bearing = location.getBearing();
			}
			if (location.hasAltitude()) {
				altitude = location.getAltitude();
			}

			// <time utc>,<latitude>,<longitude>,<altitude>,<bearing>,<accuracy>,<location_distance>,<speed>,<filtered_speed>,<satellites>
			mGpsWriter
					.format("GPS,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", location.getTime(), location.getLatitude(), location.getLongitude(), altitude, bearing, accuracy, location_distance, distance_speed, mFilteredSpeed, mGpsSatteliteCount);

		}
	}

	private void extractGpsLocationDate(Location location) {
		// keep a live copy
		mGpsLatitude = location.getLatitude();
		// Fields only change for values the fix has, so a fix without altitude keeps the previous
		// altitude.
		mGpsLongitude = location.getLongitude();
		mGpsTime = location.getTime();
		if (location.hasAltitude()) {
			mGpsAltitude = location.getAltitude();
		}

		if (location.hasBearing()) {
			mGpsBearing = location.getBearing();
		}

		if (location.hasSpeed()) {
			mGpsSpeed = location.getSpeed();
		}

		if (location.hasAccuracy()) {
			mGpsAccuracy = location.getAccuracy();
		}

		// The satellite count is read from the previously shared location, because
		// myOnLocationChanged only replaces sLastLocation after this call.
		if (IpBikeApplication.sLastLocation != null) {
			if (IpBikeApplication.sLastLocation.getExtras() != null) {
				mGpsSatteliteCount = IpBikeApplication.sLastLocation.getExtras().getInt("satellites", 0);
			}
		}
	}

	public int getSpeedId() {
		return mSpeedId;
	}

	// //////////////////////////////////////////////////////////////
	// send tts audio feedback
	// //////////////////////////////////////////////////////////////
	public void doTtsFeedback() {
		// Three modes. Screen-based mode speaks the next non-empty group of a screen file in turn;
		// all-data mode speaks every enabled item at once; otherwise one enabled item is spoken
		// per call, moving through mNextFeedBack.
		if (mData != null) {
			String words = null;
			String contents = "";


			// screen based tts feedback
			if (IpBikeApplication.sTtsScreenFeedbackEnable) {

				// do we need to load the screen file
				if (m_tts_screen == null) {
					// The screen file is loaded once and kept until start or resume clears
					// m_tts_screen.
					if (IpBikeApplication.sTtsScreenFile.length() > 0) {
						File dataFile = new File(IpBikeApplication.sTtsScreenFile);

						if (dataFile.exists()) {
							m_tts_screen = new Screen(null, dataFile, mApp);
							m_tts_group_number = 0;
							Logger.info("doTtsFeedback loaded screen file :{}", IpBikeApplication.sTtsScreenFile);
						}
					}
				}

				if ((m_tts_screen != null) && (m_tts_screen.mGroups.size() > 0)) {
					int senor_status = IpBikeApplication.getSenorFlags();
					int rounds = 0;
					// Empty groups are skipped; after trying as many groups as the screen has, a
					// single space is spoken so the loop ends.
					while (contents.length() <= 0) {
						if (m_tts_group_number >= m_tts_screen.mGroups.size()) {
							m_tts_group_number = 0;
						}
						Group tts_group = m_tts_screen.mGroups.get(m_tts_group_number);

						StringBuilder line = new StringBuilder(100);
						tts_group.getTtsString(line, mApp, senor_status);
						contents = line.toString();

						if (contents.length() == 0) {
							m_tts_group_number++;
							rounds++;
							if (rounds >= m_tts_screen.mGroups.size()) {
								// something must have gone wrong to to get a
								// completely blank screen.
								contents = " ";
							}
						}

					}

					Logger.debug("Screen based feedback :{}", contents);
					mApp.talk(contents);

					m_tts_group_number++;
				} else {
					Logger.warn("Failing to do screen based tts feedback");
				}
			} else {

				// all in one event queued
				if (IpBikeApplication.sTtsFeedbackAllData) {
					if (IpBikeApplication.sTtsFeedbackSpeed) {
						words = " " + getString(R.string.speed) + " " + mData.getmSpeed().getShortPaceOrSpeed(IpBikeApplication.isPaceNotSpeed());
					} else {
						words = "";
					}

					if (IpBikeApplication.sTtsFeedbackHr) {
						if (IpBikeApplication.isHrAvailable()) {
							words += " " + getString(R.string.heart_rate) + " " + mData.getmHr().getRateString();
						}
					}

					if (IpBikeApplication.sTtsFeedbackPower) {
						if (IpBikeApplication.isPowerAvailable()) {
							words += " " + getString(R.string.power) + " " + mData.getPowerStyleString(IpBikeApplication.sPowerStyle);
						}
					}

					if (IpBikeApplication.sTtsFeedbackCadence) {
						if (IpBikeApplication.isCadenceAvailable()) {
							words += " " + getString(R.string.cadence) + " " + mData.getmCadence().getRateString();
						}
					}

					if (IpBikeApplication.sTtsFeedbackDistance) {
						words += " " + getString(R.string.distance) + " " + mData.mAccDate[mAccDateToShow].mOrd.getShortDistanceString();
					}

					if (IpBikeApplication.sTtsFeedbackTime) {
						words += " " + getString(R.string.active_time) + " " + mData.mAccDate[mAccDateToShow].mActiveTime.getTimeStringTalk(this);
					}
					// end all in one
				} else {
					// one item per call, label in contents and value in words
					contents = null;
					// Up to 7 passes (6 down to 0), enough to try all six items once; if none is
					// enabled and available, contents and words stay null.
					int rounds = 6;
					while ((words == null) && (rounds >= 0) && (mData != null)) {
						switch (mNextFeedBack) {
						case 1:
							if (IpBikeApplication.sTtsFeedbackHr) {
								if (IpBikeApplication.isHrAvailable()) {
									contents = getString(R.string.heart_rate);
									words = mData.getmHr().getRateString();
								}
							}
							mNextFeedBack++;
						break;
						case 2:
							if (IpBikeApplication.sTtsFeedbackPower) {
								if (IpBikeApplication.isPowerAvailable()) {
									contents = getString(R.string.power);
									words = "" + mData.getPowerStyleString(IpBikeApplication.sPowerStyle);
								}
							}
							mNextFeedBack++;
						break;
						case 3:
							if (IpBikeApplication.sTtsFeedbackCadence) {
								if (IpBikeApplication.isCadenceAvailable()) {
									contents = getString(R.string.cadence);
									words = mData.getmCadence().getRateString();
								}
							}
							mNextFeedBack++;
						break;
						case 4:
							if (IpBikeApplication.sTtsFeedbackDistance) {
								contents = getString(R.string.distance);
								words = mData.mAccDate[mAccDateToShow].mOrd.getShortDistanceString();
							}
							mNextFeedBack++;
						break;
						case 5:
							if (IpBikeApplication.sTtsFeedbackTime) {
								contents = getString(R.string.active_time);
								words = mData.mAccDate[mAccDateToShow].mActiveTime.getTimeStringTalk(this);
							}
							mNextFeedBack = 0;
						break;
						default:
							if (IpBikeApplication.sTtsFeedbackSpeed) {
								contents = getString(R.string.speed);
								words = mData.getmSpeed().getShortPaceOrSpeed(IpBikeApplication.isPaceNotSpeed());
							}
							mNextFeedBack++;
						break;
						} // end switch
						--rounds;
					} // end while
				}
				mApp.talk(contents);
				mApp.talkNoFlush(words);
			}
		}
	}

    /**
     * Handles client commands on the service thread. State-changing commands are checked against
     * the main state, and anything refused gets sendState so the client can correct its view.
     */
    class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info("Service_IncomingHandler {}", getMsgTypeString(msg.what));
            switch (msg.what) {
                case MSG_START_RD_ON_HRM: {
                    // heart rate sensor calibrate
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mHrId);
                    calibrate_intent.putExtra("cal_type", 0x33);
                    calibrate_intent.putExtra("value", 0);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                    break;
                }
                case MSG_REGISTER_CLIENT:
                    Messenger from_client = msg.replyTo;
                    // A client already registered is not added twice and gets no state reply; a
                    // new one is added and sent the current state.
                    if (mClients.contains(from_client)) {
                        Logger.info("MSG_REGISTER_CLIENT already got this one :{}", from_client.toString());
                        break;
                    } else if (from_client != null) {
                        mClients.add(from_client);
                        Logger.debug("MSG_REGISTER_CLIENT adding :{} count :{}", from_client.toString(), mClients.size());
                    }
                    if (!mExiting) {
                        sendState();
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    Logger.debug("MSG_UNREGISTER_CLIENT Size :{}", mClients.size());
                    mClients.remove(msg.replyTo);
                    // When the last client leaves, mCheckStop runs after 4 seconds and stops the
                    // service if nothing is running.
                    if (mClients.size() == 0) {
                        // We have no one using us lets stop if we not doing anything.
                        Logger.debug("Posting mCheckStop, 4000");
                        if (mHandler != null) {
                            mHandler.postDelayed(mCheckStop, 4000);
                        }
                    }
                    break;
                case MSG_STOP_SERVICE: {
                    Logger.info("IpBikeMainService.this.stopSelf()");
                    IpBikeMainService.this.stopSelf();
                    break;
                }
                case MSG_PAUSE_TRIP:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) {
                        // Pause and resume are posted so they run after this message has been
                        // handled.
                        mHandler.postDelayed(mPause, 0);
                    } else {
                        Logger.warn("MSG_PAUSE_TRIP but not active.");
                        sendState();
                    }
                    break;
                case MSG_RESUME_TRIP:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED) {
                        mHandler.postDelayed(mResume, 0);
                    } else {
                        Logger.warn("MSG_RESUME_TRIP but not paused.");
                        sendState();
                    }
                    break;
                case MSG_START_TRIP:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
                        // We need check that stop and start dont overlap
                        if (!(mStartingTrip || mStoppingTrip)) {
                            // A start is refused while another start or stop is in progress; the
                            // flush counter and pause marker are reset either way.
                            mStartingTrip = true;
                            StartTrip();
                        } else {
                            Logger.trace("Not doing StartTrip() : mStartingTrip :{} mStoppingTrip :{}", mStartingTrip, mStoppingTrip);
                        }

                        mFushCounter = 60;
                        m_was_paused = false;
                    } else {
                        Logger.warn("MSG_START_TRIP but sensors not going.");
                        sendState();
                    }
                    break;
                case MSG_STOP_TRIP:
                    // Both active and paused trips can be stopped; overlapping requests are
                    // dropped.
                    if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_PAUSED)) {
                        // We need check that stop and start dont overlap
                        if (!(mStartingTrip || mStoppingTrip)) {
                            mStoppingTrip = true;
                            StopTrip();
                        }
                    } else {
                        Logger.warn("MSG_STOP_TRIP but not active.");
                        sendState();
                    }
                    break;
                case MSG_START_SENSORS:
                    // Sensors only start from IDLE, and they only stop from SERVICE_ON, since a
                    // trip must be stopped or paused first.
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.IDLE) {
                        mHandler.post(mStartup);
                    } else {
                        Logger.warn("MSG_START_SENSORS but already going.");
                        sendState();
                    }
                    break;
                case MSG_STOP_SENSORS:
                    if (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.SERVICE_ON) {
                        shutdown();
                    } else {
                        Logger.warn("MSG_STOP_SENSORS but not going.");
                        sendState();
                    }
                    break;
                case MSG_TRIP_LAP:
                    doLap();
                    break;
                case MSG_SET_SELECT:
                    // Chooses which accumulator the stats bundles and spoken distance and time
                    // come from.
                    mAccDateToShow = msg.arg1;
                    IpBikeApplication.mAccDateToShow = mAccDateToShow;
                    break;
                case MSG_SET_POSITION_LAP_POSITION:
                    setPositionLapPosition(false);
                    break;
                case MSG_SET_ALTITUDE:
                    // set the altitude from a value in display units
                    int calibration_value = (int) (msg.arg1 / UnitsHelperBase.sToAltitudeFactor);
                    // arg1 is in display units, and dividing by sToAltitudeFactor converts it back
                    // before calibration.
                    if (mData != null) {
                        // A full calibration uses the last fix when it is better than 20 m and a
                        // good fix has been seen; otherwise only the given value is used.
                        if ((mLastLocation != null) && (mLastLocation.hasAccuracy()) && (mLastLocation.getAccuracy() < 20.0f) && mGotGoodFix) {
                            // We have a good GPS fix lets use it.
                            mData.mPressureToAltitude.setAltitude(calibration_value, mLastLocation, true);
                        } else {
                            // We don't have a good GPS fix do a partial calibration on the value give.
                            mData.mPressureToAltitude.setAltitude(calibration_value);
                        }
                    }
                    break;
                case MSG_CALIBRATE_POWER:
                    // Power calibration is sent to the chosen power sensor with no calibration
                    // type.
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.putExtra("bd_id", mPowerId);
                    startIpSensorManService(IpBikeMainService.this, intent);
                    break;
                case MSG_SUSPENSION_AUTO: {
                    // The three suspension commands differ only in the value sent with cal_type
                    // 0x0a.
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mSusId);
                    calibrate_intent.putExtra("cal_type", 0x0a);
                    calibrate_intent.putExtra("value", 0x8080);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                    break;
                }
                case MSG_SUSPENSION_LOCK: {
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mSusId);
                    calibrate_intent.putExtra("cal_type", 0x0a);
                    calibrate_intent.putExtra("value", 0x6464);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                    break;
                }
                case MSG_SUSPENSION_UNLOCK: {
                    Intent calibrate_intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrate_intent.putExtra("bd_id", mSusId);
                    calibrate_intent.putExtra("cal_type", 0x0a);
                    calibrate_intent.putExtra("value", 0x0000);
                    startIpSensorManService(IpBikeMainService.this, calibrate_intent);
                }
                    break;
                case MSG_CALIBRATE_VIRTUAL_POWER_START:
                    if (mData != null) {
                        mData.mVp.startCalibration();
                    }
                    break;
                case MSG_CALIBRATE_VIRTUAL_POWER_STOP:
                    if (mData != null) {
                        mData.mVp.endCalibration();
                    }
                    break;
                case MSG_SET_BIKE:
                    // arg1 is the bike's database id.
                    int id = msg.arg1;
                    setBikeFromId(id);
                    break;
                case MSG_MANUAL_TTS_FEEDBACK:
                    doTtsFeedback();
                    break;
                case MSG_ROUTE_DIALOG_SHOWING:
                    // The client confirms the dialog is up, so the repeat check stops resending
                    // it.
                    synchronized (m_route_message_check) {
                        m_route_message_requested = false;
                        m_route_message_active = true;
                        Logger.info("Route message showing");
                    }
                    break;
                case MSG_ROUTE_DIALOG_DISMISSED:
                    synchronized (m_route_message_check) {
                        m_route_message_active = false;
                        Logger.info("Route message dismissed");
                    }
                    break;
                case MSG_WP_DIALOG_SHOWING:
                    synchronized (m_wp_message_check) {
                        m_wp_message_requested = false;
                        m_wp_message_active = true;
                        Logger.info("Wp message showing");
                    }
                    break;
                case MSG_WP_DIALOG_DISMISSED:
                    synchronized (m_wp_message_check) {
                        m_wp_message_active = false;
                        Logger.info("Wp message dismissed");
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * check if a tts message needs to be generated from here.
     */
    protected void checkTtsNeeded() {
        // Only during an active trip with feedback enabled. Time mode schedules mTtsFeedback once
        // and sets the distance target to MAX_VALUE so doSecondTick's distance check never fires.
        // Distance mode sets the target to the current total plus the interval, so 12000 + 1000
        // gives 13000.
        if ((IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) && IpBikeApplication.sTtsFeedbackEnable) {
            if (IpBikeApplication.sTtsFeedbackTimeInterval) {
                if (!mTtsFeedbackPending) {
                    mTtsFeedbackPending = true;
                    mTtsTargetDistance = Integer.MAX_VALUE;
                    mHandler.postDelayed(mTtsFeedback, IpBikeApplication.sTtsFeedbackInterval * 1000);
                }
            } else {
                int overallDistance = mData.mAccDate[1].mOrd.getDistanceInt();
                mTtsTargetDistance = overallDistance + IpBikeApplication.sTtsFeedbackIntervalDistance;
            }
        }
    }

    /**
     * Acquires a screen wake lock with a 10 second timeout and releases it after 500 ms;
     * ON_AFTER_RELEASE keeps the screen on a little longer after release.
     */
    public void wakeScreen() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (mTempWakeLock == null) {
            mTempWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                            "IpBike:Screen Proximity Wakeup");
        }
        Logger.info("acquire temp wake lock");
        mTempWakeLock.acquire(10000);
        mHandler.postDelayed(mTempWakeLockReleaser, 500);
    }

    // Called when a route match state change has been detected.
    public void routeMatchChange(boolean found) {
        // Style 0 does nothing, 1 shows a toast, and 2 and up request a client dialog; with 3 and
        // up a lost route is checked again after 2 seconds. Any style of 1 or more also gives
        // spoken or beep feedback.
        synchronized (m_route_message_check) {
            Logger.info("routeMatchChange found {}", Boolean.valueOf(found));
            m_route_message_state = found;
            if (IpBikeApplication.sOffRouteWarningStyle >= 1) {
                if (IpBikeApplication.sOffRouteWarningStyle >= 2) {
                    m_route_message_requested = true;
                    m_route_message_active = false;
                    sendValue(MSG_ROUTE_DIALOG_REQUEST, found ? 1 : 0);
                    if (!found) {
                        // check the message again after 2 secs if repeat is set
                        if (IpBikeApplication.sOffRouteWarningStyle >= 3) {
                            mHandler.postDelayed(m_route_message_check, 2000);
                        }
                    }
                } else {
                    if (found) {
                        mApp.MyToast(getString(R.string.route_match_found), true);
                    } else {
                        mApp.MyToast(getString(R.string.route_match_lost), true);
                    }
                }
                routeMatchFeedback(found);
            }
        }
    }

    /**
     * A found route is only spoken. A lost route is spoken, with doOffRouteFeedback(false), when
     * speech is possible and enabled; otherwise doOffRouteFeedback(true) runs when beeping is
     * enabled.
     */
    public void routeMatchFeedback(boolean found) {
        if (found) {
            if (IpBikeApplication.isTtsPosible() && IpBikeApplication.sOffRouteTalkEnable) {
                mApp.talk(getString(R.string.route_match_found));
            }
        } else {
            if (IpBikeApplication.isTtsPosible() && IpBikeApplication.sOffRouteTalkEnable) {
                mApp.talk(getString(R.string.route_match_lost));
                mData.mWorkoutFeedback.doOffRouteFeedback(false);
            } else {
                if (IpBikeApplication.sOffRouteBeepEnable) {
                    mData.mWorkoutFeedback.doOffRouteFeedback(true);
                }
            }
        }
    }

    // Called to dismiss the current waypoint message.
    public void cancelWpMessage() {
        // Tells clients to close the waypoint dialog and clears both flags so the repeat check
        // stops.
        synchronized (m_route_message_check) {
            // Tell the foreground
            send(MSG_WP_DIALOG_CANCEL);
            m_wp_message_active = false;
            m_wp_message_requested = false;
        }
    }

    /**
     * Stores the waypoint texts for repeats. Style 2 and up requests a client dialog, with a
     * 2-second recheck from style 3; style 1 shows a toast of the comment, else the description,
     * else the name, else a placeholder.
     */
    public void doNextWpMessage(String name, String cmt, String desc) {
        synchronized (m_route_message_check) {
            Logger.info("doNextWpMessage name {}", name);
            m_wp_message_name = name;
            m_wp_message_cmt = cmt;
            m_wp_message_desc = desc;
            if (IpBikeApplication.sWpMessageStyle >= 1) {
                if (IpBikeApplication.sWpMessageStyle >= 2) {
                    m_wp_message_requested = true;
                    m_wp_message_active = false;
                    sendWp(name, cmt, desc);
                    // check the message again after 2 secs if repeat is set
                    if (IpBikeApplication.sWpMessageStyle >= 3) {
                        mHandler.postDelayed(m_wp_message_check, 2000);
                    }
                } else {
                    if (cmt != null && cmt.length() > 0) {
                        mApp.MyToast(cmt, true);
                    } else if (desc != null && desc.length() > 0) {
                        mApp.MyToast(desc, true);
                    } else if (name != null && name.length() > 0) {
                        mApp.MyToast(name, true);
                    } else {
                        String placeholder = getString(R.string.unnamed_waypoint);
                        mApp.MyToast(placeholder, true);
                    }
                }
                routeWpFeedback(name, cmt, desc);
            }
        }
    }

    public void routeWpFeedback(String name, String cmt, String desc) {
        // The same text priority as the toast applies: comment, then description, then name, then
        // the placeholder. Without speech, a beep is used when enabled.
        if (IpBikeApplication.isTtsPosible() && IpBikeApplication.sWpMessageTalkEnable) {
            if (cmt != null && cmt.length() > 0) {
                mApp.talk(cmt);
            } else if (desc != null && desc.length() > 0) {
                mApp.talk(desc);
            } else if (name != null && name.length() > 0) {
                mApp.talk(name);
            } else {
                mApp.talk(getString(R.string.unnamed_waypoint));
            }
            mData.mWorkoutFeedback.doWpMessageFeedback(false);
        } else {
            if (IpBikeApplication.sWpMessageBeepEnable) {
                mData.mWorkoutFeedback.doWpMessageFeedback(true);
            }
        }
    }
}
