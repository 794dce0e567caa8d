package com.welmelio.android.ipbike.data;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.MaxTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Running totals for one stretch of recording. Most averages are derived by dividing an
 * accumulator by the time helper that counted the seconds it covers. subOther turns one set of
 * totals into the difference from another.
 */
public class BikeAccDate  {
	private static final Logger Logger = LoggerFactory
			.getLogger(BikeAccDate.class);

	public static int CD_ANGLE_COUNT = 8;

	public TimeHelper mTotalTime; // time spent in selected sport ie run ride swim
	public TimeHelper mActiveTime;
	public DistanceHelper mOrd; // ord_dist
	public int mPedleRevs;
	public int mHrBeats;
	protected double mCallories;
	public double mWattSeconds;
	public double mTempSecs;
	public double mNormPowerSecs;
	/**
	 * A negative value means the normalised power has to be recomputed. Any change to
	 * mNormPowerSecs or mTotalTime must set this below zero again, or the old value will keep
	 * being returned.
	 */
	private float mCachedNp;
	private int mFtp;
	public double mPowerBalanceSecs;
	public TimeHelper mPowerTime;
	public TimeHelper mHrTime;
	public TimeHelper mTempTime;



	// power stats
	public double mLteAcc;
	public double mRteAcc;
	public double mLpsAcc;
	public double mRpsAcc;
	public double mCpsAcc;
	public double mHcAcc;
	public double mSpAcc;

	public TimeHelper mMo2Time;



	/**
	 * One object is shared by getAveragePower and getNormalisedPowerHelper. A call to either one
	 * overwrites the value the other returned.
	 */
	private PowerHelper mTempPowerHelper = null;

	SpeedHelper mActiveSpeedHelper;
	SpeedHelper mRealSpeedHelper;




	public TimeHelper mTimeCoasting;
	public TimeHelper mTimePedeling;
	public int mCoastingCount;
	public int mStopedCount;
	public TimeHelper mDownTime;
	public TimeHelper mUpTime;
	public DistanceHelper mPedalingDistance; // distance we moved whilst
	// pedaling
	public AltitudeHelper mUpClimb; // total climb in up hill
	public AltitudeHelper mDownClimb; // total de scent in down hill
	public AltitudeHelper mAccent;
	public AltitudeHelper mDecent;

	public MinTemperatureHelper mMinTemp;
	public MaxTemperatureHelper mMaxTemp;

	public DistanceHelper mDownDistance;
	public DistanceHelper mUpDistance;


	RatePerMinHelper mAverageCadenceHelper;

	HeartRateHelper mAverageHrHelper;

	public TimeHelper mForkTime;
	public TimeHelper mShockTime;
	public TimeHelper mShifterTime;

	public double mShFrontAcc;
	public double mShRearAcc;
	public int mShFrontCounter;
	public int mShRearCounter;

	public TimeHelper mRdTime;
	public TimeHelper mRdWalkTime;
	// rundynamics stats
	public double mRdVoAcc;
	public double mRdGctAcc;
	public double mRdGcbAcc;
	public double mRdStAcc;
	public double mRdVrAcc;
	public double mRdSlAcc;

	public TimeHelper mStrydTime;
	// stryd stats
	public double mStrydFpAcc;
	public double mStrydApAcc;
	public double mStrydLssAcc;



	public double mCoreTempAcc;
	public double mSkinTempAcc;
	public TimeHelper mCoreTempTime;


	public TimeHelper mTireTime;
	public double[] mTireAcc;

	public TimeHelper mLightTime;
	public double[] mLightAcc;

	public TimeHelper mWindTime;
	public double mWindSpeedAcc;
	public double mAirSpeedAcc;

	public double mWbalanceAcc;

	public TimeHelper mRadarTime;
	public TimeHelper mRadarThreatTime;
	public double mRadarThreatCountAcc;
	public double mRadarThreatDistanceAcc;
	public double mRadarThreatSpeedAcc;

	public TimeHelper mCdTime;
	// CD_Sensor stats
	public double[] mCdAngleAcc;
	public double mCdRtAcc;
	public double mCdLtAcc;
	public double mCdRpcoAcc;
	public double mCdLpcoAcc;
	public double mCdTbAcc;
	public TimeHelper mCdStandTime;

	public String mDescription;
	public Map<String, Double> mUserValues = null;

	private Uri mUri;

	/**
	 * Subtracts pOther's totals from ours, field by field. Most double and int accumulators are
	 * clamped at zero so they can't go negative; values held in helpers are passed their add
	 * methods with a negated amount. mCachedNp is reset to force normalised power to be
	 * recomputed. When pUseOtherDesc is set, mDescription is replaced by getSummary's result.
	 */
	public void subOther(BikeAccDate pOther,boolean pUseOtherDesc) {
		// subtract the other dates values from ours.

		mActiveTime.add(-pOther.mActiveTime.getTime()); // time we are active in
														// selected sport ie run
														// ride swim

		mTotalTime.add(-pOther.mTotalTime.getTime()); // time we are
															// recording...

		mOrd.addDistance((float) -pOther.mOrd.getDistance()); // ord_dist
		mPedleRevs -= pOther.mPedleRevs;
		if (mPedleRevs < 0) {
			mPedleRevs = 0;
		}
		mHrBeats -= pOther.mHrBeats;
		if (mHrBeats<0) {
			mHrBeats=0;
		}
		mTimeCoasting.add(-pOther.mTimeCoasting.getTime());
		mTimePedeling.add(-pOther.mTimePedeling.getTime());
		mAccent.add(-pOther.mAccent.getAltitude());
		mDecent.add(-pOther.mDecent.getAltitude());
		mWattSeconds -= pOther.mWattSeconds;
		if(mWattSeconds<0) {
			mWattSeconds=0;
		}
		mTempSecs -= pOther.mTempSecs;
		if(mTempSecs<0) {
			mTempSecs=0;
		}
		mNormPowerSecs -= pOther.mNormPowerSecs;
		if(mNormPowerSecs<0) {
			mNormPowerSecs=0;
		}
		mCallories -= pOther.mCallories;
		if(mCallories<0) {
			mCallories=0;
		}
		mPowerBalanceSecs -= pOther.mPowerBalanceSecs;
		if(mPowerBalanceSecs<0) {
			mPowerBalanceSecs=0;
		}

		if(pUseOtherDesc) {
			mDescription = getSummary();
		}
		mCachedNp=-1.0f;
		mPowerTime.add(-pOther.mPowerTime.getTime());
		mHrTime.add(-pOther.mHrTime.getTime());
		mTempTime.add(-pOther.mTempTime.getTime());

		mLteAcc -= pOther.mLteAcc;
		if(mLteAcc<0.0) {
			mLteAcc=0.0;
		}
		mRteAcc -= pOther.mRteAcc;
		if(mRteAcc<0.0) {
			mRteAcc=0.0;
		}
		mLpsAcc -= pOther.mLpsAcc;
		if(mLpsAcc<0.0) {
			mLpsAcc=0.0;
		}
		mRpsAcc -= pOther.mRpsAcc;
		if(mRpsAcc<0.0) {
			mRpsAcc=0.0;
		}
		mCpsAcc -= pOther.mCpsAcc;
		if(mCpsAcc<0.0) {
			mCpsAcc=0.0;
		}

		mMo2Time.add(-pOther.mMo2Time.getTime());

		mHcAcc -= pOther.mHcAcc;
		if(mHcAcc<0.0) {
			mHcAcc=0.0;
		}
		mSpAcc -= pOther.mSpAcc;
		if(mSpAcc<0.0) {
			mSpAcc=0.0;
		}

		mCoastingCount-=pOther.mCoastingCount;
		mStopedCount-=pOther.mStopedCount;
		mPedalingDistance.addDistance(-pOther.mPedalingDistance.getDistanceInt()); // distance we moved whilst pedaling

		mUpTime.add(-pOther.mUpTime.getTime());
		mDownTime.add(-pOther.mDownTime.getTime());

		mUpDistance.addDistance(-pOther.mUpDistance.getDistanceInt());
		mDownDistance.addDistance(-pOther.mDownDistance.getDistanceInt());

		mUpClimb.add(-pOther.mUpClimb.getAltitude());
		// total climb in up hill
		mDownClimb.add(-pOther.mDownClimb.getAltitude());
		// total de scent in down hill

		mForkTime.add(-pOther.mForkTime.getTime());
		mShockTime.add(-pOther.mShockTime.getTime());
		mShifterTime.add(-pOther.mShifterTime.getTime());;

		mShFrontAcc -= pOther.mShFrontAcc;
		if(mShFrontAcc<0.0) {
			mShFrontAcc=0.0;
		}
		mShRearAcc -= pOther.mShRearAcc;
		if(mShRearAcc<0.0) {
			mShRearAcc=0.0;
		}
		mShFrontCounter -= pOther.mShFrontCounter;
		if(mShFrontCounter<0) {
			mShFrontCounter=0;
		}
		mShRearCounter -= pOther.mShRearCounter;
		if(mShRearCounter<0) {
			mShRearCounter=0;
		}
		mLightTime.add(-pOther.mLightTime.getTime());
		// Both mLightAcc arrays must have at least 8 entries.
		for(int i= 0;i<8;i++) {
			mLightAcc[i] -= pOther.mLightAcc[i];
			if(mLightAcc[i]<0.0) {
				mLightAcc[i]=0.0;
			}
		}

		mWindTime.add(-pOther.mWindTime.getTime());

		// wind speed may legitimately be negative, so it is not clamped
		mWindSpeedAcc -= pOther.mWindSpeedAcc;
		mAirSpeedAcc -= pOther.mAirSpeedAcc;
		if(mAirSpeedAcc<0.0) {
			mAirSpeedAcc=0.0;
		}

		mWbalanceAcc -= pOther.mWbalanceAcc;
		if(mWbalanceAcc<0.0) {
			mWbalanceAcc=0.0;
		}
		mRadarTime.add(-pOther.mRadarTime.getTime());
		mRadarThreatTime.add(-pOther.mRadarThreatTime.getTime());
		mRadarThreatCountAcc -= pOther.mRadarThreatCountAcc;
		if(mRadarThreatCountAcc<0.0) {
			mRadarThreatCountAcc=0.0;
		}
		mRadarThreatDistanceAcc -= pOther.mRadarThreatDistanceAcc;
		if(mRadarThreatDistanceAcc<0.0) {
			mRadarThreatDistanceAcc=0.0;
		}
		mRadarThreatSpeedAcc -= pOther.mRadarThreatSpeedAcc;
		if(mRadarThreatSpeedAcc<0.0) {
			mRadarThreatSpeedAcc=0.0;
		}


		mCdTime.add(-pOther.mCdTime.getTime());
		// Both mCdAngleAcc arrays must have at least CD_ANGLE_COUNT entries.
		for(int i= 0;i<CD_ANGLE_COUNT;i++) {
			mCdAngleAcc[i] -= pOther.mCdAngleAcc[i];
			if(mCdAngleAcc[i]<0.0) {
				mCdAngleAcc[i]=0.0;
			}
		}
		mCdLtAcc -= pOther.mCdLtAcc;
		if(mCdLtAcc<0.0) {
			mCdLtAcc=0.0;
		}
		mCdRtAcc -= pOther.mCdRtAcc;
		if(mCdRtAcc<0.0) {
			mCdRtAcc=0.0;
		}
		mCdLpcoAcc -= pOther.mCdLpcoAcc;
		if(mCdLpcoAcc<0.0) {
			mCdLpcoAcc=0.0;
		}
		mCdRpcoAcc -= pOther.mCdRpcoAcc;
		if(mCdRpcoAcc<0.0) {
			mCdRpcoAcc=0.0;
		}
		mCdTbAcc -= pOther.mCdTbAcc;
		if(mCdTbAcc<0.0) {
			mCdTbAcc=0.0;
		}
		mCdStandTime.add(-pOther.mCdStandTime.getTime());
		
		mRdTime.add(-pOther.mRdTime.getTime());
		mRdVoAcc -= pOther.mRdVoAcc;
		if(mRdVoAcc<0.0) {
			mRdVoAcc=0.0;
		}
		mRdGctAcc -= pOther.mRdGctAcc;
		if(mRdGctAcc<0.0) {
			mRdGctAcc=0.0;
		}
		mRdGcbAcc -= pOther.mRdGcbAcc;
		if(mRdGcbAcc<0.0) {
			mRdGcbAcc=0.0;
		}
		mRdStAcc -= pOther.mRdStAcc;
		if(mRdStAcc<0.0) {
			mRdStAcc=0.0;
		}
		mRdVrAcc -= pOther.mRdVrAcc;
		if(mRdVrAcc<0.0) {
			mRdVrAcc=0.0;
		}
		mRdSlAcc -= pOther.mRdSlAcc;
		if(mRdSlAcc<0.0) {
			mRdSlAcc=0.0;
		}
		mRdWalkTime.add(-pOther.mRdWalkTime.getTime());

		mStrydTime.add(-pOther.mStrydTime.getTime());
		mStrydFpAcc -= pOther.mStrydFpAcc;
		if(mStrydFpAcc<0.0) {
			mStrydFpAcc=0.0;
		}
		mStrydApAcc -= pOther.mStrydApAcc;
		if(mStrydApAcc<0.0) {
			mStrydApAcc=0.0;
		}
		mStrydLssAcc -= pOther.mStrydLssAcc;
		if(mStrydLssAcc<0.0) {
			mStrydLssAcc=0.0;
		}

		// User values are merged only when both maps exist. If ours is null, pOther's values are
		// dropped.
		if ((mUserValues != null)&&(pOther.mUserValues != null)) {
			// We work on a copy so that matched keys can be removed without changing pOther's map.
			Map<String, Double> tmp = new HashMap<String, Double>(pOther.mUserValues.size());
			tmp.putAll(pOther.mUserValues);

            for (String key : mUserValues.keySet()) {
				// keys that are in both the other are updated
				if (tmp.containsKey(key)) {
					try {
						double other_val = tmp.get(key);
						tmp.remove(key);
						double lap_val = mUserValues.get(key);
						// User derived min and max values don't subtract we
						// just take the biggest
						if (key.contains("max")) {
							if (other_val > lap_val) {
								lap_val = other_val;
							}
						} else if (key.contains("min")) {
							if (other_val < lap_val) {
								lap_val = other_val;
							}
						}else {
						// only non derived subtract.
							lap_val -= other_val;
						}

						mUserValues.put(key, lap_val);
					} catch (NullPointerException eNPE) {
						Logger.error("Merge User defined value error",eNPE);
					}
				}
			}
			// Keys found only in pOther are copied in as they are, not negated.
			if (! tmp.isEmpty()) {
                for (String key : tmp.keySet()) {
					mUserValues.put(key, tmp.get(key));
				}				
			}

		}
		

		mCoreTempTime.add(-pOther.mCoreTempTime.getTime());
		mCoreTempAcc -= pOther.mCoreTempAcc;
		if(mCoreTempAcc<0.0) {
			mCoreTempAcc=0.0;
		}
		mSkinTempAcc -= pOther.mSkinTempAcc;
		if(mSkinTempAcc<0.0) {
			mSkinTempAcc=0.0;
		}


		mTireTime.add(-pOther.mTireTime.getTime());
		// Both mTireAcc arrays must have at least 2 entries.
		for(int i= 0;i<2;i++) {
			mTireAcc[i] -= pOther.mTireAcc[i];
			if(mTireAcc[i]<0.0) {
				mTireAcc[i]=0.0;
			}
		}

	}

	/**
	 * @return the activeSpeed
	 */
	public SpeedHelper getActiveSpeed() {
		// With no active time, the helper keeps whatever speed it was last given.
		if (mActiveTime.getTime() > 0) {
			mActiveSpeedHelper.setSpeed(mActiveTime.getTime(), mOrd.getDistanceInt());
		}
		return mActiveSpeedHelper;
	}

	/**
	 * @return the realSpeed
	 */
	public SpeedHelper getRealSpeed() {
		if (mTotalTime.getTime() > 0) {
			mRealSpeedHelper.setSpeed(mTotalTime.getTime(), mOrd.getDistanceInt());
		}
		return mRealSpeedHelper;
	}
	public float getPedlePercent() {
		// Example: 900 s pedalling and 100 s coasting gives 90.0. Zero total time gives 0.
		int tot_time = mTimeCoasting.getTime() + mTimePedeling.getTime();
		if (tot_time>0) {
			return ((float)mTimePedeling.getTime() * 100) / (float)tot_time ;
		}
		return 0;
	}
	public RatePerMinHelper getAverageCadence() {
		mAverageCadenceHelper.setRate(mTimePedeling.getTime(), mPedleRevs);
		Logger.trace("getAverageCadence time:{} revs:{} frate:{} rate:{}, string :{}",mTimePedeling.getTime(), mPedleRevs, mAverageCadenceHelper.getfRate(), mAverageCadenceHelper.getRate(), mAverageCadenceHelper.getfRateString());
		return mAverageCadenceHelper;
	}
	public HeartRateHelper getAverageHr() {
		mAverageHrHelper.setRate(mHrTime.getTime(), mHrBeats);
		return mAverageHrHelper;
	}
	public PowerHelper getAveragePower() {
		mTempPowerHelper.setPower(getAveragePowerInt());
		return mTempPowerHelper;
	}
	/**
	 * Truncated mean over time with power data. For example, 720000 Ws over 3600 s gives 200.
	 */
	public int getAveragePowerInt() {
		int power;
		if (mPowerTime.getTime() > 0) {
			power = (int) (mWattSeconds/mPowerTime.getTime());
		} else {
			power = 0;
		}
		return power;
	}
	public float getAveragePedalPowerFloat() {
		float power;
		if (mTimePedeling.getTime() > 0) {
			power = (float) (mWattSeconds/mTimePedeling.getTime());
		} else {
			power = 0;
		}
		return power;
	}

	public String getUploadAveragePower() {
		return UnitsHelperBase.getShortDigitString(getUploadAveragePowerInt());
	}

        /**
         * sAveragePowerStyle chooses the divisor: 1 means active time, 2 means total time, any
         * other value means time with power data.
         */
        public int getUploadAveragePowerInt() {
		double activeSeconds;
		switch (IpBikeApplication.sAveragePowerStyle) {
			case 1: activeSeconds = mActiveTime.getTime(); break;
			case 2: activeSeconds = mTotalTime.getTime(); break;
			default: activeSeconds = mPowerTime.getTime();
		}

		int averagePower = 0;
		if (activeSeconds > 0) {
			averagePower = (int) (mWattSeconds / activeSeconds);
		}
		return averagePower;
	}

	public String getNormalisedPower() {
		return UnitsHelperBase.getShortDigitString((int)getNormalisedPowerFloat());
	}
	public PowerHelper getNormalisedPowerHelper() {
		mTempPowerHelper.setPower((int)getNormalisedPowerFloat());
		return mTempPowerHelper;
	}
	/**
	 * Fourth root of the mean of mNormPowerSecs over total time. Example: a steady 200 W for 3600
	 * s accumulates 3600 × 200⁴ = 5.76e12, the mean is 1.6e9, and the fourth root is 200.
	 */
	public float getNormalisedPowerFloat() {
		if (mCachedNp < 0) {
			if (mTotalTime.getTime() > 0) {
				mCachedNp = (float) Math.pow((mNormPowerSecs / mTotalTime.getTime()), 0.25);
			} else {
				mCachedNp = 0;
			}
		}
		return mCachedNp;
	}
	public float getIfFloat() {
		return getNormalisedPowerFloat()/mFtp ;
	}
	public String getIf() {
		return UnitsHelperBase.getBigFloatString(getIfFloat());
	}
	/**
	 * lNp holds the intensity factor, not NP. TSS = IF² × 100 × hours. Example: IF 0.8 over 3600 s
	 * gives 64.
	 */
	public float getTssFloat() {
		float lNp = getIfFloat();
		float TSS = (lNp*lNp)*100.0f*(float)mTotalTime.getTime()/3600.0f;
		return TSS;
	}
	public String getTss() {
		return UnitsHelperBase.getBigFloatString(getTssFloat());
	}
	/**
	 * Returns null unless both totals are positive. Example: 5230 of 10000 Ws gives left 52.3 and
	 * right 100.01 − 52.3 = 47.71.
	 */
	public String getPowerBalance() {
		String res = null;
		float left = 0;
		float right = 0;
		if (mWattSeconds>0 && mPowerBalanceSecs>0) {
			float left_orig = (float)(mPowerBalanceSecs*100.0/mWattSeconds);
			left = Math.round(left_orig*10.0f)/10.0f;
			// 100.01 rather than 100.0 to avoid rounding errors
			right = 100.01f - left;

			res = UnitsHelperBase.getFloatString(left) + ":" + UnitsHelperBase.getFloatString(right);
			Logger.trace("getPowerBalance mWattSeconds :{} mPowerBalanceSecs :{}",mWattSeconds,mPowerBalanceSecs);
			Logger.trace("left_orig :{} left :{} right :{} res {}",left_orig,left,right,res);
		}
		return res; 
	}
	/**
	 * Left share in hundredths of a percent. For example, 52.3% gives 5230.
	 */
	public int getPowerBalance100() {
		int res = 0;
		if (mWattSeconds>0) {
			res = (int)((float)(mPowerBalanceSecs*100.0/mWattSeconds)*100.0f);
		}
		return res; 
	}
	public float getPowerBalanceFloat() {
		float res = 0;
		if (mWattSeconds>0) {
			res = (float)(mPowerBalanceSecs*100.0/mWattSeconds);
		}
		return res; 
	}
	/**
	 * True only when the left share is more than 0.005 percentage points away from 50. |2·balance
	 * − total| > total/10000 is the same test written without dividing, so an exact 50:50 split
	 * counts as no balance data.
	 */
	public boolean havePowerBalance() {
		if ((mWattSeconds>0) && (mWattSeconds>0) && (Math.abs((mPowerBalanceSecs*2.0)-mWattSeconds)>(mWattSeconds/10000.0))) {
			return true;
		}
		return false; 
	}
        public Uri getUri() { return mUri; };

	/**
	 * Returns 0 when no seconds with temperature were counted.
	 */
	public Float getAvgTempFloat() {
		Float res = 0.0f;
		if (mTempTime.getTime() != 0) {
			res = (float)( mTempSecs/(double)mTempTime.getTime());
		}
		return res;
	}
	public TemperatureHelper getAvgTemp() {
		return new TemperatureHelper(getAvgTempFloat());
	}

        public TemperatureHelper getMinTemp() {
            return mMinTemp;
        }

        public TemperatureHelper getMaxTemp() {
            return mMaxTemp;
        }

        public double getCalloriesDouble() {
            return mCallories;
        }

        public String getCallories() {
		return UnitsHelperBase.getLongDigitString((int)mCallories);
	}

	/**
	 * The pedal averages below divide by time with power data, and each returns 0 when that time
	 * is zero.
	 */
	public Float getAvgLteFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mLteAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgLte() {
		return UnitsHelperBase.getFloatString(getAvgLteFloat());
	}

	public Float getAvgRteFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mRteAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgRte() {
		return UnitsHelperBase.getFloatString(getAvgRteFloat());
	}
	
	public Float getAvgLpsFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mLpsAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgLps() {
		return UnitsHelperBase.getFloatString(getAvgLpsFloat());
	}

	public Float getAvgRpsFloat() {
		Float res = 0.0f;
		if (mPowerTime.getTime() != 0) {
			res = (float)( mRpsAcc/(double)mPowerTime.getTime());
		}
		return res;
	}
	public String getAvgRps() {
		return UnitsHelperBase.getFloatString(getAvgRpsFloat());
	}

 }
