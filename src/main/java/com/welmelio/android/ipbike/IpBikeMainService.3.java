package com.welmelio.android.ipbike;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.display.Screen;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeMainService extends Service
{
    private static final  Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);

    private BikeData mData;

    IpBikeApplication mApp;

    /** Target we publish for clients to send messages to IncomingHandler. */
    IncomingHandler mHandler;

    /**
     * Number of second ticks before a sensor restart; reset to this value after each check.
     */
    int m_sensor_timout = 40;

    public int mHrId, mTempId, mSpeedId, mCadenceId, mPowerId, mRemoteId, mFootPodId;
    public int mMoId;
    public int mFecId;
    public int mSusId;
    public int mShiftId;
    public int mLightId;
    public int mWindId;
    public int mRadarId;
    public int mRDId;
    public int mCoreTempId;
    public int mTireId_0,mTireId_1;
    boolean mMoInError;
    float mFootPodRevCounter;
    private long mStartTime;
    private long mTime;
    private long mTargetTime;
    private int mTimeTick;
    int mAccDateToShow;

    /**
     * The service starts paused, so the task first polls once a second.
     */
    boolean m_paused = true;
    boolean mAntSensorsSetup = false;
    boolean mDoSendEvents;

    /**
     * Sends the intent to the MainService of the com.welmelio.android.ipantman package. The
     * action must not be null, and extras must be present for every action except SET_RD_SPEED
     * because they are logged. Returns null after showing a toast if the start is refused.
     */
    public static ComponentName startIpSensorManService( Context context, Intent service  ) {
        service.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
        if (!service.getAction().equals("com.welmelio.android.IpAntMan.action.SET_RD_SPEED")) Logger.info("startIpSensorManService Action :{}, Extra :{}",service.getAction(),service.getExtras().toString());

        // post Oreo need to use startForegroundService
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Before Oreo plain startService is used. From Oreo up to but not including Tiramisu
            // only SecurityException is caught.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // pre Oreo just use start
                return context.startService(service);
            } else {
                try {
                    return context.startForegroundService(service);
                }
                catch ( SecurityException e) {
                    Logger.error("IpSensorMan startForegroundService Api version {} SecurityException error.", Build.VERSION.SDK_INT, e);
                }
            }
        } else {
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
        Toast.makeText(context, R.string.ant_coms_error, Toast.LENGTH_LONG).show();

        return null;
    }

    boolean mGpsWasGood;
    /** Flag to indicated that we saw a bad GPS and restarted it yet no bad GPS since. edge detection */
    boolean mWasRetrying;
    int mGpsLastFixTime;
    int mGpsFixCount;

    LocationManager mLocationManager;

    Runnable mStartup = new Runnable() { public void run() {
        startUp( true );
    }};

    Runnable mTask = new Runnable() { public void run() {
        if( !m_paused ) {
            // use elapsedRealtime so that clock game like daylight saving could not effect elapsed times.
            mTime = SystemClock.elapsedRealtime();
            // The task runs every 50 ms while active, so this per second block runs only once the
            // target time has passed.
            if (mTime>mTargetTime) {
                // Whole seconds elapsed since mStartTime minus the ticks already counted, e.g.
                // start 10000, now 13500, mTimeTick 2 gives 3 - 2 = 1. Only values from 0 up to
                // below Integer.MAX_VALUE reach doSecondTick, so the int cast never wraps.
                long ticks = ((mTime - mStartTime) / 1000) - mTimeTick ;
                if ((ticks >= 0) && (ticks< Integer.MAX_VALUE)) {
                    doSecondTick((int) ticks);
                } else {
                    Logger.error("ticks negative :{} mTime :{} mStartTime :{} mTimeTick :{}", ticks, mTime, mStartTime, mTimeTick);
                }
                // The next target is taken from mStartTime, not from now, so late polls do not add
                // up as drift. With start 10000 and mTimeTick 3 the target is 14000.
                mTargetTime = mStartTime + ((mTimeTick+1) * 1000);
                if ( mDoSendEvents ) {
                    sendValue(100,mData.getmSpeed().getSpeed());
                    sendValue(110,mData.getmCadence().getRate());
                    sendValue(111,mData.getmHr().getRate());
                    sendValue(112,mData.getmPower());
                    sendValue(113,mData.getMovingCadence().getRate());
                    sendValue(114,mData.getMovingHr().getRate());
                    sendValue(115,mData.getMovingPower());
                    sendBundle(200, mData.mAccDate[mAccDateToShow].getDataBundle());

                    sendValue(140, mData.getmAltitude().getAltitude());
                    sendValue(141, mData.getmRate().getClimbRate());

                    sendValues(142, mData.getmIncline().getInclineX(),mData.getmIncline().getInclineY());

                } else {
                    send(200);
                }
                // For other attempts to restart GPS.
                mGpsLastFixTime++;
                // Once more than 5 ticks pass since the last fix, the cached location's accuracy
                // is set to 0 on every tick.
                if (mGpsLastFixTime>5) {
                    if(IpBikeApplication.sLastLocation != null) IpBikeApplication.sLastLocation.setAccuracy(0.0f);
                }

                // Restart only if GPS had been good, the ride is not indoors and no fix came
                // within sGpsRestartTime ticks. Clearing mGpsWasGood stops this firing again until
                // a good fix sets it back.
                if ((mGpsLastFixTime > IpBikeApplication.sGpsRestartTime ) && (mGpsWasGood) && (!IpBikeApplication.sIndoors)) {
                    if( mLocationManager != null ) {
                        mGpsLastFixTime = 0;
                        mGpsWasGood = false;
                        mWasRetrying = true;
                        mGpsFixCount = 0;
                        // Updates are removed here and requested again after 2 s on the handler.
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
                                    // With the manager null, the outer and inner checks skip every
                                    // later GPS restart.
                                    mLocationManager = null;
                                }
                            }
                        }}, 2000);
                    }
                }
                // m_sensor_timout drops once per second tick, so 40 means about 40 seconds. When
                // it runs out with no sensor id set it is just reset to 40 and nothing restarts.
                if ( --m_sensor_timout <= 0) {
                    // An OR of ints is non zero exactly when at least one id is non zero, so any
                    // single tracked sensor id is enough to force the restart.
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
                        Intent unregister_intent ;
                        if (IpBikeApplication.sFakeEnabled) {
                            unregister_intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER") ;
                        } else {
                            unregister_intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT") ;
                        }
                        unregister_intent.putExtra("name", getString(R.string.app_name)) ;
                        IpBikeMainService.startIpSensorManService(IpBikeMainService.this, unregister_intent);
                        mAntSensorsSetup = false;

                        // All ids are cleared so that at the next timeout only sensors that
                        // reported again keep the restart going.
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
                        IpBikeApplication.setAvalible(false);
                        send(53);
                    } else { m_sensor_timout = 40; }
                }
            }
            if ( IpBikeApplication.sFakeEnabled ) {
                FakeEvents();
            }
        } else {
            mData.doPausedAltitude();
            // Errors while sending paused data are ignored so the task still reaches the re-post
            // below.
            try {
                // still send the data bundle while paused
                sendBundle(200, mData.mAccDate[mAccDateToShow].getDataBundle());
            } catch( Exception ignored ) {
            }
            AutoStartTimeCheck();
        }
        // Paused polling is once a second; active polling is every 50 ms, so a second tick is seen
        // at most about 50 ms late.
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

    protected int mNextFeedBack = 0;
    protected boolean mTtsFeedbackPending = false;

    /**
     * Do the tts feed back, if feedback is allowed in the current state.
     */
    protected Runnable mTtsFeedback = new Runnable() {
        public void run() {
            // The pending flag is cleared even when feedback is not allowed in the current state.
            mTtsFeedbackPending = false;
            // Feedback runs when it is not limited to active trips, or when a trip is active.
            if (!IpBikeApplication.sTtsFeedbackOnlyActive || (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE) ) {
                doTtsFeedback();
                checkTtsNeeded();
            }
        }
    };

    Screen m_tts_screen = null;
    int m_tts_group_number = 0;

    PowerManager.WakeLock mTempWakeLock = null;
    private Runnable mTempWakeLockReleaser = new Runnable() { @Override public void run() {
            // The lock is nulled after release, so a second run does nothing.
            if( mTempWakeLock != null ) {
                Logger.info("releaseing temp wake lock");
                mTempWakeLock.release();
                mTempWakeLock = null;
            }
    }};

    boolean m_route_message_requested = false;
    boolean m_route_message_active = false;
    boolean m_route_message_state = false;
    String m_wp_message_name = null;
    String m_wp_message_cmt = null;
    String m_wp_message_desc = null;
    boolean m_wp_message_requested = false;
    boolean m_wp_message_active = false;

    Runnable m_route_message_check = new Runnable() { @Override public void run() {
           // Locked on the runnable itself, so only one check changes the route message state at a
           // time.
           synchronized( m_route_message_check ) {
            if( m_route_message_requested ) {
                // dialog gone but we want on.
                Logger.info("route dialog not showing requesting again");
                sendValue(77, 0);
                // Only styles 3 and up keep asking again every 5 s while the request is still
                // wanted.
                if (IpBikeApplication.sOffRouteWarningStyle >= 3 ) {
                    mHandler.postDelayed(m_route_message_check, 5000);
                }
                routeMatchFeedback(false);

            } else if((IpBikeApplication.sOffRouteWarningStyle >= 4 ) && ( m_route_message_active == true )&&( m_route_message_state == false )) {
                // dialog up but noisey
                Logger.info("route dialog up noisy mode");
                // Style 4 and up repeats the feedback every 5 s while the dialog is up and the
                // state is false.
                mHandler.postDelayed(m_route_message_check, 5000);
                routeMatchFeedback(false);
            }
        }
    }};

    Runnable m_wp_message_check = new Runnable() { @Override public void run() {
        // Locked on the runnable itself, the same way as the route check.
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
                // Style 4 and up repeats waypoint feedback every 5 s while the dialog is active.
                mHandler.postDelayed(m_wp_message_check, 5000);
                routeWpFeedback(m_wp_message_name, m_wp_message_cmt, m_wp_message_desc );
            }
        }
    }};
}
