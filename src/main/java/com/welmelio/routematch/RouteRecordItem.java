package com.welmelio.routematch;

import com.welmelio.android.ipbike.data.RrRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteRecordItem  {
	/**
	 * Static state below is shared by every instance rather than held per record.
	 */
	private static final Logger Logger = LoggerFactory
			.getLogger(RouteRecordItem.class);

	public static final float BAD_TEMP = -999f;
	public static final float PLOT_DEFAULT_TEMP = 15.0f;
	private static final int MIN_CADENCE = 5;

	protected static long sys_start_time = 0;
	/**
	 * Stays null until a start time is set; clearStartTime returns it to null.
	 */
	protected static Long sStartTime = null;

	protected static RrRecord sRrRec = new RrRecord();
	static float [] sRRs = null;
	static int sRrIn = 0;
	static int sRrOut = 0;
	static int sRrCount = 0;
	static float sInRrOffset = 0;
	static float sOutRrOffset = 0;

	static int sErrorCount = 0;
	static int sRecordCount = 0;

	protected  int mTimeStamp;
	
	protected  int mDistance;
	protected  float mSpeed;
	protected  float mAltitude;
	protected  short mHr;
	protected  float mCadence;
	protected  short mPower;
	protected  float mIncline;
	protected  float mClimbRate;

	protected  int mLat;
	protected  int mLon;

	protected  float mTemp;
	
	protected  short mPowerBalance;
	protected  int mNewPowerMetric;
	protected  float mHeCon;
	protected  float mSatPercent;
	protected  long mRrCompressed;
	protected  int mShiftSusRec;
	protected  float mAirSpeed;
	protected  int mWbalance;
	protected  byte mBatPercent;
	protected  byte mGsmSigPercent;
	protected  short mRadarShort;
	protected  short mGpsAccuracy;
	protected  byte mGpsSateliteCount;

	protected  short mLeftStartAngle;
	protected  short mLeftEndAngle;
	protected  short mLeftStartPeakAngle;
	protected  short mLeftEndPeakAngle;
	protected  short mRightStartAngle;
	protected  short mRightEndAngle;
	protected  short mRightStartPeakAngle;
	protected  short mRightEndPeakAngle;

	protected  short mLeftTorque;
	protected  short mRightTorque;
	protected  byte mLeftPco;
	protected  byte mRightPco;
	protected  short mTorqueBarycenter;

	protected  boolean mStanding;

	protected  float mVerticlOsc;
	protected  short mGroundContactTime;
	protected  short mGroundContactBalance;
	protected  short mStanceTime;
	protected  short mVerticleRatio;
	protected  short mStepLength;
	protected  boolean mWalking;
	protected  short mStrydFp;
	protected  short mStrydAp;
	protected  short mStrydLss;

	protected  long mRadarDistance;
	protected  int mRadarSpeed;

	// converts a half precision float held in a short to a float
	public static float toFloat( short s ) {
		int mant = s & 0x03ff;
		int exp = s & 0x7c00;
		if (exp == 0x7c00) {
			// Inf or NaN
			exp = 0x3fc00;
		} else {
			// The exponent a denormal would have before normalising; each left shift of the
			// mantissa below lowers it by one step of 0x400.
			int normExp = 0x1c400;
			if (exp != 0) {
				// Moves the exponent from the half bias of 15 to the float bias of 127: (127 - 15)
				// << 10 = 0x1c000, still aligned with the half exponent field.
				exp += 0x1c000;
				if (mant == 0 && exp > 0x1c400) {
					return Float.intBitsToFloat(((s & 0x8000) << 16) | (exp << 13) | 0x3ff);
				}
			} else if (mant != 0) {
				// denormalised, normalise it
				do {
					mant <<= 1;
					normExp -= 0x400;
				} while ((mant & 0x400) == 0);
				mant &= 0x3ff;
				exp = normExp;
			}
		}
		return Float.intBitsToFloat(((s & 0x8000) << 16) | ((mant | exp) << 13));
	}

	// converts a float to half precision bits held in the low 16 bits of the int
	public static int fromFloat( float type ) {
	    int bits = Float.floatToIntBits( type );
	    int sign = (bits >>> 16) & 0x8000;
	    int val = 0x7fffffff & bits;
	    // Adds half of the lowest kept bit (bit 13) so the shift by 13 rounds to nearest instead
	    // of truncating.
	    int rounded = val + 0x1000;

	    // 0x47800000 is 65536.0f, which lies past the largest finite half value of 65504.
	    if (rounded >= 0x47800000) {
	        if (val >= 0x47800000) {
	            if (rounded < 0x7f800000) {
	                // too large, Inf
	                return sign | 0x7c00;
	            }
	            // Inf or NaN
	            return sign | 0x7c00 | ((bits & 0x007fffff) >>> 13);
	        }
	        // rounding overflowed, clamp to max value
	        return sign | 0x7bff;
	    }
	    // 0x38800000 is 2^-14, the smallest normal half; from here the result is a normal half.
	    if (rounded >= 0x38800000) {
	        // Rebiases by (127 - 15) << 23 = 0x38000000. For example, 1.0f = 0x3f800000 gives
	        // 0x07800000 >>> 13 = 0x3c00.
	        return sign | ((val - 0x38000000) >>> 13);
	    }
	    // 0x33000000 is 2^-25; anything below it rounds to zero in half precision, keeping the
	    // sign.
	    if (rounded < 0x33000000) {
	        // too small, signed zero
	        return sign;
	    }
	    // denormalised result
	    int exp = val >>> 23;
	    // Restores the hidden leading bit, adds a rounding bit, then shifts right far enough to
	    // form a denormal half.
	    return sign | ((((bits & 0x007fffff) | 0x00800000) + (0x00800000 >>> (exp - 102))) >>> (126 - exp));
	}

	public static short shortFromFloat( float value ) {
		// Only the low 16 bits survive, so a result with the sign bit 0x8000 set becomes a
		// negative short.
		return (short) fromFloat(value);
	}
	
	/*
	 * The ipp file header format
	 * integer file identifier matched against IPP_FILE_IDENTIFIER
	 * long start time
	 */
	public static final int IPP_FILE_IDENTIFIER = 431083008;
	static final int IPP_FILE_VERSION = 12;

	public static boolean writeIppHeader(DataOutputStream os,long startTime) {
		boolean retVal = true;
		try {
			// The identifier's low byte is zero, so the version goes into that byte. A version of
			// 256 or more would corrupt the identifier check on read.
			os.writeInt(IPP_FILE_IDENTIFIER | IPP_FILE_VERSION);
			os.writeLong(startTime);
		} catch (IOException e) {
			Logger.error("WriteIppHeader File IO error", e);
			retVal = false;
		} 
		return retVal;
	}
	
	// read the ipp header returns the verion or -1 for error
	public static int readIppHeaderVersion(DataInputStream is) {
		// Stays -1 on a mismatched identifier or an IO error.
		int version = -1;

		try {
			int firstTag = is.readInt();
			// Only the upper 24 bits must match; any version in the low byte is accepted here.
			if ((firstTag & 0xffffff00) == IPP_FILE_IDENTIFIER) {
				version = firstTag & 0x000000ff;
			} else {
				Logger.error("IppActivity loadFromIppFile first tag mismatch :{}", firstTag);
			}
		} catch (IOException e) {
			Logger.error("readIppHeaderVersion IOException",e);
		}
		return version;
	}

	// read the ipp header start time stamp, assumes the identifier int has already been read
	public static long readIppHeaderTimeStamp(DataInputStream is) {
		// Returns -1 on an IO error, which cannot be told apart from a stored start time of -1.
		long retVal = -1;
		try {
			retVal = is.readLong();
		} catch (IOException e) {
			Logger.error("readIppHeaderTimeStamp IOException",e);
		}
		return retVal;
	}

	public static int getIppHeaderSize() {
		return getIppHeaderSize(IPP_FILE_VERSION);
	}

	public static int getIppRecordSize() {
		return getIppRecordSize(IPP_FILE_VERSION);
	}

	public static void clearStartTime(){
		sStartTime = null; 
	}
	

	public RouteRecordItem() {
		reset();
	}

	public void setRecordItem(int timeStamp,int distance,float speed,float altitude,short hr,short cadence,short power,float gradient,float climbRate,int lat,int lon,float temp,short powerBalance,int newPowerMetric) {
		// Resets first so fields this overload does not take keep their defaults, not values from
		// an earlier record.
		reset();
		
		mTimeStamp = timeStamp;
		mDistance = distance;
		mSpeed = speed;
		mAltitude = altitude;
		mHr = hr;
		mCadence = cadence;
		mPower = power;
		mIncline = gradient;
		mClimbRate = climbRate;

		mLat = lat;
		mLon = lon;

		mTemp = temp;
		
		mPowerBalance = powerBalance;
		mNewPowerMetric = newPowerMetric;
		validateAngles();
	}

	public void setRecordItem(int timeStamp, int distance, float speed,
			float altitude, short hr, float cadence, short power,
			float gradient, float climbRate, int lat, int lon, float temp,
			short powerBalance, int newPowerMetric, float heCon,
			float satPercent, long rrCompressed, int shiftSusRec,
			float airSpeed, int wbalance, byte batPercent, byte gsmSigPercent, short radarShort,short gpsAccuracy,byte gpsSateliteCount,
			short leftStartAngle, short leftEndAngle, short leftStartPeakAngle,
			short leftEndPeakAngle, short rightStartAngle,
			short rightEndAngle, short rightStartPeakAngle,
			short rightEndPeakAngle,
			short leftTorque, short rightTorque, byte leftPco, byte rightPco,
			short torqueBarycenter,
			boolean standing,
			float verticlOsc, short groundContactTime,
			short groundContactBalance, short stanceTime,
			short verticleRatio, short stepLength,
			boolean walking, short strydFp, short strydAp, short strydLss,long radarDistance,int radarSpeed) {
		reset();
		mTimeStamp = timeStamp;
		mDistance = distance;
		mSpeed = speed;
		mAltitude = altitude;
		mHr = hr;
		mCadence = cadence;
		mPower = power;
		mIncline = gradient;
		mClimbRate = climbRate;

		mLat = lat;
		mLon = lon;

		mTemp = temp;
		
		mPowerBalance = powerBalance;
		mNewPowerMetric = newPowerMetric;
		mHeCon = heCon;
		mSatPercent = satPercent;
		mRrCompressed = rrCompressed;
		mShiftSusRec = shiftSusRec;
		mAirSpeed = airSpeed;
		mWbalance = wbalance;
		mBatPercent = batPercent;
		mGsmSigPercent = gsmSigPercent;
		mRadarShort = radarShort;
		mGpsAccuracy = gpsAccuracy;
		mGpsSateliteCount = gpsSateliteCount;

		mLeftStartAngle = leftStartAngle;
		mLeftEndAngle = leftEndAngle;
		mLeftStartPeakAngle = leftStartPeakAngle;
		mLeftEndPeakAngle = leftEndPeakAngle;
		mRightStartAngle = rightStartAngle;
		mRightEndAngle = rightEndAngle;
		mRightStartPeakAngle = rightStartPeakAngle;
		mRightEndPeakAngle = rightEndPeakAngle;
		
		mLeftTorque = leftTorque;
		mRightTorque = rightTorque;
		mLeftPco = leftPco;
		mRightPco = rightPco;
		mTorqueBarycenter = torqueBarycenter;
		mStanding = standing;
		
		mVerticlOsc = verticlOsc;
		mGroundContactTime = groundContactTime;
		mGroundContactBalance = groundContactBalance;
		mStanceTime = stanceTime;
		mVerticleRatio = verticleRatio;
		mStepLength = stepLength;
		mWalking = walking;
		mStrydFp = strydFp;
		mStrydAp = strydAp;
		mStrydLss = strydLss;

		mRadarDistance = radarDistance;
		mRadarSpeed = radarSpeed;
		
		validateAngles();
	}
	
	public RouteRecordItem(DataInputStream is,int version) {
		reset();
		// With a null stream the record keeps the defaults from reset.
		if (is != null) {
			initFromIppStream(is,version);
			validateAngles();
		}
	}

	/**
	 * Copies every field without calling reset, then re-applies validateAngles.
	 */
	public RouteRecordItem(RouteRecordItem src) {

		mTimeStamp = src.mTimeStamp;

		mDistance = src.mDistance;
		mSpeed = src.mSpeed;
		mAltitude = src.mAltitude;
		mHr = src.mHr;
		mCadence = src.mCadence;
		mPower = src.mPower;
		mIncline = src.mIncline;
		mClimbRate = src.mClimbRate;

		mLat = src.mLat;
		mLon = src.mLon;

		mTemp = src.mTemp;
		
		mPowerBalance = src.mPowerBalance;
		mNewPowerMetric = src.mNewPowerMetric;
		mHeCon = src.mHeCon;
		mSatPercent = src.mSatPercent;
		mRrCompressed = src.mRrCompressed;

		mShiftSusRec = src.mShiftSusRec;
		mAirSpeed = src.mAirSpeed;
		mWbalance = src.mWbalance;
		mBatPercent = src.mBatPercent;
		mGsmSigPercent = src.mGsmSigPercent;
		mRadarShort = src.mRadarShort;
		mGpsAccuracy = src.mGpsAccuracy;
		mGpsSateliteCount = src.mGpsSateliteCount;

		mLeftStartAngle = src.mLeftStartAngle;
		mLeftEndAngle = src.mLeftEndAngle;
		mLeftStartPeakAngle = src.mLeftStartPeakAngle;
		mLeftEndPeakAngle = src.mLeftEndPeakAngle;
		mRightStartAngle = src.mRightStartAngle;
		mRightEndAngle = src.mRightEndAngle;
		mRightStartPeakAngle = src.mRightStartPeakAngle;
		mRightEndPeakAngle = src.mRightEndPeakAngle;

		mLeftTorque = src.mLeftTorque;
		mRightTorque = src.mRightTorque;
		mLeftPco = src.mLeftPco;
		mRightPco = src.mRightPco;
		mTorqueBarycenter = src.mTorqueBarycenter;

		mStanding = src.mStanding;

		mVerticlOsc = src.mVerticlOsc;
		mGroundContactTime = src.mGroundContactTime;
		mGroundContactBalance = src.mGroundContactBalance;
		mStanceTime = src.mStanceTime;
		mVerticleRatio = src.mVerticleRatio;
		mStepLength = src.mStepLength;
		mWalking = src.mWalking;
		mStrydFp = src.mStrydFp;
		mStrydAp = src.mStrydAp;
		mStrydLss = src.mStrydLss;

		mRadarDistance = src.mRadarDistance;
		mRadarSpeed = src.mRadarSpeed;

		validateAngles();
	}

	public void validateAngles() {
		
		mLeftStartAngle = validateAngle(mLeftStartAngle);
		mLeftEndAngle = validateAngle(mLeftEndAngle);
		mLeftStartPeakAngle = validateAngle(mLeftStartPeakAngle);
		mLeftEndPeakAngle = validateAngle(mLeftEndPeakAngle);
		mRightStartAngle = validateAngle(mRightStartAngle);
		mRightEndAngle = validateAngle(mRightEndAngle);
		mRightStartPeakAngle = validateAngle(mRightStartPeakAngle);
		mRightEndPeakAngle = validateAngle(mRightEndPeakAngle);
		
		mTorqueBarycenter = validateHalfAngle(mTorqueBarycenter);
	}
	
	public short validateAngle(short rawAngle) {
		// Wraps any value into 0..255, so -1 becomes 255 and 300 becomes 44.
		short retVal = (short) (rawAngle % 256);
		if (retVal < 0) {
			retVal += 256;
		}
		return retVal;
	}

	public short validateHalfAngle(short rawAngle) {
		// Same wrapping as validateAngle but into 0..511, so -1 becomes 511.
		short retVal = (short) (rawAngle % 512);
		if (retVal < 0) {
			retVal += 512;
		}

		return retVal;
	}

	public void reset() {
		mTimeStamp = 0;
		mDistance = 0;
		mSpeed = (float) 0.0;
		mAltitude = (float) 0.0;
		mHr = 0;
		mCadence = 0;
		mIncline = (float) 0.0;
		mClimbRate = (float) 0.0;

		mLat = 0;
		mLon = 0;
		
		// BAD_TEMP marks a record that has no temperature reading.
		mTemp = BAD_TEMP;
		// 50 is the starting balance value; the -1 values below are starting values for fields
		// that have not been set.
		mPowerBalance = 50; 
		mNewPowerMetric = -1;
		mHeCon = 0.0f;
		mSatPercent = 0.0f;
		mRrCompressed = 0;
		mShiftSusRec = -1;
		mAirSpeed = 0.0f;
		mWbalance = 0;
		mBatPercent = 0;
		mGsmSigPercent = 0;
		mRadarShort = 0;
		mGpsAccuracy = 0;
		mGpsSateliteCount = 0;

		mLeftStartAngle = 0;
		mLeftEndAngle = 0;
		mLeftStartPeakAngle = 0;
		mLeftEndPeakAngle = 0;
		mRightStartAngle = 0;
		mRightEndAngle = 0;
		mRightStartPeakAngle = 0;
		mRightEndPeakAngle = 0;

		mLeftTorque = 0;
		mRightTorque = 0;
		mLeftPco = 0;
		mRightPco = 0;
		mTorqueBarycenter = 0;
		
		mStanding = false;
		
		mVerticlOsc = 0;
		mGroundContactTime = 0;
		mGroundContactBalance = 0;
		mStanceTime = 0;
		mVerticleRatio  = 0;
		mStepLength = 0;
		mWalking = false;

		mStrydFp = 0;
		mStrydAp = 0;
		mStrydLss = 0;

		mRadarDistance = 0;
		mRadarSpeed = 0;
	}

}
