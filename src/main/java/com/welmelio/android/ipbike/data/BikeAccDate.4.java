package com.welmelio.android.ipbike.data;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.ipbike.unithelper.MaxHcHelper;
import com.welmelio.android.ipbike.unithelper.MaxPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MaxTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinHcHelper;
import com.welmelio.android.ipbike.unithelper.MinPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MinTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PowerMaxHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMaxHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;
import com.welmelio.android.utils.SharedPreferencesCompat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data class to hold all the accumulators needed for a
 * trip or lap this includes max & min of several values.
 */
public class BikeAccDate {

    private static final org.slf4j.Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

	private boolean mActive;
	private boolean mPedalling;
	private boolean mPowerActive;

	private float mCadenceToRevs = 0;

	private float mHrToBeats = 0;

	private boolean mInDb = true;

	protected int mPendingTimer;
	protected String mPendingMessage;
	protected double mCallories;

	protected Context mCtxt;
	protected IpBikeApplication mApp;
	// internal content provider uri for this acc
	private Uri mUri;
	public static int CD_ANGLE_COUNT = 8;

	// Basic ID read and set in db
	private String mName;
	/**
	 * Type selects the record kind: 0 is a lap (laps table), 1 a trip, 2 a bike's totals and 3 the
	 * all-trips totals; 2 and 3 load from the trips table.
	 */
	public int mType;
	public int mBike;
	public int mTrip;
	public int mStartPoint;
	public int mEndPoint;
	public long mDateAsLong;
	public String mDate;
	// end ID

	// totals
	public TimeHelper mActiveTime;
	public DistanceHelper mOrd;
	public int mPedleRevs;
	public int mHrBeats;
	public SpeedMaxHelper mMaxSpeed;
	public PowerMaxHelper mMaxPower;
	public RatePerMinMaxHelper mMaxHr;
	public RatePerMinMaxHelper mMaxCadence;
	public AltitudeHelper mAccent;
	public AltitudeHelper mDecent;
	public double mWattSeconds;
	public float mLastTemp;
	public double mNormPowerSecs;
	public double mPowerBalanceSecs;
	public MaxTemperatureHelper mMaxTemp;
	public MinTemperatureHelper mMinTemp;
	public TimeHelper mPowerTime;
	public TimeHelper mHrTime;
	public TimeHelper mMo2Time;
	public HcHelper mAvHc;
	public PercentageHelper mAvSp;
	public MaxHcHelper mMaxHc;
	public MinHcHelper mMinHc;
	public MaxPercentageHelper mMaxSp;
	public MinPercentageHelper mMinSp;
	public int mCoastingCount;
	public DistanceHelper mPedalingDistance;
	public TimeHelper mDownTime;
	public DistanceHelper mDownDistance;
	public AltitudeHelper mDownClimb;
	// end totals

	// BikeAccDate
	public double mForkDampingAcc;
	public double mShockDampingAcc;
	public double mShFrontAcc;
	public double mShRearAcc;
	public float mLastForkDamping;
	public float mLastShockDamping;
	public int mShFrontCounter;
	public int mShRearCounter;
	public TimeHelper mForkTime;
	public TimeHelper mShockTime;
	public TimeHelper mShifterTime;
	public TimeHelper mLightTime;
	public double[] mLightAcc;
	public int[] mLastLight;
	public int mLastFront;
	public int mLastRear;
	public double mAirSpeedAcc;
	public SpeedMaxHelper mAirSpeedMax;
	public float mAirSpeedLast;
	private float mLastDistance;
	private float mLastAltitude;
	public WbalanceHelper mAverageWbalance;
	// end BikeAccDate
	// features
	public TimeHelper mRadarTime;
	public TimeHelper mRadarThreatTime;
	public double mRadarThreatCountAcc;
	public double mRadarThreatDistanceAcc;
	public double mRadarThreatSpeedAcc;
	public int mRadarThreatCountLast;
	public float mRadarThreatDistanceLast;
	public float mRadarThreatSpeedLast;
	public TimeHelper mCdTime;
	public double[] mCdAngleAcc;
	public short[] mCdAngleLast;
	public short[] mCdAngleLastAcc;
	public double mCdLtAcc;
	public double mCdRtAcc;
	public double mCdLpcoAcc;
	public double mCdRpcoAcc;
	public double mCdTbAcc;
	public TimeHelper mCdStandTime;
	public float mCdLastSecs;
	public int mCdLtLast;
	public int mCdRtLast;
	public int mCdLpcoLast;
	public int mCdRpcoLast;
	public short mCdTbLast;
	public boolean mCdStandLast;
	public TimeHelper mRdTime;
	public double mRdVoAcc;
	public double mRdGctAcc;
	public double mRdGcbAcc;
	public double mRdStAcc;
	public double mRdVrAcc;
	public double mRdSlAcc;
	public TimeHelper mRdWalkTime;
	public float mRdVoLast;
	public float mRdGctLast;
	public float mRdGcbLast;
	public float mRdStLast;
	public float mRdVrLast;
	public int mRdSlLast;
	public boolean mRdWalkLast;
	public float mFormPowerLast;
	public float mAirPowerLast;
	public float mLssLast;
	public TimeHelper mCoreTempTime;
	public double mCoreTempAcc;
	public double mSkinTempAcc;
	public float mCoreTempLast;
	public float mSkinTempLast;

	// smoothness
	public double mLteAcc;
	public double mRteAcc;
	public double mLpsAcc;
	public double mRpsAcc;
	public double mCpsAcc;
	public float mLteLast;
	public float mRteLast;
	public float mLpsLast;
	public float mRpsLast;
	public float mCpsLast;
	public double mHcAcc;
	public double mSpAcc;
	public float mHcLast;
	public float mSpLast;
	private float mCachedNp;

	/**
	 * Incline and climb rate are only recomputed once more than 10 distance units are covered;
	 * before that the helper's previous value is returned unchanged.
	 */
	public InclineHelper getRmsIncline() {
		if (mOrd.getDistance() > 10) {
			// Ascent and descent are both kept positive, so this passes the total altitude change,
			// not the net change.
			mRmsInclineHelper.setIncline((int) mOrd.getDistance(), mAccent.getAltitude() + mDecent.getAltitude());
		}
		return mRmsInclineHelper;
	}

	public ClimbRateHelper getIntervalRate() {
		if (mOrd.getDistance() > 10) {
			mClimbRateHelper.setClimbRate(mActiveTime.getTime(), mAccent.getAltitude(), mDecent.getAltitude());
		}
		return mClimbRateHelper;
	}

	InclineHelper mRmsInclineHelper;
	ClimbRateHelper mClimbRateHelper;

	/**
	 * Power is the integer mean of the samples, so sum 505 over count 2 gives 252. Balance is a
	 * percentage of that power: 250 W at scale 1 and balance 52 adds 130 to mPowerBalanceSecs.
	 */
	public void PowerEvent(int sum, int count, float scale, int balance) {
		if (count > 0) {
			int power = sum / count;
			mPowerActive = power > 0;
			mWattSeconds += power * scale;
			if (mMaxPower.doMax(power)) {
				// Only types 1 and up announce a new max power; laps update the max silently.
				if (mType >= 1) {
					mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + this.getTypeString() + " "
							+ mCtxt.getString(R.string.msg_max_power) + " " + mMaxPower.getPowerString();
					mPendingTimer = 10;
				}
			}
			mPowerBalanceSecs += (power * scale * balance) / 100.0;
		}
		else {
			// force to false if no samples.
			mPowerActive = false;

		}

	}

	/**
	 * Only the latest readings are stored; the accumulators are left untouched.
	 */
	public void EffectSmoothEvent(float left, float right, float leftPowerScore, float rightPowerScore, float combinedPedalingSmoothness, float seconds) {
		mLteLast = left;
		mRteLast = right;
		mLpsLast = leftPowerScore;
		mRpsLast = rightPowerScore;
		mCpsLast = combinedPedalingSmoothness;
	}

	/**
	 * The int average is squared before widening, then squared again as a double. For example,
	 * average 200 for 3 seconds adds 40000 * 40000 * 3 = 4.8e9.
	 */
	public void NormPowerEvent(int average, int seconds) {
		// accumulate the fourth power of the average, weighted by the seconds
		double squared = average * average;
		mNormPowerSecs += squared * squared * seconds;
		// -1 marks the cached normalised power as stale, so it has to be recomputed from the new
		// sum.
		mCachedNp = -1.0f;
	}

	/**
	 * A zero gain takes the else branch and adds 0 to descent. mLastAltitude keeps the signed net
	 * sum.
	 */
	public void AltitudeEvent(float gain) {
		if (gain > 0.0) {
			mAccent.add(gain);
		}
		else {
			mDecent.add(-gain);
		}
		mLastAltitude += gain;
	}

	/**
	 * The flag is persisted only for laps and trips, so Init can restore it; other types only
	 * change the field.
	 */
	public void SetInDb(boolean inDb) {
		mInDb = inDb;
		SharedPreferences prefs = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		switch (mType) {
		case 0:
			editor.putBoolean("LAP_TYPE_inDb", mInDb);
			SharedPreferencesCompat.apply(editor);
			break;
		case 1:
			editor.putBoolean("TRIP_TYPE_inDb", mInDb);
			SharedPreferencesCompat.apply(editor);
			break;
		}
	}

	/**
	 * Min fields start high and max fields start low (temperature 999/-999, Hc 1000/-1), so the
	 * first real reading replaces both. A gear of -1 means no gear seen yet.
	 */
	public void RealClear() {
		mActive = false;
		mPedalling = false;
		mPowerActive = false;

		mDescription = "";
		mQuality = "";
		mEffort = "";

		// totals
		mActiveTime.setTime(0);
		mTotalTime.setTime(0);
		mOrd.setDistance(0);
		mPedleRevs = 0;
		mHrBeats = 0;
		mTimeCoasting.setTime(0);
		mTimePedeling.setTime(0);
		mMaxSpeed.setSpeed(0.0f);
		mMaxPower.setPower(0);
		mMaxHr.setRateDirect(0);
		mMaxCadence.setRateDirect(0);
		mAccent.setAltitude(0.0f);
		mDecent.setAltitude(0.0f);
		mWattSeconds = 0.0;
		mTempSecs = 0;
		mLastTemp = -999;
		mNormPowerSecs = 0.0;
		mCallories = 0.0;
		mPowerBalanceSecs = 0.0;
		mCachedNp = -1.0f;
		mMinTemp.setTemp(999);
		mMaxTemp.setTemp(-999);
		mPowerTime.setTime(0);
		mHrTime.setTime(0);
		mTempTime.setTime(0);
		mLteAcc = 0.0;
		mRteAcc = 0.0;
		mLpsAcc = 0.0;
		mRpsAcc = 0.0;
		mCpsAcc = 0.0;
		mLteLast = 0.0f;
		mRteLast = 0.0f;
		mLpsLast = 0.0f;
		mRpsLast = 0.0f;
		mCpsLast = 0.0f;
		mHcAcc = 0;
		mSpAcc = 0;
		mHcLast = 0;
		mSpLast = 0;
		mMo2Time.setTime(0);
		mAvHc.setHc(0.0f);
		mAvSp.setPer(0.0f);
		mMaxHc.setHc(-1.0f);
		mMinHc.setHc(1000.0f);
		mMaxSp.setPer(-1.0f);
		mMinSp.setPer(1000);
		mCoastingCount = 0;
		mStopedCount = 0;
		mForkDampingAcc = 0.0;
		mShockDampingAcc = 0.0;
		mShFrontAcc = 0.0;
		mShRearAcc = 0.0;
		mLastForkDamping = 0.0f;
		mLastShockDamping = 0.0f;
		mShFrontCounter = 0;
		mShRearCounter = 0;
		mPedalingDistance.setDistance(0);
		mUpTime.setTime(0);
		mDownTime.setTime(0);
		mUpDistance.setDistance(0);
		mDownDistance.setDistance(0);
		mUpClimb.setAltitude(0.0f);
		mDownClimb.setAltitude(0.0f);
		mForkTime.setTime(0);
		mShockTime.setTime(0);
		mShifterTime.setTime(0);
		mLightTime.setTime(0);
		// The light arrays must hold at least 8 entries.
		for (int i = 0; i < 8; i++) {
			mLightAcc[i] = 0.0;
			mLastLight[i] = 0;
		}
		mLastFront = -1;
		mLastRear = -1;
		mFrontTeeth = 0;
		mRearTeeth = 0;
		mWindTime.setTime(0);
		mWindSpeedAcc = 0;
		mWindSpeedMax.setSpeed(0.0f);
		mAirSpeedAcc = 0;
		mAirSpeedMax.setSpeed(0.0f);
		mWbalanceAcc = 0;
		mWbalanaceMin.setWbal(0);
		mWindSpeedLast = 0.0f;
		mAirSpeedLast = 0.0f;
		mWbalanceLast = 0;
		mLastDistance = 0.0f;
		mLastAltitude = 0.0f;
		mTempDistance.setDistance(0);
		mTemp_Time.setTime(0);
		mTempSpeed.setSpeed(0.0f);
		mTempIncline.setIncline(100.0f, 0.0f);
		mTempRate.setClimbRate(0.0f);
		mTempPercent.setPer(0.0f);
		mAverageWbalance.setWbal(0);
		mTempAngle.setAngleFloatDegrees(0.0f);
		mTempPressure.setPressure(0.0f);
		mTempTemperature.setTemp(0.0f);
		mRadarTime.setTime(0);
		mRadarThreatTime.setTime(0);
		mRadarThreatCountAcc = 0.0;
		mRadarThreatDistanceAcc = 0.0;
		mRadarThreatSpeedAcc = 0.0;
		mRadarThreatCountLast = 0;
		mRadarThreatDistanceLast = 0;
		mRadarThreatSpeedLast = 0;
		mCdTime.setTime(0);
		// The CD angle arrays must hold at least CD_ANGLE_COUNT entries, and CD_ANGLE_COUNT is not
		// final.
		for (int i = 0; i < CD_ANGLE_COUNT; i++) {
			mCdAngleAcc[i] = 0.0;
			mCdAngleLast[i] = 0;
			mCdAngleLastAcc[i] = 0;
		}
		mCdLtAcc = 0.0;
		mCdRtAcc = 0.0;
		mCdLpcoAcc = 0.0;
		mCdRpcoAcc = 0.0;
		mCdTbAcc = 0.0;
		mCdStandTime.setTime(0);
		mCdLastSecs = 0.0f;
		mCdLtLast = 0;
		mCdRtLast = 0;
		mCdLpcoLast = 0;
		mCdRpcoLast = 0;
		mCdTbLast = 0;
		mCdStandLast = false;
		mRdTime.setTime(0);
		mRdVoAcc = 0.0;
		mRdGctAcc = 0.0;
		mRdGcbAcc = 0.0;
		mRdStAcc = 0.0;
		mRdVrAcc = 0.0;
		mRdSlAcc = 0;
		mRdWalkTime.setTime(0);
		mRdVoLast = 0;
		mRdGctLast = 0;
		mRdGcbLast = 0;
		mRdStLast = 0;
		mRdVrLast = 0;
		mRdSlLast = 0;
		mRdWalkLast = false;
		mStrydTime.setTime(0);
		mStrydFpAcc = 0;
		mStrydApAcc = 0;
		mStrydLssAcc = 0;
		mFormPowerLast = 0;
		mAirPowerLast = 0;
		mLssLast = 0;
		mUserValues = null;
		mCoreTempTime.setTime(0);
		mCoreTempAcc = 0;
		mSkinTempAcc = 0;
		mCoreTempLast = 0;
		mSkinTempLast = 0;

		mTireTime.setTime(0);
		// The tyre arrays must hold at least 2 entries.
		for (int i=0;i<2;i++) {
			mTireAcc[i]	= 0.0;
			mTireMax[i]	= 0.0f;
			mTireLast[i] = 0.0f;
		}
	}

	/**
	 * Every type other than 0 is loaded from the trips table.
	 */
	public void LoadFromId(int aId) {
		if (mType == 0) {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, aId);
		}
		else {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, aId);
		}
		LoadFromUri();
	}

	public void SaveToId(int aId) {
		if (mType == 0) {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, aId);
		}
		else {
			mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_TRIPS, aId);
		}
		SaveToUri(true);
	}

	/**
	 * Fields are cleared before any load, so a load only has to fill what it reads. A successful
	 * lap, trip or bike load returns early, keeping the loaded date instead of stamping the
	 * current time.
	 */
	public void Init() {
		mCadenceToRevs = 0;
		mHrToBeats = 0;

		SharedPreferences prefs = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

		mDateAsLong = -1;
		RealClear();

		switch (mType) {
		case 0:
			mInDb = prefs.getBoolean("LAP_TYPE_inDb", false);
			if (mInDb) {
				if (IpBikeApplication.getCurrentLapId() != 0) {
					LoadFromId(IpBikeApplication.getCurrentLapId());
					return;
				}
				else {
					Reset();
				}
			}
			else {
				Reset();
			}
			break;
		case 1:
			mInDb = prefs.getBoolean("TRIP_TYPE_inDb", false);
			Logger.trace("Init TRIP_TYPE_inDb :{}", mInDb);
			// A trip is only reloaded when a bike is set and the stored flag says the trip is in
			// the database.
			if ((mBike != -1) && (mInDb)) {
				if (IpBikeApplication.getCurrentTripId() != 0) {
					LoadFromId(IpBikeApplication.getCurrentTripId());
					return;
				}
				else {
					Reset();
				}
			}
			else {
				Reset();
			}
			break;
		case 2:
			if (mBike > 0) {
				// If the bike row or its totals_id is not found, the default trip id is loaded
				// instead.
				int bike_trip = IpBikeApplication.BIKE_DEFAULT_TRIP_ID;
				// Replace default id with bike total id.
				Uri url = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, mBike);
				Cursor c = mApp.getContentResolver().query(url, new String[] { "totals_id" }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						bike_trip = c.getInt(0);

					}
					c.close();
				}
				Logger.info("Init name :{} bike type mBike :{} bike_trip :{}", new Object[] { mName, mBike, bike_trip });
				LoadFromId(bike_trip);
				return;
			}
			else {
				// With no valid bike the accumulator stays cleared and gets the current date.
				Logger.info("Init name :{} bike type bad mBike :{}", new Object[] { mName, mBike });
			}
			break;
		case 3:
			// This case does not return, so after loading it still falls through and gets its date
			// reset to now.
			LoadFromId(IpBikeApplication.ALL_TRIP_ID);
			break;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateAsLong = System.currentTimeMillis();
		mDate = sdf.format(new Date(mDateAsLong));
	}

	/**
	 * Starts a fresh lap or trip and saves it straight away; other types are only cleared and
	 * re-dated.
	 */
	public void New() {
		Logger.debug("New() {} Name :{}", mUri, mName);
		RealClear();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateAsLong = System.currentTimeMillis();
		mDate = sdf.format(new Date(mDateAsLong));
		switch (mType) {
		case 0:
			mTrip = IpBikeApplication.getCurrentTripId();
			mStartPoint = mEndPoint = 0;
			SetInDb(true);
			// The previous record's uri is dropped before saving, so the save does not target the
			// old row.
			mUri = null;
			SaveToUri(true);
			break;
		case 1:
			SetInDb(true);
			mUri = null;
			SaveToUri(true);
			break;
		}
	}

	/**
	 * Like New, but the lap or trip is marked as not in the database and nothing is saved.
	 */
	public void Reset() {
		RealClear();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateAsLong = System.currentTimeMillis();
		mDate = sdf.format(new Date(mDateAsLong));
		switch (mType) {
		case 0:
			mTrip = IpBikeApplication.getCurrentTripId();
			mStartPoint = mEndPoint = 0;
			SetInDb(false);
			mUri = null;
			break;
		case 1:
			SetInDb(false);
			mUri = null;
			break;
		}
	}
}
