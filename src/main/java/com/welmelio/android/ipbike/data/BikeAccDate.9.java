package com.welmelio.android.ipbike.data;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A Simple container for day/time stamped accumulating data
*/
public class BikeAccDate {
	private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);
    public int mShFrontCounter;
    public int mShRearCounter;
    public int mEndPoint;
    public int mCoastingCount;
    public int mStopedCount;
    public int mHrBeats;
    public int mPedleRevs;
    
    public double mRpsAcc;
    public double mLpsAcc;
    public double mCpsAcc;
    public double mLteAcc;
    public double mRteAcc;
    public double mHcAcc;
    public double mSpAcc;
    public double mShFrontAcc;
    public double mShRearAcc;
    public double mWbalanceAcc;
    public double mRadarThreatCountAcc;
    public double mRadarThreatDistanceAcc;
    public double mRadarThreatSpeedAcc;
    public double mCdLtAcc;
    public double mCdRtAcc;
    public double mCdTbAcc;
    public double mCdLpcoAcc;
    public double mCdRpcoAcc;
    public double mRdStAcc;          // stance
    public double mRdVoAcc;          // v osc
    public double mRdVrAcc;          // v ratio
    public double mRdGctAcc;         // contact time
    public double mRdGcbAcc;         // contact balance
    public double mRdSlAcc;
    public double mStrydFpAcc;
    public double mStrydApAcc;
    public double mStrydLssAcc;
    protected double mCallories;
    public double mWattSeconds;
    public double mNormPowerSecs;
    public float[] mTireMax;
    public double[] mTireAcc;
    public TimeHelper mTireTime;
    public double mCoreTempAcc;          // core body temp
    public double mSkinTempAcc;          // skin temp
    public String mDescription;
    /**
     * Stays null unless set. A null map makes AddOther skip user values entirely.
     */
    public Map<String,Double> mUserValues = null;
    private float mCachedNp;

    public SpeedMaxHelper mAirSpeedMax;     // air speed
    public DistanceHelper mOrd,mUpDistance,mDownDistance,mPedalingDistance;
    public AltitudeHelper mAccent,mDecent,mUpClimb,mDownClimb;

    public double mPowerBalanceSecs;
    public double mTempSecs;
    public MinPercentageHelper mMinSp;
    public MaxPercentageHelper mMaxSp;
    public MinHcHelper mMinHc;
    public MaxHcHelper mMaxHc;
    public MinWbalanceHelper mWbalanaceMin;        // balance
    public SpeedMaxHelper mMaxSpeed; // Max speed ms
    public PowerMaxHelper mMaxPower;
    public RatePerMinMaxHelper mMaxHr;
    public RatePerMinMaxHelper mMaxCadence;
    public TimeHelper mPowerTime,mTotalTime,mActiveTime;
    public TimeHelper mHrTime,mMo2Time,mTempTime;
    public TimeHelper mTimeCoasting,mTimePedeling,mUpTime,mDownTime,mForkTime,mShockTime,mShifterTime;
    public TimeHelper mLightTime;
    public double[] mLightAcc;
    public TimeHelper mWindTime;
    public double mWindSpeedAcc;          // wind
    public double mAirSpeedAcc;     // air speed
    public SpeedMinHelper mWindSpeedMax; // wind speed min mps
    public TimeHelper mRadarTime,mRadarThreatTime;
    public TimeHelper mCdTime;
    public TimeHelper mCdStandTime;
    /**
     * Sizes the angle loop in AddOther, so mCdAngleAcc arrays must be at least this long.
     */
    public static int CD_ANGLE_COUNT = 8;
    public double[] mCdAngleAcc;
    public TimeHelper mRdTime;
    public TimeHelper mRdWalkTime;
    public TimeHelper mStrydTime;
    public MaxTemperatureHelper mMaxTemp; // air temp
    public MinTemperatureHelper mMinTemp; // air temp
    public TimeHelper mCoreTempTime;

    private int mFtp;

    /**
     * Folds another span into this one. Counters, times and accumulators are summed, max helpers
     * keep the larger value and min helpers the smaller. mFtp and mEndPoint are simply taken from
     * other, so merging spans in time order leaves the latest values.
     */
    public void AddOther(BikeAccDate other,boolean update_summary) {
        mActiveTime.add(other.mActiveTime.getTime());
        mTotalTime.add(other.mTotalTime.getTime());
        mOrd.setDistance(mOrd.getDistance()+other.mOrd.getDistance());
        mPedleRevs += other.mPedleRevs;
        mHrBeats += other.mHrBeats;
        mTimeCoasting.add(other.mTimeCoasting.getTime());
        mTimePedeling.add(other.mTimePedeling.getTime());
        mMaxSpeed.doMax(other.mMaxSpeed);
        mMaxPower.setPower(mMaxPower.getPower() > other.mMaxPower.getPower() ? mMaxPower.getPower() : other.mMaxPower.getPower());
        mMaxHr.setRateDirect(((mMaxHr.getRate() > other.mMaxHr.getRate()) ? mMaxHr : other.mMaxHr).getRate());
        mMaxCadence.setRateDirect(mMaxCadence.getRate() > other.mMaxCadence.getRate() ? mMaxCadence.getRate() : other.mMaxCadence.getRate());
        mAccent.setAltitude(mAccent.getAltitude() + other.mAccent.getAltitude());
        mDecent.setAltitude(mDecent.getAltitude() + other.mDecent.getAltitude());
        mWattSeconds += other.mWattSeconds;
        mTempSecs += other.mTempSecs;
        mNormPowerSecs += other.mNormPowerSecs;
        // Not combined: the last merged span's value wins.
        mFtp = other.mFtp;
        mCallories += other.mCallories;
        mMaxTemp.doMax(other.mMaxTemp);
        mMinTemp.doMin(other.mMinTemp);
        mPowerBalanceSecs += other.mPowerBalanceSecs;
        mPowerTime.add(other.mPowerTime.getTime());
        mHrTime.add(other.mHrTime.getTime());
        mTempTime.add(other.mTempTime.getTime());
        mLteAcc += other.mLteAcc;
        mRteAcc += other.mRteAcc;
        mLpsAcc += other.mLpsAcc;
        mRpsAcc += other.mRpsAcc;
        mCpsAcc += other.mCpsAcc;
        mMo2Time.add(other.mMo2Time.getTime());
        mHcAcc += other.mHcAcc;
        mSpAcc += other.mSpAcc;
        mMaxHc.doMax(other.mMaxHc);
        mMinHc.doMin(other.mMinHc);
        mMaxSp.doMax(other.mMaxSp);
        mMinSp.doMin(other.mMinSp);
        mCoastingCount += other.mCoastingCount;
        mStopedCount += other.mStopedCount;

        mPedalingDistance.setDistance(mPedalingDistance.getDistanceInt()+other.mPedalingDistance.getDistanceInt());
        mUpTime.add(other.mUpTime.getTime());
        mDownTime.add(other.mDownTime.getTime());
        mUpDistance.setDistance(mUpDistance.getDistanceInt()+other.mUpDistance.getDistanceInt());
        mDownDistance.setDistance(mDownDistance.getDistanceInt()+other.mDownDistance.getDistanceInt());
        mUpClimb.setAltitude(mUpClimb.getAltitude()+other.mUpClimb.getAltitude());
        mDownClimb.setAltitude(mDownClimb.getAltitude()+other.mDownClimb.getAltitude());
        mForkTime.add(other.mForkTime.getTime());
        mShockTime.add(other.mShockTime.getTime());
        mShifterTime.add(other.mShifterTime.getTime());
        mShFrontAcc += other.mShFrontAcc;
        mShRearAcc += other.mShRearAcc;
        mShFrontCounter += other.mShFrontCounter;
        mShRearCounter += other.mShRearCounter;
        mLightTime.add(other.mLightTime.getTime());
        // Fixed count of 8, so mLightAcc in both objects must hold at least 8 entries.
        for (int i = 0 ; i < 8 ; i++)
        {
            mLightAcc[i] =mLightAcc[i] + other.mLightAcc[i];
        }
        mWindTime.add(other.mWindTime.getTime());
        mWindSpeedAcc += other.mWindSpeedAcc;
        // Despite the field's name, this keeps the smaller of the two values.
        mWindSpeedMax.doMin(other.mWindSpeedMax);
        mAirSpeedAcc += other.mAirSpeedAcc;
        mAirSpeedMax.doMax(other.mAirSpeedMax);
        mWbalanceAcc += other.mWbalanceAcc;
        mWbalanaceMin.doMin(other.mWbalanaceMin);
        mRadarTime.add(other.mRadarTime.getTime());
        mRadarThreatTime.add(other.mRadarThreatTime.getTime());
        mRadarThreatCountAcc += other.mRadarThreatCountAcc;
        mRadarThreatDistanceAcc += other.mRadarThreatDistanceAcc;
        mRadarThreatSpeedAcc += other.mRadarThreatSpeedAcc;
        mCdTime.add(other.mCdTime.getTime());
        // Both mCdAngleAcc arrays must hold at least CD_ANGLE_COUNT entries.
        for (int i = 0 ; i < CD_ANGLE_COUNT ; i++)
        {
            mCdAngleAcc[i] += other.mCdAngleAcc[i];
        }
        mCdLtAcc += other.mCdLtAcc;
        mCdRtAcc += other.mCdRtAcc;
        mCdLpcoAcc += other.mCdLpcoAcc; mCdRpcoAcc += other.mCdRpcoAcc;
        mCdTbAcc += other.mCdTbAcc;
        mCdStandTime.add(other.mCdStandTime.getTime());
        mRdTime.add(other.mRdTime.getTime());
        mRdVoAcc += other.mRdVoAcc;
        mRdGctAcc += other.mRdGctAcc;
        mRdGcbAcc += other.mRdGcbAcc;
        mRdStAcc += other.mRdStAcc;
        mRdVrAcc += other.mRdVrAcc;
        mRdSlAcc += other.mRdSlAcc;
        mRdWalkTime.add(other.mRdWalkTime.getTime());
        mStrydTime.add(other.mStrydTime.getTime());
        mStrydFpAcc += other.mStrydFpAcc;
        mStrydApAcc += other.mStrydApAcc;
        mStrydLssAcc += other.mStrydLssAcc;

        // User values merge only when both maps exist. If this map is null, other's values are not
        // carried over.
        if ((mUserValues != null) && (other.mUserValues != null)) {
            // copy other
            Map<String,Double> other_copy = new HashMap<String,Double>(other.mUserValues.size());
            other_copy.putAll(other.mUserValues);
            Set<String> keys = mUserValues.keySet();
            // for each item in this check for same item in other if found do the relevent operation and remove  in other copy.
            for (String key: keys) {
                if (other_copy.containsKey(key)) {
                    // A null value throws on unboxing to double. The error is logged and that key
                    // is not combined.
                    try {
                        double value1 = other_copy.get(key);
                        // Matched keys are removed so the copy ends up holding only keys this map
                        // lacks.
                        other_copy.remove(key);
                        double value2 = mUserValues.get(key);
                        // The key text picks the rule, case-sensitively, and "max" is tested
                        // first. A key holding both "max" and "min" is treated as a max. For
                        // example, "max_hr" 150 and 160 gives 160, "min_x" 3 and 5 gives 3, and
                        // any other key such as "kj" 10 and 5 gives 15.
                        if (key.contains("max")) {
                            value1 = (value1>value2) ? value1 : value2;
                        } else if (key.contains("min")) {
                            value1 = (value1<value2) ? value1 : value2;
                        } else {
                            // assume total
                            value1+=value2;
                        }
                        // Replacing the value of an existing key is not a structural change, so it
                        // is allowed while iterating keySet.
                        mUserValues.put(key, value1);
                    } catch (NullPointerException e) {
                        Logger.error("Merge User defined value error",e);
                    }
                }
            }
            // if anything left then add to this
            if (!other_copy.isEmpty()) {
                keys = other_copy.keySet();
                for (String key: keys) {
                    // Keys found only in other are added unchanged.
                    mUserValues.put(key, other_copy.get(key));
                }
            }
        }
        mCoreTempTime.add(other.mCoreTempTime.getTime());
        mCoreTempAcc += other.mCoreTempAcc;
        mSkinTempAcc += other.mSkinTempAcc;

        mTireTime.add(other.mTireTime.getTime());
        // The tire arrays are indexed 0 and 1, so each needs at least 2 entries. Accumulators are
        // summed, and maxima keep the larger value.
        for (int i = 0 ; i < 2 ; i++)
        {
            mTireAcc[i] = mTireAcc[i] + other.mTireAcc[i];
            if (other.mTireMax[i] > mTireMax[i]) {
                mTireMax[i] = other.mTireMax[i];
            }
        }

        // The summary is rebuilt only on request. It runs after all sums are merged but before
        // mEndPoint and mCachedNp are updated below.
        if (update_summary) {
            mDescription = getSummary();
        }
        mEndPoint = other.mEndPoint;
        // -1 discards the cached value, which no longer matches the merged power totals.
        mCachedNp = -1;
    }
    public void subOther(BikeAccDate other) { subOther(other,true); }
}
