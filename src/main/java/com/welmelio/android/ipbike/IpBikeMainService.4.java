package com.welmelio.android.ipbike;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.garmin.fit.LapTrigger;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.LocationFilter;
import com.welmelio.android.ipbike.map.RouteHolder;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeMainService extends Service {
    /**
     * Target we publish for clients to send messages to
     * IncomingHandler.
     */
    Messenger mMessenger;
    IpBikeMainService mCtx;

    /**
     * Gives a readable name for a message code, used in logging. Codes 1-24 are commands to the
     * service and 50-58 are status replies. 60-66 are remote key events, 75-84 are dialog and
     * other events, and 100 and up are data updates. Any code not listed gives "Unknown Msg".
     */
    public static String getMsgTypeString(int msgType) {
       String result = "Unknown Msg";
       switch(msgType){
       case 1:
          result = "MSG_REGISTER_CLIENT";
          break;
       case 2:
          result = "MSG_UNREGISTER_CLIENT";
          break;
       case 3:
          result = "MSG_STOP_SERVICE";
          break;
       case 4:
          result = "MSG_START_TRIP";
          break;
       case 5:
          result = "MSG_STOP_TRIP";
          break;
       case 6:
          result = "MSG_RESUME_TRIP";
          break;
       case 7:
          result = "MSG_SET_LOGGING";
          break;
       case 8:
          result = "MSG_SET_UNITS";
          break;
       case 9:
          result = "MSG_SET_SELECT";
          break;
       case 10:
          result = "MSG_TRIP_LAP";
          break;
       case 11:
          result = "MSG_SET_ALTITUDE";
          break;
        case 12:
            result = "MSG_CALIBRATE_POWER";
            break;

        case 13:
          result = "MSG_SET_BIKE";
          break;

       case 14:
          result = "MSG_START_SENSORS";
          break;
       case 15:
          result = "MSG_STOP_SENSORS";
          break;
       case 16:
          result = "MSG_PAUSE_TRIP";
          break;
       case 17:
         result = "MSG_CHOOSE_BIKE";
         break;
       case 18:
           result = "MSG_CALIBRATE_VIRTUAL_POWER_START";
           break;
       case 19:
           result = "MSG_CALIBRATE_VIRTUAL_POWER_STOP";
           break;
        case 20:
            result = "MSG_MANUAL_TTS_FEEDBACK";
            break;
        case 21:
            result = "MSG_SET_POSITION_LAP_POSITION";
            break;
        case 22:
            result = "MSG_SUSPENSION_AUTO";
            break;
        case 23:
            result = "MSG_SUSPENSION_LOCK";
            break;
        case 24:
            result = "MSG_SUSPENSION_UNLOCK";
            break;
       case 50:
          result = "MSG_SENSOR_READY";
          break;
       case 51:
          result = "MSG_TRIP_ACTIVE";
          break;
       case 52:
          result = "MSG_LOST_SENSORS";
          break;
       case 53:
          result = "MSG_ADD_SENSORS";
          break;
       case 54:
          result = "MSG_NO_MANGER";
          break;
       case 55:
          result = "MSG_GENERIC_ERROR";
          break;
       case 56:
          result = "MSG_SENSOR_NOT_READY";
          break;
       case 57:
          result = "MSG_RD_CAPABLE_HRM";
          break;
        case 58:
            result = "MSG_START_RD_ON_HRM";
            break;

       // remote key events
       case 60:
          result = "MSG_ZOOM_IN";
          break;
       case 61:
          result = "MSG_ZOOM_OUT";
          break;
       case 62:
          result = "MSG_NEXT_SCREEN";
          break;
       case 63:
          result = "MSG_PREVIOUS_SCREEN";
          break;
       case 64:
          result = "MSG_LOCK_SCREEN";
          break;
       case 65:
          result = "MSG_WAKE_SCREEN";
          break;
       case 66:
          result = "MSG_SCREEN_SHOT";
          break;

       case 75:
          result = "MSG_TALKING_TOAST";
          break;
       case 76:
          result = "MSG_RADAR_THREAT";
          break;
       case 77:
          result = "MSG_ROUTE_DIALOG_REQUEST";
          break;
       case 78:
          result = "MSG_ROUTE_DIALOG_SHOWING";
          break;
       case 79:
          result = "MSG_ROUTE_DIALOG_DISMISSED";
          break;
       case 80:
          result = "MSG_WP_DIALOG_REQUEST";
          break;
       case 81:
          result = "MSG_WP_DIALOG_SHOWING";
          break;
       case 82:
          result = "MSG_WP_DIALOG_DISMISSED";
          break;
       case 83:
          result = "MSG_WP_DIALOG_CANCEL";
          break;
       case 84:
          result = "MSG_OOM_SOON";
          break;
        // ====================================

       case 100:
          result = "MSG_UPDATE_SPEED";
          break;
       case 200:
          result = "MSG_UPDATE_STATS";
          break;
       case 300:
          result = "MSG_UPDATE_LOCATION";
          break;
       case 301:
          result = "MSG_UPDATE_HEADING";
          break;

       // The 11x values
       case 110:
          result = "MSG_UPDATE_RPM";
          break;
       case 111:
          result = "MSG_UPDATE_BPM";
          break;
       case 112:
          result = "MSG_UPDATE_POWER";
          break;
       case 113:
          result = "MSG_UPDATE_MOVING_RPM";
          break;
       case 114:
          result = "MSG_UPDATE_MOVING_BPM";
          break;
       case 115:
          result = "MSG_UPDATE_MOVING_POWER";
          break;

       // The 12x values
       case 120:
          result = "MSG_UPDATE_TIME_REAL";
          break;
       case 121:
          result = "MSG_UPDATE_TIME_ACTIVE";
          break;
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

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    IBinder mBinder;

    private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);

    // if we have been told to exit
    boolean mExiting = false;

    // Handler our thread
    private HandlerThread mHT;
    // True while the handler thread is alive.
    boolean mThreadAlive = false;

    /**
     * The {@link NotificationManager} that lets us add our icon to the
     * notification bar.
     */
    NotificationManager mNM;

    IpBikeApplication mApp;

    private int mTimeTick = 0;
    int mManualBikeId = -1;

    Bundle mMessageBundle = null;

    Random mRandom = null;

    protected RemotekeyHandler mRemoteKeys = null;

    protected LocationFilter mLocFilter = null;

    protected int[] mMessageTimers = null;

    private BikeData mData;
    // The route holder
    RouteHolder mRoute;

    int m_sensor_timout = 40;
    boolean m_sensors_going = false;
    /**
     * Flag indicating whether or not we are in a paused state.
     */
    boolean m_paused = true;

    boolean mAntSensorsSetup = false;
    boolean mStartingTrip; // flag for after trip start code.
    boolean mStoppingTrip; // flag for after trip stop code.

    protected HashMap<String, Long> mReceiverTimes = null;

    // When the service started
    private long mStartTime;

    // To handle one call in background.
    IncomingHandler mHandler;
    DateFormat mIsoTimeFormat;

    // The last known location
    Location mLastLocation;
    // flags for gps fix
    boolean mGotGoodFix = false;
    boolean mGpsWasGood = false;
    boolean mWasRetrying = false;
    // The time last good fix recived
    int mGpsLastFixTime = 0;
    // The good fix count
    int mGpsFixCount = 0;
    boolean mDoneBikeChooser = false;

    // The live update service
    protected LiveUpdater mLiveUpdater;

    // our ref for GPS.
    LocationManager mLocationManager = null;

    Runnable mResume = new Runnable() {
        public void run() {
            resume();
        }
    };

    Runnable mStartup = new Runnable() {
        public void run() {
            startUp(true);
        }
    };

    @Override
    public void onCreate() {
       Logger.trace("Service_onCreate pid:{} Tid:{}",android.os.Process.myPid(),android.os.Process.myTid());
       AnaliticsWrapper.onStartSession(this);

       mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

       mCtx = this;

       IpBikeApplication.doLanguage(this);
       mApp = (IpBikeApplication) getApplicationContext();

        openReceiverLogging();


       mReceiverTimes = new HashMap<String, Long>();
       mStartingTrip = false;
       mStoppingTrip = false;

       m_sensors_going = false;
       m_sensor_timout = 40;
       mRoute = RouteHolder.getDynamicData();

        // Incoming messages and posted runnables run on this background-priority thread, not the
        // service's main thread.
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
        // A missing location permission is treated the same as having no last known fix.
        if(mLocationManager != null) {
            try {
                mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException se) {
                Logger.error("IpBikeMainService::onCreate getLastKnownLocation Permission issue:", se);
                AnaliticsWrapper.caughtExceptionHandeler(se,"IpBikeMainService","onCreate",null);
                mLastLocation = null;
            }
        }
        // A stored last fix is used at once, before any new fix arrives.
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

       // The handler needs a non-null looper from the background thread, so this loop keeps asking
       // until the thread has created one.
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

      // After the service is recreated, restore what the saved main state implies. An active trip
      // is resumed; a service that had sensors on starts them again. Both run on the handler
      // thread after onCreate returns.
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
        // If no start time was saved, the current elapsed-realtime becomes the start, so elapsed
        // time counts from this creation.
        mStartTime = settings.getLong("mStartTime", SystemClock.elapsedRealtime());
        mPositionLapPosition = new Location("LocationManager.GPS_PROVIDER");

        // The lap position is kept as floats and defaults to 0,0 when never saved. A float holds
        // about 7 significant digits, so a latitude of 51.123456 comes back to within about half a
        // metre.
        mPositionLapPosition.setLatitude(settings.getFloat("mPositionLapPosition.lat", 0.0f));
        mPositionLapPosition.setLongitude(settings.getFloat("mPositionLapPosition.lon", 0.0f));

        mJustDoneLap = false;
        mDoLapPosition = false;
        mLocFilter = new LocationFilter(0);
        mRemoteKeys = new RemotekeyHandler(this);

        // There are three message timers, each starting at 99999. doPause saves them under
        // "mTimeTick0" to "mTimeTick2", so the count of 3 must match there.
        mMessageTimers = new int[3];
        for( int timer_i =0;timer_i < 3;timer_i++) {
            mMessageTimers[timer_i] = 99999;
        }

    }

   @Override
   public int onStartCommand(Intent intent,int flags,int startId) {

      Logger.debug("Service_onStartCommand");

      showNotification();

      // Android will not recreate the service after killing it unless new start intents are
      // pending. The saved main state is restored in onCreate instead.
      return Service.START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
       Logger.info("Service_onDestroy");
       mApp.KillToast();
       // Cancel the persistent notification.
       if (mNM != null) {
           Logger.debug("Service_onDestroy canceling notification.");
           // Cancels the notification posted under the id R.string.app_name.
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

       // mHandler is null after destroy, so anything posting to it later must check for null.
       mHandler = null;
   }

    /**
     * The position lap is taken first and only once per request, because mDoLapPosition is cleared
     * straight after. Without trip data, only the position lap is recorded.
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
       // Sends through the service's own Messenger, so the message is handled on the handler
       // thread like a client message. replyTo points back at the service, so any reply also comes
       // here.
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
       // Toggles sensors according to the current state. From paused it resumes and from active it
       // pauses, rather than stopping sensors mid-trip.
       switch (IpBikeApplication.getMainState()) {
         case IDLE:
            sendSelfSimpleMessage(14); // MSG_START_SENSORS
            break;
       case SERVICE_ON:
          sendSelfSimpleMessage(15); // MSG_STOP_SENSORS
          break;
       case TRIP_PAUSED:
          sendSelfSimpleMessage(6); // MSG_RESUME_TRIP
          break;
       case TRIP_ACTIVE:
          sendSelfSimpleMessage(16); // MSG_PAUSE_TRIP
          break;
       }
    }
    /**
     * Depending on the main state Start or Stop collecting trip data.
     */
    public void doStartStopTrip() {
       // Only SERVICE_ON and TRIP_ACTIVE act here. The other states are logged and ignored.
       switch (IpBikeApplication.getMainState()) {
       case IDLE:
          Logger.info("doStartTrip when Idle... Imposible?");
          break;
       case SERVICE_ON:
          sendSelfSimpleMessage(4); // MSG_START_TRIP
          break;
       case TRIP_PAUSED:
          Logger.info("doStartTrip when Paused... Imposible?");
          break;
       case TRIP_ACTIVE:
         sendSelfSimpleMessage(5); // MSG_STOP_TRIP
         break;
       }
   }

    /**
     * Sets the filter from the first row for this bike id. If no row matches, nothing changes; the
     * cursor is always closed.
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

    protected Location mPositionLapPosition = null;
    protected float mLastPositionLapDistance = 1000.0f;
    protected boolean mJustDoneLap = false;
    protected boolean mDoLapPosition = false;
    /**
     * Keeps a reference to the current last location, not a copy, and resets the distance since
     * the lap position to 0. The lat/lon are saved with apply(), which writes asynchronously. With
     * no location yet, nothing changes.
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
     * A paused trip reports not ready, the same as idle.
     */
    public void sendState() {
       switch (IpBikeApplication.getMainState()) {
       case IDLE:
          send(56); // MSG_SENSOR_NOT_READY
          break;
       case SERVICE_ON:
          send(50); // MSG_SENSOR_READY
          break;
       case TRIP_PAUSED:
           send(56); // MSG_SENSOR_NOT_READY
            break;
       case TRIP_ACTIVE:
          send(51); // MSG_TRIP_ACTIVE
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
                    mManualBikeId = the_bikeid;
                    // If sensors are not set up yet, only mManualBikeId is recorded for later use.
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

    public void StopTrip() {
       Logger.info("StopTrip()");

       // set this state first
       IpBikeApplication.setMainState(IpBikeApplication.MyMainState.SERVICE_ON);

       // Trip logging stops after the state switch, so anything it triggers already sees
       // SERVICE_ON.
       StopTripLogging();

       // Indoors, the data is marked stationary before the trip data is stopped.
       if(IpBikeApplication.sIndoors) {
           if (mData != null) {
               mData.markStationary();
           }
       }

        if(mLiveUpdater !=null) {
            mLiveUpdater.doStopTrip();
            // Analytics parameters for the end of a live-update session. Distance and time are
            // taken from the second accumulator set.
            HashMap<String, String> fileparams = new HashMap<String, String>();
            fileparams.clear();

            if(IpBikeApplication.sRkLiveUpdate) {
                fileparams.put("Site", "RunKeeper");
                fileparams.put("Interval", "" + IpBikeApplication.sRkLiveInterval);
            }
            fileparams.put("Distance", mData.mAccDate[1].mOrd.getDistanceBinned());
            fileparams.put("Time", mData.mAccDate[1].mActiveTime.getTimeBinned());
            AnaliticsWrapper.logEvent("LiveUpdateStop", fileparams);
        }

        if (mData != null) {
            mData.StopTrip();
        }

       AutoStartInit();

       m_paused = true;

       // Tell the user the trip has stopped
       mApp.talkingToast(R.string.trip_stoped,false);
       send( 50 ); // MSG_SENSOR_READY

       showNotification();
        // Cleared only after every stop step and the notification update have run.
        mStoppingTrip = false;
        // Persists the SERVICE_ON state so a recreated service starts sensors rather than resuming
        // a trip.
        mApp.saveGlobalState();
    }

    /**
     * Pauses the trip data and saves the pressure reading before shutting down. The tick and
     * message timers are stored under "mTimeTick" and "mTimeTick0" to "mTimeTick2". shutdown()
     * runs last, after all the state has been queued for saving.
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

}
