package com.welmelio.routematch;

import com.welmelio.android.ipbike.data.RrRecord;

public class RouteRecordItem{

	private static final int IPP_HEADER_SIZE_OLD = 4;
	private static final int IPP_HEADER_SIZE_NEW = 12;


	protected int	mTimeStamp;
	protected int	mDistance;
	protected float	mSpeed;
	protected float mAltitude;
	protected short	mHr;			// hr beats per minute
	protected float	mCadence;		// cadence RPM
	protected short	mPower;
	protected float	mIncline;
	protected float mClimbRate;
	protected int	mLat;
	protected int	mLon;
	protected float	mTemp;			// ambient temperature, -999 or below means no reading
	protected int	mNewPowerMetric;// four byte sized values, -1 when not set
	protected float mHeCon;			// heart efficency
	protected float mSatPercent;	// saturation
	protected long	mRrCompressed;	// compressed rr, expanded through RrRecord
	protected int	mShiftSusRec;	// shift and suspension values, -1 when not set
	protected float	mAirSpeed;
	protected int	mWbalance;		// W'bal
	protected byte	mBatPercent;	// Battery percent
	protected byte	mGsmSigPercent;	// GSM signal percent

	protected short mRadarShort; //short byte bits 0-3 threat count bits 4-11 closest distance bits 12-15 speed of threat
	protected short mGpsAccuracy;
	protected byte mGpsSateliteCount;

	// cycling dynamics
	// 0-255 maps to 0-360 degrees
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
	// 0-511 maps to 0-360 degrees
	protected short mTorqueBarycenter;
	protected boolean mStanding;

	// running dynamics
	protected float mVerticlOsc;
	protected short mGroundContactTime;
	// in 1/32 units
	protected short mGroundContactBalance;
	// in 1/4 units
	protected short mStanceTime;
	// in 1/32 units
	protected short mVerticleRatio;
	protected short mStepLength;
	protected boolean mWalking;

	// stryd
	protected short mStrydFp;
	protected short mStrydAp;
	protected short mStrydLss; // leg spring stiffness in units of 0.125



	// per threat distances, packed
	protected long mRadarDistance;
	// 4 bits of speed per threat, threat i at bit i*4
	protected int mRadarSpeed;

	public static int getIppHeaderSize(int version) {
		// Version 11 onward has a 12-byte header. Every lower version, including zero or negative,
		// gets 4.
		if( version >= 11) {
			return IPP_HEADER_SIZE_NEW;
		} else {
			return IPP_HEADER_SIZE_OLD;
		}
	}

	public static int getIppRecordSize(int version) {
		switch (version) {
			case 1: return 28;
			case 2:
			case 3: return 36;
			case 4: return 40;
			case 5: return 44;
			case 6: return 48;
			case 7: return 52;
			case 8: return 56;
			case 9: return 60;
			case 10: return 64;
			case 11: return 80;
			case 12: return 96;
		}
		// Any other version, including 0 and anything above 12, gets version 11's 80-byte size.
		return 80;
	}

	/*
	 * bits 0-3 threat count
	 * bits 4-11 closest distance
	 * bits 12-15 speed of threat
	 */
	public void setRadarShort(int count, int distance, float speed) {
		// Speed is stored in truncated steps of 3.04, so 30.4 gives 10. Only four bits are kept,
		// so a step count of 16 wraps to 0. Distance keeps eight bits and count keeps four.
		int speed_s = (int)(speed / 3.04f);
		mRadarShort =  (short)((speed_s & 0xf) <<12);
		mRadarShort |= (short)((distance & 0xff) << 4);
		mRadarShort |= (short)(count & 0xf);
	}

	public void setRadarThreatSpeed(int threat, float speed) {
		// The threat index must be 0-7. Eight nibbles fill all 32 bits, and Java keeps only the
		// low five bits of an int shift count, so threat 8 would land on threat 0's bits.
		int shift = threat * 4;
		int speed_s = (int)(speed / 3.04f);
		int test = (speed_s & 0xf) << shift;
		// Only this threat's nibble is cleared before the new one is ORed in, so the other
		// threats' speeds are kept.
		mRadarSpeed = test | (mRadarSpeed & ~(0xf << shift));
	}

	public float getLeftStartAngle() {
		// 0-255 scales to 0-360, so 64 gives 90.0 and 255 gives about 358.6.
		return (mLeftStartAngle * 360.0f)/256.0f;
	}

	public float getLeftEndAngle() {
		return (mLeftEndAngle * 360.0f)/256.0f;
	}

	public float getLeftStartPeakAngle() {
		return (mLeftStartPeakAngle * 360.0f)/256.0f;
	}

	public float getLeftEndPeakAngle() {
		return (mLeftEndPeakAngle * 360.0f)/256.0f;
	}

	public float getRightStartAngle() {
		return (mRightStartAngle * 360.0f)/256.0f;
	}

	public float getRightEndAngle() {
		return (mRightEndAngle * 360.0f)/256.0f;
	}

	public float getRightStartPeakAngle() {
		return (mRightStartPeakAngle * 360.0f)/256.0f;
	}

	public float getRightEndPeakAngle() {
		return (mRightEndPeakAngle * 360.0f)/256.0f;
	}

	public float getLeftTorque() {
		// Read as unsigned 16 bits in 1/32 units, so 320 gives 10.0 and a raw -32768 gives 1024.0.
		return ((int)mLeftTorque & 0xffff) / 32.0f;
	}

	public float getRightTorque() {
		return ((int)mRightTorque & 0xffff) / 32.0f;
	}

	public byte getLeftPco() {
		return mLeftPco;
	}

	public byte getRightPco() {
		return mRightPco;
	}
	public float getTorqueBarycenter() {
		// 0-511 scales to 0-360, so 256 gives 180.0.
		return (mTorqueBarycenter * 360)/512.0f;
	}

	public byte getStanding() {
		return (byte)((mStanding)?1:0);
	}

	public float getVerticlOsc() {
		return mVerticlOsc;
	}

	public short getGroundContactTime() {
		return mGroundContactTime;
	}

	public float getGroundContactBalance() {
		// Units are 1/32, so 1600 gives 50.0.
		return mGroundContactBalance / 32.0f;
	}

	public float getStanceTime() {
		// Units are 1/4, so 10 gives 2.5.
		return mStanceTime / 4.0f;
	}

	public float getVerticleRatio() {
		return mVerticleRatio / 32.0f;
	}

	public float getStepLength() {
		return (float) mStepLength;
	}

	public byte getWalking() {
		return (byte)((mWalking)?1:0);
	}

	// stryd
	public short getStrydFp() {
		return mStrydFp;
	}

	public short getStrydAp() {
		return mStrydAp;
	}

	public float getStrydLss() {
		// Units are 0.125, so 80 gives 10.0.
		return mStrydLss / 8.0f ;
	}

	static float[] sRRs = null;
	static int sRrIn = 0;
	static int sRrOut = 0;
	static int sRrCount = 0;
	static float sInRrOffset = 0.0f;
	static float sOutRrOffset = 0.0f;
	static int sErrorCount = 0;
	static int sRecordCount = 0;
	static protected RrRecord sRrRec = new RrRecord();

	static public void resetRrPatching() {
		// This resets static state shared by every instance, with a 16-slot buffer of zeros.
		sRRs = new float[16];
		for(int i=0;i< 16;++i) {
			sRRs[i] = (float)0.0;
		}
		sRrIn = 0;
		sRrOut = 0;
		sRrCount = 0;
		sInRrOffset = 0.0f;
		sOutRrOffset = 0.0f;
		sErrorCount = 0;
		sRecordCount = 0;
	}

	// this builds a summary string from the compressed rr values
	public String getRrString(){
		// Decodes into the one static sRrRec, so each call overwrites the previous decode.
		sRrRec.setFromCompressed(mRrCompressed);
		return sRrRec.getString();
	}

	// this builds a csv string from the compressed rr values
	public String getRrCsvString(){
		sRrRec.setFromCompressed(mRrCompressed);
		return sRrRec.getCsvString();
	}

	public float getGearing(){
		// Cadence of 5 or less returns 0, which also avoids dividing by zero. Speed 30 at cadence
		// 90 gives 20.
		if ( mCadence > 5.0f) {
			return mSpeed * 60.0f / mCadence;
		}
		return 0.0f;
	}

	public boolean gotCyclingDynamics() {
		// All-zero fields mean no cycling dynamics data. Any nonzero field, or standing, counts as
		// present.
		boolean result = (mLeftStartAngle != 0) | (mLeftEndAngle != 0) |
				(mLeftStartPeakAngle != 0) | (mLeftEndPeakAngle != 0) |
				(mRightStartAngle != 0) | (mRightEndAngle != 0) |
				(mRightStartPeakAngle != 0) | (mRightEndPeakAngle != 0) |
				(mLeftTorque != 0) | (mRightTorque != 0) |
				(mLeftPco != 0) | (mRightPco != 0) |
				(mTorqueBarycenter != 0) | mStanding;
		return result;
	}

	public boolean gotPowerPhase() {
		boolean result = (mLeftStartAngle != 0) | (mLeftEndAngle != 0) |
				(mLeftStartPeakAngle != 0) | (mLeftEndPeakAngle != 0) |
				(mRightStartAngle != 0) | (mRightEndAngle != 0) |
				(mRightStartPeakAngle != 0) | (mRightEndPeakAngle != 0);
		return result;
	}

	public boolean gotPedalCenterOffset() {
		boolean result = (mLeftPco != 0) | (mRightPco != 0);
		return result;
	}

	public boolean gotRiderPosition() {
		return mStanding;
	}

	public boolean gotTorqueBarycenter() {
		return mTorqueBarycenter != 0;
	}

	public boolean gotRunningDynamics() {
		// All-zero fields mean no running dynamics data. Any nonzero field, or walking, counts as
		// present.
		boolean result = (mVerticlOsc != 0) |
				(mGroundContactTime != 0) |
				(mGroundContactBalance != 0) |
				(mStanceTime != 0) |
				(mVerticleRatio != 0) |
				(mStepLength != 0) |
				mWalking;
		return result;
	}

	public boolean gotStryd() {
		boolean result = (mStrydFp != 0) |
				(mStrydAp != 0) |
				(mStrydLss != 0) ;
		return result;
	}

	/**
	 * Folds new_rec into this record, mostly as the mean of each field; new_rec is only read.
	 * Integer means truncate toward zero, so 5 and 8 give 6. The standing and walking flags are
	 * ORed.
	 */
	public void merge( RouteRecordItem new_rec) {
		mTimeStamp = (mTimeStamp + new_rec.mTimeStamp) / 2;
		mDistance = (mDistance + new_rec.mDistance) / 2;
		mSpeed = (mSpeed + new_rec.mSpeed) / 2.0f;
		mAltitude = (mAltitude + new_rec.mAltitude) / 2.0f;
		mHr = (short) ((mHr + new_rec.mHr) / 2);
		mCadence = (mCadence + new_rec.mCadence) / 2.0f;
		mPower = (short) ((mPower + new_rec.mPower) / 2);
		mIncline = (mIncline + new_rec.mIncline) / 2.0f;
		mClimbRate = (mClimbRate + new_rec.mClimbRate) / 2.0f;
		mLat = (mLat + new_rec.mLat) / 2;
		mLon = (mLon + new_rec.mLon) / 2;

		// Skip missing temperatures
		if( (mTemp > -999.0f) && (new_rec.mTemp > -999.0f)) {
			// A value of -999 or below means no reading. Average only when both records have one,
			// take new_rec's when only it has one, and otherwise keep this record's value.
			mTemp = (mTemp + new_rec.mTemp) / 2.0f;
		} else if (new_rec.mTemp > -999.0f) {
			mTemp = new_rec.mTemp;
		}

		// Power Balance
		setPb((short) ((getPb() + new_rec.getPb()) / 2));

		// New Power Metrics, averaged byte by byte unless a byte is 254 or more
		if( (mNewPowerMetric != -1) && (new_rec.mNewPowerMetric != -1)) {

			// A value of -1 marks the metric as unset. Bytes are averaged only when both records
			// are set. If only new_rec is set it is copied, and if only this one is set it is
			// kept.
			int acum = 0;
			for( int i=0;i<4;++i) {
				int step = i*8;
				int a = (mNewPowerMetric>>step) & 0xff;
				int b = (new_rec.mNewPowerMetric>>step) & 0xff;
				// A byte of 254 or 255 in either record leaves this record's byte unchanged. For
				// example, 100 and 120 give 110, while 255 stays 255 whatever the other byte is.
				if ((a<254) && (b<254)) {
					a = (a + b) / 2;
				}
				acum |= a << step;
			}
			mNewPowerMetric = acum;
		} else if(new_rec.mNewPowerMetric != -1){
			mNewPowerMetric = new_rec.mNewPowerMetric;
		}

		// Heart efficency
		mHeCon = (mHeCon + new_rec.mHeCon) / 2.0f;

		// Saturation
		mSatPercent = (mSatPercent + new_rec.mSatPercent) / 2.0f;

		// A value of -1 marks the field as unset. Suspension values are averaged only when both
		// records are set. Gears are averaged only when both records report gears; otherwise this
		// record's gears stay.
		if( (mShiftSusRec != -1) && (new_rec.mShiftSusRec != -1)){
			setForkDamping((getForkDamping() +  new_rec.getForkDamping())/2);
			setForkAuto((getForkAuto() +  new_rec.getForkAuto())/2);
			setShockDamping((getShockDamping() +  new_rec.getShockDamping())/2);
			setShockAuto((getShockAuto() +  new_rec.getShockAuto())/2);

			if( isGearAvalible() && new_rec.isGearAvalible()) {
				setRearGear((getRearGear() +  new_rec.getRearGear())/2);
				setFrontGear((getFrontGear() +  new_rec.getFrontGear())/2);
			}
		} else if(new_rec.mShiftSusRec != -1){
			mShiftSusRec = new_rec.mShiftSusRec;
		}

		mAirSpeed = (mAirSpeed + new_rec.mAirSpeed) / 2.0f;

		mWbalance = (mWbalance + new_rec.mWbalance) / 2;
		mBatPercent = (byte) ((mBatPercent + new_rec.mBatPercent) / 2);
		mGsmSigPercent = (byte) ((mGsmSigPercent + new_rec.mGsmSigPercent) / 2);

		// Merged only when both summaries are nonzero; a zero on either side leaves this record's
		// value. The averaged speed goes back through setRadarShort, so it is truncated to 3.04
		// steps again.
		if ((mRadarShort != 0) && (new_rec.mRadarShort != 0)) {
			setRadarShort((getRadarThreatCount() + new_rec.getRadarThreatCount()) / 2,
					(getRadarThreatDistance(0) + new_rec.getRadarThreatDistance(0)) / 2,
					(getRadarThreatSpeed(0) + new_rec.getRadarThreatSpeed(0)) / 2.0f);
		}

		// Per-threat distances are averaged only when both records have some nonzero distance.
		if((mRadarDistance!=0)&&(new_rec.mRadarDistance!=0)) {
			for(int i=0; i<8;++i) {
				setRadarThreatDistance(i,(getRadarThreatDistance(i)+new_rec.getRadarThreatDistance(i))/2);
			}
		}

		if((mRadarSpeed!=0)&&(new_rec.mRadarSpeed!=0)) {
			for(int i=0; i<8;++i) {
				setRadarThreatSpeed(i,(getRadarThreatSpeed(i)+new_rec.getRadarThreatSpeed(i))/2.0f);
			}
		}

		mGpsAccuracy = (short) ((mGpsAccuracy + new_rec.mGpsAccuracy) / 2);
		mGpsSateliteCount = (byte) ((mGpsSateliteCount + new_rec.mGpsSateliteCount) / 2);

		mLeftStartAngle =  (short) ((mLeftStartAngle + new_rec.mLeftStartAngle) / 2);
		mLeftEndAngle =  (short) ((mLeftEndAngle + new_rec.mLeftEndAngle) / 2);
		mLeftStartPeakAngle =  (short) ((mLeftStartPeakAngle + new_rec.mLeftStartPeakAngle) / 2);
		mLeftEndPeakAngle =  (short) ((mLeftEndPeakAngle + new_rec.mLeftEndPeakAngle) / 2);
		mRightStartAngle =  (short) ((mRightStartAngle + new_rec.mRightStartAngle) / 2);
		mRightEndAngle =  (short) ((mRightEndAngle + new_rec.mRightEndAngle) / 2);
		mRightStartPeakAngle =  (short) ((mRightStartPeakAngle + new_rec.mRightStartPeakAngle) / 2);
		mRightEndPeakAngle =  (short) ((mRightEndPeakAngle + new_rec.mRightEndPeakAngle) / 2);

		mLeftTorque =  (short) ((mLeftTorque + new_rec.mLeftTorque) / 2);
		mRightTorque =  (short) ((mRightTorque + new_rec.mRightTorque) / 2);

		mLeftPco =  (byte) ((mLeftPco + new_rec.mLeftPco) / 2);
		mRightPco =  (byte) ((mRightPco + new_rec.mRightPco) / 2);

		mTorqueBarycenter =  (short) ((mTorqueBarycenter + new_rec.mTorqueBarycenter) / 2);

		mStanding = this.mStanding || new_rec.mStanding;

		mVerticlOsc =  (short) (((int)mVerticlOsc + (int)new_rec.mVerticlOsc) / 2);
		mGroundContactTime =  (short) ((mGroundContactTime + new_rec.mGroundContactTime) / 2);
		mGroundContactBalance =  (short) ((mGroundContactBalance + new_rec.mGroundContactBalance) / 2);
		mStanceTime =  (short) ((mStanceTime + new_rec.mStanceTime) / 2);
		mVerticleRatio =  (short) ((mVerticleRatio + new_rec.mVerticleRatio) / 2);
		mStepLength =  (short) ((mStepLength + new_rec.mStepLength) / 2);

		mWalking = mWalking | new_rec.mWalking;

		// stryd
		mStrydFp =  (short) ((mStrydFp + new_rec.mStrydFp) / 2);
		mStrydAp =  (short) ((mStrydAp + new_rec.mStrydAp) / 2);
		mStrydLss =  (short) ((mStrydLss + new_rec.mStrydLss) / 2);

	}
}
