package com.welmelio.android.ipbike.data;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.MaxHcHelper;
import com.welmelio.android.ipbike.unithelper.MaxPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MaxTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinHcHelper;
import com.welmelio.android.ipbike.unithelper.MinPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MinTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinWbalanceHelper;
import com.welmelio.android.ipbike.unithelper.PowerMaxHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMinHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Running totals for one lap or one trip. InsertDb creates its database row once, and
 * getDataBundle exports the current totals under keys that match that row's column names.
 */
public class BikeAccDate {
	
	private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

    /**
     * Slot indices into mCdAngleAcc, read by getDataBundle. They are not final, so reassigning one
     * changes which slot is exported under each cd_*_acc key.
     */
    public static int LSA = 0;
    public static int LEA = 1;
    public static int LSPA = 2;
    public static int LEPA = 3;
    public static int RSA = 4;
    public static int REA = 5;
    public static int RSPA = 6;
    public static int REPA = 7;


    public long mId;
	private String mName;
	public String mDescription;
	public String mDate;
	public long mDateAsLong;

	protected IpBikeApplication mApp;

    public int mBike;
    public int mType;
    public int mTrip;
    public int mStartPoint;
    public int mEndPoint;
	
	private Uri mUri;
    private String mFileName;

    public double mRdVoAcc;
    public double mRdGctAcc;
    public double mRdGcbAcc;
    public double mRdStAcc;
    public double mRdVrAcc;
    public double mRdSlAcc;
    public TimeHelper mRdWalkTime;

    public DistanceHelper mPedalingDistance;

    public AltitudeHelper mUpClimb;
    public AltitudeHelper mDownClimb;

    public DistanceHelper mUpDistance;
    public DistanceHelper mDownDistance;

    public TimeHelper mUpTime;
    public TimeHelper mDownTime;

    public TimeHelper mMo2Time;

    public SpeedMaxHelper mMaxSpeed;

    public TimeHelper mActiveTime;

    public DistanceHelper mOrd;

    public TimeHelper mPowerTime;

    public TimeHelper mTotalTime;
    public int mPedleRevs;
    public RatePerMinMaxHelper mMaxCadence;
    public double mWattSeconds;
    private float mCachedNp;
    public double mNormPowerSecs;
    private int mFtp;

    protected double mCallories;

    public AltitudeHelper mAccent;
    public AltitudeHelper mDecent;

    public TimeHelper mTimeCoasting;
    public TimeHelper mTimePedeling;
    public PowerMaxHelper mMaxPower;
    public int mHrBeats;
    public TimeHelper mTempTime;
    public RatePerMinMaxHelper mMaxHr;
    public MinTemperatureHelper mMinTemp;
    public MaxTemperatureHelper mMaxTemp;

    public double mTempSecs;
    public double  mPowerBalanceSecs;

    public TimeHelper mHrTime;

    public double mLteAcc;
    public double mRteAcc;
    public double mLpsAcc;
    public double mRpsAcc;
    public double mCpsAcc;
    public double mHcAcc;
    public double mSpAcc;
    public MaxHcHelper mMaxHc;
    public MinHcHelper mMinHc;
    public MaxPercentageHelper mMaxSp;
    public MinPercentageHelper mMinSp;
    public int mCoastingCount;
    public int mStopedCount;

    public TimeHelper mForkTime;
    public TimeHelper mShockTime;
    public double mForkDampingAcc;
    public double mShockDampingAcc;

    public TimeHelper mShifterTime;
    public double mShFrontAcc;
    public double mShRearAcc;
    public int mShFrontCounter;
    public int mShRearCounter;

    public TimeHelper mLightTime;
    public double[] mLightAcc;

    public TimeHelper mWindTime;
    public double mWindSpeedAcc;
    public SpeedMinHelper mWindSpeedMax;
    
    public double mAirSpeedAcc;
    public SpeedMaxHelper mAirSpeedMax;

    public double mWbalanceAcc;
    public MinWbalanceHelper mWbalanaceMin;

    public  TimeHelper mRadarTime;
    public  TimeHelper mRadarThreatTime;
    public  double mRadarThreatCountAcc;
    public  double mRadarThreatDistanceAcc;
    public  double mRadarThreatSpeedAcc;
    
    public  TimeHelper mCdTime;
    public  double mCdLtAcc;
    public  double mCdRtAcc;
    public  double mCdLpcoAcc;
    public  double mCdRpcoAcc;
    public  double mCdTbAcc;
    /**
     * Must hold at least 8 elements, because getDataBundle reads slots LSA through REPA (0 to 7).
     */
    public  double mCdAngleAcc[];
    public  TimeHelper mCdStandTime;
    
    public double mStrydFpAcc;
    public double mStrydApAcc;
    public double mStrydLssAcc;
    public TimeHelper mStrydTime;
    
    public TimeHelper mRdTime;

    public Map<String,Double> mUserValues = null;

    public int mDatedStatsId;

    public String mWorkoutType;
    public String mQuality;
    public String mEffort;
    public String mActivity;

    public TimeHelper mCoreTempTime;
    public double mCoreTempAcc;
    public double mSkinTempAcc;
    
    public TimeHelper mTireTime;
    public double mTireAcc[];
    public float mTireMax[];
	
	/**
	 * Creates the row with every total zeroed and remembers its Uri. The Uri guard makes this a
	 * one-shot call: a second call returns -1 and writes nothing, so later totals have to be
	 * written through the stored row rather than by inserting again.
	 */
	public int InsertDb() {
		if (mUri != null) {
			return -1;
		}
        
		ContentValues content = new ContentValues();
        
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The epoch millis and the formatted string come from the same instant, so mDate and
        // mDateAsLong always agree. The string uses the default time zone of SimpleDateFormat.
        mDateAsLong = System.currentTimeMillis();
        mDate = displayDateFormat.format(new Date(mDateAsLong));
        
		content.put("name", mName);
		content.put("description", mDescription);
		content.put("datetime", mDate);
		content.put("distance", 0);
		content.put("total_time", 0);
		content.put("active_time", 0);
		content.put("pedel_revs", 0);
		content.put("time_coasting", 0);
		content.put("time_pedeling", 0);
		content.put("max_speed", 0.0f);
		content.put("max_power", 0);
		content.put("accent", 0);
		content.put("decent", 0);
		content.put("watt_secs", 0.0); 
		content.put("temp_secs", 0.0);
		content.put("norm_power_secs", 0.0);
		content.put("ftp", 0);
		content.put("callories", 0.0);
		content.put("hr_beats", 0);
		content.put("max_cadence", 0);
		content.put("max_hr", 0);
		// These two are the only non-zero starting values in the new row. The column types follow
		// the Bundle types in getDataBundle (float here, double for the *_acc sums).
		content.put("min_temp", -999.0f);
		content.put("max_temp",999.0f);
		content.put("power_balance_secs",0.0);
		content.put("power_time", 0);
		content.put("hr_time", 0);
		content.put("temp_time", 0);
		content.put("lte_acc", 0.0);
		content.put("rte_acc", 0.0);
		content.put("lps_acc", 0.0);
		content.put("rps_acc", 0.0);
		content.put("cps_acc", 0.0);
		content.put("mo2_time", 0);
		content.put("hc_acc", 0.0);
		content.put("sp_acc", 0.0);
		content.put("hc_max", 0.0f);
		content.put("hc_min", 0.0f);
		content.put("sp_max", 0.0f);
		content.put("sp_min", 0.0f);
		content.put("coasting_count", 0);
		content.put("pedaling_distance",0);
		content.put("up_time",0);
		content.put("down_time", 0);
		content.put("up_distance", 0);
		content.put("down_distance", 0);
		content.put("up_climb", 0);
		content.put("down_climb", 0);
        content.put("fork_time", 0);
        content.put("shock_time", 0);
        content.put("fork_acc", 0.0);
        content.put("shock_ack", 0.0);

        content.put("shifter_time", 0);
        content.put("sh_front_acc", 0.0);
        content.put("sh_rear_acc", 0.0);
        content.put("sh_front_counter", 0);
        content.put("sh_rear_counter", 0);
        
        content.put("light_time", 0);
        content.put("light_1_acc", 0.0);
        content.put("light_2_acc", 0.0);
        
        content.put("wind_time", 0);
        content.put("wind_speed_acc", 0.0);
        content.put("wind_speed_max", 0.0f);
        content.put("air_speed_acc", 0.0);
        content.put("air_speed_max", 0.0f);
        
        content.put("wbalance_acc", 0.0);
        content.put("wbalance_min", 0);
        
        content.put("radar_time", 0);
        content.put("radar_threat_time", 0);
        content.put("radar_threat_count_acc", 0);
        content.put("radar_threat_distance_acc", 0);
        content.put("radar_threat_speed_acc",0);
        
        content.put("cd_time", 0);
        content.put("cd_lsa_acc", 0.0);
        content.put("cd_lea_acc", 0.0);
        content.put("cd_lspa_acc", 0.0);
        content.put("cd_lepa_acc", 0.0);
        content.put("cd_rsa_acc", 0.0);
        content.put("cd_rea_acc", 0.0);
        content.put("cd_rspa_acc", 0.0);
        content.put("cd_repa_acc", 0.0);
        content.put("cd_lt_acc", 0.0);
        content.put("cd_rt_acc", 0.0);
        content.put("cd_lpco_acc", 0.0);
        content.put("cd_rpco_acc", 0.0);
        content.put("cd_tb_acc", 0.0);
        content.put("cd_stand_acc", 0);
        
        content.put("rd_time", 0);
        content.put("rd_vo_acc", 0.0);
        content.put("rd_gct_acc", 0.0);
        content.put("rd_gcb_acc", 0.0);
        content.put("rd_st_acc", 0.0);
        content.put("rd_vr_acc", 0.0);
        content.put("rd_sl_acc", 0.0);
        content.put("rd_walk_acc", 0);
        
        content.put("bike_dated_stats", 0);

        // Type 0 is a lap.
        if (mType == 0) {
            // Only logs. The lap row is still inserted, even when start and end are equal and
            // negative.
            if ((mStartPoint == mEndPoint) && (mEndPoint < 0)) {
                Logger.error("insert lap looks to have bad start {} and end {}",mStartPoint,mEndPoint);
            }
            content.put("trip", mTrip);
            content.put("start_point", mStartPoint);
            content.put("end_point", mEndPoint);
            // Lap rows carry trip, start_point and end_point but no bike, type or activity
            // columns. Trip rows get the opposite set.
            mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_LAPS, content);
        } else {
            // Inserting a trip.
            content.put("bike", mBike);
            content.put("type", mType);
            content.put("activity", mActivity);
            content.put("workout_type", mWorkoutType);
            content.put("quality", mQuality);
            content.put("effort", mEffort);
            content.put("ride_file_name", mFileName);
            mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, content);
        }
		Logger.debug("inserted:{}",mUri);
		// The row id is parsed from the last path segment of the Uri returned by the provider. A
		// segment that is not an integer throws NumberFormatException.
		mId = Integer.valueOf(mUri.getLastPathSegment());
		// Narrows the long id to int for the return value. mId itself keeps the full value.
		return (int)mId;
	}
  
	/**
	 * Every helper field and array must already be set, because each one is read without a null
	 * check. The bundle also carries keys that InsertDb never writes, such as stop_count, stryd_*,
	 * core_temp_*, tire_* and user_defined_values.
	 */
	public Bundle getDataBundle() {
		Bundle values = new Bundle();
	
        // Resets the cached value on every export, before any totals are read.
        mCachedNp = -1.0f;
        
        values.putInt("distance",mOrd.getDistanceInt());
		values.putInt("total_time",mTotalTime.getTime());
		values.putInt("active_time",mActiveTime.getTime());
		values.putInt("pedel_revs",mPedleRevs);
		values.putInt("time_coasting",mTimeCoasting.getTime());
		values.putInt("time_pedeling",mTimePedeling.getTime());
		values.putFloat("max_speed",mMaxSpeed.getSpeed());
		values.putInt("max_power",mMaxPower.getPower());
		// The cast truncates toward zero, so 12.9 becomes 12 and -3.7 becomes -3. The same applies
		// to up_climb and down_climb.
		values.putInt("accent",(int)mAccent.getAltitude());
		values.putInt("decent",(int)mDecent.getAltitude());
		values.putDouble("watt_secs", mWattSeconds);
		values.putDouble("temp_secs", mTempSecs);
		values.putDouble("norm_power_secs",mNormPowerSecs);
		values.putInt("ftp",mFtp);
		values.putDouble("callories",mCallories);
		values.putInt("hr_beats",mHrBeats);
		values.putInt("max_cadence",mMaxCadence.getRate());
		values.putInt("max_hr",mMaxHr.getRate());
		values.putFloat("min_temp",mMinTemp.getTemp());
		values.putFloat("max_temp",mMaxTemp.getTemp());
		values.putDouble("power_balance_secs",mPowerBalanceSecs);
		values.putInt("power_time",mPowerTime.getTime());
		values.putInt("hr_time",mHrTime.getTime());
		values.putInt("temp_time",mTempTime.getTime());
		values.putDouble("lte_acc", mLteAcc);
		values.putDouble("rte_acc", mRteAcc);
		values.putDouble("lps_acc", mLpsAcc);
		values.putDouble("rps_acc", mRpsAcc);
		values.putDouble("cps_acc", mCpsAcc);
        values.putInt("mo2_time",mMo2Time.getTime());
		values.putDouble("hc_acc", mHcAcc);
		values.putDouble("sp_acc", mSpAcc);
		values.putFloat("hc_max", mMaxHc.getHc());
		values.putFloat("hc_min", mMinHc.getHc());
		values.putFloat("sp_max", mMaxSp.getPer());
		values.putFloat("sp_min", mMinSp.getPer());
		
		values.putInt("coasting_count", mCoastingCount);
		values.putInt("stop_count", mStopedCount);
		values.putInt("pedaling_distance", mPedalingDistance.getDistanceInt());
		values.putInt("up_time",mUpTime.getTime());
		values.putInt("down_time", mDownTime.getTime());
		values.putInt("up_distance", mUpDistance.getDistanceInt());
		values.putInt("down_distance", mDownDistance.getDistanceInt());
		values.putInt("up_climb", (int)mUpClimb.getAltitude());
		values.putInt("down_climb", (int)mDownClimb.getAltitude());
		values.putInt("fork_time", mForkTime.getTime());
        values.putInt("shock_time", mShockTime.getTime());
        values.putDouble("fork_acc", mForkDampingAcc);
        values.putDouble("shock_ack", mShockDampingAcc);

        values.putInt("shifter_time", mShifterTime.getTime());
        values.putDouble("sh_front_acc", mShFrontAcc);
        values.putDouble("sh_rear_acc", mShRearAcc);
        values.putInt("sh_front_counter", mShFrontCounter);
        values.putInt("sh_rear_counter", mShRearCounter);
        
        values.putInt("light_time", mLightTime.getTime());
        // mLightAcc must have at least 2 elements, one for each light column.
        values.putDouble("light_1_acc", mLightAcc[0]);
        values.putDouble("light_2_acc", mLightAcc[1]);

        values.putInt("wind_time", mWindTime.getTime());
        values.putDouble("wind_speed_acc", mWindSpeedAcc);
        values.putFloat("wind_speed_max", mWindSpeedMax.getSpeed());
        values.putDouble("air_speed_acc", mAirSpeedAcc);
        values.putFloat("air_speed_max", mAirSpeedMax.getSpeed());
        
        values.putDouble("wbalance_acc", mWbalanceAcc);
        values.putInt("wbalance_min", mWbalanaceMin.getWbal());
                
        // Exported from mDatedStatsId, while InsertDb always writes 0 for this column.
        values.putInt("bike_dated_stats", mDatedStatsId);
        
        values.putInt("radar_time",mRadarTime.getTime());
        values.putInt("radar_threat_time",mRadarThreatTime.getTime());
        values.putDouble("radar_threat_count_acc",mRadarThreatCountAcc);
        values.putDouble("radar_threat_distance_acc", mRadarThreatDistanceAcc);
        values.putDouble("radar_threat_speed_acc", mRadarThreatSpeedAcc);
        
        values.putInt("cd_time",mCdTime.getTime());
        values.putDouble("cd_lsa_acc", mCdAngleAcc[LSA]);
        values.putDouble("cd_lea_acc", mCdAngleAcc[LEA]);
        values.putDouble("cd_lspa_acc", mCdAngleAcc[LSPA]);
        values.putDouble("cd_lepa_acc", mCdAngleAcc[LEPA]);
        values.putDouble("cd_rsa_acc", mCdAngleAcc[RSA]);
        values.putDouble("cd_rea_acc", mCdAngleAcc[REA]);
        values.putDouble("cd_rspa_acc", mCdAngleAcc[RSPA]);
        values.putDouble("cd_repa_acc", mCdAngleAcc[REPA]);
        values.putDouble("cd_lt_acc", mCdLtAcc);
        values.putDouble("cd_rt_acc", mCdRtAcc);
        values.putDouble("cd_lpco_acc", mCdLpcoAcc);
        values.putDouble("cd_rpco_acc", mCdRpcoAcc);
        values.putDouble("cd_tb_acc", mCdTbAcc);
        values.putInt("cd_stand_acc",mCdStandTime.getTime());
        
        values.putInt("rd_time",mRdTime.getTime());
        values.putDouble("rd_vo_acc", mRdVoAcc);
        values.putDouble("rd_gct_acc", mRdGctAcc);
        values.putDouble("rd_gcb_acc", mRdGcbAcc);
        values.putDouble("rd_st_acc", mRdStAcc);
        values.putDouble("rd_vr_acc", mRdVrAcc);
        values.putDouble("rd_sl_acc", mRdSlAcc);
        values.putInt("rd_walk_acc", mRdWalkTime.getTime());
    
        
        values.putInt("stryd_time", mStrydTime.getTime());
        values.putDouble("stryd_fp_acc",mStrydFpAcc);
        values.putDouble("stryd_ap_acc",mStrydApAcc);
        values.putDouble("stryd_lss_acc", mStrydLssAcc);
        
        // When the map is null or empty the key is left out entirely, not written as an empty
        // string. Consumers must therefore treat a missing key as having no user values.
        if ((mUserValues != null) && (!mUserValues.isEmpty())) {
            values.putString("user_defined_values", getUserDefinedValueStringFromMap());
        }

        values.putInt("core_temp_time", mCoreTempTime.getTime());
        values.putDouble("core_temp_acc", mCoreTempAcc);
        values.putDouble("skin_temp_acc", mSkinTempAcc);
        
        values.putInt("tire_time", mTireTime.getTime());
        // mTireAcc and mTireMax must each have at least 2 elements, one for each tire column.
        values.putDouble("tire_acc_1", mTireAcc[0]);
        values.putDouble("tire_acc_2", mTireAcc[1]);
        values.putFloat("tire_max_1", mTireMax[0]);
        values.putFloat("tire_max_2", mTireMax[1]);
		return values;
	}
	


}
