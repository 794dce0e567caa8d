package com.welmelio.android.ipbike;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.ipbike.data.BikeData;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that turns sensor-manager broadcasts into trip data, choosing one sensor id per data
 * type and asking the sensor manager which sensor types to search for.
 */
public class IpBikeMainService extends Service {

    IpBikeApplication mApp;
    long mAutoStopTime;
    IpBikeMainService mCtx;

    /**
     * Each id holds the bd_id of the chosen sensor for its type; 0 means none is chosen yet, and
     * any event whose bd_id matches a 0 id is also accepted.
     */
    public int mHrId = 0 ;
    public int mTempId = 0 ;
    public int mSpeedId = 0 ;
    public int mCadenceId = 0 ;
    public int mPowerId = 0 ;
    public int mFootPodId = 0 ;
    public int mMoId = 0 ;
    public int mRemoteId = 0 ;
    public int mFecId = 0 ;
    public int mSusId = 0 ;
    public int mShiftId = 0 ;
    public int mLightId = 0 ;
    public int mWindId = 0 ;
    public int mRadarId = 0 ;
    public int mRDId = 0 ;
    public int mCoreTempId = 0 ;
    /**
     * A bike can report two tire sensors; events for mTireId_1 are stored as tire slot 1 and its
     * battery under index + 1.
     */
    public int mTireId_0 = 0 ;
    public int mTireId_1 = 0 ;
    /**
     * The mBike ids are the sensors of the bike the trip belongs to; a newly announced sensor
     * equal to one of them replaces the chosen sensor of that type.
     */
    public int mBikeSpeedId = 0 ;
    public int mBikeCadenceId = 0 ;
    public int mBikePowerId = 0 ;
    public int mBikeFootPodId = 0 ;
    public int mBikeFecId = 0 ;
    public int mBikeSusId = 0 ;
    public int mBikeShiftId = 0 ;
    public int mBikeLightId = 0 ;
    public int mBikeRadarId = 0 ;
    public int mBikeRDId = 0 ;
    public int mBikeTireId = 0 ;

    boolean mMoInError = false ;
    boolean mGotVirtualPower = false ;
    float mFootPodRevCounter = 0 ;
    float mFpSpeedScale = 1.0f ;
    /**
     * -1 means no bike has been picked by hand; ANT_READY only starts a bike's sensors when this
     * is 0 or more.
     */
    int mManualBikeId = -1 ;
    /**
     * Every accepted event with a nonzero bd_id sets this back to 40, and ANT_NOT_READY drops it
     * to 2.
     */
    int m_sensor_timout = 40 ;
    /**
     * Starts true, so speed and foot pod events feed the auto start checks until the trip is
     * unpaused.
     */
    boolean m_paused = true ;
    boolean mAntSensorsSetup = false ;

    private BikeData mData ;

    private PrintWriter mGpsWriter = null;
    private PrintWriter mReceiverWriter = null;
    /**
     * Last arrival time of each event action, in elapsedRealtime milliseconds; this must exist
     * before the receiver is registered because onReceive reads it without a null check.
     */
    protected HashMap<String, Long> mReceiverTimes = null;

    protected RemotekeyHandler mRemoteKeys = null;

    private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);

    /**
     * Dispatches on the exact action string; an action matching no branch is only logged as
     * unknown.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            long elapsedRealtime = SystemClock.elapsedRealtime();
            Long timeStamp;
            // An event counts as a duplicate when the same action arrived less than 75 ms before,
            // for example at 10000 ms and then at 10050 ms gives a delta of 50.
            final int threshold = 75;

            boolean duplicate = false;
            // 1000 is only the logged delta for an action seen for the first time or a note, so
            // those lines never look like duplicates.
            int delta = 1000;

            // Events (not notes) repeating the same action within the threshold count as duplicates.
            if ( !action.contains("note")) {

                timeStamp = mReceiverTimes.get(action);

                if ( timeStamp != null) {
                    // elapsedRealtime never goes backwards, so the delta is never negative.
                    delta = (int)(elapsedRealtime - timeStamp);
                    if ( delta < threshold) {
                        duplicate = true;
                    }
                }
                // The time is stored even for duplicates, so each event is compared with the
                // previous arrival, not the previous accepted one.
                mReceiverTimes.put(action, elapsedRealtime);
            }

            // The receive log is written before duplicates are dropped, so it shows every event
            // with its duplicate flag and delta.
            if ((mReceiverWriter != null )) {
                String short_action = action.replace("com.welmelio.android.IpAntMan.","");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Line layout is time;action without its prefix;intent hash; then one
                    // key,value; pair per extra and the duplicate flag with its delta.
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
            // Without sDuplicateRemoval duplicates are only flagged in the log and still
            // processed.
            if ( IpBikeApplication.sDuplicateRemoval && duplicate) {
                return;
            }

            if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_SPEED")) {
                int bd_id = intent.getIntExtra("bd_id", 0);
                // A bd_id of 0 is never adopted as the speed source.
                if ((mSpeedId != bd_id) && (bd_id != 0)) {
                    if ((mSpeedId == 0) || (mSpeedId == mPowerId)) {
                        // Take over from no speed source or speed reported by the power sensor.
                        mSpeedId = bd_id;
                        Logger.info("BIKE_SPEED_EVENT setting mSpeedId :{}", mSpeedId);
                        IpBikeApplication.setSensorSpeedAvailable(true);
                        IpBikeApplication.setSpeedAvailable(true);
                        findBikeTripIdFromSensorId(bd_id, 123);
                    }
                }
                // An event with bd_id 0 is still processed while no speed sensor is chosen, but it
                // does not reset the sensor timeout.
                if (mSpeedId == bd_id) {
                    if (bd_id != 0) {
                        m_sensor_timout = 40;
                    }
                    int rev = intent.getIntExtra("count", 0);
                    int time = intent.getIntExtra("time", 0);
                    mData.SpeedEvent(rev, time);
                    sendValue(100, mData.getmSpeed().getSpeed());
                    if (mGpsWriter != null) {
                        mGpsWriter.format("RSE,%s,%s,%s\n", rev, time, mData.getmSpeed().getSpeed());
                    }
                    // For auto start paused state
                    if (m_paused) {
                        AutoStartSpeedEvent(rev, time);
                    }
                    // A recent wheel event resets the auto stop time.
                    if (time < 5000) {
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
                    sendValue(111, mData.getmHr().getRate());
                }
                // This sits outside the id check, so a broadcast from any heart rate sensor,
                // chosen or not, refreshes the auto stop time.
                mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_CADENCE") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if (mCadenceId != key) {
                    // Cadence taken from the power sensor counts as a fallback, so a dedicated
                    // cadence sensor replaces it on its first event.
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
                    sendValue(110, mData.getmCadence().getRate());
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                    // Gear is estimated only when no shift sensor is chosen and estimation is
                    // enabled; send(53) goes out only the first time shift becomes available.
                    if ( mShiftId == 0 && IpBikeApplication.sEstimateGear) {
                        // No shift sensor, so estimate the gear from cadence.
                        if ( !IpBikeApplication.isShiftAvailable()) {
                            IpBikeApplication.setShiftAvailable(true);
                            send(53);
                        }
                        mData.FakeShiftEvent();
                    }
                    // The old value must be read before setCadenceAvailable so that send(53) fires
                    // only on the change from unavailable to available.
                    boolean old_cadence_capability = IpBikeApplication.isCadenceAvailable();
                    // We want to consider this a real cadence sensor even though it may
                    // be bridging for a power sensor.
                    IpBikeApplication.setCadenceAvailable(true);
                    if ( old_cadence_capability == false) {
                        // We have just started to get cadence
                        send(53);
                    }
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_POWER") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if (mPowerId == key) {
                    if (key != 0) {
                        m_sensor_timout = 40;
                    }
                    // Called before the data is handed to mData and tested after it, so whether
                    // send(53) goes out depends on this order.
                    IpBikeApplication.setCheckNewDataType();
                    int value = intent.getIntExtra("amount", 0);
                    // Defaults when extras are absent: count 1, balance 50 percent, and effects -1
                    // when no effect extra is present.
                    int count = intent.getIntExtra("count", 1);
                    float angle = intent.getFloatExtra("time", 0.0f);
                    int balance = intent.getIntExtra("percent", 50);
                    int effects = -1;
                    if (intent.hasExtra("effect")) {
                        effects = intent.getIntExtra("effect", -1);
                    }
                    // Inside the id check mPowerId == 0 means the event itself had bd_id 0, so
                    // this path only runs for such events while no virtual power has been seen.
                    if (( mGotVirtualPower == false) && (mPowerId == 0)) {
                        // must be the first none virtual power.
                        IpBikeApplication.setPowerAvailable(true);
                    }
                    mData.PowerEvent(value, count, angle, balance, effects);
                    sendValue(112, mData.getmPower());
                    if (IpBikeApplication.isCheckNewDataType()) {
                        send(53);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT") ) {
                // Every branch below is tested, so one key can be recorded under several types, as
                // when the power sensor is also the cadence source; a key of 0 matches every id
                // still at 0.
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
                if ( key == mTireId_1 ) {
                    // Both tire slots share type 48, so the second slot is moved to index + 1 to
                    // keep the two batteries apart.
                    mData.BatteryEvent( 48,key,sensor_index + 1,battery_sub_index,percent, lifecount, voltage,state,max_state);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.CYCLING_DYNAMICS_EVENT") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mPowerId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    IpBikeApplication.setCheckNewDataType();
                    float time = intent.getFloatExtra("time", 0.0f);
                    float barycenterTmp = intent.getFloatExtra("torque_barycenter", -1.0f);
                    // A missing barycenter arrives as -1 and is stored as 0 with hasBarycenter
                    // false.
                    boolean hasBarycenter = barycenterTmp >= 0.0f ;
                    // stored in half units
                    short torque_barycenter = hasBarycenter ? (short)(barycenterTmp * 2) : 0 ;
                    int right_pco = intent.getIntExtra("right_pco", 0);
                    int left_pco = intent.getIntExtra(";eft_pco", 0);
                    // Any rider_pos value of 2 or more sets is_leftt.
                    boolean is_leftt = intent.getIntExtra("rider_pos", 0 ) >= 2;

                    short start_angle_right = 0;
                    short start_angle_left  = 0;
                    int[] start_angle = intent.getIntArrayExtra("start_angle");
                    // Each angle array needs at least two entries, [0] right and [1] left; a
                    // missing or shorter array leaves both sides at 0, and the short cast keeps
                    // only the low 16 bits.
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
                        send(53);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS") ) {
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
                    // The raw stiffness is divided by 8, so 80 becomes 10.0.
                    float leg_spring_stiffness = intent.getFloatExtra("leg_spring_stiffness", 0.0f) / 8.0f;
                    if ( mFootPodId != 0) {
                        // The foot pod supplies the count, so drop this one.
                        count = 0 ;
                    }
                    mData.RunningDynamicsEvent(stride_length,
                            vertical_oscillation, ground_contact_time, stance_time, (short)ground_contact_balance, (short)vertical_ratio,
                            step_length, walking , count, cadance, form_power, air_power, leg_spring_stiffness);
                    if (IpBikeApplication.isCheckNewDataType()) {
                        send(53);
                    }
                    mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.TEMPERATURE") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mTempId == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    // Missing readings arrive as the sentinels -999 and 999 rather than 0, so a
                    // real 0 reading stays distinguishable.
                    float c = intent.getFloatExtra("amount", -999.0f);
                    float low = intent.getFloatExtra("low", 999.0f);
                    float high = intent.getFloatExtra("high", -999.0f);
                    mData.tempretureEvent(c, low, high);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.FOOT_POD") ) {
                int key = intent.getIntExtra("bd_id", 0);
                if ( mFootPodId == key) {
                    // This runs on every foot pod event, so the foot pod takes over the speed
                    // source from any other speed sensor unless GPS is preferred over the foot
                    // pod.
                    if ( IpBikeApplication.sGpsOverFootPod == false) {
                        mSpeedId = key;
                    }
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    int rev = intent.getIntExtra("count", 0);
                    // Speed and distance are scaled by mFpSpeedScale, which defaults to 1.0;
                    // cadence is not.
                    float speed = intent.getFloatExtra("amount", 0) * mFpSpeedScale;
                    float cadance = intent.getFloatExtra("cadance", 0);
                    float distance = intent.getFloatExtra("distance", 0) * mFpSpeedScale;
                    // Turn the accumulated distance into whole virtual wheel revolutions.
                    mFootPodRevCounter = mFootPodRevCounter + distance;
                    float wheel_circum = 2.07f;
                    int rev_amount = (int)(mFootPodRevCounter / wheel_circum);
                    mFootPodRevCounter -= ((float)rev_amount) * wheel_circum;
                    mData.FootPodEvent(rev_amount,rev,speed,cadance,distance);
                    sendValue(100, mData.getmSpeed().getSpeed());
                    sendValue(110, mData.getmCadence().getRate());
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
                    // Readings flagged as errors never reach mData; the flag clears on the first
                    // good reading, so a later error raises a new alert.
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
                // Like heart rate, this refreshes the auto stop time for any muscle oxygen
                // broadcast, chosen sensor or not.
                mAutoStopTime = IpBikeApplication.sTripAutoStopTime;
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL") ) {
                int key = intent.getIntExtra("bd_id", 0);
                int command = intent.getIntExtra("command", -1);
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
                    // Gears are packed with the front in bits 5 to 7 and the rear in bits 0 to 4,
                    // so 69 logs front 2 and rear 5.
                    Logger.trace("Shift event front {} rear {} error {}", ((gears >> 5) & 0x07 ), (gears & 0x1F),error);
                    mData.shiftEvent(gears, range,error);
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.event.BIKE_LIGHT") ) {
                int key = intent.getIntExtra("bd_id", 0);
                // Light events are not filtered by mLightId; every light's data goes to mData with
                // its key so several lights can be told apart.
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
                // Capability events are likewise taken from any light, whatever mLightId is.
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
                // The first radar event fixes the radar source and marks radar available even if
                // no NEW_SENSOR_EVENT was seen for it.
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
                    // mData gets the arrays as received, null or short ones included; only the
                    // loop below checks them.
                    mData.radarEvent( count, threat, range, speed);
                    Logger.trace("BIKE_RADAR_EVENT dbid {} count {}" ,mRadarId, count );
                    if ( threat != null && range != null && speed != null ) {
                        // The loop is bounded by the smallest of count and the three array
                        // lengths, so count 5 with arrays of 3 checks only indexes 0 to 2.
                        int limit = Math.min(count, Math.min(threat.length, Math.min(range.length, speed.length)));
                        for( int i=0 ; i<limit ; i++) {
                            // Only the low two bits of each threat value are compared.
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
                if ( mTireId_0 == key) {
                    if ( key != 0) {
                        m_sensor_timout = 40;
                    }
                    float pressure = intent.getFloatExtra("amount", -999.0f );
                    int index = intent.getIntExtra("index", 0 );
                    // The slot passed to mData comes from which tire id matched, not from the
                    // index extra.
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
                Logger.info("recieved ANT_READY");
                // The sensor type requests go out only once; later ANT_READY notes just log that
                // setup is done.
                if (mAntSensorsSetup == false) {
                    // This request is sent only when the sensor manager version is at least
                    // 103064.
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

                    // In GPS only mode, or when the bike is chosen by hand, the bike sensor types
                    // are not searched for here; a hand-picked bike gets its sensors from
                    // startSensorsForBike below.
                    if ( (!IpBikeApplication.sGpsOnly) && (!IpBikeApplication.sManualBikeSelection) ) {
                        boolean newBike = haveNewBike();
                        Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                        intent2.putExtra("device_type", 16777216);
                        // For a new bike the speed-cadence and foot pod requests carry device_id 0
                        // instead of the usual value, and a toast warns about the search.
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

                    // Set after all requests are sent and before the hand-picked bike's sensors
                    // are started.
                    mAntSensorsSetup = true;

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
                // The service carries on without ANT with the short timeout, and the error text is
                // forwarded as value 52.
                m_sensor_timout = 2;
                Logger.info("Continuing without ANT");
                sendValue( 52 , error );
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
                // Only acted on when the monitor can do running dynamics and no running dynamics
                // source is chosen yet.
                if ( rd_capable && (mRDId == 0)) {
                    Logger.info("received HRM_CAPS_EVENT dbId :{} modes :{} state :{} rd_capable :{} rd_start_mode :{}",key,modes,state,rd_capable,IpBikeApplication.sRdStartMode);
                    // The calibrate request goes out when the bike has a running dynamics sensor
                    // or the start mode is 1; mode 0 sends value 57 instead; any other mode with
                    // no bike sensor does nothing.
                    if ( mBikeRDId == 0 && IpBikeApplication.sRdStartMode != 1) {
                        if ( IpBikeApplication.sRdStartMode == 0 ) {
                            // Let the user decide about starting running dynamics.
                            sendValue( 57, key);
                        }
                    } else {
                        // Ask the heart rate monitor to start running dynamics.
                        Intent intent2 = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                        // The request names the chosen heart rate sensor, not the bd_id of this
                        // caps event.
                        intent2.putExtra("bd_id", mHrId);
                        intent2.putExtra("cal_type", 51);
                        intent2.putExtra("value", 0);
                        startIpSensorManService(IpBikeMainService.this,intent2);
                    }
                }
            } else if ( action.equals("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT") ) {

                String uri = intent.getStringExtra( "uri" );
                int bd_id = intent.getIntExtra("bd_id", 0);
                int type = intent.getIntExtra("type", -1);

                Logger.info("recieved NEW_SENSOR_EVENT type :{} :{}", type, uri);

                // A type of -1 means the note carried no type, so the uri is read through
                // SensorBase, which is closed right after.
                if ( type == -1 ) {
                    // No type given, so read it from the DB.
                    SensorBase sb = new SensorBase(mCtx, Uri.parse(uri));
                    short sensor_type = sb.getmType();
                    sb.close();
                    Logger.info("got type from DB type :{}",sensor_type);
                    type = sensor_type;
                }
                // Each type branch marks its data as available and sends 53 before choosing an id,
                // so an extra sensor of a type still counts as available.
                if ( type == 35) {
                    IpBikeApplication.setLightAvailable(true);
                    send(53);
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
                    send(53);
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
                    send(53);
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

                    // The power sensor becomes the cadence source only when none is chosen; a
                    // cadence or speed-cadence sensor later replaces it because mCadenceId then
                    // equals mPowerId.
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
                    send(53);
                    // Only when both cadence and speed come from dedicated sensors is a new
                    // speed-cadence sensor treated as a switch or an extra.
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
                        // No id is assigned here; mSpeedId and mCadenceId take this sensor on its
                        // first BIKE_SPEED and BIKE_CADENCE events.
                        findBikeTripIdFromSensorId(bd_id, 121);
                    }
                } else if ( type == 123) {
                    IpBikeApplication.setSpeedAvailable(true);
                    IpBikeApplication.setSensorSpeedAvailable(true);
                    send(53);
                    // A bd_id of 0 is never adopted, and a speed source taken from the power
                    // sensor is replaced.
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
                    send(53);
                    if ( ( mCadenceId != 0) && (mCadenceId != mPowerId) ) {
                        if ( mBikeCadenceId == bd_id ){
                            Logger.info("Switching Cadence source from :{} to :{} to match bike" , mCadenceId , bd_id);
                            mCadenceId = bd_id;
                        } else {
                            Logger.info("Got extra Cadence source :{}" , bd_id);
                        }
                    } else {
                        // Reached when no cadence is chosen or cadence comes from the power
                        // sensor.
                        mCadenceId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_BIKE_CADENCE_TYPE) setting mCadenceId :{}",mCadenceId);
                        findBikeTripIdFromSensorId(mCadenceId, 122);
                    }
                } else if ( type == 124) {
                    IpBikeApplication.setSpeedAvailable(true);
                    IpBikeApplication.setSensorSpeedAvailable(true);
                    IpBikeApplication.setCadenceAvailable(true);
                    send(53);
                    if ( mFootPodId == 0 ) {
                        mFootPodId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_FOOT_SPEED_CADENCE_TYPE) setting mFootPodId :{}",mFootPodId);
                        // A foot pod also becomes the cadence source, replacing whatever was
                        // chosen before.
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
                    send(53);
                    if ( mFecId == 0) {
                        mFecId = bd_id;
                        // The trainer id is copied to IpBikeApplication with mode and parameter
                        // reset to 0 before defaultFecMode runs.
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
                    send(53);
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
                    send(53);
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
                    send(53);
                    if ( mMoId == 0) {
                        mMoId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_MUSCLE_OXYGEN_TYPE) setting mMoId :{}",mMoId);
                    } else {
                        Logger.info("Got extra Muscel Oxygen source :{}" , bd_id);
                    }
                } else if ( type == 30) {
                    IpBikeApplication.setRunningDynamicsAvailable(true);
                    IpBikeApplication.setCadenceAvailable(true);
                    send(53);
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
                    send(53);
                    if ( mCoreTempId == 0) {
                        mCoreTempId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_CORE_TEMPERATURE_TYPE) setting mCoreTempId :{}",mCoreTempId);
                    }
                } else if ( type == 48) {
                    // A bike can have two tire pressure sensors.
                    IpBikeApplication.setTireAvailable(true);
                    send(53);
                    if ( mTireId_0 == 0) {
                        mTireId_0 = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_CORE_TEMPERATURE_TYPE) setting mTireId_0 :{}",mTireId_0);
                        findBikeTripIdFromSensorId(mTireId_0, 48);
                    } else if ( mBikeTireId == bd_id ){
                        Logger.info("Switching Tire source from :{} to :{} to match bike" , mTireId_0 , bd_id);
                        // The bike's tire moves into slot 0 and the previous slot 0 moves to slot
                        // 1, dropping whatever slot 1 held.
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
                    // A remote does not mark any data as available and sends no 53.
                    if ( mRemoteId == 0) {
                        mRemoteId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_AUDIO_CONTROL_TYPE) setting mRemoteId :{}",mRemoteId);
                    } else {
                        Logger.info("Got extra remote control source :{}" , bd_id);
                    }
                } else if ( type == 126) {
                    IpBikeApplication.setWindAvailable(true);
                    send(53);
                    if ( mWindId == 0) {
                        mWindId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (BLE_ANEMOMETER_TYPE) setting mWindId :{}",mWindId);
                    } else {
                        Logger.info("Got extra Wind source :{}" , bd_id);
                    }
                } else if ( type == 25) {
                    IpBikeApplication.setTemperatureAvailable(true);
                    send(53);
                    if ( mTempId == 0) {
                        mTempId = bd_id;
                        Logger.info("NEW_SENSOR_EVENT (AP_ENVIRONMENT_TYPE) setting mTempId :{}",mTempId);
                    } else {
                        Logger.info("Got extra Temp source :{}" , bd_id);
                    }
                } else if ( type == 120) {
                    IpBikeApplication.setHrAvailable(true);
                    send(53);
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
}
