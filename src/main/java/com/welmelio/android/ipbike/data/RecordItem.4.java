package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.plot.TripXYSource;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;

/**
 * This class represents one sample record.
 * It also collects data for all data streams.
 * It supports ".ipp" record sizes as well as merging to make a longer period and various stats accessors.
 *
 */
public class RecordItem {
	// a single record

	private static final SpeedHelper sSpeedHelper = new SpeedHelper();

	// cached to reduce memory churn
	private static final AltitudeHelper sAltitudeHelper = new AltitudeHelper();

	// cached to reduce memory churn
	private static final ClimbRateHelper sClimbRateHelper = new ClimbRateHelper();

	// cached to reduce memory churn
	private static final HeartRateHelper sHeartRateHelper = new HeartRateHelper();

    // cached to reduce memory churn
    private static final TemperatureHelper sTemperatureHelper = new TemperatureHelper();

    // cached to reduce memory churn
    private static final PowerHelper sPowerHelper = new PowerHelper();

    // cached to reduce memory churn
    private static final WbalanceHelper sWbalanceHelper = new WbalanceHelper();

    // cached to reduce memory churn
    private static final HcHelper sHcHelper = new HcHelper();

    // cached to reduce memory churn
    private static final PressureHelper sPressureHelper = new PressureHelper();

	/**
	 * true if plot and stats pages are to show pace or speed.
	 */
	public static boolean sPaceNotSpeed = false;

	// container class for the receiver data.
	protected int mTimeStamp; // seconds
	protected int mDistance; // meters
	protected float mSpeed; // meters per second
	protected float mAltitude; // meters
	protected short mHr;
	protected float mCadence; // rpm
	protected short mPower; // watts
	protected float mIncline; // degrees
	protected float mClimbRate; // meters per hour
	protected int mLat;
	protected int mLon;
	protected float mTemp; // degrees c
	protected int mNewPowerMetric; // All sorts of different types of power metrics packed into 4x8bit bytes.
	protected float mHeCon; // HE  concentration
	protected float mSatPercent; // Muscle saturation
	/**
	 * -1 means no shift/suspension data. merge() relies on this value.
	 */
	protected int mShiftSusRec; // auto shift/suspension automation flags and current mode
	protected float mAirSpeed; // meters per second
	protected int mWbalance; // Joules
	protected byte mBatPercent;
	protected byte mGsmSigPercent;
	/**
	 * Nonzero marks the presence of radar threat data. merge() averages it only when both records
	 * are nonzero.
	 */
	protected short mRadarShort; // extra data to flag presence of radar data
	protected short mGpsAccuracy; // in units
	protected byte mGpsSateliteCount; // in units

	protected short mLeftStartAngle;
	protected short mLeftEndAngle;
	protected short mLeftStartPeakAngle;
	protected short mLeftEndPeakAngle;
	protected short mRightStartAngle;
	protected short mRightEndAngle;
	protected short mRightStartPeakAngle;
	protected short mRightEndPeakAngle;
	protected short mLeftTorque;
	protected short mRightTorque;
	protected byte mLeftPco;
	protected byte mRightPco;
	protected short mTorqueBarycenter;
	protected boolean mStanding;

	protected float mVerticlOsc; //	mm
	protected short mGroundContactTime; // ms
	protected short mGroundContactBalance; // 0.1%
	protected short mStanceTime; // ms
	protected short mVerticleRatio; // 0.1%
	protected short mStepLength; //	mm
	protected boolean mWalking;

	protected short mStrydFp;
	protected short mStrydAp;
	protected short mStrydLss;
	
	/**
	 * Zero means no per-slot radar distance data. merge() handles eight slots.
	 */
	protected long mRadarDistance;
	protected int mRadarSpeed;
	
	protected int mVrLapTimeDiff;
	protected int mVrGlobalTimeDiff;
    protected byte mLapNo;
    
    /**
     * A value of -999 or lower, or 0, is treated as no reading. See gotCoreTemp() and merge().
     */
    protected float mCoreTemp ;
    protected float mSkinTemp ;
    protected byte mCtQuality ;
    
    protected float mTirePressure_0 ;
    protected float mTirePressure_1 ;
	
	/**
	 * Calculates the current gearing ratio.
	 * @return mSpeed * 60 divided by mCadence, or 0 when mCadence is 5 or less.
	 */
	public float getGearing() {
		// The cadence floor of 5 rpm avoids dividing by zero and the very large ratios produced
		// near standstill. Speed in m/s times 60 gives meters per minute, and dividing by rpm
		// gives meters per crank turn: 10 m/s at 90 rpm gives 600/90 = 6.67.
		if (mCadence>5) {
			return (mSpeed*60)/mCadence;
		}
		return 0.0f;
	}

	/**
	 * Test for Cycling Dynamics data from an ANT im,port.
	 * @return true is any of the CD fields are not 0
	 */
	public boolean gotCyclingDynamics() {
		// The non-short-circuit | evaluates every test, but none has side effects, so the result
		// is the same as with ||.
		return (mLeftStartAngle!=0) |
				(mLeftEndAngle!=0) |
				(mLeftStartPeakAngle!=0) |
				(mLeftEndPeakAngle!=0) |
				(mRightStartAngle!=0) |
				(mRightEndAngle!=0) |
				(mRightStartPeakAngle!=0) |
				(mRightEndPeakAngle!=0) |
				(mLeftTorque!=0) |
				(mRightTorque!=0) |
				(mLeftPco!=0) |
				(mRightPco!=0) |
				(mTorqueBarycenter!=0) |
				mStanding
				;
	}

	/**
	 * Test for Power Phase data from an ANT im,port.
	 * @return true is any of the Power phase fields are not 0
	 */
	public boolean gotPowerPhase() {
		return (mLeftStartAngle!=0) |
				(mLeftEndAngle!=0) |
				(mLeftStartPeakAngle!=0) |
				(mLeftEndPeakAngle!=0) |
				(mRightStartAngle!=0) |
				(mRightEndAngle!=0) |
				(mRightStartPeakAngle!=0) |
				(mRightEndPeakAngle!=0)
				;
	}

	/**
	 * Test for Pedal Center Offset data from an ANT im,port.
	 * @return true is either PCO field are not 0
	 */
	public boolean gotPedalCenterOffset() {
		return (mLeftPco!=0) |
				(mRightPco!=0)
				;
	}

	/**
	 * Test for Rider position data from an ANT im,port.
	 * @return true is field set
	 */
	public boolean gotRiderPosition() {
		return mStanding;
	}

	/**
	 * Test for Torque Barycenter data from an ANT im,port.
	 * @return true is field not 0
	 */
	public boolean gotTorqueBarycenter() {
		return (mTorqueBarycenter!=0);
	}

	/**
	 * Test for running Dynamics data from an ANT running dynamics pod im,port.
	 * @return true if any running fields are not 0
	 */
	public boolean gotRunningDynamics() {
		return (mVerticlOsc!=0) |
				(mGroundContactTime!=0) |
				(mGroundContactBalance!=0) |
				(mStanceTime!=0) |
				(mVerticleRatio!=0) |
				(mStepLength!=0) |
				mWalking
				;
	}

    /**
     * Test for Stryd Dynamics data from a .fit im,port.
     * @return true if any stryd fields are not 0
     */
    public boolean gotStryd() {
    	return (mStrydFp!=0) |
    			(mStrydAp!=0) |
    			(mStrydLss!=0)
    			;
    }

    /**
     * Test for core temp data from a .fit im,port.
     * @return true if any core temp fields are not 0 and not -999
     */
    public boolean gotCoreTemp() {
    	// Both 0 and -999 count as no data, so a sensor that reports either value is treated as
    	// absent.
    	return ((mCoreTemp!=0.0f) && (mCoreTemp!=-999.0f)) |
    			((mSkinTemp!=0.0f) && (mSkinTemp!=-999.0f))
    			;
    }

    /**
     * Test for tire pressure data.
     * @return true if any tire pressure fields are not 0
     */
    public boolean gotTirePressure() {
    	// 0 is the only value treated as no pressure data.
    	return (mTirePressure_0!=0.0f) |
    			(mTirePressure_1!=0.0f)
    			;
    }

	/**
	 * Adds the values of the members of new_rec to the same value in this
	 * instance and divides by 2 as part of merging two records into a single
	 * record.
	 *
	 * @param new_rec
	 *            to merge with this record.
	 */
	public void merge(RecordItem new_rec) {
		// Integer fields are averaged with truncating division, so 10 and 13 merge to 11.
		mTimeStamp = (mTimeStamp + new_rec.mTimeStamp) / 2;
		mDistance = (mDistance + new_rec.mDistance) / 2;
		mSpeed = (mSpeed + new_rec.mSpeed) / 2.0f;
		mAltitude = (mAltitude + new_rec.mAltitude) / 2.0f;
		// The sum is formed in int before the cast, so two large shorts cannot wrap before the
		// divide. The halved result always fits back into a short.
		mHr = (short) ((mHr + new_rec.mHr) / 2);
		mCadence = (mCadence + new_rec.mCadence) / 2.0f;
		mPower = (short) ((mPower + new_rec.mPower) / 2);
		mIncline = (mIncline + new_rec.mIncline) / 2.0f;
		mClimbRate = (mClimbRate + new_rec.mClimbRate) / 2.0f;
		mLat = (mLat + new_rec.mLat) / 2;
		mLon = (mLon + new_rec.mLon) / 2;

		// A temperature of -999 or lower counts as no reading. Two readings are averaged, a
		// missing one takes the new value, and a missing new value leaves this one unchanged.
		if ((mTemp > -999.0f) && (new_rec.mTemp > -999.0f)) {
			mTemp = (mTemp + new_rec.mTemp) / 2.0f;
		} else if (new_rec.mTemp > -999.0f) {
			mTemp = new_rec.mTemp;
		}

		setPb((short) ((getPb() + new_rec.getPb()) / 2));
		// A value of -1 marks the whole packed metric as absent. When both records have it, each
		// of the four bytes is averaged on its own; averaging the full int would carry bits from
		// one byte into the next. If only the new record has it, that value is copied; if only
		// this one has it, it is kept.
		if ((mNewPowerMetric != -1) && (new_rec.mNewPowerMetric != -1)) {
			// average each packed byte, values 0xfe and above are kept as they are
			int l_npm = 0;
            int mask = 0xff;
            int a,b;
            for (int i = 0; i < 4; i++) {
            	a = (mNewPowerMetric>>(i*8)) & mask;
            	b = (new_rec.mNewPowerMetric>>(i*8)) & mask;
            	// Bytes of 0xfe or 0xff in either record are not averaged, and this record's byte
            	// is kept. For example, 0x10 and 0x20 give 0x18, but 0xfe and 0x20 give 0xfe, and
            	// 0x10 and 0xff give 0x10.
            	if ((a<0xfe)&&(b<0xfe)) {
            		a = (a+b)/2;
            	}
            	l_npm |= a<<(i*8);
            }
            mNewPowerMetric = l_npm;
		} else if (new_rec.mNewPowerMetric != -1) {
			mNewPowerMetric = new_rec.mNewPowerMetric;
		}
		mHeCon = (mHeCon + new_rec.mHeCon) / 2.0f;
		mSatPercent = (mSatPercent + new_rec.mSatPercent) / 2.0f;

		// -1 means no shift/suspension data. The gear fields are averaged only when both records
		// report a gear, so a missing gear never drags the average.
		if ((mShiftSusRec != -1) && (new_rec.mShiftSusRec != -1)) {
			setForkDamping((getForkDamping() + new_rec.getForkDamping()) / 2);
			setForkAuto((getForkAuto() + new_rec.getForkAuto()) / 2);
			setShockDamping((getShockDamping() + new_rec.getShockDamping()) / 2);
			setShockAuto((getShockAuto() + new_rec.getShockAuto()) / 2);
			if (isGearAvalible() && new_rec.isGearAvalible()) {
				setRearGear((getRearGear() + new_rec.getRearGear()) / 2);
				setFrontGear((getFrontGear() + new_rec.getFrontGear()) / 2);
			}
		} else if (new_rec.mShiftSusRec != -1) {
			mShiftSusRec = new_rec.mShiftSusRec;
		}

		mAirSpeed = (mAirSpeed + new_rec.mAirSpeed) / 2.0f;
		mWbalance = (mWbalance + new_rec.mWbalance) / 2;
		mBatPercent = (byte) ((mBatPercent + new_rec.mBatPercent) / 2);
		mGsmSigPercent = (byte) ((mGsmSigPercent + new_rec.mGsmSigPercent) / 2);

		// A zero radar field means no radar data. The radar values are averaged only when both
		// records have some; otherwise this record's values are left as they are.
		if ((mRadarShort != 0) && (new_rec.mRadarShort != 0)) {
			setRadarShort((getRadarThreatCount() + new_rec.getRadarThreatCount()) / 2,
					(getRadarThreatDistance(0) + new_rec.getRadarThreatDistance(0)) / 2,
					(getRadarThreatSpeed(0) + new_rec.getRadarThreatSpeed(0)) / 2.0f);
		}
		// All eight threat slots are averaged together, and only when both records have a nonzero
		// packed distance.
		if ((mRadarDistance != 0) && (new_rec.mRadarDistance != 0)) {
			for (int index=0;index<8;index++) {
				setRadarThreatDistance(index,
					(getRadarThreatDistance(index) + new_rec.getRadarThreatDistance(index)) / 2);
			}
		}
		if ((mRadarSpeed != 0) && (new_rec.mRadarSpeed != 0)) {
			for (int index=0;index<8;index++) {
				setRadarThreatSpeed(index,
					(getRadarThreatSpeed(index) + new_rec.getRadarThreatSpeed(index)) / 2.0f);
			}
		}

		mGpsAccuracy = (short) ((mGpsAccuracy + new_rec.mGpsAccuracy) / 2);
		mGpsSateliteCount = (byte) ((mGpsSateliteCount + new_rec.mGpsSateliteCount) / 2);
		mLeftStartAngle = (short) ((mLeftStartAngle + new_rec.mLeftStartAngle) / 2);
		mLeftEndAngle = (short) ((mLeftEndAngle + new_rec.mLeftEndAngle) / 2);
		mLeftStartPeakAngle = (short) ((mLeftStartPeakAngle + new_rec.mLeftStartPeakAngle) / 2);
		mLeftEndPeakAngle = (short) ((mLeftEndPeakAngle + new_rec.mLeftEndPeakAngle) / 2);
		mRightStartAngle = (short) ((mRightStartAngle + new_rec.mRightStartAngle) / 2);
		mRightEndAngle = (short) ((mRightEndAngle + new_rec.mRightEndAngle) / 2);
		mRightStartPeakAngle = (short) ((mRightStartPeakAngle + new_rec.mRightStartPeakAngle) / 2);
		mRightEndPeakAngle = (short) ((mRightEndPeakAngle + new_rec.mRightEndPeakAngle) / 2);
		mLeftTorque = (short) ((mLeftTorque + new_rec.mLeftTorque) / 2);
		mRightTorque = (short) ((mRightTorque + new_rec.mRightTorque) / 2);
		mLeftPco = (byte) ((mLeftPco + new_rec.mLeftPco) / 2);
		mRightPco = (byte) ((mRightPco + new_rec.mRightPco) / 2);
		mTorqueBarycenter = (short) ((mTorqueBarycenter + new_rec.mTorqueBarycenter) / 2);
		// The merged period counts as standing if either record was standing.
		mStanding |= new_rec.mStanding;

		mVerticlOsc = (short) ((((int)mVerticlOsc) + ((int)new_rec.mVerticlOsc)) / 2);
		mGroundContactTime = (short) ((mGroundContactTime + new_rec.mGroundContactTime) / 2);
		mGroundContactBalance = (short) ((mGroundContactBalance + new_rec.mGroundContactBalance) / 2);
		mStanceTime = (short) ((mStanceTime + new_rec.mStanceTime) / 2);
		mVerticleRatio = (short) ((mVerticleRatio + new_rec.mVerticleRatio) / 2);
		mStepLength = (short) ((mStepLength + new_rec.mStepLength) / 2);
		mWalking |= new_rec.mWalking;

		mStrydFp = (short) ((mStrydFp + new_rec.mStrydFp) / 2);
		mStrydAp = (short) ((mStrydAp + new_rec.mStrydAp) / 2);
		mStrydLss = (short) ((mStrydLss + new_rec.mStrydLss) / 2);
		
		mVrLapTimeDiff = ((mVrLapTimeDiff + new_rec.mVrLapTimeDiff) / 2);
		mVrGlobalTimeDiff = ((mVrGlobalTimeDiff + new_rec.mVrGlobalTimeDiff) / 2);
		// The lap number is not averaged. The later record's lap is taken so a merge never
		// produces a lap between two real ones.
		mLapNo = new_rec.mLapNo;
		mVrGlobalTimeDiff = ((mVrGlobalTimeDiff + new_rec.mVrGlobalTimeDiff) / 2);
		
        // Core and skin temperature follow the same -999 "no reading" rule as mTemp.
        if ((mCoreTemp > -999.0f) && (new_rec.mCoreTemp > -999.0f)) {
        	mCoreTemp = (mCoreTemp + new_rec.mCoreTemp) / 2.0f;
        } else if (new_rec.mCoreTemp > -999.0f) {
        	mCoreTemp = new_rec.mCoreTemp;
        }
        if ((mSkinTemp > -999.0f) && (new_rec.mSkinTemp > -999.0f)) {
        	mSkinTemp = (mSkinTemp + new_rec.mSkinTemp) / 2.0f;
        } else if (new_rec.mSkinTemp > -999.0f) {
        	mSkinTemp = new_rec.mSkinTemp;
        }
        // Quality is a category, not a level, so the newer record's value is taken instead of an
        // average.
        mCtQuality = new_rec.mCtQuality;

		mTirePressure_0 = (mTirePressure_0 + new_rec.mTirePressure_0) / 2.0f;
		mTirePressure_1 = (mTirePressure_1 + new_rec.mTirePressure_1) / 2.0f;
	}
	
    /**
     * @return a data stream used for y plot values.
     */
    public Number getSeries(TripXYSource.TripPlotSeries pEnum) {
        // The helpers are shared statics that hold the last value set. Each case must set its
        // value and read it back straight away, before another case reuses the same helper.
        switch(pEnum) {
        	case SPEED:
    			sSpeedHelper.setSpeed(getSpeed());
    			// sPaceNotSpeed chooses between plotting pace and plotting speed. Speed, air speed
    			// and wind speed all share sSpeedHelper.
    			return sSpeedHelper.getMinPaceOrSpeedInUnits(sPaceNotSpeed);
        	case RPM:
        		return getCadence();
            case HR:
    			sHeartRateHelper.setRate(getHr());
    			return sHeartRateHelper.getRateInUnits();
        	case POWER:
    			sPowerHelper.setPower(getPower());
    			return sPowerHelper.getPowerInUnits();
        	case ALTITUDE:
    			sAltitudeHelper.setAltitude(getAltitude());
    			return sAltitudeHelper.getAltitudeInUnits();
        	case RATE:
    			sClimbRateHelper.setClimbRate(getClimbRate());
    			return sClimbRateHelper.getClimbRateInUnits();
        	case INCLINE:
        		return getIncline();
        	case TEMP:
    			sTemperatureHelper.setTemp(getPlotTemp());
    			return sTemperatureHelper.getTempInUnits();
        	case WBAL:
    			sWbalanceHelper.setWbal(getWbalance());
				return sWbalanceHelper.getValueInUnits(-1);
        	case AIR_SP:
    			sSpeedHelper.setSpeed(getAirSpeed());
    			return sSpeedHelper.getSpeedInUnits();
        	case WIND_SP:
    			sSpeedHelper.setSpeed(getWindSpeed());
    			return sSpeedHelper.getSpeedInUnits();
        	case HE_CON:
    			sHcHelper.setHc(getHeCon());
    			return sHcHelper.getHcInUnits();
        	case SAT_PER:
        		return getSatPercent();
        	case POWER_BAL:
        		return getPb();
        	case L_TORQ_EFF:
        		return getLeftTorqueEffectiveness();
        	case R_TORQ_EFF:
        		return getRightTorqueEffectiveness();
        	case COM_PED_SMOOTH:
        		return getCombinedPedalSmoothness();
        	case L_PED_SMOOTH:
        		return getLeftPedalSmoothness();
        	case R_PED_SMOOTH:
        		return getRightPedalSmoothness();
        	case FORK_DAMP:
        		return getForkDamping();
        	case SHOCK_DAMP:
        		return getShockDamping();
        	case REAR_GEAR:
        		// The stored gear is shifted up by one for plotting, so a stored 0 plots as gear
        		// 1.
        		return getRearGear()+1;
        	case FRONT_GEAR:
        		return getFrontGear()+1;
        	case COMB_GEAR:
        		return getCombinedGear();
        	case BATTERY:
        		return getBatPercent();
        	case SIG_STREN:
        		return getGsmSigPercent();
        	case RADAR_COUNT:
        		return getRadarThreatCount();
        	case RADAR_DISTANCE:
        		return getRadarThreatDistance(0);
        	case RADAR_SPEED:
        		return getRadarThreatSpeedInUnits(0);
        	case GPS_ACC:
        		return getGpsAccuracy();
        	case GPS_SAT_COUNT:
        		return getGpsSatelliteCount();
        	case LSA:
        		return getLeftStartAngle();
        	case LEA:
        		return getLeftEndAngle();
        	case LSPA:
        		return getLeftStartPeakAngle();
        	case LEPA:
        		return getLeftEndPeakAngle();
        	case RSA:
        		return getRightStartAngle();
        	case REA:
        		return getRightEndAngle();
        	case RSPA:
        		return getRightStartPeakAngle();
        	case REPA:
        		return getRightEndPeakAngle();
        	case LPCO:
        		return getLeftPco();
        	case RPCO:
        		return getRightPco();
        	case LT:
        		return getLeftTorque();
        	case RT:
        		return getRightTorque();
        	case TB:
        		return getTorqueBarycenter();
        	case STAND:
        		return getStanding();
        	case VERT_OSC:
        		return getVerticlOsc();
        	case GCT:
        		return getGroundContactTime();
        	case GCB:
        		return getGroundContactBalance();
        	case ST:
        		return getStanceTime();
        	case VR:
        		return getVerticleRatio();
        	case SL:
        		return getStepLength();
        	case WALK:
        		return getWalking();
        	case FP:
        		return getStrydFp();
        	case AP:
        		return getStrydAp();
        	case LSS:
        		return getStrydLss();
        	case VRLTD:
        		return mVrLapTimeDiff;
        	case VRGTD:
        		return mVrGlobalTimeDiff;
        	case CORE_TEMP:
    			sTemperatureHelper.setTemp(getPlotCoreTemp());
    			return sTemperatureHelper.getTempInUnits();
        	case SKIN_TEMP:
    			sTemperatureHelper.setTemp(getPlotSkinTemp());
    			return sTemperatureHelper.getTempInUnits();
        	case CT_QUALITY:
        		return mCtQuality;
        	case TP_0:
        		sPressureHelper.setPressure(mTirePressure_0);
    			return sPressureHelper.getPressureInUnits();
        	case TP_1:
        		sPressureHelper.setPressure(mTirePressure_1);
    			return sPressureHelper.getPressureInUnits();
        }
		// This is reached only for an enum value with no case above.
		throw new IllegalArgumentException();
	}

    /**
     * @param time series if true otherwise distance.
     * @return the "x" value of this record.
     */
    public Number getX(boolean time) {
    	// The time axis uses seconds and the distance axis uses meters, both read straight from
    	// the record.
    	if (time) {
    		return getTimeStamp();
    	}
    	return getDistance();
    }

    /**
     * Header versions 11 and above use a 12-byte header; all earlier versions use a 4-byte header.
     */
    public static int getIppHeaderSize(int header) {
    	if (header>=11) {
    		return 12;
    	}
    	return 4;
    }

    /**
     * Record size depends on the header version. Versions 2 and 3 share 36 bytes, and versions 4
     * to 10 grow by 4 bytes each. Version 11 and any unlisted value, including 0, negatives and
     * anything above 14, fall to 80.
     */
    public static int getIppRecordSize(int header) {
    	int ipp_rec_size;
   	    switch (header) {
   	     case 1:
   	    	 ipp_rec_size = 28;
   	    	 break;
   	 	 case 2:
   	 	 case 3:
   	 		 ipp_rec_size = 36;
   	 		 break;
   	 	 case 4:
   	 		 ipp_rec_size = 40;
   	 		 break;
   	 	 case 5:
   	 		 ipp_rec_size = 44;
   	 		 break;
   	 	 case 6:
   	 		 ipp_rec_size = 48;
   	 		 break;
   	 	 case 7:
   	 		 ipp_rec_size = 52;
   	 		 break;
   	 	 case 8:
   	 		 ipp_rec_size = 56;
   	 		 break;
   	 	 case 9:
   	 		 ipp_rec_size = 60;
   	 		 break;
   	 	 case 10:
   	 		 ipp_rec_size = 64;
   	 		 break;
   	 	 case 12:
   	 		 ipp_rec_size = 96;
   	 		 break;
   	 	 case 13:
   	 		 ipp_rec_size = 100;
   	 		 break;
   	 	case 14:
   	 		 ipp_rec_size = 108;
   	 		 break;
  	    default:
   	    	 ipp_rec_size = 80;
   	    	 break;
   	    }
   	    return ipp_rec_size;
    }

}
