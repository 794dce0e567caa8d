package com.welmelio.android.ipbike.data;
import android.content.Context;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.AngleHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.ipbike.unithelper.MaxHcHelper;
import com.welmelio.android.ipbike.unithelper.MaxPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MaxTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinHcHelper;
import com.welmelio.android.ipbike.unithelper.MinPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MinTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinWbalanceHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.PowerMaxHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMinHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accumulated activity data for a trip or bike.
 *
 * Data is held in unit helper classes which compute and hold the values (min, max, average etc.).
 */
public class BikeAccDate {
	private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

	protected int mPendingTimer;
	protected String mPendingMessage;

	public String mDescription; // Activity description
	private String mName; // Activity name (used in logs)
	public String mQuality;
	public String mEffort;
	public int mType;

	private Uri mUri;
	protected Context mCtxt;
	protected IpBikeApplication mApp;
	protected IpBikeMainService mService;

	public int mTrip;
	public int mBike;

	public int mStartPoint;
	public int mEndPoint;

	/* Fractions carried over when converting rates to revolutions and beats */
	private float mCadenceToRevs = 0.0f;
	private float mHrToBeats = 0.0f;

	/* Different active times. */
	private boolean mActive;
	private int mActiveNonPeddalingTime;
	private int mNonPeddalingTime; // time without crank rev.
	private int mNonActiveTime; // time without speed movement.

	public TimeHelper mActiveTime;
	/* Total time. */
	public TimeHelper mTotalTime;

	/**
	 * mOrd total distance.
	 */
	public DistanceHelper mOrd;

	private boolean mPedalling;

	public TimeHelper mTimeCoasting;
	public TimeHelper mTimePedeling;

	/**
	 * mMaxSpeed the fastest speed.
	 */
	public SpeedMaxHelper mMaxSpeed;

	public PowerMaxHelper mMaxPower;
	public AltitudeHelper mAccent;
	public AltitudeHelper mDecent;
	InclineHelper mRmsInclineHelper;
	SpeedHelper mActiveSpeedHelper;

	SpeedHelper mRealSpeedHelper;
	ClimbRateHelper mClimbRateHelper;
	public MaxHcHelper mMaxHc;
	public MinHcHelper mMinHc;
	public MaxPercentageHelper mMaxSp;
	public MinPercentageHelper mMinSp;
	public int mPedleRevs;
	public DistanceHelper mPedalingDistance;

	/* Downhill and uphill stuff */

	public TimeHelper mUpTime;
	public TimeHelper mDownTime;

	public DistanceHelper mUpDistance;
	public DistanceHelper mDownDistance;

	public AltitudeHelper mUpClimb;
	public AltitudeHelper mDownClimb;

	private float mLastDistance;
	public TimeHelper mForkTime;
	public TimeHelper mShockTime;
	public TimeHelper mShifterTime;

	/* Lights */
	public TimeHelper mLightTime;
	public double[] mLightAcc;
	public int[] mLastLight;

	/* Radar */
	public TimeHelper mRadarTime;
	public TimeHelper mRadarThreatTime;

	public TimeHelper mCdTime;

	public TimeHelper mCdStandTime;
	public TimeHelper mRdTime;
	public TimeHelper mRdWalkTime;
	public static int CD_ANGLE_COUNT = 8;
	public double[] mCdAngleAcc;
	public short[] mCdAngleLast;
	public short[] mCdAngleLastAcc;

	/* Wind / direction */
	public TimeHelper mWindTime;
	public SpeedMinHelper mWindSpeedMax;
	public SpeedMaxHelper mAirSpeedMax;
	private DistanceHelper mTempDistance;

	/* Wbalance */
	public MinWbalanceHelper mWbalanaceMin;
	public WbalanceHelper mAverageWbalance;

	public TimeHelper mStrydTime;
	private TimeHelper mTemp_Time;
	private SpeedHelper mTempSpeed;
	private InclineHelper mTempIncline;
	private ClimbRateHelper mTempRate;
	private PercentageHelper mTempPercent;
	private PowerHelper mTempPowerHelper = null;
	private AngleHelper mTempAngle;
	private PressureHelper mTempPressure;
	private TemperatureHelper mTempTemperature;

	/* Hr */
	public int mHrBeats;

	public RatePerMinMaxHelper mMaxHr;
	public RatePerMinMaxHelper mMaxCadence;
	RatePerMinHelper mAverageCadenceHelper;

	HeartRateHelper mAverageHrHelper;
	public HcHelper mAvHc;
	public PercentageHelper mAvSp;
	public MinTemperatureHelper mMinTemp;
	public MaxTemperatureHelper mMaxTemp;
	public TimeHelper mPowerTime;
	public TimeHelper mHrTime;

	public TimeHelper mTempTime;
	public TimeHelper mMo2Time;

	/* Core temp */
	public TimeHelper mCoreTempTime;

	/* Tire pressure */
	public TimeHelper mTireTime;
	public double[] mTireAcc;
	public float[] mTireMax;
	public float[] mTireLast;

	/**
	 * mUserValues storage for named user defined variables.
	 */
	public Map<String, Double> mUserValues = null;

	/**
	 * mUserArrayValues user defined array entries grouped by array base name.
	 */
	private Map<String, Map<String, Double>> mUserArrayValues = null;

	private String getUserDefinedValueStringFromMap() {
		StringBuilder result = new StringBuilder();
		if ((mUserValues != null) && (!mUserValues.isEmpty())) {
			// Only non zero values are written.
			for (Map.Entry<String, Double> entry : mUserValues.entrySet()) {
				// Zero values are dropped when writing. Reading back treats them as absent, and
				// getUserDefVariable returns 0.0 for absent names, so the result is the same.
				if (entry.getValue() != 0.0) {
					result.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
				}
			}
		}
		return result.toString();
	}

	private void setUserDefinedValueFromString(String arrays) {
		// Any previous user values are replaced, not merged. An empty or null input leaves
		// mUserValues null.
		mUserValues = null;
		if (arrays != null) {
			String[] valuepairs = arrays.split("\n");

			for (String valuepair : valuepairs) {
				// Lines without '=' are skipped. A value that itself contains '=' keeps only the
				// text before the second '='.
				String[] pair = valuepair.split("=");
				if (pair.length >= 2) {
					String key = pair[0];
					String value = pair[1];
					if ((value != null) && (key != null)) {
						try {
							Double doubleval = Double.parseDouble(value);

							if (mUserValues == null) {
								// Sized from the line count, which is an upper bound on the number
								// of entries.
								mUserValues = new HashMap<>(valuepairs.length);
							}
							// Add value
							mUserValues.put(key, doubleval);
							// if key is an array item remove the [ ] index to get the array base name.
							if (key.contains("[")) {
								// The key here is already the full "section.name[idx]" form, so
								// the array name keeps its section prefix. This matches the names
								// built in setUserDefVariable.
								String arrayName = key.substring(0, key.indexOf('['));

								// Add to mUserArrayValues
								Logger.debug("setUserDefinedValueFromString array name '{}", arrayName);
								if (mUserArrayValues == null) {
									mUserArrayValues = new HashMap<>();
								}
								if (!mUserArrayValues.containsKey(arrayName)) {
									mUserArrayValues.put(arrayName, new HashMap<>());
								}
								mUserArrayValues.get(arrayName).put(key, doubleval);
							}
						}
						catch (NumberFormatException e) {
							Logger.error("setUserDefinedValueFromString parse error key '{}' from '{}'", key, value, e);
						}
					}
					else {
						Logger.error("setUserDefinedValueFromString null string for key or val '{}'", valuepair);
					}
				}
			}
		}
	}

	/**
	 * Does the named section have the variable or an array of that name.
	 * 
	 * @param section
	 * @param key
	 * @return String[] of keys, or null if not found
	 */
	public String[] haveUserDefVariable(String section, String key) {
		String fullname = section + "." + key;
		// Returns null when no user values exist at all, even for array names.
		if (mUserValues != null) {
			if (mUserValues.containsKey(fullname)) {
				return new String[] { key };
			}
			else {
				// not found but maybe this is an array so scan user arrays for name.
				if ((mUserArrayValues != null) && (mUserArrayValues.containsKey(fullname))) {
					Map<String, Double> values = mUserArrayValues.get(fullname);
					String[] keys = new String[values.size()];
					int i = 0;
					for (String keyName : values.keySet()) {
						// Strips the section prefix up to the first '.', so "trip.laps[2]" comes
						// back as "laps[2]".
						keys[i] = keyName.substring(keyName.indexOf(".") + 1);
						i++;
					}
					return keys;
				}
			}
		}
		return null;
	}

	/**
	 * Get named user value.
	 * 
	 * @param section
	 * @param key
	 * @return double 0.0 if not found else named value.
	 */
	public double getUserDefVariable(String section, String key) {
		// A null section looks up the key as given, with no prefix.
		String fullname = key;
		if (section != null) {
			fullname = section + "." + key;
		}
		if (mUserValues != null) {

			try {
				if (mUserValues.containsKey(fullname)) {
					return mUserValues.get(fullname);
				}
			}
			catch (NullPointerException e) {
				Logger.error("getUserDefVariable {}", fullname, e);
			}
		}
		return 0.0;
	}

	/**
	 * Set named user value.
	 * 
	 * @param section
	 * @param key
	 * @param val
	 */
	public void setUserDefVariable(String section, String key, double val) {
		if (mUserValues == null) {
			mUserValues = new HashMap<>();
		}
		String fullname = section + "." + key;
		// Add value
		mUserValues.put(fullname, val);
		Logger.debug("{} UDI {}={}", mName, fullname, val);

		// if key is an array item remove the [ ] index to get the array base name.
		if (key.contains("[")) {
			// Array grouping key is "section.base" with the index removed. For example, "laps[3]"
			// in section "trip" is grouped under "trip.laps" as "trip.laps[3]".
			String arrayName = section + "." + key.substring(0, key.indexOf('['));

			// Add to mUserArrayValues
			if (mUserArrayValues == null) {
				mUserArrayValues = new HashMap<>();
			}
			if (!mUserArrayValues.containsKey(arrayName)) {
				mUserArrayValues.put(arrayName, new HashMap<>());
			}
			mUserArrayValues.get(arrayName).put(fullname, val);
		}
	}

	/**
	 * Common part of construction, creates all the helpers.
	 */
	public void NewStuff() {

		mActiveTime = new TimeHelper();
		// Time helpers are named with the type prefix so that log lines can tell trip and bike
		// totals apart.
		mActiveTime.setName(getTypeString() + "_" + "mActiveTime");
		mTotalTime = new TimeHelper();
		mTotalTime.setName(getTypeString() + "_" + "mTotalTime");
		mOrd = new DistanceHelper();
		mTimeCoasting = new TimeHelper();
		mTimeCoasting.setName(getTypeString() + "_" + "mTimeCoasting");
		mTimePedeling = new TimeHelper();
		mTimePedeling.setName(getTypeString() + "_" + "mTimePedeling");
		mMaxSpeed = new SpeedMaxHelper();
		mMaxHr = new RatePerMinMaxHelper();
		mMaxHr.setCutoff(239);
		mMaxCadence = new RatePerMinMaxHelper();
		mMaxCadence.setCutoff(239);
		mMaxPower = new PowerMaxHelper();
		mMaxPower.setCutoff(2000);
		mAccent = new AltitudeHelper();
		mDecent = new AltitudeHelper();
		mRmsInclineHelper = new InclineHelper();
		mActiveSpeedHelper = new SpeedHelper();
		mRealSpeedHelper = new SpeedHelper();
		mAverageCadenceHelper = new RatePerMinHelper();
		mAverageHrHelper = new HeartRateHelper();
		mMinTemp = new MinTemperatureHelper();
		mMaxTemp = new MaxTemperatureHelper();
		mPowerTime = new TimeHelper();
		mPowerTime.setName(getTypeString() + "_" + "mPowerTime");
		mHrTime = new TimeHelper();
		mHrTime.setName(getTypeString() + "_" + "mHrTime");
		mTempTime = new TimeHelper();
		mTempTime.setName(getTypeString() + "_" + "mTempTime");
		mClimbRateHelper = new ClimbRateHelper();
		mMo2Time = new TimeHelper();
		mMo2Time.setName(getTypeString() + "_" + "mMo2Time");
		mAvHc = new HcHelper();
		mAvSp = new PercentageHelper();
		mMaxHc = new MaxHcHelper();
		mMinHc = new MinHcHelper();
		mMaxSp = new MaxPercentageHelper();
		mMinSp = new MinPercentageHelper();
		mPedalingDistance = new DistanceHelper();
		mUpTime = new TimeHelper();
		mUpTime.setName(getTypeString() + "_" + "mUpTime");
		mDownTime = new TimeHelper();
		mDownTime.setName(getTypeString() + "_" + "mDownTime");
		mUpDistance = new DistanceHelper();
		mDownDistance = new DistanceHelper();
		mUpClimb = new AltitudeHelper();
		mDownClimb = new AltitudeHelper();

		mForkTime = new TimeHelper();
		mForkTime.setName(getTypeString() + "_" + "mForkTime");
		mShockTime = new TimeHelper();
		mShockTime.setName(getTypeString() + "_" + "mShockTime");
		mShifterTime = new TimeHelper();
		mShifterTime.setName(getTypeString() + "_" + "mShifterTime");
		mLightTime = new TimeHelper();
		mLightTime.setName(getTypeString() + "_" + "mLightTime");
		mLightAcc = new double[8];
		mLastLight  = new int[8];

		mWindTime = new TimeHelper();
		mWindTime.setName(getTypeString() + "_" + "mWindTime");
		mWindSpeedMax = new SpeedMinHelper();
		mAirSpeedMax = new SpeedMaxHelper();
		mWbalanaceMin = new MinWbalanceHelper();
		mAverageWbalance = new WbalanceHelper();
		mTempDistance = new DistanceHelper();

		mTemp_Time = new TimeHelper();
		mTemp_Time.setName(getTypeString() + "_" + "mTemp_Time");
		mTempSpeed = new SpeedHelper();
		mTempIncline = new InclineHelper();
		mTempRate = new ClimbRateHelper();
		mTempPercent = new PercentageHelper();
		mTempPowerHelper = new PowerHelper();
		mTempAngle = new AngleHelper();
		mTempPressure = new PressureHelper();
		mTempTemperature = new TemperatureHelper();

		mRadarTime = new TimeHelper();
		mRadarTime.setName(getTypeString() + "_" + "mRadarTime");
		mRadarThreatTime = new TimeHelper();
		mRadarThreatTime.setName(getTypeString() + "_" + "mRadarThreatTime");

		mCdTime = new TimeHelper();
		mCdTime.setName(getTypeString() + "_" + "mCdTime");
		mCdStandTime = new TimeHelper();
		mCdStandTime.setName(getTypeString() + "_" + "mCdStandTime");
		mRdTime = new TimeHelper();
		mRdTime.setName(getTypeString() + "_" + "mRdTime");
		mRdWalkTime = new TimeHelper();
		mRdWalkTime.setName(getTypeString() + "_" + "mRdWalkTime");

		// Angle arrays are sized from CD_ANGLE_COUNT at creation time, so all three always have
		// the same length.
		mCdAngleAcc = new double[CD_ANGLE_COUNT];
		mCdAngleLast = new short[CD_ANGLE_COUNT];
		mCdAngleLastAcc = new short[CD_ANGLE_COUNT];

		mStrydTime = new TimeHelper();
		mStrydTime.setName(getTypeString() + "_" + "mStrydTime");

		mCoreTempTime = new TimeHelper();
		mCoreTempTime.setName(getTypeString() + "_" + "mCoreTempTime");

		/* Tire pressure */
		mTireTime = new TimeHelper();
		mTireTime.setName(getTypeString() + "_" + "mTireTime");
		mTireAcc = new double[2];
		mTireMax = new float[2];
		mTireLast = new float[2];
	}

	/**
	 * Main constructor.
	 * 
	 * @param service
	 *            ipbike service instance being run in.
	 * @param context
	 *            context used for strings.
	 * @param app
	 *            The ipbike application context.
	 * @param name
	 *            not used.
	 * @param type
	 *            activity type, 0 for a trip.
	 * @param id
	 *            id of the trip or bike depending on type.
	 */
	public BikeAccDate(IpBikeMainService service, Context context, IpBikeApplication app, String name, int type, int id) {

		mService = service;
		mCtxt = context;
		mApp = app;
		mType = type;
		mDescription = "";
		mQuality = "";
		mEffort = "";
		// Type 0 is a trip. Any other type treats id as a bike id and takes defaults from that
		// bike.
		if (type == 0) {
			mBike = 0;
			mTrip = id;
			mStartPoint = 0;
			mEndPoint = 0;
		}
		else {
			mBike = id;
			mTrip = 0;
			mStartPoint = 0;
			mEndPoint = 0;

			// This runs before NewStuff, so the helpers do not exist yet at this point.
			setDefaultsFromBike(id);
		}
		mUri = null;
		// Helpers must be created before Init runs.
		NewStuff();
		Init();
	}

	/**
	 * Constructor from the application context only.
	 *
	 * @param app The ipbike application context
	 */
	public BikeAccDate(IpBikeApplication app) {
		mUri = null;
		mCtxt = app;
		mApp = app;
		mType = 5;
		mDescription = "";
		mQuality = "";
		mEffort = "";
		NewStuff();
		Init();
	}

	/**
	 * Constructor loading from a database row when a uri is given.
	 *
	 * @param context UI or service context
	 * @param app IpBike application instance
	 * @param uri link to database row to load, or null
	 */
	public BikeAccDate(Context context, IpBikeApplication app, Uri uri) {
		mUri = uri;
		mCtxt = context;
		mApp = app;
		mDescription = "";
		mQuality = "";
		mEffort = "";
		NewStuff();
		// A row being loaded is cleared first, then filled from the database instead of running
		// Init. mType is not assigned in this constructor.
		if (mUri != null) {
			RealClear();
			LoadFromUri();
		}
		else {
			Init();
		}
	}

	/**
	 * Process new speed data.
	 *
	 * @param speed
	 *            new speed
	 * @param distance
	 *            distance traveled.
	 */
	public void SpeedEvent(float speed, float distance) {
		// Only speeds above this threshold mark the activity as active and clear the non-active
		// counter. Distance and max speed are still taken for slower readings.
		if (speed > 0.42393598f) {
			mActive = true;
			mNonActiveTime = 0;
		}

		mOrd.addDistance(distance);
		mMaxSpeed.doMax(speed);

		mLastDistance += distance;
	}

	public void PedelEventRate(int rpm, int increment) {
		// A zero rpm reading changes nothing, so the idle counters keep running.
		if (rpm > 0) {
			mMaxCadence.doMaxRate(rpm);
			mNonPeddalingTime = 0;
			mActiveNonPeddalingTime = 0;

			// Carries the fractional part of a revolution between calls so short intervals are not
			// lost. For example, increment 1 at 90 rpm gives 1.5: one rev is added and 0.5 is
			// kept, so the next call gives 2.0, adds two revs and keeps 0.
			float pedels = (mCadenceToRevs) + (increment * rpm / 60.0f);
			int iPedels = (int) pedels;
			mPedleRevs += iPedels;
			mCadenceToRevs = pedels - iPedels;
		}
	}

	public void HrEvent(int hr, int increment) {
		// Heart rate only counts while moving, or when the indoors flag is set. This keeps stopped
		// time out of the beat total.
		if ((hr > 0) && (mActive || IpBikeApplication.sIndoors)) {
			mMaxHr.doMaxRate(hr);

			// Same carry scheme as the cadence count. At 1 s intervals and 75 bpm, four calls give
			// 1.25, 2.5, 3.75 and 5.0, adding 1, 1, 1 and 2 beats.
			float beats = (mHrToBeats) + (increment * hr / 60.0f);
			int iBeats = (int) beats;
			mHrBeats += iBeats;
			mHrToBeats = beats - iBeats;
		}
	}

	/**
	 * Process new distance and speed event.
	 *
	 * @param distance given in wheel revolutions.
	 * @param threadTime time the revolutions took, in 1/1024 s.
	 */
	public void SpeedEvent(int distance, int threadTime) {
		mOrd.addRevs(distance);

		// Speed is kept as ticks per wheel rev, so a larger value means slower. With zero revs,
		// the whole threadTime is used, which keeps a stalled wheel reading as slow.
		int speed = threadTime;
		if (distance > 0) {
			// time per rev.
			speed = threadTime / distance;
		}

		// max speed
		if (mMaxSpeed.doMax(speed) && (mType >= 1)) {
			if (IpBikeApplication.isPaceNotSpeed()) {
				mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_high_pace) + " " + mMaxSpeed.getPaceString();
			}
			else {
				mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_speed) + " " + mMaxSpeed.getSpeedString();
			}
			mPendingTimer = 10;
		}

		mLastDistance += (DistanceHelper.sWheelCircM * distance);

		// After an idle spell, a packet with several revs is treated as one rev. All but one rev
		// are taken back out of both mOrd and mLastDistance, so the gap does not add distance.
		if ((mNonActiveTime > 0) && (distance > 1)) {
			// Restarting from semi idle, only one rev is counted.
			int sec_time = ((threadTime) + 512) / 1024;
			int adjust_time = ((sec_time < mNonActiveTime) ? sec_time : mNonActiveTime);
			Logger.debug("SpeedEvent adjust_time :{} sec_time :{} mNonActiveTime :{} revs :{} time :{}", adjust_time, sec_time, mNonActiveTime, distance, threadTime);
			mOrd.addRevs(-(distance - 1));
			mLastDistance -= (DistanceHelper.sWheelCircM * (distance - 1));
		}
		// Under 5000 ticks per rev, roughly 4.9 s per wheel turn, counts as moving. This clears
		// the non-active counter.
		if (speed < 5000) {
			mActive = true;
			mNonActiveTime = 0;
		}
	}

	/**
	 * Process new cadence event.
	 *
	 * @param revs
	 *            revolutions
	 * @param threadTime
	 *            time the revolutions took, in 1/1024 s.
	 */
	public void PedelEvent(int revs, int threadTime) {
		// Any cadence packet marks the rider as pedalling and, at the end, resets both idle
		// counters.
		mPedalling = true;
		mPedleRevs += revs;

		// Rate is ticks per crank rev, the same inverse form as wheel speed.
		int rate = threadTime / revs;
		if (mMaxCadence.doMax(rate) && (mType >= 1)) {
			mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_cadence) + " " + mMaxCadence.getRateString();
			mPendingTimer = 10;
		}

		// Same restart rule as wheel revs: when either idle counter is running, a multi-rev packet
		// counts as a single pedal rev.
		if (((mNonPeddalingTime + mActiveNonPeddalingTime) > 0) && (revs > 1)) {
			// Restarting from semi idle, only one pedal rev is counted.
			int sec_time = ((threadTime) + 512) / 1024;
			int adjust_time = ((sec_time < (mNonPeddalingTime + mActiveNonPeddalingTime)) ? sec_time : (mNonPeddalingTime + mActiveNonPeddalingTime));
			Logger.debug("PedelEvent adjust_time :{} sec_time :{} mNonPeddalingTime :{} mActiveNonPeddalingTime :{} revs :{} time :{}", adjust_time, sec_time, mNonPeddalingTime, mActiveNonPeddalingTime, revs, threadTime);
			mPedleRevs -= (revs - 1);
		}
		mNonPeddalingTime = 0;
		mActiveNonPeddalingTime = 0;
	}

	/**
	 * Process new foot pod data, giving both distance and speed and a stride rate.
	 *
	 * @param revs
	 * @param speed
	 * @param rate
	 * @param distance
	 */
	public void FootPodEvent(int revs, float speed, float rate, float distance) {
		// When GPS is preferred over the foot pod, its distance and speed are ignored. Stride
		// count and cadence are still recorded, and the pedalling idle counters are still cleared.
		if (!IpBikeApplication.sGpsOverFootPod) {
			mLastDistance += distance;
			mActive = true;
			mOrd.addDistance(distance);
			if (mMaxSpeed.doMax(speed) && (mType >= 1)) {
				mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_speed) + " " + mMaxSpeed.getSpeedString();
				mPendingTimer = 10;
			}
			mNonActiveTime = 0;
		}

		mPedalling = true;
		mPedleRevs += revs;
		// The stride rate is truncated to a whole number before the max check.
		if (mMaxCadence.doMaxRate((int) rate) && (mType >= 1)) {
			mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_cadence) + " " + mMaxCadence.getRateString();
			mPendingTimer = 10;
		}
		mNonPeddalingTime = 0;
		mActiveNonPeddalingTime = 0;

	}

	/**
	 * Process the new hr events.
	 *
	 *
	 * @param beats
	 * @param mtime
	 * @param rate
	 */
	public void HrEvent(int beats, int mtime, int rate) {
		// Same moving-or-indoors gate as the rate-based HrEvent. Beats arrive already counted
		// here, so no fractional carry is needed.
		if (mActive || IpBikeApplication.sIndoors) {
			mHrBeats += beats;
			if (mMaxHr.doMaxRate(rate) && (mType >= 1)) {
				// The record message follows the heart-rate display units, showing a percentage or
				// a plain rate.
				if (UnitsHelperBase.getsHrUnits() == UnitsHelperBase.HrUnits.PERCENT) {
					mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_hr) + " " + mMaxHr.getHeartRatePercentString() + "%";
				}
				else {
					mPendingMessage = mCtxt.getString(R.string.msg_new) + " " + getTypeString() + " " + mCtxt.getString(R.string.msg_max_hr) + " " + mMaxHr.getRateString();
				}
				mPendingTimer = 10;
			}
		}
	}
}
