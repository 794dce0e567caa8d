package com.welmelio.android.ipbike.data;

import android.os.Bundle;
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accumulated ride statistics. Unit-bearing values sit in helper objects and raw running sums sit
 * in doubles; every helper and array must already be non-null before setDataBundle or copyOther
 * runs.
 */
public class BikeAccDate {
    private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);
    /**
     * LSA to REPA index mCdAngleAcc and must cover 0 to CD_ANGLE_COUNT-1 with no gaps, since
     * setDataBundle writes each slot by name and copyOther copies by count.
     */
    static public int LSA = 0;
    static public int LEA = 1;
    static public int LSPA = 2;
    static public int LEPA = 3;
    static public int RSA = 4;
    static public int REA = 5;
    static public int RSPA = 6;
    static public int REPA = 7;
    /**
     * Slot count for mCdAngleAcc; the copy loop in copyOther runs to this bound, so the array
     * needs at least this many elements.
     */
    static public int CD_ANGLE_COUNT = 8;

    public TimeHelper mActiveTime;
    public TimeHelper mTotalTime;
    public DistanceHelper mOrd;
    public int mPedleRevs;
    public int mHrBeats;
    public TimeHelper mTimeCoasting;
    public TimeHelper mTimePedeling;
    public SpeedMaxHelper mMaxSpeed;
    public PowerMaxHelper mMaxPower;
    public RatePerMinMaxHelper mMaxHr;
    public RatePerMinMaxHelper mMaxCadence;
    public AltitudeHelper mAccent;
    public AltitudeHelper mDecent;
    public double mWattSeconds;
    public double mTempSecs;
    public double mNormPowerSecs;
    private int mFtp;
    protected double mCallories;
    public MaxTemperatureHelper mMaxTemp;
    public MinTemperatureHelper mMinTemp;
    public double mPowerBalanceSecs;
    public TimeHelper mPowerTime;
    public TimeHelper mHrTime;
    public TimeHelper mTempTime;
    /**
     * left torque effectiveness.
     */
    public double mLteAcc;

    /**
     * right torque effectiveness
     */
    public double mRteAcc;

    /**
     * left pedal smoothness.
     */
    public double mLpsAcc;

    /**
     * right pedal smoothness.
     */
    public double mRpsAcc;

    /**
     * combined pedal smoothness
     */
    public double mCpsAcc;

    /**
     * time recorded as valid MO2
     */
    public TimeHelper mMo2Time;

    /**
     * Accumulated haemo concentration percentage in seconds.
     */
    public double mHcAcc;

    /**
     * Accumulated saturation percentage in seconds.
     */
    public double mSpAcc;

    /**
     * max haemo
     */
    public MaxHcHelper mMaxHc;

    /**
     * min haemo
     */
    public MinHcHelper mMinHc;

    /**
     * max Saturation
     */
    public MaxPercentageHelper mMaxSp;

    /**
     * min Saturation
     */
    public MinPercentageHelper mMinSp;

    /**
     * Coasting count
     */
    public int mCoastingCount ;

    /**
     * stoped count
     */
    public int mStopedCount ;

    /**
     * Distance of pedaling, the rest should be coasting.
     */
    public DistanceHelper mPedalingDistance;

    /**
     * Climbing
     */
    public TimeHelper mUpTime;

    /**
     * Decending
     */
    public TimeHelper mDownTime;

    /**
     * distance climbing
     */
    public DistanceHelper mUpDistance;
    /**
     * distance decending
     */
    public DistanceHelper mDownDistance;

    /**
     * Altitude climbed while going up.
     */
    public AltitudeHelper mUpClimb;

    /**
     * Altitude descended while going down.
     */
    public AltitudeHelper mDownClimb;

    /**
     * time fork damping recorded
     */
    public TimeHelper mForkTime;

    /**
     * time shock damping recorded
     */
    public TimeHelper mShockTime;

    /**
     * accumulated Fork damping percentage in seconds.
     */
    public double mForkDampingAcc;

    /**
     * accumulated Shock damping percentage in seconds.
     */
    public double mShockDampingAcc;

    /**
     * time gear shifter recorded
     */
    public TimeHelper mShifterTime;

    /**
     * Accumulated front derailleur position percentage in seconds.
     */
    public double mShFrontAcc;

    /**
     * Accumulated rear derailleur position percentage in seconds.
     */
    public double mShRearAcc;

    /**
     * shift front counter
     */
    public int mShFrontCounter ;

    /**
     * shift rear counter
     */
    public int mShRearCounter ;

    /**
     * time recorded with light(s) on
     */
    public TimeHelper mLightTime;

    /**
     *  Accumulated light percentage recorded in seconds.
     */
    public double [] mLightAcc;

    /**
     * time recorded as valid wind and speed and direction data
     */
    public TimeHelper mWindTime;

    /**
     * Accumulated wind speed percentage in seconds.
     */
    public double mWindSpeedAcc;

    /**
     * max wind speed percentage.
     */
    public SpeedMinHelper mWindSpeedMax;

    /**
     * Accumulated air speed percentage in seconds.
     */
    public double mAirSpeedAcc;

    /**
     * max air speed percentage.
     */
    public SpeedMaxHelper mAirSpeedMax;

    /**
     * Accumulated Wbalance seconds.
     */
    public double mWbalanceAcc;

    /**
     * Min Wbalance.
     */
    public MinWbalanceHelper mWbalanaceMin;

    /**
     * id of dated stats containg this
     */
    public int mDatedStatsId;

    /**
     * time radar recorded
     */
    public TimeHelper mRadarTime;

    /**
     * Radar threat  time recorded in seconds.
     */
    public TimeHelper mRadarThreatTime;

    /**
     * Radar threat  count
     */
    public double mRadarThreatCountAcc;

    /**
     * Radar threat distence
     */
    public double mRadarThreatDistanceAcc;

    /**
     * Radar threat closing speed.
     */
    public double mRadarThreatSpeedAcc;

    /**
     * time cycling dynamics recorded
     */
    public TimeHelper mCdTime;
    /**
     *  Accumulated angle recorded in seconds.
     */
    public double [] mCdAngleAcc;

    /**
     * left trq(n m)
     */
    public double mCdLtAcc;

    /**
     * right trq(n m)
     */
    public double mCdRtAcc;

    /**
     * left pco(deg)
     */
    public double mCdLpcoAcc;

    /**
     * right pco(deg)
     */
    public double mCdRpcoAcc;

    /**
     * tb(%)
     */
    public double mCdTbAcc;

    /**
     * time cd firmware standing vs seated.
     */
    public TimeHelper mCdStandTime;

    /**
     * time Running Dynamics recorded
     */
    public TimeHelper mRdTime;
    /**
     * vO(mm/sec)
     */
    public double mRdVoAcc;

    /**
     * gCTimeMs(ms)
     */
    public double mRdGctAcc;

    /**
     * gCBmm(mm)
     */
    public double mRdGcbAcc;

    /**
     * st
     */
    public double mRdStAcc;

    /**
     * vRmm (mm)
     */
    public double mRdVrAcc;

    /**
     * sl
     */
    public double mRdSlAcc;

    /**
     * time walking
     */
    public TimeHelper mRdWalkTime;

    /**
     * Stryd time
     */
    public TimeHelper mStrydTime;
    /**
     * form power
     */
    public double mStrydFpAcc;
    /**
     * air power.
     */
    public double mStrydApAcc;
    /**
     * leg spring stifness
     */
    public double mStrydLssAcc;

    /**
     * Stays null until a non-empty user value string is loaded; copyOther shares this map with the
     * source rather than duplicating it.
     */
    public Map<String, Double> mUserValues = null;
    public String mDescription;
    public int mStartPoint;
    public int mEndPoint;
    /**
     * Set to -1 by copyOther so no cached value from before a copy survives it.
     */
    private float mCachedNp ;

    /**
     * time core temperature recorded
     */
    public TimeHelper mCoreTempTime;

    /**
     * Accumulated core temperature
     */
    public double mCoreTempAcc;
    /**
     * Accumulated skin temperature
     */
    public double mSkinTempAcc;

    /**
     * time Tires recorded
     */
    public TimeHelper mTireTime;

    /**
     * Accumulated tire pressure
     */
    public double [] mTireAcc;
    /**
     * max tire pressure
     */
    public float  [] mTireMax;

    /**
     * Bundle getters return 0, 0.0 or 0.0f for an absent key, so a key missing from the bundle
     * zeroes its field instead of leaving the old value. The key strings are the stored names and
     * must match whatever wrote the bundle exactly.
     */
    public void setDataBundle(Bundle set) {
        mOrd.setDistance(set.getInt("distance"));
        mTotalTime.setTime(set.getInt("total_time"));
        mActiveTime.setTime(set.getInt("active_time"));
        mPedleRevs = set.getInt("pedel_revs");
        mTimeCoasting.setTime(set.getInt("time_coasting"));
        mTimePedeling.setTime(set.getInt("time_pedeling"));
        mMaxSpeed.setSpeed(set.getFloat("max_speed"));
        mMaxPower.setPower(set.getInt("max_power"));
        mAccent.setAltitude(set.getInt("accent"));
        mDecent.setAltitude(set.getInt("decent"));
        mWattSeconds = set.getDouble("watt_secs");
        mTempSecs = set.getDouble("temp_secs");
        mNormPowerSecs = set.getDouble("norm_power_secs");
        mFtp = set.getInt("ftp");
        mCallories = set.getDouble("callories");
        mHrBeats = set.getInt("hr_beats");
        mMaxCadence.setRateDirect(set.getInt("max_cadence"));
        mMaxHr.setRateDirect(set.getInt("max_hr"));
        mMinTemp.setTemp(set.getFloat("min_temp"));
        mMaxTemp.setTemp(set.getFloat("max_temp"));
        mPowerBalanceSecs = set.getDouble("power_balance_secs");
        mPowerTime.setTime(set.getInt("power_time"));
        mHrTime.setTime(set.getInt("hr_time"));
        mTempTime.setTime(set.getInt("temp_time"));
        mLteAcc = set.getDouble("lte_acc");
        mRteAcc = set.getDouble("rte_acc");
        mLpsAcc = set.getDouble("lps_acc");
        mRpsAcc = set.getDouble("rps_acc");
        mCpsAcc = set.getDouble("cps_acc");
        mMo2Time.setTime(set.getInt("mo2_time"));
        mHcAcc = set.getDouble("hc_acc");
        mSpAcc = set.getDouble("sp_acc");
        mMaxHc.setHc(set.getFloat("hc_max"));
        mMinHc.setHc(set.getFloat("hc_min"));
        mMaxSp.setPer(set.getFloat("sp_max"));
        mMinSp.setPer(set.getFloat("sp_min"));
        mCoastingCount = set.getInt("coasting_count");
        mStopedCount = set.getInt("stop_count");
        mPedalingDistance.setDistance(set.getInt("pedaling_distance"));
        mUpTime.setTime(set.getInt("up_time"));
        mDownTime.setTime(set.getInt("down_time"));
        mUpDistance.setDistance(set.getInt("up_distance"));
        mDownDistance.setDistance(set.getInt("down_distance"));
        mUpClimb.setAltitude(set.getInt("up_climb"));
        mDownClimb.setAltitude(set.getInt("down_climb"));
        mForkTime.setTime(set.getInt("fork_time"));
        mShockTime.setTime(set.getInt("shock_time"));
        mForkDampingAcc = set.getDouble("fork_acc");
        mShockDampingAcc = set.getDouble("shock_ack");
        mShifterTime.setTime(set.getInt("shifter_time"));
        mShFrontAcc = set.getDouble("sh_front_acc");
        mShRearAcc = set.getDouble("sh_rear_acc");
        mShFrontCounter = set.getInt("sh_front_counter");
        mShRearCounter = set.getInt("sh_rear_counter");
        mLightTime.setTime(set.getInt("light_time"));
        // Only the first two light slots are loaded here, so mLightAcc needs at least two
        // elements.
        mLightAcc[0] = set.getDouble("light_1_acc");
        mLightAcc[1] = set.getDouble("light_2_acc");
        mWindTime.setTime(set.getInt("wind_time"));
        mWindSpeedAcc = set.getDouble("wind_speed_acc");
        mWindSpeedMax.setSpeed(set.getFloat("wind_speed_max"));
        mAirSpeedAcc = set.getDouble("air_speed_acc");
        mAirSpeedMax.setSpeed(set.getFloat("air_speed_max"));
        mWbalanceAcc = set.getDouble("wbalance_acc");
        mWbalanaceMin.setWbal(set.getInt("wbalance_min"));
        mDatedStatsId = set.getInt("bike_dated_stats");
        mRadarTime.setTime(set.getInt("radar_time"));
        mRadarThreatTime.setTime(set.getInt("radar_threat_time"));
        mRadarThreatCountAcc = set.getDouble("radar_threat_count_acc");
        mRadarThreatDistanceAcc = set.getDouble("radar_threat_distance_acc");
        mRadarThreatSpeedAcc = set.getDouble("radar_threat_speed_acc");
        mCdTime.setTime(set.getInt("cd_time"));
        // Each angle slot has its own key; adding a slot means adding both an index constant and a
        // key line.
        mCdAngleAcc[LSA] = set.getDouble("cd_lsa_acc");
        mCdAngleAcc[LEA] = set.getDouble("cd_lea_acc");
        mCdAngleAcc[LSPA] = set.getDouble("cd_lspa_acc");
        mCdAngleAcc[LEPA] = set.getDouble("cd_lepa_acc");
        mCdAngleAcc[RSA] = set.getDouble("cd_rsa_acc");
        mCdAngleAcc[REA] = set.getDouble("cd_rea_acc");
        mCdAngleAcc[RSPA] = set.getDouble("cd_rspa_acc");
        mCdAngleAcc[REPA] = set.getDouble("cd_repa_acc");
        mCdLtAcc = set.getDouble("cd_lt_acc");
        mCdRtAcc = set.getDouble("cd_rt_acc");
        mCdLpcoAcc = set.getDouble("cd_lpco_acc");
        mCdRpcoAcc = set.getDouble("cd_rpco_acc");
        mCdTbAcc = set.getDouble("cd_tb_acc");
        mCdStandTime.setTime(set.getInt("cd_stand_acc"));
        mRdTime.setTime(set.getInt("rd_time"));
        mRdVoAcc = set.getDouble("rd_vo_acc");
        mRdGctAcc = set.getDouble("rd_gct_acc");
        mRdGcbAcc = set.getDouble("rd_gcb_acc");
        mRdStAcc = set.getDouble("rd_st_acc");
        mRdVrAcc = set.getDouble("rd_vr_acc");
        mRdSlAcc = set.getDouble("rd_sl_acc");
        mRdWalkTime.setTime(set.getInt("rd_walk_acc"));
        mStrydTime.setTime(set.getInt("stryd_time"));
        mStrydFpAcc = set.getDouble("stryd_fp_acc");
        mStrydApAcc = set.getDouble("stryd_ap_acc");
        // getString returns null for an absent key.
        String userValues = set.getString("user_defined_values");
        // A null or empty string leaves mUserValues as it was, so values from an earlier load
        // survive a bundle without user values.
        if ((userValues != null) && (userValues.length() > 0)) {
            setUserDefinedValueFromString(userValues );
        }
        mCoreTempTime.setTime(set.getInt("core_temp_time"));
        mCoreTempAcc =  set.getDouble("core_temp_acc");
        mSkinTempAcc =  set.getDouble("skin_temp_acc");
        mTireTime.setTime(set.getInt("tire_time"));
        // Only two tire slots are loaded; mTireAcc and mTireMax each need at least two elements.
        mTireAcc[0] = set.getDouble("tire_acc_1");
        mTireAcc[1] = set.getDouble("tire_acc_2");
        mTireMax[0] = set.getFloat("tire_max_1");
        mTireMax[1] = set.getFloat("tire_max_2");
    }

    /**
     * accessor method for id
     * @return the stats id
     */
    public int getDatedStatsId() {
        return mDatedStatsId;
    }

    /**
     * setter method for id
     * @param datedStatsId  the stats id
     */
    public void setDatedStatsId(int datedStatsId) {
        this.mDatedStatsId = datedStatsId;
    }

    /**
     * Copies by assignment. Helper objects and mUserValues end up shared with other, so later
     * changes through either object show in both. The arrays keep their own storage and only their
     * contents are copied. mDatedStatsId is not copied and keeps this object's value.
     */
    public void copyOther(BikeAccDate other) {
        mActiveTime = other.mActiveTime;
        mTotalTime = other.mTotalTime;
        mOrd = other.mOrd;
        mPedleRevs = other.mPedleRevs;
        mHrBeats = other.mHrBeats;
        mTimeCoasting = other.mTimeCoasting;
        mTimePedeling = other.mTimePedeling;
        mMaxSpeed = other.mMaxSpeed;
        mMaxPower = other.mMaxPower;
        mMaxHr = other.mMaxHr;
        mMaxCadence = other.mMaxCadence;
        mAccent = other.mAccent;
        mDecent = other.mDecent;
        mWattSeconds = other.mWattSeconds;
        mTempSecs = other.mTempSecs;
        mNormPowerSecs = other.mNormPowerSecs;
        mFtp = other.mFtp;
        mCallories = other.mCallories;
        mMaxTemp = other.mMaxTemp;
        mMinTemp = other.mMinTemp;
        mPowerBalanceSecs = other.mPowerBalanceSecs;
        mPowerTime = other.mPowerTime;
        mHrTime = other.mHrTime;
        mTempTime = other.mTempTime;
        mLteAcc = other.mLteAcc;
        mRteAcc = other.mRteAcc;
        mLpsAcc = other.mLpsAcc;
        mRpsAcc = other.mRpsAcc;
        mCpsAcc = other.mCpsAcc;
        mMo2Time = other.mMo2Time;
        mHcAcc = other.mHcAcc;
        mSpAcc = other.mSpAcc;
        mMaxHc = other.mMaxHc;
        mMinHc = other.mMinHc;
        mMaxSp = other.mMaxSp;
        mMinSp = other.mMinSp;
        mCoastingCount = other.mCoastingCount;
        mStopedCount = other.mStopedCount;
        mPedalingDistance = other.mPedalingDistance;
        mUpTime = other.mUpTime;
        mDownTime = other.mDownTime;
        mUpDistance = other.mUpDistance;
        mDownDistance = other.mDownDistance;
        mUpClimb = other.mUpClimb;
        mDownClimb = other.mDownClimb;
        mForkTime = other.mForkTime;
        mShockTime = other.mShockTime;
        mShifterTime = other.mShifterTime;
        mShFrontAcc = other.mShFrontAcc;
        mShRearAcc = other.mShRearAcc;
        mShFrontCounter = other.mShFrontCounter;
        mShRearCounter = other.mShRearCounter;
        mLightTime = other.mLightTime;
        // Copies eight light slots, so both this and other's mLightAcc must hold at least eight
        // elements or this throws ArrayIndexOutOfBoundsException.
        for (int i=0; i < 8 ; i++) {
            mLightAcc[i] = other.mLightAcc[i];
        }
        mWindTime = other.mWindTime;
        mWindSpeedAcc = other.mWindSpeedAcc;
        mWindSpeedMax = other.mWindSpeedMax;
        mAirSpeedAcc = other.mAirSpeedAcc;
        mAirSpeedMax = other.mAirSpeedMax;
        mWbalanceAcc = other.mWbalanceAcc;
        mWbalanaceMin = other.mWbalanaceMin;
        mRadarTime = other.mRadarTime;
        mRadarThreatTime = other.mRadarThreatTime;
        mRadarThreatCountAcc = other.mRadarThreatCountAcc;
        mRadarThreatDistanceAcc = other.mRadarThreatDistanceAcc;
        mRadarThreatSpeedAcc = other.mRadarThreatSpeedAcc;
        mCdTime = other.mCdTime;
        // The bound comes from CD_ANGLE_COUNT, so both angle arrays must be at least that long.
        for (int i=0; i < CD_ANGLE_COUNT; i++) {
            mCdAngleAcc[i] = other.mCdAngleAcc[i];
        }
        mCdLtAcc = other.mCdLtAcc;
        mCdRtAcc = other.mCdRtAcc;
        mCdLpcoAcc = other.mCdLpcoAcc;
        mCdRpcoAcc = other.mCdRpcoAcc;
        mCdTbAcc = other.mCdTbAcc;
        mCdStandTime = other.mCdStandTime;
        mRdTime = other.mRdTime;
        mRdVoAcc = other.mRdVoAcc;
        mRdGctAcc = other.mRdGctAcc;
        mRdGcbAcc = other.mRdGcbAcc;
        mRdStAcc = other.mRdStAcc;
        mRdVrAcc = other.mRdVrAcc;
        mRdSlAcc = other.mRdSlAcc;
        mRdWalkTime = other.mRdWalkTime;
        mStrydTime = other.mStrydTime;
        mStrydFpAcc = other.mStrydFpAcc;
        mStrydApAcc = other.mStrydApAcc;
        mStrydLssAcc = other.mStrydLssAcc;
        mUserValues = other.mUserValues;
        // Logs at info level on every copy, including when the map is null.
        Logger.info("CopyOther mUserValues = '{}'", mUserValues);
        mCoreTempTime = other.mCoreTempTime ;
        mCoreTempAcc = other.mCoreTempAcc ;
        mSkinTempAcc = other.mSkinTempAcc ;
        mTireTime = other.mTireTime;
        // Only the first two tire slots are copied; any later elements keep this object's values.
        for (int i=0; i < 2; i++) {
            mTireAcc[i] = other.mTireAcc[i];
            mTireMax[i] = other.mTireMax[i];
        }
        // A non-empty description from other always wins.
        if((other.mDescription != null) &&(other.mDescription.length()>0)) {
            mDescription = other.mDescription ;
        } else {
            // If other has none, a non-null description of up to 49 characters is replaced by
            // getSummary(). For example, a 12-character text is replaced, while a 60-character one
            // is kept. A null description stays null.
            if((mDescription != null) && (mDescription.length() < 50)) {
                mDescription = getSummary();
            }
        }
        mStartPoint = other.mStartPoint;
        mEndPoint = other.mEndPoint;
        // Runs after every field has been replaced.
        mCachedNp = -1 ;
    }

    /**
     * Reset all the max and min values.
     */
    public void clearMaxes() {
        mMaxSpeed.setSpeed(0.0f);
        mMaxPower.setPower(0);
        mMaxHr.setRateDirect(0);
        mMaxCadence.setRateDirect(0);
        mMaxTemp.setTemp(-999.0f);
        // Uses doMin rather than a setter, unlike the matching max line above.
        mMinTemp.doMin (999.0f);
        mMaxHc.setHc(0.0f);
        mMinHc.setHc(999.0f);
        // Uses doMax rather than setHc or setPer, unlike the haemo lines above.
        mMaxSp.doMax(0.0f);
        mMinSp.doMin(100.0f);
        mWindSpeedMax.setSpeed(0.0f);
        mAirSpeedMax.setSpeed(0.0f);
        mWbalanaceMin.setWbal(0);
    }

    /**
     * Adds other to this with the full set of totals.
     * @param other BikeAccDate other set to add.
     */
    public void AddOther(final BikeAccDate other) {
        // The true argument requests the full set of totals, as the Javadoc says.
        AddOther ( other, true);
    }

}
