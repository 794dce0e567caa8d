package com.welmelio.android.ipbike;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.LocationFilter;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.ipbike.upload.LivetrackingUpdater;
import com.welmelio.android.ipbike.upload.RkLiveUpdater;
import com.welmelio.android.utils.AnaliticsWrapper;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeMainService extends Service {
    /**
        * Log marker
        */
    private final static Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);
    IpBikeApplication mApp;
    IpBikeMainService mCtx;
    private long mStartTime;
    private long mWallStartTime;
    private long mTargetTime;
    private BikeData mData;
    private long mTime;
    boolean mGotGoodFix = false;
    boolean mGpsWasGood = false;
    boolean mWasRetrying = false;
    int mGpsLastFixTime = 0;
    int mGpsFixCount = 0;
    protected LiveUpdater mLiveUpdater;

    int mAccDateToShow = 0;
    // Do we know the id's for each member of the sensor group

    // 0 for not started.
    public int mHrId = 0;
    public int mTempId = 0;
    public int mSpeedId = 0;
    public int mCadenceId = 0;
    public int mPowerId = 0;
    public int mFootPodId = 0;
    public int mMoId = 0;
    public int mRemoteId = 0;
    public int mFecId = 0;
    public int mSusId = 0;
    public int mShiftId = 0;
    public int mLightId = 0;
    public int mWindId = 0;
    public int mRadarId = 0;
    public int mRDId = 0;

    public int mCoreTempId = 0;
    public int mTireId_0 = 0;
    public int mTireId_1 = 0;

    public int mBikeSpeedId = 0;
    public int mBikeCadenceId = 0;
    public int mBikePowerId = 0;
    public int mBikeFootPodId = 0;
    public int mBikeFecId = 0;
    public int mBikeSusId = 0;
    public int mBikeShiftId = 0;
    public int mBikeLightId = 0;
    public int mBikeRadarId = 0;
    public int mBikeRDId = 0;
    public int mBikeTireId = 0;

    boolean mMoInError = false;
    boolean mGotVirtualPower = false;
    float mFootPodRevCounter = 0.0f;
    float mFpSpeedScale = 1.0f;

    boolean mNeedBikeId = true;
    int mBikeIndex = -1;
    int mManualBikeId = -1;

    int m_sensor_timout = 40;
    boolean m_sensors_going = false;
    boolean mAntSensorsSetup = false;

    IncomingHandler mHandler;

    private PrintWriter mReceiverWriter = null;

    double mGpsAltitude = 0.0;
    boolean mDoneBikeChooser = false;

    private IntentFilter mStatusIntentFilter;

    LocationManager mLocationManager = null;
    protected LocationFilter mLocFilter = null;

    protected RemotekeyHandler mRemoteKeys = null;

    /**
     * Looks up one stored sensor by its row id and asks the sensor manager to start a sensor of
     * that type and device id.
     */
    void startSpecificSensor(int dev_id) {
        Uri uri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, dev_id);
        SensorBase base = new SensorBase(mCtx, uri);
        short devtype = base.getmType();
        int devid = base.getmDevId();

        // The mask logs the low 16 bits as an unsigned value, so a device id of -1 shows as 65535.
        Logger.info( "Going to open specific sensor for :{} type :{} dev_id :{}" , base.getmName() , (int) devtype , 0xFFFF & devid );
        // The type and id are read into locals before close, so the intent below does not need the
        // SensorBase.
        base.close();

        Intent intent = new Intent( "com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE" );
        // The cast stores the extra as an int rather than a short. A Bundle is typed, so an int
        // lookup would miss a short extra.
        intent.putExtra("device_type", (int) devtype);
        intent.putExtra("device_id", devid);
        startIpSensorManService( this , intent );
    }

    /**
     * Resets all per-session state and starts GPS, the broadcast receiver, the sensor manager, the
     * periodic task and any live updater. With do_start, it also sends message 50 and speaks the
     * start message.
     */
    public void startUp(boolean do_start) {
        Logger.debug("startup pid:{} Tid:{}", android.os.Process.myPid(), android.os.Process.myTid());
        // Elapsed realtime is monotonic and is used for the timers. Wall-clock time is kept
        // separately.
        mTime = SystemClock.elapsedRealtime();
        mStartTime = mTime;
        mWallStartTime = System.currentTimeMillis();
        Logger.debug("mStartTime: {} mWallStartTime: {}", mStartTime , mWallStartTime);
        mRemoteKeys = new RemotekeyHandler( this );
        // The first scheduled target is one second after start.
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
        // With manual selection, the mBike*Id values from before are kept and the chooser counts
        // as done. Only the automatic path clears them, so the bike can be worked out again.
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
        // If no selection has been saved, 3 is used.
        mAccDateToShow = settings.getInt("mSelect", 3);
        IpBikeApplication.mAccDateToShow = mAccDateToShow;

        mData = new BikeData(mCtx, mApp, IpBikeApplication.getBikeId(), false);
        // The new BikeData is published statically so other parts of the app see this session's
        // data.
        IpBikeApplication.sBikeData = mData;
        setFilterFromId( IpBikeApplication.getBikeId() );

        mData.mPressureToAltitude.SetGpsAltitude(mGpsAltitude);

        if (IpBikeApplication.sFakeEnabled) {
            FakeInit();
        }

        mLocFilter = new LocationFilter(0);
        if( ( mLocationManager != null) && ( IpBikeApplication.isGpsEnabled() ) && (!IpBikeApplication.sIndoors)  ) {
            try {
                Logger.info("Starting GPS");
                // A permission failure or a missing GPS provider sets mLocationManager to null.
                // Shutdown then skips removeUpdates, and later startups skip GPS until it is set
                // again.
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

        // The handler makes onReceive run on mHandler's thread. The receiver is registered before
        // the sensor manager is asked to register, so replies to that request have a receiver.
        mCtx.registerReceiver(mReceiver, mStatusIntentFilter,null,mHandler);
        Logger.info("registerReceiver for actions.");
        if( mReceiverWriter != null ) {
            long systemTime = SystemClock.elapsedRealtime();
            // Each receiver log line is elapsed milliseconds, a semicolon, then the event name.
            mReceiverWriter.format("%s;registerReceiver\n",systemTime);
        }

        if (!IpBikeApplication.sNoSensorManager) {
            Intent intent = null;
            if (IpBikeApplication.sFakeEnabled) {
                intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER");
            } else {
                intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT");
                // Only the ANT registration carries an API version. The fake path sends the plain
                // REGISTER action.
                intent.putExtra("api_version", 70656);
            }
            intent.putExtra("name","IpBike");
            if (IpBikeApplication.sNoTelephony) {
                intent.putExtra("flags", 1);
            }
            ComponentName agreedApiCompo = startIpSensorManService(
                    this, intent);
            // A null component is treated as a failure to reach the sensor manager.
            if (agreedApiCompo == null) {
                Logger.warn("Failed to start AntPlusSensorManager");
                if (IpBikeApplication.sHasAnt && !IpBikeApplication.sGpsOnly) {
                    Logger.warn("AntPlusSensorManager capable. IpBikeApplication.sGpsOnly {} IpBikeApplication.sHasIpSensorManPackage {}",IpBikeApplication.sGpsOnly,IpBikeApplication.sHasIpSensorManPackage);
                    if (!IpBikeApplication.sHasIpSensorManPackage) {
                        // IpSensorMan package is not installed.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(54);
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

        // shutdown removes mTask from the same handler, so the two calls must stay paired.
        mHandler.post(mTask);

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

        IpBikeApplication.setMainState( IpBikeApplication.MyMainState.SERVICE_ON);
        if( do_start ) {
            send( 50 );

            // A null or empty start message is not spoken.
            if( ( IpBikeApplication.sStartSensorMesg != null ) && ( !IpBikeApplication.sStartSensorMesg.contentEquals("") ) ) {
                mApp.talkingToast( IpBikeApplication.sStartSensorMesg ,true);
            }
        }
        mApp.saveGlobalState();
        Logger.trace("startup exiting");
    }

    /**
     * Stops the live updater, logging, receiver, sensors, GPS and sensor manager registration. It
     * then moves the main state out of its running value.
     */
    public void shutdown() {
        Logger.info("shutdown()");
        // The periodic task is removed first so it cannot run while the rest of the teardown
        // happens.
        mHandler.removeCallbacks(mTask);

        if (mLiveUpdater != null) {
            mLiveUpdater.doShutdown();
            mLiveUpdater = null;
            IpBikeApplication.sLiveUpdater = null;
        }

        resetVolume();
        closeAllLogging();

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
        // SERVICE_ON goes to IDLE and TRIP_ACTIVE goes to TRIP_PAUSED. Any other state is left
        // unchanged.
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
        // This still runs three seconds after shutdown returns, because only mTask was removed
        // from the handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.info("delayed send  MSG_SENSOR_NOT_READY");
                send( 56 );
            }
        }, 3000);

        showNotification();

        mApp.saveGlobalState();
    	Logger.info("Service_ShutDown");
    }

    /**
     * Reports whether any selectable bike still has every sensor id at zero. Returns false when
     * the query gives no cursor or no such bike.
     */
    protected boolean haveNewBike( ) {
        ContentResolver cr = mCtx.getContentResolver();
        // A bike qualifies only if gps_only is 0 and bit 64 of general_flags is clear. IFNULL
        // makes a NULL general_flags count as 0, so bikes with no flags are still checked.
        String bike_selector = "((gps_only==0) & ((IFNULL(general_flags, 0) & 64 ) == 0 ))";

        // Sorting by _id descending checks the highest ids first. The cursor is closed before each
        // return.
        Cursor cb = cr.query( IpBikeDbProvider.CONTENT_URI_BIKE_INFO , BikesList.PROJECTION,  bike_selector, null, "_id DESC" );
        if( cb != null ) {
            int count = cb.getCount();
            // On an empty result the count is 0, so the loop never reads from the unpositioned
            // cursor.
            cb.moveToFirst();
            for( int i = 0; i < count ;i++ ) {
                // These locals shadow the sensor id fields of the same names. The service's own
                // fields are not touched here.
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
                // OR-ing the ids gives zero only when every id is zero, because any set bit in any
                // id survives the OR. Negative ids count as set. The first bike found this way
                // makes the method return true.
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

}
