package com.welmelio.android.ipbike.data;
import android.content.Context;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.AngleHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.MinWbalanceHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;

/**
 * Holds per-ride accumulators and the latest readings for bike sensors, and builds averages from
 * them. The mTemp helpers are shared scratch objects. A getter fills one and returns that same
 * instance, so a later getter using the same helper overwrites the earlier result. Read or format
 * each value before asking for the next one.
 */
public class BikeAccDate {
	
	protected Context mCtxt;
	
		// saved averages and maximums
		/**
		 * Current Distance we are using as a helper for tracking
		 */
		private DistanceHelper mTempDistance;
		
		/**
		 * Current PercentageHelper we are using as a helper
		 */
		private PercentageHelper mTempPercent;
		/**
		 * Current AngleHelper we are using as a helper
		 */
		private AngleHelper mTempAngle;
		/**
		 * Current TemperatureHelper we are using as a helper
		 */
		private TemperatureHelper mTempTemperature;
		/**
		 * Current PressureHelper we are using as a helper
		 */
		private PressureHelper mTempPressure;
		private TimeHelper mTemp_Time;
		
		
		/**
		 * Set true by running dynamics events that report pedal revolutions. Nothing in this class
		 * sets it back to false.
		 */
		private boolean mPedalling;
		private int mNonPeddalingTime;
		private int mActiveNonPeddalingTime;

		// type of ant device
		public int mType;
		/**
		 * Current Speed we are using as a helper
		 */
		private SpeedHelper mTempSpeed;
		public TimeHelper mTotalTime;
		
		// energy
		public double mWbalanceAcc;
		/**
		 * Each Acc field is divided by its matching TimeHelper to give a time-weighted average.
		 */
		public WbalanceHelper mAverageWbalance;
		public MinWbalanceHelper mWbalanaceMin;
		// Max
		public RatePerMinMaxHelper mMaxCadence;

		public DistanceHelper mOrd;

		// shifters
		public TimeHelper mShifterTime;
		public double mShFrontAcc;
		public int mShFrontCounter;

		public double mShRearAcc;
		public int mShRearCounter;
		//
		// Tires
		//
		public TimeHelper mTireTime;
		/**
		 * Indexed only by tire 0 or 1. Every tire method ignores or zeroes other indices, so these
		 * arrays need at least two entries.
		 */
		public double[] mTireAcc;
		public float[] mTireLast;
		public float[] mTireMax;
		//
		// Temperatures
		//
		public float mCoreTempLast;
		public double mCoreTempAcc;
		public float mSkinTempLast;
		public double mSkinTempAcc;
		public TimeHelper mCoreTempTime;
		//
		// Wind
		//
		public TimeHelper mWindTime;
		public double mAirSpeedAcc;
		public double mWindSpeedAcc;
		//
		// Radar
		//
		public TimeHelper mRadarTime;
		public TimeHelper mRadarThreatTime;
		public double mRadarThreatCountAcc;
		public int mRadarThreatCountLast;
		public double mRadarThreatDistanceAcc;
		public float mRadarThreatDistanceLast;
		public double mRadarThreatSpeedAcc;
		public float mRadarThreatSpeedLast;
		//
		// Cycling Dynamics
		//
		protected String mPendingMessage;
		protected int mPendingTimer;

		public TimeHelper mCdTime;
		public TimeHelper mCdStandTime;
		public int mPedleRevs;

		public float mCdLastSecs;

		public double[] mCdAngleAcc;
		public short[] mCdAngleLast;
		public double mCdTbAcc;
		public short mCdTbLast;
		public double mCdLpcoAcc;
		public int mCdLpcoLast;
		public double mCdRpcoAcc;
		public int mCdRpcoLast;
		public double mCdLtAcc;
		public int mCdLtLast;
		public double mCdRtAcc;
		public int mCdRtLast;
		public boolean mCdStandLast;
		
		/**
		 * Slot indices into mCdAngleAcc and mCdAngleLast, so both arrays need at least eight
		 * entries. They are not final, so changing one moves where that angle is stored and read.
		 */
		static public int LSA = 0;
		static public int LEA = 1;
		static public int LSPA = 2;
		static public int LEPA = 3;
		static public int RSA = 4;
		static public int REA = 5;
		static public int RSPA = 6;
		static public int REPA = 7;

		//
		// Running Dynamics
		//
		public TimeHelper mRdTime;
		public TimeHelper mRdWalkTime;

		public double mRdVoAcc;
		public float mRdVoLast;
		public double mRdGctAcc;
		public float mRdGctLast;
		public double mRdGcbAcc;
		public float mRdGcbLast;
		public double mRdStAcc;
		public float mRdStLast;
		public double mRdVrAcc;
		public float mRdVrLast;
		public double mRdSlAcc;
		public int mRdSlLast;
		public boolean mRdWalkLast;

		public float mFormPowerLast;
		public float mAirPowerLast;
		public float mLssLast;
		
		//
		// Stryd
		//
		public TimeHelper mStrydTime;

		public double mStrydFpAcc;
		public double mStrydApAcc;
		public double mStrydLssAcc;
		/**
		 * number of front shifts,
		 * @return count string
		 */
		public String getFrontGearCountString() {
				return UnitsHelperBase.getShortDigitString(mShFrontCounter);
		}
		
		public String getFrontGearTimeString() {
			if( mShFrontCounter > 0 ) {
				// Average time between front shifts. For example, 600 s with 4 shifts gives 150 s.
				// With no shifts, the whole shifter time is shown.
				mTemp_Time.setTime(mShifterTime.getTime()/mShFrontCounter);
			} else {
				mTemp_Time.setTime(mShifterTime.getTime());
			}
			return mTemp_Time.getTimeStringShort(-1);
		}
		
		public DistanceHelper getFrontGearDistanceString() {
			if( mShFrontCounter > 0 ) {
				// Distance per front shift, taken from mOrd. With no shifts, the whole distance is
				// returned.
				mTempDistance.setDistance(mOrd.getDistance() / mShFrontCounter);
			} else {
				mTempDistance.setDistance(mOrd.getDistance());
			}
			return mTempDistance;
		}
		
		/**
		 * time weighted average front gear,
		 * @return average gear
		 */
		public float getAverageFrontGear() {
			float average;
			// Zero shifter time returns 0 instead of dividing by zero. Otherwise, for example, an
			// accumulator of 1500 over 600 s gives 2.5.
			if (mShifterTime.getTime() > 0) {
					average = (float) (mShFrontAcc / mShifterTime.getTime());
			} else {
				average = 0;
			}
			return average; 
		}

		public String getAverageFrontGearString() {
			return UnitsHelperBase.getPosFloat2DecimalString(getAverageFrontGear());
		}
		
		public String getRearGearCountString() {
				return UnitsHelperBase.getShortDigitString(mShRearCounter);
		}
		
		public String getRearGearTimeString() {
			if( mShRearCounter > 0 ) {
				mTemp_Time.setTime(mShifterTime.getTime()/mShRearCounter);
			} else {
				mTemp_Time.setTime(mShifterTime.getTime());
			}
			return mTemp_Time.getTimeStringShort(-1);
		}
		
		public DistanceHelper getRearGearDistanceString() {
			if( mShRearCounter > 0 ) {
				mTempDistance.setDistance(mOrd.getDistance() / mShRearCounter);
			} else {
				mTempDistance.setDistance(mOrd.getDistance());
			}
			return mTempDistance;
		}
		
		/**
		 * time weighted average rear gear,
		 * @return average gear
		 */
		public float getAverageRearGear() {
			float average;			
			if (mShifterTime.getTime() > 0) {
					average =  (float) (mShRearAcc / mShifterTime.getTime());
			} else {
				average = 0;
			}
			return average; 
		}

		public String getAverageRearGearString() {
			return UnitsHelperBase.getPosFloat2DecimalString(getAverageRearGear());
		}

		/**
		 * average air speed
		 * @return Speed average as float
		 */
		public float getAverageAirSpeed() {
			float average;
			if (mWindTime.getTime() > 0) {
					average = (float) (mAirSpeedAcc / mWindTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public SpeedHelper getAverageAirSpeedString() {
			// mTempSpeed is also returned by getAverageWindSpeedString and getAverageThreatSpeed,
			// so air and wind results share one object.
			mTempSpeed.setSpeed(getAverageAirSpeed());
			return mTempSpeed;
		}
		
		public float getAverageWindSpeed() {
			float average;
			if (mWindTime.getTime() > 0) {
					average = (float) (mWindSpeedAcc / mWindTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}
		public SpeedHelper getAverageWindSpeedString() {
			mTempSpeed.setSpeed(getAverageWindSpeed());
			return mTempSpeed;
		}

		public int getAverageWbalance() {
			int average;
			if (mTotalTime.getTime() > 0) {
					// The int cast truncates toward zero.
					average = (int) (mWbalanceAcc / mTotalTime.getTime());
			} else {
				average = 0; 
			}
			return average;
		}
		public WbalanceHelper getAverageWbalanceString() {
			mAverageWbalance.setWbal(getAverageWbalance());
			return mAverageWbalance;
		}
		
		/**
		 * Returns the live minimum helper itself, so callers see later updates to it.
		 */
		public WbalanceHelper getMinWbalanceString() {
			return mWbalanaceMin;
		}

		public float getAveragePedalForce() {
			// Combines average pedal power with the average cadence rate through
			// BikeData.calcPedalForce.
			return BikeData.calcPedalForce(getAveragePedalPowerFloat(), getAverageCadence().getfRate());
		}

		public void radarEvent(int count,float distance,float speed) {
			mRadarThreatCountLast = count;
			mRadarThreatDistanceLast = distance;
			mRadarThreatSpeedLast = speed;
			
		}

	
		public float getAverageThreatCount() {
			float average;
			if (mRadarTime.getTime() > 0) {
					average = (float) (mRadarThreatCountAcc / mRadarTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		/**
		 * Threat time as percentage of radar time
		 * @return percentage as int
		 */
		public int getThreatTimePercent() {
			int CnP = 0;
			if( mRadarTime.getTime() > 0 ) { 
				// Multiplies by 100 before dividing, then truncates. For example, 45 s of threat
				// in 120 s of radar gives 37.
				CnP = (int) (( mRadarThreatTime.getTime() * 100 ) / mRadarTime.getTime());
			} 
			return CnP;
		}
		
		public float getAverageThreatThreatCount() {
			float average;
			if (mRadarThreatTime.getTime() > 0) {
					// Divides by threat time, not radar time, so this is the count averaged only
					// over seconds when a threat was present.
					average = (float) (mRadarThreatCountAcc / mRadarThreatTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}
		
		public SpeedHelper getAverageThreatSpeed() {
			if (mRadarThreatTime.getTime() > 0) {
				// The accumulator is truncated to int before SpeedHelper averages it over threat
				// time.
				mTempSpeed.setSpeed(mRadarThreatTime.getTime(),(int)mRadarThreatSpeedAcc);
			} else {
				mTempSpeed.setSpeed(0.0f);
			}
			return mTempSpeed;
		}

		public int getAverageThreatDistance() {
			int average;
			if (mRadarThreatTime.getTime() > 0) {
					average = (int) (mRadarThreatDistanceAcc / mRadarThreatTime.getTime());
			} else {
				average = 0; 
			}
			return average;
		}
		
		/**
		 * Only records the latest values. It does not touch the accumulators or mCdTime.
		 */
		public void CyclingDynamicsEvent( float seconds,
				short lsa, short lea, short lspa,short lepa,
				short rsa, short rea, short rspa,short repa,
				int lt, int rt, int lpco, int rpco, short tb, boolean stand) {
			mCdLastSecs = seconds;
			mCdAngleLast[LSA] = lsa;
			mCdAngleLast[LEA] = lea;
			mCdAngleLast[LSPA] = lspa;
			mCdAngleLast[LEPA] = lepa;
			mCdAngleLast[RSA] = rsa;
			mCdAngleLast[REA] = rea;
			mCdAngleLast[RSPA] = rspa;
			mCdAngleLast[REPA] = repa;

			mCdLtLast = lt;
			mCdRtLast = rt;
			mCdLpcoLast = lpco;
			mCdRpcoLast = rpco;
			mCdTbLast = tb;
			mCdStandLast = stand;

		}
		public AngleHelper getAverageLsa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LSA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		public AngleHelper getAverageLea() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LEA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		public AngleHelper getAverageLspa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LSPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		public AngleHelper getAverageLepa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[LEPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}

		public AngleHelper getAverageRsa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[RSA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		
		public AngleHelper getAverageRea() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[REA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		
		public AngleHelper getAverageRspa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[RSPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}
		
		public AngleHelper getAverageRepa() {
			if (mCdTime.getTime() > 0) {
				mTempAngle.setAngleBrads8Av(mCdTime.getTime(), mCdAngleAcc[REPA]);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}

		public AngleHelper getAverageTb() {
			if (mCdTime.getTime() > 0) {
				// Tb uses the half-scale angle conversion, unlike the eight pedal angles.
				mTempAngle.setAngleHalfBrads8Av(mCdTime.getTime(), mCdTbAcc);
			} else {
				mTempAngle.setAngleFloatDegrees(0.0f);
			}
			return mTempAngle;
		}

		public float getAverageLpco() {
			float average;
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdLpcoAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageRpco() {
			float average;
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdRpcoAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageLt() {
			float average;
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdLtAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageRt() {
			float average;
			if (mCdTime.getTime() > 0) {
					average = (float) (mCdRtAcc / mCdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public PercentageHelper getCdStandTimePercent() {
			if (mCdTime.getTime() > 0) {
				// Stand time is scaled by 100 so setPer yields a percentage. For example, 30 s
				// standing in 120 s gives 25.
				mTempPercent.setPer(mCdTime.getTime(), mCdStandTime.getTime()*100);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}
		
		public void RunningDynamicsEvent( float seconds,float vo, int gct,float stance,
				float gcb,float vertOsc, int steppitch, boolean walking,int pedleRevs,float spm,float formPower,float airPower,float lss) {
			mRdVoLast = vo;
			// gct arrives as int and widens to float here.
			mRdGctLast = gct;
			mRdGcbLast = gcb;
			mRdStLast = stance;
			mRdVrLast = vertOsc;
			mRdSlLast = steppitch;
			mRdWalkLast = walking;
			mFormPowerLast = formPower;
			mAirPowerLast = airPower;
			mLssLast = lss;
			// Zero or negative revolutions leave mPedalling, mPedleRevs and the non-pedalling
			// counters unchanged.
			if( pedleRevs > 0 ) {
				mPedalling = true;
				mPedleRevs += pedleRevs;
				// spm is truncated to whole steps per minute before the maximum check. The new
				// maximum is recorded whatever mType is.
				if(mMaxCadence.doMaxRate((int)spm)) {
					// A new maximum only queues a message when mType is 1 or more. The message
					// then stays pending with mPendingTimer set to 10.
					if( mType >= 1 ) {
							mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_cadence) + " " + mMaxCadence.getRateString();
							mPendingTimer = 10;
						}
				}
				mNonPeddalingTime = 0;
				mActiveNonPeddalingTime = 0;
			} 
		}

		public float getAverageRdVo() {
			float average;
			if (mRdTime.getTime() > 0) {
					average = (float) (mRdVoAcc / mRdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public int getAverageRdGct() {
			int average;
			if (mRdTime.getTime() > 0) {
					average =  (int) (mRdGctAcc / mRdTime.getTime());
			} else {
				average =  0;
			}
			return average;
		}

		public PercentageHelper getAverageRdGcb() {
			if (mRdTime.getTime() > 0) {
				mTempPercent.setPer(mRdTime.getTime(), mRdGcbAcc);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public PercentageHelper getAverageRdSt() {
			if (mRdTime.getTime() > 0) {
				mTempPercent.setPer(mRdTime.getTime(), mRdStAcc);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public PercentageHelper getAverageRdVr() {
			if (mRdTime.getTime() > 0) {
				mTempPercent.setPer(mRdTime.getTime(), mRdVrAcc);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public int getAverageRdSl() {
			int average;
			if (mRdTime.getTime() > 0) {
					average = (int) (mRdSlAcc / mRdTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public PercentageHelper getRdWalkTimePercent() {
			if (mRdTime.getTime() > 0) {
				mTempPercent.setPer(mRdTime.getTime(), mRdWalkTime.getTime()*100);
			} else {
				mTempPercent.setPer(0.0f);
			}
			return mTempPercent;
		}

		public float getAverageStrydFp() {
			float average;
			if (mStrydTime.getTime() > 0) {
					average = (float) (mStrydFpAcc / mStrydTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public float getAverageStrydAp() {
			float average;
			if (mStrydTime.getTime() > 0) {
					average =  (float) (mStrydApAcc / mStrydTime.getTime());
			} else {
				average =  0;
			}
			return average;
		}

		public float getAverageStrydLss() {
			float average;
			if (mStrydTime.getTime() > 0) {
					average = (float) (mStrydLssAcc / mStrydTime.getTime());
			} else {
				average = 0;
			}
			return average;
		}

		public TemperatureHelper getAverageCoreTemp() {
			// No zero-time guard here. An empty mCoreTempTime is passed straight to setTemp.
			mTempTemperature.setTemp(mCoreTempTime.getTime(), mCoreTempAcc);
			return mTempTemperature;
		}
		public TemperatureHelper getAverageSkinTemp() {
			// Skin temperature is averaged over the core temperature time, because both readings
			// arrive together in coreTempEvent.
			mTempTemperature.setTemp(mCoreTempTime.getTime(), mSkinTempAcc);
			return mTempTemperature;
		}

		public PressureHelper getAverageTirePressure(int tire){
			// Only tires 0 and 1 exist. Any other index gives zero pressure.
			if(( tire >= 0) && (tire < 2)) {
				mTempPressure.setPressure(mTireTime.getTime(),mTireAcc[tire]);
			} else {
				mTempPressure.setPressure(0.0f);
			}
			return mTempPressure;
		}
		
		public PressureHelper getMaxTirePressure(int tire) {
			// Same index rule as the average. An unknown tire gives zero, not an error.
			if(( tire >= 0) && (tire < 2)) {
				mTempPressure.setPressure(mTireMax[tire]);
			} else {
				mTempPressure.setPressure(0.0f);
			}
			return mTempPressure;
		}

		public void coreTempEvent( float coreTemp, float skinTemp, int hr) {
			mCoreTempLast = coreTemp;
			mSkinTempLast = skinTemp;
		}		
		public void GpsEvent( int satsVisible, int stapsUsed) {
		}
		public void TireEvent(float tireP, int tire) {
			if(( tire >= 0) && (tire < 2)) {
			// Stores the reading divided by 100, so 250 becomes 2.5. Other tire indices are
			// dropped silently.
			mTireLast[tire] = tireP / 100.0f;
			}
		}	
	 
}
