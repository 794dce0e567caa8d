package com.welmelio.android.ipbike.data;

import com.garmin.fit.HrvMesg;
import com.garmin.fit.RecordMesg;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One sample of ride data, filled either from live BikeData or from a FIT record message, and
 * written out as a fixed-size packed binary record.
 */
public class RecordItem {
	static protected Long sStartTime;
	private static final Logger Logger = LoggerFactory.getLogger(RecordItem.class);

	static protected long sys_start_time = 0;

	/*
	 * shared accumulator for fit RR data
	 */
	static protected RrRecord sRrRec = new RrRecord();

	/*
	 * Field declarations for time stamp (packed with power)
	 */
	protected int mTimeStamp;

	/*
	 * Field declarations for distance
	 */
	protected int mDistance;

	/*
	 * Field declarations for speed
	 */
	protected float mSpeed;

	/*
	 * Field declarations for altitude (packed with speed)
	 */
	protected float mAltitude;

	/*
	 * Field declarations for HR
	 */
	protected short mHr;

    /*
	 * Field declarations for cadence
	 */
	protected float mCadence;

	/*
	 * Field declarations for power (packed with time stamp)
	 */
	protected short mPower;

	/*
	 * Field declarations for inclination.
	 */
	protected float mIncline;

	/*
	 * Field declarations for climb Rate.
	 */
	protected float mClimbRate;

	/*
	 * Field declarations for latitude
	 */
	protected int mLat;

	/*
	 * Field declarations for longitude
	 */
	protected int mLon;

	/*
	 * Field declarations for power balance.
	 */
	protected short mPowerBalance;

	/*
	 * Field declarations for temperature.
	 */
	protected float mTemp;

	/*
	 * Field declarations for new power metrics.
	 */
	protected int mNewPowerMetric;

	/*
	 * Field declarations for Heamaglobin concentration metric.
	 */
	protected float mHeCon;

	/*
	 * Field declarations for Saturation percent metric.
	 */
	protected float mSatPercent;

	/*
	 * Field declarations for compressed RR data.
	 */
	protected long mRrCompressed;

	/*
	 * Field declarations for shift and susspension data.
	 */
	protected int mShiftSusRec;

	/*
	 * Field declarations for Air Speed.
	 */
	protected float mAirSpeed;

	/*
	 * Field declarations for W balance.
	 */
	protected int mWbalance;

    /*
     * Field declarations for bat percent.
     */
    protected byte mBatPercent;

    /*
     * Field declarations for Gsm Signal percent.
     */
    protected byte mGsmSigPercent;

    /*
     * Field declarations for Radar.
     */
    protected short mRadarShort;

    /*
     * Field declarations for gps Accuracy.
     */
    protected short mGpsAccuracy;

    /*
     * Field declarations for gps satelite count
     */
    protected byte mGpsSateliteCount;

    /*
     * Field declarations for active pedaling data
     */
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

    protected byte  mLeftPco;
    protected byte  mRightPco;

    /*
     * Field declarations for torque Barycenter
     */
    protected short mTorqueBarycenter;

    /*
     * Field declarations for standing
     * 1 = standing
     */
    protected boolean mStanding;

    /*
     * Field declarations for Running Dynamics.
     */
    protected float  mVerticlOsc;
    protected short  mGroundContactTime;
    protected short  mGroundContactBalance;
    protected short  mStanceTime;
    protected short  mVerticleRatio;
    protected short  mStepLength;
    protected boolean mWalking;

    protected short mStrydFp;
    protected short mStrydAp;
    protected short mStrydLss;

    /*
     * Field declarations for radar, virtual race, lap, core temperature and tire pressure
     */
    protected long mRadarDistance;
    protected int mRadarSpeed;
    protected int mVrLapTimeDiff;
    protected int mVrGlobalTimeDiff;
    protected byte mLapNo;
    protected float mCoreTemp;
    protected float mSkinTemp;
    protected byte mCtQuality;
    protected float mTirePressure_0;
    protected float mTirePressure_1;

    /*
     * write
     */
    public boolean WriteToIppFile(DataOutputStream dos, int timeOffset, int distanceOffset) {
        // Writes 27 ints (108 bytes) per record in a fixed order that readers of the file depend
        // on. Each "// long" marks the start of an 8-byte pair. Keep the field order and bit
        // widths in step with the reading side. On IOException the error is logged and false is
        // returned, and part of the record may already be in the stream.
        try {
            // Time plus offset keeps its low 20 bits; power keeps 12 bits in bits 20-31.
            dos.writeInt((0xfffff & (getTimeStamp()+timeOffset)) | ((getPower() & 0xfff) << 20));
            // Distance plus offset keeps its low 24 bits.
            dos.writeInt(((getDistance()+distanceOffset) & 0xffffff) | ((getHr() & 0xfff) << 24));
            // Altitude is stored in tenths with a 10000 offset so negative heights stay positive.
            // For example, 123.4 becomes 1234 + 10000 = 11234, and -50.0 becomes 9500.
            dos.writeInt((fromFloat(getSpeed())) & 0xffff | (((int) (getAltitude()*10)+10000& 0xffff)) << 16);
            // Temperature is stored in hundredths in the high 16 bits.
            dos.writeInt((fromFloat(getCadenceFloat())) & 0xffff | (((int) (getTemp() * 100) & 0xffff)) << 16);
            dos.writeInt((fromFloat(getClimbRate()))& 0xffff | (fromFloat(getIncline()) & 0xffff) << 16);
            dos.writeInt(getLat());
            dos.writeInt(getLon());

            dos.writeInt(mNewPowerMetric);

            // Both values are in hundredths, 16 bits each.
            dos.writeInt(((int)(getHeCon() * 100) & 0xffff)
                       | (((int)(getSatPercent() * 100) & 0xffff)) << 16);

            // long
            long temp = getRrCompressed();
            dos.writeInt((int) (temp));
            // Bits 32-39 of the RR long go here, so only 40 bits of mRrCompressed survive. Power
            // balance takes bits 8-15 and W balance bits 16-31.
            dos.writeInt((((int) (temp >> 32) & 0xff)) | (getPb() & 0xff) << 8 | (getWbalance() & 0xffff) << 16);

            // long
            dos.writeInt(((getSusShiftRec() & 0xffffff)) | ((getBatPercent() & 0xff) << 24));
            // Only the low 8 bits of GPS accuracy fit in bits 24-31.
            dos.writeInt(((getGsmSigPercent() & 0xff)) | ((getRadarShort() & 0xffff) << 8) | ((getGpsAccuracy() & 0xff) << 24));
            // long
            dos.writeInt(mLeftStartAngle & 0xff | ((mLeftEndAngle & 0xff) << 8)  | ((mLeftStartPeakAngle & 0xff) << 16)  | ((mLeftEndPeakAngle & 0xff) << 24) );
            dos.writeInt(mRightStartAngle & 0xff | ((mRightEndAngle & 0xff) << 8)  | ((mRightStartPeakAngle & 0xff) << 16)  | ((mRightEndPeakAngle & 0xff) << 24) );
            // long
            dos.writeInt( (mLeftTorque & 0xffff) | ((mRightTorque & 0xffff) << 16)  );
            // Bit layout: PCOs in bits 0-15, barycenter in 10 bits at 16, satellite count in 5
            // bits at 26, standing in bit 31.
            dos.writeInt( (mLeftPco & 0xff) | ((mRightPco & 0xff) << 8) | ((mTorqueBarycenter & 0x3ff) << 16) | ((mGpsSateliteCount & 0x1f) << 26) | ((mStanding ? 0x80000000 : 0)) );
            // long
            dos.writeInt(  (mGroundContactTime  & 0x7ff) | (mStanceTime & 0x1ff) << 11 | (mGroundContactBalance & 0xfff ) << 20  );
            // Bit layout: ratio in 12 bits, step length in 13 bits at 12, walking in bit 25, lap
            // number in 4 bits at 26, core temperature quality in 2 bits at 30.
            dos.writeInt(  (mVerticleRatio & 0xfff) | ((mStepLength & 0x1fff) << 12) | ((mWalking?0x02000000:0)) | ((mLapNo & 0x0f) << 26) | ((mCtQuality & 0x03) << 30) );
            // long
            dos.writeInt((fromFloat(getAirSpeed())) & 0xffff | (fromFloat(getVerticlOsc()) & 0xffff) << 16);
            // Bit layout: form power in 12 bits, air power in 8 bits at 12, leg spring stiffness
            // in 12 bits at 20.
            dos.writeInt( (mStrydFp & 0xfff) | ((mStrydAp & 0xff) << 12) | ((mStrydLss & 0xfff) << 20) );
            // long
            dos.writeLong(mRadarDistance);
            // long
            dos.writeInt(mRadarSpeed);
            dos.writeInt( (fromFloat(mVrLapTimeDiff) & 0xffff) | ((fromFloat(mVrGlobalTimeDiff) & 0xffff) << 16) );
            // long
            dos.writeInt( (fromFloat(mCoreTemp) & 0xffff) | ((fromFloat(mSkinTemp) & 0xffff) << 16));
            dos.writeInt( (fromFloat(mTirePressure_0) & 0xffff) | ((fromFloat(mTirePressure_1) & 0xffff) << 16) );
            return true;
        } catch (IOException e) {
            Logger.error("File error : data", e);
        }
        return false;
    }

    /*
     * reload from new data
     */
    public void initFrom(BikeData data) {
        mPower = (short) data.getPower().getPower();
        mTimeStamp = data.mAccDate[1].mTotalTime.getTime();
        mDistance = data.mAccDate[1].mOrd.getDistanceInt();
        mSpeed = data.getmSpeed().getSpeed();
        mAltitude = data.getmAltitude().getAltitude();
        mHr = (short) data.getmHr().getRate();
        mCadence = data.getmCadence().getRate();
        mIncline = data.getmIncline().getInclinePercent();
        mClimbRate = data.getmRate().getClimbRate();
        mLat = data.getGpsLatitude();
        mLon = data.getGpsLongitude();
        mTemp = data.getTemperature().getTemp();
        mPowerBalance = data.getPowerBalanceVal();
        mNewPowerMetric = data.getNewPowerMetrics();
        mHeCon = data.getHeCon().getHc();
        mSatPercent = data.getSatPercent().getPer();
        mRrCompressed = data.getCompressedRRData();
        mShiftSusRec = data.getShiftSusRec();
        mAirSpeed = data.getAirSpeed().getSpeed();
        mWbalance = data.getWBalance();
        mBatPercent = (byte) (int) data.getBatPercent();
        mGsmSigPercent = (byte) (int) data.getGsmSigPercent();
        mRadarShort = (short) data.getRadarShort();
        mGpsAccuracy = (short) data.getGpsAccuracy();
        mGpsSateliteCount = (byte) data.getGpsSatteliteCount();
        mLeftStartAngle = data.getLeftStartAngle();
        mLeftEndAngle = data.getLeftEndAngle();
        mLeftStartPeakAngle = data.getLeftStartPeakAngle();
        mLeftEndPeakAngle = data.getLeftEndPeakAngle();
        mRightStartAngle = data.getRightStartAngle();
        mRightEndAngle = data.getRightEndAngle();
        mRightStartPeakAngle = data.getRightStartPeakAngle();
        mRightEndPeakAngle = data.getRightEndPeakAngle();
        mLeftTorque = (short) data.getLeftTorque32();
        mRightTorque = (short) data.getRightTorque32();
        mLeftPco = (byte) data.getLeftPco();
        mRightPco = (byte) data.getRightPco();
        mTorqueBarycenter = data.getTorqueBarycenter();
        mStanding = (data.getStandding() == 1);
        mVerticlOsc = data.getVerticleOsc();
        mGroundContactTime = (short) data.getGroundContactTime();
        // Fixed-point scaling matches the FIT path: balance and ratio are ×32 and stance time is
        // ×4. For example, a balance of 50.5 becomes 1616, which fits the 12 bits written. Stance
        // time ×4 must stay under 512 to fit its 9 bits.
        mGroundContactBalance = (short) (int) (data.getGroundContactBalance() * 32.0f);
        mStanceTime = (short) (int) (data.getStanceTime() * 4.0f);
        mVerticleRatio = (short) (int) (data.getVerticleRatio() * 32.0f);
        mStepLength = (short) data.getStepLength();
        mWalking = (data.getWalking() == 1);
        mStrydFp = (short) data.getStrydFormPower();
        mStrydAp = (short) data.getStrydAirPower();
        mStrydLss = (short) data.getStrydLegSpringStiffness();
        mRadarDistance = data.getRadarDistance();
        mRadarSpeed = data.getRadarSpeed();
        mVrLapTimeDiff = data.getVrLapTimeDiff();
        mVrGlobalTimeDiff = data.getVrGlobalTimeDiff();
        // Only the low 4 bits of the lap number are written.
        mLapNo = (byte) (data.mLapNum & 0xff);
        mCoreTemp = data.getCoreTemp().getTemp();
        mSkinTemp = data.getSkinTemp().getTemp();
        mCtQuality = (byte) (data.mCtQuality & 0xff);
        mTirePressure_0 = data.getTirePressure(0).getPressure();
        mTirePressure_1 = data.getTirePressure(1).getPressure();
    }

    /**
     * reload from fit data
     *
     * @param mesg
     *            data to initalise from
     */
    public void initFrom(RecordMesg mesg) {
        reset();

        // time stamps are stored relative to the first fit time stamp seen
        Long ts;
        ts = mesg.getTimestamp().getTimestamp();

        // The start time is static, so every record shares the origin taken from the first message
        // seen. A null timestamp leaves it null, and the next message tries again.
        if (sStartTime==null) {
            sStartTime = ts;
            // Epoch milliseconds of that same first message.
            sys_start_time = mesg.getTimestamp().getDate().getTime();
            Logger.info("sStartTime set to :{} sys_start_time :{}",sStartTime,sys_start_time);
        }
        // Only timestamps of at least 2^28 (268435456) are rebased. Smaller or null ones leave
        // mTimeStamp unchanged here.
        if ((ts != null) && (ts >= (1 << 28))){
            ts = ts - sStartTime;
            mTimeStamp = ts.intValue();
        }

        Float f = mesg.getDistance();
        if(f!=null) {
            mDistance = f.intValue();
        }

        f = mesg.getSpeed();
        if(f!= null) {
            mSpeed = f;
        }

        f = mesg.getAltitude();
        if(f!= null) {
            mAltitude= f;
        }

        Short s = mesg.getHeartRate();
        if(s!= null) {
            mHr = s;
        }

        s = mesg.getCadence();
        if(s!= null) {
            mCadence = s;
        }

        f = mesg.getGrade();
        if(f!= null) {
            mIncline = f;
        }

        // Climb rate is derived from speed and grade percent. For example, speed 5 at 4% gives
        // 0.2, in the same units as speed.
        mClimbRate = mSpeed * mIncline / 100.0f;

        // semicircles to micro degrees
        Integer in = mesg.getPositionLat();
        if(in!= null) {
            // 2^31 semicircles equal 180 degrees, so the divisor is 2^31 / 180e6. For example,
            // 2^30 semicircles gives 90000000.
            mLat= (int)((double)in / 11.930464711111112);
        }
        in = mesg.getPositionLong();
        if(in!= null) {
            mLon = (int)((double)in / 11.930464711111112);
        }

        Byte b = mesg.getTemperature();
        if(b!= null) {
            mTemp = b;
        } else {
            // -999 marks a missing temperature.
            mTemp = -999.0f;
        }

        s = mesg.getLeftRightBalance();
        if(s!= null) {
            mPowerBalance = s;
        } else {
            mPowerBalance = 50;
        }

        in = mesg.getPower();
        if(in!= null) {
            mPower = in.shortValue();
        } else {
            mPower = 0;
        }
        // All bits start set. Every byte not filled below stays 0xff, meaning no value.
        mNewPowerMetric = -1; // 0xffffffff

        Float combinedPedalSmoothness = mesg.getCombinedPedalSmoothness();
        Float leftPedalSmoothness = mesg.getLeftPedalSmoothness();
        Float leftTorqueEffectiveness = mesg.getLeftTorqueEffectiveness();
        Float rightPedalSmoothness = mesg.getRightPedalSmoothness();
        Float rightTorqueEffectiveness = mesg.getRightTorqueEffectiveness();

        // 255 marks an absent metric. Present ones are counted in 0.5 steps, so 45.5 becomes 91.
        int cps = 255;
        int lp = 255;
        int lt = 255;
        int rp = 255;
        int rt = 255;

        if(combinedPedalSmoothness!=null) {
            cps = (int) (combinedPedalSmoothness / 0.5f);
        }
        if(leftPedalSmoothness!=null) {
            lp = (int) (leftPedalSmoothness / 0.5f);
        }
        if(leftTorqueEffectiveness!=null) {
            lt = (int) (leftTorqueEffectiveness / 0.5f);
        }
        if(rightPedalSmoothness!=null) {
            rp = (int) (rightPedalSmoothness / 0.5f);
        }
        if(rightTorqueEffectiveness!=null) {
            rt = (int) (rightTorqueEffectiveness / 0.5f);
        }
        // Without a combined value, the left and right smoothness fill bytes 2 and 3. With one,
        // the top byte is 0xfe and the combined value goes in byte 2.
        if (cps == 255) {
            mNewPowerMetric = (mNewPowerMetric & 0xffff) | (lp & 0xff) << 16 | (rp & 0xff) <<24;
        } else {
            mNewPowerMetric &= 0xffff;
            mNewPowerMetric |= 0xfe000000 | (cps & 0xff) << 16;
        }
        // The low half is rebuilt as left and right torque effectiveness in bytes 0 and 1.
        mNewPowerMetric &= 0xffff0000;
        mNewPowerMetric |= (lt & 0xff) | (rt & 0xff) << 8;

        in = mesg.getPower();
        if(in!= null) {
            mPower = in.shortValue();
        } else {
            mPower = 0;
        }

        f = mesg.getTotalHemoglobinConc();
        if(f!=null) {
            mHeCon = f;
        }

        f = mesg.getSaturatedHemoglobinPercent();
        if(f!=null) {
            mSatPercent = f;
        }

        s = mesg.getGpsAccuracy();
        if(s!= null) {
            mGpsAccuracy  = s;
        } else {
            mGpsAccuracy = 0;
        }
        // FIT records carry no satellite count.
        mGpsSateliteCount = 0;

        Float[] fa;
        // active pedaling data
        fa = mesg.getLeftPowerPhase();
        if( fa!=null && (fa.length >= 2)) {
            // Angles are rescaled to 256 steps per turn, so 90 degrees becomes 64. Only the first
            // two array entries are used.
            mLeftStartAngle = (short) (fa[0] *256 / 360);
            mLeftEndAngle = (short) (fa[1] *256 / 360);
        } else {
            mLeftStartAngle = 0;
            mLeftEndAngle = 0;
        }
        fa = mesg.getLeftPowerPhasePeak();
        if( fa!=null && (fa.length >= 2)) {
            mLeftStartPeakAngle = (short) (fa[0] *256 / 360);
            mLeftEndPeakAngle = (short) (fa[1] *256 / 360);
        } else {
            mLeftStartPeakAngle = 0;
            mLeftEndPeakAngle = 0;
        }
        fa = mesg.getRightPowerPhase();
        if( fa!=null && (fa.length >= 2)) {
            mRightStartAngle = (short) (fa[0] *256 / 360);
            mRightEndAngle = (short) (fa[1] *256 / 360);
        } else {
            mRightStartAngle = 0;
            mRightEndAngle = 0;
        }
        fa = mesg.getRightPowerPhasePeak();
        if( fa!=null && (fa.length >= 2)) {
            mRightStartPeakAngle = (short) (fa[0] *256 / 360);
            mRightEndPeakAngle = (short) (fa[1] *256 / 360);
        } else {
            mRightStartPeakAngle = 0;
            mRightEndPeakAngle = 0;
        }
        // Torque, barycenter and standing have no FIT source here and are zeroed.
        mLeftTorque = 0;
        mRightTorque = 0 ;
        b = mesg.getLeftPco();
        if(b!=null) {
            mLeftPco = b;
        } else
        {
            mLeftPco = 0;
        }
        b = mesg.getRightPco();
        if(b!=null) {
            mRightPco = b;
        } else
        {
            mRightPco = 0;
        }
        mTorqueBarycenter = 0;
        mStanding = false;

        // Running Dynamics
        f = mesg.getVerticalOscillation();
        if(f!=null) {
            mVerticlOsc = f;
        } else
        {
            mVerticlOsc = 0.0f;
        }

        f = mesg.getStanceTime();
        if(f!=null) {
            mGroundContactTime = (short) (1.0f *f);
        } else
        {
            mGroundContactTime = 0;
        }

        f = mesg.getStanceTimeBalance();
        if(f!=null) {
            // Scaled ×32, the same as the BikeData path.
            mGroundContactBalance = (short)(32.0f *f);
        } else
        {
            mGroundContactBalance = 0;
        }

        f = mesg.getStanceTimePercent();
        if(f!=null) {
            // The stance time percentage, ×4, is what fills mStanceTime.
            mStanceTime = (short) (4.0f * f);
        } else
        {
            mStanceTime = 0;
        }

        f = mesg.getVerticalRatio();
        if(f!=null) {
            mVerticleRatio = (short) (32.0f * f);
        } else
        {
            mVerticleRatio = 0;
        }

        f = mesg.getStepLength();
        if(f!=null) {
            mStepLength = (short) (1.0f * f);
        } else
        {
            mStepLength = 0;
        }

        mWalking = false;
    }

    /**
     * Add RR data from a fit HRV message
     *
     * @param mesg
     *            the HrvMesg to use
     */
    public void addFitRr(HrvMesg mesg) {
        // The accumulator is static and shared. This record only keeps the compressed value it
        // returns at this moment.
        sRrRec.setFromFit(mesg);
        mRrCompressed = sRrRec.getCompressed();
    }
}
