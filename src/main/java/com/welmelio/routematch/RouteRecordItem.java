/*
 * Holds one recorded activity sample and converts it to and from a packed binary record format,
 * with helpers for the IEEE half-precision floats that several 16-bit slots use. A writer calls
 * writeIppHeader once, then WriteToIppFile for each sample. A reader calls readIppHeaderVersion,
 * then readIppHeaderTimeStamp when getIppHeaderSize gives the 12-byte header, then builds each
 * item with the stream constructor and that version, because record length depends on the version.
 * Many fields are bit-packed, and getters decode them into angles, gears, pedal metrics and radar
 * threats. merge averages two samples into one, while the static RR state and the shared RrRecord
 * belong to the whole class, not to each item.
 */
package com.welmelio.routematch;

import com.welmelio.android.ipbike.data.RrRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteRecordItem  {
	private static final Logger Logger = LoggerFactory
			.getLogger(RouteRecordItem.class);

	/**
	 * Marker for a missing temperature; reset stores it, and getPlotTemp and merge treat any value
	 * at or below -999 as absent.
	 */
	public static final float BAD_TEMP = -999f;
	public static final float PLOT_DEFAULT_TEMP = 15.0f;
	private static final int MIN_CADENCE = 5;

	protected static long sys_start_time = 0;
	protected static Long sStartTime = null;

	/**
	 * One decoder shared by every item: getRrString and getRrCsvString load it from the item's
	 * compressed value and read it back at once, so each call overwrites what the previous call
	 * left there.
	 */
	protected static RrRecord sRrRec = new RrRecord();
	/**
	 * Sixteen-slot buffer with in and out indices, a count and offsets, all process-wide and
	 * starting null; resetRrPatching allocates and zeroes them together.
	 */
	static float [] sRRs = null;
	static int sRrIn = 0;
	static int sRrOut = 0;
	static int sRrCount = 0;
	static float sInRrOffset = 0;
	static float sOutRrOffset = 0;

	/**
	 * Counters shared across all items, cleared by resetRrPatching along with the RR buffer.
	 */
	static int sErrorCount = 0;
	static int sRecordCount = 0;

	/**
	 * On disk the time stamp keeps 20 bits and the distance 24 bits, so values must stay below
	 * 1048576 and 16777216 to survive a write and a read.
	 */
	protected  int mTimeStamp;
	
	protected  int mDistance;
	protected  float mSpeed;
	protected  float mAltitude;
	/**
	 * Only the low 8 bits of heart rate survive the file format, because the writer shifts it into
	 * the top byte of its word.
	 */
	protected  short mHr;
	protected  float mCadence;
	/**
	 * Written in 12 bits and read back unsigned, so power round-trips only for 0 to 4095.
	 */
	protected  short mPower;
	protected  float mIncline;
	protected  float mClimbRate;

	protected  int mLat;
	protected  int mLon;

	/**
	 * The file stores hundredths in a signed 16-bit slot, so 21.5 becomes 2150 and readings must
	 * lie within about plus or minus 327.
	 */
	protected  float mTemp;
	
	/**
	 * Raw balance byte, read through getPb: 0xff in the low byte means no value, and bit 0x80
	 * marks a value counted from 100. reset sets 50.
	 */
	protected  short mPowerBalance;
	/**
	 * Four byte-sized metrics packed low to high; a byte of 254 or 255 marks no value, and -1
	 * (every byte 255) means none at all, which merge tests for.
	 */
	protected  int mNewPowerMetric;
	protected  float mHeCon;
	protected  float mSatPercent;
	/**
	 * Up to 40 bits are kept: the file holds the low 32 bits in one word and bits 32 to 39 in the
	 * low byte of the next.
	 */
	protected  long mRrCompressed;
	/**
	 * Bit-packed suspension and gear state, laid out as in the comment above getForkDamping; -1
	 * means no data, and after a file read its top byte is always 0xff.
	 */
	protected  int mShiftSusRec;
	protected  float mAirSpeed;
	protected  int mWbalance;
	protected  byte mBatPercent;
	protected  byte mGsmSigPercent;
	/**
	 * Packed threat count, closest distance and speed, laid out as described above setRadarShort.
	 */
	protected  short mRadarShort;
	protected  short mGpsAccuracy;
	protected  byte mGpsSateliteCount;

	/**
	 * Crank angles in 256 steps per turn, wrapped to 0..255 by validateAngles and written in one
	 * byte each.
	 */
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
	/**
	 * Angle in 512 steps per turn, wrapped to 0..511 by validateHalfAngle and written in 10 bits.
	 */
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

	/**
	 * Eight one-byte threat distances, threat i in bits 8*i to 8*i+7, written as a single 64-bit
	 * value.
	 */
	protected  long mRadarDistance;
	/**
	 * Eight 4-bit threat speeds, threat i in bits 4*i to 4*i+3, each multiplied by 3.04 when read.
	 */
	protected  int mRadarSpeed;

	// converts a half precision float held in a short to a float
	public static float toFloat( short s ) {
		// Splits the half into its 10-bit mantissa and its exponent field, which stays in place at
		// bits 10 to 14, and widens both to single precision. Everything moves up 13 bits at the
		// end, so the bias change of 127 - 15 = 112 is added as 112 << 10 = 0x1c000.
		int mant = s & 0x03ff;
		int exp = s & 0x7c00;
		if (exp == 0x7c00) {
			// Inf or NaN
			exp = 0x3fc00;
		} else {
			// Exponent a half denormal starts from before the loop lowers it: 0x1c400 >> 10 = 113,
			// which is 127 - 14, the smallest normal half exponent.
			int normExp = 0x1c400;
			if (exp != 0) {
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
		// The sign goes to bit 31, and exponent and mantissa shift into place together. Example:
		// 0x3e00 has mantissa 0x200 and exponent 0x3c00 + 0x1c000 = 0x1fc00, and 0x1fe00 << 13 is
		// 0x3fc00000, which is 1.5f.
		return Float.intBitsToFloat(((s & 0x8000) << 16) | ((mant | exp) << 13));
	}

	// converts a float to half precision bits held in the low 16 bits of the int
	public static int fromFloat( float type ) {
	    // Works on the magnitude bits and reattaches the sign at bit 15; adding 0x1000, half of
	    // the 13 mantissa bits that are dropped, rounds to nearest, with ties rounding up in
	    // magnitude.
	    int bits = Float.floatToIntBits( type );
	    int sign = (bits >>> 16) & 0x8000;
	    int val = 0x7fffffff & bits;
	    int rounded = val + 0x1000;

	    // 0x47800000 is 65536.0f; a rounded magnitude there or above no longer fits the largest
	    // half exponent.
	    if (rounded >= 0x47800000) {
	        if (val >= 0x47800000) {
	            // Finite inputs land here as infinity; only 0x7f800000 and above, that is infinity
	            // or NaN, go on to keep their top mantissa bits.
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
	    // 0x38800000 is 2^-14, the smallest normal half, so at or above it the result is a normal
	    // half.
	    if (rounded >= 0x38800000) {
	        // Rebiases by (127 - 15) << 23 = 0x38000000. For example, 1.0f = 0x3f800000 rounds to
	        // 0x3f801000, giving 0x07801000 >>> 13 = 0x3c00.
	        return sign | ((rounded - 0x38000000) >>> 13);
	    }
	    // 0x33000000 is 2^-25, half of the smallest half denormal, so smaller magnitudes round to
	    // a signed zero.
	    if (rounded < 0x33000000) {
	        // too small, signed zero
	        return sign;
	    }
	    // denormalised result
	    int exp = val >>> 23;
	    // Restores the implicit bit, adds half of the part about to be shifted away, and shifts by
	    // 126 - exp. Example: 2^-24 has exp 103, so 0x00800000 plus 0x00400000, shifted right by
	    // 23, gives 1, the smallest denormal.
	    return sign | ((((bits & 0x007fffff) | 0x00800000) + (0x00800000 >>> (exp - 102))) >>> (126 - exp));
	}

	public static short shortFromFloat( float value ) {
		// The cast keeps the low 16 bits, so the half sits in the short with its sign in bit 15,
		// as toFloat expects.
		return (short) fromFloat(value);
	}
	
	/*
	 * The ipp file header format
	 * integer file identifier matched against IPP_FILE_IDENTIFIER
	 * long start time
	 */
	public static final int IPP_FILE_IDENTIFIER = 431083008;
	/**
	 * Goes into the low byte of the identifier word, which is zero in IPP_FILE_IDENTIFIER, so any
	 * version up to 255 fits.
	 */
	static final int IPP_FILE_VERSION = 12;

	/**
	 * Writes 12 bytes, the size getIppHeaderSize gives for version 11 and up; returns false after
	 * a logged IOException, and part of the header may already be in the stream by then.
	 */
	public static boolean writeIppHeader(DataOutputStream os,long startTime) {
		boolean retVal = true;
		try {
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
		// Masks off the low byte before comparing, so any version from 0 to 255 passes the
		// identifier check; -1 covers both a mismatched identifier and a read failure.
		int version = -1;

		try {
			int firstTag = is.readInt();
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
		// Reads the 8-byte start time that follows the identifier in headers of version 11 and
		// later; -1 on an IOException.
		long retVal = -1;
		try {
			retVal = is.readLong();
		} catch (IOException e) {
			Logger.error("readIppHeaderTimeStamp IOException",e);
		}
		return retVal;
	}

	/**
	 * Header size for the version this class writes: 12 bytes.
	 */
	public static int getIppHeaderSize() {
		return getIppHeaderSize(IPP_FILE_VERSION);
	}

	/**
	 * 96 bytes, the 24 words that WriteToIppFile emits.
	 */
	public static int getIppRecordSize() {
		return getIppRecordSize(IPP_FILE_VERSION);
	}

	public static void clearStartTime(){
		sStartTime = null; 
	}
	

	/**
	 * Every field starts at its reset default, so BAD_TEMP, a balance of 50 and the -1 no-data
	 * markers apply until something is set.
	 */
	public RouteRecordItem() {
		reset();
	}

	/**
	 * Short form: reset runs first, so fields it does not take keep their defaults, such as -1 for
	 * the suspension word and zero for every angle; the short cadence widens to float.
	 */
	public void setRecordItem(int timeStamp,int distance,float speed,float altitude,short hr,short cadence,short power,float gradient,float climbRate,int lat,int lon,float temp,short powerBalance,int newPowerMetric) {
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

	/**
	 * Full setter: reset, then every field from its argument, ending with validateAngles so the
	 * angles are wrapped to 0..255 and the barycenter to 0..511 before a write packs them into 8
	 * and 10 bits.
	 */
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
	
	/**
	 * A null stream leaves the reset defaults. The result of initFromIppStream is not kept, so at
	 * end of file the item just holds its defaults; callers who must detect the end call
	 * initFromIppStream themselves. version must be the one read from the file header.
	 */
	public RouteRecordItem(DataInputStream is,int version) {
		reset();
		if (is != null) {
			initFromIppStream(is,version);
			validateAngles();
		}
	}

	/**
	 * Field-by-field copy with no reset, so a field added to the class must also be copied here,
	 * or it stays at the Java default rather than the reset value.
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

	/**
	 * Wraps the eight crank angles to 0..255 and the barycenter to 0..511, the ranges that the
	 * angle getters scale by 256 and 512 steps per turn.
	 */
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
		// Java's % keeps the sign of the dividend, so negative results are shifted up by 256.
		// Example: -1 stays -1 and then becomes 255; 300 gives 44.
		short retVal = (short) (rawAngle % 256);
		if (retVal < 0) {
			retVal += 256;
		}
		return retVal;
	}

	public short validateHalfAngle(short rawAngle) {
		// Same wrap with 512: -10 becomes 502.
		short retVal = (short) (rawAngle % 512);
		if (retVal < 0) {
			retVal += 512;
		}

		return retVal;
	}

	/**
	 * Defaults read as no data: BAD_TEMP, a balance of 50, and -1 in mNewPowerMetric and
	 * mShiftSusRec, which sets every packed byte to 255, so the pedal getters return -1 and
	 * isGearAvalible is false.
	 */
	public void reset() {
		mTimeStamp = 0;
		mDistance = 0;
		mSpeed = (float) 0.0;
		mAltitude = (float) 0.0;
		mHr = 0;
		mCadence = 0;
		mPower = 0;
		mIncline = (float) 0.0;
		mClimbRate = (float) 0.0;

		mLat = 0;
		mLon = 0;
		
		mTemp = BAD_TEMP;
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

/**
 * Packs the item into 24 big-endian words, 96 bytes, matching getIppRecordSize(12). The two
 * previous values are added to the time stamp and distance before masking, so passing zeros stores
 * the item's own values. Returns false after a logged IOException, and part of the record may
 * already be written.
 */
public boolean WriteToIppFile(DataOutputStream stream,int previoustimestamp,int previousdistance) {
	boolean res = false;
	// Packing examples: altitude 123.4 is stored as 1234 + 10000 = 11234 and -50.0 as 9500, so
	// about -1000 to 5553 fits in 16 bits. Power balance goes through getPb, so a raw 0xff is
	// written as 50. The suspension word loses its top byte. Standing takes the sign bit of its
	// word, and walking takes bit 25.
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
		// Low 32 bits of the RR value; bits 32 to 39 go into the low byte of the next word.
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

		res = true;
	} catch (IOException e) {
		Logger.error("File error : data",e);
	}
	return res;
}

	// read one record, the inverse of WriteToIppFile. Older versions have shorter records, the
	// fields after their last word keep the reset values. False at the end of file or on error.
	public boolean initFromIppStream(DataInputStream is,int version) {
		// Reads every word for the version before decoding anything, so a record cut short by end
		// of file or an error leaves this item unchanged and returns false. Versions that
		// getIppRecordSize does not list read 20 words.
		int words = getIppRecordSize(version) / 4;
		int[] w = new int[24];
		try {
			for (int i = 0; i < words; i++) {
				w[i] = is.readInt();
			}
		} catch (EOFException e) {
			return false;
		} catch (IOException e) {
			Logger.error("File error : read data",e);
			return false;
		}
		// reset runs only after a full read, so fields that a shorter record lacks keep their
		// defaults rather than values from the previous record.
		reset();
		mTimeStamp = w[0] & 0x0fffff;
		// Unsigned shifts undo the packing: power is the top 12 bits, 0..4095, and heart rate is
		// the top byte, 0..255.
		mPower = (short)(w[0] >>> 20);
		mDistance = w[1] & 0x0ffffff;
		mHr = (short)(w[1] >>> 24);
		mSpeed = toFloat((short)w[2]);
		// Example: a stored 11234 gives (11234 - 10000) / 10 = 123.4.
		mAltitude = ((w[2] >>> 16) - 10000) / 10.0f;
		mCadence = toFloat((short)w[3]);
		// BAD_TEMP does not fit in 16 bits, it comes back as its truncated hundredths.
		mTemp = ((short)(w[3] >>> 16) == (short)(BAD_TEMP * 100.0f)) ? BAD_TEMP : ((short)(w[3] >>> 16)) / 100.0f;
		mClimbRate = toFloat((short)w[4]);
		mIncline = toFloat((short)(w[4] >>> 16));
		mLat = w[5];
		mLon = w[6];
		// Each guard opens the fields a version adds: words > 7 is version 2 and up, > 9 version
		// 4, > 10 version 5, > 11 version 6, > 12 version 7, > 13 version 8, > 14 version 9, > 15
		// version 10, > 16 version 11 and > 20 version 12.
		if (words > 7) {
			mNewPowerMetric = w[7];
			mHeCon = (w[8] & 0xffff) / 100.0f;
			mSatPercent = (w[8] >>> 16) / 100.0f;
		}
		if (words > 9) {
			// Masked as a long so the word is taken unsigned; sign extension would otherwise fill
			// bits 32 to 63.
			mRrCompressed = w[9] & 0xffffffffL;
		}
		if (words > 10) {
			mRrCompressed |= ((long)(w[10] & 0xff)) << 32;
			mPowerBalance = (short)((w[10] >>> 8) & 0xff);
			// Comes back as an unsigned 16-bit value, 0..65535.
			mWbalance = w[10] >>> 16;
		}
		if (words > 11) {
			// the top byte is always 0xff in memory, the file keeps only the low 24 bits.
			mShiftSusRec = (w[11] & 0xffffff) | 0xff000000;
			mBatPercent = (byte)(w[11] >>> 24);
		}
		if (words > 12) {
			mGsmSigPercent = (byte)w[12];
			mRadarShort = (short)(w[12] >>> 8);
			mGpsAccuracy = (short)(w[12] >>> 24);
		}
		if (words > 13) {
			mLeftStartAngle = (short)(w[13] & 0xff);
			mLeftEndAngle = (short)((w[13] >>> 8) & 0xff);
			mLeftStartPeakAngle = (short)((w[13] >>> 16) & 0xff);
			mLeftEndPeakAngle = (short)(w[13] >>> 24);
		}
		if (words > 14) {
			mRightStartAngle = (short)(w[14] & 0xff);
			mRightEndAngle = (short)((w[14] >>> 8) & 0xff);
			mRightStartPeakAngle = (short)((w[14] >>> 16) & 0xff);
			mRightEndPeakAngle = (short)(w[14] >>> 24);
		}
		if (words > 15) {
			mLeftTorque = (short)w[15];
			mRightTorque = (short)(w[15] >>> 16);
		}
		// Version 11 adds four words at once, so w[17] to w[19] are also read under this one
		// guard.
		if (words > 16) {
			mLeftPco = (byte)w[16];
			mRightPco = (byte)(w[16] >>> 8);
			mTorqueBarycenter = (short)((w[16] >>> 16) & 0x03ff);
			mGpsSateliteCount = (byte)((w[16] >>> 26) & 0x01f);
			// The writer puts standing in the sign bit, so a negative word means standing.
			mStanding = w[16] < 0;
			mGroundContactTime = (short)(w[17] & 0x07ff);
			mStanceTime = (short)((w[17] >>> 11) & 0x01ff);
			mGroundContactBalance = (short)((w[17] >>> 20) & 0x0fff);
			mVerticleRatio = (short)(w[18] & 0x0fff);
			mStepLength = (short)((w[18] >>> 12) & 0x01fff);
			mWalking = (w[18] & 0x2000000) != 0;
			mAirSpeed = toFloat((short)w[19]);
			mVerticlOsc = toFloat((short)(w[19] >>> 16));
		}
		if (words > 20) {
			mStrydFp = (short)(w[20] & 0x0fff);
			mStrydAp = (short)((w[20] >>> 12) & 0xff);
			mStrydLss = (short)((w[20] >>> 20) & 0x0fff);
			// Big-endian order puts the high half first; masking the second word stops its sign
			// extension from wiping the high half.
			mRadarDistance = (((long)w[21]) << 32) | (w[22] & 0xffffffffL);
			mRadarSpeed = w[23];
		}
		return true;
	}

	@Override
	public String toString() {
		// Shorts and bytes are cast to int so they print as numbers; the raw stored values are
		// shown, not the scaled getter values.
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
		// Values of 5 or below read as 0, and the fraction is dropped; getCadenceFloat gives the
		// stored value.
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
		// Treats mIncline as rise per 100 of run and returns radians: 100 gives atan2(100, 100) =
		// pi/4, and 10 gives about 0.0997.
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
		// Anything at or below -999 counts as missing and plots as 15, the same value as
		// PLOT_DEFAULT_TEMP.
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
		// Decodes the raw byte: a low byte of 0xff means none and gives 50; with bit 0x80 set, the
		// low 7 bits are counted from 100, so 0x80 | 40 gives 60; a plain 45 stays 45; a negative
		// result falls back to 50.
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
		// Low byte in half steps, so 180 gives 90.0; 254 and 255 return -1.
		float res = -1.0f;
		int nps = mNewPowerMetric & 0xff;
		if  (nps < 254) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	public float getRightTorqueEffectiveness() {
		// Second byte, decoded like the left value.
		float res = -1.0f;
		int nps = (mNewPowerMetric>>8) & 0xff;
		if  (nps < 254) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	public float getCombinedPedalSmoothness() {
		// Third byte in half steps, reported as combined only when the top byte is 254; otherwise
		// the same byte is read as the left pedal value.
		float res = -1.0f;
		int nps = (mNewPowerMetric>>16) & 0xff;
		if  ((nps < 255) &&
			(((mNewPowerMetric>>24) & 0xff) == 254)) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	public float getLeftPedalSmoothness() {
		// Counterpart of the combined getter: the third byte counts as left smoothness whenever
		// the top byte is not 254.
		float res = -1.0f;
		int nps = (mNewPowerMetric>>16) & 0xff;
		if  ((nps < 255) &&
			(((mNewPowerMetric>>24) & 0xff) != 254)) {
			res = (float)nps/2.0f;
		}
		return res;
	}
	
	public float getRightPedalSmoothness() {
		// Top byte, unless it is 254 (the combined marker) or 255.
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
		// Each of these setters clears only its own bits and masks its argument, so 200 stores 200
		// & 0x7f = 72 and leaves the other fields as they were.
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
	
	public boolean isGearAvalible() {
		// Tests the whole gear byte, bits 16 to 23; 255, as in the -1 reset value, means no gear
		// data.
		return ((mShiftSusRec >> 16) & 0xff) != 255;
	}
	
	public int getRearGear() {
		return ((mShiftSusRec >> 16) & 0x1f);
	}
	
	public int getFrontGear() {
		return ((mShiftSusRec >> 21) & 7);
	}
	
	public int getCombinedGear() {
		// Gears are zero-based, so rear 3 and front 1 give 4 * 2 = 8.
		return (getRearGear() + 1) * (getFrontGear() + 1);
	}
	
	public void setGears(int rear, int front) {
		// Packs front into bits 5 to 7 and rear into bits 0 to 4 of the gear byte, the same bits
		// the two single setters use; a rear above 31 spills into the front bits before the byte
		// mask. Example: rear 3, front 1 gives 35 << 16.
		mShiftSusRec = (mShiftSusRec & 0xff00ffff) | (((front << 5 | rear) & 0xff) << 16);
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
		// Ground speed minus air speed, in whatever unit both are stored in.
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
		// Low nibble of mRadarShort, 0 to 15.
		return (mRadarShort & 0xf);
	}

    public int getRadarThreatDistance(int thread) {
		// thread selects that byte of mRadarDistance; 0 to 7 are the eight bytes, and Java masks a
		// long shift count to six bits, so 8 reads byte 0 again.
		return  (int) ((mRadarDistance >> (8*thread)) & 0xff);
	}

    public float getRadarThreatSpeed(int thread) {
		// Nibble thread of mRadarSpeed times 3.04, so a stored 5 reads as 15.2; only 0 to 7 are
		// distinct nibbles.
		return  (((mRadarSpeed >> (4*thread)) & 0x0f)*3.04f);
	}
    
    public void setRadarThreatDistance(int thread,int distance) {
		// Clears the target byte and ORs in the low 8 bits of distance, so 300 stores 44.
		long mask = 0xffL<<(8*thread);
		long cl = mRadarDistance & ~mask;
		mRadarDistance = cl | ((long)(distance & 0xff)<< (8*thread));
	}

	private static final int IPP_HEADER_SIZE_OLD = 4;
	private static final int IPP_HEADER_SIZE_NEW = 12;

	public static int getIppHeaderSize(int version) {
		// From version 11 on, the header carries the 8-byte start time after the identifier int: 4
		// + 8 = 12 bytes.
		if( version >= 11) {
			return IPP_HEADER_SIZE_NEW;
		} else {
			return IPP_HEADER_SIZE_OLD;
		}
	}

	public static int getIppRecordSize(int version) {
		// Bytes per record for each file version; the guards in initFromIppStream depend on these
		// word counts. Versions not listed fall back to 80 bytes, the version 11 size.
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
		return 80;
	}

	/*
	 * bits 0-3 threat count
	 * bits 4-11 closest distance
	 * bits 12-15 speed of threat
	 */
	public void setRadarShort(int count, int distance, float speed) {
		// Speed is truncated to whole 3.04 steps and kept in 4 bits: 10 gives 3, which reads back
		// as 9.12, and 60 gives 19, stored as 3 after the mask.
		int speed_s = (int)(speed / 3.04f);
		mRadarShort =  (short)((speed_s & 0xf) <<12);
		mRadarShort |= (short)((distance & 0xff) << 4);
		mRadarShort |= (short)(count & 0xf);
	}

	public void setRadarThreatSpeed(int threat, float speed) {
		// Replaces one nibble of mRadarSpeed, threat i at bits 4*i to 4*i+3, after the same
		// truncation to 3.04 steps as setRadarShort.
		int shift = threat * 4;
		int speed_s = (int)(speed / 3.04f);
		int test = (speed_s & 0xf) << shift;
		mRadarSpeed = test | (mRadarSpeed & ~(0xf << shift));
	}

	public float getLeftStartAngle() {
		// 256 steps per turn: 64 gives 90 degrees.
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
		// Read as unsigned 16 bits in 1/32 steps: 64 gives 2.0, and a stored -1 gives about
		// 2047.97.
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
		// 512 steps per turn: 128 gives 90 degrees.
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
		// Stored in 1/32 steps, so 1600 reads as 50.0.
		return mGroundContactBalance / 32.0f;
	}

	public float getStanceTime() {
		// Quarter steps: 100 reads as 25.0.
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
		// Eighth steps: 20 reads as 2.5.
		return mStrydLss / 8.0f ;
	}

	static public void resetRrPatching() {
		// Allocates a fresh 16-slot buffer and clears the shared indices, offsets and counters;
		// because they are static, this resets that state for every item at once.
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
		sRrRec.setFromCompressed(mRrCompressed);
		return sRrRec.getString();
	}

	// this builds a csv string from the compressed rr values
	public String getRrCsvString(){
		sRrRec.setFromCompressed(mRrCompressed);
		return sRrRec.getCsvString();
	}

	public float getGearing(){
		// Speed times 60 over cadence; a cadence at or below 5 gives 0 rather than a huge or
		// infinite ratio. Example: speed 10 at cadence 90 gives 600 / 90 = 6.67.
		if ( mCadence > 5.0f) {
			return mSpeed * 60.0f / mCadence;
		}
		return 0.0f;
	}

	public boolean gotCyclingDynamics() {
		// The non-short-circuit | evaluates every test; the result is true when any dynamics field
		// differs from its reset value of zero or false.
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
		return (mLeftPco != 0) | (mRightPco != 0);
	}

	public boolean gotRiderPosition() {
		return mStanding;
	}

	public boolean gotTorqueBarycenter() {
		return mTorqueBarycenter != 0;
	}

	public boolean gotRunningDynamics() {
		// Same test for the running fields: true if any of them is non-zero or walking is set.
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
	 * Folds new_rec into this item by averaging each field; integer fields use truncating
	 * division, so 3 and 4 give 3. Temperature, the power metrics and the suspension word are
	 * averaged only when both sides have data; otherwise new_rec's value is taken if it has one.
	 * Angles, torque and running metrics are averaged even when one side is zero, and standing and
	 * walking are ORed.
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
			mTemp = (mTemp + new_rec.mTemp) / 2.0f;
		} else if (new_rec.mTemp > -999.0f) {
			mTemp = new_rec.mTemp;
		}

		// Power Balance
		setPb((short) ((getPb() + new_rec.getPb()) / 2));

		// New Power Metrics, averaged byte by byte unless a byte is 254 or more
		if( (mNewPowerMetric != -1) && (new_rec.mNewPowerMetric != -1)) {

			// Rebuilds the word byte by byte; if either byte is 254 or more, this item's byte is
			// kept. So 180 and 160 give 170, 254 and 160 keep 254, and 160 and 255 keep 160.
			int acum = 0;
			for( int i=0;i<4;++i) {
				int step = i*8;
				int a = (mNewPowerMetric>>step) & 0xff;
				int b = (new_rec.mNewPowerMetric>>step) & 0xff;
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

		// Each part is averaged through its setter, which clears and masks only its own bits. Auto
		// flags average by integer division, so 1 and 0 give 0, and gears are averaged only when
		// both sides have them.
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

		// The three packed parts are averaged only when both items carry a value; otherwise this
		// item's value stays, even when it is zero.
		if ((mRadarShort != 0) && (new_rec.mRadarShort != 0)) {
			setRadarShort((getRadarThreatCount() + new_rec.getRadarThreatCount()) / 2,
					(getRadarThreatDistance(0) + new_rec.getRadarThreatDistance(0)) / 2,
					(getRadarThreatSpeed(0) + new_rec.getRadarThreatSpeed(0)) / 2.0f);
		}

		if((mRadarDistance!=0)&&(new_rec.mRadarDistance!=0)) {
			// Averages all eight byte-sized threat distances in place through the getter and
			// setter.
			for(int i=0; i<8;++i) {
				setRadarThreatDistance(i,(getRadarThreatDistance(i)+new_rec.getRadarThreatDistance(i))/2);
			}
		}

		if((mRadarSpeed!=0)&&(new_rec.mRadarSpeed!=0)) {
			for(int i=0; i<8;++i) {
				// Speeds go through the truncation to 3.04 steps again, so 3 and 4 steps average
				// to 10.64 and are stored as 3.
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

		mVerticlOsc = (mVerticlOsc + new_rec.mVerticlOsc) / 2.0f;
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
