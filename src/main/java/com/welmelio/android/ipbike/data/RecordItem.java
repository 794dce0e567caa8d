package com.welmelio.android.ipbike.data;

import com.garmin.fit.RecordMesg;
import com.welmelio.android.ipbike.unithelper.AltitudeHelper;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.HcHelper;
import com.welmelio.android.ipbike.unithelper.HeartRateHelper;
import com.welmelio.android.ipbike.unithelper.PowerHelper;
import com.welmelio.android.ipbike.unithelper.PressureHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TemperatureHelper;
import com.welmelio.android.ipbike.unithelper.WbalanceHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordItem {
    protected static Long sStartTime;
    /**
     * The low byte is left zero to carry the file version.
     */
    public static final int IPP_FILE_IDENTIFIER = 0x19B1CE00;
    /**
     * Written into the low byte of the header tag by writeIppHeader. It is also the default for
     * getIppHeaderSize and getIppRecordSize.
     */
    static final int IPP_FILE_VERSION = 14;

    public static final float PLOT_DEFAULT_TEMP = 15f;
    /**
     * Sentinel meaning "no reading". reset gives mTemp, mCoreTemp and mSkinTemp this value.
     */
    public static final float BAD_TEMP = -999f;
    private static final int MIN_CADENCE = 5;

    // Data for a record item;
    protected int mTimeStamp;
    protected int mDistance;
    protected float mSpeed;
    protected float mAltitude;
    protected short mHr;
    protected float mCadence;
    protected short mPower;
    protected float mIncline;
    protected float mClimbRate;
    protected int mLat;
    protected int mLon;
    protected float mTemp;
    protected short mPowerBalance;
    protected int mNewPowerMetric;
    protected float mHeCon;
    protected float mSatPercent;
    protected long mRrCompressed;
    protected int mShiftSusRec;
    protected float mAirSpeed;
    protected int mWbalance;
    protected byte mBatPercent;
    protected byte mGsmSigPercent;
    protected short mRadarShort;
    protected short mGpsAccuracy;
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
    protected boolean mStanding;
    protected float mVerticlOsc;
    protected short mGroundContactTime;
    protected short mGroundContactBalance;
    protected short mStanceTime;
    protected short mVerticleRatio;
    protected short mStepLength;
    protected boolean mWalking;
    protected short mStrydFp;
    protected short mStrydAp;
    protected short mStrydLss;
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

    /**
     * Decodes an IEEE 754 half-precision value (1 sign, 5 exponent and 10 mantissa bits) into a
     * float. Only the low 16 bits of the argument are used.
     */
    public static float toFloat (short hbits) {
        int mant = hbits & 0x03ff;         // 10 bits mantissa
        int exp = hbits & 0x7c00;          // 5 bits exponent
        if( exp == 0x7c00 ) {              // NaN/Inf
            // 0x3fc00 is 255 << 10, the all-ones float exponent. After the final shift, infinity
            // stays infinity and a NaN keeps its payload bits.
            exp = 0x3fc00;                     // -> NaN/Inf
        } else if( exp != 0 ){             // normalized value
            // 0x1c000 is 112 << 10, where 112 = 127 - 15. It rebiases the half exponent to the
            // float bias while the exponent is still aligned at bit 10.
            exp += 0x1c000;                    // exp - 15 + 127
            // An exact power of two with half exponent field 2 or more gets its low ten float
            // mantissa bits set, so it decodes slightly above the exact value. For example, 0x4000
            // gives 0x400003ff, about 2.00024, not 2.0.
            if( (mant == 0) && (exp > 0x1c400) ) {
            // smooth transition
            return Float.intBitsToFloat( ((hbits & 0x8000) << 16) | (exp << 13) | 0x3ff);
            }
        } else if( mant != 0 ) {           // && (exp==0) -> subnormal
            // 0x1c400 is 113 << 10, the float exponent of the smallest normal half (2^-14). The
            // loop below shifts the mantissa up and lowers the exponent until the hidden bit
            // (0x400) appears.
            exp = 0x1c400;                     // make it normal
            do {
                mant <<= 1;                        // mantissa * 2
                exp -= 0x400;                      // decrease exp by 1
            } while( (mant & 0x400) == 0 );    // while not normal
            mant &= 0x3ff;                     // discard subnormal bit
        }                                  // else +/-0 -> +/-0
        return Float.intBitsToFloat(          // combine all parts
                ((hbits & 0x8000) << 16)          // sign  << ( 31 - 15 )
                | (exp | mant) << 13);            // value << ( 23 - 10 )
    }

    // convert float to half (short).
    public static int fromFloat (float fval) {
        // Encodes a float as a half-precision value held in the low 16 bits of the int, with
        // round-to-nearest via the 0x1000 bias on the 13 dropped mantissa bits. Worked example:
        // 1.0f is 0x3f800000, plus 0x1000 minus 0x38000000, then >>> 13, gives 0x3c00.
        int fbits = Float.floatToIntBits( fval );
        int sign = fbits >>> 16 & 0x8000;          // sign only
        int val = ( fbits & 0x7fffffff ) + 0x1000; // rounded value

        // 0x47800000 is 65536.0f. At or above it, once rounded, the value no longer fits a finite
        // half.
        if( val >= 0x47800000 )               // might be or become NaN/Inf
        {                                     // avoid Inf due to rounding
            if( ( fbits & 0x7fffffff ) >= 0x47800000 )
            {                                 // is or must become NaN/Inf
                if( val < 0x7f800000 )        // was value but too large
                {
                    return sign | 0x7c00;     // make it +/-Inf
                }
                return sign | 0x7c00 |        // remains +/-Inf or NaN
                        ( fbits & 0x007fffff ) >>> 13; // keep NaN (and Inf) bits
            }
            // The input was just below 65536 and only the rounding pushed it over. It is clamped
            // to the largest finite half, 65504 (0x7bff), rather than becoming infinity.
            return sign | 0x7bff;             // unrounded not quite Inf
        }
        // 0x38800000 is 2^-14, the smallest normal half.
        if( val >= 0x38800000 )               // remains normalized value
        {
            // Operator precedence makes this sign | ((val - 0x38000000) >>> 13). 0x38000000 is 112
            // << 23, which rebiases the exponent from 127 to 15.
            return sign | val - 0x38000000 >>> 13; // exp - 127 + 15
        }
        // 0x33000000 is 2^-25, half the smallest half subnormal (2^-24), so anything below it
        // rounds to a signed zero.
        if( val < 0x33000000 )                // too small for subnormal
        {
            return sign;                      // becomes +/-0
        }
        // Here val is the raw float exponent, 102 to 112. That keeps both shift counts below
        // within 0..24.
        val = ( fbits & 0x7fffffff ) >>> 23;  // tmp exp for subnormal calc
        return sign | ( ( fbits & 0x7fffff  // add subnormal bit
                | 0x800000 )
                + ( 0x800000 >>> val - 102 ) // round depending on cut off
                >>> 126 -
                         val ); // div by 2^(1-(exp-127+15)) and >> 13 | exp=0
    }

    /**
     * Keeps only the low 16 bits of fromFloat, so the sign bit becomes the short's sign.
     */
    public static short shortFromFloat (float fval) {
        return (short) fromFloat(fval);
    }

    /**
     * Writes a 4-byte tag and an 8-byte start time. The version is added into the identifier's low
     * byte, which is zero, so IPP_FILE_VERSION must stay within 0..255.
     */
    public static boolean writeIppHeader (DataOutputStream stream, long start_time) {
        try {
            stream.writeInt(RecordItem.IPP_FILE_IDENTIFIER + RecordItem.IPP_FILE_VERSION);
            stream.writeLong(start_time);
            return true;
        } catch (IOException e) {
            Logger.error("WriteIppHeader File IO error", e);
        }
        return false;
    }

    /**
     * Read and check the file signature.
     *
     * @return the version found in the signature or -1 on error.
     */
    public static int readIppHeaderVersion (DataInputStream stream) {

        // Also returned when the read throws, so callers must treat -1 as "no usable file".
        int result = -1;
        int tmp;

        try {
            tmp = stream.readInt();
            // the file identifier should agree but is allowed to be any version.
            if ((tmp & 0xffffff00) != RecordItem.IPP_FILE_IDENTIFIER) {
                Logger.error("IppActivity loadFromIppFile first tag mismatch :{}", Integer.valueOf(tmp));
            } else {
                result = tmp & 0xff;
            }
        } catch (IOException e) {
            Logger.error("readIppHeaderVersion IOException", e);
        }
        return result;
    }

    /**
     * Read and check the timestamp.
     *
     * @return the timestamp or -1 on error.
     */
    public static long readIppHeaderTimeStamp (DataInputStream stream) {

        long result = -1;

        try {
            // A stored value of -1 cannot be told apart from the error result.
            result = stream.readLong();
            return result;
        } catch (IOException e) {
            Logger.error("readIppHeaderTimeStamp IOException", e);
        }
        return result;
    }

    public static int getIppHeaderSize() {
        return getIppHeaderSize(IPP_FILE_VERSION);
    }

    public static int getIppRecordSize() {
        return getIppRecordSize(IPP_FILE_VERSION);
    }

    /**
     * Clear the start time.
     */
    public static void clearStartTime() {
        // null marks the shared start time as not yet set. The field is static, so this affects
        // every RecordItem.
        RecordItem.sStartTime = null;
    }

    public RecordItem() {
        reset();
    }

    /**
     * @param timeStamp    int time since start of activity
     * @param distance     int distance since start of activity
     * @param speed        float speed as float
     * @param altitude     float as metres
     * @param hr           short as bpm
     * @param cadence      float as rpm
     * @param power        short as watts
     * @param incline      float as %
     * @param climbRate    float as m/hour
     * @param lat          int as semicircles
     * @param lon          int as semicircles
     * @param temp         float as C
     * @param power_blance short as %
     */
    public void setRecordItem (int timeStamp, int distance, float speed, float altitude, short hr, short cadence, short power, float incline, float climbRate, int lat, int lon, float temp, short
            power_blance, int new_pow_metric) {
        // Clears all fields first, so everything not passed here keeps its reset defaults rather
        // than stale values.
        reset();
        mTimeStamp = timeStamp;
        mDistance = distance;
        mSpeed = speed;
        mAltitude = altitude;
        mHr = hr;
        // In this overload cadence arrives as a short and is widened to float.
        mCadence = cadence;
        mPower = power;
        mIncline = incline;
        mClimbRate = climbRate;
        mLat = lat;
        mLon = lon;
        mTemp = temp;
        mPowerBalance = power_blance;
        mNewPowerMetric = new_pow_metric;
        validateAngles();
    }

    /**
     * Angles are normalised after loading because a source may deliver values outside their
     * wrapped range.
     */
    public RecordItem(BikeData bike_data) {
        reset();
        initFrom(bike_data);
        validateAngles();
    }

    public RecordItem(RecordMesg fit_record) {
        reset();
        // With a null message the item stays at reset defaults and no angle wrapping is needed.
        if (fit_record != null) {
            initFrom(fit_record);
            validateAngles();
        }
    }

    public RecordItem(DataInputStream stream, int version) {
        reset();
        // With a null stream nothing is read, so the item keeps its reset defaults.
        if (stream != null) {
            initFromIppStream(stream, version);
            validateAngles();
        }
    }

    /**
     * @param timeStamp         int time since start of activity
     * @param distance          int distance since start of activity
     * @param speed             float speed as float
     * @param altitude          float as metres
     * @param hr                short as bpm
     * @param cadence           float as rpm
     * @param power             short as watts
     * @param incline           float as %
     * @param climbRate         float as m/hour
     * @param lat               int as semicircles
     * @param lon               int as semicircles
     * @param temp              float as C
     * @param power_blance      short as %
     */
    public void setRecordItem (int timeStamp, int distance, float speed, float altitude, short hr, float cadence, short power, float incline, float climbRate, int lat, int lon, float temp, short
            power_blance, int new_pow_metric, float he_con, float spo, long rr_list, int shift_sus_rec, float air_speed, int w_balance, byte bat_percent, byte gsm_sig_percent, short
            radar_short, short gps_accuracy, byte gps_satelite_count, short left_start_angle, short left_end_angle, short left_start_peak_angle, short left_end_peak_angle, short
            right_start_angle, short right_end_angle, short right_start_peak_angle, short right_end_peak_angle, short left_torque, short right_torque, byte left_pco, byte
            right_pco, short torque_barycenter, boolean standing, float verticl_osc, short ground_contact_time, short ground_contact_balance, short stance_time, short
            verticle_ratio, short step_length, boolean walking, short stryd_fp, short stryd_ap, short stryd_lss, long radar_distance, int radar_speed, int vr_lap_time_diff, int
            vr_global_time_diff, byte lap_no, float core_temp, float skin_temp, byte ct_quality, float tire_pressure_0, float tire_pressure_1) {

        // Every field must be assigned here, in reset and in the copy constructor. A field left
        // out of one of them silently keeps its default.
        reset();
        mTimeStamp = timeStamp;
        mDistance = distance;
        mSpeed = speed;
        mAltitude = altitude;
        mHr = hr;
        mCadence = cadence;
        mPower = power;
        mIncline = incline;
        mClimbRate = climbRate;
        mLat = lat;
        mLon = lon;
        mTemp = temp;
        mPowerBalance = power_blance;
        mNewPowerMetric = new_pow_metric;
        mHeCon = he_con;
        mSatPercent = spo;

        mRrCompressed = rr_list;
        mShiftSusRec = shift_sus_rec;
        mAirSpeed = air_speed;
        mWbalance = w_balance;
        mBatPercent = bat_percent;
        mGsmSigPercent = gsm_sig_percent;

        mRadarShort = radar_short;
        mGpsAccuracy = gps_accuracy;
        mGpsSateliteCount = gps_satelite_count;

        mLeftStartAngle = left_start_angle;
        mLeftEndAngle = left_end_angle;
        mLeftStartPeakAngle = left_start_peak_angle;
        mLeftEndPeakAngle = left_end_peak_angle;

        mRightStartAngle = right_start_angle;
        mRightEndAngle = right_end_angle;
        mRightStartPeakAngle = right_start_peak_angle;
        mRightEndPeakAngle = right_end_peak_angle;

        mLeftTorque = left_torque;
        mRightTorque = right_torque;
        mLeftPco = left_pco;
        mRightPco = right_pco;
        mTorqueBarycenter = torque_barycenter;
        mStanding = standing;

        mVerticlOsc = verticl_osc;
        mGroundContactTime = ground_contact_time;
        mGroundContactBalance = ground_contact_balance;
        mStanceTime = stance_time;
        mVerticleRatio = verticle_ratio;
        mStepLength = step_length;
        mWalking = walking;
        mStrydFp = stryd_fp;
        mStrydAp = stryd_ap;
        mStrydLss = stryd_lss;

        mRadarDistance = radar_distance;
        mRadarSpeed = radar_speed;

        mVrLapTimeDiff = vr_lap_time_diff;
        mVrGlobalTimeDiff = vr_global_time_diff;
        mLapNo = lap_no;

        mCoreTemp = core_temp;
        mSkinTemp = skin_temp;
        mCtQuality = ct_quality;

        mTirePressure_0 = tire_pressure_0;
        mTirePressure_1 = tire_pressure_1;

        validateAngles();
    }


    /**
     * Does not call reset, so every field has to be copied explicitly. A new field missing here is
     * left at its Java default, not at its reset value.
     */
    public RecordItem(RecordItem record) {
        super();

        mTimeStamp = record.mTimeStamp;
        mDistance = record.mDistance;
        mSpeed = record.mSpeed;
        mAltitude = record.mAltitude;
        mHr = record.mHr;
        mCadence = record.mCadence;
        mPower = record.mPower;
        mIncline = record.mIncline;
        mClimbRate = record.mClimbRate;
        mLat = record.mLat;
        mLon = record.mLon;
        mTemp = record.mTemp;
        mPowerBalance = record.mPowerBalance;
        mNewPowerMetric = record.mNewPowerMetric;
        mHeCon = record.mHeCon;
        mSatPercent = record.mSatPercent;

        mRrCompressed = record.mRrCompressed;
        mShiftSusRec = record.mShiftSusRec;
        mAirSpeed = record.mAirSpeed;
        mWbalance = record.mWbalance;
        mBatPercent = record.mBatPercent;
        mGsmSigPercent = record.mGsmSigPercent;

        mRadarShort = record.mRadarShort;
        mGpsAccuracy = record.mGpsAccuracy;
        mGpsSateliteCount = record.mGpsSateliteCount;

        mLeftStartAngle = record.mLeftStartAngle;
        mLeftEndAngle = record.mLeftEndAngle;
        mLeftStartPeakAngle = record.mLeftStartPeakAngle;
        mLeftEndPeakAngle = record.mLeftEndPeakAngle;

        mRightStartAngle = record.mRightStartAngle;
        mRightEndAngle = record.mRightEndAngle;
        mRightStartPeakAngle = record.mRightStartPeakAngle;
        mRightEndPeakAngle = record.mRightEndPeakAngle;

        mLeftTorque = record.mLeftTorque;
        mRightTorque = record.mRightTorque;
        mLeftPco = record.mLeftPco;
        mRightPco = record.mRightPco;

        mTorqueBarycenter = record.mTorqueBarycenter;
        mStanding = record.mStanding;

        mVerticlOsc = record.mVerticlOsc;
        mGroundContactTime = record.mGroundContactTime;
        mGroundContactBalance = record.mGroundContactBalance;
        mStanceTime = record.mStanceTime;
        mVerticleRatio = record.mVerticleRatio;
        mStepLength = record.mStepLength;
        mWalking = record.mWalking;
        mStrydFp = record.mStrydFp;
        mStrydAp = record.mStrydAp;
        mStrydLss = record.mStrydLss;

        mRadarDistance = record.mRadarDistance;
        mRadarSpeed = record.mRadarSpeed;

        mVrLapTimeDiff = record.mVrLapTimeDiff;
        mVrGlobalTimeDiff = record.mVrGlobalTimeDiff;
        mLapNo = record.mLapNo;

        mCoreTemp = record.mCoreTemp;
        mSkinTemp = record.mSkinTemp;
        mCtQuality = record.mCtQuality;

        mTirePressure_0 = record.mTirePressure_0;
        mTirePressure_1 = record.mTirePressure_1;

        // Re-wraps the angles even though the source item already wrapped them in its own
        // constructor or setter.
        validateAngles();
    }

    public void validateAngles() {
        // Wrap angles into range.
        mLeftStartAngle = validateAngle(mLeftStartAngle);
        mLeftEndAngle = validateAngle(mLeftEndAngle);
        mLeftStartPeakAngle = validateAngle(mLeftStartPeakAngle);
        mLeftEndPeakAngle = validateAngle(mLeftEndPeakAngle);

        mRightStartAngle = validateAngle(mRightStartAngle);
        mRightEndAngle = validateAngle(mRightEndAngle);
        mRightStartPeakAngle = validateAngle(mRightStartPeakAngle);
        mRightEndPeakAngle = validateAngle(mRightEndPeakAngle);

        // The torque barycenter uses 0..511, unlike the 0..255 of the other angles.
        mTorqueBarycenter = validateHalfAngle(mTorqueBarycenter);
    }

    /**
     * Put an angle in the range 0-255.
     *
     * @param in_angle the angle.
     * @return validated angle.
     */
    public short validateAngle (short in_angle) {
        // Java's % keeps the sign of the dividend, so negatives need the +256 below. For example,
        // -10 becomes 246 and 300 becomes 44.
        short result = (short) (in_angle % 256);
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Put an angle in the range 0-511.
     *
     * @param in_angle the angle.
     * @return validated angle.
     */
    public short validateHalfAngle (short in_angle) {
        // Same wrapping with a 512 range. For example, -1 becomes 511.
        short result = (short) (in_angle % 512);
        if (result < 0) {
            result += 512;
        }
        return result;
    }

    /**
     * Clear out the data for this record.
     */
    public void reset() {
        mTimeStamp = 0;
        mDistance = 0;
        mSpeed = 0;
        mAltitude = 0;
        mHr = 0;
        mCadence = 0;
        mIncline = 0;
        mClimbRate = 0;
        mLat = 0;
        mLon = 0;
        // The temperature sentinel, not 0, so a reset item reads as having no temperature rather
        // than 0 C.
        mTemp = BAD_TEMP;
        mPower = 0;
        // 50 means an even split when no balance is known.
        mPowerBalance = 50;
        // -1 marks the metric as absent, since 0 is a possible value.
        mNewPowerMetric = -1;

        mHeCon = 0;
        mSatPercent = 0;

        mRrCompressed = 0;
        // -1 marks no shift/suspension data.
        mShiftSusRec = -1;
        mAirSpeed = 0;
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
        mVerticleRatio = 0;
        mStepLength = 0;
        mWalking = false;
        mStrydFp = 0;
        mStrydAp = 0;
        mStrydLss = 0;

        mRadarDistance = 0;
        mRadarSpeed = 0;

        mVrLapTimeDiff = 0;
        mVrGlobalTimeDiff = 0;
        mLapNo = 0;

        mCoreTemp = BAD_TEMP;
        mSkinTemp = BAD_TEMP;
        mCtQuality = 0;

        mTirePressure_0 = 0f;
        mTirePressure_1 = 0f;
    }

    private static final Logger Logger = LoggerFactory.getLogger(RecordItem.class);

    private static final SpeedHelper sSpeedHelper = new SpeedHelper();
    private static final AltitudeHelper sAltitudeHelper = new AltitudeHelper();
    private static final ClimbRateHelper sClimbRateHelper = new ClimbRateHelper();
    private static final HeartRateHelper sHeartRateHelper = new HeartRateHelper();
    private static final TemperatureHelper sTemperatureHelper = new TemperatureHelper();
    private static final PowerHelper sPowerHelper = new PowerHelper();
    private static final WbalanceHelper sWbalanceHelper = new WbalanceHelper();
    private static final HcHelper sHcHelper = new HcHelper();
    private static final PressureHelper sPressureHelper = new PressureHelper();

    /**
     * Static and shared by every RecordItem.
     */
    public static boolean sPaceNotSpeed = false;

    protected static long sys_start_time = 0;
    protected static RrRecord sRrRec = new RrRecord();
    static float[] sRRs = null;
    static int sRrIn = 0;
    static int sRrOut = 0;
    static int sRrCount = 0;
    static float sInRrOffset = 0f;
    static float sOutRrOffset = 0f;

    static int sErrorCount = 0;
    static int sRecordCount = 0;

}
