package com.welmelio.android.ipbike.data;

import android.content.ContentUris;
import android.content.Context;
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
import com.welmelio.android.ipbike.unithelper.MinHcHelper;
import com.welmelio.android.ipbike.unithelper.MinPercentageHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold bike related data that we are persisting.
 */
@SuppressWarnings("unused")
public class BikeAccDate  {
    static private final Logger Logger = LoggerFactory.getLogger(BikeAccDate.class);

    /**
     * Format yyyy-MM-dd HH:mm:ss, kept in step with mDateAsLong, which holds milliseconds since
     * the epoch.
     */
    public String mDate;
    public long mDateAsLong;
    /**
     * Interpreted by getTypeString, which also handles 4.
     */
    public int mType; // Lap = 0, Ride = 1, Bike = 2, All = 3, Aggragate = 5
    public String mWorkoutType;
    public String mActivity;
    public int mStartPoint;
    public int mEndPoint;
    public DistanceHelper mOrd;
    public AltitudeHelper mAccent;
    public AltitudeHelper mUpClimb;
    public AltitudeHelper mDownClimb;
    public AltitudeHelper mDecent;
    public PercentageHelper mAvSp;
    public HcHelper mAvHc;
    public TimeHelper mTotalTime;
    public TimeHelper mActiveTime;
    public TimeHelper mCoreTempTime;
    public TimeHelper mTireTime;
    public TimeHelper mPowerTime;
    public TimeHelper mMo2Time;
    public TimeHelper mRdTime;
    public TimeHelper mCdTime;
    public TimeHelper mStrydTime;
    public MaxHcHelper mMaxHc;
    public MinHcHelper mMinHc;
    public MaxPercentageHelper mMaxSp;
    public MinPercentageHelper mMinSp;
    /**
     * Shared scratch helpers. Each derived getter writes into one of these and returns the same
     * instance, so a value read from one getter is overwritten by the next getter that reuses that
     * helper. Read or copy it before calling another.
     */
    private TimeHelper mTemp_Time;
    public DistanceHelper mPedalingDistance;
    public TimeHelper mUpTime;
    public TimeHelper mDownTime;

    public DistanceHelper mUpDistance;
    public DistanceHelper mDownDistance;
    private DistanceHelper mTempDistance;

    private SpeedHelper mTempSpeed;
    private InclineHelper mTempIncline;
    private ClimbRateHelper mTempRate;

    public TimeHelper mTimeCoasting;
    public TimeHelper mTimePedeling;
    public TimeHelper mForkTime;
    public TimeHelper mShockTime;

    public int mStopedCount;
    public int mCoastingCount;

    private PercentageHelper mTempPercent;

    public int mPedleRevs;
    public int mHrBeats;
    public double mTempSecs;
    public double mRteAcc;
    public double mLteAcc;
    public double mRpsAcc;
    public double mLpsAcc;
    public double mCpsAcc;
    public double mShockDampingAcc;
    public double mForkDampingAcc;
    public double mWattSeconds;
    public double mSpAcc;
    public double mHcAcc;
    public double[] mLightAcc;
    public int mShFrontCounter;
    public int mShRearCounter;
    public double mShFrontAcc;
    public double mShRearAcc;
    public double mWindSpeedAcc;
    public double mRadarThreatCountAcc;

    private int mFtp;

    /**
     * Starts true, so getId parses mUri unless this is cleared.
     */
    private boolean mInDb = true;

    protected Context mCtxt;
    protected IpBikeApplication mApp;
    private Uri mUri;
    private String mFileName;
    private String mName;

    /** get the average cps for the activity.
     * 
     * @return the average cps
     */
    public Float getAvgCpsFloat() {
        float average = 0;
        // Averages over the power sensor time, not the ride time. Zero power time gives 0.
        if (mPowerTime.getTime() != 0) {
            average = (float)(mCpsAcc / mPowerTime.getTime());
        }
        return average;
    }

    /** get the average cps for the activity.
     * 
     * @return the average cps
     */
    public String getAvgCps() {
        return UnitsHelperBase.getFloatString(getAvgCpsFloat());
    }

    public float getAvHcFloat() {
 	// mAvHc is recomputed from mMo2Time and mHcAcc on every call, so the returned value always
 	// reflects the current accumulators.
 	mAvHc.setHc((int)mMo2Time.getTime(), mHcAcc);
     	return mAvHc.getHc();
    }
 
    public String getAvHc() {
    	mAvHc.setHc((int)mMo2Time.getTime(), mHcAcc);
    	return mAvHc.getHcString();
    }
 
     public float getAvSpFloat() {
    	// mAvSp is recomputed from mMo2Time and mSpAcc on each call, the same way as mAvHc.
    	mAvSp.setPer((int)mMo2Time.getTime(), mSpAcc);
    	return mAvSp.getPer();
    }
 
   public String getAvSp() {
 	mAvSp.setPer((int)mMo2Time.getTime(), mSpAcc);
 	return mAvSp.getPercentageString();
    }
    
    public MaxHcHelper getMaxHc() {
        return mMaxHc;
    }

    public MinHcHelper getMinHc() {
        return mMinHc;
    }

    public MaxPercentageHelper getMaxSp() {
        return mMaxSp;
    }

    public MinPercentageHelper getMinSp() {
        return mMinSp;
    }


    /** get the current type of this activity in string format for display.
     * 
     * @return the type
     */
    public String getTypeString() {
        // Type 4 has no entry in the mType field comment. Type 5 returns an unlocalized literal,
        // and any other value returns an empty string.
        switch(mType) {
            case 0 : // Lap Type.
                return mCtxt.getString(R.string.type_lap);
            case 1 : // Ride Type.
                return mCtxt.getString(R.string.type_ride);
            case 2 : // Bike Type.
                return mCtxt.getString(R.string.type_bike);
            case 3 : //  All Type.
                return mCtxt.getString(R.string.type_all);
            case 4 :
                return mCtxt.getString(R.string.bt_lap_m1);
            case 5 : // Aggragate type
                return "Aggragate";
            default :
                return "";
        }
    }

    /** Get the record id of this activity in the DB.
     * 
     * @return the id
     */
    public int getId() {
        // Returns -1 when the object is not in the DB, or when the URI is missing or its last
        // segment is not an integer.
        int res = -1;
        if (mInDb) {
            try {
                res = Integer.valueOf(mUri.getLastPathSegment());
            } catch (Exception e) {
                Logger.error("Exception getting bike id.");
            }
        }
        return res;
    }

    /** returns a detailed debug summary of the said workout.
     * 
     * @return the debug summary string
     */
    public String getDebugSummary() {

        StringBuilder sb = new StringBuilder();
        sb.append(mName);
        sb.append(" ");
        sb.append(mOrd.getDistanceString());
        sb.append(IpBikeApplication.getDistanceUnitsString());
        sb.append(" +");
        sb.append(mAccent.getAltitudeString());
        sb.append(IpBikeApplication.getAltitudeUnitsString());
        sb.append(" -");
        sb.append(mDecent.getAltitudeString());
        sb.append(IpBikeApplication.getAltitudeUnitsString());
        sb.append("\n TT:");
        sb.append(mTotalTime.getTimeString(-1));
        sb.append(" AT:");
        sb.append(mActiveTime.getTimeString(-1));
        sb.append(" PT:");
        sb.append(mTimePedeling.getTimeString(-1));
        sb.append(" CT:");
        sb.append(mTimeCoasting.getTimeString(-1));
        sb.append(" sp:");
        sb.append(mStartPoint);
        sb.append(" ep:");
        sb.append(mEndPoint);
        sb.append("\n");
        sb.append(mHrBeats);
        sb.append(" beats ");
        sb.append(mPedleRevs);
        sb.append(" revs ");
        sb.append(mWattSeconds);
        sb.append(" WS fsc ");
        sb.append(mShFrontCounter);
        sb.append(" rsc ");
        sb.append(mShRearCounter);
        sb.append(" fsacc ");
        sb.append(mShFrontAcc);
        sb.append(" rsacc ");
        sb.append(mShRearAcc);

        return sb.toString();
    }

    /** returns a standard summary of the said workout.
     * 
     * @return the summary string
     */
    public String getSummary() {
        String res = mCtxt.getString(R.string.summary_dist_climb_time_format);
        // When the default summary is disabled an empty string is returned, not the format text.
        if (!IpBikeApplication.sNoDefaultSummary) {
            res = String.format(res,
                                mOrd.getDistanceString(),
                                IpBikeApplication.getDistanceUnitsString(),
                                mAccent.getAltitudeString(),
                                IpBikeApplication.getAltitudeUnitsString(),
                                mActiveTime.getTimeString(-1));
        } else {
            res = "";
        }
        Logger.trace("getSummary '{}'", res);
        return res;
    }

    public String getLapSummary() {
        // Short time and short distance.
        if ((mTotalTime.getTime() < 120) && (mOrd.getDistanceFormatedFloat() < 0.5f)) {
            return mOrd.StringMeters(mApp) +
                    " " + mCtxt.getString(R.string.in) + " " +
                    mTotalTime.getTimeStringTalk(mApp);
        } else {
            return String.format(mCtxt.getString(R.string.summary_lap_dist_time_long_format),
                    mOrd.getDistanceString(),
                    IpBikeApplication.getDistanceUnitsString(),
                    mTotalTime.getTimeStringShort(-1));
        }
    }

    public String getLapAverageSummary() {
        String res  = getActiveSpeed().getPaceOrSpeedFromUnit(-1) + " " + IpBikeApplication.getTalkSpeedPaceUnitsString();
        int senors = getSenorFlags();

        if ((senors & 2) != 0) {
            res = res + " " + getAverageHr().getRate() + mCtxt.getString(R.string.ride_editor_bpm);
        }
        if ((senors & 1) != 0) {
            res = res + " " + getAverageCadence().getRate() + mCtxt.getString(R.string.ride_editor_rpm);
        }
        if ((senors & 4) != 0) {
            res = res + " " + getAveragePower().getPower() + mCtxt.getString(R.string.ride_editor_power_watts);
        }
        return res;
    }
    /**
     * Validate the date string as a Date and give it default value if needed.
     */
    public boolean validateDate() {
        // Returns false for null, unparsable dates and any date not after 2000-01-01 00:00:00. In
        // that case both mDate and mDateAsLong are reset to now. A valid date leaves mDateAsLong
        // untouched.
        boolean res = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date test = df.parse(mDate);
            Date testTwo = df.parse("2000-01-01 00:00:00");
            res = test.after(testTwo);
        } catch (Exception e) {
            AnaliticsWrapper.caughtExceptionHandeler(e, "BikeAccData", "validateDate", new String[] {"mDate :"+mDate});
        }

        if (!res) {
            Logger.warn("validateDate Bad Date :{}", mDate);
            AnaliticsWrapper.genericError("BikeAccData","validateDate Bad Date",new String[] {"mDate :"+mDate});
            mDateAsLong = System.currentTimeMillis();
            mDate = df.format(new Date(mDateAsLong));
        }
        return res;
    }

    /**
     * get time in mSec of this object.
     */
    public long getTime() {
        // A value of zero or below counts as not yet derived, so a stored epoch of 0 is re-parsed
        // from mDate on every call.
        if (mDateAsLong <= 0) {
            setDateAsLong();
        }
        return mDateAsLong;
    }

    /**
     * adjust the Date by secs.
     */
    public void adjustTime(long  secs) {
        if (mDateAsLong <= 0) {
            setDateAsLong();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Derives mDateAsLong first, so adjusting an unset date starts from the parsed string.
        // secs is converted to milliseconds: 90 becomes 90000. Then mDate is rebuilt so both
        // fields stay in step.
        mDateAsLong = mDateAsLong + (secs * 1000);
        mDate = df.format(new Date(mDateAsLong));
    }

    /**
     * set the date in mSec from the date string.
     */
    private void setDateAsLong() {

        // handle malformed dates.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        Date date;
        try {
            date = df.parse(mDate,new ParsePosition(0));
        } catch(IllegalArgumentException e) {
            date = new Date(  System.currentTimeMillis());
        }
        if (date == null) {
            date = new Date(System.currentTimeMillis());
        }

        mDateAsLong = date.getTime();
    }

    /**
     * set the Date of this object.
     */
    public void setDate(long date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Keeps mDate and mDateAsLong in step. The string uses the default time zone.
        mDateAsLong = date;
        mDate = df.format(new Date(mDateAsLong));
    }

    /** Set the URI of this object.
     * @param value
     *            the URI of this object.
     */
    public void setUri(Uri value) {
        mUri = value;
    }


    /**
     * set defaults for this object via the bike info record.
     */
    public void setDefaultsFromBike(int bike) {
        // An id of zero or below leaves activity, workout type and FTP unchanged, as does a
        // missing row.
        if (bike>0) {
            Logger.debug("setDefaultsFromBike from id :{}",bike);
            Uri uri =ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, bike);
            String[] projection = new String[] { "activity", "workout_type", "fake_power_mode"};
            Cursor c = mCtxt.getContentResolver().query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    mActivity = c.getString(0);
                    mWorkoutType =c.getString(1);
                    Logger.info("setting mActivity to :{} mWorkoutType to :{}",mActivity,mWorkoutType);
                    int vp = c.getInt(2);

                    // Fake power mode 9 takes the running FTP, every other mode the cycling FTP.
                    if (vp == 9) {
                        mFtp = IpBikeApplication.getRunPowerFTP();
                    } else {
                        mFtp = IpBikeApplication.getPowerFTP();
                    }
                    Logger.trace("Vp style :{}, mFtp :{}",vp,mFtp);
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    }


    /**
     * Get the of the ftp of this activity.
     * @return ftp.
     */
    public int getFtp() {
        return mFtp;
    }

    /**
     * set the of the ftp of this activity.
     * @param ftp
     *            value of the of the ftp of this activity.
     */
    public void setFtp(int ftp) {
        mFtp = ftp;
    }



    /**
     * get gearing as a distance per revolution in your preferred units.
     *
     * @param override
     *            -1 = use your imere preference, 0= metric, 1= imperial.
     */
    public float getGearingInUnits(int override) {
        boolean metric = false;
        float dis = getGearing();
        // A negative override follows the global speed/distance setting, 0 forces metric, and any
        // positive value forces imperial.
        if (override < 0) {
            metric = (UnitsHelperBase.sSdUnits != UnitsHelperBase.SpeedDistanceUnit.IMPERIAL);
        } else {
            metric = override == 0;
        }
        if (metric) {
            // Meters per rev to centimeters, or to inches via 2.54. For example 7000 m over 1000
            // revs is 7 m/rev, which gives 700 cm or about 275.6 in.
            return dis * 100;
        } else {
            return (((dis * 100) / 2.54f));
        }
    }

    /**
     * get gearing as a distance per revolution in metric units.
     *
     * @return the gearing in meters per revolution
     */
    public float getGearing() {
        float res = 0;
        // Zero revs gives 0 rather than dividing by zero.
        if (mPedleRevs != 0) {
            res = (float) (mOrd.getDistance() / (double) mPedleRevs);
        }
        return res;
    }

    /**
     * get pedaling gearing as a distance per revolution in your preferred units.
     *
     * @param override
     *            -1 = use your imere preference, 0= metric, 1= imperial.
     */
    public float getPedalingGearingInUnits(int override) {
        boolean metric = false;
        float dis = getPedalingGearing();
        if (override < 0) {
            metric = (UnitsHelperBase.sSdUnits != UnitsHelperBase.SpeedDistanceUnit.IMPERIAL);
        } else {
            metric = override == 0;
        }
        if (metric) {
            return dis * 100;
        } else {
            return (((dis * 100) / 2.54f));
        }
    }

    /**
     * get pedaling gearing as a distance per revolution in metric units.
     *
     * @return the gearing in meters per revolution
     */
    public float getPedalingGearing() {
        float res = 0;
        if (mPedleRevs != 0) {
            res = (float) (mPedalingDistance.getDistance() / (double) mPedleRevs);
        }
        return res;
    }

    /**
     * get distance per heart beat in your preferred units.
     *
     * @param override
     *            -1 = use your imere preference, 0= metric, 1= imperial.
     */
    public float getDistancePerBeatInUnits(int override) {
        boolean metric = false;
        float dis = getDistancePerBeat();
        if (override < 0) {
            metric = (UnitsHelperBase.sSdUnits != UnitsHelperBase.SpeedDistanceUnit.IMPERIAL);
        } else {
            metric = override == 0;
        }
        if (metric) {
            return dis * 100;
        } else {
            return (((dis * 100) / 2.54f));
        }
    }

    /**
     * get distance per heart beat in metric units.
     *
     * @return the distance per beat in meters per beat
     */
    public float getDistancePerBeat() {
        float res = 0;
        // Zero beats gives 0. For example 30000 m over 15000 beats is 2 m per beat.
        if (mHrBeats != 0) {
            res = (float) (mOrd.getDistance() / (double) mHrBeats);
        }
        return res;
    }

    /**
     * get the average power for the moving time.
     * @return the average power helper
     */
    public PowerHelper getMtimeAveragePowerHelper() {
        mTempPowerHelper.setPower(getMtimeAveragePowerInt());
        return mTempPowerHelper;
    }
    /**
     * get the average power for the total time.
     * @return the average power helper
     */
    public PowerHelper getTtimeAveragePowerHelper() {
        mTempPowerHelper.setPower(getTtimeAveragePowerInt());
        return mTempPowerHelper;
    }
    private PowerHelper mTempPowerHelper = null;

    /**
     * get the average power for the moving time.
     * @return the average power in watts
     */
    public int getMtimeAveragePowerInt() {
        int ap = 0;
        if (mActiveTime.getTime() > 0) {
            // Truncates to whole watts. For example 360000 Ws over 3600 s active is 100 W.
            ap = (int)(mWattSeconds / mActiveTime.getTime());
        }
        return ap;
    }

    /**
     * get the average power for the total time.
     * @return the average power in watts
     */
    public int getTtimeAveragePowerInt() {
        int ap = 0;
        if (mTotalTime.getTime() > 0) {
            ap = (int)(mWattSeconds / mTotalTime.getTime());
        }
        return ap;
    }

    /**
     * Get the active percent of this activity. ie moving v stopped
     * @return the active percent.
     */
    public float getActivePercent() {
        int total = mTotalTime.getTime();
        int active =  mActiveTime.getTime();
        if (total >0) {
            // For example 2700 s active out of 3600 s total gives 75.0. A total of zero or less
            // gives 0.
            return (active * 100.0f ) /total;
        } else {
            return 0;
        }
    }

    /**
     * Get a set of flags indicating what sensor sources we have values for.
     * @return flags for what we have.
     */
    public int getSenorFlags() {
        // Bit 1 is pedal revs, 2 heart beats, 4 power, 8 temperature, 16 and 32 the two left/right
        // and centre accumulator groups, 64 mHcAcc, 128 damping, 256 shock, 512 lights. Higher
        // bits come from wind, radar and the sensor times. getLapAverageSummary relies on bits 1,
        // 2 and 4 keeping these meanings.
        int flags = 0;
        if (mPedleRevs>0) { flags = flags | 1; };
        if (mHrBeats>0) { flags = flags | 2; };
        if (mWattSeconds>0) { flags = flags | 4; };
        if (mTempSecs!=0) { flags = flags | 8; };
        if ((mRteAcc+mLteAcc)>0) { flags = flags | 16; };
        if ((mLpsAcc+mRpsAcc+mCpsAcc)>0) { flags = flags | 32; };
        if (mHcAcc>0) { flags = flags | 64; };
        if ((mForkDampingAcc + mShockDampingAcc) >0) { flags = flags | 128; };
        if ((mShRearAcc + mShFrontAcc) >0) { flags = flags | 256; };
        // mLightAcc must hold at least two elements here, or this throws.
        if ((mLightAcc[0] + mLightAcc[1]) >0) { flags = flags | 512; };
        if (mWindSpeedAcc!=0) { flags = flags | 8192; };
        if (mRadarThreatCountAcc!=0) { flags = flags | 16384; };
        if (mCdTime.getTime()!=0) { flags = flags | 32768; };
        if (mRdTime.getTime()!=0) { flags = flags | 65536; };
        if (mStrydTime.getTime()!=0) { flags = flags | 131072; };
        if (mCoreTempTime.getTime()!=0) { flags = flags | 1048576; };
        if (mTireTime.getTime()!=0) { flags = flags | 2097152; };

        return flags;
    }

    public int getCoastingCount() {
        return mCoastingCount;
    }

    public int getStopedCount() {
        return mStopedCount;
    }

    public DistanceHelper getPedalingDistance() {
        return mPedalingDistance;
    }

    public DistanceHelper getCoastingDistance() {
        // Coasting distance is total minus pedaling distance, in whole meters.
        mTempDistance.setDistance(mOrd.getDistanceInt()- mPedalingDistance.getDistanceInt());
        return mTempDistance;
    }

    public TimeHelper getFlatTime() {
        // Flat time is whatever active time is not counted as climbing or descending.
        mTemp_Time.setTime(mActiveTime.getTime()-(mUpTime.getTime() + mDownTime.getTime()));
        return mTemp_Time;
    }
    public DistanceHelper getFlatDistance() {
        mTempDistance.setDistance(mOrd.getDistance()-(mUpDistance.getDistance() + mDownDistance.getDistance()));
        return mTempDistance;
    }

    public SpeedHelper getUpSpeed() {
        mTempSpeed.setSpeed(mUpTime.getTime(),(int)mUpDistance.getDistance());
        return mTempSpeed;
    }
    public SpeedHelper getDownSpeed() {
        mTempSpeed.setSpeed(mDownTime.getTime(),(int)mDownDistance.getDistance());
        return mTempSpeed;
    }
    public SpeedHelper getFlatSpeed() {
        // Flat distance is truncated to whole meters before the speed is computed.
        int dis=(int)(mOrd.getDistance()-(mUpDistance.getDistance() + mDownDistance.getDistance()));
        int time=mActiveTime.getTime()-(mUpTime.getTime() + mDownTime.getTime());
        mTempSpeed.setSpeed(time,dis);
        return mTempSpeed;
    }

    public InclineHelper getUpIncline() {
        mTempIncline.setIncline(mUpDistance.getDistanceInt(), mUpClimb.getAltitude());
        return mTempIncline;
    }

    public InclineHelper getDownIncline() {
        mTempIncline.setIncline(mDownDistance.getDistanceInt(), mDownClimb.getAltitude());
        return mTempIncline;
    }

    public ClimbRateHelper getUpRate() {
        mTempRate.setClimbRate(mUpTime.getTime(), mUpClimb.getAltitude());
        return mTempRate;
    }

    public ClimbRateHelper getDownRate() {
        mTempRate.setClimbRate(mDownTime.getTime(), mDownClimb.getAltitude());
        return mTempRate;
    }

    public SpeedHelper getPedalingSpeed() {
        mTempSpeed.setSpeed(mTimePedeling.getTime(),(int)mPedalingDistance.getDistance());
        return mTempSpeed;
    }

    public SpeedHelper getCoastingSpeed() {
        int dis = mOrd.getDistanceInt()- mPedalingDistance.getDistanceInt();
        mTempSpeed.setSpeed(mTimeCoasting.getTime(),dis);
        return mTempSpeed;
    }

    public TimeHelper getAveragePedalingTime() {
        // Divides by coasting count plus one, so a ride with no coasting returns the whole
        // pedaling time and never divides by zero. For example 600 s with 2 coasting spells gives
        // 200 s.
        mTemp_Time.setTime(mTimePedeling.getTime()/(mCoastingCount+1));
        return mTemp_Time;
    }

    public TimeHelper getAverageCoastingTime() {
        // No coasting spells returns the total coasting time undivided.
        if (mCoastingCount>0) {
            mTemp_Time.setTime(mTimeCoasting.getTime()/mCoastingCount);
        } else {
            mTemp_Time.setTime(mTimeCoasting.getTime());
        }
        return mTemp_Time;
    }

    public DistanceHelper getAverageCoastingDistance() {
        if (mCoastingCount>0) {
            mTempDistance.setDistance((mOrd.getDistance()-mPedalingDistance.getDistance())/(double)mCoastingCount );
        } else {
            mTempDistance.setDistance(mOrd.getDistance()-mPedalingDistance.getDistance());
        }
        return mTempDistance;
    }

    public DistanceHelper getAveragePedalingDistance() {
        // Uses the same count plus one as getAveragePedalingTime.
        mTempDistance.setDistance(mPedalingDistance.getDistance()/(double)(mCoastingCount +1));
        return mTempDistance;
    }

    /**
     * @return the average moving time.
     */
    public TimeHelper getAverageMovingTime() {
        if (mStopedCount>0) {
            // Divides active time by the stop count itself. For example 3400 s and 3 stops gives
            // 1133 s. With no stops the whole active time is returned.
            mTemp_Time.setTime(mActiveTime.getTime()/mStopedCount);
        } else {
            mTemp_Time.setTime(mActiveTime.getTime());
        }
        return mTemp_Time;
    }

    public TimeHelper getAverageStopTime() {
        if (mStopedCount>0) {
            // Stopped time is total minus active. For example 4000 s total, 3400 s active and 3
            // stops gives 200 s per stop.
            mTemp_Time.setTime((mTotalTime.getTime() - mActiveTime.getTime())/mStopedCount);
        } else {
            mTemp_Time.setTime(mTotalTime.getTime() - mActiveTime.getTime());
        }
        return mTemp_Time;
    }

    public DistanceHelper getAverageMovingDistance() {
        if (mStopedCount>0) {
            mTempDistance.setDistance(mOrd.getDistance()/(double)mStopedCount );
        } else {
            mTempDistance.setDistance(mOrd.getDistance());
        }
        return mTempDistance;
    }

    /**
     * get the name of this object.
     *
     * @return the name of this object.
     */
    public String getName() {
        return mName;
    }

    /**
     * set the name of this object.
     *
     * @param value
     *            the name of this object.
     */
    public void setName(String value) {
        mName = value;
    }

    /**
     * get the file name of this object.
     *
     * @return the file name of this object.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * set the file name of this object.
     *
     * @param value
     *            the file name of this object.
     */
    public void setFileName(String value) {
        mFileName = value;
    }

    /**
     * get the user set name of this object.
     *
     * @return the user defined name of this object.
     */
    public String getUserFileName() {
        // Returns mName, the same value as getName.
        return mName;
    }

    /**
     * get the Average Fork Damping object of this object.
     *
     * @return the Average Fork Damping in percentage.
     */
    public PercentageHelper getAvgForkDamping() {
        // No fork time reports 0% instead of dividing by zero.
        if (mForkTime.getTime()>0) {
            mTempPercent.setPer(mForkTime.getTime(), mForkDampingAcc);
        } else {
            mTempPercent.setPer(0.0f);
        }
        return mTempPercent;
    }

    /**
     * get the Average Shock Damping object of this object.
     *
     * @return the Average Shock Damping in percentage.
     */
    public PercentageHelper getAvgShockDamping() {
        // No shock time reports 0% instead of dividing by zero.
        if (mShockTime.getTime()>0) {
            mTempPercent.setPer(mShockTime.getTime(), mShockDampingAcc);
        } else {
            mTempPercent.setPer(0.0f);
        }
        return mTempPercent;
    }

}
