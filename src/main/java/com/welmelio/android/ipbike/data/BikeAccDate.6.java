package com.welmelio.android.ipbike.data;

import android.content.ContentValues;
import android.net.Uri;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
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
import com.welmelio.android.utils.AnaliticsWrapper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accumulates numbers for a single bike ride or lap and saves them to the db.
 */
public class BikeAccDate {
    private static final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

    /* indexes into mCdAngleAcc */
    public static int LSA = 0;
    public static int LEA = 1;
    public static int LSPA = 2;
    public static int LEPA = 3;
    public static int RSA = 4;
    public static int REA = 5;
    public static int RSPA = 6;
    public static int REPA = 7;

    /**
     * Starts true, so a new object is written on its first save until SetInDb(false) is called.
     */
    private boolean mInDb = true;
    /**
     * User defined DataFields values for this trip/lap.
     */
    public Map<String, Double> mUserValues = null;

    private Uri mUri;

    protected IpBikeApplication mApp;

    protected IpBikeMainService mService;

    /**
     * The id in the db of this trip or lap.
     */
    public long mId;

    /**
     * trip or lap
     */
    public int mType;
    /**
     * The type of activity.
     */
    public String mActivity;

    /**
     * The type of workout.
     */
    public String mWorkoutType;

    /**
     * The human interpreted quality of the ride or lap.
     */
    public String mQuality;
    public String mEffort;

    /**
     * The name of this ride or lap.
     */
    private String mName;

    /**
     * The human entered description.
     */
    public String mDescription;

    /**
     * The name assigned to the file in which this ride was logged.
     */
    private String mFileName;

    /**
     * The bike used for this ride.
     */
    public int mBike;
    /**
     * For a lap, the trip id saved in the "trip" column.
     */
    public int mTrip;
    /**
     * The start point of this lap (if lap).
     */
    public int mStartPoint;
    /**
     * The end point of this lap (if lap).
     */
    public int mEndPoint;
    /**
     * The date time string for this ride.
     */
    public String mDate;
    /**
     * Set together with mDate when SaveToUri fills in a missing date.
     */
    public long mDateAsLong;

    public DistanceHelper mOrd;

    /**
     * The total time for this ride or lap.
     */
    public TimeHelper mTotalTime;

    /** Time with heart rate data. */
    public TimeHelper mHrTime;
    /** Time with power data. */
    public TimeHelper mPowerTime;
    /** Time with temperature data. */
    public TimeHelper mTempTime;

    public TimeHelper mRadarTime;

    /** Time with an active radar threat. */
    public TimeHelper mRadarThreatTime;

    /** acc values for the angles indexed by LSA .. REPA */
    public double[] mCdAngleAcc;
    public double mCdLtAcc;
    public double mCdRtAcc;
    public double mCdLpcoAcc;
    public double mCdRpcoAcc;
    public double mCdTbAcc;
    /** Time standing */
    public TimeHelper mCdStandTime;
    public TimeHelper mCdTime;

    /**
     * The number of heart beats.
     */
    public int mHrBeats;

    /**
     * The max cadence in Rpm for this ride or lap
     */
    public RatePerMinMaxHelper mMaxCadence;

    /**
     * The max heart rate in beats per minute. for this ride or lap
     */
    public RatePerMinMaxHelper mMaxHr;

    public TimeHelper mMo2Time;

    /**
     * The max speed for this ride or lap
     */
    public SpeedMaxHelper mMaxSpeed;

    public SpeedMinHelper mWindSpeedMax;
    /** The max Air speed for this ride or lap */
    public SpeedMaxHelper mAirSpeedMax;

    /**
     * The max power for this ride or lap
     */
    public PowerMaxHelper mMaxPower;
    public AltitudeHelper mAccent;
    public AltitudeHelper mDecent;

    public double mWattSeconds;
    public double mTempSecs; /* accumulated temperature seconds */
    public double mNormPowerSecs;
    private int mFtp; /* user ftp */

    public TimeHelper mShifterTime; /* time there was shifter data */
    public double mShFrontAcc; /* accumulation of gear raw on front shifter */
    public double mShRearAcc; /* accumulation of gear raw on rear shifter */
    public int mShFrontCounter; /* number of times gear front changed */
    public int mShRearCounter; /* number of times gear rear changed */

    public TimeHelper mLightTime; /* time there was light data */
    public double[] mLightAcc; /* accumulation of light 1/ 2 */

    public TimeHelper mTireTime; /* time there was tire data */
    public double[] mTireAcc; /* accumulation of tire 1/ 2 pressures */
    public float[] mTireMax; /* max tire 1/ 2 pressures */

    public TimeHelper mCoreTempTime; /* time there was core temp data */
    public double mCoreTempAcc; /* accumulation of core temp */
    public double mSkinTempAcc; /* accumulation of Skin temp */

    public double mRpsAcc; /* accumulate right pedal smoothness */
    public double mLpsAcc; /* accumulate left pedal smoothness */
    public double mCpsAcc; /* accumulate common pedal smoothness */

    public double mLteAcc;
    public double mRteAcc;
    public double mPowerBalanceSecs; /* accumulate power balance records */

    public TimeHelper mTimePedeling;

    public int mPedleRevs;

    public TimeHelper mTimeCoasting;

    public int mStopedCount;
    public int mCoastingCount;
    public DistanceHelper mPedalingDistance;

    public AltitudeHelper mUpClimb;
    public AltitudeHelper mDownClimb;
    public DistanceHelper mUpDistance;
    public DistanceHelper mDownDistance;
    public TimeHelper mUpTime;
    public TimeHelper mDownTime;

    public TimeHelper mForkTime; /* time fork travel data available */
    public TimeHelper mShockTime; /* time shock travel data available */
    public double mForkDampingAcc; /* acc fork damping sample values */
    public double mShockDampingAcc; /* acc shock damping sample values */

    public double mHcAcc;
    public double mSpAcc;
    public double mAirSpeedAcc;
    public double mWindSpeedAcc;
    public double mWbalanceAcc;

    protected double mCallories;

    public MinTemperatureHelper mMinTemp;
    public MaxTemperatureHelper mMaxTemp;

    public MinHcHelper mMinHc;
    public MaxHcHelper mMaxHc;

    public MinPercentageHelper mMinSp;
    public MaxPercentageHelper mMaxSp;

    public MinWbalanceHelper mWbalanaceMin;
    public double mRadarThreatCountAcc;
    public double mRadarThreatDistanceAcc;
    public double mRadarThreatSpeedAcc;

    public TimeHelper mWindTime;

    /** running dyns time */
    public TimeHelper mRdTime;
    public double mRdVoAcc;
    public double mRdGctAcc;
    public double mRdGcbAcc;
    public double mRdSlAcc;
    public double mRdStAcc;
    public double mRdVrAcc;
    public TimeHelper mRdWalkTime;

    public double mStrydFpAcc;
    public double mStrydApAcc;
    public TimeHelper mStrydTime;
    public double mStrydLssAcc;

    /**
     * The id of those dated stats for this bike.
     */
    public int mDatedStatsId;

    public TimeHelper mActiveTime;

    /**
     * Writes this trip or lap to the provider and returns whether it passed the minimum check.
     * Every helper, plus mLightAcc, mTireAcc, mTireMax and mCdAngleAcc, must be set before
     * calling, since all of them are read unconditionally. The return value is true even when
     * nothing was written because mInDb is false or the provider call failed.
     */
    public boolean SaveToUri(boolean skipMinimumCheck) {
        boolean okToSave = true;
        /* type 0 is a lap, type 1 is a trip; only trips are checked against the minimums */
        if (!skipMinimumCheck && mType != 0 && mType == 1) {
            Logger.debug("SaveToUri distance {} minimum {} time {} minimum {} indoors {}", mOrd
                    .getDistanceInt(), IpBikeApplication.getTripMinimumDistance(), mTotalTime.getTime(),
                    IpBikeApplication.getTripMinimumTime(), IpBikeApplication.sIndoors);
            // A trip is kept if any one test passes: distance at the minimum, indoors, or total
            // time at the minimum. For example, a distance of 300 against a minimum of 500 still
            // saves when a total time of 120 meets a minimum of 60.
            if (!((mOrd.getDistanceInt() >= IpBikeApplication.getTripMinimumDistance())
                    || IpBikeApplication.sIndoors || (mTotalTime.getTime() >= IpBikeApplication
                    .getTripMinimumTime()))) {
                if (mOrd.getDistanceInt() < IpBikeApplication.getTripMinimumDistance()) {
                    Logger.info("SaveToUri:{} Distance short {} < {}", mUri, mOrd.getDistanceInt(),
                            IpBikeApplication.getTripMinimumDistance());
                } else {
                    Logger.info("SaveToUri:{} Time short {} < {}", mUri, mTotalTime.getTime(),
                            IpBikeApplication.getTripMinimumTime());
                }
                if (mService != null) {
                    mService.deleteAllLogging();
                }
                if (mUri != null) {
                    // This runs outside the try below, so a non-numeric last path segment or a
                    // failed delete goes to the caller. Laps and bins are removed by trip id
                    // before the trip row itself.
                    int tripId = Integer.valueOf(mUri.getLastPathSegment());
                    deleteLapsForTrip(tripId);
                    deleteBinsForTrip(tripId);
                    mApp.getContentResolver().delete(mUri, null, null);
                }
                // From here on this object writes nothing on later saves, even with
                // skipMinimumCheck set.
                SetInDb(false);
                okToSave = false;
            } else {
                // This runs on every save of a trip that passes the check, not once per trip.
                mApp.IncremenTripNumber();
                // mDate and mDateAsLong are filled from the same instant, and only when no date is
                // set yet, so a given date is never overwritten.
                if ((mDate == null) || (mDate.length() == 0)) {
                    SimpleDateFormat formaterstDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    mDateAsLong = System.currentTimeMillis();
                    mDate = formaterstDate.format(new Date(mDateAsLong));
                }
                okToSave = true;
            }
        }
        // Once SetInDb(false) has been called, here or in deleteFromDb, no row is inserted or
        // updated.
        if (okToSave && mInDb) {
            ContentValues basicValues = new ContentValues();

            basicValues.put("name", mName);
            basicValues.put("description", mDescription);
            basicValues.put("distance", mOrd.getDistanceInt());
            basicValues.put("total_time", mTotalTime.getTime());
            basicValues.put("active_time", mActiveTime.getTime());
            basicValues.put("pedel_revs", mPedleRevs);
            basicValues.put("time_coasting", mTimeCoasting.getTime());
            basicValues.put("time_pedeling", mTimePedeling.getTime());
            basicValues.put("max_speed", mMaxSpeed.getSpeed());
            basicValues.put("max_power", mMaxPower.getPower());
            basicValues.put("accent", mAccent.getAltitude());
            basicValues.put("decent", mDecent.getAltitude());
            basicValues.put("watt_secs", mWattSeconds);
            basicValues.put("temp_secs", mTempSecs);
            basicValues.put("norm_power_secs", mNormPowerSecs);
            basicValues.put("ftp", mFtp);
            basicValues.put("callories", mCallories);
            basicValues.put("min_temp", mMinTemp.getTemp());
            basicValues.put("max_temp", mMaxTemp.getTemp());
            basicValues.put("power_balance_secs", mPowerBalanceSecs);
            basicValues.put("hr_beats", mHrBeats);
            basicValues.put("max_cadence", mMaxCadence.getRate());
            basicValues.put("max_hr", mMaxHr.getRate());
            basicValues.put("datetime", mDate);

            basicValues.put("power_time", mPowerTime.getTime());
            basicValues.put("hr_time", mHrTime.getTime());
            basicValues.put("temp_time", mTempTime.getTime());

            basicValues.put("lte_acc", mLteAcc);
            basicValues.put("rte_acc", mRteAcc);
            basicValues.put("lps_acc", mLpsAcc);
            basicValues.put("rps_acc", mRpsAcc);
            basicValues.put("cps_acc", mCpsAcc);

            basicValues.put("mo2_time", mMo2Time.getTime());
            basicValues.put("hc_acc", mHcAcc);
            basicValues.put("sp_acc", mSpAcc);
            basicValues.put("hc_max", mMaxHc.getHc());
            basicValues.put("hc_min", mMinHc.getHc());
            basicValues.put("sp_max", mMaxSp.getPer());
            basicValues.put("sp_min", mMinSp.getPer());
            basicValues.put("coasting_count", mCoastingCount);
            basicValues.put("stop_count", mStopedCount);
            basicValues.put("pedaling_distance", mPedalingDistance.getDistanceInt());

            basicValues.put("up_time", mUpTime.getTime());
            basicValues.put("down_time", mDownTime.getTime());
            basicValues.put("up_distance", mUpDistance.getDistanceInt());
            basicValues.put("down_distance", mDownDistance.getDistanceInt());
            basicValues.put("up_climb", mUpClimb.getAltitude());
            basicValues.put("down_climb", mDownClimb.getAltitude());
            basicValues.put("fork_time", mForkTime.getTime());
            basicValues.put("shock_time", mShockTime.getTime());
            basicValues.put("fork_acc", mForkDampingAcc);
            basicValues.put("shock_ack", mShockDampingAcc);

            basicValues.put("shifter_time", mShifterTime.getTime());
            basicValues.put("sh_front_acc", mShFrontAcc);
            basicValues.put("sh_rear_acc", mShRearAcc);
            basicValues.put("sh_front_counter", mShFrontCounter);
            basicValues.put("sh_rear_counter", mShRearCounter);
            basicValues.put("light_time", mLightTime.getTime());
            // mLightAcc, and likewise mTireAcc and mTireMax below, need at least two entries.
            basicValues.put("light_1_acc", mLightAcc[0]);
            basicValues.put("light_2_acc", mLightAcc[1]);
            basicValues.put("wind_time", mWindTime.getTime());
            basicValues.put("wind_speed_acc", mWindSpeedAcc);
            basicValues.put("wind_speed_max", mWindSpeedMax.getSpeed());
            basicValues.put("air_speed_acc", mAirSpeedAcc);
            basicValues.put("air_speed_max", mAirSpeedMax.getSpeed());
            basicValues.put("wbalance_acc", mWbalanceAcc);
            basicValues.put("wbalance_min", mWbalanaceMin.getWbal());
            basicValues.put("bike_dated_stats", mDatedStatsId);

            basicValues.put("radar_time", mRadarTime.getTime());
            basicValues.put("radar_threat_time", mRadarThreatTime.getTime());
            basicValues.put("radar_threat_count_acc", mRadarThreatCountAcc);
            basicValues.put("radar_threat_distance_acc", mRadarThreatDistanceAcc);
            basicValues.put("radar_threat_speed_acc", mRadarThreatSpeedAcc);
            basicValues.put("cd_time", mCdTime.getTime());
            // mCdAngleAcc must hold at least REPA + 1 = 8 entries.
            basicValues.put("cd_lsa_acc", mCdAngleAcc[LSA]);
            basicValues.put("cd_lea_acc", mCdAngleAcc[LEA]);
            basicValues.put("cd_lspa_acc", mCdAngleAcc[LSPA]);
            basicValues.put("cd_lepa_acc", mCdAngleAcc[LEPA]);
            basicValues.put("cd_rsa_acc", mCdAngleAcc[RSA]);
            basicValues.put("cd_rea_acc", mCdAngleAcc[REA]);
            basicValues.put("cd_rspa_acc", mCdAngleAcc[RSPA]);
            basicValues.put("cd_repa_acc", mCdAngleAcc[REPA]);
            basicValues.put("cd_lt_acc", mCdLtAcc);
            basicValues.put("cd_rt_acc", mCdRtAcc);
            basicValues.put("cd_lpco_acc", mCdLpcoAcc);
            basicValues.put("cd_rpco_acc", mCdRpcoAcc);
            basicValues.put("cd_tb_acc", mCdTbAcc);
            basicValues.put("cd_stand_acc", mCdStandTime.getTime());
            basicValues.put("rd_time", mRdTime.getTime());
            basicValues.put("rd_vo_acc", mRdVoAcc);
            basicValues.put("rd_gct_acc", mRdGctAcc);
            basicValues.put("rd_gcb_acc", mRdGcbAcc);
            basicValues.put("rd_st_acc", mRdStAcc);
            basicValues.put("rd_vr_acc", mRdVrAcc);
            basicValues.put("rd_sl_acc", mRdSlAcc);
            basicValues.put("rd_walk_acc", mRdWalkTime.getTime());
            basicValues.put("stryd_time", mStrydTime.getTime());
            basicValues.put("stryd_fp_acc", mStrydFpAcc);
            basicValues.put("stryd_ap_acc", mStrydApAcc);
            basicValues.put("stryd_lss_acc", mStrydLssAcc);
            
            // The column is only put when there are values. On an update an absent key leaves the
            // stored column as it was, so an empty map does not clear earlier user values.
            if (mUserValues != null && !mUserValues.isEmpty()) {
                String fieldList = getUserDefinedValueStringFromMap();
                Logger.debug("Save USER_DEFINED_VALUES st '{}' -> {}",fieldList,mUserValues);
                basicValues.put("user_defined_values", fieldList);
            }

            basicValues.put("core_temp_time", mCoreTempTime.getTime());
            basicValues.put("core_temp_acc", mCoreTempAcc);
            basicValues.put("skin_temp_acc", mSkinTempAcc);
            basicValues.put("tire_time", mTireTime.getTime());
            basicValues.put("tire_acc_1", mTireAcc[0]);
            basicValues.put("tire_acc_2", mTireAcc[1]);
            basicValues.put("tire_max_1", mTireMax[0]);
            basicValues.put("tire_max_2", mTireMax[1]);

            // Laps carry their owning trip and point range. Trips carry activity, bike, type and
            // file name instead. Neither set is written for the other kind.
            if (mType == 0) {
                // This is only logged. The lap is still saved with these points.
                if ((mStartPoint == mEndPoint) && (mEndPoint < 0)) {
                    Logger.error("Saving lap looks to have bad start {} and end {}", mStartPoint, mEndPoint);
                }
                basicValues.put("trip", mTrip);
                basicValues.put("start_point", mStartPoint);
                basicValues.put("end_point", mEndPoint);
            } else {
                basicValues.put("activity", mActivity);
                basicValues.put("workout_type", mWorkoutType);
                basicValues.put("quality", mQuality);
                basicValues.put("effort", mEffort);
                basicValues.put("bike", mBike);
                basicValues.put("type", mType);
                basicValues.put("ride_file_name", mFileName);
            }

            /*
             * If there is no Uri yet then insert other wise an update should be just fine.
             */
            try {
                // The first successful save inserts, and later saves update the same row until
                // clearUri is called.
                if (mUri == null) {
                    if (mType == 0) {
                        mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_LAPS, basicValues);
                        mId = Integer.valueOf(mUri.getLastPathSegment());
                        // The current lap id is cast to int, so ids beyond the int range would not
                        // round-trip.
                        IpBikeApplication.setCurrentLapId((int)mId);
                    } else {
                        mUri = mApp.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_TRIPS, basicValues);
                        // Non-lap types other than 1 still go into the trips table but leave mId
                        // and the current trip id untouched.
                        if (mType == 1) {
                            mId = Integer.valueOf(mUri.getLastPathSegment());
                            IpBikeApplication.setCurrentTripId((int)mId);
                        }
                    }
                    Logger.info("insert {} Name :{} type :{}", mUri, mName, mType);
                } else {
                    mApp.getContentResolver().update(mUri, basicValues, null, null);
                    Logger.debug("update {} Name :{} Bike :{} ride file name :{}", mUri, mName, mBike, mFileName);
                }
            } catch (Exception e) {
                Logger.error("SaveToUri:{} Db Error", mUri, e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "BikeAccData", "SaveToUri db Error",
                        new String[] { "mUri :" + mUri });
            }
        }
        return okToSave;
    }

    /**
     * Makes the next SaveToUri insert a new row instead of updating the old one.
     */
    public void clearUri() {
        mUri = null;
    }

    /**
     * Removes every lap row whose trip column equals tripId. The id is an int, so the clause needs
     * no quoting.
     */
    private void deleteLapsForTrip(int tripId) {
        String where = "trip=" + tripId;
        mApp.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_LAPS, where, null);

    }

    private void deleteBinsForTrip(int tripId) {
        String where = "trip=" + tripId;
        mApp.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_BINS, where, null);
    }

    /**
     * mUri is left as it was, but because mInDb is now false, later SaveToUri calls write nothing.
     * If there is no Uri yet, only the flag changes.
     */
    public void deleteFromDb() {
        if (mUri != null) {
            mApp.getContentResolver().delete(mUri, null, null);
        }
        SetInDb(false);
    }

}
