package com.welmelio.android.ipbike.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.MaxHcHelper;
import com.welmelio.android.ipbike.unithelper.MaxPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MaxTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinHcHelper;
import com.welmelio.android.ipbike.unithelper.MinPercentageHelper;
import com.welmelio.android.ipbike.unithelper.MinTemperatureHelper;
import com.welmelio.android.ipbike.unithelper.MinWbalanceHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PowerMaxHelper;
import com.welmelio.android.ipbike.unithelper.RatePerMinMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMaxHelper;
import com.welmelio.android.ipbike.unithelper.SpeedMinHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.utils.AnaliticsWrapper;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accumulated ride statistics for one trip or lap row, loaded through a ContentResolver from mUri.
 * Laps and trips share most columns but differ from column 111 on.
 */
public class BikeAccDate {
    private final static Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

    /** the parent application ref */
    protected IpBikeApplication mApp;
    /** the resource this data is loaded from */
    private Uri mUri;

    /** the database id of the loaded row */
    public long mId;
    /**
     * LoadFromUri never leaves this null; a null column becomes "".
     */
    private String mName;
    private String mFileName;
    public String mActivity;
    /**
     * LoadFromUri never leaves this null; a null column becomes "".
     */
    public String mDescription;
    public String mWorkoutType;
    public String mQuality;
    public String mEffort;
    public String mDate;
    public int mType;
    public int mBike;
    public int mTrip;
    public int mStartPoint;
    public int mEndPoint;

    /**
     * Set to -1 by LoadFromUri so any cached value is recomputed for the newly loaded row.
     */
    private float mCachedNp;

    public TimeHelper mTotalTime;
    public TimeHelper mActiveTime;

    public DistanceHelper mOrd;
    public DistanceHelper mPedalingDistance;
    public AltitudeHelper mAccent;
    public AltitudeHelper mDecent;

    public SpeedMaxHelper mMaxSpeed;

    public TimeHelper mPowerTime;
    public PowerMaxHelper mMaxPower;
    /** power is in watts X seconds */
    public double mWattSeconds;
    public double mNormPowerSecs;

    protected double mCallories;
    private int mFtp;
    public double mPowerBalanceSecs;

    public TimeHelper mHrTime;
    public int mHrBeats;
    public RatePerMinMaxHelper mMaxHr;

    public TimeHelper mTempTime;
    public double mTempSecs;
    public MaxTemperatureHelper mMaxTemp;
    public MinTemperatureHelper mMinTemp;

    public RatePerMinMaxHelper mMaxCadence;

    public double mHcAcc;
    public double mSpAcc;

    public HcHelper mAvHc;
    public PercentageHelper mAvSp;
    public MaxHcHelper mMaxHc;
    public MinHcHelper mMinHc;
    public MaxPercentageHelper mMaxSp;
    public MinPercentageHelper mMinSp;
    public TimeHelper mMo2Time;

    public double mLteAcc;
    public double mRteAcc;
    public double mLpsAcc;
    public double mRpsAcc;
    public double mCpsAcc;

    public int mPedleRevs;
    public TimeHelper mTimeCoasting;
    public int mCoastingCount;
    public TimeHelper mTimePedeling;
    public int mStopedCount;

    public TimeHelper mUpTime;
    public TimeHelper mDownTime;
    public DistanceHelper mUpDistance;
    public DistanceHelper mDownDistance;

    public AltitudeHelper mUpClimb;
    public AltitudeHelper mDownClimb;

    public TimeHelper mForkTime;
    public TimeHelper mShockTime;
    public TimeHelper mShifterTime;
    public double mForkDampingAcc;
    public double mShockDampingAcc;
    public double mShFrontAcc;
    public int mShFrontCounter;
    public double mShRearAcc;
    public int mShRearCounter;

    public TimeHelper mLightTime;
    /**
     * Index 0 is read from column 59 and index 1 from column 60, so the array needs at least two
     * slots before LoadFromUri runs.
     */
    public double[] mLightAcc;

    public int mDatedStatsId;

    public TimeHelper mRadarTime;
    public TimeHelper mRadarThreatTime;
    public double mRadarThreatCountAcc;
    public double mRadarThreatDistanceAcc;
    public double mRadarThreatSpeedAcc;

    public TimeHelper mWindTime;
    public double mWindSpeedAcc;
    public SpeedMinHelper mWindSpeedMax;
    public double mAirSpeedAcc;
    public SpeedMaxHelper mAirSpeedMax;
    public double mWbalanceAcc;
    public MinWbalanceHelper mWbalanaceMin;

    public TimeHelper mCdTime;
    public double[] mCdAngleAcc;
    public double mCdLtAcc;
    public double mCdRtAcc;
    public double mCdLpcoAcc;
    public double mCdRpcoAcc;
    public double mCdTbAcc;
    public TimeHelper mCdStandTime;

    public TimeHelper mRdTime;
    public double mRdVoAcc;
    public double mRdGctAcc;
    public double mRdGcbAcc;
    public double mRdStAcc;
    public double mRdVrAcc;
    public double mRdSlAcc;
    public TimeHelper mRdWalkTime;

    public TimeHelper mStrydTime;
    public double mStrydFpAcc;
    public double mStrydApAcc;
    public double mStrydLssAcc;

    /**
     * map of user defined values
     */
    public Map<String,Double> mUserValues = null;

    public TimeHelper mCoreTempTime;
    public double mCoreTempAcc;

    public double mSkinTempAcc;

    public TimeHelper mTireTime;
    /**
     * Index 0 is read from column 107 and index 1 from column 108, so the array needs at least two
     * slots before LoadFromUri runs.
     */
    public double mTireAcc[];

    /**
     * Index 0 is read from column 109 and index 1 from column 110, so the array needs at least two
     * slots before LoadFromUri runs.
     */
    public float mTireMax[];

    /**
     * Indices into mCdAngleAcc, as used by LoadFromUri for columns 76 to 83. Each value must stay
     * below the array length.
     */
    public static int LSA = 0;
    public static int LEA = 1;
    public static int LSPA = 2;
    public static int LEPA = 3;
    public static int RSA = 4;
    public static int REA = 5;
    public static int RSPA = 6;
    public static int REPA = 7;

    /**
     * Loads one row from mUri into this object. The row with the highest _id is used if the query
     * returns several. On success it returns with mUri kept and SetInDb(true). On a null cursor,
     * no rows or any exception while reading, it drops mUri, calls SetInDb(false) and RealClear().
     * A null mUri does nothing.
     */
    public void LoadFromUri() {
        if (mUri != null) {
            // Set to -1 on every load so a value cached from the previous row is not reused.
            mCachedNp = -1f;
            ContentResolver myResolver = mApp.getContentResolver();
            String path = mUri.getPath();

            Logger.debug("LoadFromUri:{}",mUri);

            Cursor cur = null;
            // The path decides which projection is used and how columns 3 and 111 onwards are read
            // below.
            if (path.contains("laps")) {
                cur = myResolver.query(mUri, LAP_PROJECTION, null, null, "_id DESC");
            } else {
                cur = myResolver.query(mUri, TRIP_PROJECTION, null, null, "_id DESC");
            }
            boolean bFailed = true;
            if(cur!=null) {
                if(cur.moveToFirst( )) {

                    try {
                        // Column indices are positions in LAP_PROJECTION or TRIP_PROJECTION. The
                        // reads up to 110 are shared, so both projections must keep those columns
                        // in the same order.
                        Logger.debug("LoadFromUri:{} Name:{}", mUri,cur.getString(1));

                        mId = cur.getLong(0);
                        mName = cur.getString(1);
                        if (mName == null) {
                            mName = "";
                        }
                        mDescription = cur.getString(18);
                        if (mDescription == null) {
                            mDescription = "";
                        }
                        mDate = cur.getString(2);
                        setDateAsLong();
                        mActiveTime.setTime(cur.getInt(6));
                        mTotalTime.setTime(cur.getInt(5));
                        mOrd.setDistance(cur.getInt(4));
                        mPedleRevs = cur.getInt(7);
                        mHrBeats = cur.getInt(15);
                        mTimeCoasting.setTime(cur.getInt(8));
                        mTimePedeling.setTime(cur.getInt(9));
                        mMaxSpeed.setSpeed(cur.getFloat(10));
                        mMaxPower.setPower(cur.getInt(11));
                        mMaxHr.setRateDirect(cur.getInt(17));
                        mMaxCadence.setRateDirect(cur.getInt(16));
                        mAccent.setAltitude(cur.getInt(12));
                        mDecent.setAltitude(cur.getInt(13));
                        mWattSeconds = cur.getDouble(14);
                        mTempSecs = cur.getDouble(19);
                        mNormPowerSecs = cur.getDouble(20);
                        mFtp = cur.getInt(21);
                        mCallories = cur.getDouble(22);
                        // Negative values or values above 1e9 are logged and replaced with 0, so
                        // later totals never start from such a value.
                        if ((mCallories > 1000000000.0) || (mCallories < 0)) {
                            Logger.info("Bad calories zeroing from :{}", mCallories);
                            mCallories = 0;
                        }
                        mMinTemp.setTemp(cur.getFloat(23));
                        mMaxTemp.setTemp(cur.getFloat(24));

                        mPowerBalanceSecs = cur.getDouble(25);

                        mPowerTime.setTime(cur.getInt(26));
                        mHrTime.setTime(cur.getInt(27));
                        mTempTime.setTime(cur.getInt(28));

                        mLteAcc = cur.getDouble(29);
                        mRteAcc = cur.getDouble(30);
                        mLpsAcc = cur.getDouble(31);
                        mRpsAcc = cur.getDouble(32);
                        mCpsAcc = cur.getDouble(33);

                        mHcAcc = cur.getDouble(35);
                        mSpAcc = cur.getDouble(36);

                        mMo2Time.setTime(cur.getInt(34));
                        // The averages are derived from the accumulators over mMo2Time, so the
                        // time must be set first.
                        mAvHc.setHc(mMo2Time.getTime(), mHcAcc);
                        mAvSp.setPer(mMo2Time.getTime(), mSpAcc);
                        mMaxHc.setHc(cur.getFloat(38));
                        float tmpHc = cur.getFloat(37);
                        // A stored minimum of zero or below becomes 1000 before it reaches the min
                        // helper, so a non-positive value is never kept as the minimum.
                        if (tmpHc <= 0.0) {
                            tmpHc = 1000f;
                        }
                        mMinHc.setHc(tmpHc);
                        mMaxSp.setPer(cur.getFloat(40));
                        float tmpSp = cur.getFloat(39);
                        // Same rule as the hc minimum: zero or below becomes 1000.
                        if (tmpSp <= 0.0) {
                            tmpSp = 1000f;
                        }
                        mMinSp.setPer(tmpSp);

                        mCoastingCount = cur.getInt(41);
                        // Negative stored counts are clamped to 0.
                        if (mCoastingCount < 0) {
                            mCoastingCount = 0;
                        }
                        mStopedCount = cur.getInt(61);
                        if (mStopedCount < 0) {
                            mStopedCount = 0;
                        }
                        mPedalingDistance.setDistance(cur.getInt(42));
                        // The estimate only runs when no pedaling distance is stored but pedal
                        // revolutions exist. It relies on mTimePedeling, mTimeCoasting and mOrd,
                        // which are all loaded above.
                        if ((mPedalingDistance.getDistanceInt() == 0) && (mPedleRevs > 0)) {
                            // estimate pedaling distance from the share of time spent pedaling
                            float ratio = mTimePedeling.getTime() / (float) (mTimePedeling.getTime() + mTimeCoasting.getTime());
                            // For example, 3000 s pedaling and 1000 s coasting give a ratio of
                            // 0.75, so an mOrd of 20000 gives 15000.
                            mPedalingDistance.setDistance(ratio * mOrd.getDistance());
                        }

                        mUpTime.setTime(cur.getInt(43));
                        mDownTime.setTime(cur.getInt(44));
                        mUpDistance.setDistance(cur.getInt(45));
                        mDownDistance.setDistance(cur.getInt(46));

                        mUpClimb.setAltitude(cur.getInt(47));
                        mDownClimb.setAltitude(cur.getInt(48));

                        mForkTime.setTime(cur.getInt(49));
                        mShockTime.setTime(cur.getInt(50));
                        mForkDampingAcc = cur.getDouble(51);
                        mShockDampingAcc = cur.getDouble(52);

                        mShifterTime.setTime(cur.getInt(53));
                        mShFrontAcc = cur.getDouble(54);
                        mShRearAcc = cur.getDouble(55);
                        mShFrontCounter = cur.getInt(56);
                        mShRearCounter = cur.getInt(57);

                        mLightTime.setTime(cur.getInt(58));
                        mLightAcc[0] = cur.getDouble(59);
                        mLightAcc[1] = cur.getDouble(60);

                        mWindTime.setTime(cur.getInt(63));

                        mWindSpeedAcc = cur.getDouble(64);
                        mWindSpeedMax.setSpeed(cur.getFloat(65));
                        mAirSpeedAcc = cur.getDouble(66);
                        mAirSpeedMax.setSpeed(cur.getFloat(67));
                        mWbalanceAcc = cur.getDouble(68);
                        mWbalanaceMin.setWbal(cur.getInt(69));

                        mDatedStatsId = cur.getInt(62);

                        mRadarTime.setTime(cur.getInt(70));
                        mRadarThreatTime.setTime(cur.getInt(71));
                        mRadarThreatCountAcc = cur.getDouble(72);
                        mRadarThreatDistanceAcc = cur.getDouble(73);
                        mRadarThreatSpeedAcc = cur.getDouble(74);

                        mCdTime.setTime(cur.getInt(75));
                        mCdAngleAcc[LSA] = cur.getDouble(76);
                        mCdAngleAcc[LEA] = cur.getDouble(77);
                        mCdAngleAcc[LSPA] = cur.getDouble(78);
                        mCdAngleAcc[LEPA] = cur.getDouble(79);
                        mCdAngleAcc[RSA] = cur.getDouble(80);
                        mCdAngleAcc[REA] = cur.getDouble(81);
                        mCdAngleAcc[RSPA] = cur.getDouble(82);
                        mCdAngleAcc[REPA] = cur.getDouble(83);

                        mCdLtAcc = cur.getDouble(84);
                        mCdRtAcc = cur.getDouble(85);
                        mCdLpcoAcc = cur.getDouble(86);
                        mCdRpcoAcc = cur.getDouble(87);

                        mCdTbAcc = cur.getDouble(88);
                        mCdStandTime.setTime(cur.getInt(89));

                        mRdTime.setTime(cur.getInt(90));
                        mRdVoAcc = cur.getDouble(91);
                        mRdGctAcc = cur.getDouble(92);
                        mRdGcbAcc = cur.getDouble(93);
                        mRdStAcc = cur.getDouble(94);
                        mRdVrAcc = cur.getDouble(95);
                        mRdSlAcc = cur.getDouble(96);
                        mRdWalkTime.setTime(cur.getInt(97));

                        mStrydTime.setTime(cur.getInt(98));
                        mStrydFpAcc = cur.getDouble(99);
                        mStrydApAcc = cur.getDouble(100);
                        mStrydLssAcc = cur.getDouble(101);

                        // A null or empty string leaves mUserValues as it was before the load.
                        String udvTmp = cur.getString(102);
                        if ((udvTmp != null) && (udvTmp.length() > 0)) {
                            setUserDefinedValueFromString(udvTmp);
                            Logger.debug("Load USER_DEFINED_VALUES st '{}' -> {}",udvTmp,mUserValues);
                        }

                        mCoreTempTime.setTime(cur.getInt(103));
                        mCoreTempAcc = cur.getDouble(104);

                        mSkinTempAcc = cur.getDouble(105);

                        mTireTime.setTime(cur.getInt(106));
                        mTireAcc[0] = cur.getDouble(107);
                        mTireAcc[1] = cur.getDouble(108);
                        mTireMax[0] = cur.getFloat(109);
                        mTireMax[1] = cur.getFloat(110);

                        // This runs only once every shared column has been read without an
                        // exception. A throw before this point sends the load to the failure path.
                        SetInDb(true);
                        if (mUri.getPath().contains("laps")) {
                            // laps have no type; columns 111 and 112 hold the start and end points
                            mType = 0 ;
                            mBike = 0;
                            mTrip = cur.getInt(3);
                            mStartPoint = cur.getInt(111);
                            mEndPoint = cur.getInt(112);
                        } else {
                            mBike = cur.getInt(3);
                            // for trips column 111 holds the type
                            mType = cur.getInt(111);
                            // For type 2 or 3 with no stored FTP, the application-wide FTP is
                            // used. mFtp must already be read from column 21 at this point.
                            if (((mType == 2) || (mType == 3)) && (mFtp == 0)) {
                                mFtp =  IpBikeApplication.getPowerFTP();
                            }
                            mTrip = 0;
                            mStartPoint = 0;
                            mEndPoint = 0;
                            mFileName = cur.getString(116);
                            // A null or empty file name falls back to mName. mName was already
                            // turned from null into "", so mFileName is never null for trips.
                            if ((mFileName == null) || (mFileName.length() == 0)) {
                                mFileName = mName;
                            }
                            mActivity = cur.getString(112);
                            if (mActivity == null) {
                                mActivity = "";
                            }
                            mWorkoutType = cur.getString(113);
                            if (mWorkoutType == null) {
                                mWorkoutType = "";
                            }
                            mQuality = cur.getString(114);
                            if (mQuality == null) {
                                mQuality = "";
                            }
                            mEffort = cur.getString(115);
                            if (mEffort == null) {
                                mEffort = "";
                            }
                        }
                        // This is reached only if every read above succeeded.
                        bFailed = false;
                    } catch (Exception e) {
                        Logger.error("LoadFromUri:{} get date exception:", mUri,e);
                        AnaliticsWrapper.caughtExceptionHandeler(e, "BikeAccData", "LoadfromUri get data", new String[]{"mUri :" + mUri}, 2);
                    }
                } else {
                    Logger.error("LoadFromUri:{} row count 0",mUri);
                    AnaliticsWrapper.genericError("BikeAccData", "LoadfromUri row count 0", new String[]{"mUri :" + mUri}, 1);
                }
                // The cursor is closed on both the data and the no-row paths. Exceptions are
                // caught inside, so the close is always reached for a non-null cursor.
                cur.close();
                // This is the only successful exit. Every other path falls through to the reset
                // below.
                if (!bFailed) return;
            } else {
                Logger.error("LoadFromUri:{} null cursor.",mUri);
                AnaliticsWrapper.genericError("BikeAccData", "LoadfromUri null cursor", new String[]{"mUri :" + mUri}, 1);
            }
            // This is the failure reset. The uri is dropped so the object no longer refers to the
            // row, then the fields are cleared through RealClear().
            mUri = null;
            SetInDb(false);
            RealClear();
        }
    }
}
