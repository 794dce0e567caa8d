package com.welmelio.routematch;

import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** RouteRecordItem holds one record of a route: time stamp, position and sensor values.
  */
public class RouteRecordItem {
	private static final Logger Logger = LoggerFactory.getLogger(RouteRecordItem.class);
	/**
	 * Written as a 20-bit field after adding the previous time stamp, so the sum wraps at 1048576.
	 */
	protected int mTimeStamp;
	/**
	 * Written as a 24-bit field after adding the previous distance, so the sum wraps at 16777216.
	 */
	protected int mDistance;
	protected float mSpeed;
	/**
	 * Written in tenths with a 10000 offset inside 16 bits. For example, -50.0 becomes 9500, and
	 * values above about 5553.5 wrap.
	 */
	protected float mAltitude;
	/**
	 * Only the low 8 bits reach the file, because the value is shifted into the top byte of its
	 * word.
	 */
	protected short mHr;
	protected float mCadence;
	protected short mPower;
	protected float mIncline;
	protected float mClimbRate;
	protected int mLat;
	protected int mLon;
	/**
	 * Written in hundredths as 16 bits, so negative values are stored in two's complement.
	 */
	protected float mTemp;
	protected short mPowerBalance;
	protected int mNewPowerMetric;
	protected float mHeCon;
	protected float mSatPercent;
	protected long mRrCompressed;
	protected int mShiftSusRec;			// shifting gear and suspension settings

	protected float mAirSpeed;

	protected int mWbalance;
	protected byte mBatPercent; // battery charge as a percent
	protected byte mGsmSigPercent; // GSM signal strength
	protected short mRadarShort; // low nibble = radar threat count

	protected short mGpsAccuracy;
	/**
	 * Only 5 bits are written, so counts above 31 wrap.
	 */
	protected byte mGpsSateliteCount;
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

	/**
	 * Stored in bit 31 of its packed word.
	 */
	protected boolean mStanding;

protected	float mVerticlOsc;
protected short mGroundContactTime;
protected short mGroundContactBalance;
protected short mStanceTime;
protected short mVerticleRatio;
protected short mStepLength;
/**
 * Stored in bit 25, just above the 13-bit step length held in bits 12 to 24.
 */
protected boolean mWalking;
protected short mStrydFp;
protected short mStrydAp;
protected short mStrydLss;

protected long mRadarDistance; /* byte mapped threat distances */
protected int mRadarSpeed;    /* nibble mapped threat speeds */

/**
 * Writes one fixed-size 96-byte record: 21 packed ints, then the radar long and int. Readers
 * depend on this exact field order and bit layout, so any change here changes the file format.
 * Returns false if a write fails, but part of the record may already be on the stream.
 */
public boolean WriteToIppFile(DataOutputStream stream,int previoustimestamp,int previousdistance) {
	boolean res = false;
	try {
		// int [24] data packed into 96 bytes.
		// power[12] and time stamp[20]
		stream.writeInt(((getTimeStamp()+previoustimestamp)&0x0fffff) | ((getPower()&0x0fff) <<20));
		// hr[8] and distance[24]
		stream.writeInt(((getDistance()+previousdistance)&0x0ffffff) | ((getHr()&0x0fff) <<24) );
		// speed[16] altitude[16]
		stream.writeInt((RouteRecordItem.fromFloat(getSpeed())&0xffff) | ((((int)(getAltitude()*10.0f) + 10000)& 0xffff)<<16) );
		// Cadence[16] Temp[16]
		stream.writeInt((RouteRecordItem.fromFloat(getCadenceFloat())&0xffff) | (((int)(getTemp()*100.0f)&0xffff)<<16) );
		// climbRate[16] incline[16]
		stream.writeInt((RouteRecordItem.fromFloat(getClimbRate())&0xffff) | ((RouteRecordItem.fromFloat(getIncline())&0xffff)<<16) );
		// lat[32]
		stream.writeInt(getLat());
		// long[32]
		stream.writeInt(getLon());
		// NewPower[32]
		stream.writeInt(mNewPowerMetric);
		// HeatConcentration[16] SatPercent[16]
		stream.writeInt(((int)(getHeCon()*100)&0xffff) | (((int)(getSatPercent()*100)&0xffff)<<16) );
		// raised RR[32]
		long traised = getRrCompressed();
		// Only the low 40 bits of the RR value are stored. Bits 0 to 31 go in this word and bits
		// 32 to 39 go in the low byte of the next word.
		stream.writeInt((int)traised);
		// raised rr[8] Pb[8] wbal[16]
		stream.writeInt(((int)(traised>>32)&0xff) | ((getPb()&0xff)<<8) | ((getWbalance()&0xffff)<<16) );
		// SusShiftRec[24]  bat%[8]
		stream.writeInt((getSusShiftRec()&0xffffff) | ((getBatPercent()&0xff)<<24) );
		// gsm%[8] radarShort[16] gpsAcc[8]
		stream.writeInt((getGsmSigPercent()&0xff) | ((getRadarShort()&0xffff)<<8) | ((getGpsAccuracy()&0xff)<<24) );

		// mLeftStartAngle[8] mLeftEndAngle[8] mLeftStartPeakAngle[8] mLeftEndPeakAngle[8]
		stream.writeInt((mLeftStartAngle&0xff) | ((mLeftEndAngle&0xff)<<8) | ((mLeftStartPeakAngle&0xff)<<16) | ((mLeftEndPeakAngle&0xff)<<24) );

		// mRightStartAngle[8] mRightEndAngle[8] mRightStartPeakAngle[8] mRightEndPeakAngle[8]
		stream.writeInt((mRightStartAngle&0xff) | ((mRightEndAngle&0xff)<<8) | ((mRightStartPeakAngle&0xff)<<16) | ((mRightEndPeakAngle&0xff)<<24) );

		// mLeftTorque[16] mRightTorque[16]
		stream.writeInt((mLeftTorque&0xffff) | ((mRightTorque&0xffff)<<16) );

		// mLeftPco[8] mRightPco[8] mTorqueBarycenter[10] mGpsSateliteCount[5] mStanding[1]
		stream.writeInt((mLeftPco&0xff) | ((mRightPco&0xff)<<8) | ((mTorqueBarycenter&0x03ff)<<16) | ((mGpsSateliteCount&0x01f)<<26) | (mStanding?Integer.MIN_VALUE :0)  );

		// mGroundContactTime[11] mStanceTime [9] mGroundContactBalance [12]
		stream.writeInt((mGroundContactTime&0x07ff) | ((mStanceTime&0x01ff)<<11) | ((mGroundContactBalance&0x0fff)<<20) );
		// mVerticleRatio[12] mStepLength [13] mWalking [1]
		stream.writeInt((mVerticleRatio&0x0fff) | ((mStepLength&0x01fff)<<12) | (mWalking?0x2000000:0) );
		// mAirSpeed[16] mVerticlOsc[16]
		stream.writeInt((RouteRecordItem.fromFloat(getAirSpeed())&0xffff) | ((RouteRecordItem.fromFloat(getVerticlOsc())&0xffff)<<16) );
		// mStrydFp[12] mStrydAp[8] mStrydLss[12]
		stream.writeInt((mStrydFp&0x0fff) | ((mStrydAp&0xff)<<12) | ((mStrydLss&0x0fff)<<20) );
		//mRadarDistance
		stream.writeLong(mRadarDistance);
		//mRadarSpeed
		stream.writeInt(mRadarSpeed);

		// Set only after every field has been written without an IOException.
		res = true;
	} catch (IOException e) {
		Logger.error("File error : data",e);
	}
	return res;
}

	@Override
	public String toString() {
		String res = "ts:"+mTimeStamp
				+" dist:"+mDistance
				+" speed:"+mSpeed
				+" hr:"+(int)mHr
				+" cad:"+mCadence
				+" power:"+(int)mPower
				+" alt:"+mAltitude
				+" Inc:"+mIncline
				+" Rate:"+mClimbRate
				+" Lat:"+mLat
				+" Lon:"+mLon
				+" Temp:"+mTemp
				+" Pb:"+(int)mPowerBalance
				+" NewPower:"+mNewPowerMetric
				+" HeCon:"+mHeCon
				+" SatPercent:"+mSatPercent
				+" Rr:"+mRrCompressed
				+" ShSus:"+mShiftSusRec
				+" AirSpeed:"+mAirSpeed
				+" wBalance:"+mWbalance
				+" mBatPercent:"+(int)mBatPercent
				+" mGsmSigPercent:"+(int)mGsmSigPercent
				+" mRadarShort:"+(int)mRadarShort
				+" mGpsAccuracy:"+(int)mGpsAccuracy
				+" mGpsSateliteCount:"+(int)mGpsSateliteCount

				+" mLeftStartAngle:"+(int)mLeftStartAngle
				+" mLeftEndAngle:"+(int)mLeftEndAngle
				+" mLeftStartPeakAngle:"+(int)mLeftStartPeakAngle
				+" mLeftEndPeakAngle:"+(int)mLeftEndPeakAngle

				+" mRightStartAngle:"+(int)mRightStartAngle
				+" mRightEndAngle:"+(int)mRightEndAngle
				+" mRightStartPeakAngle:"+(int)mRightStartPeakAngle
				+" mRightEndPeakAngle:"+(int)mRightEndPeakAngle

				+" mLeftTorque:"+(int)mLeftTorque
				+" mRightTorque:"+(int)mRightTorque

				+" mLeftPco:"+(int)mLeftPco
				+" mRightPco:"+(int)mRightPco

				+" mTorqueBarycenter:"+(int)mTorqueBarycenter
				+" mStanding:"+mStanding

				+" mVerticlOsc:"+mVerticlOsc

				+" mGroundContactTime:"+(int)mGroundContactTime
				+" mGroundContactBalance:"+(int)mGroundContactBalance
				+" mStanceTime:"+(int)mStanceTime
				+" mVerticleRatio:"+(int)mVerticleRatio

				+" mStepLength:"+(int)mStepLength

				+" mWalking :"+mWalking
				+" mStrydFp :"+(int)mStrydFp
				+" mStrydAp :"+(int)mStrydAp
				+" mStrydLss :"+(int)mStrydLss
				
				+" mRadarDistance :"+mRadarDistance
				+" mRadarSpeed :"+mRadarSpeed
				;
		return res;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		mTimeStamp = timeStamp;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int distance) {
		mDistance = distance;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
	}

	public float getAltitude() {
		return mAltitude;
	}

	public void setAltitude(float altitude) {
		mAltitude = altitude;
	}

	public short getHr() {
		return mHr;
	}

	public void setHr(short hr) {
		mHr = hr;
	}

	public void setHr(byte hr) {
		mHr = hr;
	}

	public short getCadence() {
		// Cadence at or below 5 is reported as 0. Above 5 the value is truncated, so 5.9 reads as
		// 5.
		if (mCadence > 5.0f) {
			return (short) mCadence;
		}
		return 0;
	}

	public float getCadenceFloat() {
		return mCadence;
	}

	public void setCadence(byte cadence) {
		mCadence = cadence;
	}

	public void setCadence(short cadence) {
		mCadence = cadence;
	}
	
	public void setCadence(float cadence) {
		mCadence = cadence;
	}

	public float getIncline() {
		return mIncline;
	}

	public float getInclineAngle() {
		// Treats incline as rise per 100 of run and returns the angle in radians. For example, 10
		// gives about 0.0997.
		return (float) Math.atan2(mIncline,100.0f);
	}

	public void setIncline(float incline) {
		mIncline = incline;
	}

	public float getClimbRate() {
		return mClimbRate;
	}

	public void setClimbRate(float climbRate) {
		mClimbRate = climbRate;		
	}

	public int getLat() {
		return mLat;
	}

	public void setLat(int lat) {
		mLat = lat;
	}

	public int getLon() {
		return mLon;
	}

	public void setLon(int lon) {
		mLon = lon;	
	}

	public short getPower() {
		return mPower;
	}

	public void setPower(short power) {
		mPower = power;
	}

	public float getTemp() {
		return mTemp;
	}

	public float getPlotTemp() {
		// Values of -999 or below mark a missing temperature reading.
		if (mTemp > -999.0f) return mTemp;
		return 15.0f; // default when no temperature is recorded
	}

	public void setTemp(float temp) {
		mTemp = temp;
	}
	
	public float getHeCon() {
		return mHeCon;
	}

	public void setHeCon(float heconc) {
		mHeCon = heconc;
	}
	
	public float getSatPercent() {
		return mSatPercent;
	}

	public void setSatPercent(float satt) {
		mSatPercent = satt;
	}
	
	public short getPb() {
		// A low byte of 0xff means no balance and reads as 50. If bit 7 is set, the low 7 bits are
		// the other side's share, so 0x80|40 (168) reads as 60. A negative result also falls back
		// to 50.
		short res = 50;
		short pbt = mPowerBalance;
		if ((pbt&0xff) == 0xff) pbt = 50;
		else {
			if ((pbt&0x80) == 0x80) {
				pbt = (short) (100-(pbt&0x7f));
			}
		}
		if (pbt >=0) {
			res = pbt;
		}
		return res;
	}
	
	public short getPbRaw() {
		return mPowerBalance;
	}

	public void setPb(short pb) {
		mPowerBalance = pb;
	}

	public	int getRawNewPowerMetric() {
		return mNewPowerMetric;
	}
	
	public float getLeftTorqueEffectiveness() {
		float res = -1.0f;
		// Values are in half-percent units, so 180 reads as 90.0. A byte of 254 or 255 means no
		// value and returns -1.
		int nps = mNewPowerMetric & 0xff;
		if  (nps < 254) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	public float getRightTorqueEffectiveness() {
		float res = -1.0f;
		int nps = (mNewPowerMetric>>8) & 0xff;
		if  (nps < 254) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	/**
	 * Byte 2 holds the combined value only when the top byte is 254. In that case the top byte is
	 * a flag, not a right-side value.
	 */
	public float getCombinedPedalSmoothness() {
		float res = -1.0f;
		int nps = (mNewPowerMetric>>16) & 0xff;
		if  ((nps < 255) &&
			(((mNewPowerMetric>>24) & 0xff) == 254)) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	/**
	 * Byte 2 is read as the left value only when the top byte is not the combined flag 254.
	 */
	public float getLeftPedalSmoothness() {
		float res = -1.0f;
		int nps = (mNewPowerMetric>>16) & 0xff;
		if  ((nps < 255) &&
			(((mNewPowerMetric>>24) & 0xff) != 254)) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	/**
	 * In the top byte, 254 is the combined flag and 255 means no value; both return -1.
	 */
	public float getRightPedalSmoothness() {
		float res = -1.0f;
		int nps = (mNewPowerMetric>>24) & 0xff;
		if  ((nps < 255) &&
			(nps != 254)) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	public int getSusShiftRec() {
		return mShiftSusRec;
	}
	
	/*
	 * 0-6   fork damping
	 * 7     fork auto
	 * 8-14  shock damping
	 * 15    shock auto
	 * 16-20 rear gear
	 * 21-23 front gear
	 */

	public int getForkDamping() {
		return (mShiftSusRec & 0x007F);
	}
	
	public int getForkAuto() {
		return ((mShiftSusRec >> 7) & 1);
	}
	
	public int getShockDamping() {
		return ((mShiftSusRec >> 8) & 0x007F);
	}
	
	public int getShockAuto() {
		return ((mShiftSusRec >> 15) & 1);
	}
	
	public void setForkDamping(int fork) {
		mShiftSusRec = (mShiftSusRec & 0xffffff80) | (fork & 0x0000007f);
	}
	
	public void setForkAuto(int auto) {
		mShiftSusRec = (mShiftSusRec & 0xffffff7f) | ((auto & 1)<<7);
	}
	
	public void setShockDamping(int shock) {
		mShiftSusRec = (mShiftSusRec & 0xffff807f) | ((shock & 0x007f)<<8);
	}
	
	public void setShockAuto(int auto) {
		mShiftSusRec = (mShiftSusRec & 0xffff7fff) | ((auto & 1)<<15);
	}
	
	/**
	 * When all of bits 16 to 23 are set (255), there is no gear data, and the rear and front gear
	 * getters should not be trusted.
	 */
	public boolean isGearAvalible() {
		return ((mShiftSusRec >> 16) & 0xff) != 255;
	}
	
	public int getRearGear() {
		return ((mShiftSusRec >> 16) & 0x1f);
	}
	
	public int getFrontGear() {
		return ((mShiftSusRec >> 21) & 7);
	}
	
	public int getCombinedGear() {
		// Gears are zero-based, so each is offset by one before multiplying. For example, rear 3
		// and front 1 give 4 * 2 = 8.
		return (getRearGear() + 1) * (getFrontGear() + 1);
	}
	
	public void setGears(int rear, int front) {
		mShiftSusRec = (mShiftSusRec & 0xff00ffff) | (((rear << 5 | front) & 0xff) << 16);
	}
	
	public void setRearGear(int gear) {
		mShiftSusRec = (mShiftSusRec & 0xffe0ffff) | ((gear & 0x1f)<<16);
	}
	
	public void setFrontGear(int gear) {
		mShiftSusRec = (mShiftSusRec & 0xff1fffff) | ((gear & 7)<<21);
	}
	
	public long getRrCompressed() {
		return mRrCompressed;
	}

	public float getWindSpeed() {
		// Positive when ground speed exceeds air speed.
		return (mSpeed-mAirSpeed);
	}
	
	public float getAirSpeed() {
		return mAirSpeed;
	}

	public int getWbalance() {
		return mWbalance;
	}

	public void setAirSpeed(float s) {
		mAirSpeed = s;
	}
	
	public void setWbalance(int bal) {
		mWbalance = bal;
	}
	
    public byte getBatPercent() {
		return mBatPercent;
	}
	
    public byte getGsmSigPercent() {
		return mGsmSigPercent;
	}

    public short getRadarShort() {
		return mRadarShort;
	}

    public short getGpsAccuracy() {
		return mGpsAccuracy;
	}

    public byte getGpsSatelliteCount() {
		return mGpsSateliteCount;
	}
    
    public int getRadarThreatCount() {
		return (mRadarShort & 0xf);
	}

    public int getRadarThreatDistance(int thread) {
		// Each threat uses one byte of the 64-bit field, so thread indexes run from 0 to 7.
		return  (int) ((mRadarDistance >> (8*thread)) & 0xff);
	}

    public float getRadarThreatSpeed(int thread) {
		// Each threat uses one 4-bit nibble, and the nibble is scaled by 3.04. For example, nibble
		// 5 reads as 15.2. The 32-bit field holds threats 0 to 7.
		return  (((mRadarSpeed >> (4*thread)) & 0x0f)*3.04f);
	}
    
    public void setRadarThreatDistance(int thread,int distance) {
		// The 0xffL literal keeps the shift in 64 bits. With an int literal the shift count wraps
		// modulo 32, so threats 4 to 7 would land on the wrong bytes.
		long mask = 0xffL<<(8*thread);
		long cl = mRadarDistance & ~mask;
		mRadarDistance = cl | ((long)(distance & 0xff)<< (8*thread));
	}
}
