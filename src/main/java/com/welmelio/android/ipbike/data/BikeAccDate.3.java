package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.IpBikeApplication;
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
import com.welmelio.android.ipbike.unithelper.SpeedMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMinHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BikeAccDate {

    private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

    /**
     * This sets how many angle slots TimeEvent reads from each cd angle array.
     */
    public static int CD_ANGLE_COUNT = 8;
    protected double mCallories;

    public double mLpsAcc; // LPS*Seconds for average
    public double mRpsAcc; // RPS*Seconds for average

    // non accumulative
    public int mCoastingCount;
    public int mStopedCount;
    public float mLastTemp;
    public float mLastForkDamping;
    public float mLastShockDamping;
    public int mLastRear;
    public int mLastFront;
    public int[] mLastLight;
    public boolean mCdStandLast;

    public float mHcLast;
    public float mSpLast;
    public float mRdVoLast;
    public float mRdGctLast;
    public float mRdGcbLast;
    public float mRdStLast;
    public float mRdVrLast;
    public int mRdSlLast;
    public boolean mRdWalkLast;
    public float mLpsLast;
    public float mRpsLast;

    private float mCachedNp;

    private int mNonActiveTime;
    private int mNonPeddalingTime;
    private int mActiveNonPeddalingTime;
    private boolean mActive;
    private boolean mPowerActive;
    private boolean mPedalling;

    private float mLastDistance;
    private float mLastAltitude;

    protected int mPendingTimer;
    protected String mPendingMessage;


    public double mWindSpeedAcc;
    public float mWindSpeedLast;
    public double mAirSpeedAcc;
    public float mAirSpeedLast;

    // Times for various bits
    public TimeHelper mTotalTime;
    public TimeHelper mActiveTime;
    public TimeHelper mPowerTime;
    public TimeHelper mTimePedeling;
    public TimeHelper mTimeCoasting;
    public TimeHelper mCdTime;
    public TimeHelper mHrTime;
    public TimeHelper mTempTime;
    public TimeHelper mMo2Time;
    public TimeHelper mUpTime;
    public TimeHelper mDownTime;
    public TimeHelper mForkTime;
    public TimeHelper mShockTime;
    public TimeHelper mShifterTime;
    public TimeHelper mLightTime;
    public TimeHelper mWindTime;
    public TimeHelper mRadarTime;
    public TimeHelper mRdTime; // time with run dynamics data
    public TimeHelper mRdWalkTime; // time spent walking
    public TimeHelper mTireTime;
    public TimeHelper mCdStandTime;
    public TimeHelper mStrydTime; // time with stryd data
    public TimeHelper mCoreTempTime;

    public DistanceHelper mPedalingDistance;
    public DistanceHelper mUpDistance;
    public DistanceHelper mDownDistance;

    public AltitudeHelper mUpClimb;
    public AltitudeHelper mDownClimb;

    public MinTemperatureHelper mMinTemp;
    public MaxTemperatureHelper mMaxTemp;
    public MaxHcHelper mMaxHc;
    public MinHcHelper mMinHc;
    public MaxPercentageHelper mMaxSp;
    public MinPercentageHelper mMinSp;
    public MinWbalanceHelper mWbalanaceMin;
    public SpeedMaxHelper mAirSpeedMax;
    public SpeedMinHelper mWindSpeedMax;

    public PowerMaxHelper mMaxPower;

    // Helper functions
    
    public void tempretureEvent(float temp) {
        mLastTemp = temp;
        mMaxTemp.doMax(mLastTemp);
        mMinTemp.doMin(mLastTemp);
    }
    public void calloriesEvent(double cal) {
        // Values above 10 are logged at trace level. Values of 1000 or more are dropped as bad
        // input.
        if (cal > 10) {
            Logger.trace("caloriesEvent adding :{}",cal);
        }
        if (cal < 1000) {
            mCallories += cal;
        } else {
            Logger.warn("caloriesEvent bad input ignoring :{}",cal);
        }
    }
    public void muscleOxygenEvent(float hc, float sp) {
        mHcLast = hc;
        mSpLast = sp;
        mMaxHc.doMax(mHcLast);
        mMinHc.doMin(mHcLast);
        mMaxSp.doMax(mSpLast);
        mMinSp.doMin(mSpLast);
    }

    public void windEvent(float wind,float air) {
        mWindSpeedLast = wind;
        mAirSpeedLast = air;

    	mWindSpeedMax.doMin(mWindSpeedLast);
    	mAirSpeedMax.doMax(mAirSpeedLast);
    }

    public void wbalanceEvent(int balance) {
        mWbalanceLast = balance;
        mWbalanaceMin.doMin(mWbalanceLast);
    }

    // bit 0 of fs selects the fork, bit 1 the shock
    public void susEvent(int fs, float factor) {
        if (0 != (fs&0x01)) {
            mLastForkDamping = factor;
        }
        if (0 != (fs&0x02)) {
            mLastShockDamping = factor;
        }
    }

    public void susForkEvent(float factor) {
        mLastForkDamping = factor;
    }

    public void susShockEvent(float factor) {
        mLastShockDamping = factor;
    }

    public void shiftEvent(int frontFrom, int rearFrom, int frontTeeth, int rearTeeth ) {
        mFrontTeeth = frontTeeth;
        mRearTeeth = rearTeeth;
        // A negative last index means no gear has been seen yet. The first event only records the
        // baseline and counts no shift.
        if (mLastFront < 0) {
            mLastFront = frontFrom;
        } else if (mLastFront != frontFrom) {
            int oldCount = mShFrontCounter;
            // Each step between indexes counts as one shift in either direction. For example, 3 to
            // 1 adds 2.
            if (mLastFront > frontFrom) {
                mShFrontCounter += (mLastFront - frontFrom);
            } else {
                mShFrontCounter += (frontFrom - mLastFront);
            }
            Logger.trace("Front shift old count {}, old index {} new index {} new count {}",oldCount,mLastFront,frontFrom,mShFrontCounter);
            mLastFront = frontFrom;
        }
        if (mLastRear < 0) {
            mLastRear = rearFrom;
        } else if (mLastRear != rearFrom) {
            if (mLastRear > rearFrom) {
                mShRearCounter += (mLastRear - rearFrom);
            } else {
                mShRearCounter += (rearFrom - mLastRear);
            }
            mLastRear = rearFrom;
        }
    }

    public void lightEvent(int index, int level) {
        // TimeEvent reads indices 0 to 7.
        mLastLight[index] = level;
    }

    public int mFrontTeeth = 0;
    public int mRearTeeth = 0;

    public double mTempSecs; 
    public double mHcAcc; // HC*Seconds for average
    public double mSpAcc; // SP*Seconds for average

    public double mRdVoAcc; // RdVO*Seconds for average
    public double mRdGctAcc; // RdGCT*Seconds for average
    public double mRdGcbAcc; // RdGCB*Seconds for average
    public double mRdStAcc; // RdST*Seconds for average
    public double mRdVrAcc; // RdVR*Seconds for average
    public double mRdSlAcc; // RdSL*Seconds for average

    public int mShFrontCounter;
    public int mShRearCounter;

    public double mShFrontAcc;
    public double mShRearAcc;

    public double[] mLightAcc;

    // Radar
    public double mRadarThreatCountAcc; // threat count * seconds for average
    public int mRadarThreatCountLast;
    public double mRadarThreatSpeedAcc; // threat speed * seconds for average
    public float mRadarThreatSpeedLast;
    public double mRadarThreatDistanceAcc; // threat distance * seconds for average
    public float mRadarThreatDistanceLast;
    public TimeHelper mRadarThreatTime; // time with radar threats

    public double mLteAcc; // LTE*Seconds for average
    public double mRteAcc; // RTE*Seconds for average
    public float mLteLast;
    public float mRteLast;

    public double mCpsAcc; // CPS*Seconds for average
    public float mCpsLast;

    public int mWbalanceLast;
    public double mWbalanceAcc; // Wbalance*Seconds for average

    // stryd
    public double mStrydFpAcc; // StrydFp*Seconds for average
    public double mStrydApAcc; // StrydAp*Seconds for average
    public double mStrydLssAcc; // StrydLss*Seconds for average
    public float mLssLast;
    public float mFormPowerLast;
    public float mAirPowerLast;

    public double mCdAngleAcc[];
    public short mCdAngleLastAcc[];
    public short mCdAngleLast[];
    public short mCdTbLast;
    public double mCdTbAcc;
    public double mCdLpcoAcc; // LPCO*Seconds for average
    public int mCdLpcoLast;
    public double mCdRpcoAcc; // RPCO*Seconds for average
    public int mCdRpcoLast;
    public double mCdLtAcc; // LT*seconds/32 for average
    public int mCdLtLast;
    public double mCdRtAcc; // RT*seconds/32 for average
    public int mCdRtLast;

    // core temp
    public float mCoreTempLast;
    public double mCoreTempAcc;
    // skin temp
    public float mSkinTempLast;
    public double mSkinTempAcc;

    // fork and shock Damping
    public double mForkDampingAcc;
    public double mShockDampingAcc;

    // tire pressure
    public float mTireLast[];
    public float mTireMax[];
    public double mTireAcc[];

    /**
     * @param timeDiff time since last call
     * @param activeTimeEnable should active time be accumulated
     * @param pedalling is the rider pedalling
     * @param powerActive is power data active
     * @param hr is heart rate data active
     * @param temp is temperature data active
     * @param mo2Enable is muscle Oxygen sensor active
     * @param forkEnable is fork damping sensor active
     * @param shockEnable is shock damping sensor active
     * @param shifterEnable is shifter sensor active
     * @param lightEnable is light data active
     * @param windEnable is wind sensor active
     * @param radarEnable is there any radar information
     * @param runDynamicsEnable is there any running dynamics information
     * @param cdEnable is cd data active
     * @param gradient current gradient
     * @param strydEnable is there any stryd information
     * @param coreTempEnable is core temperature data available
     * @param tireEnable is tire pressure data available
     */
    public void TimeEvent(int timeDiff, boolean activeTimeEnable, boolean pedalling,boolean powerActive, boolean hr, boolean temp,boolean mo2Enable,
    		boolean forkEnable,boolean shockEnable,boolean shifterEnable,boolean lightEnable,boolean windEnable,boolean radarEnable, boolean runDynamicsEnable,boolean cdEnable,float gradient, boolean strydEnable,boolean coreTempEnable,boolean tireEnable) {
        // Each call adds one tick of timeDiff seconds, and every "Acc" field gains its last sample
        // times timeDiff. Dividing an Acc by its matching time gives the average, so an Acc and
        // its time must always be updated under the same condition.
        mTotalTime.add(timeDiff);
        // Cleared on every tick so the cached value is recomputed after new data.
        mCachedNp = -1.0f;

        if (activeTimeEnable) {
            mActiveTime.add(timeDiff);
            if (pedalling) {
                mTimePedeling.add(timeDiff);
                mPedalingDistance.addDistance(mLastDistance);
            } else {
                if (mPedalling) {
                    mCoastingCount++;
                    // no speed or cadence for a while, move the timeout from pedalling to coasting
                    mTimePedeling.add(-IpBikeApplication.getNoneActiveCadenceTimeout());
                    mTimeCoasting.add(IpBikeApplication.getNoneActiveCadenceTimeout());
                }
                mTimeCoasting.add(timeDiff);
                mActiveNonPeddalingTime += timeDiff;
            }
            mPedalling = pedalling;
        } else {
            if (mActive) {
                // Counted only on the change from active to inactive, so a long stop counts once.
                mStopedCount++;
            }
            mNonActiveTime += timeDiff;
            mNonPeddalingTime += timeDiff;
        }
        // This is set before the heart rate, gradient and suspension blocks, so those use this
        // tick's activity rather than the previous one.
        mActive = activeTimeEnable;

        mPendingTimer--;

        if (powerActive) {
            mPowerTime.add(timeDiff);
            mLteAcc += (mLteLast*timeDiff);
            mRteAcc += (mRteLast*timeDiff);
            mLpsAcc += (mLpsLast*timeDiff);
            mRpsAcc += mRpsLast*timeDiff;
            mCpsAcc += (mCpsLast*timeDiff);
            mWbalanceAcc += (mWbalanceLast*timeDiff);
        } else if (mPowerActive) {
            // power just timed out, take back the timeout period but keep this second
            mPowerTime.add(1-IpBikeApplication.getNoneActivePowerTimeout());
        }
        mPowerActive = powerActive;

        if (cdEnable) {
        	mCdTime.add(timeDiff);
            for (int i=0;i<CD_ANGLE_COUNT;i++) {
            	// follow the angle across the wrap at 256
            	int delta = mCdAngleLast[i] - mCdAngleLastAcc[i];
            	if (delta < -128) {
            		delta += 256;
            		mCdAngleLastAcc[i] += delta;
            	} else if (delta > 128) {
            		delta -= 256;
            		mCdAngleLastAcc[i] += delta;
            	} else {
            		mCdAngleLastAcc[i] += delta;
            	}
                mCdAngleAcc[i] += ((double)(mCdAngleLastAcc[i]*timeDiff));
            }
            // The torque values are stored in 1/32 units. For example, 64 for 1 s adds 2.
            mCdLtAcc +=  (((double)mCdLtLast)*timeDiff/32);
            mCdRtAcc +=  (((double)mCdRtLast)*timeDiff/32);
            mCdLpcoAcc +=  ((double)(mCdLpcoLast*timeDiff));
            mCdRpcoAcc +=  ((double)(mCdRpcoLast*timeDiff));
            mCdTbAcc +=  ((double)(mCdTbLast*timeDiff));
            
            // Adds 0 while seated, so this time covers standing seconds only.
            mCdStandTime.add(mCdStandLast?timeDiff:0);
        }

        // Heart rate time counts only while active, or at any time when indoors.
        if (hr && (mActive || IpBikeApplication.sIndoors) ) {
            mHrTime.add(timeDiff);
        }

        if (temp) {
            // -999 and 999 are treated as "no reading" and kept out of the average and its time.
            if ( (mLastTemp !=  -999) && (mLastTemp != 999) ) {
                mTempSecs += (mLastTemp*timeDiff);
                mTempTime.add(timeDiff);
            }
        }
        if (mo2Enable) {
            mHcAcc += (mHcLast*timeDiff);
            mSpAcc += (mSpLast*timeDiff);
            mMo2Time.add(timeDiff);
        }
        if (mActive) {
            if (gradient > IpBikeApplication.sMaxFlatIncline) {
                mUpTime.add(timeDiff);
                mUpDistance.addDistance(mLastDistance);
                mUpClimb.add(mLastAltitude);
            } else {
                // Gradients within plus or minus sMaxFlatIncline count as flat and go to neither
                // total.
                if (gradient < -IpBikeApplication.sMaxFlatIncline) {
                    mDownTime.add(timeDiff);
                    mDownDistance.addDistance(mLastDistance);
                    // Negated so that a drop adds to the descent total as a positive amount.
                    mDownClimb.add(-mLastAltitude);
                }
            }
        }
        // The distance and altitude gathered since the last tick are used above for pedalling, up
        // and down totals. They must be cleared only after those uses, or the next tick would
        // count them again.
        mLastDistance = 0; // reset accumulation till next time
        mLastAltitude = 0;
        
        if (mActive) {
	        if (forkEnable) {
	        	mForkTime.add(timeDiff);
	            mForkDampingAcc  += (mLastForkDamping*timeDiff);
	        }
	        if (shockEnable) {
	        	mShockTime.add(timeDiff);
	            mShockDampingAcc  += (mLastShockDamping*timeDiff);
	        }
	        // Gearing is averaged only when both tooth counts are known, which means both are
	        // above 0.
	        if (shifterEnable&&(mFrontTeeth>0)&&(mRearTeeth>0)) {
	        	mShifterTime.add(timeDiff);
	        	mShFrontAcc  += (double)(mFrontTeeth*timeDiff);
	        	mShRearAcc  += (double)(mRearTeeth*timeDiff);
	        }
        }

        if (lightEnable) {
            mLightTime.add(timeDiff);
            // Always reads 8 light levels, so mLastLight and mLightAcc need at least 8 entries.
            for (int i=0;i<8;i++) {
                mLightAcc[i] += (double)(mLastLight[i]*timeDiff);
            }
        }
        if (windEnable) {
        	mWindTime.add(timeDiff);
        	
            mWindSpeedAcc += (mWindSpeedLast*timeDiff);
            mAirSpeedAcc += (mAirSpeedLast*timeDiff);
        }
        
        if (radarEnable) {
        	mRadarTime.add(timeDiff);
        	// Threat averages cover only seconds with at least one threat, and mRadarThreatTime is
        	// their divisor.
        	if ( mRadarThreatCountLast > 0 ) {
        		// accumulate everything.
                mRadarThreatCountAcc += (double)(mRadarThreatCountLast*timeDiff);
                mRadarThreatTime.add(timeDiff);
                mRadarThreatDistanceAcc  += mRadarThreatDistanceLast*timeDiff;
                mRadarThreatSpeedAcc += mRadarThreatSpeedLast*timeDiff;
        	}
        }

        if (runDynamicsEnable) {
            mRdTime.add(timeDiff);
            mRdVoAcc += (mRdVoLast*timeDiff);
            mRdGctAcc += (mRdGctLast*timeDiff);
            mRdGcbAcc += (mRdGcbLast*timeDiff);
            mRdStAcc += (mRdStLast*timeDiff);
            mRdVrAcc += (mRdVrLast*timeDiff);
            mRdSlAcc += (mRdSlLast*timeDiff);
            mRdWalkTime.add(mRdWalkLast?timeDiff:0);
        }

        if (strydEnable) {
            mStrydTime.add(timeDiff);
            mStrydFpAcc += (mFormPowerLast*timeDiff);
            mStrydApAcc += (mAirPowerLast*timeDiff);
            mStrydLssAcc += (mLssLast*timeDiff);
        }

        if (coreTempEnable) {
        	mCoreTempTime.add(timeDiff);
            mCoreTempAcc += (mCoreTempLast*timeDiff);
            mSkinTempAcc += (mSkinTempLast*timeDiff);
        }

        if (tireEnable) {
        	mTireTime.add(timeDiff);
            for (int i=0;i<2;i++) {
                mTireAcc[i] += ((double)(mTireLast[i]*timeDiff));
                // The maximum is updated only on ticks when tire data is enabled.
                if (mTireLast[i] > mTireMax[i]) mTireMax[i] = mTireLast[i];
            }
        }

    }

    public String checkMessge() {
    	String ret = null;
    	// mPendingTimer drops by one on every TimeEvent. The message is returned only on the tick
    	// when it reaches exactly 0, and it is cleared so it is returned once.
    	if (mPendingTimer == 0) {
			ret = mPendingMessage;
			mPendingMessage = null;
		}   	
    	return ret;
    }

    public void PowerEvent(int power, int timeDiff,int balanceP) {
        // Zero or negative power is ignored entirely, and it does not mark power as active.
        if (power > 0) {
            int wattSeconds = timeDiff*power;
            mWattSeconds += wattSeconds;
            mMaxPower.doMax(power);
            // balanceP is a percentage
            mPowerBalanceSecs += (wattSeconds*balanceP)/100.0;
            mPowerActive = true;
        }
    }

}
