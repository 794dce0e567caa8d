package com.welmelio.android.ipbike;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.display.Screen;
import com.welmelio.android.ipbike.map.RouteHolder;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikeMainService extends Service {
    private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);

    IpBikeApplication mApp;

    long mAutoStartTime;        // Biased time of start of the last active speed event.
    DistanceHelper mAutoStartDistance; // Amount of distance measured on active speed events since mAutoStartTime.
    long mAutoStopTime;

    IpBikeMainService mCtx;

    // set while a trip is being started
    boolean mStartingTrip;
	
	// from  the gps for lap and start line detect.
	Location mLastLocation;
	
	// The currently selected bike data record.
	private BikeData mData;

	RouteHolder mRoute;

    protected LiveUpdater mLiveUpdater;
	
	// Date time things
	private long mStartTime; // moment in SystemClock.elapsedRealtime()
    private long mWallStartTime ; // moment from System.currentTimeMillis().
	private long mTime;  // now time in SystemClock.elapsedRealtime()
	private int mTimeTick=0;
    private long mTargetTime;   // next time we want a callback.
    private int mFushCounter; // sampling update countdown

	// data output landing point
	DataOutputStream mIppFile = null;
	
    // Keeps track of all current registered clients.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    // unique id's for sensors in this service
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
	
	/**
	 * -1 until resume() reads the chosen bike id.
	 */
	int mManualBikeId = -1;
	/**
	 * A new service starts paused; StartTrip() or resume() clears this.
	 */
	boolean m_paused = true;
    boolean m_was_paused = false;
	
	IncomingHandler mHandler;

    // Cached so we don't have to keep making new ones so much.
    Bundle mMessageBundle = null;
	
	// gps fix state
    boolean mGotGoodFix = false;
    boolean mGpsWasGood = false;
    boolean mWasRetrying = false;
    int mGpsLastFixTime = 0;
    int mGpsFixCount = 0;
	boolean mDoneBikeChooser = false;
	
	LocationManager mLocationManager = null;
	protected boolean mDoLapPosition = false;

	protected int[] mMessageTimers = null;

    long mLastUsedMemory = -1;

    // if the last screen change was the result of tts then tts again.
    Screen m_tts_screen = null;
	
	/**
	 * Continues a trip saved in "IpBikePrefs" rather than starting a new one. The GPS fix state is
	 * reset so a fresh fix is awaited.
	 */
	public void resume() {

        // Check that start up has happened.
        startUp(false);

		mFushCounter = 60;
		m_paused = false;
        m_was_paused = true;
		
		mDoneBikeChooser = true;
		
	    mManualBikeId = IpBikeApplication.getBikeId();
		setBikeFromId(mManualBikeId);


        // Without location permission, resume carries on with no last location and no date taken
        // from the GPS.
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
		
		openAllLogging();
		SharedPreferences settings = getSharedPreferences("IpBikePrefs",MODE_PRIVATE);

        // elapsed time aka SystemClock.elapsedRealtime()
        mStartTime = settings.getLong("mStartTime", SystemClock.elapsedRealtime());
        mTimeTick = settings.getInt("mTimeTick", 0);
        mWallStartTime = settings.getLong("mWallStartTime", System.currentTimeMillis());

		// mMessageTimers must already hold at least three entries. Each saved value defaults to 1
		// when absent.
		for( int i=0;i<3;i++) {
			mMessageTimers[i] = settings.getInt("mTimeTick"+i, 1);
		}

        // time of last update using  mStartTime
        long stop_time = mStartTime+(mTimeTick*1000);
        long time = SystemClock.elapsedRealtime();

        // if elapsed time is less than our last one, time has been reset due to boot.
        if (time < stop_time) {
            long wall_time = System.currentTimeMillis() - mWallStartTime;
            Logger.info("Resume Look to of rebooted.  Adjusting time. mStartTime :{} mTimeTick :{} mWallStartTime :{} time :{}",mStartTime,mTimeTick,mWallStartTime,time);
            mStartTime = time - wall_time;
            stop_time = mStartTime + (mTimeTick * 1000);
            Logger.info("new mStartTime :{} stop_time :{}",mStartTime,stop_time);
            // Only the rebased start is written back. mWallStartTime still holds the original
            // wall-clock start.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("mStartTime", mStartTime);
            SharedPreferencesCompat.apply(editor);
        }

        // update live tracking.
        if (mLiveUpdater!=null) {
            if (mData!=null) mLiveUpdater.doStartTrip(mData.mAccDate[1].mActivity, mData.mAccDate[1].mId, mWallStartTime);
        }

        if (mData!=null) mData.initVirtualRace();

        // sTripAutoStartTime is in minutes. Example: 5 gives a 300,000 ms limit. A gap longer than
        // that since the last tick ends the trip instead of resuming it.
        if ((time-stop_time) > (IpBikeApplication.sTripAutoStartTime*60L*1000L)) {
            Logger.info("Auto StopTrip on resume.");
            StopTrip();
        } else {
            // fire shortly so we can get any missed records
            mTargetTime = mStartTime - 1;
            IpBikeApplication.setMainState(IpBikeApplication.MyMainState.TRIP_ACTIVE);
            send(51);
        }

        checkTtsNeeded();
        m_tts_screen = null;

        // make sure the correct icon is on the notification bar.
        showNotification();

        mApp.saveGlobalState();

        mApp.talkingToast(R.string.trip_resumed, false);
	}

	public void flushData(){

        Logger.info("flush hr:{} temp:{} speed:{} cad:{} power:{} fp:{} mo:{} rem:{} fec :{} sus :{} shift :{} light :{} wind :{} radar :{} rd :{} ct :{} tire_0 :{} tire_1 :{}",mHrId,mTempId,mSpeedId,mCadenceId,
                mPowerId,mFootPodId,mMoId,mRemoteId,
                mFecId,mSusId,mShiftId,mLightId,
                mWindId,mRadarId,mRDId,mCoreTempId,
                mTireId_0, mTireId_1);

        // look at memory stats
        Runtime mRuntime = Runtime.getRuntime();

        long mb = 1024*1024;
        long memory = mRuntime.totalMemory() / mb;
        long max = mRuntime.maxMemory() / mb;
        long free = mRuntime.freeMemory() / mb;
        long used = memory - free;
        long spare = max - used;

        // On the first flush the baseline is the current usage, so gain starts at 0 and cannot
        // trigger the warning.
        if (mLastUsedMemory<0) mLastUsedMemory = used;

        long gain = used - mLastUsedMemory;

        Logger.info("flush memory mb total:{} max:{} free:{} used:{} spare:{} last:{} gain:{}",memory,max,free,used,spare,mLastUsedMemory,gain);
        mLastUsedMemory = used;

        // check for out of memory warning
        if ((gain>0)&&((used+(gain*4))>=max)&&(used>((max*7)/8))) {
            Logger.warn("Warning close to OOM");
            send(84);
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
        // The original level is captured only while none is stored (-1), so repeated calls never
        // overwrite it with an already changed level. A desired volume of 0 leaves the stream
        // untouched.
        if ((IpBikeApplication.sOriginalValue<0)&&(IpBikeApplication.sDesiredVolume>0)) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // read
            IpBikeApplication.sOriginalValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // convert wanted volume percent to actual level.
            int max_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // sDesiredVolume is a percent of the stream maximum, truncated. Example: max 15 at 60%
            // gives 9.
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
        if (IpBikeApplication.sOriginalValue>=0) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, IpBikeApplication.sOriginalValue, 0);
            Logger.info("Reseting Volume to :{} ",IpBikeApplication.sOriginalValue);
            // Clearing back to -1 makes a second reset a no-op and lets setVolume capture the
            // level again.
            IpBikeApplication.sOriginalValue=-1;
        }
    }
	
	/**
	 * Starts a new trip from scratch. Old logs are deleted before new ones are opened, and the
	 * tick count and both start clocks are reset.
	 */
	public void StartTrip() {
        Logger.info("StartTrip()");
        IpBikeApplication.setMainState(IpBikeApplication.MyMainState.TRIP_ACTIVE);
		// start dumping data if we were paused
		m_paused = false;
        mDoLapPosition = (IpBikeApplication.getLapMode() == 3);

		// clear any route
		mRoute.clear();
        if (mData!=null) mData.StartTrip();

		deleteAllLogging();

        openAllLogging();
		mTimeTick=0;
		mStartTime = SystemClock.elapsedRealtime(); mTime = mStartTime;
        mWallStartTime = System.currentTimeMillis();
		SharedPreferences settings = getSharedPreferences("IpBikePrefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both start clocks are persisted so resume() can restore the trip and detect a reboot.
		editor.putLong("mStartTime", mStartTime);
        editor.putLong("mWallStartTime", mWallStartTime);
		SharedPreferencesCompat.apply(editor);

        // make sure the correct icon is on the notification bar.
        showNotification();
        send(51);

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
			mMessageTimers[timer_num] = IpBikeApplication.sTimerInterval[timer_num];
        }
		
		mApp.saveGlobalState();

        checkTtsNeeded();
        m_tts_screen = null;
		
		// Cleared only after all start work is done.
		mStartingTrip = false;

        Logger.info("StartTrip sVirtualRaceEnable :{} sVirtualRaceActivity == null :{}",IpBikeApplication.sVirtualRaceEnable,(IpBikeApplication.sVirtualRaceActivity != null));

	}

    /**
     * Must run before any AutoStart event or check, which use mAutoStartDistance without a null
     * test.
     */
    public  void AutoStartInit() {
        mAutoStartDistance = new DistanceHelper();
        mAutoStartDistance.setDistance(0);
        mAutoStartTime = SystemClock.elapsedRealtime();

        // mAutoStopTime is a countdown in the same units as the increments passed to
        // AutoStopTimeCheck.
        mAutoStopTime = IpBikeApplication.sTripAutoStopTime;

    }

    /**
     * Each speed event refreshes the activity time. A trip starts only once accumulated distance
     * exceeds a positive threshold; a threshold of 0 disables auto start.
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
     * If no active speed or foot pod event arrives within the timeout (seconds), the accumulated
     * distance is discarded. The start distance must therefore be covered without a gap that long.
     * Example: a timeout of 30 allows gaps up to 30,000 ms.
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
     * When the countdown reaches zero or below, the trip stops and message 15 is posted 2000 ms
     * later, after pending work is handled.
     */
    protected void AutoStopTimeCheck(int increment_time) {
        mAutoStopTime -= increment_time;

        if ( mAutoStopTime <= 0) {
            Logger.info("AutoStop Stop");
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
        // Walking backwards lets a dead client be removed by index without skipping the next one.
        // Null entries are passed over.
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
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                // A Message carries only int arguments, so the float travels as its raw bits.
                // Receivers restore it with Float.intBitsToFloat.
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
                // mMessageBundle must be created before any bundle send. The same Bundle object
                // goes to every client and is reused across calls, so keys put by earlier calls
                // stay in it.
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
    public void sendWp(String name,String cmt,String desc) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mMessageBundle.putString("name", name);
                mMessageBundle.putString("cmt", cmt);
                mMessageBundle.putString("desc", desc);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,80, mMessageBundle));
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
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,55, mMessageBundle));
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
                mMessageBundle.putBoolean("no_support", true);
                Messenger client = mClients.get(i);
                if (client !=null) {
                    client.send(Message.obtain(null,55, mMessageBundle));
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

    void startSensorsForBike(int bikeid) {
        Cursor mTripCursor = mCtx.getContentResolver().query(ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO,bikeid),
                BikesList.PROJECTION, null, null,
                "_id DESC");

        // An unknown bike id or a null cursor starts no sensors and only logs.
        if ((mTripCursor != null) && (mTripCursor.getCount() > 0)) {

            mTripCursor.moveToFirst();
            // Column indexes follow BikesList.PROJECTION. A value of 0 or less means no sensor is
            // assigned.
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

            // Sensor types whose feature is switched off are never started, even when the bike
            // lists one.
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
        // The cursor is closed on both the found and not-found paths.
        if (mTripCursor!=null) {
            mTripCursor.close();
        }


    }

	protected void defaultFecMode(){
		// ask the sensor service to set the trainer resistance.
		Intent intent = new Intent("com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
		 intent.putExtra("bd_id", this.mFecId);
		 // Mode 0 with parameter 0 is treated as no saved setting, so style 4 with value 0 is sent
		 // instead.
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

}
